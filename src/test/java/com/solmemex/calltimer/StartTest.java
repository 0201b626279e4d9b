/*
 * Builds MainActivity and checks the state it opens in: the application has created its call
 * manager, there are three tabs in order with the first selected, and the setup fragment is
 * resumed in page 0. It then prints the activity name, the tab titles with the selected one
 * bracketed, and the titles of the setup screen's preferences, one per indented line.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.solmemex.calltimer.fragment.MainSetupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its manifest declares it and prints the screen it opens on; the README's
 * start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnSetupPage() {
        // The application object is the one the manifest declares, so the cast fails if a
        // different class is named there.
        CallTimerApp app = (CallTimerApp) RuntimeEnvironment.getApplication();
        assertNotNull(app.callManager);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Setup", tabs.getTabAt(0).getText());
        assertEquals("Alerts", tabs.getTabAt(1).getText());
        assertEquals("Constraints", tabs.getTabAt(2).getText());
        assertEquals(0, pager.getCurrentItem());

        Fragment front = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertTrue(front instanceof MainSetupFragment);
        // Being resumed shows that this is the fragment the pager has on screen, not a spare
        // instance.
        assertTrue(front.isResumed());

        StringBuilder screen = new StringBuilder("CallTimer started: " + activity.getClass().getSimpleName() + "\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab gets square brackets, giving " [Setup] Alerts Constraints" when the
            // first tab is selected.
            screen.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        PreferenceScreen preferences = ((PreferenceFragment) front).getPreferenceScreen();
        for (int i = 0; i < preferences.getPreferenceCount(); i++) {
            // Only the top-level preferences of the setup screen are listed, in screen order.
            screen.append("\n  ").append(preferences.getPreference(i).getTitle());
        }
        System.out.println(screen);
    }
}
