/*
 * Shows at most one ad notification at a time, built from JSON entries taken from AdQueue, and
 * caps how many are shown per calendar day. initialize must run first: it picks the layout named
 * after the style number, builds the Notification and registers a receiver for the click and
 * cancel broadcasts. Each call to updateNotification then checks the day count and the pause since
 * the last dismissal, fills a fresh RemoteViews from the next entry and posts it. Images load
 * asynchronously and re-post the notification while it is still showing. Dismissal records the
 * time and drops the promoter and request queue, which the next update recreates.
 */
package com.appflood.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.appflood.AFNotificationService;
import com.appflood.AppFlood;
import com.appflood.promo.CrossPromoter;
import com.appflood.net.ImageRequest;
import com.appflood.net.RequestQueue;
import com.appflood.core.AdQueue;
import com.appflood.core.ApiEndpoints;
import com.appflood.core.PrefKeys;
import com.appflood.util.DeviceInfo;
import com.appflood.util.PreferenceStore;
import com.appflood.util.Utils;

import java.util.Date;

import org.json.JSONObject;

public final class NotificationController {

    /**
     * Resource id of the chosen layout; 0 or less means initialize failed and updateNotification
     * does nothing.
     */
    private int layoutId = 0;
    private BroadcastReceiver dismissReceiver;
    @SuppressWarnings("deprecation")
	private Notification notification;
    private NotificationManager notificationManager;
    private static NotificationController instance;
    private int notificationStyle = 1;
    private boolean isHoneycombOrLater = false;
    private CrossPromoter crossPromoter;
    private RequestQueue requestManager;
    /**
     * Starts at 0, so the first check gives a huge sinceDismiss and passes the interval test at
     * once.
     */
    private long lastDismissTime = 0;
    private boolean isShowing = false;
    /**
     * Set when the stored count reaches 5 and cleared on the first update of a new day.
     */
    private boolean dailyLimitReached = false;
    private boolean initialized = false;
    /**
     * Minimum pause after a dismissal before the next ad may show; static, so setTiming changes it
     * for every caller.
     */
    private static int displayIntervalMillis = 30 * 1000;
    /**
     * One fixed id is used for every post, so each notify replaces the notification already shown
     * and cancel removes it.
     */
    private static int notificationId = AppFlood.NOTIFICATION_STYLE_TEXT;
    /**
     * Extra keys read by NotificationActivity when the notification body is tapped.
     */
    public static String marketExtra = "com.appflood.market";
    public static String downloadUrlExtra = "com.appflood.noti.downloadurl";
    public static String backUrlExtra = "com.appflood.noti.backurl";

    private NotificationController() 
    {
    }

	/**
	 * getIdentifier returns 0 when the app's package has no resource of that name and type, which
	 * callers treat as missing.
	 */
	private static int getResourceId(Context context, String idName, String idType) {
        return context.getResources().getIdentifier(idName, idType, context.getPackageName());
      }
    
