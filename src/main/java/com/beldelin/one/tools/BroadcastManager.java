/*
 * Keeps one shared helper that registers broadcast receivers on the application context under an
 * action string, sends broadcasts with a bundle, string or boolean extra, and unregisters
 * receivers by action. getInstance creates the helper on its first call, and later calls ignore
 * their context. The map holds one receiver per action, so destroy can only unregister the
 * receiver most recently added for that action.
 */
package com.beldelin.one.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BroadcastManager
{

	private Context mContext;

	private static BroadcastManager instance;

	private Map<String, BroadcastReceiver> receiverMap;


	private BroadcastManager(Context context)
	{
		// The application context is kept instead of the caller's context, so the long-lived
		// singleton does not hold an activity.
		mContext = context.getApplicationContext();
		receiverMap = new HashMap<String, BroadcastReceiver>();
	}

	public static BroadcastManager getInstance(Context context)
	{
		if (instance == null) 
		{
	        if (instance == null) 
	        {
	        	instance = new BroadcastManager(context);
	        }
		}
		return instance;
	}

	public void addAction(String action, BroadcastReceiver receiver)
	{
		try
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			// From API 33 the receiver is registered as not exported, so it only gets this app's
			// broadcasts. Older versions use the two-argument form.
			if (Build.VERSION.SDK_INT >= 33) mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else mContext.registerReceiver(receiver, filter);
			// The receiver is recorded only after registration succeeds. If registerReceiver
			// throws, the exception is printed and the map is left unchanged.
			receiverMap.put(action, receiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void sendBroadcast(String action)
	{
		// The literal "" resolves to the more specific String overload, so receivers find the
		// extra under the key "String", not "result".
		sendBroadcast(action, "");
	}

	public void sendBroadcast(String action, Object result)
	{
        Intent intent = new Intent();
        intent.setAction(action);
        // The cast means result must be a Bundle or null. Any other type throws ClassCastException
        // before anything is sent.
        intent.putExtra("result", (Bundle)result);
        mContext.sendBroadcast(intent);

	}

	public void sendBroadcast(String action, String msg)
	{
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("String", msg);
        mContext.sendBroadcast(intent);

	}

	public void sendBroadcast(String action, boolean isComplete)
	{
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("boolean", isComplete);
        mContext.sendBroadcast(intent);
	}

	public void destroy(String action)
	{
		if (null != receiverMap)
		{
			// remove takes the entry out before unregistering, so a second destroy for the same
			// action finds nothing and does nothing.
			BroadcastReceiver receiver = receiverMap.remove(action);
			if (null != receiver)
			{
				mContext.unregisterReceiver(receiver);
			}
		}
	}

}
