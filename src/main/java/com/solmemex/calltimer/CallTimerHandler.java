/*
 * Reacts to call events passed to handleCallState. It reads a "state" extra, cancels any running
 * timers, and then announces free air-time, starts a per-second countdown, deducts used air-time
 * or schedules a redial. Whether a call is timed depends on an on/off preference plus optional
 * include and exclude lists of numbers and prefixes, checked against phoneNumber. The countdown
 * broadcasts a hang-up event once the configured limit runs out, and plays sound or vibration
 * reminders along the way. Free air-time lives in default shared preferences and is checked
 * against a date range that can roll forward, while redials run on this object's Handler and count
 * attempts across hang-ups.
 */
package com.solmemex.calltimer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.solmemex.calltimer.fragment.TimeConstraintsFragment;
import com.solmemex.calltimer.model.Extras;
import com.solmemex.calltimer.util.CallUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles call timing, free air-time accounting, notifications and redialing for call state events.
 */
class CallTimerHandler {
    /**
     * Also cast to CallTimerApp when showing notifications, so it must be that application object.
     */
    private Context context;
    private Timer callTimer = null;
    /**
     * Absolute wall-clock time in milliseconds at which the timed call should end; set when a call
     * is picked and read on every countdown tick.
     */
    private long callEndTime = 0;
    /**
     * A new Timer is built for each picked call, because a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    private Timer countdownTimer = null;
    /**
     * Wall-clock millisecond time the timed call was picked up; 0 means there is no pickup to
     * bill, which is why the deduction runnable resets it.
     */
    private long callStartTime = 0;
    /**
     * Package-visible so other code can set it; no method here assigns it, yet the filters and the
     * redial intent both read it.
     */
    String phoneNumber = "";
    String callState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this object; it runs the deduction delay and the redial posts.
     */
    private Handler handler = new Handler();
    /**
     * True from the moment a redial is posted until its task runs or is removed; the picked branch
     * uses it to know a pending redial can be dropped.
     */
    private boolean redialDone = false;
    /**
     * Kept so removeCallbacks can find the exact instance that was posted.
     */
    private Runnable redialTask = null;
    /**
     * Redial attempts since the last reset; compared with the maximum on each hang-up and cleared
     * when a redial finds a call already active.
     */
    private int currentRedialCount = 0;
    private AudioManager audioManager;
    /**
     * Player for the current reminder sound; set back to null by the completion listener after
     * release.
     */
    private MediaPlayer mediaPlayer = null;
    private Vibrator vibrator = null;
    /**
     * -1 means no music-stream volume is waiting to be restored; 0 is a muted stream to restore.
     */
    private int volumeToRestoreTo = -1;
    /**
     * Passed to setStreamVolume; zero requests no volume UI and no sound on the change.
     */
    private final int defaultFlag = 0;
    /**
     * Base for the elapsed-realtime check in the call-picked task.
     */
    private long startTime = 0;

    /**
     * Nothing is scheduled here; timers and posts only start from handleCallState.
     */
    CallTimerHandler(Context context, AudioManager audioManager) {
        this.audioManager = audioManager;
        this.context = context;
    }