    public static NotificationController getInstance() 
    {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    /**
     * initialize reads the style to choose the layout, so set it before initialize; a style of 0
     * or less turns updateNotification off.
     */
    public final void setNotificationStyle(int style) 
    {
        this.notificationStyle = style;
    }

    /**
     * Values are seconds and non-positive ones are ignored; for example nextPeriodSeconds 90 gives
     * a 90000 ms display interval and a 30000 ms check interval.
     */
    public static void setTiming(int first, int nextPeriodSeconds) 
    {
    	if(first > 0)
        AFNotificationService.startDelay = first * 1000;
    	
    	if(nextPeriodSeconds > 0)
    	{
    		NotificationController.displayIntervalMillis = nextPeriodSeconds * 1000;
    		AFNotificationService.checkInterval = (NotificationController.displayIntervalMillis / 3);
    	}
    }

    public final void initialize(Context context) 
    {
    		// The version decides the notification flags and whether the close-button image is
    		// loaded.
    		if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
    			isHoneycombOrLater = true;
    		} else {
    			isHoneycombOrLater = false;
    		}

    		notificationManager = (NotificationManager) context
    				.getSystemService(Context.NOTIFICATION_SERVICE);

    		long when = System.currentTimeMillis();

    		PackageManager packageManager = context.getPackageManager();
    		int icon = 0;

    		// icon stays 0 when the package lookup fails.
    		try {
    			icon = packageManager.getApplicationInfo(context.getPackageName(), 0).icon;
    		} catch (PackageManager.NameNotFoundException e) {
    			Utils.logException(e, "can't find packagename");
    		}

    		notification = new Notification(icon, "You have a new app!", when);

    		
    		// For example style 2 looks up the layout "af_notification_type2".
    		this.layoutId = getResourceId(context,"af_notification_type" + notificationStyle, "layout");
    		// Returning here leaves initialized false and registers no receiver, so later updates
    		// show nothing.
    		if (this.layoutId <= 0) {
    			this.initialized = false;
    			Utils.logDebug("init failed! af_notification_type" + notificationStyle + ".xml not found!");
    			return;
    		}

    		// Honeycomb and later also get FLAG_ONGOING_EVENT; earlier versions only auto-cancel.
    		notification.flags = isHoneycombOrLater ? Notification.FLAG_AUTO_CANCEL
    				| Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
    		// The receiver is created and registered once, so repeated initialize calls add no
    		// second registration.
    		if (dismissReceiver == null) {
    			dismissReceiver = new BroadcastReceiver() {
    				@Override
    				public void onReceive(Context context, Intent intent) {
    					// af_click comes from the close button and also cancels the notification;
    					// af_cancel comes from the deleteIntent after the system has already
    					// removed it, so only the state changes.
    					if (intent.getAction().equals("com.appflood.af_click")) {
    						
    					dismiss();
    					} else if(intent.getAction().equals("com.appflood.af_cancel")){
    						setShowing(false);
    					}
    				}

    			};
    			IntentFilter filters = new IntentFilter();
    			filters.addAction("com.appflood.af_click");
    			filters.addAction("com.appflood.af_cancel");
    			context.registerReceiver(dismissReceiver, filters);
    		}
    		this.initialized = true;
    }

    /**
     * Going to false starts the dismissal pause and releases the promoter and request queue.
     */
    public final void setShowing(boolean showing) 
    {
        this.isShowing = showing;
        if (!showing) {
            lastDismissTime = System.currentTimeMillis();
            releaseResources();
        }
    }

    public final int getNotificationStyle() {
        return notificationStyle;
    }

    /**
     * Loads asynchronously; on success the bitmap goes into the current content view and, if the
     * ad is still showing, the notification is posted again so the image appears. A viewId of 0,
     * meaning the id was not found, is skipped.
     */
    @SuppressWarnings("deprecation")
	private void loadImageIntoView(final String url, final int viewId)
    {
        ImageRequest req = new ImageRequest(url, crossPromoter, requestManager, true);
        req.listener = new ImageRequest.ImageRequestListener() {
            @Override
            public final void onFailure(int statusCode) {
                Utils.logDebug("notificaion bitmap request failed statusCode = " + statusCode);
            }

            @Override
            public final void onSuccess(ImageRequest request) {
                Bitmap bitmap = request.getBitmap();
                if (bitmap != null && viewId > 0) {
                    notification.contentView.setImageViewBitmap(viewId, bitmap);
                    if (isShowing) {
                        notificationManager.notify(notificationId, notification);
                    }
                }

            }
         };
        req.execute();
    }
    
