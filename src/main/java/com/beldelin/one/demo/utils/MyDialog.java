/*
 * Bottom-anchored dialog with camera, gallery and cancel buttons from layout_select_photo. The
 * constructor sets the layout and window and registers this class as the click handler for all
 * three buttons. onClick then routes each tap to the matching method of the listener set through
 * setOnButtonClickListener.
 */
package com.beldelin.one.demo.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.beldelin.one.R;

public class MyDialog extends Dialog implements View.OnClickListener{
    /**
     * Everything is set up here, so the dialog can be shown right after construction.
     */
    public MyDialog(Context context) {
        super(context, R.style.myDialog);
        setContentView(R.layout.layout_select_photo);
        Window window = getWindow();
        // Stretches the window to full width, and the height follows the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 高度自适应
        window.setGravity(Gravity.BOTTOM);

        this.setCanceledOnTouchOutside(true);

        // All three buttons share this object's onClick, which tells them apart by view id.
        findViewById(R.id.btn_camera).setOnClickListener(this); // 按钮的监听事件，照相
        findViewById(R.id.btn_gallery).setOnClickListener(this); // 按钮的监听事件，相册选取
        findViewById(R.id.btn_cancel).setOnClickListener(this); // 按钮的监听事件，取消

    }

    /**
     * onClick calls this without a null check, so it must be set before any button is tapped.
     */
    private OnButtonClickListener onButtonClickListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_camera:
                // The listener is called but the dialog is not dismissed here, so the listener
                // must close it if needed.
                onButtonClickListener.camera(); // 照相
                break;
            case R.id.btn_gallery:
                onButtonClickListener.gallery(); // 相册选取
                break;
            case R.id.btn_cancel:
                onButtonClickListener.cancel(); // 取消
                break;
            // Ids other than the three buttons are ignored.
            default:
                break;
        }
    }

    public interface OnButtonClickListener {

        void camera();

        void gallery();

        void cancel();
    }


    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
