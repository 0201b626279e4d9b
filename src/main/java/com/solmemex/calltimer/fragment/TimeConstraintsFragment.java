/*
 * Edits and stores the settings that limit free airtime: an on/off switch, a from/to date range, a
 * recurrence flag and a limit in minutes or seconds. onCreateView fills the views from the default
 * SharedPreferences and keeps state in view tags. The etFrom/etTo tags hold the dates being
 * edited, while txtFrom/txtTo and the limit and type views keep the values as loaded. The date
 * fields open a DateTimePicker dialog whose result goes through updateDateRange. saveConstraints
 * compares edited with loaded values to decide whether the available-airtime count is reset,
 * possibly after asking, and savePreferences then writes the values and notifies the host.
 */
package com.solmemex.calltimer.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.components.DateTimePicker;
import com.solmemex.calltimer.model.MessageListener;
import com.solmemex.calltimer.model.RunnableAction;
import com.solmemex.calltimer.util.DialogHelper;

import java.util.Calendar;
import java.util.Date;

public class TimeConstraintsFragment extends Fragment
    {

    /**
     * These values are stored under pref_key_airtime_type and compared with it on load, so
     * changing them changes how saved settings are read.
     */
    public static int TYPE_MINUTES = 2;
    public static int TYPE_SECONDS = 3;
    private MessageListener listener;

    /**
     * Builds year/month/day plus a time, adding 1 to the month because Calendar months start at 0.
     * The system 12/24 setting picks the clock, and when it is unset or "12", hour 0 shows as 12.
     * For example, 00:30 gives "12:30 AM" and 13:45 gives "1:45 PM".
     */
    private String formatDateTime(long date)
        {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);

        String result =
                c.get(Calendar.YEAR) + "/" +
                        (c.get(Calendar.MONTH) + 1) + "/" +
                        c.get(Calendar.DAY_OF_MONTH);

        String format = Settings.System.getString(getActivity().getContentResolver(),
                        Settings.System.TIME_12_24);

        if (format == null || format.equals("12"))
            result += " " + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":" +
                    c.get(Calendar.MINUTE) + " " +
                    ((c.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
        else
            result += " " + c.get(Calendar.HOUR_OF_DAY) + ":" +
                    c.get(Calendar.MINUTE);

        return result;
        }


    /**
     * The anchor's tag must hold epoch milliseconds, as onCreateView and updateDateRange set it;
     * the picker opens on that moment.
     */
    private void showDateTimePicker(final View anchor)
        {
        final Dialog dialog = new Dialog(getActivity());
        RelativeLayout layout =
                (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        final DateTimePicker picker = (DateTimePicker) layout.findViewById(R.id.DateTimePicker);
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(Long.parseLong(anchor.getTag().toString()));

        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

        String format = Settings.System.getString(getActivity().getContentResolver(),
                Settings.System.TIME_12_24);
        // This is the same test as in formatDateTime, inverted: only a non-null value other than
        // "12" selects the 24-hour picker, so the picker and the field text use the same clock.
        final boolean is24hourFormat = (format != null && !format.equals("12"));

        layout.findViewById(R.id.SetDateTime).setOnClickListener(
                new View.OnClickListener()
                {
                public void onClick(View v)
                    {
                    // updateDateRange has to run before the anchor's tag changes, because it reads
                    // the old tags to measure the range. The anchor's own text and tag are
                    // overwritten with the picked value right after.
                    updateDateRange(anchor, picker.getDateTimeMillis());
                    picker.clearFocus();
                    ((TextView) anchor).setText(formatDateTime(picker.getDateTimeMillis()));
                    anchor.setTag(picker.getDateTimeMillis());
                    dialog.dismiss();
                    }
                });

        layout.findViewById(R.id.CancelDialog).setOnClickListener(
                new View.OnClickListener()
                {
                public void onClick(View v)
                    {
                    // Cancelling leaves every text and tag unchanged.
                    dialog.cancel();
                    }
                });

        layout.findViewById(R.id.ResetDateTime).setOnClickListener(
                new View.OnClickListener()
                {
                public void onClick(View v)
                    {
                    picker.reset();
                    }
                });

        picker.setIs24HourView(is24hourFormat);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.show();
}


    /**
     * Keeps the range's length when a pick would invert it. Example: from 1000 and to 5000 give a
     * range of 4000. Picking 7000 for From moves To to 11000, and the caller then sets From to
     * 7000. A From pick that is not after To moves nothing, so the range can shrink.
     */
    private void updateDateRange(View view, long date)
        {
        try
            {

            // Both tags are parsed before anything is written, so if either is missing or not
            // numeric, the catch leaves both fields as they were.
            long from = Long.parseLong(getView().findViewById(R.id.etFrom).getTag().toString().trim());
            long to = Long.parseLong(getView().findViewById(R.id.etTo).getTag().toString().trim());
            long range = to - from;
            if (view.getId() == R.id.etFrom)
                {
                if (date > to)
                    to = date + range;
                }
            else
                {
                if (view.getId() == R.id.etTo)
                    {
                    if (date < from)
                        from = date - range;
                    }
                }

            // Both tags and texts are rewritten even when nothing moved, with the same values.
            getView().findViewById(R.id.etFrom).setTag(from);
            getView().findViewById(R.id.etTo).setTag(to);

            ((TextView) getView().findViewById(R.id.etFrom)).setText(formatDateTime(from));

            ((TextView) getView().findViewById(R.id.etTo)).setText(formatDateTime(to));
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        }


    /**
     * Enables or disables the inputs that depend on the enable switch, while the switch itself
     * stays usable.
     */
    private void setAirTimeViewsEnabled(View view, boolean enabled)
        {
        view.findViewById(R.id.swtAirTimeType).setEnabled(enabled);
        view.findViewById(R.id.etFreeAirTime).setEnabled(enabled);
        view.findViewById(R.id.etFrom).setEnabled(enabled);
        view.findViewById(R.id.etTo).setEnabled(enabled);
        view.findViewById(R.id.chkRecurrent).setEnabled(enabled);
        view.findViewById(R.id.txtFrom).setEnabled(enabled);
        view.findViewById(R.id.txtTo).setEnabled(enabled);
        }

    /**
     * The enabled flag is always written, and the other values only while enabled, so turning the
     * feature off keeps the last dates, limit and type. A limit of 0 or less stores 0 and keeps
     * the previous type. Each value goes through its own editor and apply.
     */
    private void savePreferences(boolean enabled, long startDate, long endDate, int airTimeLimit, int airTimeType)
        {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_enable_time_constraints", enabled).apply();
        if (enabled)
            {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("pref_start_date", startDate).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("pref_end_date", endDate).apply();
            if (airTimeLimit > 0)
                {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(getString(R.string.pref_key_free_airtime), airTimeLimit).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(getString(R.string.pref_key_airtime_type), airTimeType).apply();
                }
            else
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(getString(R.string.pref_key_free_airtime), 0).apply();

            // Reads the checkbox from the live view, so this must run while the fragment still has
            // its view.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_make_date_recurrent", ((CheckBox) getView().findViewById(R.id.chkRecurrent)).isChecked()).apply();
            }
        hideKeyboardAndNotify();
        }


    /**
     * savePreferences ends with this step: it hides the soft keyboard when a view has focus, then
     * tells the host by class name.
     */
    private void hideKeyboardAndNotify()
        {
        View view = this.getActivity().getCurrentFocus();
        if (view != null)
            {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        if (listener != null)
            listener.onMessage(TimeConstraintsFragment.class.getName());
        }

    /**
     * The loaded values come from tags (dates on txtFrom/txtTo, the limit on etFreeAirTime, the
     * type on swtAirTimeType), and the edited dates from the etFrom/etTo tags. The edited limit
     * and type come from the text field and the toggle. Nothing is saved when the view is gone.
     */
    public void saveConstraints()
        {
        View view = getView();
        if (view != null)
            {
            final boolean enabled = ((Switch) view.findViewById(R.id.sw_enable_disable_time_constraints)).isChecked();
            long dtFrom = Long.parseLong(view.findViewById(R.id.txtFrom).getTag().toString().trim());
            long dtTo = Long.parseLong(view.findViewById(R.id.txtTo).getTag().toString().trim());
            int freeAirtime = Integer.parseInt(view.findViewById(R.id.etFreeAirTime).getTag().toString().trim());
            int freeAirtimeType = Integer.parseInt(view.findViewById(R.id.swtAirTimeType).getTag().toString().trim());
            final int airTimeType;
            final int airTimeLimit;
            final long startDate = Long.parseLong(view.findViewById(R.id.etFrom).getTag().toString().trim());
            final long endDate = Long.parseLong(view.findViewById(R.id.etTo).getTag().toString().trim());
            // The field takes at most 9 digits, so the text always fits an int.
            if (((TextView) view.findViewById(R.id.etFreeAirTime)).getText().toString().trim().length() > 0)
                airTimeLimit = Integer.parseInt(((TextView) view.findViewById(R.id.etFreeAirTime)).getText().toString().trim());
            else
                airTimeLimit = 0;

            // A checked toggle means minutes, matching how onCreateView sets it.
            if (((ToggleButton) view.findViewById(R.id.swtAirTimeType)).isChecked())
                airTimeType = TYPE_MINUTES;
            else
                airTimeType = TYPE_SECONDS;
            // Example: 60 minutes were loaded and 90 minutes entered, so the limits differ and the
            // airtime counts as changed; an empty field counts as a limit of 0.
            boolean airTimeChanged = (freeAirtimeType != airTimeType || freeAirtime != airTimeLimit);

            // dates unchanged: if a stored free airtime was changed, ask whether to keep the current count
            if ((dtFrom == startDate) && (dtTo == endDate))
                {
                // Only a change to a stored positive limit asks first. Changing 60 to 90 opens the
                // dialog, while changing 0 to 30 takes the branch below and sets the available
                // count to 30.
                if (airTimeChanged && freeAirtime > 0)
                    {
                    final int freeAirTime = airTimeLimit;
                    final int freeAirTimeType = airTimeType;
                    DialogHelper.showDialog(getActivity(), "", getString(R.string.textOverrideTimerCount), getString(R.string.textOverrideTimerCountOptionCountIt),
                            getString(R.string.textOverrideTimerCountOptionReset), "", new RunnableAction()
                    {
                    // Keeps the available count as it is and saves the new limit.
                    @Override
                    public void run()
                        {
                        savePreferences(enabled, startDate, endDate, freeAirTime, freeAirTimeType);
                        }
                    }, new RunnableAction()
                    {
                    @Override
                    public void run()
                        {
                        // Resets the available count to the new limit before saving.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(getString(R.string.pref_key_available_free_airtime), freeAirTime).apply();
                        savePreferences(enabled, startDate, endDate, freeAirTime, freeAirTimeType);
                        }
                    }, null);
                    }
                else
                    {
                    // A new limit starts a full count; saving with nothing changed keeps the count.
                    if (airTimeChanged)
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(getActivity().getString(R.string.pref_key_available_free_airtime), airTimeLimit).apply();
                    savePreferences(enabled, startDate, endDate, airTimeLimit, airTimeType);
                    }
                }
            else
                {
                // When the dates changed, the values are saved without touching the available
                // count, even if the limit changed too.
                savePreferences(enabled, startDate, endDate, airTimeLimit, airTimeType);
                }
            }
        }


    /**
     * Attaching fails unless the host implements MessageListener.
     */
    @Override
    public void onAttach(Activity activity)
        {
        super.onAttach(activity);
        if (activity instanceof MessageListener)
            {
            listener =(MessageListener) activity;
            }
        else
            {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
            }
        }


    /**
     * Fragment's onAttach(Context) forwards to onAttach(Activity) for an activity host on API 23
     * and later, so this check can run twice with the same result.
     */
    @Override
    @TargetApi (Build.VERSION_CODES.M)
    public void onAttach(Context context)
        {
        super.onAttach(context);
        if (context instanceof MessageListener)
            {
            listener =(MessageListener) context; 
            }
        else
            {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
            }
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData)
        {

        int airTimeType;
        int freeAirtime;
        long dtFrom, dtTo;
        final View view = inflater.inflate(R.layout.time_constraints, container, false);
        // Until dates are stored, From defaults to now and To to a day later (24*60*60*1000 =
        // 86,400,000 ms).
        dtFrom = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("pref_start_date", new Date().getTime());
        dtTo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("pref_end_date", new Date().getTime() + 24 * 60 * 60 * 1000);
        freeAirtime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(getString(R.string.pref_key_free_airtime), 0);
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_enable_time_constraints", false);
        // A stored positive limit fills the field and restores its type. The toggle listener is
        // attached further down, so setChecked here does not fire it, and the seconds hint has to
        // be set by hand.
        if (freeAirtime > 0)
            {
            airTimeType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(getString(R.string.pref_key_airtime_type), TYPE_MINUTES);
            view.findViewById(R.id.swtAirTimeType).setTag(airTimeType);
            view.findViewById(R.id.etFreeAirTime).setTag(freeAirtime);

            ((EditText) view.findViewById(R.id.etFreeAirTime)).setText(String.valueOf(freeAirtime));
            if (airTimeType == TYPE_MINUTES)
                ((ToggleButton) view.findViewById(R.id.swtAirTimeType)).setChecked(true);
            else
                {
                ((EditText) view.findViewById(R.id.etFreeAirTime)).setHint(R.string.textFreeSeconds);
                }
            }
        else {
            view.findViewById(R.id.swtAirTimeType).setTag(R.id.swtAirTimeType);
            // A limit tag of 0 means no stored limit, so saveConstraints treats any entered limit
            // as new without asking.
            view.findViewById(R.id.etFreeAirTime).setTag(0);
            ((ToggleButton) view.findViewById(R.id.swtAirTimeType)).setChecked(true);
            }

        ((CheckBox) view.findViewById(R.id.chkRecurrent)).setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_make_date_recurrent", false));
        ((Switch) view.findViewById(R.id.sw_enable_disable_time_constraints)).setChecked(enabled);
        ((Switch) view.findViewById(R.id.sw_enable_disable_time_constraints)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            setAirTimeViewsEnabled(buttonView.getRootView(), isChecked);
            }
        });
        // The etFrom/etTo tags change as the user picks dates, while txtFrom/txtTo keep these
        // loaded values so saveConstraints can tell whether the dates changed.
        view.findViewById(R.id.etFrom).setTag(dtFrom);
        view.findViewById(R.id.etTo).setTag(dtTo);
        view.findViewById(R.id.txtFrom).setTag(dtFrom);
        view.findViewById(R.id.txtTo).setTag(dtTo);

        ((TextView) view.findViewById(R.id.etFrom)).setText(formatDateTime(dtFrom));
        ((TextView) view.findViewById(R.id.etTo)).setText(formatDateTime(dtTo));

        view.findViewById(R.id.etFrom).setOnClickListener(new View.OnClickListener()
        {
        public void onClick(View v)
            {
            showDateTimePicker(v);
            }
        });

        view.findViewById(R.id.etTo).setOnClickListener(new View.OnClickListener()
        {
        public void onClick(View v)
            {
            showDateTimePicker(v);
            }
        });

        ((ToggleButton) view.findViewById(R.id.swtAirTimeType)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            if (isChecked)
                {
                // A keyed tag is stored apart from the plain tag that saveConstraints reads as the
                // loaded type, and setTag(int, Object) requires its key to be a resource id, as
                // here.
                buttonView.getRootView().findViewById(R.id.etFreeAirTime).setTag(R.id.swtAirTimeType, TYPE_MINUTES);
                ((EditText) buttonView.getRootView().findViewById(R.id.etFreeAirTime)).setHint(R.string.textFreeMinutes);
                }
            else
                {
                buttonView.getRootView().findViewById(R.id.etFreeAirTime).setTag(R.id.swtAirTimeType, TYPE_SECONDS);
                ((EditText) buttonView.getRootView().findViewById(R.id.etFreeAirTime)).setHint(R.string.textFreeSeconds);
                }
            }
        });

        // The switch got its checked state before its listener was set, so the stored enabled
        // state is applied to the dependent views here once.
        setAirTimeViewsEnabled(view, enabled);

        return view;
        }


    @Override
    public void onDetach()
        {
        super.onDetach();
        // Once cleared, hideKeyboardAndNotify skips the host notification.
        listener = null;
        }

    }
