/*
 * Sets up and tears down a client runtime through static entry points backed by one reflectively
 * chosen instance, and offers resource helpers that return fallbacks instead of throwing.
 * initialize builds utilities, the POTP channel and session, and the caches on the calling thread,
 * then an AsyncTask runs the update check, services and third-party setup. Only when that task
 * ends does initialized become true. quit clears the flags and the application at once and posts
 * the wider teardown through UiHandler.
 */
package com.jalvedex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.jalvedex.ads.TapjoyWrapperBase;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.payment.PaypalWrapperBase;
import com.jalvedex.service.AppManager;
import com.jalvedex.si.AnalyticsInitializer;
import com.jalvedex.si.BitmapCache;
import com.jalvedex.si.CacheCleaner;
import com.jalvedex.si.GameSessionState;
import com.jalvedex.si.ImageLoader;
import com.jalvedex.si.LocalCache;
import com.jalvedex.si.Logger;
import com.jalvedex.si.ModuleRegistry;
import com.jalvedex.si.ObserverHub;
import com.jalvedex.si.PopupManager;
import com.jalvedex.si.PotpChannel;
import com.jalvedex.si.R;
import com.jalvedex.si.ReflectionUtils;
import com.jalvedex.si.ServiceInitializer;
import com.jalvedex.si.Session;
import com.jalvedex.si.SoundPlayer;
import com.jalvedex.si.StorageUtils;
import com.jalvedex.si.TabBadgeValues;
import com.jalvedex.si.ThirdPartyInit;
import com.jalvedex.si.UiHandler;
import com.jalvedex.si.UpdateService;
import com.jalvedex.si.WebGameBridge;
import com.jalvedex.si.WindowUtils;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.TakePhotoBridge;

import java.util.List;

public class Papaya implements PPYKeepClass {
	private static Papaya instance;
	private static Application application;
	private static Session session;
	private static WebGameBridge webGameBridge;
	public static ImageLoader imageLoader;
	private static TabBadgeValues tabBadgeValues;

	/**
	 * initializing is set when setup starts and initialized only when the background task ends, so
	 * isInitialized stays false while the background steps run.
	 */
	private static volatile boolean initialized = false;
	private static volatile boolean initializing = false;
	public static PotpChannel potpChannel;
	public static final ObserverHub observers;

	static {
		// Papaya_Sub is used when present, so its overrides of the protected hooks take effect.
		instance = (Papaya) ReflectionUtils.newSubClassInstance("com.jalvedex.Papaya_Sub", "com.jalvedex.Papaya");
		
		potpChannel = null;
		observers = new ObserverHub();
	}

	/**
	 * Shared fallbacks; callers compare results to them by identity to detect a failed lookup.
	 */
	private static final ColorDrawable errorDrawable = new ColorDrawable(Color.RED);
	private static final Bitmap errorBitmap = Bitmap.createBitmap( 1, 1, Bitmap.Config.RGB_565 );
	private static final BitmapCache bitmapCache = new BitmapCache();

	/**
	 * True when no application is stored yet or it was nulled by quit, or when the context belongs
	 * to a different application.
	 */
	public static boolean canInitialize(Context context) {
		return application != context.getApplicationContext();
	}

	public static Application getApplicationContext() {
		return instance.getInstanceApplicationContext();
	}

	/**
	 * Returns the 1x1 error bitmap when no application is set or decoding throws.
	 */
	@SuppressWarnings("deprecation")
	private static Bitmap getBitmap(int id) {
		try {
			if ( application != null )
				return BitmapFactory.decodeResource(application.getResources(), id);
		} catch (Exception e) {
			Logger.e(e, "Failde to getBitmap: " + id);
		}
		return errorBitmap;
	}

	/**
	 * The result, including the error sentinel, is cached by name, so a missing resource is looked
	 * up once but logged on every call; each call wraps it in a new BitmapDrawable.
	 */
	public static BitmapDrawable getBitmapDrawable(String name) {
		Bitmap bmp = bitmapCache.get(name);
		if ( bmp == null ) {
			bmp = getBitmap(R.drawableID(name));
			bitmapCache.put(name, bmp);
		}
		if ( bmp == errorBitmap )
			Logger.e("Can't decode bitmap from resource: " + name);
		return new BitmapDrawable(bmp);
	}

