/*
 * Base fragment that keeps a typed reference to its host activity and uses it to switch the
 * window's keep-screen-on flag. The reference is set in onAttach, so the screen helpers work only
 * after the fragment has been attached.
 */
package com.beldelin.one.demo.main;

import android.content.Context;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Set in onAttach and never cleared, so it stays null until the fragment is first attached.
     */
    protected AppCompatActivity activity;

    protected Boolean isAttachedToActivity() {
        // Returns true only while the fragment is not being removed and its view exists.
        return !isRemoving() && getView() != null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        activity = (AppCompatActivity) context;
    }

    /**
     * 清除窗口标记：
     * FLAG_KEEP_SCREEN_ON表示窗口在显示的时候保持屏幕常亮
     */
    protected void clsKeepScreenOn() {
        // Needs activity to be set; called before onAttach this throws NullPointerException.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 添加窗口标记并设置窗口为屏幕常量：
     * FLAG_KEEP_SCREEN_ON表示窗口在显示的时候保持屏幕常亮
     */
    protected void keepScreenOn() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
