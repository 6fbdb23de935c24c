/*
 * Shows HTML help pages in a WebView placed on the right side of the activity's help layout, sized
 * from the GL frame. All public methods post their work to the UI thread in call order:
 * showTutorial creates the view if it is missing or detached, setTutorialGroup loads an asset page
 * into it, and hideTutorial removes and destroys it so the next show builds a new one.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;

public final class HelpManager extends ManagerBase implements Constants
{
	/**
	 * Width is 65% of the GL frame and height is all of it; a 1920x1080 frame gives a 1248x1080
	 * view.
	 */
	private static final float HELP_W_PERCENT = 0.65f;
	private static final float HELP_H_PERCENT = 1f;

	private FrameLayout mGlLayout = null;
	private RelativeLayout mHelpLayout = null;
	private WebView mHelpView;

	public HelpManager(Managers managers)
	{
		super(managers);
		DinHunterAndroid mainActivity = managers.getMainActivity();
		if(mainActivity != null)
		{
			mGlLayout = mainActivity.getGlViewFrameLayout();
			mHelpLayout = mainActivity.getHelpLayout();
		}
	}

	public void showTutorial()
	{
		mManagers.runOnUiThread(new Runnable()
		{
			public void run()
			{
				DinHunterAndroid mainActivity = mManagers.getMainActivity();
				if (mainActivity == null)
				{
					return;
				}

				// Rebuilt when hideTutorial has destroyed it or when it is no longer a child of
				// the help layout.
				if (mHelpView == null || mHelpLayout.indexOfChild(mHelpView) == -1)
				{
					createTutorialView(mainActivity);
				}

				if (mHelpView != null)
				{
					mHelpView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void hideTutorial()
	{
		mManagers.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mHelpView != null)
				{
					mHelpView.setVisibility(View.GONE);
					mHelpLayout.removeView(mHelpView);
					mHelpView.destroyDrawingCache();
					mHelpView.destroy();
					// After this, setTutorialGroup does nothing until showTutorial creates a new
					// view.
					mHelpView = null;
				}
			}
		});
	}

	public void setTutorialGroup(final String groupId)
	{
		mManagers.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mHelpView != null)
				{
					// groupId becomes the file name under the Help assets folder; this has an
					// effect only after showTutorial has created the view.
					mHelpView.loadUrl("file:///android_asset/Help/" + groupId + ".html"); 
				}
			}
		});
	}

	private void createTutorialView(Activity activity)
	{
		try
		{
			if(mGlLayout == null || mHelpLayout == null)
			{
				return;
			}
			// Sizes are read at creation time; a frame that has not been laid out yet gives 0 and
			// a zero-sized view.
			int glWidth = mGlLayout.getWidth();
			int glHeight = mGlLayout.getHeight();

			//set initial webView size to the popup settings
			RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams((int) (glWidth * HELP_W_PERCENT),
					(int) (glHeight * HELP_H_PERCENT));
			webViewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mHelpView = new WebView(activity);
			mHelpView.setBackgroundColor(Color.TRANSPARENT);
			mHelpView.setLayoutParams(webViewLayout);
			mHelpView.setPadding(0,	0, mHelpView.getPaddingRight(), 0);
			mHelpView.setVisibility(View.GONE);
			mHelpLayout.addView(mHelpView);
		}
		catch (Exception exception)
		{
			CrashlyticsManager.logException(exception);
			// Clearing the field lets the next showTutorial try to build the view again.
			if(mHelpView != null)
			{
				mHelpView = null;
			}
		}
	}
}