	/**
	 * Falls back to the red ColorDrawable when no application is set or the lookup throws.
	 */
	public static Drawable getDrawable(int id) {
		try {
			if ( application != null )
				return application.getResources().getDrawable(id);
		} catch (Exception e) {
			Logger.e(e, "Failed to get drawable " + id );
		}
		return errorDrawable;
	}

	public static Drawable getDrawable(String name) {
		Drawable dr = getDrawable(R.drawableID(name));
		if ( dr == errorDrawable )
			Logger.e("Failed to get drawable: " + name);
		return dr;
	}

	public static Session getSession() {
		return session;
	}

	/**
	 * Returns "" on any failure, including a null application.
	 */
	public static String getString(int id) {
		String val = "";
		try {
			val = application.getResources().getString(id);
		} catch (Exception e) {
			Logger.e(e, "Failed to find string " + id);
		}
		return val;
	}

	/**
	 * An empty result is logged except for the name "plural".
	 */
	public static String getString(String name) {
		String val = getString(R.stringID(name));
		if ( ReflectionUtils.isEmpty(val) && !"plural".equals(name) )
			Logger.e("Failed to get string: " + name);
		return val;
	}

	public static TabBadgeValues getTabBadgeValues() {
		return tabBadgeValues;
	}

	public static WebGameBridge getWebGameBridge() {
		return webGameBridge;
	}

	/**
	 * Synchronized, so concurrent calls run initInstance one at a time and its flags stop a
	 * repeat.
	 */
	public static synchronized void initialize(Context context) {
		instance.initInstance(context);
	}

	public static boolean isInitialized() {
		return initialized;
	}

    /**
     * Runs on the background task's thread, first among the deferred steps.
     */
    private static void postInitialize() {
    	UpdateService.getInstance().sendUpdateRequest();
    	StorageUtils.checkFreeSpace(application);
	}

    /**
     * initialized and application are cleared at once, so canInitialize is true again before the
     * posted teardown runs.
     */
    public static void quit() {
    	initialized = false;
    	DurationTrackerBase.getInstance().trackAppEnd();
    	SoundPlayer.releaseSound();
    	WindowUtils.hideAllOverlayDialogs();
    	application = null;
    	UiHandler.post(new Runnable() {
			public void run() {
				DurationTrackerBase.clear();
				WindowUtils.finishAllActivities();
				try {
					// The session is replaced with a new one, so getSession still returns an
					// object after quit.
					session.quit();
					session = new Session();
				} catch (Exception e) {
					Logger.e(e, "Failed to saverms");
				}
				if (potpChannel != null) {
					potpChannel.close();
				}
				CacheManagerBase.destroy();
				PopupManager.getInstance().clear();
				LocalCache.getInstance().clear();
				UpdateService.getInstance().clear();
				CacheCleaner.clear();
				ReflectionUtils.clear();
				GameSessionState.clear();
				TakePhotoBridge.clear();
				webGameBridge.clear();
				WindowUtils.clear();
				TapjoyWrapperBase.destroy();
				UiHandler.destroy();
				UiHandler.forceClearBitmap();
				SocialInternalBase.getInstance().clear();
				ModuleRegistry.getInstance().clear();

				// The subclass hook runs last, after every shared component is cleared.
				instance.cleanSelf();
			}
		});
    }

    /**
     * Messages are dropped without error while no channel exists, such as before initialization.
     */
    public static void send(int id, Object... args )
	{
	    if (potpChannel != null) {
	    	potpChannel.send(id, args);
	    }
	}

	public static void send(List data) {
		if (potpChannel != null) {
			potpChannel.send(data);
	    }
	}

    /**
     * Does nothing before initialization or with a null or empty message; NEW_TASK lets a
     * non-activity context start the chooser.
     */
    public static void shareToFriend(Context context, String title, String emailSubject, String shareMessage){
    	if (application != null && (shareMessage != null && !shareMessage.equals(""))) {
	    	Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    	emailIntent.setType("text/plain");
	    	emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
	    	emailIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
	    	context.startActivity(Intent.createChooser(emailIntent,title));
    	}
    }

