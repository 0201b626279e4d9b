/*
 * Robolectric tests of which dialed numbers get timed and how calls are charged against free
 * airtime, built on TimedCallTest's static helpers and its timerOn setup. Filters are written
 * straight into preferences as "|,|##"-joined strings. A call counts as timed when picks() rises
 * across a dial, and charges are read back through available().
 */
package com.solmemex.calltimer;

import static com.solmemex.calltimer.TimedCallTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void timerOn() {
        new TimedCallTest().timerOn();
    }

    /**
     * Returns true when this one dial raised the count, so earlier calls in the test do not affect
     * the result.
     */
    private static boolean timed(String number) {
        int before = picks();
        dial(number);
        return picks() > before;
    }

    private static void filters(boolean include, boolean exclude, String includedContacts, String includedPrefixes,
                                String excludedContacts, String excludedPrefixes) {
        prefs().edit().putBoolean("pref_include_numbers_filter_enabled", include).putBoolean("pref_exclude_numbers_filter_enabled", exclude)
                .putString("pref_included_contacts", includedContacts).putString("pref_included_prefixes", includedPrefixes)
                .putString("pref_excluded_contacts", excludedContacts).putString("pref_excluded_prefixes", excludedPrefixes).commit();
    }

    @Test
    public void filtersIncludeExcludeAndBothWithExclusionWinning() {
        assertTrue(timed("5550100"));
        // The stored 555-0100 still matches the dialed 5550100. The prefix list's empty first
        // piece does not let every number through, since 5550200 is not timed.
        filters(true, false, "555-0100|,|##5550111", "|,|##0800", "", "");
        assertTrue(timed("5550100"));
        assertTrue(timed("0800123"));
        assertFalse(timed("5550200"));

        filters(false, true, "", "", "5550100", "|,|##+44");
        assertFalse(timed("5550100"));
        assertFalse(timed("+44123"));
        assertTrue(timed("5550200"));

        filters(true, true, "5550100", "", "5550100", "");
        assertFalse(timed("5550100"));

        // With the timer switched off, nothing is timed even with both filters off.
        prefs().edit().putBoolean("pref_start_stop_call_timer", false).commit();
        filters(false, false, "", "", "", "");
        assertFalse(timed("5550100"));
    }

    @Test
    public void emptyListsLetTheIncludeFilterPassEveryNumber() {
        filters(true, true, "", "", "", "");
        assertTrue(timed("5550100"));
        // With no included contacts stored, 5550200 is timed even though it lacks the prefix 0800,
        // unlike above where contacts were stored.
        filters(true, false, "", "|,|##0800", "", "");
        assertTrue(timed("5550200"));
    }

    @Test
    public void minutesRoundUpPerStartedMinuteAndSecondsArePlain() {
        freeAirtime(-DAY, DAY, 100, 100, 2);
        // Each pair is the call length in seconds and the count left after it. In mode 2 every
        // started minute costs a whole one, so from 100: 60 s takes 1 (99), 61 s takes 2 (97), 120
        // s takes 2 (95), 121 s takes 3 (92).
        int[][] cases = {{60, 99}, {61, 97}, {120, 95}, {121, 92}};
        for (int[] c : cases) {
            loggedCall(c[0]);
            assertEquals("after " + c[0] + " s", c[1], available());
        }
        freeAirtime(-DAY, DAY, 100, 100, 3);
        loggedCall(61);
        // In mode 3 seconds are charged as they are, so 100 - 61 = 39.
        assertEquals(39, available());
    }

    @Test
    public void usedUpInsideTheRangeIsToldAtDial() {
        freeAirtime(-DAY, DAY, 5, 0, 2);
        dial("5550100");
        assertEquals("Free minutes finished: Your 5 free minutes are used up.", text(FINISHED));
    }

    @Test
    public void outsideANonRecurrentRangeDialingTellsItExpiredAndNothingIsCharged() {
        // The range ended a day ago and is not recurrent, so the 300 s call still leaves 4
        // available.
        freeAirtime(-2 * DAY, -DAY, 5, 4, 2);
        loggedCall(300);
        assertEquals("Free minutes expired: Your 5 free minutes are expired.", text(FINISHED));
        assertEquals(4, available());
    }

    @Test
    public void aRecurrentRangeRollsForwardAndResetsTheCount() {
        long start = System.currentTimeMillis() - 5 * DAY / 2;
        prefs().edit().putBoolean("pref_make_date_recurrent", true).commit();
        // The range started 2.5 days ago and lasted one day. Rolling it two whole days forward
        // makes it run from 0.5 days ago to 0.5 days ahead, so it covers the call, and the count
        // resets to the total of 30.
        freeAirtime(-5 * DAY / 2, -3 * DAY / 2, 30, 2, 2);
        dial("5550100");
        assertNull(notification(REMAINING));
        assertNull(notification(FINISHED));
        assertEquals(30, available());
        // The 1000 ms delta covers the time between reading the clock above and the rollover.
        assertEquals(start + 2 * DAY, prefs().getLong("pref_start_date", 0), 1000);
        assertEquals(start + 3 * DAY, prefs().getLong("pref_end_date", 0), 1000);
        assertTrue(prefs().getLong("pref_end_date", 0) > System.currentTimeMillis());

        // A range with no length can't roll forward: it stays, and the call is still timed.
        freeAirtime(-DAY, -DAY, 30, 2, 2);
        dial("5550100");
        assertEquals(2, picks());
        assertEquals(2, available());
    }

    private static void cancelledCall() {
        dial("5550100");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // Advances main-looper time by 2 s, so delayed work from the state changes runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    @Test
    public void idleAfterOffHookIsChargedUnlessCallStatesAreDetermined() {
        freeAirtime(-DAY, DAY, 10, 10, 2);
        loggedCall(30);
        // A 30 s call in mode 2 costs one started minute: 10 - 1 = 9.
        assertEquals(9, available());
        prefs().edit().putBoolean("pref_total_call_states_determined", true).commit();
        cancelledCall();
        assertEquals(9, available());
        prefs().edit().putBoolean("pref_total_call_states_determined", false).commit();
        cancelledCall();
        // Without the setting, the same off-hook then idle sequence costs a minute: 9 - 1 = 8.
        assertEquals(8, available());
    }
}
