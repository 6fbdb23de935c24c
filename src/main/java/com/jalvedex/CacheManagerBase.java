/*
 * Static entry points delegate to one shared instance whose protected hooks create, clear and
 * close a web cache and an image-version store kept in static fields, so a subclass can change the
 * behaviour without changing callers.
 */
package com.jalvedex;

import android.content.Context;

import com.jalvedex.si.ImageVersion;
import com.jalvedex.si.LocalCache;
import com.jalvedex.si.PopupManager;
import com.jalvedex.si.ReflectionUtils;
import com.jalvedex.si.UiHandler;
import com.jalvedex.si.WebCache;
import com.jalvedex.si.WindowUtils;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;

/**
 * The instance is a reflectively created subclass when com.jalvedex.CacheManager exists, otherwise
 * this base class. clearCaches and destroy need initialize to have run first.
 */
public class CacheManagerBase implements PPYKeepClass{
	private static CacheManagerBase instance = null;
	
	protected static WebCache webCache;
	private static ImageVersion imageVersion;
	
	public static void clearCaches() {
		instance.instanceClearCaches();
	}

	public static void destroy() {
		instance.destroySelf();
	}

	public static ImageVersion getImageVersion() {
		return imageVersion;
	}

	public static WebCache getWebCache() {
		return webCache;
	}
	
	public static void initialize(Context context) {
		// Later calls do nothing, so the caches are built once per process.
		if (instance == null) {
			instance = (CacheManagerBase) ReflectionUtils.newSubClassInstance("com.jalvedex.CacheManager", "com.jalvedex.CacheManagerBase");
			instance.initInstance(context);
		}
	}
	
	protected void destroySelf() {
		if (webCache != null) {
			webCache.close(); 
		}
		if (imageVersion != null) {
			imageVersion.close();
		}
	}
	
	protected void initInstance(Context context) {
		// Regions keep separate caches: CHINA uses "social_cn_cache", every other region
		// "social_cache".
		webCache = new WebCache(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA ? "social_cn_cache" : "social_cache", context );
		webCache.initCache();
		imageVersion = new ImageVersion();
	}
	
	protected void instanceClearCaches() {
		// The overlay is shown at once, the clearing runs on a new thread, and hiding the overlay
		// and the toast are posted back through UiHandler when the clearing finishes.
		WindowUtils.showOverlayDialog(7);
		new Thread(new Runnable() {
			public void run() {
				UiHandler.clearCaches2();
				imageVersion.clear();
				LocalCache.getInstance().clear();
				Model.clearGlobals();
				webCache.removeAll();
				PopupManager.getInstance().clear();
				UiHandler.post(new Runnable() {
					public void run() {
						WindowUtils.hideOverlayDialog();
						DialogBuilder.showToast(0);
					}
				});
			}
		}).start();
	}

}
