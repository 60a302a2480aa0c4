/*
 * Builds the whole popup anew on every show: a header row with two borderless buttons around a
 * title that takes the spare width, and the subclass's view below it, all in a title-less Dialog
 * pinned to the bottom at full width. The title is read when show runs, so set it before; the
 * listeners are read only when their events happen.
 */
package com.beldelin.one.h7.detail.views.picker.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A popup at the bottom of the screen: a header with cancel, the title and submit, above the view
 * the subclass makes. Submit closes it and calls onSubmit only if the pre-submit check (if any)
 * agrees; cancel, back or a touch outside close it and tell the cancel listener.
 */
public abstract class ConfirmPopup {
    private final Activity activity;
    /**
     * Empty by default, so a popup without a title shows a blank centre in the header.
     */
    private CharSequence title = "";
    private OnCancelListener cancelListener;
    private OnPreSubmmitListener preSubmitListener;
    /**
     * Null until the first show; each show replaces it with a new Dialog.
     */
    private Dialog dialog;

    public ConfirmPopup(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void setTitleText(CharSequence title) {
        this.title = title;
    }

    /**
     * Resolved to text at once through the activity.
     */
    public void setTitleText(int titleRes) {
        this.title = activity.getString(titleRes);
    }

    public void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setPreSubmitListener(OnPreSubmmitListener preSubmitListener) {
        this.preSubmitListener = preSubmitListener;
    }

    protected abstract View makeCenterView();

    protected void onSubmit() {
    }

    /** Called once the popup is showing. */
    protected void showAfter() {
    }

    public void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        cancel.setText(android.R.string.cancel);
        TextView titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(title);
        Button submit = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        submit.setText(android.R.string.ok);
        header.addView(cancel);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(submit);
        root.addView(header);
        // Called on every show, so the subclass must return a view with no parent each time, or
        // addView throws.
        root.addView(makeCenterView());

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel rather than dismiss, so that the dialog's cancel listener, and through it
                // the popup's, runs just as it does for back.
                dialog.cancel();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false from the check leaves the popup open and skips onSubmit; otherwise the
                // popup closes before onSubmit runs.
                if (preSubmitListener == null || preSubmitListener.onPreSubmit()) {
                    dialog.dismiss();
                    onSubmit();
                }
            }
        });
        dialog.show();
        // Set once the dialog is shown: the window sits at the bottom, fills the width and is as
        // tall as its content.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        showAfter();
    }

    /**
     * Does nothing before the first show; closing this way does not call the cancel listener.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnPreSubmmitListener {
        boolean onPreSubmit();
    }
}
