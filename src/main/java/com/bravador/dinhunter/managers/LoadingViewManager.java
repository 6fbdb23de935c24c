/*
 * Shows and hides a loading spinner view taken from the main activity. While the spinner is marked
 * shown, the back-press hook returns true. A counter set to 1 on show and 0 on hide records that
 * state. Both changes run on the UI thread through the shared Managers.
 */
package com.bravador.dinhunter.managers;

import android.view.MotionEvent;
import android.view.View;

import com.bravador.dinhunter.R;

public final class LoadingViewManager extends ManagerBase
{
	private View mSpinner;
	/**
	 * Holds 1 after showSpinner's runnable has run and 0 after hideSpinner's. It is written only
	 * on the UI thread and read by the back-press hook.
	 */
	private int mSpinnerCounter = 0;
	
	public LoadingViewManager(final Managers managers)
	{
		super(managers);
		
		// Without an activity or spinner view, mSpinner stays null and no touch listener is
		// installed.
		if (managers.getMainActivity() == null)
		{
			return;
		}
		
		mSpinner = managers.getMainActivity().findViewById(R.id.spinner);
		
		if (mSpinner == null)
		{
			return;
		}
		
		setupSpinner();
	}
	
	@Override
	public boolean mainActivityOnBackPressed()
	{
		// True from the moment the spinner is marked shown until hideSpinner resets the counter.
		return getSpinnerCounter() != 0;
	}
	
	public void showSpinner()
	{
		if (mManagers != null)
		{
			mManagers.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (((mSpinner != null && mSpinnerCounter == 0) || mManagers.getMainActivity() == null) && (mSpinner.getVisibility() == View.VISIBLE))
					{
						return;
					}
					
					mSpinner.setVisibility(View.VISIBLE);
					mSpinnerCounter = 1;
				}
			});
		}
	}
	
	/**
	 * The null checks run on the caller's thread, while the counter reset and hiding happen later
	 * on the UI thread.
	 */
	public void hideSpinner()
	{
		if (mSpinner != null && mManagers != null)
		{
			mManagers.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					mSpinnerCounter = 0;
					
					if (mSpinner.getVisibility() == View.VISIBLE)
					{
						mSpinner.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	private int getSpinnerCounter()
	{
		return mSpinnerCounter;
	}
	
	private void setupSpinner()
	{
		// Returning true consumes each touch on the spinner, so the touch is not passed on to
		// other handlers.
		mSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				v.performClick();
				return true;
			}
		});
	}
}
