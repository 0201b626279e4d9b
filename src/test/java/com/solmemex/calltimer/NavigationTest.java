/*
 * Walks MainActivity's per-tab screen stacks. Preference rows push sub-screens into a page's slot,
 * and the bar's back button, the back key and MainPagerAdapter.popBackStack each pop one screen
 * from the current page. The bar's back button shows whenever the current page is below its root,
 * and the done button shows only on editor screens. Stacks are kept per page, so switching tabs
 * restores each page's screen and bar. The last test checks the share button's chooser intent.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.solmemex.calltimer.fragment.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void constraintsPageLeadsToEveryEditorAndStepsBackOneScreenAtATime() {
        Driver d = new Driver();
        // Tab index 2 is the constraints page; tapRow and page address it by the same index.
        d.selectTab(2);
        assertTrue(d.page(2) instanceof ConstraintsSettingsFragment);
        d.tapRow(2, "pref_contact_settings");
        assertTrue(d.page(2) instanceof ContactsSettingsFragment);
        assertTrue(d.shown(R.id.btnBack));
        d.tapRow(2, "pref_include_contacts");
        assertTrue(d.page(2) instanceof IncludeNumbersFragment);
        d.tapRow(2, "pref_include_prefix_list");
        assertTrue(d.page(2) instanceof PrefixIncludedFragment);
        // An editor pushed into the slot must reach resumed, not only be attached, as it would
        // after a real tap.
        assertTrue(d.page(2).isResumed());
        assertTrue(d.shown(R.id.btnDone));

        d.tap(R.id.btnBack);
        assertTrue(d.page(2) instanceof IncludeNumbersFragment);
        // Going back from an editor hides done because the list screen below it is not an editor.
        assertFalse(d.shown(R.id.btnDone));
        d.tapRow(2, "pref_include_contacts_list");
        assertTrue(d.page(2) instanceof IncludedContactsFragment);
        assertTrue(d.shown(R.id.btnDone));
        // Two back-key presses pop two screens, from the contacts editor through the include list
        // to the contacts settings.
        d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Driver.idle();
        d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Driver.idle();
        assertTrue(d.page(2) instanceof ContactsSettingsFragment);

        d.tapRow(2, "pref_exclude_contacts");
        assertTrue(d.page(2) instanceof ExcludeNumbersFragment);
        d.tapRow(2, "pref_exclude_contact_list");
        assertTrue(d.page(2) instanceof ContactFilterFragment);
        d.tap(R.id.btnBack);
        d.tapRow(2, "pref_exclude_prefix_list");
        assertTrue(d.page(2) instanceof PrefixExcludedFragment);
        assertTrue(d.page(2).isResumed());
        // Three back taps unwind excluded prefixes, the exclude list and the contacts settings,
        // landing on the root where back is hidden.
        d.tap(R.id.btnBack);
        d.tap(R.id.btnBack);
        d.tap(R.id.btnBack);
        assertTrue(d.page(2) instanceof ConstraintsSettingsFragment);
        assertFalse(d.shown(R.id.btnBack));

        d.tapRow(2, "pref_time_settings");
        assertTrue(d.page(2) instanceof TimeConstraintsFragment);
        assertTrue(d.page(2).isResumed());
        assertTrue(d.shown(R.id.btnDone));
        assertTrue(d.shown(R.id.btnBack));
    }

    @Test
    public void switchingTabsKeepsEachPagesScreenAndItsBar() {
        Driver d = new Driver();
        d.tapRow(0, "pref_call_auto_redial");
        d.selectTab(2);
        d.tapRow(2, "pref_time_settings");
        d.selectTab(1);
        // The alerts page is at its root, so the bar shows neither button even though the other
        // pages are deeper.
        assertFalse(d.shown(R.id.btnBack));
        assertFalse(d.shown(R.id.btnDone));
        d.selectTab(0);
        assertTrue(d.page(0) instanceof RedialPreferenceFragment);
        assertTrue(d.page(0).isResumed());
        assertTrue(d.shown(R.id.btnBack));
        assertFalse(d.shown(R.id.btnDone));
        d.selectTab(2);
        assertTrue(d.page(2) instanceof TimeConstraintsFragment);
        assertTrue(d.page(2).isResumed());
        assertTrue(d.shown(R.id.btnBack));
        assertTrue(d.shown(R.id.btnDone));
    }

    @Test
    public void eachPageHasItsOwnBackStack() {
        Driver d = new Driver();
        MainPagerAdapter pager = (MainPagerAdapter) ((android.support.v4.view.ViewPager) d.activity.findViewById(R.id.viewpager)).getAdapter();
        // Every page starts at its root, so popping any of them reports false.
        for (int page = 0; page < 4; page++) {
            assertFalse(pager.popBackStack(page));
        }
        d.selectTab(1);
        d.tapRow(1, "pref_sound_vibration_settings");
        // Only the page that was navigated holds a screen to pop; the others still report false.
        assertFalse(pager.popBackStack(0));
        assertFalse(pager.popBackStack(2));
        assertTrue(d.page(1) instanceof SoundSettingsFragment);
        assertTrue(pager.popBackStack(1));
        // The pop is applied through the looper, so it must run before the page below becomes
        // current.
        Driver.idle();
        assertTrue(d.page(1) instanceof AlertsSettingsFragment);
        assertTrue(d.page(1).isResumed());
        assertFalse(pager.popBackStack(1));
    }

    @Test
    public void backKeyAtARootClosesTheApp() {
        Driver d = new Driver();
        d.tapRow(0, "pref_call_auto_redial");
        // The first press pops the redial screen; the second, at the root, finishes the activity.
        d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(d.activity.isFinishing());
        d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(d.activity.isFinishing());
    }

    @Test
    public void shareSendsAChooserWithSubjectTextAndStoreLink() {
        Driver d = new Driver();
        d.tap(R.id.btnShare);
        Intent chooser = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Call Timer", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Call Timer ends your calls"));
        // The message must end with the app's store link.
        assertTrue(text, text.endsWith("https://market.android.com/details?id=com.solmemex.calltimer"));
    }
}
