/*
 * Shows a sign-in proposal dialog for the current activity. getInstance keeps one manager and
 * replaces it whenever a different activity is passed, loading the propose flag from Preferences
 * each time. showSignInDialog posts the dialog build to the handler, chooses the message text by
 * code, and then clears the propose preference. showSignInProposeAtFirst offers the first prompt
 * only when online, when the preference still asks for it and when the user never signed in; its
 * agree button starts Google Games sign-in. showSignInPropose skips those checks and its agree
 * button sets the cloud manager's load flag.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bravador.dinhunter.Preferences;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.utils.GoogleGamesUtil;
import com.bravador.dinhunter.utils.InternetUtils;

public class SignInDialogManager {

    private static SignInDialogManager instance;

    private Handler mHandler;
    private Activity mActivity;
    private Preferences mPreferences;

    /**
     * Static, so it holds the value read by the latest instance; it is only written here, never
     * read.
     */
    private static boolean SIGN_IN_PROPOSE = true;

    private SignInDialogManager(Activity activity) {
        this.mActivity = activity;
        this.mHandler = new Handler();
        mPreferences = new Preferences(mActivity);
        SIGN_IN_PROPOSE = mPreferences.isSignInProposeRequired();
    }

    public static SignInDialogManager getInstance(Activity activity) {
        // A manager built for a previous activity is discarded so dialogs never use a stale
        // activity as their context.
        if (instance == null || instance.mActivity != activity) {
            instance = new SignInDialogManager(activity);
        }
        return instance;
    }

    public void showSignInDialog(int message_code, DialogInterface.OnClickListener onClickListener) {
        // Without an activity there is nothing to build the dialog from, so the call does nothing
        // and the preference is left as it was.
        if (mHandler != null && mActivity != null) {
            // The dialog is built inside a posted Runnable on the handler created with the
            // manager, not directly in the caller's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String message = "";
                    // Codes 0 to 6 pick the matching sign_in_propose_message string; any other
                    // code shows the dialog with no message text.
                    switch (message_code) {
                        case 0:
                            message = mActivity.getResources().getString(R.string.sign_in_propose_message_0);
                            break;
                        case 1:
                            message = mActivity.getResources().getString(R.string.sign_in_propose_message_1);
                            break;
                        case 2:
                            message = mActivity.getResources().getString(R.string.sign_in_propose_message_2);
                            break;
                        case 3:
                            message = mActivity.getResources().getString(R.string.sign_in_propose_message_3);
                            break;
                        case 4:
                            message = mActivity.getResources().getString(R.string.sign_in_propose_message_4);
                            break;
                        case 5:
                            message = mActivity.getResources().getString(R.string.sign_in_propose_message_5);
                            break;
                        case 6:
                            message = mActivity.getResources().getString(R.string.sign_in_propose_message_6);
                            break;
                    }

                    AlertDialog.Builder signInDialog = new AlertDialog.Builder(mActivity);
                    View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_sign_in, null);
                    signInDialog.setView(view);
                    TextView messageTextView = (TextView) view.findViewById(R.id.sign_in_dialog_message);
                    messageTextView.setText(message);
                    signInDialog.setPositiveButton(R.string.sign_in_agree, onClickListener);
                    // Disagree only closes the dialog; the preference has already been cleared
                    // below, so the first-time prompt is not offered again either way.
                    signInDialog.setNegativeButton(R.string.sign_in_disagree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    signInDialog.create().show();
                }
            });
            // Runs right after posting, before the user answers, and writes the same preference
            // that showSignInProposeAtFirst checks through isSignInProposeRequired.
            mPreferences.setSignInProposeFalse();
            SIGN_IN_PROPOSE = mPreferences.isSignInProposeRequired();
        }
    }

    public void showSignInProposeAtFirst() {
        if (InternetUtils.getInstance().isOnline(false) && mPreferences.isSignInProposeRequired() && !mPreferences.wasSignedIn()) {
            showSignInDialog(0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GoogleGamesUtil.getInstance(mActivity).beginUserInitiatedSignIn();
                }
            });
        }
    }

    public void showSignInPropose(int message_code, int target_code) {
        showSignInDialog(message_code, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GamesCloudManager.getInstance().setIsNeedToLoad(true);
            }
        });
    }

}
