/*
 * Turns CustomEvent and phone-state broadcasts, keyed by their "state" extra, into synthetic state
 * intents for the shared CallTimerHandler, and also dismisses or chains the app's notifications.
 * After every branch it stores the received state in callManager.callState. That lets the next
 * IDLE broadcast tell whether the previous state was an off-hook outgoing call or one marked
 * call_picked. The receiver keeps no state of its own.
 */
package com.solmemex.calltimer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.solmemex.calltimer.model.Extras;
import com.solmemex.calltimer.util.CallUtils;

public class IncomingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CallUtils.logInfo("CallTimer:IR", intent.getStringExtra("state"));
		// IDLE after OFFHOOK is reported as a cancelled outgoing call; IDLE after call_picked is
		// reported as an answered outgoing call that has ended.
		if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			if (((CallTimerApp) context.getApplicationContext()).callManager.callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				Intent intent2 = new Intent();
				intent2.putExtra("state", "EXTRA_STATE_OUTGOING_CANCELLED");
				((CallTimerApp) context.getApplicationContext()).callManager.handleCallState(intent2);
			} else if (((CallTimerApp) context.getApplicationContext()).callManager.callState.equals("call_picked")) {
				Intent intent2 = new Intent();
				intent2.putExtra("state", "EXTRA_STATE_ANSWERED_OUTGOING");
				((CallTimerApp) context.getApplicationContext()).callManager.handleCallState(intent2);
			}
		} else if (intent.getStringExtra("state").equals("hang_up_call")) {
			// Ends the live call first, then reports EXTRA_STATE_HANG_UP_CALL to the handler.
			CallUtils.endCall(context);

			Intent intent2 = new Intent();
			intent2.putExtra("state", "EXTRA_STATE_HANG_UP_CALL");
			((CallTimerApp) context.getApplicationContext()).callManager.handleCallState(intent2);
		} else if (intent.getStringExtra("state").equals("call_picked")) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Forwarded only when the start/stop preference is on (default off); the delay extra,
			// default 0, is passed through unchanged.
			boolean status = pref.getBoolean(context.getResources().getString(R.string.pref_key_start_stop_call_timer), false);
			if (status) {
				Intent intent2 = new Intent();
				intent2.putExtra("state", "EXTRA_STATE_CALL_PICKED");
				intent2.putExtra("delay", intent.getIntExtra("delay", 0));
				((CallTimerApp) context.getApplicationContext()).callManager.handleCallState(intent2);
			}
		} else if (intent.getStringExtra("state").equals("cancelnotification")) {
			NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(
					Context.NOTIFICATION_SERVICE);
			// Cancels the id carried in requestCodeKey; a missing extra gives 0.
			notificationManager.cancel(intent.getIntExtra(Extras.requestCodeKey, 0));
		} else if (intent.getStringExtra("state").equals("notification")) {
			NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(
					Context.NOTIFICATION_SERVICE);
			// The airtime-ended notification's button lands here: it dismisses that notification,
			// then posts the type 51 prompt offering to open the app or defer.
			notificationManager.cancel(intent.getIntExtra(Extras.requestCodeKey, 0));

			Bundle b = new Bundle();
			b.putInt(Extras.notificationTypeKey, 51);
			b.putString(Extras.titleKey, "Free seconds ended");
			b.putString(Extras.messageKey,
					"When you will have other free minutes to save money you should make the behavior recurrent or enter them manually in the app again.");

			((CallTimerApp) context.getApplicationContext()).showNotification(b);

		}
		((CallTimerApp) context.getApplicationContext()).callManager.callState = intent.getStringExtra("state");
	}

}
