/*
 * Keeps process-wide state in statics: the application instance, two context references, default
 * preferences with a shared editor, and a handler that other code sets. onCreate sets the
 * preferences and contexts, starts swipe-back tracking, sets the instance, then initializes the
 * crash handler, the SP_NAME private preferences and local device data, and starts label driver
 * setup on a background thread. getUser_2 lazily turns credentials stored in the private
 * preferences into a cached User.
 */
package com.beldelin.one;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.beldelin.one.h7.common.bean.User;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.utils.CrashHandler;
import com.beldelin.one.h7.utils.LocalDeviceUtils;
import com.beldelin.one.utils.LogUtil;
import com.quadaria.label.driver.label.LabelDriver;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;

import java.util.ArrayList;

public class App extends Application {
    public static App mApp;
    public ArrayList<ResultGetDevice> mDevices;
    private User user;
    public static SharedPreferences prefer;
    public static SharedPreferences.Editor sharedit;
    public static Context mContext;
    public static Context sContext;
    public SharedPreferences mSp;
    private static Handler handler;

    /**
     * Installs MultiDex before onCreate runs, so classes held in secondary dex files can load.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    /**
     * Returns null until onCreate has assigned mApp.
     */
    public static App getInstance() {
        return mApp;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        prefer = PreferenceManager.getDefaultSharedPreferences(this);
        sharedit = prefer.edit();
        mContext = this;
        sContext = this.getApplicationContext();
        QMUISwipeBackActivityManager.init(this);
        mApp = this;
        CrashHandler.getInstance().init(this);
        mSp = getSharedPreferences("SP_NAME", Context.MODE_PRIVATE);

        LocalDeviceUtils.init();
        // Label driver setup runs on its own thread, so onCreate returns without waiting and other
        // code cannot assume the driver is ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 初始化label
                LabelDriver.INSTANCE.init(getApplicationContext());
            }
        }).start();
        LogUtil.d("ApplicationonCreate");
        MultiDex.install(this);
    }

    /**
     * If either stored value is missing or empty it returns null without caching anything, so the
     * next call reads storage again. setUser replaces the cached User, and setting null forces a
     * fresh read.
     */
    public User getUser_2() {

        if (null == user) {
            String username = mSp.getString("sp_username", "");
            String password = mSp.getString("sp_psw", "");
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                return null;
            } else {
                user = new User();
                user.setUsername(username);
                user.setPsw(password);
            }
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public static Context getmContext() {
        return mContext;
    }

    /**
     * Returns null until some caller runs setHandler.
     */
    public static Handler getHandler() {
        return handler;
    }

    public static void setHandler(Handler handler) {
        App.handler = handler;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.d("Application");
    }
}