    @SuppressWarnings( "deprecation" )
    public final void updateNotification(Context context)
    {
    	
    	// A style of 0 or less disables ads entirely.
    	if(notificationStyle<=0)
    	{
    		return;
    		
    	}
    	
        if (initialized) {
            
            long nowTime = System.currentTimeMillis();

            long sinceDismiss = nowTime - lastDismissTime;

            // count is today's number of shown ads; date is the stored day marker and is 0 when
            // never written.
            int count = Utils.getInt( PreferenceStore.get(context, "count"), 0);
            long date = Utils.getLong(PreferenceStore.get(context, "date"));

            Date storedDate = new Date(date);
            Date today = new Date();


            // On first run only the date is stored; the count is kept.
            if (date == 0) {
            	PreferenceStore.put(context, "date", String.valueOf(today.getTime()));
            } else if (storedDate.getDate() != today.getDate() || storedDate.getMonth() != today.getMonth() || storedDate.getYear() != today.getYear()) {
            	// reset date & count
            	PreferenceStore.put(context, "date", String.valueOf(today.getTime()));
            	
            	// The day, month and year fields differ, so the count restarts; for example stored
            	// 23:50 and now 00:05 the next day resets it.
            	PreferenceStore.put(context, "count", String.valueOf(0));
            	
            	count = 0;
            	this.dailyLimitReached = false;
            	// The queue's own limit flag is cleared along with the local one.
            	AdQueue.getInstance().limitReached = false;
            }


            if (count >= 5 && !dailyLimitReached) {
                this.dailyLimitReached = true;
            }
            // For example with a 30 s interval and a dismissal 20 s ago nothing is shown; a sixth
            // ad on the same day is also refused.
            if (!isShowing && (sinceDismiss > displayIntervalMillis)
                    && count < 5) {
                // Both are recreated here because releaseResources nulls them on every dismissal.
                if (this.crossPromoter == null) {
                    this.crossPromoter = new CrossPromoter("ppy_cross", context);
                }

                if (requestManager == null) {
                    requestManager = new RequestQueue();
                }

                AdQueue adQueue = AdQueue.getInstance();

                JSONObject json = null;
                
                // Takes the head entry and asks for a refill when that empties the queue; with an
                // empty queue json stays null, nothing shows, and a later call tries again.
                if (adQueue.items != null && adQueue.items.size() > 0) 
                {
	                json = (JSONObject) adQueue.items.remove(0);
	                if(adQueue.items.size() <=0 )
	                { 
	                	adQueue.refill();
	                }
                }
                else
                {
                	adQueue.refill();
                }

                if (json != null) 
                {
                    // A fresh RemoteViews each time replaces the previous ad's view, so no earlier
                    // text or images remain.
                    RemoteViews contentView = new RemoteViews(context.getPackageName(), this.layoutId);
                    notification.contentView = contentView;
                    Intent intent = new Intent("com.appflood.af_click");
                    // The close button's broadcast; its action differs from af_cancel, so the two
                    // PendingIntents stay distinct despite both using request code 0.
                    PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    String backUrl;
                    int button;
                    		
                    // Text style fills icon, title, description and the host app's icon, with
                    // backgrounds from the static URL; any other positive style uses the banner
                    // layout.
                    if (notificationStyle == AppFlood.NOTIFICATION_STYLE_TEXT) 
                    {
                        button = getResourceId(context, "af_close1", "id");
                        int icon = getResourceId(context, "af_icon", "id");
                        int title = getResourceId(context, "af_title", "id");
                        int desc = getResourceId(context, "af_desc", "id");                   
                        int emo = getResourceId(context, "af_emo", "id");
                        int rightLayoutId = getResourceId(context, "af_emo_rl", "id");
                        int layout0 = getResourceId(context, "af_bg1", "id");
                        int layout1 = getResourceId(context, "af_bg2", "id");
                        
                        String iconImage = Utils.getString( json, "icon_url","");
                        String closeImage = ApiEndpoints.staticUrl + "noti_close1.png";
                        String bgImage1 = ApiEndpoints.staticUrl + "noti_bg1.jpg";
                        String bgImage2 = ApiEndpoints.staticUrl + "noti_bg2.jpg";
                        String bgImage3 = ApiEndpoints.staticUrl + "noti_right.png";
                        String nameText = Utils.getString(json, "name","");
                        String descText = Utils.getString(json, "desc","");
                        loadImageIntoView(iconImage, icon);
                        
                        PackageManager packageManager = context.getPackageManager();
                        
                		int emoIcon = 0;
                		try {
                			emoIcon = packageManager.getApplicationInfo(context.getPackageName(), 0).icon;
                		} catch (PackageManager.NameNotFoundException e) {
                			Utils.logException(e, "can't find packagename");
                		}
                		
                		// The emo view shows the host app's own launcher icon, 0 if the lookup
                		// failed.
                		notification.contentView.setImageViewResource(emo, emoIcon);
                		
                      
                        // The close-button image is only loaded on Honeycomb and later.
                        if (isHoneycombOrLater) {
                             loadImageIntoView(closeImage, button);
                        }
                        loadImageIntoView(bgImage3, rightLayoutId);
                        
                        loadImageIntoView(bgImage2, layout1);
                        loadImageIntoView( bgImage1, layout0);
                        
                        
                        notification.contentView.setTextViewText(title, nameText);
                        notification.contentView.setTextViewText(desc, descText);
                    } 
                    else 
                    {
                         
                         int banner = getResourceId(context, "af_banner", "id");
                         int publisher = getResourceId(context, "af_publisher", "id");
                         button = getResourceId(context, "af_close2", "id");
                         String closeImage = ApiEndpoints.staticUrl + "noti_close2.png";
                         String bannerImage = Utils.getString( json,"banner_small_img","");
                         
                         PackageManager packageManager = context.getPackageManager();
                 		int labelId = 0;
                 		try {
                 			labelId = packageManager.getApplicationInfo(context.getPackageName(), 0).labelRes;
                 		} catch (PackageManager.NameNotFoundException e) {
                 			Utils.logException(e, "can't find the app");
                 		}
                 		
                		// A label given as plain text, or a failed lookup, has no resource to read.
                		String name = labelId != 0 ? context.getString(labelId) : String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
                		
                         loadImageIntoView(bannerImage, banner);
                         
                         // The publisher line shows the host app's label after the "Ad by: "
                         // prefix.
                         notification.contentView.setTextViewText(publisher, "Ad by: "+name);
                         if(isHoneycombOrLater)
                         {
                         	loadImageIntoView(closeImage, button);
                         }
                     }
                   
                    // click_url and back_url travel to NotificationActivity in the extras.
                    String downloadUrl = Utils.getString(json,"click_url","");
                    backUrl = Utils.getString(json,"back_url","");
                    Intent i = new Intent(context, NotificationActivity.class);
                    i.putExtra(marketExtra, true);
                    i.putExtra(downloadUrlExtra, downloadUrl);
                    i.putExtra(backUrlExtra, backUrl);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // FLAG_UPDATE_CURRENT makes each new ad's extras replace those held by the
                    // existing PendingIntent with request code 1.
                    PendingIntent pi = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                   
                    notification.contentIntent = pi;
                   
                    // Tapping the body opens the activity; only the close button view sends
                    // af_click.
                    notification.contentView.setOnClickPendingIntent(button, contentIntent);
                    Intent cancelIntent = new Intent("com.appflood.af_cancel");
                   
                    // Clearing the notification sends af_cancel, so the receiver marks it not
                    // showing and the pause begins.
                    notification.deleteIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, 0);
                    notificationManager.notify(notificationId, notification);
                    String showCbUrl = Utils.getString(json, "show_cb_url","");    // this callback will call when the notification shows
                    // The show callback is requested through ImageRequest and its result is not
                    // used.
                    new ImageRequest(showCbUrl, crossPromoter, requestManager, false).execute();
                    // While showing, later updates skip, so only one ad is up at a time.
                    this.setShowing(true);
                    // The count is saved after each shown ad; with the limit of 5, the fifth shown
                    // ad makes every later call that day skip.
                    count++;
                    PreferenceStore.put( context, "count", String.valueOf(count));
                }
            }
        }
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public final CrossPromoter getCrossPromoter() {
        return this.crossPromoter;
    }

