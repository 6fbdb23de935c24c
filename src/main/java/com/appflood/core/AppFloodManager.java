/*
 * Holds SDK-wide setup and teardown in a lazily created singleton, plus helpers that hand JSON
 * results to request delegates. init stores the app credentials, fills the shared PrefKeys state
 * (context, timer, handler, request queue, persisted device id, broadcast receiver) and queues a
 * startup task. destroy unregisters the receiver, cancels the queue and timer, and clears the flag
 * so init can run again. handleClick does nothing before init, and event dispatch does nothing
 * without a delegate.
 */
package com.appflood.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import com.appflood.AppFlood;
import com.appflood.storage.CrossPromoter;
import com.appflood.net.ImageRequest;
import com.appflood.net.RequestQueue;
import com.appflood.util.DeviceInfo;
import com.appflood.util.PreferenceStore;
import com.appflood.util.UrlUtils;
import com.appflood.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppFloodManager
{
  private static AppFloodManager instance;
  public AppFlood.AFEventDelegate eventDelegate = null;
  public boolean   initialized = false;
  
  private AppFloodManager() {}

  public static AppFloodManager getInstance()
  {
    if (instance == null)
      instance = new AppFloodManager();
    return instance;
  }

  /**
   * Starts one ImageRequest per stored ad entry, and each callback gets its entry index and the
   * total count so results can be tied back to the delegate. A null entries array makes this a
   * no-op.
   */
  static void queryPoints(AppFlood.AFRequestDelegate delegate)
  {
    JSONObject[] entries = AdQueue.getInstance().entries;
    if (entries != null) {
      int length = entries.length;
      for (int i = 0; i < entries.length; i++) {
        AtomicInteger counter = new AtomicInteger();
        ImageRequest request = new ImageRequest(entries[i]);
        request.callback = new PointQueryCallback(i, length, counter, delegate);
        request.start();
      }
    }
  }

  /**
   * Reports {"success":..., "point":...} to the delegate, and anything thrown while building the
   * JSON or inside onFinish is swallowed here.
   */
  static void finishWithPoint(AppFlood.AFRequestDelegate delegate, boolean success, int point)
  {
    try {
    	delegate.onFinish(Utils.newJson("success",success).put("point",point));
    } catch (Throwable e) {
    	
    }
  }

  public static void finishWithData(AppFlood.AFRequestDelegate delegate, boolean success, JSONArray data)
  {
    try {
    	delegate.onFinish(Utils.newJson("success",success).put("data",data));
    } catch (Throwable e) {
    	
    }
  }

  static void finishWithPointUpdate(AppFlood.AFRequestDelegate delegate, boolean success, int point)
  {
    try {
    	delegate.onFinish(Utils.newJson("success",success).put("point",point));
    } catch (Throwable e) {
    	
    }
  }

  public final void handleClick(Activity activity, String callbackUrl, String targetUrl) {
    if ( !initialized ) {
      Utils.logWarning("AppFlood not initialized");
      return;
    }

    if ( callbackUrl == null || targetUrl == null )
      return;

    	try
    	{
    		new ImageRequest(callbackUrl, null).send();
    		// Targets without a scheme separator are expanded with UrlUtils.buildUrl before being
    		// opened with ACTION_VIEW, and the callback request has already been sent even if
    		// opening then fails.
    		if (!targetUrl.contains("://"))
    			targetUrl = UrlUtils.buildUrl(targetUrl, null).toString();
    		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
    		return;
    	} catch (Throwable e) {
    		Utils.logCaught(e, "error in handleClick");
    	}
  }

  public final synchronized void init(Context context, String appId, String appKey, int platform) {
    // Repeat calls return early, and the flag is set at the end even when the try block fails, so
    // a failed setup is not retried until destroy runs.
    if  (initialized) 
    	return;
    ApiEndpoints.platform = platform;
    ApiEndpoints.appId = appId;
    ApiEndpoints.appKey = appKey;
    Utils.logInfo("Acme AppFlood SDK init version " + "V1.50");

    try {
    	DeviceInfo.init(context);
    	PrefKeys.context = context;
    	PrefKeys.timer = new Timer("appflood timer");
    	PrefKeys.handler = new Handler();
    	PrefKeys.mainThread = new WeakReference(Thread.currentThread());
    	PrefKeys.requestQueue = new RequestQueue();

    	PrefKeys.crossPromoter = new CrossPromoter("ppy_cross", context);
    	byte[] storedId = PreferenceStore.decode(PrefKeys.crossPromoter.get("ppyid"));
    	if ((storedId != null) && (storedId.length == 32))
    		PrefKeys.deviceId = Utils.bytesToString(storedId, null);
    	// A stored id is kept only if it has 32 characters and starts with a char from '0' to 'z'.
    	// Otherwise a fresh id is generated and persisted, and a failed write is only logged,
    	// which leaves the new id in memory for this run.
    	if ((PrefKeys.deviceId == null) || (PrefKeys.deviceId.length() != 32) || (PrefKeys.deviceId.charAt(0) < '0') || (PrefKeys.deviceId.charAt(0) > 'z'))
    	{
    		PrefKeys.deviceId = Utils.generateId();
    		if (!PrefKeys.crossPromoter.put("ppyid", Utils.encode(PrefKeys.deviceId)))
    			Utils.logWarning("Can't write cache initially!");
    	}

    	if (context == null)
    		Utils.logWarning("context ctx is null");
    	else
    	{
    		PrefKeys.receiver = new VirtualIdReceiver();
    		IntentFilter filter = new IntentFilter("com.papayamobile.ACTION_RETURN_VIRTUAL_ID");
    		context.registerReceiver(PrefKeys.receiver, filter);
    	}
    	// Queued only after every PrefKeys field above has been filled.
    	ApiEndpoints.addRequest(new StartupTask());
    }
    catch (Throwable e) {
    	Utils.logError(e, "initialize failed");
    }
    initialized = true;
  }

  public final void dispatchEvent(final boolean isClick, final JSONObject data) {
    if ( eventDelegate == null ) {
      return;
    }
    final AppFloodManager manager = this;
    // The delegate is read again when the posted task runs with a 0 ms delay, and anything thrown
    // there is dropped.
    PrefKeys.postDelayed(new TimerTask() {
      public final void run() {
        try {
          if (isClick) manager.eventDelegate.onClick(data); else
            manager.eventDelegate.onClose(data);
          return;
        }
        catch (Throwable e)
        {
        }
      }
    }
    , 0L);
  }

  public final synchronized void destroy()
  {
    if  (!initialized) 
    	return;
    eventDelegate = null;
    Context ctx = PrefKeys.context;
    if ( ctx == null )
      Utils.logWarning("context ctx is null");
    else if ( PrefKeys.receiver != null ) {
    	ctx.unregisterReceiver(PrefKeys.receiver);
    	PrefKeys.receiver = null;
    }
    // The device id, handler and cross-promoter store stay in PrefKeys, and a later init
    // overwrites them.
    PrefKeys.context = null;
    if ( PrefKeys.requestQueue != null ) {
    	PrefKeys.requestQueue.cancelAll();
    	PrefKeys.requestQueue = null;
    }
    if ( PrefKeys.timer != null ){
    	PrefKeys.timer.cancel();
    	PrefKeys.timer = null;
    }
    initialized = false;
  }

  /**
   * Pairs a request delegate with a position index.
   */
  public static final class IndexedRequest
  {
    final int index;
    final AppFlood.AFRequestDelegate delegate;

    public IndexedRequest(int index, AppFlood.AFRequestDelegate delegate)
    {
      this.index = index;
      this.delegate = delegate;
    }
  }
}
