/*
 * Robolectric tests that drive the app only through broadcasts, a faked call-log provider and
 * shared preferences, then read back the app's handler state, posted notifications, started
 * activities and the shadowed audio and vibrator services. Before every test, timerOn grants the
 * call permissions and turns the timer on at 5 min 0 s. The dial, phoneState and event helpers
 * send a broadcast and then run the main looper, so the app has handled it before the asserts.
 * Calls.seconds is static and shared: it is set before the provider is registered, and the next
 * call-log query returns that length. The free-airtime tests seed a date window around now and
 * read the remaining count back from the same preferences.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimedCallTest {
    /**
     * Action of the app's state broadcasts, with the state in the "state" extra; the tests both
     * send it (event) and count it among the recorded broadcasts (picks).
     */
    static final String ACTION = "com.solmemex.calltimer.CustomEvent";

    /** The phone's call log: one row, the newest call, of the given length. */
    public static class Calls extends Driver.Rows {
        /**
         * Static because Robolectric builds the provider instance itself, so the length can't be
         * passed to it; set this before setupContentProvider.
         */
        static long seconds;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored: every query gets one row holding
            // only DURATION, so any reader of the first row sees this length.
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.DURATION});
            cursor.addRow(new Object[]{seconds});
            return cursor;
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Driver.app());
    }

    @Before
    public void timerOn() {
        // READ_CALL_LOG is left out here; the tests that want the faked call log grant it
        // themselves.
        Driver.shadowApp().grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // commit rather than apply, so the values are written before the test's first broadcast is
        // handled.
        prefs().edit().putBoolean("pref_start_stop_call_timer", true).putString("pref_call_timer_minutes", "5")
                .putString("pref_call_timer_seconds", "0").commit();
    }

    /** The phone dials: NEW_OUTGOING_CALL, then what the app posts shortly after. */
    static void dial(String number) {
        Driver.app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        // idleFor moves the paused main looper's clock on by 150 ms and runs whatever falls due in
        // that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    static void phoneState(String state) {
        Driver.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        Driver.idle();
    }

    static void event(String state) {
        Driver.app().sendBroadcast(new Intent(ACTION).putExtra("state", state));
        Driver.idle();
    }

    static int picks() {
        int picks = 0;
        for (Intent intent : Driver.shadowApp().getBroadcastIntents()) {
            // Counts every broadcast recorded in the test so far, including any the test sent
            // itself through event, so the count only grows.
            if (ACTION.equals(intent.getAction()) && "call_picked".equals(intent.getStringExtra("state"))) picks++;
        }
        return picks;
    }

    /**
     * Reads the app's handler field directly, so a test sees the call state without waiting for a
     * broadcast.
     */
    static CallTimerHandler calls() {
        return ((CallTimerApp) Driver.app()).callManager;
    }

    @Test
    public void timedCallAlertsAndIsHungUpWhenTheTimeRunsOut() throws Exception {
        // Two-second timer with periodic alerts on, beep plus vibration, volume 6 and a vibration
        // length of 2.
        prefs().edit().putString("pref_call_timer_minutes", "0").putString("pref_call_timer_seconds", "2")
                .putString("pref_notification_type", "beepvibration").putString("pref_notification_interval", "1")
                .putBoolean("pref_periodic_notification", true).putString("pref_periodic_notification_interval", "2")
                .putInt("pref_sound_config_volume", 6).putInt("pref_vibration_duration", 2).commit();
        // Gives ShadowMediaPlayer a 500 ms sound for the default notification tone that the alert
        // plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Driver.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The first tick has 1 s left (the warning second) or, within its first millisecond, 2 s (periodic).
        dial("5550100");
        // Exactly one call_picked broadcast follows the outgoing call within the 150 ms that dial
        // idles.
        assertEquals(1, picks());
        assertEquals("call_picked", calls().callState);
        // The timer runs on wall-clock time, so the loop sleeps in 50 ms steps and drains the
        // looper after each one, giving up after 5 s.
        long start = System.currentTimeMillis();
        while (!"hang_up_call".equals(calls().callState) && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(50);
            Driver.idle();
        }
        assertEquals("hang_up_call", calls().callState);
        // The hang-up must come after more than 900 ms of real time, so a hang-up sent straight
        // from the dial fails here.
        assertTrue(System.currentTimeMillis() - start > 900);
        AudioManager audio = (AudioManager) Driver.app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 2000 ms is pref_vibration_duration 2 taken as seconds, read as the last duration the
        // shadow Vibrator recorded.
        assertEquals(2000, shadowOf((Vibrator) Driver.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /**
     * Ids the app posts its notifications under: the remaining-airtime notice, the used-up notice
     * and the follow-up to it.
     */
    static final int REMAINING = 698320, FINISHED = 698321, FOLLOW_UP = 698322;

    static Notification notification(int id) {
        return shadowOf((NotificationManager) Driver.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(int id) {
        // Title and text joined by ": ". If no notification has that id, this throws
        // NullPointerException.
        return notification(id).extras.getString(Notification.EXTRA_TITLE) + ": " + notification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Offsets are in ms from now, so (-60000, 60000) opens a window from one minute ago to one
     * minute ahead. free is the allowance and available what is left. type picks the unit: 2 gives
     * minutes and 3 gives seconds in these tests.
     */
    static void freeAirtime(long startOffset, long endOffset, int free, int available, int type) {
        long now = System.currentTimeMillis();
        prefs().edit().putBoolean("pref_enable_time_constraints", true).putLong("pref_start_date", now + startOffset)
                .putLong("pref_end_date", now + endOffset).putInt("pref_free_airtime", free)
                .putInt("pref_available_free_airtime", available).putInt("pref_airtime_type", type).commit();
    }

    /** A call that the phone's call log gives the length of: dialed, picked, then idle. */
    static void loggedCall(long seconds) {
        Driver.shadowApp().grantPermissions(Manifest.permission.READ_CALL_LOG);
        Calls.seconds = seconds;
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
        dial("5550100");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // Two seconds of looper time let the work the app posts after idle run before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static int available() {
        // -99 marks a missing key, so a count that was never written fails the asserts instead of
        // passing as 0.
        return prefs().getInt("pref_available_free_airtime", -99);
    }

    @Test
    public void freeAirtimeIsToldAtDialAndChargedWhenTheCallEnds() {
        freeAirtime(-60000, 60000, 10, 10, 2);
        Driver.shadowApp().grantPermissions(Manifest.permission.READ_CALL_LOG);
        // At the minute type, 61 s is charged as 2 minutes, so 10 available becomes 8: a started
        // minute counts in full.
        Calls.seconds = 61;
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
        dial("5550100");
        assertEquals("Free minutes remaining: You have 10 free minutes left.", text(REMAINING));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(8, available());
        assertEquals("Free minutes remaining: You have 8 free minutes left.", text(REMAINING));
    }

    @Test
    public void withoutTheCallLogTheClockGivesTheLength() throws Exception {
        freeAirtime(-60000, 60000, 10, 10, 3);
        dial("5550100");
        // Real sleep, because without READ_CALL_LOG only the roughly 3.3 s between dial and idle
        // gives the length.
        Thread.sleep(3300);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Taking 3.3 s off 10 free seconds leaves about 7; the open range 6..10 allows for
        // rounding and timing slack, and the message shows the value on failure.
        assertTrue("" + available(), available() < 10 && available() > 6);
        assertEquals("Free seconds remaining: You have " + available() + " free seconds left.", text(REMAINING));
    }

    @Test
    public void usedUpNoticeLeadsToTheFollowUpWhoseActionsClearIt() throws Exception {
        // One of 5 minutes is left, and a 121 s call is charged as 3 minutes, so the count stops
        // at 0 rather than going to -2, and the used-up notice is posted.
        freeAirtime(-60000, 60000, 5, 1, 2);
        loggedCall(121);
        assertEquals(0, available());
        assertEquals("Free minutes finished: Your 5 free minutes are used up.", text(FINISHED));

        notification(FINISHED).actions[0].actionIntent.send();
        Driver.idle();
        assertNull(notification(FINISHED));
        assertEquals("I have now", notification(FOLLOW_UP).actions[0].title.toString());
        // Another logged call while the count is 0 posts the used-up notice again.
        loggedCall(60);
        assertNotNull(notification(FINISHED));
        // The follow-up's second action clears only the follow-up; the used-up notice stays.
        notification(FOLLOW_UP).actions[1].actionIntent.send();
        Driver.idle();
        assertNull(notification(FOLLOW_UP));
        assertNotNull(notification(FINISHED));

        event("notification");
        // The follow-up's first action starts MainActivity. The activity is built from that
        // intent, and the follow-up must be gone once its setup has run.
        notification(FOLLOW_UP).actions[0].actionIntent.send();
        Intent open = Driver.shadowApp().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertNull(notification(FOLLOW_UP));
    }

    static Intent redial() {
        // One second of looper time covers the 1 s redial delay. Started activities are then
        // drained in order, skipping any that aren't ACTION_CALL, so null means no redial was
        // started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next;
        while ((next = Driver.shadowApp().getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(next.getAction())) return next;
        }
        return null;
    }

    @Test
    public void hangUpRedialsAfterTheDelayUpToTheCount() {
        prefs().edit().putBoolean("pref_redial_option", true).putString("pref_redial_delay", "1").putString("pref_redial_count_key", "2").commit();
        dial("5550100");
        event("hang_up_call");
        // The first two hang-ups redial and the third does not, because the count of 2 is used up.
        // The fourth redials again, so the count starts over after the one that was refused.
        assertEquals(Uri.parse("tel:5550100"), redial().getData());
        event("hang_up_call");
        assertNotNull(redial());
        event("hang_up_call");
        assertNull(redial());
        event("hang_up_call");
        assertNotNull(redial());

        // No ACTION_CALL may start after this hang-up once the number is excluded and a
        // call_picked event follows.
        event("hang_up_call");
        prefs().edit().putBoolean("pref_start_stop_call_timer", true).putBoolean("pref_exclude_numbers_filter_enabled", true)
                .putString("pref_excluded_contacts", "5550100").commit();
        event("call_picked");
        assertNull(redial());
    }
}
