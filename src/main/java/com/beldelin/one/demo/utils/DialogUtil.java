/*
 * Builds dialogs from the dialog_title_hint layout. It fills in the title, message and two button
 * labels, and sizes the dialog to three quarters of the screen width. Button clicks are forwarded
 * to a caller-supplied listener, and then the dialog is dismissed.
 */
package com.beldelin.one.demo.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldelin.one.R;

public class DialogUtil {

    /**
     * Callback for the two buttons; each method runs before the dialog closes.
     */
    public interface DialogOptionMenuClickListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Reads the width of the default display in pixels through WindowManager. It is used to size
     * the dialog.
     */
    public static int getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). A null listener is
     * allowed; then both buttons only dismiss.
     */
    public static Dialog createTwoChoiceDialog(Context context,
                                               String title, String msg,
                                               String confirmTxt, String cancelTxt,
                                               final DialogOptionMenuClickListener dialogOptionMenuClickListener) {

        // Inflated with a null parent, so the size comes from the layout params given to
        // setContentView below.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_title_hint, null);
        final Dialog dialog = new Dialog(context);

        TextView titleTv = (TextView) view.findViewById(R.id.dialog_title_hint_title);
        TextView msgTv = (TextView) view.findViewById(R.id.dialog_title_hint_msg);
        titleTv.setText(title);
        msgTv.setText(msg);

        Button confirmBtn = (Button) view.findViewById(R.id.dialog_title_hint_btn_confirm);
        Button cancelBtn = (Button) view.findViewById(R.id.dialog_title_hint_btn_cancel);
        confirmBtn.setText(confirmTxt);
        cancelBtn.setText(cancelTxt);

        // Width is 75% of the screen, truncated to int. For example, 1080 px gives 810 px. Height
        // follows the content.
        dialog.setContentView(
                view,
                new LinearLayout.LayoutParams((int) (0.75 * getScreenWidth(context)), LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        // Tapping outside closes the dialog without calling either listener method.
        dialog.setCanceledOnTouchOutside(true);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, then the dialog is dismissed, so a confirm handler
                // still sees it open.
                if (dialogOptionMenuClickListener != null) dialogOptionMenuClickListener.onConfirm();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogOptionMenuClickListener != null) dialogOptionMenuClickListener.onCancel();
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
