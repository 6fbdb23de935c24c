/*
 * Runs a broadcast handshake with separately installed content bundles. checkBundles sends a
 * license-check broadcast to any listening package, and each responder answers with a
 * BUNDLE_RESPONSE broadcast carrying its id, a license result and a path. registerReceiver must be
 * called before checkBundles for those answers to be caught, and unregisterReceiver afterwards.
 * The inner receiver turns each answer into one call on the current callback, which may come from
 * the constructor or later from registerCallback.
 */
package com.bravador.dinhunter.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class BundleChecker
{

	// Response fields
	private static final String RESPONSE_EXTRA_ID = "id";
	private static final String RESPONSE_EXTRA_LVL_RESPONSE = "lvlResponse";
	private static final String RESPONSE_EXTRA_PATH = "path";
	
	/**
	 * Result strings compared against the lvlResponse extra; LVL_ERROR is never compared directly
	 * because any unmatched value, it included, is reported through onBundleError.
	 */
	private static final String LVL_OK = "LICENSE_OK";
	private static final String LVL_NOT_OK = "LICENSE_NOT_OK";
	private static final String LVL_RETRY = "LICENSE_RETRY";
	private static final String LVL_ERROR = "LICENSE_ERROR";

	private static final String TAG = "BundleChecker";

	private static final String BUNDLE_RESPONSE = "com.bravador.dinhunter.BUNDLE_RESPONSE";
	private static final String INTENT_ACTION_LICENSE_CHECK = "com.bravador.dinhunter.LICENSE_CHECK";

	private Context context;
	/**
	 * Read when each response arrives, so a callback set after registerReceiver still receives
	 * later answers; while it is null, answers are dropped.
	 */
	private BundleCheckerCallback callback;

	private BundleReceiver bundleReceiver;

	public BundleChecker(Context context)
	{
		init(context);
	}

	public BundleChecker(Context context, BundleCheckerCallback callback)
	{
		init(context);
		this.callback = callback;
	}

	private void init(Context context)
	{
		this.context = context;
		this.bundleReceiver = new BundleReceiver();
	}

	public void registerCallback(BundleCheckerCallback callback)
	{
		this.callback = callback;
	}

	public void checkBundles()
	{
		Intent licenseCheckerIntent = new Intent(INTENT_ACTION_LICENSE_CHECK);
		
		// Also reach packages that are in the stopped state
		if (Build.VERSION.SDK_INT >= 12)
			licenseCheckerIntent.setFlags(32);
		
		// Only sends; replies arrive asynchronously through bundleReceiver once it is registered.
		context.sendBroadcast(licenseCheckerIntent);
	}

	public void registerReceiver()
	{
		IntentFilter filter = new IntentFilter(BUNDLE_RESPONSE);
		
		context.registerReceiver(bundleReceiver, filter);
		
		Log.d(TAG, "Receiver registered");
	}

	public void unregisterReceiver()
	{
		try
		{
			// Android throws IllegalArgumentException when the receiver is not registered, for
			// example on a second call; that case is logged and ignored.
			context.unregisterReceiver(bundleReceiver);
		}
		catch(IllegalArgumentException ile)
		{
			ile.printStackTrace();
			Log.d(TAG, "IllegalArgumentException while unregistering a reciever");
		}
		Log.d(TAG, "Receiver unregistered");
	}
	
	private class BundleReceiver extends BroadcastReceiver
	{
		/**
		 * No id extra: the response is logged and dropped. An id without a result or path:
		 * invalid, no retry. LICENSE_OK: valid, with the path. LICENSE_NOT_OK: invalid, no retry.
		 * LICENSE_RETRY: invalid with retry. Any other result: an error.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//Extract bundle data
			// ID
			if (!intent.hasExtra(RESPONSE_EXTRA_ID))
			{
				Log.e(TAG, "Response with no bundle ID received");
				return;
			}

			String bundleId = intent.getStringExtra(RESPONSE_EXTRA_ID);

			// If bundle doesn't exist
			if (!intent.hasExtra(RESPONSE_EXTRA_LVL_RESPONSE)
					|| !intent.hasExtra(RESPONSE_EXTRA_PATH))
			{
				if (callback != null)
					callback.onBundleInvalid(bundleId, false);
			}
			// If got response - extract path
			else
			{
                final String bundlePath = intent.getStringExtra(RESPONSE_EXTRA_PATH);
                final String lvlResult = intent.getStringExtra(RESPONSE_EXTRA_LVL_RESPONSE);

                if (lvlResult.equals(LVL_OK))
                {
                    if (callback != null)
                    	callback.onBundleValid(bundleId, bundlePath);
                }
                else if (lvlResult.equals(LVL_NOT_OK))
                {
                    if (callback != null)
                    	callback.onBundleInvalid(bundleId, false);
                }
                else if (lvlResult.equals(LVL_RETRY))
                {
                    if (callback != null)
                    	callback.onBundleInvalid(bundleId, true);
                }
                else
                {
                    if (callback != null)
                    	callback.onBundleError(bundleId);
                }
                
			}
		}
	}

	public interface BundleCheckerCallback
	{
		public void onBundleValid(String id, String bundlePath);
		public void onBundleInvalid(String id, boolean retry);
		public void onBundleError(String id);
	}
}
