/*
 * A dialog preference that picks a duration in whole seconds, from 0 to 10, on a seek bar and
 * previews it by vibrating for about that long. The dialog view is built in code and filled from
 * the persisted value. The Positive button saves the slider position, while Negative only closes;
 * both stop any vibration. showDialog rewires both buttons once the dialog is up, so closing runs
 * through these handlers instead of the dialog's built-in ones.
 */
package com.solmemex.calltimer.prefrences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmemex.calltimer.R;

public class DurationBarPrefrence extends DialogPreference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Context context;
    private TextView durationText;
    private SeekBar seekBar;
    private int duration = 0;
    private int defaultDuration;
    private int maxDuration;

    public DurationBarPrefrence(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Reads android:defaultValue from the XML attributes, falling back to 1; this is the value
        // used while nothing is persisted.
        defaultDuration = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 1);
        this.maxDuration = 10;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        seekBar.setMax(maxDuration);
        seekBar.setProgress(duration);


    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // Restoring takes the persisted value, or 0 when this preference does not persist;
        // otherwise the given default must be an Integer.
        if (restore)
            duration = shouldPersist() ? this.getPersistedInt(defaultDuration) : 0;
        else
            duration = (Integer) defaultValue;
    }

    @Override
    public void onClick(View v) {
        // Progress is stored only when this preference persists; either way the vibration stops
        // and the dialog closes.
        if (shouldPersist()) {
            duration = seekBar.getProgress();
            persistInt(seekBar.getProgress());
            callChangeListener(seekBar.getProgress());
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        getDialog().dismiss();

    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(6, 6, 6, 6);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        ll.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        durationText = new TextView(context);
        durationText.setGravity(Gravity.CENTER_HORIZONTAL);
        durationText.setTextSize(32);
        ll.addView(durationText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // When persisting, the stored value replaces the one set in onSetInitialValue, so the
        // dialog opens at the saved duration.
        if (shouldPersist()) {
            duration = this.getPersistedInt(defaultDuration);
        }

        // setProgress here is not a user change, so onProgressChanged will not fill the label; it
        // is set now, and left blank for 0.
        if (duration > 0) {
            durationText.setText(String.format(context.getString(R.string.textDurationInSeconds), duration));
        }

        seekBar.setMax(maxDuration);
        seekBar.setProgress(duration);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 ms less than the duration: 3 seconds gives 2900 ms.
        vibrator.vibrate(1000 * duration - 100);


        return ll;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label and restart the preview; cancelling first lets the new
        // length replace a vibration still running.
        if (fromUser) {
            durationText.setText(String
                    .format(context.getString(R.string.textDurationInSeconds), progress));

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.cancel();
            vibrator.vibrate(1000 * progress - 100);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        ((AlertDialog) this.getDialog()).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this);
        ((AlertDialog) this.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.cancel();
                getDialog().dismiss();
            }
        });
    }

}
