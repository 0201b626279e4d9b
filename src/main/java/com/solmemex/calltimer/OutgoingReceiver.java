/*
 * Records the dialed number from the outgoing-call broadcast on the shared CallTimerHandler, then
 * forwards a NEW_OUTGOING_CALL state to it.
 */
package com.solmemex.calltimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OutgoingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The number is stored first, so it is already set when the handler processes the state.
		if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
			((CallTimerApp) context.getApplicationContext()).callManager.phoneNumber = intent
					.getStringExtra("android.intent.extra.PHONE_NUMBER");
			((CallTimerApp) context.getApplicationContext()).callManager.handleCallState(new Intent().putExtra("state",
					"android.intent.action.NEW_OUTGOING_CALL"));
		}
	}

}