    protected void cleanSelf() {
    }

	protected Application getInstanceApplicationContext() {
		return application;
	}

    protected void initInstance(Context context) {
    	Context appContext = context.getApplicationContext();
    	Logger.d("initialize papaya: %s, %s", initialized, initializing);
    	// Returns at once when setup is done or already running.
    	if (initialized || initializing)
    		return ;
    	initializing = true;
    	DurationTrackerBase.getInstance().trackAppStart();
    	DurationTrackerBase.getInstance().startTrack("client_initial");
    	
    	// Stored before any step runs, because the later steps read application.
    	application = (Application) appContext;

    	PapayaConfigBase.setup(appContext);

    	long time = System.currentTimeMillis();
    	initializeUtils();
    	if ( Logger.verbose ) {
    		Logger.d("time, initializeUtils, " + (System.currentTimeMillis() - time));
    		time = System.currentTimeMillis();
    	}

    	initializePOTP();
    	if ( Logger.verbose ) {
    		Logger.d("time, initializePOTP, " + (System.currentTimeMillis() - time));
    		time = System.currentTimeMillis();
    	}

    	initializeCaches();
    	if ( Logger.verbose ) {
    		Logger.d("time, initializeCaches, " + (System.currentTimeMillis() - time));
    		time = System.currentTimeMillis();
    	}

    	// The remaining steps run off the calling thread; initInstance returns before they finish.
    	new PapayaAsyncTask().execute();
    }

	protected void initialize3rd() {
		AnalyticsInitializer.initialize(application);
		PaypalWrapperBase.initialize(application);
		TapjoyWrapperBase.initialize(application);
		ThirdPartyInit.initialize(application);
	}
	
	protected void initializeCaches() {
		CacheManagerBase.initialize(application);
		UpdateService.getInstance().initialize(application);
		LocalCache.getInstance().initialize(application);
		imageLoader = new ImageLoader();
	}
	
	/**
	 * Any failure is rethrown unchecked, so initInstance stops here and the caches are not built.
	 */
	protected void initializePOTP() {
		try {
			potpChannel = new PotpChannel();
			session = new Session();
			session.initialize();
			webGameBridge = WebGameBridge.getInstance();
			tabBadgeValues = new TabBadgeValues();
		} catch(Exception e) {
			Logger.e("Failed to start POTP thread: " + e);
			throw new RuntimeException(e);
		}
	}
	
	protected void initializeServices() {
    	ServiceInitializer.initialize(application);
    	PPYReferralReceiver.sendReferrerReport(application);
    	AppManager.initialize(application);
	}
	
	protected void initializeUtils() {
		StorageUtils.initialize(application);
		UiHandler.initialize();
	}

    /**
     * An inner class, so it runs the protected steps of whichever instance started it, possibly
     * the subclass.
     */
    class PapayaAsyncTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			long time = System.currentTimeMillis();
			postInitialize();
	    	if ( Logger.verbose ) {
	    		Logger.d("time, postInitialize, " + (System.currentTimeMillis() - time));
	    	}
	    	initializeServices();
	    	// the services timing is measured from the start of the task
	    	long stepTime = time;
	    	// When verbose, stepTime is reset here so the third-party step is timed on its own.
	    	if ( Logger.verbose ) {
	    		Logger.d("time, initializeServices, " + (System.currentTimeMillis() - time));
	    		stepTime = System.currentTimeMillis();
	    	}
	    	initialize3rd();
	    	if ( Logger.verbose ) {
	    		Logger.d("time, initialize3rd, " + (System.currentTimeMillis() - stepTime));
	    	}
	    	// Total time measured from the start of the task.
	    	Logger.i("initialization time: %dms", System.currentTimeMillis() - time);
	    	Logger.i("version: %d, source %s, lang %s", SocialConfigBase.kh, PapayaConfigBase.dd, PapayaConfigBase.dc);
	    	// Set only after every deferred step returns; isInitialized becomes true from here.
	    	initialized = true;
	    	initializing = false;
			return null;
		}
    }
}
