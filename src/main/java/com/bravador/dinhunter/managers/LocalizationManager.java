/*
 * Picks the game's language from the device locale and applies it to the app's resources.
 * getNeededLanguage maps the device language code to a supported code, and chooseAppLanguage
 * writes that code into the resource configuration so that later lookups resolve against it.
 */
package com.bravador.dinhunter.managers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.Keep;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;

import com.bravador.dinhunter.InvokedFromNative;

import java.util.Locale;

public final class LocalizationManager {
    private String getDeviceLanguage()
    {
        return Locale.getDefault ().getLanguage ();
    }

    @Keep
    @WorkerThread
    @InvokedFromNative
    public String getNeededLanguage()
    {
        // Only English, French, Spanish and German pass through unchanged. Any other code, for
        // example "it", falls back to "en".
        switch ( getDeviceLanguage() )
        {
            case "en":
                return "en";
            case "fr":
                return "fr";
            case "es": // Spanish
                return "es";
            case "de": // German
                return "de";
            default:
                return "en";
        }
    }

    public void chooseAppLanguage ( final Context context )
    {
        final Resources resources          = context.getResources ();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics ();
        final Configuration configuration  = resources.getConfiguration ();
        configuration.locale               = new Locale ( getNeededLanguage () );
        // Resources resolved from this context after the call use the chosen locale.
        resources.updateConfiguration ( configuration, displayMetrics );
    }
}