    public final RequestQueue getRequestManager() {
        return requestManager;
    }

    /**
     * Releases state first, then removes the posted notification.
     */
    public final void dismiss() 
    {
        this.setShowing(false);
        notificationManager.cancel(notificationId);
    }

    public final boolean isDailyLimitReached() {
        return this.dailyLimitReached;
    }

    /**
     * The flag is cleared again on the first update of a new day.
     */
    public final void setDailyLimitReached() {
        this.dailyLimitReached = true;
    }

    /**
     * The token is read from PrefKeys.context, not the given context; only when it is non-empty
     * are the endpoint URLs and the current style stored under fixed keys in the given context.
     */
    public static void saveRequestParams(Context context) {
        
    	String token = PreferenceStore.get( PrefKeys.context, "token");
    	
    	if( Utils.isNotEmpty(token)  )
    	{
    		PreferenceStore.put(context, "get_notification", ApiEndpoints.notificationUrl);
    		PreferenceStore.put(context, "token", ApiEndpoints.tokenUrl);
    		PreferenceStore.put(context, "noti_type", String.valueOf(getInstance().notificationStyle));
    		PreferenceStore.put(context, "static_url", ApiEndpoints.staticUrl);
    	}
    }

    /**
     * Called on every dismissal; updateNotification recreates both on its next showing attempt.
     */
    public final void releaseResources() 
    {
        this.crossPromoter = null;
        if (requestManager != null) {
            requestManager.clear();
            requestManager = null;
        }
    }
    
    
}
