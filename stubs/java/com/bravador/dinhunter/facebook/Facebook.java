/*
 * Stand-in for the old Facebook SDK. There is no Facebook here: authorize signs in a local user
 * on this device, request answers that user's own fields, a feed dialog posts to a feed kept on
 * this device, and logout ends the session.
 */
package com.bravador.dinhunter.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class Facebook {
    private static final String TAG = "Facebook";
    private static final String LOCAL_USER_NAME = "Local Player";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private final List<Bundle> feed = new ArrayList<>();

    public Facebook(String appId) {
        this.appId = appId;
    }

    private boolean isSessionValid() {
        return accessToken != null;
    }

    /**
     * Completes at once, on the caller's thread, with a made-up token; the old SDK first shows a
     * login dialog.
     */
    public void authorize(android.app.Activity activity, DialogListener listener) {
        accessToken = "local-" + appId + "-" + System.currentTimeMillis();
        final Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        Log.i(TAG, "authorize: " + LOCAL_USER_NAME + " signed in");
        listener.onComplete(values);
    }

    /**
     * Returns a fixed "true" and makes no server call.
     */
    public String logout(Context context) throws MalformedURLException, IOException {
        accessToken = null;
        Log.i(TAG, "logout");
        return "true";
    }

    /**
     * Only "me" is answered, with id and name; no request is sent and the parameters are ignored.
     */
    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        try {
            if (!isSessionValid()) {
                return new JSONObject().put("error", new JSONObject().put("message", "An active access token must be used")).toString();
            }
            if (!"me".equals(graphPath)) {
                return new JSONObject().put("error", new JSONObject().put("message", "Unknown path " + graphPath)).toString();
            }
            return new JSONObject().put("id", "1").put("name", LOCAL_USER_NAME).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("An active access token must be used"));
            return;
        }
        if (!"feed".equals(action)) {
            listener.onError(new DialogError("Unknown dialog " + action));
            return;
        }
        feed.add(new Bundle(parameters));
        Log.i(TAG, "feed post: " + parameters.getString("name") + " / " + parameters.getString("description"));
        final Bundle values = new Bundle();
        values.putString("post_id", "1_" + feed.size());
        listener.onComplete(values);
    }
}
