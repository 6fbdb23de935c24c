/*
 * Connects the game to a Facebook session. Public methods start login, logout and feed posting,
 * the SDK dialogs run on the activity's UI thread, and results return to native code through
 * nativeOnLogin and nativeOnLogout. Login state and the user's name are volatile fields so that
 * writes made on the UI thread are visible to other threads. A post requested while logged out is
 * kept in fields and a login is started; the post then goes out from the login completion handler.
 */
package com.bravador.dinhunter.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.facebook.DialogError;
import com.bravador.dinhunter.facebook.Facebook;
import com.bravador.dinhunter.facebook.FacebookError;
import com.bravador.dinhunterhd.R;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookWrapper implements Constants {

	private final static String TAG = "FacebookWrapper";
	
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private Activity activity;
	private Resources resources;
	private InternetUtils internet;
	private volatile boolean loggedIn = false;
	/**
	 * "I" is the poster's name in the feed title until a login fetches the real name, and stays if
	 * that fetch fails.
	 */
	private volatile String userName = "I";
	private FeedPublisher publisher = new FeedPublisher();
	/**
	 * Set when publishFeed has to log in first; cleared only by a successful login, which then
	 * posts the stored description and feedAttachment.
	 */
	private boolean needLogInWhilePosting;
	private String description;
	private String feedAttachment;
	
	public FacebookWrapper ()
	{
		activity = DinHunterAndroid.getInstance();
		resources = activity.getResources();
		internet = InternetUtils.getInstance();
		// Native side is initialised only after the activity, resources and connectivity helper
		// are in place.
		nativeInit();
		needLogInWhilePosting = false;
	}

	public void logIn ()
	{
		if (!internet.isOnline(true))
			return;
		
		// The authorize dialog is shown from the UI thread, which lets logIn be called from any
		// thread.
		activity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				facebook.authorize(	activity, 
									new Facebook.DialogListener() {
			            				@Override
										public void onFacebookError(FacebookError e) 
			            				{
			            					Toast.makeText(activity, resources.getString(R.string.loginError) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();					
										}
										
			            				@Override
										public void onError(DialogError e) 
			            				{
											Toast.makeText(activity, resources.getString(R.string.loginError) + e, Toast.LENGTH_LONG).show();	
										}
										
			            				@Override
										public void onComplete(Bundle values) 
			            				{
			            					// Order matters: loggedIn is set before publishFeed is
			            					// called below, so the retried post takes the posting
			            					// branch instead of starting another login.
			            					loggedIn = true;
			            					userName = getUserName();
											nativeOnLogin();
											if (needLogInWhilePosting)
											{
												needLogInWhilePosting = false;
												publishFeed(description, feedAttachment);
											}
										}
										
			            				@Override
			            				public void onCancel() {}
								});
			}
		});
	}
	
	
	public void logOut ()
	{
		// Offline, only the local state is reset and native code told; online, the SDK logout runs
		// on the UI thread and state is reset only when it returns the string "true".
		if (!internet.isOnline(false))
		{
			loggedIn = false;
			nativeOnLogout();
		}
		else
		{
			activity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					try {
						if (facebook.logout(activity).equals("true"))
						{
							loggedIn = false;
							nativeOnLogout();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	public boolean isLoggedIn ()
	{
		return loggedIn;
	}
	
	public void publishFeed (String description, String feedAttachment)
	{
		if (!internet.isOnline(true))
			return;
		
		// Stored before the login check so the login completion handler can post them.
		this.description = description;
		this.feedAttachment = feedAttachment;
		
		if (!loggedIn)		
		{
			needLogInWhilePosting = true;
			logIn ();
		}
		else
		{
			publisher.setFeedText(description, feedAttachment);
			activity.runOnUiThread(publisher);
		}
	}
	
	/**
	 * Sends a Graph request for the current user's name field; any failure, network or JSON,
	 * leaves the fallback "I".
	 */
	private String getUserName()
	{
		Bundle params = new Bundle ();
		params.putString("fields", "name");
		
		String username = "I";
		
		try 
		{
			JSONObject json = new JSONObject(facebook.request("me", params));
			username = json.getString("name");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return username;
	}


	/**
	 * A single instance is reused for every post: link and caption are fixed here, and setFeedText
	 * adjusts the rest before each run.
	 */
	private class FeedPublisher implements Runnable
	{
		private Bundle params;
		
		public FeedPublisher()
		{
			params = new Bundle ();
			params.putString("link", "http://www.facebook.com/apps/application.php?id=YOUR_FACEBOOK_APP_PAGE_ID");
			params.putString("caption", " ");
		}
		
		public void setFeedText(String description, String feedAttachment)
		{
			if (description != null)
				params.putString("description", description);
			else
				params.remove("description");
			
			if (feedAttachment != null)
				params.putString("name", userName + " " + feedAttachment);
			else
				params.remove("name");
		}
		
		@Override
		public void run() 
		{
			// Shows the feed dialog; only errors are reported, as a toast, while completion and
			// cancel do nothing.
			facebook.dialog(activity, "feed", params, 
								new Facebook.DialogListener(){
									@Override
									public void onCancel() 
									{}
		
									@Override
									public void onComplete(Bundle values) 
									{}
		
									@Override
									public void onError(DialogError e)
									{
										Toast.makeText(activity, resources.getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
									}
		
									@Override
									public void onFacebookError(FacebookError e)
									{
										Toast.makeText(activity, resources.getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();	
									}
		
									
			});
		}
	}
	
	public native void nativeInit();
	public native void nativeOnLogin();
	public native void nativeOnLogout();
}
