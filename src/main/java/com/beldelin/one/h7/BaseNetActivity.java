/*
 * Forwards "brocast_data_callback" broadcasts to the subclass's onHttpCallback as a result code
 * and BaseBean model. The receiver is registered in onResume and removed in onPause, so broadcasts
 * sent while paused are not delivered.
 */
package com.beldelin.one.h7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.os.Build;

import com.beldelin.one.h7.common.bean.BaseBean;

public abstract class BaseNetActivity extends BaseActivity {

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("brocast_data_callback".equals(intent.getAction())) {
                // A missing code defaults to 0.
                int code = intent.getIntExtra("extra_code", 0);
                BaseBean result = (BaseBean) intent.getSerializableExtra("extra_model");
                onHttpCallback(code, result);
            }
        }
    };

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter("brocast_data_callback");
        // From API 33 the receiver is registered as not exported, so it receives only this app's
        // broadcasts.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(mReceiver, filter);
        super.onResume();
    }


    @Override
    protected void onPause() {
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    protected abstract void onHttpCallback(int code, BaseBean result);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loading dialog still showing when the activity is destroyed.
        hideLoading();
    }
}
