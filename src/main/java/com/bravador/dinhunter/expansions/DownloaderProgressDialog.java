/*
 * A dialog that shows the progress of an expansion download: a status line, a 0 to 100 bar,
 * progress and time-remaining text, a pause/resume toggle and a cancel button. Button presses and
 * back go to an optional callback. The dialog keeps its own paused state and changes the toggle
 * label to match. Views are looked up in onCreate, so the setters need the dialog to have been
 * created first, or their fields are still null. Error mode disables the progress controls and
 * changes the title.
 */
package com.bravador.dinhunter.expansions;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravador.dinhunter.R;

public class DownloaderProgressDialog extends Dialog
{
	private TextView statusText;
	private TextView timeText;
	private TextView progressText;
	private ProgressBar progressBar;
	private Button pauseResumeButton;

	private Button cancelButton;

	private DownloaderProgressDialogCallback callback;

	/**
	 * The paused state shown on the toggle. Clicks change it, and so do outside calls to
	 * setPaused.
	 */
	private boolean paused;

	DownloaderProgressDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Outside touches do not close the dialog, so only cancel or back reach the callback's
		// cancel path.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.downloader_progress);

		statusText = (TextView) findViewById(R.id.download_status_text);
		timeText = (TextView) findViewById(R.id.download_speed);
		progressText = (TextView) findViewById(R.id.download_progress_text);
		progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
		pauseResumeButton = (Button) findViewById(R.id.download_pause_resume);
		pauseResumeButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view) {
			    if(callback != null) {
					// The callback gets the change away from the current state: while paused, a
					// click requests resume.
					if(paused) {
						callback.onResumed();
					} else {
						callback.onPaused();
					}
			    }
				// The toggle flips even when there is no callback, so the label always follows the
				// clicks.
				setPaused(!paused);
		    }
	    });
		cancelButton = (Button) findViewById(R.id.download_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view) {
			    if(callback != null) {
				    callback.onCancelled();
				    // Cancel reports cancelled and then dismissed, in that order, before closing.
				    // onBackPressed does the same.
				    callback.onDismissed();
			    }
			    dismiss();
		    }
	    });

		// The bar range is 0 to 100, matching the clamp in setProgressPercent.
		progressBar.setMax(100);		
		setProgressMode();
		setPaused(false);
	}

	public void setCallback(DownloaderProgressDialogCallback callback)
	{
		this.callback = callback;
	}

	private void setProgressMode()
	{
		timeText.setEnabled(true);
		progressBar.setEnabled(true);
		pauseResumeButton.setEnabled(true);
		progressText.setEnabled(true);

		setTitle(R.string.downloading);
	}
	
	/**
	 * setProgressMode is private and runs only from onCreate, so nothing here takes the dialog
	 * back out of error mode.
	 */
	void setErrorMode()
	{
		timeText.setEnabled(false);
		progressBar.setEnabled(false);
		pauseResumeButton.setEnabled(false);
		progressText.setEnabled(false);

		setTitle(R.string.error);
	}

	public void setStatus(String text)
	{
		statusText.setText(text);
	}

	public void setStatus(int id)
	{
		statusText.setText(getContext().getResources().getString(id));
	}

	void setProgressPercent(int percent)
	{
		// Out-of-range values are clamped: -5 shows 0 and 150 shows 100.
		if (percent < 0)
		{
			percent = 0;
		}
		else if (percent > 100)
		{
			percent = 100;
		}
		progressBar.setProgress(percent);
	}

	void setTimeRemainingText(String speedText)
	{
		timeText.setText(speedText);
	}

	void setProgressText(String progressText)
	{
		this.progressText.setText(progressText);
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;

		if (paused)
		{
			pauseResumeButton.setText(R.string.download_resume);
		}
		else
		{
			pauseResumeButton.setText(R.string.download_pause);
		}
	}

	public interface DownloaderProgressDialogCallback
	{
		void onPaused();
		void onResumed();
		void onCancelled();
		void onDismissed();
	}

	@Override
	public void onBackPressed() {
		// Back behaves exactly like the cancel button.
		if(callback != null) {
			callback.onCancelled();
			callback.onDismissed();
		}		
		dismiss();
	}
}
