/*
 * Checks for an expansion file. If it is missing, starts the download service and shows a progress
 * dialog that follows the download state. The constructor connects a proxy used for pause, resume
 * and abort requests, and registers as a broadcast client so state and progress updates reach this
 * object. startDownloadIfNeeded either reports completion at once or shows the dialog. onStop
 * unregisters and onDestroy disconnects the proxy. Static helpers give the file name, path and
 * read status without needing an instance.
 */
package com.bravador.dinhunter.expansions;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.IntDef;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.BroadcastDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderProxy;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExpansionsDownloader
		extends BroadcastDownloaderClient
		implements Constants
{
	private static final String TAG = ExpansionsDownloader.class.getSimpleName();
	private static final boolean DEBUG = false;

	private Context context;	
	/**
	 * The expected byte count. A file of a different size is not counted as delivered.
	 */
	private final long expansionSize;
	private final int versionCode;
	private final boolean isMainFile;

	private final ExpansionsDownloaderCallback callback;
	private DownloaderProgressDialog progressDialog;
	private DownloaderProxy mDownloaderProxy;

	public ExpansionsDownloader(Context context, int versionCode, long expansionSize, boolean isMainFile, ExpansionsDownloaderCallback callback) {
		this.context = context;
		this.expansionSize = expansionSize;
        this.versionCode = versionCode;
		this.isMainFile = isMainFile;
		this.callback = callback;

		mDownloaderProxy = new DownloaderProxy(context);
		mDownloaderProxy.connect();

		// Registration brings in onDownloadStateChanged and onDownloadProgress. onStop undoes it,
		// and nothing here registers again, so updates stop after onStop.
		register(context);
	}

	/**
	 * Source-retained int constants for the results of getExpansionFilesStatus.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ExpansionFileStatus.READABLE, ExpansionFileStatus.DOES_NOT_EXIST, ExpansionFileStatus.CANNOT_READ})
	public @interface ExpansionFileStatus {
		int READABLE = 0;
		int DOES_NOT_EXIST = 1;
		int CANNOT_READ = 2;
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// These callbacks use progressDialog, which is set only in showProgressDialog.
		switch (newState) {
			case STATE_COMPLETED:
				// Completion closes the dialog without its onDismissed path. Only
				// onDownloadFinished is reported.
				progressDialog.dismiss();
				if (callback != null) {
					callback.onDownloadFinished();
				}
				break;
			case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_ROAMING:
			case STATE_PAUSED_SDCARD_UNAVAILABLE:
			case STATE_PAUSED_NETWORK_SETUP_FAILURE:
			case STATE_PAUSED_NETWORK_UNAVAILABLE:
			case STATE_PAUSED_WIFI_DISABLED:
			case STATE_PAUSED_BY_REQUEST:
			case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_NEED_WIFI:
				// Every pause reason, whether network, storage or user request, only switches the
				// toggle to Resume. The status line set below says which reason it was.
				progressDialog.setPaused(true);
				break;
			case STATE_FAILED_UNLICENSED:				
			case STATE_FAILED:
			case STATE_FAILED_FETCHING_URL:
			case STATE_FAILED_SDCARD_FULL:
			case STATE_FAILED_CANCELED:					
				// A failure disables the controls but leaves the dialog open, so the user closes
				// it with cancel or back.
				progressDialog.setErrorMode();
				break;
		}
		// The status line is updated for every state, including states the switch does not list.
		progressDialog.setStatus(Helpers.getDownloaderStringResourceIDFromState(newState));
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Multiplies before dividing so integer division keeps precision: 40,000,000 of
		// 160,000,000 bytes gives 4,000,000,000 / 160,000,000 = 25.
		progressDialog.setProgressPercent((int) ((progress.mOverallProgress * 100) / progress.mOverallTotal));
		progressDialog.setProgressText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
		progressDialog.setTimeRemainingText(Helpers.getTimeRemaining(progress.mTimeRemaining));
	}

	public static String getExpansionFileName(Context context, boolean isMainFile, int versionCode)
	{
		return Helpers.getExpansionAPKFileName(context, isMainFile, versionCode);
	}

	public static String getExpansionFilePath(Context context, boolean isMainFile, int versionCode)
	{
		return Helpers.generateSaveFileName(context, getExpansionFileName(context, isMainFile, versionCode));
	}

	@ExpansionFileStatus
	public static int getExpansionFilesStatus(Context context, boolean isMainFile, int versionCode, long expansionSize)
	{
		String fileName = getExpansionFileName(context, isMainFile, versionCode);
		// The final true asks the downloader library to delete a file whose size does not match.
		// expansionFilesDelivered passes false instead.
		boolean fileExist = Helpers.doesFileExist(context, fileName, expansionSize, true);
		if(!fileExist)
		{
			return ExpansionFileStatus.DOES_NOT_EXIST;
		}
		else
		{
			// 0: file is readable, 2: file cannot be read
			int status = Helpers.getFileStatus(context, fileName);
			// The library reports 0 for readable and 2 for unreadable. Any other value is treated
			// as DOES_NOT_EXIST.
			if(status == 0)
			{
				return ExpansionFileStatus.READABLE;
			}
			else if(status == 2)
			{
				return ExpansionFileStatus.CANNOT_READ;
			}
			else
			{
				return ExpansionFileStatus.DOES_NOT_EXIST;
			}
		}
	}

	public static boolean canWriteOBBFile(Context context) {
		try {
			return Helpers.canWriteOBBFile(context);
		} catch (NullPointerException e) {
			return false;
		}
	}

	public String getExpansionFileName()
	{
		return Helpers.getExpansionAPKFileName(context, isMainFile, versionCode);
	}

	public String getExpansionFilePath()
	{
		return Helpers.generateSaveFileName(context, getExpansionFileName());
	}

	public void startDownloadIfNeeded(byte[] salt, String publicKey, String applicationSource) {
		// If the file is already there, the method reports finished without starting the service
		// or showing the dialog.
		if (expansionFilesDelivered())
		{
            if (callback != null)
            {
                callback.onDownloadFinished();
            }
			return;
		}

		Intent launchIntent = new Intent(context, DinHunterAndroid.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The pending intent goes to the download service, which uses it to reopen
		// DinHunterAndroid from its notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int downloadCode;
		try
		{
			downloadCode = DownloaderService.startDownloadServiceIfRequired(context, applicationSource, pendingIntent, salt, publicKey);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A failed package lookup is rethrown unchecked, so the caller gets no result and no
			// callback.
			throw new RuntimeException(e);
		}
		// 0: no download required
		if (downloadCode != 0)
		{
			// A non-zero code means the service started. From then on the dialog is driven by
			// broadcast state and progress updates.
			showProgressDialog();
		}
        else
        {
            if (callback != null)
            {
                callback.onDownloadFinished();
            }
        }
	}

	public void onPause()	{
	}

	public void onResume() {
	}

	public void onStop()
	{
		unregister(context);
	}

	public void onDestroy()
	{
		if (mDownloaderProxy != null)
		{
			mDownloaderProxy.disconnect();
			mDownloaderProxy = null;
		}		
	}

	public boolean expansionFilesDelivered()
	{
		String fileName = getExpansionFileName();
		// Passes false, so a file of the wrong size is only reported missing and not deleted.
		return Helpers.doesFileExist(context, fileName, expansionSize, false);
	}
	
	private void showProgressDialog()
	{
		// The dialog and its callback are built once, and later calls show the same dialog again.
		if (progressDialog == null)
		{
			progressDialog = new DownloaderProgressDialog(context);
			progressDialog.setCallback(new DownloaderProgressDialog.DownloaderProgressDialogCallback()
			{
				@Override
				public void onPaused()
				{
					// Dialog actions reach the download service only through the proxy connected
					// in the constructor.
					mDownloaderProxy.requestPauseDownload();
				}

				@Override
				public void onResumed()
				{
					mDownloaderProxy.requestContinueDownload();
				}

				@Override
				public void onCancelled() {	
					mDownloaderProxy.requestAbortDownload();
				}
				
				@Override
				public void onDismissed() {
					// This fires on cancel or back, after the abort request, and lets the owner
					// react to the user closing the download.
					if (callback != null)
					{
						callback.onProgressDialogDismissed();
					}
				}
			});
		}
		progressDialog.show();			
	}

	public interface ExpansionsDownloaderCallback
	{
		void onDownloadFinished();
		void onProgressDialogDismissed();
	}
}
