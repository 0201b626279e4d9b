/*
 * Robolectric tests of the alerts settings tab, driven through the Driver helper. One test checks
 * that a notification type of "none" disables the alert rows at start, and that picking another
 * type enables them and updates their summaries. The others check that the volume and vibration
 * dialogs store their bar value on OK. They also check that the music stream volume, raised while
 * the volume dialog is open, is put back when the dialog closes, even when the chosen sound cannot
 * be loaded.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmemex.calltimer.fragment.AlertsSettingsFragment;
import com.solmemex.calltimer.fragment.SoundSettingsFragment;

import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertsPageTest {
    /**
     * These are the keys of the rows whose enabled state follows the notification type.
     */
    static final String[] ROWS = {"pref_notification_interval", "pref_periodic_notification",
            "pref_periodic_notification_interval", "pref_sound_vibration_settings"};

    private static void assertRowsEnabled(PreferenceFragment page, boolean enabled) {
        for (String key : ROWS) {
            // The key is used as the failure message, so a failing run names the row.
            assertEquals(key, enabled, page.findPreference(key).isEnabled());
        }
    }

    @Test
    public void typeNoneDisablesTheAlertRowsAtStartAndOnChange() {
        // commit writes synchronously, so the page reads "none" when it is first built.
        PreferenceManager.getDefaultSharedPreferences(Driver.app()).edit().putString("pref_notification_type", "none").commit();
        Driver d = new Driver();
        d.selectTab(1);
        AlertsSettingsFragment page = (AlertsSettingsFragment) d.page(1);
        assertRowsEnabled(page, false);

        d.tapRow(1, "pref_notification_type");
        // Position 3 of this list, clicked next, is asserted below to be "beepvibration".
        ListPreference type = (ListPreference) page.findPreference("pref_notification_type");
        ((AlertDialog) type.getDialog()).getListView().performItemClick(null, 3, 3);
        // Runs the work queued on the main looper, so the change listener has acted before the
        // checks.
        Driver.idle();
        assertEquals("beepvibration", type.getValue());
        assertRowsEnabled(page, true);

        ListView list = page.getView().findViewById(android.R.id.list);
        View row = type.getView(null, list);
        assertEquals("Beep and vibration", ((TextView) row.findViewById(R.id.preference_value)).getText().toString());
        View interval = page.findPreference("pref_notification_interval").getView(null, list);
        // With no interval stored, the interval row shows 10.
        assertEquals("10", ((TextView) interval.findViewById(R.id.preference_value)).getText().toString());
    }

    @Test
    public void volumeAndVibrationDialogsStoreOnOkAndPutTheVolumeBack() {
        AudioManager audio = (AudioManager) Driver.app().getSystemService(Context.AUDIO_SERVICE);
        // 4 is the level the dialogs must put back. The flags value 0 asks for no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Driver d = new Driver();
        d.selectTab(1);
        d.tapRow(1, "pref_sound_vibration_settings");
        assertTrue(d.page(1) instanceof SoundSettingsFragment);
        assertTrue(d.shown(R.id.btnBack));

        // Registers the default notification sound with a 1000 ms duration and no preparation
        // delay, so the shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        d.tapRow(1, "pref_sound_config_volume");
        // Opening the volume dialog raises music to its maximum. After OK it returns to 4, while
        // the preference keeps 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        okWithProgress((DialogPreference) ((PreferenceFragment) d.page(1)).findPreference("pref_sound_config_volume"), 7);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        d.tapRow(1, "pref_vibration_duration");
        okWithProgress((DialogPreference) ((PreferenceFragment) d.page(1)).findPreference("pref_vibration_duration"), 3);

        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(d.activity).getInt("pref_sound_config_volume", 0));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(d.activity).getInt("pref_vibration_duration", 0));
    }

    /** Moves the dialog's bar one step, as a user's drag does. */
    private static void drag(DialogPreference preference, int keyCode) {
        SeekBar bar = Driver.find(preference.getDialog().getWindow().getDecorView(), SeekBar.class);
        // Calling onKeyDown moves the progress by the bar's key increment and reports it as a user
        // change, which setProgress would not.
        bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void anUnloadableSoundStillTakesDragsAndBackPutsTheVolumeBack() throws Exception {
        AudioManager audio = (AudioManager) Driver.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // This content URI has no media behind it, and addException below makes setting it as a
        // data source throw IOException.
        Uri missing = Uri.parse("content://media/external/audio/media/404");
        PreferenceManager.getDefaultSharedPreferences(Driver.app()).edit().putString("pref_sound_config", missing.toString()).commit();
        ShadowMediaPlayer.addException(DataSource.toDataSource(Driver.app(), missing), new IOException("no such sound"));
        // EMULATE makes the shadow player answer calls made in an invalid state as a real player
        // does.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Driver d = new Driver();
        d.selectTab(1);
        d.tapRow(1, "pref_sound_vibration_settings");
        d.tapRow(1, "pref_sound_config_volume");
        DialogPreference volume = (DialogPreference) ((PreferenceFragment) d.page(1)).findPreference("pref_sound_config_volume");
        AlertDialog dialog = (AlertDialog) volume.getDialog();
        drag(volume, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Back cancels the dialog: it closes, and the volume returns to 4 even after the drag.
        dialog.onBackPressed();
        Driver.idle();
        assertFalse(dialog.isShowing());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Sets the bar, taps OK and checks that the dialog closed. progress is the value the
     * preference should then store.
     */
    private static void okWithProgress(DialogPreference preference, int progress) {
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        assertTrue(dialog.isShowing());
        Driver.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(progress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertFalse(dialog.isShowing());
    }
}
