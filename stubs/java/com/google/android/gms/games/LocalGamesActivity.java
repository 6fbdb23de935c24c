/*
 * Stand-in for Play Games' own screens: the sign-in screen, where the local player signs in at
 * once, and the achievements screen, which lists the achievements this player unlocked.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

public class LocalGamesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Games.ACTION_VIEW_ACHIEVEMENTS.equals(getIntent().getAction())) {
            Games.setLocalPlayerSignedIn(this, true);
            setResult(RESULT_OK);
            finish();
            return;
        }
        final StringBuilder unlocked = new StringBuilder("Achievements unlocked:");
        for (Map.Entry<String, ?> entry : Games.store(this).getAll().entrySet()) {
            if (entry.getKey().startsWith("achievement:")) {
                unlocked.append('\n').append(entry.getKey().substring("achievement:".length()));
            }
        }
        final TextView view = new TextView(this);
        view.setText(unlocked);
        setContentView(view);
    }
}
