/*
 * An activity that shows three tabs, each swapping a fragment into one container, and that turns
 * an "instruct" broadcast into a numbered command message posted to a worker thread. initData runs
 * init. init stores the default preferences and the launch intent in static fields of
 * MainActivity2, wires the three tab labels, shows the first fragment and registers the broadcast
 * receiver. When the broadcast arrives, any open hint dialog is closed, UiHandler is passed to
 * UIUtils, and sendInstruct picks a message code from mStatu. UiHandler shows one of two toasts
 * for messages with code 35, and onDestroy clears pending messages and unregisters the receiver.
 */
package com.beldelin.one.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity2;
import com.beldelin.one.demo.fragment.FragmentOne;
import com.beldelin.one.fragment.FragmentThree;
import com.beldelin.one.demo.fragment.FragmentTwo;
import com.beldelin.one.tools.BroadcastManager;
import com.beldelin.one.utils.UIUtils;
import com.google.gson.Gson;

public class PeizhiActivity1 extends BaseActivity implements View.OnClickListener {

    private TextView btn_one, btn_two, btn_three;
    private FragmentOne mFragmentone;
    private FragmentTwo mFragmenttwo;
    private FragmentThree mFragmentthree;
    private static final int[] thresholdUnitIds = new int[]{R.string.celsius};
    /**
     * Thirty-two temperature labels in ascending order, from -40°C up to 80°C.
     */
    private static final String[] thresholds =
            {"-40°C", "-30°C", "-20°C", "-18°C", "-15°C", "-10°C", "-8°C", "-5°C",
                    "-4°C", "-3°C", "-2°C", "-1°C", "0°C", "1°C", "2°C", "3°C",
                    "4°C", "5°C", "8°C", "10°C", "15°C", "18°C",
                    "20°C", "23°C", "25°C", "30°C", "35°C", "40°C", "50°C", "60°C", "70°C", "80°C"};
    /**
     * Delay choices as display labels, from "no delay" up to four hours.
     */
    private String[] delayTime =
            {"no delay", "1 minutes", "2 minutes", " 5 minutes", "10 minutes", "15 minutes", "30 minutes",
                    "1 hour", "2 hour", "4 hour"};
    private final String[] intervals = new String[]{"1s", "2s", "3s", "4s", "5s", "6s", "8s", "10s", "12s",
            "15s", "20s", "25s", "30s", "35s", "40s", "50s", "60s", "75s",
            "90s", "100s", "120s", "5 minutes", "10 minutes", "15 minutes",
            "30 minutes", "1 hour"};
    private final String[] counts = new String[]{"2", "3", "5", "8", "10", "20", "30",
            "50", "80", "100", "200", "300",
            "500", "800", "1000", "2000", "3000", "4000", "4864"};
    /**
     * Built when the activity is constructed, so this no-argument Handler binds to that thread's
     * looper. onDestroy sets it to null.
     */
    private UiHandler mUiHandler = new UiHandler();
    AlertDialog ad;
    /**
     * Selects the command code that sendInstruct sends. Closing the hint dialog resets it to 0, so
     * the next broadcast goes back to code 11.
     */
    public int mStatu = 0;
    public int FLAG = 1;
    @Override
    protected void initView() {
        isSendBroadCast=true;
    }

    @Override
    protected void initData() {
        init();
    }

