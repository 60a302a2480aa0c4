/*
 * A non-cancelable dialog that downloads an update package from the given URL and offers it for
 * install. onCreate builds the view, sizes the window and starts UpdateTask. The task's progress
 * feeds the bar; a value of 100 checks the saved file with isSignedLikeThisApp before opening the
 * package installer, and a negative value reports failure through the listener and a toast. The
 * cancel button stops the task, tells the listener and dismisses; otherwise onPostExecute
 * dismisses the dialog when the download returns.
 */
package com.beldelin.one.h7.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.beldelin.one.R;
import com.beldelin.one.h7.BaseActivity;
import com.beldelin.one.h7.common.bean.ResultUpdate;
import com.beldelin.one.h7.utils.Constanst;
import com.beldelin.one.h7.utils.DialogUtils;
import com.beldelin.one.h7.utils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateDialog extends AlertDialog {


    ProgressBar pb;

    private String mUrl;

    /**
     * Assigned at the end of onCreate, before the cancel button can be clicked, so the button's
     * handler always finds a task.
     */
    AsyncTask<String, Integer, ResultUpdate> mTask;

    Button btn_cancel;

    BaseActivity.UpdateListener listener;

    public UpdateDialog(Context context, String url, BaseActivity.UpdateListener listener) {
        super(context);
        this.mUrl = url;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        ButterKnife.bind(this);
        pb = (ProgressBar) findViewById(R.id.pb);

        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // cancel(true) also interrupts the download thread; a cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so this handler dismisses the dialog
                // itself.
                mTask.cancel(true);
                if (listener != null) {
                    listener.onCancelUpdate();
                }
                dismiss();
            }
        });

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setWindowAnimations(R.style.commondialog);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        int w = display.getWidth();
        float padding = getContext().getResources().getDimension(R.dimen.dialog_padding);
        // Width is the screen width minus dialog_padding on each side, e.g. 1080 px with 24 px
        // padding gives 1032 px.
        lp.width = (int) (w - padding * 2.0f);
        mTask = new UpdateTask().execute(mUrl);
    }

    public void setProgress(int progress) {
        pb.setProgress(progress);
    }

    /**
     * Accepts the file only if it parses as a package, carries at least one signature, has this
     * app's package name, and its signature set equals the installed app's; because they are
     * compared as sets, order and repeats do not matter.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getContext().getPackageManager();
        String self = getContext().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !self.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(self, PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    class UpdateTask extends AsyncTask<String, Integer, ResultUpdate> {

        /**
         * Saved under Constanst.TEMP_DIR; the install step opens the path TEMP_DIR + fileName,
         * joined by plain string concatenation.
         */
        String fileName = "update.apk";

        @Override
        protected ResultUpdate doInBackground(String... params) {

            String url = params[0];
            try {
                NetUtils.downloadFile(url, fileName, Constanst.TEMP_DIR, new NetUtils.IProgressListener () {
                    @Override
                    public void onProgressChanged(int progress) {
                        publishProgress(progress);
                    }
                });
            } catch (IOException e) {
                // -10 is the failure signal, and onProgressUpdate treats any negative value as a
                // failed download. The method returns null either way, so onPostExecute dismisses
                // on success and failure alike.
                publishProgress(-10);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] >= 0) {
                setProgress(values[0]);
                // Progress 100 is taken as a finished download; the install starts from this
                // UI-thread callback, and onPostExecute dismisses the dialog afterwards.
                if (values[0] == 100) {//下载完成后执行安装
                    File apk = new File(Constanst.TEMP_DIR + fileName);
                    if (isSignedLikeThisApp(apk)) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        i.setDataAndType(Uri.fromFile(apk),
                                "application/vnd.android.package-archive");
                        getContext().startActivity(i);
                    } else {
                        // A file that fails the signature check is deleted and handled like a
                        // failed download.
                        apk.delete();
                        if (listener != null) {
                            listener.onCancelUpdate();
                        }
                        DialogUtils.showLongToast(getContext(), getContext().getString(R.string.download_failed));
                    }
                }
            } else if (values[0] < 0) {
                if (listener != null) {
                    listener.onCancelUpdate();
                }
                DialogUtils.showLongToast(getContext(), getContext().getString(R.string.download_failed));
            }
        }

        @Override
        protected void onPostExecute(ResultUpdate resultUpdate) {
            super.onPostExecute(resultUpdate);
            dismiss();
        }
    }

}
