/*
 * Shows a reminder notification every fifteen days, cycling through three message sets. setAlarm
 * schedules a one-shot wake-up alarm that broadcasts INTENT_ACTION. When this receiver gets that
 * broadcast, onReceive picks texts by a counter kept in shared preferences and posts a
 * notification that opens DinHunterAndroid. It then advances the counter and calls setAlarm again,
 * so one initial setAlarm call keeps the chain going.
 */
package com.bravador.dinhunter.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunterhd.R;

/**
 * Broadcast receiver that shows periodic reminder notifications.
 */
public class Notifier extends BroadcastReceiver {

	/**
	 * Fifteen days in milliseconds: 15*24*60*60 = 1,296,000, times 1000l gives 1,296,000,000 as a
	 * long.
	 */
	private static final  long ALARM_PERIOD = 15*24*60*60*1000l;
	private static final  String NOTIFIER_PREFS = "notifierPrefs";
	private static final  String NOTIFICATION_NUMBER = "notificationNumber";
	private static final  String INTENT_ACTION = "com.bravador.dinHunter.notifierAlarm";
	/**
	 * A fixed ID, so each new notification replaces the previous one instead of stacking.
	 */
	private static final  int NOTIFICATION_ID = 1;

	public static void setAlarm(Context context){
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent yield an equal PendingIntent, so each call replaces any
		// pending alarm rather than adding another.
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION), 0);

		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_PERIOD, operation);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Resources res = context.getResources();
		SharedPreferences prefs = context.getSharedPreferences(NOTIFIER_PREFS, Context.MODE_PRIVATE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String ticketText = null;
		String title = null;
		String text = null;
		// The counter starts at 1 when absent; any value outside 1 to 3 falls to the default
		// branch, which reuses set 1.
		int notificationNumber = prefs.getInt(NOTIFICATION_NUMBER, 1);
		switch (notificationNumber) {
		
		case 1:
			ticketText = res.getString(R.string.notificationTicketText1);
			title = res.getString(R.string.notificationTitle1);
			text = res.getString(R.string.notificationText1);
			break;
		case 2:
		
			ticketText = res.getString(R.string.notificationTicketText2);
			title = res.getString(R.string.notificationTitle2);
			text = res.getString(R.string.notificationText2);
		
			break;
		case 3:
		
			ticketText = res.getString(R.string.notificationTicketText3);
			title = res.getString(R.string.notificationTitle3);	
			text = res.getString(R.string.notificationText3);
		
			break;

		default:
			ticketText = res.getString(R.string.notificationTicketText1);
			title = res.getString(R.string.notificationTitle1);	
			text = res.getString(R.string.notificationText1);
			break;
		}

			
		Intent notificationIntent = new Intent(Intent.ACTION_RUN).setClass(context.getApplicationContext(), DinHunterAndroid.class);
		// FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with this intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(com.bravador.gcmlib.R.drawable.ic_launcher).setTicker(ticketText)
				.setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();
		manager.notify(NOTIFICATION_ID, notification);
	
	    // cycle to the next message and schedule the next alarm
		if (notificationNumber==3)
			notificationNumber=1;
		else
			notificationNumber++;
		// The stored counter runs 1, 2, 3, 1; commit writes synchronously before the next alarm is
		// scheduled.
		prefs.edit().putInt(NOTIFICATION_NUMBER, notificationNumber).commit();
		// Rescheduling here is what makes the reminders repeat; without it only one notification
		// would ever fire.
		setAlarm(context);
	}

	
	
}
