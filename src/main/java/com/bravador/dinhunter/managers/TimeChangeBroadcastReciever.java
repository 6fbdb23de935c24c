/*
 * Restarts the clock service on boot and, for other broadcasts, detects manual clock changes. It
 * measures how far the wall clock moved beyond the real time since boot recorded in the snapshot.
 * A jump above ten minutes restarts the service with a fresh timer, shifts the stored daily reward
 * time by the same amount and takes a new snapshot.
 */
package com.bravador.dinhunter.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.bravador.dinhunter.Preferences;

public class TimeChangeBroadcastReciever extends BroadcastReceiver {

    public static long currentSystemTime = System.currentTimeMillis();
    /** The time since boot when currentSystemTime was taken; the clock's jump is what it moved beyond that. */
    public static long currentElapsedTime = SystemClock.elapsedRealtime();

    protected void startRewardService(Context context) {
        Intent intent = new Intent(context, DailyRewardService.class);
        context.startService(intent);
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            startRewardService(context);
        } else {
            long time = System.currentTimeMillis();
            // Example: snapshot wall 1,000,000 and boot time 50,000; now wall 5,000,000 and boot
            // time 60,000 gives 4,000,000 − 10,000 = 3,990,000 ms, above the 600,000 ms limit.
            long timeDistance = time - currentSystemTime - (SystemClock.elapsedRealtime() - currentElapsedTime);
            if (Math.abs(timeDistance) > 600000) {
                context.stopService(new Intent(context, DailyRewardService.class));
                // The static timer is replaced here directly rather than depending on when
                // onDestroy runs, so the restarted service can schedule.
                DailyRewardService.recreateTimer();
                startRewardService(context);

                long prevRewardTime = Preferences.getDailyRewardTimeleft(context);
                // Moving the stored reward time by the jump keeps the interval between it and the
                // clock unchanged.
                long updatedRewardTime = prevRewardTime + timeDistance;
                Preferences.setDailyRewardTimeleft(context, updatedRewardTime);

                float timeleft = (System.currentTimeMillis() - updatedRewardTime) / 1000f / 60f / 60f;
                Log.e("TimeChangeBroadcastReciever", "Reward time left: " + timeleft);

                // Resetting the snapshot stops the same jump from being counted again on the next
                // broadcast.
                currentSystemTime = System.currentTimeMillis();
                currentElapsedTime = SystemClock.elapsedRealtime();
            }
        }
	}

}
