/*
 * Checks both answers to SplashActivity's location permission request. On grant it finishes and
 * starts MainActivity1, which opens showing FragmentTwo; on refusal it shows an error dialog whose
 * OK button requests the permissions again. The answer helper plays the user: it reads the last
 * request from the Robolectric shadow, grants the permissions on the application if asked to, and
 * calls onRequestPermissionsResult directly with one matching result per permission.
 */
package com.beldelin.one.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.beldelin.one.R;
import com.beldelin.one.demo.fragment.FragmentTwo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Answers the splash's permission request as the user would, everything granted or refused. */
    private static ShadowActivity.PermissionsRequest answer(SplashActivity splash, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The request must include coarse location, or the helper fails before answering.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Granting on the application shadow makes later permission checks agree with the granted
        // results passed below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    @Test
    public void grantedLocationOpensMainActivity1OnItsFirstTab() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(splash, true);
        // One second of main-looper time lets delayed start-up work run before the started intents
        // are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(splash.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity1.class.getName(), next.getComponent().getClassName());
        // Building MainActivity1 from the very intent the splash started shows which tab that
        // intent selects.
        MainActivity1 main = Robolectric.buildActivity(MainActivity1.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.view_content) instanceof FragmentTwo);
    }

    @Test
    public void refusedLocationShowsTheRetryDialogWhichAsksAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = answer(splash, false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.error), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(splash.getString(R.string.request_ble_permissions), ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // A different request object after the click shows that the dialog asked for the
        // permissions again.
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());
    }
}
