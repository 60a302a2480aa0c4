/*
 * A non-cancelable confirm dialog with a title, a message and up to two buttons, each wired to an
 * optional listener. Every constructor passes its values to the eight-argument one, which only
 * stores them; onCreate later inflates dialog_warn, applies the button texts and visibility, sizes
 * the window and fills in the text. A click on either button dismisses the dialog first and then
 * calls that button's listener, if there is one.
 */
package com.beldelin.one.h7.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.beldelin.one.R;

public class WarnDialog extends AlertDialog implements View.OnClickListener {

    private String title;

    private String tips;

    Button btnLeft;

    Button btnRight;

    private View.OnClickListener okListener;

    private View.OnClickListener cancelListener;

    TextView tvTitle;

    TextView tvTips;

    /**
     * True makes the left button visible; false leaves it as the layout declares it.
     */
    private boolean isShowCancel;

    private String leftBtnText;

    private String rightBtnText;

    public WarnDialog(Context context, String title, String tips, View.OnClickListener okListener,
                      View.OnClickListener cancelListener, String leftBtnText, String rightBtnText, boolean showCancel) {
        super(context);
        this.title = title;
        this.tips = tips;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        isShowCancel = showCancel;
        this.leftBtnText = leftBtnText;
        this.rightBtnText = rightBtnText;

    }

    public WarnDialog(Context context, String title, String tips, View.OnClickListener okListener,
                      View.OnClickListener cancelListener) {
        // Both buttons keep their layout text, and the cancel button is shown.
        this(context, title, tips, okListener, cancelListener, null, null, true);
    }

    public WarnDialog(Context context, String title, String tips, View.OnClickListener okListener,
                      String rightBtnText, View.OnClickListener cancelListener) {
        this(context, title, tips, okListener, cancelListener, null, rightBtnText, true);
    }

    public WarnDialog(Context context, String title, String tips, View.OnClickListener okListener,
                      String rightBtnText, boolean showCancel) {
        // No cancel listener, so the left button, if visible, only dismisses the dialog.
        this(context, title, tips, okListener, null, null, rightBtnText, showCancel);
    }

    public WarnDialog(Context context, String title, String tips, View.OnClickListener okListener,
                      boolean showCancel) {
        this(context, title, tips, okListener, null, null, null, showCancel);
    }

    public WarnDialog(Context context, String title, String tips) {
        // No listeners and no forced cancel button, so either button only dismisses the dialog.
        this(context, title, tips, null, null, null, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warn);
        ButterKnife.bind(this);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        // btn_cancel is the left button and btn_ok the right; onClick dispatches on these ids, so
        // the listeners follow the ids rather than the positions.
        btnLeft = (Button) findViewById(R.id.btn_cancel);
        btnRight = (Button) findViewById(R.id.btn_ok);

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

        if (isShowCancel) {
            btnLeft.setVisibility(View.VISIBLE);
        }

        // A null or empty text keeps the layout's own label.
        if (!TextUtils.isEmpty(leftBtnText)) {
            btnLeft.setText(leftBtnText);
        }

        if (!TextUtils.isEmpty(rightBtnText)) {
            btnRight.setText(rightBtnText);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setWindowAnimations(R.style.commondialog);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        int w = display.getWidth();
        // Same sizing as UpdateDialog: the screen width less dialog_padding on both sides.
        float padding = getContext().getResources().getDimension(R.dimen.dialog_padding);
        lp.width = (int) (w - padding * 2.0f);
        // A null title or tips shows as empty text.
        tvTitle.setText(title);
        tvTips.setText(tips);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the listener runs, so it closes even when no listener is set or
        // the listener throws.
        dismiss();
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                break;
            case R.id.btn_ok:
                if (okListener != null) {
                    okListener.onClick(v);
                }
                break;
        }
    }
}