    /**
     * Bills the just-ended call against remaining free air-time, and does so only when a timed
     * call was picked, that is, when callStartTime is above zero. The work runs two seconds later
     * on handler and ends by clearing callStartTime.
     */
    private void deductFreeAirtime() {
        if (callStartTime > 0) {
            // wait two seconds before reading the call duration
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // computeFreeAirtime may roll a recurrent range forward and refill the
                    // available amount before it is read below; a result of -2 (range passed)
                    // skips billing entirely.
                    long freeAirtimeStatus = computeFreeAirtime();
                    if (freeAirtimeStatus != -2) {
                        int freeAirtimeTime = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_available_free_airtime), 0);

                        if (freeAirtimeTime > 0) {
                            // The lookup is given a time three seconds before pickup.
                            long callDuration = CallUtils.getCallDuration(context, callStartTime - 3000);

                            // When CallUtils returns -1, the duration is estimated in seconds from
                            // the wall clock, taking pickup as two seconds after callStartTime;
                            // pickup stamped at 10 000 ms with now at 72 000 ms gives (72 000 − 12
                            // 000) / 1000 = 60 s.
                            if (callDuration == -1)
                                callDuration = (new Date().getTime() - (callStartTime + 2000)) / 1000;

                            // A zero or negative duration bills nothing and sends no notice.
                            if (callDuration > 0) {
                                int airtimeType = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_airtime_type), TimeConstraintsFragment.TYPE_MINUTES);

                                // In minute mode, seconds round up to whole minutes with a
                                // one-minute minimum: 45 s gives 1, 120 s gives 2 and 121 s gives
                                // 3. In any other mode the raw seconds are deducted.
                                if (airtimeType == TimeConstraintsFragment.TYPE_MINUTES) {
                                    if (callDuration <= 60)
                                        callDuration = 1;
                                    else if (callDuration % 60 == 0)
                                        callDuration = callDuration / 60;
                                    else
                                        callDuration = (callDuration / 60) + 1;
                                }

                                // The stored value is clamped at zero below, so 2 left minus 5
                                // used stores 0 and takes the ended branch.
                                freeAirtimeTime = freeAirtimeTime - (int) callDuration;

                                // update available airtime
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.pref_key_available_free_airtime), freeAirtimeTime > 0 ? freeAirtimeTime : 0).apply();
                                // let user know air-time has ended
                                if (freeAirtimeTime <= 0) {
                                    // The ended notice carries the airtime-ended type and quotes
                                    // the full allowance from the free-airtime preference, not the
                                    // remaining amount.
                                    Bundle bundle = new Bundle();
                                    bundle.putInt(Extras.notificationTypeKey, Extras.airtimeEndedNotificationType);
                                    bundle.putString(Extras.titleKey, String.format(context.getString(R.string.textFreeMinutesFinishedTitle), airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds)));
                                    bundle.putString(Extras.messageKey, String.format(context.getString(R.string.textFreeMinutesFinishedExtended), PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_free_airtime), 0), airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds)));
                                    ((CallTimerApp) context).showNotification(bundle);
                                } else {
                                    // tell user how much airtime they've got remaining
                                    Bundle bundle = new Bundle();
                                    bundle.putString(Extras.titleKey, String.format(context.getString(R.string.textFreeMinutesRemainingTitle), airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds)));
                                    bundle.putString(Extras.messageKey, String.format(context.getString(R.string.textFreeMinutesRemainingSummary), freeAirtimeTime, airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds)));
                                    ((CallTimerApp) context).showNotification(bundle);
                                }
                            }
                        }
                    }

                    // Cleared whether or not anything was billed, so later events skip deduction
                    // until the next pickup sets it again.
                    callStartTime = 0;
                }
            }, 2000);
        }
    }

    /**
     * True when any entry of the excluded-contacts preference matches under
     * PhoneNumberUtils.compare, which tolerates formatting differences between numbers. An empty
     * or blank preference excludes nothing.
     */
    private boolean isExcludedNumber(String phoneNumber) {
        boolean result = false;
        String excludeContacts = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_excluded_contacts), "");
        if (excludeContacts.trim().length() > 0) {
            // The pipes are escaped in the regex, so entries are separated by the literal text
            // "|,|##".
            String[] strings = excludeContacts.split("\\|,\\|##");
            for (String excludedNumber : strings) {
                if (PhoneNumberUtils.compare(excludedNumber.replace("\\|,\\|##", ""), phoneNumber))
                    return true;
            }
        }

        return result;
    }

    /**
     * Decides whether the current phoneNumber gets a countdown. With the master switch on and both
     * filters off, every number is timed. Exclusion wins, so a number matching both lists is not
     * timed. With the include filter on, the number must match an included number or prefix.
     */
    private boolean shouldTimeCall() {
        // first confirm it's enabled
        boolean timerEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_start_stop_call_timer), false);
        if (!timerEnabled) return false;

        // apply the include/exclude number filters
        boolean result = true;
        // The filter flags are read by literal key, while the lists use resource-string keys.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_exclude_numbers_filter_enabled", false) || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_include_numbers_filter_enabled", false)) {
            boolean excludeResponse = false, includeResponse = true;

            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_exclude_numbers_filter_enabled", false)) {
                if (isExcludedNumber(phoneNumber) || isExcludedPrefix(phoneNumber))
                    excludeResponse = true;
            }

            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_include_numbers_filter_enabled", false)) {
                // isIncludedNumber returns true for an empty contact list, so with no included
                // contacts every number passes the include filter, whatever the prefixes are.
                if (isIncludedNumber(phoneNumber) || isIncludedPrefix(phoneNumber)) includeResponse = true;
                else includeResponse = false;
            }

            if (excludeResponse || !includeResponse) result = false;
        }

        return result;
    }

    /**
     * Unlike the exclusion check, an empty or blank list counts as a match; a non-empty list
     * returns true only for a loosely equal number.
     */
    private boolean isIncludedNumber(String phoneNumber) {
        boolean result = true;
        String includedContacts = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_included_contacts), "");

        if (includedContacts.trim().length() > 0) {
            String[] strings = includedContacts.split("\\|,\\|##");
            for (String includedNumber : strings) {
                if (PhoneNumberUtils.compare(includedNumber.replace("\\|,\\|##", ""), phoneNumber))
                    return true;
            }

            result = false;
        }

        return result;
    }

    /**
     * Reports air-time state as a code. A positive value is the remaining amount inside the active
     * range. 0 means constraints are off, no dates are set, or the allowance preference is not
     * positive. -1 means the allowance is used up inside the range, and -2 means now lies outside
     * a non-recurrent range.
     */
    private long computeFreeAirtime() {
        long result = 0;

        // make sure air-time is enabled from user's preferences
        boolean timeConstraintsEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_time_constraints", false);

        if (timeConstraintsEnabled) {
            // make sure dates have been set
            long startDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_start_date", 0),
                    endDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_end_date", 0);

            // check if air-time is still available
            int freeAirtimeTime = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_free_airtime), 0);
            int availableTime = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_available_free_airtime), 0);
            boolean recurrentDate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_make_date_recurrent", false);

            // One non-zero bound is enough to run the check; an unset bound stays 0, so a missing
            // end date makes the range test below fail every time.
            if (startDate != 0 || endDate != 0) {
                long currentTime = new Date().getTime();

                // Both bounds are exclusive, so a time equal to startDate or endDate falls to the
                // else branch.
                if (currentTime > startDate && currentTime < endDate) {
                    if (freeAirtimeTime > 0)
                        if (availableTime > 0)
                            result = availableTime;
                        else
                            // no air-time left, treat as finished
                            result = -1;
                } else {
                    // Without recurrence, any time outside the range gives -2, including a time
                    // before the range starts.
                    if (recurrentDate) {
                        // recurrent date set, shift the range forward until it covers now
                        while (currentTime > endDate && endDate > startDate) {
                            // Each pass moves the window by its own length until it reaches now:
                            // start 0, end 10 days and now 25 days moves it to 10–20 and then
                            // 20–30 days. Every pass also refills the available amount to the full
                            // allowance, and the endDate > startDate guard keeps an empty or
                            // inverted range from looping forever.
                            long range = endDate - startDate;
                            startDate = startDate + range;
                            endDate = endDate + range;

                            // save new date range
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pref_start_date", startDate).apply();
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pref_end_date", endDate).apply();
                            // reset available air-time
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.pref_key_available_free_airtime), freeAirtimeTime).apply();
                        }

                        // -3 is returned even when the loop body did not run, such as when now is
                        // before a recurrent start or the range has no length. Neither caller shows
                        // a notice for it.
                        result = -3;
                    } else
                        // date range has passed
                        result = -2;
                }
            }
        }

        return result;
    }

    /**
     * Compares the raw number text with startsWith after trimming each entry. Empty entries are
     * skipped, since startsWith with an empty prefix is true for every number. An empty list
     * excludes nothing.
     */
    private boolean isExcludedPrefix(String phoneNumber) {
        boolean result = false;
        String excludePrefixes = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_excluded_prefixes), "");

        if (excludePrefixes.trim().length() > 0) {
            String[] strings = excludePrefixes.split("\\|,\\|##");
            for (String prefix : strings) {
                if (prefix.length() > 0) {
                    if (phoneNumber.startsWith(prefix.replace("\\|,\\|##", "").trim()))
                        return true;
                }
            }
        }

        return result;
    }

    private void cancelCallTimer() {
        if (callTimer != null) callTimer.cancel();
    }

    /**
     * Same matching as the exclusion prefix check, returning false for an empty list;
     * shouldTimeCall ORs it with isIncludedNumber.
     */
    private boolean isIncludedPrefix(String phoneNumber) {
        boolean result = false;
        String includedPrefixes = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_included_prefixes), "");

        if (includedPrefixes.trim().length() > 0) {
            String[] strings = includedPrefixes.split("\\|,\\|##");
            for (String prefix : strings) {
                if (prefix.length() > 0) {
                    if (phoneNumber.startsWith(prefix.replace("\\|,\\|##", "").trim()))
                        return true;
                }
            }
        }

        return result;
    }

    /**
     * Builds the runnable posted after a hang-up. It clears redialDone, then either resets the
     * attempt count when a call is already active, or counts one more attempt and starts the call.
     */
    private Runnable createRedialTask(final String phoneNumber) {
        return new Runnable() {
            @Override
            public void run() {
                redialDone = false;
                if (CallUtils.isInCall(context))
                    currentRedialCount = 0;
                else {
                    currentRedialCount++;
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity
                    // context.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // Without CALL_PHONE the intent becomes ACTION_DIAL, which only opens the
                        // dialer with the number filled in; the same fallback runs if placing the
                        // call throws, and any failure of the fallback is swallowed.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            callIntent.setAction(Intent.ACTION_DIAL);
                            context.startActivity(callIntent);
                        } else {
                            try {
                                context.startActivity(callIntent);
                            } catch (Exception ignored) {
                                callIntent.setAction(Intent.ACTION_DIAL);
                                context.startActivity(callIntent);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        };
    }

    private void cancelCountdown() {
        if (countdownTimer != null) countdownTimer.cancel();
    }

    /**
     * Runs every second from pickup, computing whole seconds left with truncation toward zero.
     * Once none remain it broadcasts the hang-up event on every tick until the next
     * handleCallState cancels the timer.
     */
    private TimerTask createCountdownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                long currentTime = new Date().getTime();

                int seconds = (int) ((callEndTime - currentTime) / 1000);

                if (seconds <= 0) {
                    // raise event to hang up call
                    Intent intent = new Intent();
                    intent.setAction("com.solmemex.calltimer.CustomEvent");
                    intent.putExtra("state", "hang_up_call");
                    context.sendBroadcast(intent);
                } else {
                    // notify user when the configured number of seconds remain, else periodically
                    int intervalSeconds = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_key_notification_interval), "0"));
                    // The preferences hold numbers as strings, hence parseInt. A one-off reminder
                    // fires on the tick where exactly intervalSeconds remain, so an interval of 30
                    // fires at 30 s left.
                    if (intervalSeconds > 0 && seconds - intervalSeconds == 0) {
                        playNotification();
                    } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_key_periodic_notification), false)) {
                        int periodicInterval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_key_periodic_notification_interval), "0"));
                        if (seconds % periodicInterval == 0) playNotification();
                    }
                }
            }
        };
    }

    /**
     * Stops any earlier reminder, then plays a sound, vibrates or both, depending on whether the
     * type preference is "beep", "vibration" or "beepvibration"; any other value does nothing.
     */
    private void playNotification() {
        stopSound();
        stopVibration();

        String notificationType = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_key_notification_type), "");
        if (notificationType.equals("beep") || notificationType.equals("beepvibration")) {
            String defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            // Falls back to the system default notification sound when no sound is configured.
            String soundUri = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_key_sound_config), defaultUri);

            // save current volume so it can be restored afterwards
            if (volumeToRestoreTo == -1)
                volumeToRestoreTo = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // set volume to user's preference
            int volume = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_sound_config_volume), 3);

            // The saved level is taken only when none is pending, so back-to-back reminders keep
            // the user's original level rather than the reminder level.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, defaultFlag);

            // The previous player is released before a new one replaces the field.
            if (mediaPlayer != null)
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // set data source to notification sound
                mediaPlayer.setDataSource(context, Uri.parse(soundUri));
                // set listener
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // On completion the saved volume is restored once and the -1 marker set, then the
                // player is released.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // restore volume
                        if (volumeToRestoreTo >= 0) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToRestoreTo, defaultFlag);
                            volumeToRestoreTo = -1;
                        }
                        mp.release();
                        mediaPlayer = null;
                    }
                });
                // prepare is synchronous and throws IOException for an unreadable source; start is
                // only called from the prepared listener.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // nothing will play, so the volume is put back now
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToRestoreTo, defaultFlag);
                volumeToRestoreTo = -1;
            }
        }

        if (notificationType.equals("vibration") || notificationType.equals("beepvibration")) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator.hasVibrator()) {
                // The preference holds seconds while vibrate takes milliseconds, so 2 becomes
                // 2000.
                int duration = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_vibration_duration), 0) * 1000;
                vibrator.vibrate(duration);
            }
        }
    }

    /**
     * Only a playing sound is stopped; the player itself is left for the next reminder to release.
     */
    private void stopSound() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
    }

    private void stopVibration() {
        if (vibrator != null && vibrator.hasVibrator()) vibrator.cancel();
    }

    /**
     * Builds a task that broadcasts the call-picked event, with a delay extra of 1300, when the
     * elapsed realtime since startTime is not negative.
     */
    private TimerTask createCallPickedTask() {
        return new TimerTask() {
            @Override
            public void run() {
                long currentTime = SystemClock.elapsedRealtime();
                long timeLapsed = currentTime - startTime;

                if (timeLapsed >= 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.solmemex.calltimer.CustomEvent");
                    intent.putExtra("state", "call_picked");
                    intent.putExtra("delay", 1300);
                    context.sendBroadcast(intent);
                }
            }
        };
    }

    /**
     * Entry point for every call event; the string in the "state" extra picks the branch, and an
     * unknown value only cancels the timers.
     */
    void handleCallState(Intent intent) {
        String intentAction = intent.getStringExtra("state");

        // always cancel out previous countdown timer
        cancelCallTimer();
        // Cancelling first means a new event stops the previous call's countdown, so a hang-up
        // ends the one-second ticks.
        cancelCountdown();

        switch (intentAction) {
            case Intent.ACTION_NEW_OUTGOING_CALL:
                callStartTime = 0;
                // The call-picked broadcast runs on the application's handler 100 ms later, not on
                // callTimer.
                if (shouldTimeCall()) {
                    // broadcast call picked shortly after dialing
                    CallTimerApp.getInstance().handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createCallPickedTask().run();
                        }
                    }, 100);

                    // check free air-time status
                    long freeAirtime = computeFreeAirtime();

                    // Let user know they have free air-time left
                    // retrieve the air-time preference
                    int freeAirtimeTime = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_free_airtime), 0);
                    int airtimeType = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_key_airtime_type), TimeConstraintsFragment.TYPE_MINUTES);

                    // The computeFreeAirtime result above may already have shifted a recurrent
                    // range. -1 and -2 give the ended notice, worded as used up or expired; a
                    // positive value announces what remains; 0 and -3 show nothing.
                    if (freeAirtime != -1 && freeAirtime != -2) {
                        if (freeAirtime > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString(Extras.titleKey, String.format(context.getString(R.string.textFreeMinutesRemainingTitle), airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds)));
                            bundle.putString(Extras.messageKey, String.format(context.getString(R.string.textFreeMinutesRemainingSummary), freeAirtime, airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds)));
                            ((CallTimerApp) context).showNotification(bundle);
                        }
                    } else {
                        // tell user air-time has finished
                        Bundle bundle = new Bundle();
                        bundle.putInt(Extras.notificationTypeKey, Extras.airtimeEndedNotificationType);

                        bundle.putString(Extras.titleKey, freeAirtime == -1 ? String.format(context.getString(R.string.textFreeMinutesFinishedTitle), airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds))
                                : String.format(context.getString(R.string.textFreeMinutesExpiredTitle), airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds)));
                        bundle.putString(Extras.messageKey, String.format(context.getString(R.string.textFreeMinutesFinishedSummary), freeAirtimeTime, airtimeType == TimeConstraintsFragment.TYPE_MINUTES ? context.getString(R.string.textMinutes) : context.getString(R.string.textSeconds), freeAirtime == -1 ? context.getString(R.string.textFreeMinutesUsed) : context.getString(R.string.textFreeMinutesExpired)));
                        ((CallTimerApp) context).showNotification(bundle);
                    }
                }
                break;
            case "EXTRA_STATE_CALL_PICKED":
                if (shouldTimeCall()) {
                    // call has been picked, set time stamps for it
                    callStartTime = new Date().getTime();

                    // compute length of call
                    int callSeconds = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_key_call_timer_seconds), "0"));
                    int callMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_key_call_timer_minutes), "0"));

                    // 2 min 30 s gives 150 s, so callEndTime becomes now plus 150 000 ms.
                    callEndTime = (callMinutes * 60) + callSeconds;
                    callEndTime = (callEndTime * 1000) + new Date().getTime();

                    // schedule countdown timer
                    countdownTimer = new Timer();
                    // The first tick runs at once, then every 1000 ms.
                    countdownTimer.schedule(createCountdownTask(), 0, 1000);
                } else {
                    // disable re-dialling
                    if (redialDone) {
                        // For an untimed picked call, a pending redial is removed so it does not
                        // dial during this call.
                        handler.removeCallbacks(redialTask);
                        redialDone = false;
                        currentRedialCount = 0;
                    }
                }

                break;
            case "EXTRA_STATE_OUTGOING_CANCELLED":
                // On cancellation, air-time is deducted only when the preference saying all call
                // states are determined is off.
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_key_total_call_states_determined), false))
                    deductFreeAirtime();
                break;
            case "EXTRA_STATE_ANSWERED_OUTGOING":
                deductFreeAirtime();
                break;
            case "EXTRA_STATE_HANG_UP_CALL":
                deductFreeAirtime();

                // determine if we should be re-dialing
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_redial_option", false)) {
                    // The delay preference is in seconds. With a maximum of 3, redials are posted
                    // on hang-ups while currentRedialCount is 0, 1 or 2; each run raises the
                    // count, and the fourth hang-up resets it instead.
                    int delayTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_redial_delay", "0").trim());
                    int redialMaxCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_redial_count_key", "0").trim());

                    if (currentRedialCount < redialMaxCount) {
                        redialDone = true;
                        redialTask = createRedialTask(phoneNumber);
                        handler.postDelayed(redialTask, delayTime * 1000);
                    } else {
                        redialDone = false;
                        currentRedialCount = 0;
                    }
                }
                break;
        }
    }
}
