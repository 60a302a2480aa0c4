/*
 * Callback with two methods, each receiving the AlertDialog it acts on.
 */
package com.beldelin.one.utils;

import androidx.appcompat.app.AlertDialog;

public interface CommentDialogListener {
    void ok(AlertDialog dialog);

    void cancle(AlertDialog dialog);
}
