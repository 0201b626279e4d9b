/*
 * Wraps a fully set-up MainActivity and turns user gestures into calls on its views. Each gesture
 * is followed by idling the main looper so that posted fragment transactions and clicks have run
 * before a test asserts. Navigation goes through the ViewPager's MainPagerAdapter, whose pages are
 * preference fragments that swap screens within one slot. Static helpers read the latest dialog,
 * the application and its shadow, so tests can seed permissions and preferences before or after
 * building the activity.
 */
package com.solmemex.calltimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives MainActivity as a user does: its tabs, bar buttons, preference rows and popups.
 */
class Driver {
    /**
     * setup runs the activity through create, start and resume, so views and pager pages exist
     * once the constructor returns.
     */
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
        // Rows are matched by identity between the root adapter's items and the preference found
        // by key, and the matching index is used as the list position for the click.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row holds that preference, so a wrong key fails the test here
        // rather than clicking nothing.
        throw new AssertionError("no row " + key);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the permission request made first, as the system's dialog does: 0 grants, -1 denies. */
    void answerPermissions(int... results) {
        // Consumes the next activity started for result, which is how the permission request shows
        // up under Robolectric; results needs at least as many entries as there are names.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        for (int i = 0; i < names.length; i++) {
            if (results[i] == 0) shadowApp().grantPermissions(names[i]);
        }
        // Pausing before the result and resuming after it mirrors the system dialog covering the
        // activity, so code that runs on resume sees the granted permissions.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        controller.resume();
        idle();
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
        // Cycling pause and resume reruns the activity's and fragments' resume code without
        // recreating them.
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

    /** The first view of this type in the tree under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, checking the root before its children, so the first match is the outermost
        // one or the earliest in child order; returns null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A provider of the phone's data that the test fills with its own rows: query is each one's. */
    public abstract static class Rows extends ContentProvider {
        /**
         * Returning true reports the provider as loaded; the other stubs give null or zero because
         * tests read rows only through query.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
