/*
 * Decides whether a daily reward is due by comparing the date stored in preferences with today's
 * date, and only while the device is online.
 */
package com.bravador.dinhunter.managers;

import android.util.Log;

import com.bravador.dinhunter.utils.InternetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DailyRewardManager extends ManagerBase
{
    private static final String TAG = DailyRewardManager.class.getSimpleName();

    public DailyRewardManager(final Managers managers)
    {
        super(managers);
    }

    public boolean checkDailyReward()
    {
        if (mManagers == null)
        {
            return false;
        }

        boolean rewardAvailable = false;

        try {

            final InternetUtils internetUtils = mManagers.getInternetUtils();
            if ((internetUtils != null) && internetUtils.isOnline(false))
            {
                // Read before today is saved below, so the comparison sees the previous value; a
                // second call on the same day therefore returns false.
                final String dailyRewardDate = mManagers.getPreferences().getDailyRewardDate();

                // Compared as plain text, so any stored date that differs, earlier or later,
                // counts as a new day.
                final String currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(Calendar.getInstance().getTime());
                Log.d(TAG, "Current date: " + currentDate);

                if (currentDate != null)
                {
                    mManagers.getPreferences().setDailyRewardDate(currentDate);
                }

                if (currentDate != null)
                {
                    // A reward is due only when the stored date differs from today
                    if ((dailyRewardDate != null) && !dailyRewardDate.equals(currentDate))
                    {
                        // Reached only when a date was stored before; with none stored, as on
                        // first use, no reward is given though today is still saved.
                        rewardAvailable = true;
                    }
                }
            }

        } catch (Exception e)
        {
            // A failure is reported to Crashlytics, and the method returns false because the flag
            // is set only as the last step.
            e.printStackTrace();
            CrashlyticsManager.logException(e);
        }
        return rewardAvailable;
    }
}
