/*
 * A loading dialog with a progress bar and an optional message line from the
 * common_part_dialog_loading layout. The message is kept in tips, so setMessage may be called
 * before the dialog is shown, and onCreate applies it once the views exist.
 */
package com.beldelin.one.h7.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.beldelin.one.R;

public class LoadingDialog extends Dialog {

	ProgressBar pb;

	private String tips;

	public LoadingDialog(Context context) {
		super(context, R.style.commondialog1);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	TextView tvMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_part_dialog_loading);
		ButterKnife.bind(this);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		pb = (ProgressBar) findViewById(R.id.pb);
		// The views exist only from here on; a message set earlier was only stored in tips.
		if (!TextUtils.isEmpty(tips)) {
			setMessage(tips);
		}
	}

	/**
	 * @see View#VISIBLE
	 * @see View#INVISIBLE
	 * @see View#GONE
	 */
	public void setPbVisbility(int visibility) {
		// pb is null until onCreate runs, so a call before then is dropped, not remembered.
		if (pb != null) {
			pb.setVisibility(visibility);
		}
	}

	public void setMessage(int resource) {
		String text = tips = getContext().getString(resource);
		// Unlike setMessage(String), an empty resource string still shows the message line.
		if (tvMsg != null) {
			tvMsg.setText(text);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

	public void setMessage(String tips) {
		this.tips = tips;
		if (tvMsg != null) {
			if (!TextUtils.isEmpty(tips)) {
				tvMsg.setVisibility(View.VISIBLE);
				tvMsg.setText(tips);
			} else {
				tvMsg.setVisibility(View.GONE);
			}
		}
	}

}
