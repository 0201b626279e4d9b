/*
 * A dialog preference that picks a music-stream volume step on a seek bar while playing the
 * configured sound as a preview. Opening the dialog records the current stream volume and raises
 * the stream to its maximum, so the player's own gain, mapped from the slider step, sets how loud
 * the preview is. Positive, Negative and onDialogClosed all set the stream back to the recorded
 * volume, and Positive also persists the chosen step. The dialog view is created before it is
 * bound, so the player exists by the time the slider can move.
 */
package com.solmemex.calltimer.prefrences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

public class VolumeBarPreference extends DialogPreference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Context context;
    private AudioManager audioManager = null;
    private SeekBar volumeSeekBar;
    private int savedVolume = 0;
    private int originalVolume = 0;
    private int defaultVolume;
    private int maxVolume;

    public VolumeBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reads android:defaultValue from the XML attributes, falling back to 0, which
        // onCreateDialogView treats as unset.
        defaultVolume = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        // The slider range is the music stream's step count, so each slider position is one stream
        // step.
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Plays on the music stream, the one raised to its maximum in onCreateDialogView; the
        // sound comes from pref_sound_config, or the system notification sound when that is unset.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this.getContext());
            Uri sound = Uri.parse(sharedPrefs.getString("pref_sound_config",
                    "content://settings/system/notification_sound"));
            // Maps a stream step onto a logarithmic player gain of 1 - log(max - v) / log(max).
            // For example, with max 15: v = 0 gives 0, v = 5 gives about 0.15, and v = 14 and 15
            // give 1.0.
            float log1 = (float) (Math
                    .log(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            - savedVolume) / Math.log(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
            player.setVolume(Math.min(1, 1 - log1), Math.min(1, 1 - log1));
            player.setDataSource(this.getContext(), sound);
            // Preparing happens here, synchronously, so the first slider move can start playback
            // at once.
            player.prepare();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    mp.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // Restoring takes the persisted step, or 0 when not persisting; otherwise the default must
        // be an Integer.
        if (restore)
            savedVolume = shouldPersist() ? this.getPersistedInt(defaultVolume) : 0;
        else
            savedVolume = (Integer) defaultValue;
    }

    @Override
    public void onClick(View v) {
        if (shouldPersist()) {
            // Only a persisting preference stores the step; the player is stopped either way, and
            // the stop is guarded because the player may be in a state that rejects it.
            savedVolume = volumeSeekBar.getProgress();
            persistInt(volumeSeekBar.getProgress());
            callChangeListener(volumeSeekBar.getProgress());
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        getDialog().dismiss();

    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(6, 6, 6, 6);
        volumeSeekBar = new SeekBar(context);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        ll.addView(volumeSeekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Captured before the stream is raised to maximum below; if it were read afterwards, every
        // restore would leave the stream at full volume.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (shouldPersist()) {
            savedVolume = this.getPersistedInt(defaultVolume);
        }
        // A stored 0 counts as unset, so the slider starts at the current stream volume: a stored
        // 0 with the stream at 7 opens at 7.
        if (savedVolume == 0) {
            savedVolume = originalVolume;
        }

        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(savedVolume);
        // Flag 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        return ll;
    }

    /**
     * Unset until the first bind; after onDialogClosed it holds a released player until the next
     * bind replaces it.
     */
    MediaPlayer player;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Same gain mapping as in onBindDialogView, fed the slider step: with 15 steps, step
            // 10 gives about 0.41.
            float log1 = (float) (Math
                    .log(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            - progress) / Math.log(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
            player.setVolume(Math.min(1, 1 - log1), Math.min(1, 1 - log1));
            // A sound that could not be loaded leaves the player unprepared, with nothing to play.
            try {
                player.start();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Runs however the dialog closes, Back and a touch outside included: the volume goes back and
     * the preview player, built anew on each bind, is let go.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        player.release();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void showDialog(Bundle state) {
        // The buttons exist only once the dialog is shown, so the listeners are set after
        // super.showDialog; they replace the dialog's own handlers, which is why each one
        // dismisses the dialog itself.
        super.showDialog(state);
        ((AlertDialog) this.getDialog()).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this);
        ((AlertDialog) this.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                getDialog().dismiss();

            }
        });
    }
}
