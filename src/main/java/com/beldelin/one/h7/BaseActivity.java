/*
 * Base screen for the app's activities: onCreate fills the shared context, App and preference
 * fields before calling the subclass's init(). A single reusable loading/message dialog is shown
 * through the showLoading and showMsg overloads, and a handler timeout hides it. The class also
 * reads the current user's stored BLE devices, sends push register and unregister requests, and
 * handles logout. checkUpdate fetches the latest version on a background task, compares dotted
 * version strings and offers an update dialog.
 */
package com.beldelin.one.h7;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.h7.ble.bean.BleDevice;
import com.beldelin.one.h7.common.bean.ResultUpdate;
import com.beldelin.one.h7.common.views.LoadingDialog;
import com.beldelin.one.h7.common.views.UpdateDialog;
import com.beldelin.one.h7.common.views.WarnDialog;
import com.beldelin.one.h7.login.bean.ResultState;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.LogUtil;
import com.beldelin.one.h7.utils.NetUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

    /**
     * Milliseconds (60 seconds) after which hideDialogRunnable dismisses a loading or message
     * dialog that is still showing.
     */
    private static final int DIALOG_TIME_OUT = 60000;
    /**
     * Simple name of the concrete subclass at runtime; it prefixes log lines and is sent as the
     * "from" extra by startActivity(Class).
     */
    public String TAG = this.getClass().getSimpleName();
    public Context mContext;
    public App mApp;
    public SharedPreferences mSp;
    public String mFrom;
    /**
     * Created on first use by showLoading or showMsg and reused by every later call.
     */
    private LoadingDialog mLoadingDialog;
    public Handler mHandler = new Handler();
    public boolean mHaveNewVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mApp = (App) getApplication();
        mSp = mApp.mSp;
        LogUtil.logTemp(TAG + "  打开：" + TAG);
        // Runs last, so a subclass's init() can already use mContext, mApp and mSp.
        init();
    }

    /**
     * Reads the locally stored BLE devices of the current user; devices in warning state come first.
     */
    public List<BleDevice> getLocalBleDevice() {
        // With no user the key is the prefix alone, so each user's device list is stored under its
        // own key.
        String phone = "";
        if (mApp.getUser_2() != null) {
            phone = mApp.getUser_2().getUsername();
        }
        String key = "sp_ble_devices" + phone;
        String json = mSp.getString(key, "");
        LogUtil.logE("获取本地蓝牙设备:" + json);
        Gson gson = new Gson();
        ArrayList<BleDevice> list = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            ArrayList<BleDevice> mDevices = gson.fromJson(json, new TypeToken<List<BleDevice>>() {
            }.getType());
            // A warning device is inserted at index 0 and the others are appended. For example,
            // stored [A, Bw, C, Dw] becomes [Dw, Bw, A, C], so warning devices come first in
            // reverse stored order.
            for (int i = 0; i < mDevices.size(); i++) {
                if (mDevices.get(i).isWarning()) {
                    list.add(0, mDevices.get(i));
                } else {
                    list.add(mDevices.get(i));
                }
            }
        }
        return list;
    }

    public void openBleSetting() {
        Intent mIntent = new Intent();
        mIntent.setAction("android.settings.BLUETOOTH_SETTINGS");
        // NEW_TASK opens the system Bluetooth settings in their own task; a failure to start them
        // is only printed.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBleOpenDialog() {
        // The first listener opens Bluetooth settings and the second closes this activity.
        WarnDialog setting = new WarnDialog(mContext, getString(R.string.connect_failed), getString(R.string.ble_failed_tips), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBleSetting();
            }
        }, getString(R.string.setting), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setting.show();
    }

    protected abstract void init();

    public void showLoading() {
        showLoading("");
    }

    public void showLoading(boolean cancelAble) {
        showLoading("", cancelAble);
    }

    public void showLoading(int msgId) {
        showLoading(getString(msgId));
    }

    public void showLoading(String message) {
        showLoading(message, false);
    }

    public void updateLoading(String message) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.setMessage(message);
        }
    }

    /**
     * Cancelability is set again on every call. Any dialog already showing is dismissed and then
     * shown again with the new message and a visible progress bar.
     */
    public void showLoading(String message, boolean cancelAble) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setCancelable(cancelAble);
        mLoadingDialog.setCanceledOnTouchOutside(cancelAble);
        mLoadingDialog.setOnDismissListener(this);
        hideLoading();
        mLoadingDialog.setMessage(message);
        mLoadingDialog.setPbVisbility(View.VISIBLE);
        mLoadingDialog.show();
        // Removing first keeps one pending timeout, so each show gets a full 60 seconds from now.
        mHandler.removeCallbacks(hideDialogRunnable);
        mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
    }

    /**
     * Hides the progress bar. Cancelability is set only when the dialog is first created, so an
     * existing dialog keeps whatever setting an earlier call gave it.
     */
    public void showMsg(int msgId) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setCanceledOnTouchOutside(true);
        }
        // With the listener cleared, dismissing a message dialog does not reach this activity's
        // onDismiss.
        mLoadingDialog.setOnDismissListener(null);
        hideLoading();
        mLoadingDialog.setMessage(msgId);
        mLoadingDialog.setPbVisbility(View.GONE);
        mLoadingDialog.show();
        mHandler.removeCallbacks(hideDialogRunnable);
        mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
    }

    /**
     * Same as showMsg(int), but it also sets cancelability on every call.
     */
    public void showMsg(int msgId, boolean cancelAble) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setCancelable(cancelAble);
        mLoadingDialog.setCanceledOnTouchOutside(cancelAble);
        mLoadingDialog.setOnDismissListener(null);
        hideLoading();
        mLoadingDialog.setMessage(msgId);
        mLoadingDialog.setPbVisbility(View.GONE);
        mLoadingDialog.show();
        mHandler.removeCallbacks(hideDialogRunnable);
        mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
    }

    private Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    public boolean isLoadingDialogShow() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * The pending timeout is cancelled only when a showing dialog was actually dismissed.
     */
    synchronized public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mHandler.removeCallbacks(hideDialogRunnable);
        }
    }

    public void startActivity(Class<? extends Activity> clz) {
        Intent mIntent = new Intent();
        mIntent.putExtra("from", TAG);
        mIntent.setClass(mContext, clz);
        startActivity(mIntent);
    }

    /**
     * Returns true when the touch lies outside the given EditText, i.e. the soft input should be hidden.
     */
    public boolean isHideInput(View v, MotionEvent ev) {
        // Compares the touch point with the view's window bounds using strict inequalities. For an
        // EditText with left 10 and width 100, x = 10 or x = 110 counts as outside and returns
        // true. Null or a view that is not an EditText returns false.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom);
        }
        return false;
    }

    public void hideSoftInput(IBinder token) {
        // A null token does nothing.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Push is unregistered first, while the user is still set, because its account comes from that
     * user. The stored password is then removed synchronously with commit(), and the user and
     * device cache are cleared. Nothing happens if mSp or mApp is null.
     */
    public void logout() {
        if (mSp != null && mApp != null) {
            if (mApp.getUser_2() != null) {
                unRegistPush(mApp.getUser_2().getUsername());
            }
            mSp.edit().remove("sp_psw").commit();
            mApp.setUser(null);
            mApp.mDevices = null;
        }
    }

    public void registPush(String account) {
        HashMap<String, Object> params = NetUtils.getParamsMap(account, null);
        params.put("clientType",
                "app");
        String language = AppUtils.getLanguage(mContext);
        LogUtil.log("当前语言：" + language);
        // extras has the form "language:<lang>,os:Android,clientversion:<version>".
        params.put("extras",
                "language:" + language
                        + ",os:Android" + ","
                        + "clientversion:" + AppUtils.getAppVersion(mContext));
        NetUtils.executGet(mContext, 0, "appClient", params, ResultState.class);
    }

    public void unRegistPush(String account) {
        HashMap<String, Object> params = NetUtils.getParamsMap(account, null);
        params.put("clientType",
                "app");
        // Logout sends the fixed extras value "0" instead of the language and version string.
        params.put("extras",
                "0");
        NetUtils.executGet(mContext, 0, "appClientLogout", params, ResultState.class);
    }

    public interface UpdateListener {
        void onUpdate(boolean haveNewVersion);

        void onCancelUpdate();
    }

    public void checkUpdate(UpdateListener listener) {
        // Each call starts a new task with its own listener; a null listener only shows the
        // dialogs.
        new CheckUpdateTask(listener).execute();
    }

    public void checkUpdate() {
        checkUpdate(null);
    }


    /**
     * Called when a dialog from showLoading is dismissed, since only showLoading registers this
     * listener; subclasses may override it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Reads the leading digits of a version part; a part without leading digits counts as 0.
     */
    private static int versionPart(String part) {
        // Stops at the first non-digit: "12b" gives 12 and "rc1" gives 0.
        int value = 0;
        for (int i = 0; i < part.length() && part.charAt(i) >= '0' && part.charAt(i) <= '9'; i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    class CheckUpdateTask extends AsyncTask<Void, Void, ResultUpdate> {
        UpdateListener listener;

        public CheckUpdateTask(UpdateListener listener) {
            this.listener = listener;
        }

        @Override
        protected ResultUpdate doInBackground(Void... params) {
            // Runs off the main thread; a null result skips both the listener and the dialog in
            // onPostExecute.
            return NetUtils.get("checkAppLatestVersion", null, ResultUpdate.class);
        }

        @Override
        protected void onPostExecute(final ResultUpdate result) {
            super.onPostExecute(result);
            // The loading dialog is hidden whatever the outcome.
            hideLoading();
            if (result != null) {
                // The dotted numbers are compared part by part; a missing part counts as 0.
                String[] offered = result.getVersion().split("\\."), installed = AppUtils.getAppVersion(mContext).split("\\.");
                int order = 0;
                // Stops at the first part that differs. "1.10" against installed "1.9.3" gives 1 =
                // 1, then 10 > 9, so order is 1 and an update is offered. "1.2" against "1.2.0"
                // stays 0, so no update is offered.
                for (int i = 0; order == 0 && i < Math.max(offered.length, installed.length); i++) {
                    order = Integer.compare(i < offered.length ? versionPart(offered[i]) : 0,
                            i < installed.length ? versionPart(installed[i]) : 0);
                }
                boolean haveNewVersion = order > 0;
                if (listener != null) {
                    // The listener hears the result, including false, before any dialog appears.
                    listener.onUpdate(haveNewVersion);
                }
                if (haveNewVersion) {
                    // This flag is only ever set here and is never reset.
                    mHaveNewVersion = true;
                    // Confirming opens UpdateDialog with the download address and the same
                    // listener; the other button reports onCancelUpdate.
                    new WarnDialog(mContext, getString(R.string.new_version), result.getChangeLog(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UpdateDialog dialog = new UpdateDialog(mContext, result.getDownloadAddress(), listener);
                            dialog.show();
                        }
                    }, getString(R.string.update), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onCancelUpdate();
                            }
                        }
                    }).show();
                }
            }
        }
    }

}
