/*
 * Serves as the one registry and dispatcher for the game's managers. The activity calls
 * initializeManagers, which stores it and builds the early managers, then initializeLateManagers
 * after its GL view exists; both append to one list whose order is creation order and fixes
 * dispatch order. Void lifecycle calls reach every manager, while back, permission and focus calls
 * stop at the first manager returning true, and dialog creation at the first non-null dialog.
 * Stage-changing calls log and keep the stage name first. shutdownManagers empties the list and
 * drops the activity, but the getter fields keep the last objects created.
 */
package com.bravador.dinhunter;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.DailyRewardManager;
import com.bravador.dinhunter.managers.DifferentFeaturesManager;
import com.bravador.dinhunter.managers.FacebookManager;
import com.bravador.dinhunter.managers.GameServicesManager;
import com.bravador.dinhunter.managers.GamesCloudManager;
import com.bravador.dinhunter.managers.HelpManager;
import com.bravador.dinhunter.managers.InformationViewsManager;
import com.bravador.dinhunter.managers.LoadingViewManager;
import com.bravador.dinhunter.managers.LocalizationManager;
import com.bravador.dinhunter.managers.MainActivityDispatcher;
import com.bravador.dinhunter.managers.Manager;
import com.bravador.dinhunter.managers.Managers;
import com.bravador.dinhunter.managers.ManagersInit;
import com.bravador.dinhunter.managers.NetworkStateManager;
import com.bravador.dinhunter.managers.PlayFabManager;
import com.bravador.dinhunter.managers.ads.AppodealManager;
import com.bravador.dinhunter.managers.analytics.GameAnalyticsManager;
import com.bravador.dinhunter.managers.purchases.PurchaseManager;
import com.bravador.dinhunter.utils.InternetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Owns the managers: creates them for the main activity, answers for them, and passes every
 * lifecycle call of the main activity on to each of them.
 */
public class DinHunterApplication extends Application implements Managers, ManagersInit, MainActivityDispatcher
{
	private static final String TAG = DinHunterApplication.class.getSimpleName();

	/**
	 * LocalizationManager and InternetUtils are kept as fields but never added here, so they
	 * receive no lifecycle calls.
	 */
	private final List<Manager> managers = new ArrayList<>();
	/**
	 * Last stage name passed to setLifeCycleStage, as returned by getLifeCycleStage.
	 */
	private String lifeCycleStage = "";

	private DinHunterAndroid mainActivity;
	private AppodealManager appodealManager;
	private CrashlyticsManager crashlyticsManager;
	private DailyRewardManager dailyRewardManager;
	private DifferentFeaturesManager differentFeaturesManager;
	private FacebookManager facebookManager;
	private GameAnalyticsManager gameAnalyticsManager;
	private GameServicesManager gameServicesManager;
	private GamesCloudManager gamesCloudManager;
	private HelpManager helpManager;
	private InformationViewsManager informationViewsManager;
	private InternetUtils internetUtils;
	private LoadingViewManager loadingViewManager;
	private LocalizationManager localizationManager;
	private NetworkStateManager networkStateManager;
	private PlayFabManager playFabManager;
	private Preferences preferences;
	private PurchaseManager purchaseManager;

	/**
	 * Returns its argument so creating and registering fit in one assignment; adding the same
	 * object twice would make it receive every call twice.
	 */
	private <T extends Manager> T add(T manager)
	{
		managers.add(manager);
		return manager;
	}

	@Override
	public void initializeManagers(DinHunterAndroid mainActivity)
	{
		setLifeCycleStage("Application.initializeManagers");
		this.mainActivity = mainActivity;
		// Registration order is dispatch order: preferences and crash reporting hear each
		// lifecycle call before the managers that follow.
		preferences = add(new Preferences(this));
		crashlyticsManager = add(new CrashlyticsManager(this, this));
		localizationManager = new LocalizationManager();
		loadingViewManager = add(new LoadingViewManager(this));
		informationViewsManager = add(new InformationViewsManager(this));
		helpManager = add(new HelpManager(this));
		// Shared instance kept for getInternetUtils only, outside the dispatch list.
		internetUtils = InternetUtils.getInstance();
		networkStateManager = add(new NetworkStateManager(this));
		dailyRewardManager = add(new DailyRewardManager(this));
		differentFeaturesManager = add(new DifferentFeaturesManager(this));
	}

	@Override
	public void initializeLateManagers()
	{
		setLifeCycleStage("Application.initializeLateManagers");
		// Runs after DinHunterAndroid has created its GL view, so these managers, and all others,
		// appear after the early ones in every dispatch.
		gameServicesManager = add(new GameServicesManager(this));
		gamesCloudManager = add(new GamesCloudManager(this));
		playFabManager = add(new PlayFabManager(this));
		purchaseManager = add(new PurchaseManager(this));
		appodealManager = add(new AppodealManager(this));
		gameAnalyticsManager = add(new GameAnalyticsManager(this));
		facebookManager = add(new FacebookManager(this));
	}

	@Override
	public void postInitialize(GLSurfaceView surfaceView)
	{
		setLifeCycleStage("Application.postInitialize");
		// The surface view argument is not passed on; each manager gets
		// applicationOnPostInitialize with no arguments, in creation order.
		forEachManager(Manager::applicationOnPostInitialize);
	}

	@Override
	public void shutdownManagers()
	{
		setLifeCycleStage("Application.shutdownManagers");
		// Later dispatches reach no manager, and with mainActivity null both thread helpers below
		// do nothing; the getters still return the old managers.
		managers.clear();
		mainActivity = null;
	}

