/*
 * Keeps a shared clock snapshot fresh: a static Timer fires every 5000 ms and posts an empty
 * message to clockHandler, which writes the current wall-clock time and time since boot into
 * TimeChangeBroadcastReciever's static fields. The receiver compares against that snapshot to
 * detect clock jumps.
 */
package com.bravador.dinhunter.managers;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

public class DailyRewardService extends Service {

	private static Timer rewardTimer = new Timer();
	/**
	 * new Handler() binds to the looper of the thread creating the service, so the snapshot is
	 * written there rather than on the Timer thread.
	 */
	private final Handler clockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TimeChangeBroadcastReciever.currentSystemTime = System.currentTimeMillis();
			TimeChangeBroadcastReciever.currentElapsedTime = SystemClock.elapsedRealtime();
		}
	};

	/**
	 * A cancelled Timer rejects new schedules, so a fresh one is needed before startService can
	 * run again.
	 */
	public static void recreateTimer() {
		rewardTimer.cancel();
		rewardTimer = new Timer();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startService();
	}

	public void startService() {
		rewardTimer.scheduleAtFixedRate(new ClockTask(), 0, 5000L);
	}

	public class ClockTask extends TimerTask {
		public void run() {
			clockHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		recreateTimer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
