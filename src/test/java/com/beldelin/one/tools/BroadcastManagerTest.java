/*
 * Checks that a receiver added to BroadcastManager under an action name gets the string sent to
 * that action, and gets nothing once the action is destroyed. Delivery is driven by idling the
 * Robolectric main looper after each send, so send, idle and destroy must run in this order for
 * exactly one entry to arrive.
 */
package com.beldelin.one.tools;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // without App's start-up work
public class BroadcastManagerTest {
    @Test
    public void deliversTheMessageUntilTheActionIsDestroyed() {
        List<String> received = new ArrayList<>();
        BroadcastManager manager = BroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addAction("instruct", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("String"));
            }
        });
        manager.sendBroadcast("instruct", "11");
        // Delivery happens on the main looper, so without idling here the first message would not
        // yet be in received.
        ShadowLooper.idleMainLooper();
        manager.destroy("instruct");
        manager.sendBroadcast("instruct", "12");
        // Idling again gives the second send its chance to arrive, so the assertion shows nothing
        // came after destroy.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("11"), received);
    }
}
