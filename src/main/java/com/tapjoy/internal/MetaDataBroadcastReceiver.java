/*
 * Fans a received broadcast out to further receivers listed in this receiver's own manifest
 * meta-data. onReceive hands the intent to forwardToReceivers, which looks up the receiver entry
 * for the runtime class, creates each named class by reflection and calls its onReceive directly,
 * in the same process, with a copy of the intent.
 */
package com.tapjoy.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        forwardToReceivers(context, intent);
    }

    // Every meta-data value of this receiver names a BroadcastReceiver class that gets the intent too.
    protected final int forwardToReceivers(Context context, Intent intent) {
        int forwarded = 0;
        // Built from getClass() rather than this class, so a subclass declared in the manifest
        // reads its own meta-data entry.
        ComponentName c = new ComponentName(context, this.getClass());
        try {
            PackageManager pm = context.getPackageManager();
            ActivityInfo ai = pm.getReceiverInfo(c, PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            if (md == null) {
                return forwarded;
            }
            for (String name : md.keySet()) {
                // getString yields null for values that are not strings, so those entries are
                // skipped.
                String receiverName = md.getString(name);
                if (receiverName == null) {
                    continue;
                }
                try {
                    // Needs an accessible no-argument constructor; a class that is not a
                    // BroadcastReceiver is still created, then dropped.
                    Object receiver = Class.forName(receiverName).newInstance();
                    if (receiver instanceof BroadcastReceiver) {
                        try {
                            // A copy, so the component set for one target never leaks into the
                            // caller's intent or the next target.
                            Intent forwardedIntent = new Intent(intent);
                            forwardedIntent.setComponent(new ComponentName(context, receiverName));
                            ((BroadcastReceiver) receiver).onReceive(context, forwardedIntent);
                            ++forwarded;
                        } catch (Throwable t) {
                            // a failing receiver must not stop the others
                        }
                    }
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    // skip receivers that cannot be instantiated
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Counts only receivers whose onReceive returned normally; 0 when the receiver info or its
        // meta-data is missing.
        return forwarded;
    }
}
