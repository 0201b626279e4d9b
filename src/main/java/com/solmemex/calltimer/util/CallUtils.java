/*
 * Static phone helpers: reading a call's length from the call log, ending the current call through
 * a hidden telephony method, checking the call state and checking runtime permissions. No state is
 * shared; each method takes what it needs as arguments.
 */
package com.solmemex.calltimer.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class CallUtils {

    /**
     * Returns the duration of the newest call-log entry dated after callDate. It returns -1 when
     * READ_CALL_LOG is not granted, and 0 when there is no cursor or no matching row.
     */
    public static long getCallDuration(Context context, long callDate) {
        long duration = -1;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            // The sort string orders newest first and appends a limit clause, so at most one row
            // comes back.
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.DURATION},
                    CallLog.Calls.DATE + ">?", new String[]{String.valueOf(callDate)}, "date DESC limit 1;");
            if (cursor != null) {
                duration = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)) : 0;
                cursor.close();
            } else {
                duration = 0;
            }
        }

        return duration;
    }

    public static void endCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Looks up the private getITelephony method on the manager's runtime class, makes it
            // accessible and calls endCall on the result. Any failure, including a linkage error,
            // is only printed.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            telephonyService.endCall();
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
        }
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Before Android M, runtime checks are skipped and the result is true; a null context or
        // null permission list also gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean verifyPermissions(String[] permissions, int[] grantResults) {
        // The loop runs by permissions.length, so grantResults must be at least as long; empty
        // arrays give true.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    public static boolean isInCall(Context context) {
        return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).
                getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

}
