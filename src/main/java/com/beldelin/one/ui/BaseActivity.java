package com.beldelin.one.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.beldelin.one.h7.common.views.LoadingDialog;
import com.beldelin.one.tools.BroadcastManager;
import com.beldelin.one.utils.CommThread;

/**
 * Base of the NFC screens: lays out getLayoutId(), then runs initView and initData. A tag comes
 * with the intent that starts the screen or, while it is in front, through NFC foreground dispatch
 * (onNewIntent); it is kept in mTag (its id as "04:a1:b2" in mStrId) and, once the screen is
 * resumed, "instruct" is broadcast, then "record" where isSendBroadCast is set. mCommThread talks
 * to the tag. loading/dismiss show and hide h7's LoadingDialog.
 */
public abstract class BaseActivity extends FragmentActivity {
    protected Context mContext;
    protected Tag mTag;
    protected String mStrId;
    protected boolean isSendBroadCast;
    protected CommThread mCommThread;
    private boolean newTag;
    private LoadingDialog loadingDialog;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mCommThread = new CommThread();
        mCommThread.start();
        setContentView(getLayoutId());
        initView();
        initData();
        takeTag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeTag(intent);
    }

    private void takeTag(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            id.append(id.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        mTag = tag;
        mStrId = id.toString();
        newTag = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
        if (newTag) {
            newTag = false;
            BroadcastManager.getInstance(mContext).sendBroadcast("instruct");
            if (isSendBroadCast) {
                BroadcastManager.getInstance(mContext).sendBroadcast("record");
            }
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mCommThread.quit();
        super.onDestroy();
    }

    public void loading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public void dismiss() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
