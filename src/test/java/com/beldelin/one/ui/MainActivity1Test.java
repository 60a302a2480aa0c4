/*
 * Checks that the two tab buttons of MainActivity1 swap the fragment in view_content between
 * FragmentOne and FragmentTwo. The first button's text is recoloured at the same time: btn_color1
 * while its tab is active and btn_color once the second tab is chosen. Idling the main looper
 * after each click lets the fragment transaction commit before the fragment manager is queried.
 */
package com.beldelin.one.ui;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldelin.one.R;
import com.beldelin.one.demo.fragment.FragmentOne;
import com.beldelin.one.demo.fragment.FragmentTwo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivity1Test {

    @Test
    public void btnOneAndBtnTwoSwitchTheTabs() {
        MainActivity1 main = Robolectric.buildActivity(MainActivity1.class).setup().get();
        TextView one = main.findViewById(R.id.btn_one);

        one.performClick();
        ShadowLooper.idleMainLooper();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.view_content);
        assertTrue(shown instanceof FragmentOne);
        // isShown requires the fragment's view to be attached and visible, not just the fragment
        // to be added.
        assertTrue(shown.getView().isShown());
        assertEquals(main.getResources().getColor(R.color.btn_color1), one.getCurrentTextColor());

        main.findViewById(R.id.btn_two).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.view_content) instanceof FragmentTwo);
        assertEquals(main.getResources().getColor(R.color.btn_color), one.getCurrentTextColor());
    }
}
