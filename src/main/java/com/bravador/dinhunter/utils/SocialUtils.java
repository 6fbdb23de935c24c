package com.bravador.dinhunter.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunterhd.R;

import java.util.HashMap;
import java.util.List;

/**
 * Utility class for initializing social and analytics services (Papaya achievements, Flurry, Google Analytics) and forwarding
 * their callbacks to the c++ side.
 */
public class SocialUtils implements Constants {
	
	private HashMap<String, String> parameters = new HashMap<String, String>();
	private String TAG = SocialUtils.class.getSimpleName();
	private PPYAchievementDelegate ppyAchievementDelegate;
	private Activity activity;
	private InternetUtils internet;
	private SparseArray<PPYAchievement> achievements;
	/**
	 * Static and overwritten by every unlockAchievement call. The success callback reports
	 * whichever id was requested last, so overlapping unlocks can report the wrong id.
	 */
	private static int papayaId = 0;


	/**
	 * Calls the native initialization.
	 */
	public SocialUtils() {
		activity = DinHunterAndroid.getInstance();
		internet = InternetUtils.getInstance();
		// Creating this also creates the InternetUtils singleton first, which starts the ad SDKs.
		nativeInit();
	}
	
	/**
	 * Initializes Papaya and requests the achievements list.
	 */
	public void initPapaya() {

		PPYSocial.initWithConfig(activity.getApplicationContext(), new PPYSocial.Config() {
			

			@Override
			public boolean isSkipEnabledInRegistration() {return true;}
			
			@Override
			public PPYSNSRegion getSNSRegion() {return PPYSNSRegion.GLOBAL;}
			
			@Override
			public String getChinaApiKey() {return null;}
			
			@Override
			public String getApiKey() {return "YOUR_PAPAYA_API_KEY";}
			
			@Override
			public String getPreferredLanguage() {return "auto";}

			// This value goes straight to Papaya's config. Its unit isn't defined here.
			@Override
			public int timeToShowRegistration() {
				return 2;
			}

		});

		ppyAchievementDelegate = new PPYAchievementDelegate() {

			public void onUnlockSuccess(final Boolean unlocked) {

				Log.w(TAG, "is Achievement is unlocked = " + unlocked);

				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (unlocked) {
							nativeAchievementCallback(papayaId);
						} else
						{
							Toast t = Toast.makeText(activity, activity.getResources().getString(R.string.achievementUnlockingFailure), Toast.LENGTH_LONG);
							t.show();
						}
					}
				});
				
			}

			@Override
			public void onLoadSuccess(PPYAchievement loadedAchievement) {
			}

			@Override
			public void onListSuccess(List<PPYAchievement> loadedAchievements) {
				Log.w(TAG, "Achievements starting loading");
				for (PPYAchievement a : loadedAchievements) {
					// The map is keyed by Papaya achievement id. unlockAchievement looks entries
					// up through papayaAchievementIDs.
					achievements.put(a.getId(), a);
				}
				Log.w(TAG, "Achievements loaded");

				int ach_size = achievements.size();
				// The value stored is the number of achievements loaded, not the number unlocked.
				parameters.put("Count of achievements which were unlocked", String.valueOf(ach_size));
			}

			@Override
			public void onListFailed() {
				Log.w(TAG, "Achievements not loaded");
			}

			@Override
			public void onDownloadIconSuccess(Bitmap icon) {

			}

		};
		// The map is created before the list request, so onListSuccess always has somewhere to put
		// results. Until they arrive, unlocks find no entry.
		achievements = new SparseArray<PPYAchievement>();
		PPYSocial.listAchievements(ppyAchievementDelegate);
	}

	/**
	 * 
	 * Just open achievements
	 */
	public void openAchievements() {
		
		if (!internet.isOnline(true)) {
			return;
		} else activity.runOnUiThread(new Runnable() {
			public void run() {
				PPYSocial.showSocial(activity.getApplicationContext(), 8);
			}
		});

	}

	/**
	 * shows dashboard
	 */
	public void openDashboard() {
		if (internet.isOnline(true))
		{
			PPYSocial.showSocial(activity.getApplicationContext(), 8);
		}
	}

	/**
	 * Unlocks the Papaya achievement that papayaAchievementIDs maps the given id to.
	 * @param id achievement index
	 */
	public void unlockAchievement(final int id) {
		papayaId = id;
		// Unlocking does nothing until initPapaya has run.
		if (ppyAchievementDelegate == null){
			
			Log.e(TAG, "ppyAchievementDelegate is null");
			return;
		}
		Log.e(TAG, "ppyId =" + papayaId);
		
		if (!internet.isOnline(true))
		{
			return;
		} else activity.runOnUiThread(new Runnable() {
			public void run() {

				try{

					if (achievements != null){

						achievements.get(papayaAchievementIDs[id]).unlock(ppyAchievementDelegate);
					}
				} catch(Throwable t) {
					Log.e(TAG, "Error while trying to unlock an achievement!");
					t.printStackTrace();
						
				}

			}
		});

	}

	/**
	 * Logs an event to Flurry.
	 */
	public void SendFlurryEvent(String eventId) {
		Log.i(TAG, "event id: " + eventId);
		FlurryAgent.logEvent(eventId);
	}
	
	/**
	 * Sends an event to google analytics with passed params.
	 */
	public void sendGAEvent(String category, String action, String label, long value) {
		// Boxed because the tracker takes a Long. The overload below passes null when there is no
		// value.
		EasyTracker.getTracker().sendEvent(category, action, label, new Long(value));

	}
	
	/**
	 * Sends an event without a value to google analytics.
	 */
	public void sendGAEvent(String category, String action, String label) {
		EasyTracker.getTracker().sendEvent(category, action, label, null);

	}

	/**
	 * Sends screen name to google analytics
	 */
	public void sendGAScreen(String screen) {
		EasyTracker.getTracker().sendView(screen);

	}
	
	/**
	 * Shows a notification with the given text.
	 * @param text
	 */
	public static native void nativeShowNotification(String text);

	private native void nativeInit();
	/**
	 * Called back to c++ after an achievement has been unlocked.
	 * 
	 * @param papayaAchievementId
	 */
	private native void nativeAchievementCallback(int papayaAchievementId);

}
