/*
 * Shows long toasts on the UI thread, centring their text when the toast's view is a group whose
 * first child is a TextView.
 */
package com.bravador.dinhunter.managers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public final class InformationViewsManager extends ManagerBase
{
	public InformationViewsManager(Managers managers)
	{
		super(managers);
	}

	void showAlertToast(final String message)
	{		
		if (mManagers != null)
		{
			mManagers.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast toast = Toast.makeText(mManagers.getMainActivity(), message, Toast.LENGTH_LONG);
					View toastView = toast.getView();
					// Without a view, or with a view laid out differently, the toast is shown
					// unchanged.
					if(toastView != null && toastView instanceof ViewGroup)
					{
						ViewGroup vg = (ViewGroup)toastView;
						if(vg.getChildCount() > 0)
						{
							View childAt = vg.getChildAt(0);
							if(childAt != null && childAt instanceof TextView)
							{
								TextView tv = (TextView)childAt;
								tv.setGravity(Gravity.CENTER);
							}
						}
					}
					toast.show();
				}
			});
		}
	}

}
