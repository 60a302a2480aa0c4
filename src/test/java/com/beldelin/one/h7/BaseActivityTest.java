/*
 * Tests SplashActivity's update check against a local WebBackEnd. Each test publishes a release
 * version through NetUtils, runs checkUpdate, waits for its listener and then checks the dialog.
 * The netutils.base system property points NetUtils at the back end's port; it is set before each
 * test and cleared after it.
 */
package com.beldelin.one.h7;

import android.app.Dialog;
import android.widget.TextView;

import com.beldelin.one.R;
import com.beldelin.one.h7.login.bean.ResultState;
import com.beldelin.one.h7.utils.NetUtils;
import com.beldelin.one.stubs.WebBackEnd;
import com.beldelin.one.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The update check asks the web service (here its stand-in) for the latest release. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private final WebBackEnd backEnd = new WebBackEnd();

    @Before
    public void startBackEnd() throws Exception {
        // listen(0) lets the system choose a free port, which netUtilsBase turns into the base URL
        // placed in the property.
        System.setProperty("netutils.base", WebBackEnd.netUtilsBase(backEnd.listen(0)));
    }

    @After
    public void stopBackEnd() {
        backEnd.stop();
        System.clearProperty("netutils.base");
    }

    /** Publishes a release on the back end, runs the check and returns whether it found it newer. */
    private Boolean check(SplashActivity activity, String version) throws Exception {
        NetUtils.post("checkAppLatestVersion", "{\"version\":\"" + version + "\",\"changeLog\":\"Faster upload\","
                + "\"downloadAddress\":\"" + NetUtils.getBaseUrl() + "app.apk\"}", ResultState.class);
        // A one-element array lets the anonymous listener store a result the method can read; null
        // means no answer yet.
        final Boolean[] found = new Boolean[1];
        activity.checkUpdate(new BaseActivity.UpdateListener() {
            @Override
            public void onUpdate(boolean haveNewVersion) {
                found[0] = haveNewVersion;
            }

            @Override
            public void onCancelUpdate() {
            }
        });
        // Polls up to 100 times at 50 ms, about 5 s in all, idling the main looper so the listener
        // callback can run; if no answer comes, null is returned.
        for (int i = 0; i < 100 && found[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return found[0];
    }

    @Test
    public void newerVersionOnTheServerShowsTheNewVersionDialog() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(check(activity, "2.0")); // over the installed 1.2.9
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.new_version), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Faster upload", ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());
        assertEquals(activity.getString(R.string.update), ((TextView) dialog.findViewById(R.id.btn_ok)).getText().toString());
    }

    @Test
    public void anOlderVersionShowsNoDialog() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // assertNotNull only checks that the listener answered; the answer itself is checked
        // through mHaveNewVersion and the absence of any dialog.
        assertNotNull(check(activity, "1.2.8.1"));
        assertFalse(activity.mHaveNewVersion);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aVersionWithASuffixIsComparedByItsNumbers() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1.2.10-beta is newer than 1.2.9 only if the parts are compared as numbers (10 over 9)
        // with the suffix dropped; compared as text, 1.2.10 would sort before 1.2.9.
        assertTrue(check(activity, "1.2.10-beta")); // over the installed 1.2.9
    }
}
