/*
 * Runs a background service that asks the notification controller to update notifications on a
 * timer. When the SDK is not connected, creation first restores endpoint settings and the
 * notification style from preferences. It then initializes the controller and starts a timer if
 * that worked, and otherwise stops itself. Each tick checks the daily limit, and when that state
 * flips it replaces the timer to poll every two hours instead of every ten seconds, or back again.
 * Destruction cancels the timer and releases the controller's resources.
 */
package com.appflood;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.appflood.core.AdQueue;
import com.appflood.core.ApiEndpoints;
import com.appflood.util.PreferenceStore;
import com.appflood.util.Utils;
import com.appflood.notification.NotificationController;

import java.util.Timer;
import java.util.TimerTask;

public class AFNotificationService extends Service {
	public static int checkInterval = 10*1000;
	public static int startDelay = 3*1000;
	private boolean isLongInterval;
	/**
	 * The static block below overwrites this starting value of 30,000 ms with 7,200,000 ms, so
	 * long mode polls every two hours.
	 */
	private static int longInterval = checkInterval*3;

	static {
		// two hours
		longInterval = 2*60*60*1000;
	}
	
	private Timer timer;
	
	final class NotificationTask extends TimerTask {
private AFNotificationService service;
		@Override
		public final void run() {
			NotificationController controller = NotificationController.getInstance();
			AdQueue.getInstance();
			controller.updateNotification(service);
			boolean isLong = NotificationController.getInstance().isDailyLimitReached();
			// reschedule with the other interval whenever the mode changes
			if(isLongInterval != isLong){
				isLongInterval = isLong;
			if(timer != null){
				timer.cancel();
				timer = null;
				timer = new Timer();
				if(isLong)
					timer.schedule(new NotificationTask() , longInterval , longInterval);
				else
					timer.schedule(new NotificationTask() , checkInterval , checkInterval);
			}
		}
		}
		private NotificationTask(){
			service = AFNotificationService.this;
		}
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if ( !AppFlood.isConnected() ) {
			if ( Utils.isEmpty(ApiEndpoints.notificationUrl) ) {
				ApiEndpoints.token = PreferenceStore.getString(this, "token");
				
				ApiEndpoints.staticUrl = PreferenceStore.getString(this, "static_url");
				ApiEndpoints.notificationUrl = PreferenceStore.getString(this, "get_notification");
				
				String notificationType = PreferenceStore.getString(this, "noti_type");
				NotificationController.getInstance().setNotificationStyle( Utils.toInt( notificationType, AppFlood.NOTIFICATION_STYLE_TEXT )  ) ;
			}
		}
		NotificationController.getInstance().initialize(this);
		if ( NotificationController.getInstance().isInitialized() ) {
		if(timer == null){
			timer=new Timer();
			timer.schedule(new NotificationTask(), startDelay, checkInterval);
		}
		}
		else
		{
			stopSelf();
		}
	}
	
	@Override
	public void onDestroy() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		NotificationController.getInstance().releaseResources();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and its timer setup again.
		return START_STICKY;
	}


}
