package com.solmemex.calltimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives MainActivity as a user does: its tabs, bar buttons, preference rows and popups.
 */
class Driver {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** The fragment that fills the given page's slot now. */
    Fragment page(int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return ((MainPagerAdapter) pager.getAdapter()).getItem(position);
    }

    void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        idle();
    }

    /** Taps the row of the preference with this key on the given page. */
    void tapRow(int position, String key) {
        PreferenceFragment fragment = (PreferenceFragment) page(position);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the button with this id in the popup shown last. */
    void tapInPopup(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    static Dialog popup() {
        return ShadowDialog.getLatestDialog();
    }

    void resume() {
        controller.pause().resume();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static org.robolectric.shadows.ShadowApplication shadowApp() {
        return shadowOf(app());
    }
}