    private void init() {
        // These static fields are shared through MainActivity2 and are overwritten each time this
        // activity initializes.
        MainActivity2.prefer = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity2.intent = getIntent();

        btn_one = (TextView) findViewById(R.id.btn_one);
        btn_two = (TextView) findViewById(R.id.btn_two);
        btn_three = (TextView) findViewById(R.id.btn_three);

        btn_one.setOnClickListener(this);
        btn_two.setOnClickListener(this);
        btn_three.setOnClickListener(this);

        // The null check keeps one FragmentOne instance, which is also reused when the first tab
        // is clicked again.
        if (mFragmentone == null) {
            mFragmentone = new FragmentOne();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmentone).commit();

        //发送指令广播监听
        BroadcastManager.getInstance(mContext).addAction("instruct", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("ceshi333", "ceshi333");
                disNFCDialog();
                // The handler is set before sendInstruct, so it is already in place when the
                // command message is posted.
                UIUtils.setHandler(mUiHandler);
                sendInstruct();

            }
        });
    }

    //发送指令广播
    public void sendInstruct() {
        // Each call builds a fresh Message carrying mTag, with arg1 set to 1 by default. For
        // example, mStatu 3 gives what 25 and arg1 1, while mStatu 7 gives what 3 and arg1 0. Any
        // value without a case, such as 8, leaves what at 0 and the message is still posted.
        Message msg = new Message();
        msg.obj = mTag;
        msg.arg1 = 1;
        switch (mStatu) {
            // Only state 0 calls loading() before its code is set.
            case 0:
                //loading
                loading();
                msg.what = 11;
                break;
            case 1:
                msg.what = 2;
                break;
            case 2:
                msg.what = 24;
                break;
            case 3:
                msg.what = 25;
                break;
            case 4:
                msg.what = 26;
                break;
            case 5:
                msg.what = 27;
                break;
            case 6:
                msg.what = 9;
                break;
            case 7:
                msg.what = 3;
                msg.arg1 = 0;
                break;
            case 9:
                // State 9 restores FLAG to 1 each time its command is sent.
                FLAG = 1;
                msg.what = 35;
                break;
            default:
                break;
        }
        // The message is posted to the worker thread's handler rather than handled on this thread.
        mCommThread.getWorkerThreadHan().sendMessage(msg);

    }

    @Override
    public void onClick(View v) {
        // Each tab gives its own label btn_color1 text on a btn_color background and inverts the
        // colors of the other two, then swaps its fragment into view_content.
        switch (v.getId()) {
            case R.id.btn_one:
                btn_one.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color));
                btn_three.setTextColor(getResources().getColor(R.color.btn_color));

                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_three.setBackgroundColor(getResources().getColor(R.color.btn_color1));

                if (mFragmentone == null) {
                    mFragmentone = new FragmentOne();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmentone).commit();
                break;
            case R.id.btn_two:
                btn_one.setTextColor(getResources().getColor(R.color.btn_color));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_three.setTextColor(getResources().getColor(R.color.btn_color));

                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color));
                btn_three.setBackgroundColor(getResources().getColor(R.color.btn_color1));

                if (mFragmenttwo == null) {
                    mFragmenttwo = new FragmentTwo();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmenttwo).commit();

                break;
            case R.id.btn_three:
                btn_one.setTextColor(getResources().getColor(R.color.btn_color));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color));
                btn_three.setTextColor(getResources().getColor(R.color.btn_color1));


                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_three.setBackgroundColor(getResources().getColor(R.color.btn_color));

                if (mFragmentthree == null) {
                    mFragmentthree = new FragmentThree();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmentthree).commit();
                break;
        }
    }

    /**
     * Serializes any object to a JSON string, creating a new Gson on each call.
     */
    public static String getJsonStringByEntity(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }




    /**
     * Each call creates a new dialog and overwrites ad, so disNFCDialog only reaches the latest
     * one.
     */
    public void nfcDialog() {
        ad = new AlertDialog.Builder(this).create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.show();
        final Window window = ad.getWindow();
        // The custom layout is set after show(), because showing the AlertDialog first installs
        // its default content, which would otherwise replace this layout.
        window.setContentView(R.layout.dialog_nfc_hint);
        // Clearing the not-focusable and alt-focusable flags, together with the visible soft-input
        // state, lets the soft keyboard appear over this dialog.
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the dialog by any route restores FLAG to 1 when the state was 7 or 9,
                // then returns mStatu to 0.
                if(mStatu==7 || mStatu==9)
                    FLAG=1;
                mStatu = 0;
                ad.dismiss();
            }
        });

        // The cancel icon applies the same reset as the dismiss listener before it closes the
        // dialog.
        ImageView ivCancel = window.findViewById(R.id.cancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mStatu==7 || mStatu==9)
                    FLAG=1;
                mStatu = 0;
                ad.dismiss();
            }
        });
    }

    public void disNFCDialog() {
        // ad stays null until nfcDialog has run once, so a broadcast that arrives earlier skips
        // the dismiss.
        if (ad != null) {
            ad.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed and the handler is dropped before the receiver is
        // unregistered and the superclass teardown runs.
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
        BroadcastManager.getInstance(mContext).destroy("instruct");
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_peizhi1;
    }

    public class UiHandler extends Handler {
        public UiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is cast to String, so the tag on each message must be a String or null. A
            // null tag would fail at the contains check for code 35.
            String mtag = (String) msg.obj;
            switch (msg.what) {
                case 35:
                    // A tag that contains "0100" shows hint_text3, and any other tag shows
                    // hint_text4. Every other message code is ignored.
                    if (mtag.contains("0100")) {
                        Toast.makeText(PeizhiActivity1.this, UIUtils.getString(R.string.hint_text3), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(PeizhiActivity1.this, UIUtils.getString(R.string.hint_text4), Toast.LENGTH_LONG).show();
                    }
                    break;

            }
        }
    }


}