	@Override
	public String getLifeCycleStage()
	{
		return lifeCycleStage;
	}

	@Override
	public void setLifeCycleStage(String lifeCycleStage)
	{
		Log.i(TAG, "Life cycle stage: " + lifeCycleStage);
		this.lifeCycleStage = lifeCycleStage;
	}

	@Override
	public void queueOnRenderThread(Runnable runnable)
	{
		// The runnable is dropped without notice before startGame creates the GL view and after
		// shutdownManagers.
		if (mainActivity != null && mainActivity.mGLView != null)
		{
			mainActivity.mGLView.queueEvent(runnable);
		}
	}

	@Override
	public void runOnUiThread(Runnable runnable)
	{
		// Dropped likewise when no activity is held, before initializeManagers or after
		// shutdownManagers.
		if (mainActivity != null)
		{
			mainActivity.runOnUiThread(runnable);
		}
	}

	/** Calls every manager, in the order they were created. */
	private void forEachManager(Consumer<Manager> call)
	{
		// Iterating over a copy keeps a manager that changes the list during its call, for
		// instance by leading to shutdownManagers, from breaking the loop; the change shows on the
		// next dispatch.
		for (Manager manager : new ArrayList<>(managers))
		{
			call.accept(manager);
		}
	}

	/** Calls the managers in order until one takes the call. */
	private boolean anyManager(Predicate<Manager> call)
	{
		// Managers after the first one returning true never see the call; when none returns true
		// the result is false and the activity falls back to its own handling.
		for (Manager manager : new ArrayList<>(managers))
		{
			if (call.test(manager))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void dispatchMainActivityOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		forEachManager(manager -> manager.mainActivityOnActivityResult(requestCode, resultCode, data));
	}

	@Override
	public boolean dispatchMainActivityOnBackPressed()
	{
		return anyManager(Manager::mainActivityOnBackPressed);
	}

	@Override
	public Dialog dispatchMainActivityOnCreateDialog(int id)
	{
		// Same first-wins order as anyManager, with a non-null dialog as the claim.
		for (Manager manager : new ArrayList<>(managers))
		{
			final Dialog dialog = manager.mainActivityOnCreateDialog(id);
			if (dialog != null)
			{
				return dialog;
			}
		}
		return null;
	}

	@Override
	public void dispatchMainActivityOnDestroy()
	{
		// The stage is recorded before the managers run, so getLifeCycleStage read inside a
		// handler already names this call.
		setLifeCycleStage("MainActivity.onDestroy");
		forEachManager(Manager::mainActivityOnDestroy);
	}

	@Override
	public void dispatchMainActivityOnPause()
	{
		setLifeCycleStage("MainActivity.onPause");
		forEachManager(Manager::mainActivityOnPause);
	}

	@Override
	public boolean dispatchMainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		return anyManager(manager -> manager.mainActivityOnRequestPermissionsResult(requestCode, permissions, grantResults));
	}

	@Override
	public void dispatchMainActivityOnResume()
	{
		setLifeCycleStage("MainActivity.onResume");
		forEachManager(Manager::mainActivityOnResume);
	}

	@Override
	public void dispatchMainActivityOnStart()
	{
		setLifeCycleStage("MainActivity.onStart");
		forEachManager(Manager::mainActivityOnStart);
	}

	@Override
	public void dispatchMainActivityOnStop()
	{
		setLifeCycleStage("MainActivity.onStop");
		forEachManager(Manager::mainActivityOnStop);
	}

	@Override
	public boolean dispatchMainActivityOnWindowFocusChanged(boolean hasFocus)
	{
		return anyManager(manager -> manager.mainActivityOnWindowFocusChanged(hasFocus));
	}

	/**
	 * Each getter returns null until the call that creates its manager; late managers stay null
	 * until initializeLateManagers, and getMainActivity returns null again after shutdownManagers.
	 */
	@Override public AppodealManager getAppodealManager() { return appodealManager; }
	@Override public CrashlyticsManager getCrashlyticsManager() { return crashlyticsManager; }
	@Override public DailyRewardManager getDailyRewardManager() { return dailyRewardManager; }
	@Override public DifferentFeaturesManager getDifferentFeaturesManager() { return differentFeaturesManager; }
	@Override public FacebookManager getFacebookManager() { return facebookManager; }
	@Override public GameAnalyticsManager getGameAnalyticsManager() { return gameAnalyticsManager; }
	@Override public GameServicesManager getGameServicesManager() { return gameServicesManager; }
	@Override public GamesCloudManager getGamesCloudManager() { return gamesCloudManager; }
	@Override public HelpManager getHelpManager() { return helpManager; }
	@Override public InformationViewsManager getInformationViewsManager() { return informationViewsManager; }
	@Override public InternetUtils getInternetUtils() { return internetUtils; }
	@Override public LoadingViewManager getLoadingViewManager() { return loadingViewManager; }
	@Override public LocalizationManager getLocalizationManager() { return localizationManager; }
	@Override public DinHunterAndroid getMainActivity() { return mainActivity; }
	@Override public NetworkStateManager getNetworkStateManager() { return networkStateManager; }
	@Override public PlayFabManager getPlayFabManager() { return playFabManager; }
	@Override public Preferences getPreferences() { return preferences; }
	@Override public PurchaseManager getPurchaseManager() { return purchaseManager; }
}
