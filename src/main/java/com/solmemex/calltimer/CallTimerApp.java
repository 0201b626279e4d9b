/*
 * Holds the process-wide application object: on creation it records itself as a static singleton
 * and builds the CallTimerHandler that the broadcast receivers drive. It also offers a helper that
 * runs code on the main thread, and a method that posts one of three notifications chosen by a
 * Bundle. The notifications chain through broadcasts. The airtime-ended notification's button
 * broadcasts state "notification", which makes IncomingReceiver post the type 51 notification.
 * That notification's buttons either open MainActivity or broadcast "cancelnotification" to
 * dismiss it. getInstance returns null until onCreate has run.
 */
package com.solmemex.calltimer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.solmemex.calltimer.model.Extras;

public class CallTimerApp extends Application {

	/**
	 * Created in onCreate; receivers reach it through the application context and read and write
	 * its callState and phoneNumber fields directly.
	 */
	public CallTimerHandler callManager = null;
	/**
	 * Bound to the looper of the thread that constructs the application, which is the main thread,
	 * so runnables posted here run on the main thread.
	 */
	public Handler handler = new Handler();
	private static CallTimerApp instance;

	public CallTimerApp() {
	}

	public static synchronized CallTimerApp getInstance() {
		return instance;
	}

	/**
	 * Runs r inline when already on the main thread and otherwise queues it on handler; if
	 * onCreate has not yet set the instance, r is silently dropped.
	 */
	public static void runOnMainThread(Runnable r) {
		if (CallTimerApp.getInstance() != null) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				r.run();
			} else {
				CallTimerApp.getInstance().handler.post(r);
			}
		}
	}

	/**
	 * Reads the type from the bundle, defaulting to 0, and builds the matching notification from
	 * the bundle's title and message; any other type posts nothing.
	 */
	public void showNotification(Bundle bundle) {
		int notificationType = bundle.getInt(Extras.notificationTypeKey, 0);

		// Type 0 is a plain notification with default sound and vibration, posted under id 698320
		// so the airtime-ended branch can remove it later.
		if (notificationType == 0) {
			Notification notification = new NotificationCompat.Builder(this).setContentTitle(bundle.getString(Extras.titleKey))
					.setContentText(bundle.getString(Extras.messageKey)).setLights(Color.CYAN, 1000, 500).setSmallIcon(R.drawable.app_header)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).build();
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(698320, notification);

		} else if (notificationType == Extras.airtimeEndedNotificationType) {

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Removes any type 0 notification before the ended notification replaces it.
			notificationManager.cancel(698320);

			Intent cancelIntent = new Intent();
			cancelIntent.setAction("com.solmemex.calltimer.CustomEvent");
			cancelIntent.putExtra("state", "notification");
			cancelIntent.putExtra(Extras.requestCodeKey, 698321);
			// The button's broadcast carries id 698321 in requestCodeKey so the receiver can
			// cancel this notification; FLAG_UPDATE_CURRENT replaces the extras of an earlier
			// pending intent with the same request code.
			PendingIntent pCancelIntent = PendingIntent.getBroadcast(this, 698321, cancelIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setAutoCancel(true)
					.setContentTitle(bundle.getString(Extras.titleKey)).setLights(Color.CYAN, 1000, 500).setSmallIcon(R.drawable.app_header)
					.setContentText(bundle.getString(Extras.messageKey))
					.addAction(R.drawable.ic_action_tick, getString(R.string.textOkThanks), pCancelIntent);

			// Big-text style shows the full message when the notification is expanded, with an
			// empty summary line.
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(bundle.getString(Extras.messageKey));
			bigTextStyle.setBigContentTitle(bundle.getString(Extras.titleKey));
			bigTextStyle.setSummaryText("");

			builder.setStyle(bigTextStyle);
			builder.setPriority(Notification.PRIORITY_MAX);

			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			notificationManager.notify(698321, builder.build());

		} else if (notificationType == 51) {

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Action buttons do not trigger auto-cancel, so MainActivity reads this id and cancels
			// the notification itself.
			intent.putExtra(Extras.notificationIdKey, 698322);
			Intent cancelIntent = new Intent();
			cancelIntent.setAction("com.solmemex.calltimer.CustomEvent");
			// The second button broadcasts this state, and IncomingReceiver then cancels 698322,
			// the id it finds in requestCodeKey.
			cancelIntent.putExtra("state", "cancelnotification");
			cancelIntent.putExtra(Extras.requestCodeKey, 698322);
			PendingIntent pIntent = PendingIntent.getActivity(this, 12345, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pCancelIntent = PendingIntent.getBroadcast(this, 698322, cancelIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setAutoCancel(true)
					.setContentTitle(bundle.getString(Extras.titleKey)).setLights(Color.CYAN, 1000, 500).setSmallIcon(R.drawable.app_header)
					.setContentText(bundle.getString(Extras.messageKey))
					.addAction(R.drawable.ic_action_tick, getString(R.string.textIHaveNow), pIntent)
					.addAction(R.drawable.ic_action_cancel, getString(R.string.textEnterLater), pCancelIntent);

			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(bundle.getString(Extras.messageKey));
			bigTextStyle.setBigContentTitle(bundle.getString(Extras.titleKey));
			bigTextStyle.setSummaryText("");

			builder.setStyle(bigTextStyle);
			
			builder.setPriority(Notification.PRIORITY_MAX);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(698322, builder.build());

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Published here, so getInstance returns null and runOnMainThread does nothing before this
		// point.
		instance = this;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		callManager = new CallTimerHandler(this, audioManager);
	}

}
