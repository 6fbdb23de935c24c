package com.bravador.dinhunter.managers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.util.Calendar;

/**
 * Saves and loads the game state with Google Play Games snapshots.
 */

public final class GamesCloudManager extends ManagerBase
{
	//constants
	private static final String LOG_TAG = GamesCloudManager.class.getSimpleName();
	/**
	 * Limits recursive conflict resolution; the load path starts counting at zero.
	 */
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 8;
	
	//should we load the save after connect
	public static boolean mIsNeedToLoad = false;

	private final String mCurrentSaveName = "dinhunter_sd";

	/** Why the last processSnapshotOpenResult gave no snapshot. */
	private int mOpenFailedStatus;
	
	public GamesCloudManager(Managers managers)
	{
		super(managers);
	}

	/**
	 * Load current save from Google Play Games
	 */
	public void loadSavedGame()
	{
		if(!isConnectedAndSignedIn())
		{
			// The load is deferred until the next successful sign-in, and native code is told it
			// failed for now.
			setIsNeedToLoad(true);
			onLoadSnapshotFailed(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
			//we will load current slot after user is connected
		}
		else
		{
			loadFromSnapshot();
		}
	}
	
	/**
	 * Save game state to Google Play Games
	 * @param snapshotInfo data to store
	 * @param snapshotDescription description of the save
	 * @param savedTicks played time in seconds
	 */
	public void saveGame(String snapshotInfo, String snapshotDescription, int savedTicks)
	{
		if(isConnectedAndSignedIn())
		{
			// Seconds are widened to long before multiplying, so large tick counts do not overflow
			// int; 90 ticks gives 90000 ms.
			saveSnapshot(snapshotInfo, snapshotDescription, savedTicks*1000L);
		}
		else
		{
			onSaveSnapshotFailed(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
		}
	}
	
	/*package*/ void onUserSignedIn()
	{
		Log.i(LOG_TAG, "Trying to get user's data");
		//load current slot, if this was requested
		if(mIsNeedToLoad)
		{
			loadFromSnapshot();
			setIsNeedToLoad(false);
		}
	}
	
	/*package*/ void onUserSignedOut(boolean disconnect)
	{
		if(disconnect)
		{
			GameServicesManager servicesManager = mManagers.getGameServicesManager();
			GoogleApiClient apiClient = servicesManager.getApiClient();
			// The client is disconnected only when sign-out came from the achievements screen.
			apiClient.disconnect();
		}
		mManagers.getPreferences().setExplicitSignOut(true);
		setIsNeedToLoad(true);
	}
	
	private void loadFromSnapshot()
	{
		GameServicesManager servicesManager = mManagers.getGameServicesManager();

		Games.Snapshots.load(servicesManager.getApiClient(), false).setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>()
		{
			@Override
			public void onResult(final Snapshots.LoadSnapshotsResult loadResult)
			{
				// Only the open below is used, so the list of saves is let go.
				loadResult.release();
				// The open and conflict resolution use blocking await calls, so they run off the
				// main thread.
				new AsyncTask<Void, Void, Integer>()
				{
					private String saveData;
					@Override
					protected Integer doInBackground(Void... params)
					{
						Log.i(LOG_TAG, "Opening snapshot by name: " + mCurrentSaveName);
						GameServicesManager servicesManager = mManagers.getGameServicesManager();
						GoogleApiClient apiClient = servicesManager.getApiClient();
						if(apiClient == null || !apiClient.isConnected())
						{
							//no connection to the client
							return GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
						}
						Snapshots.OpenSnapshotResult result = Games.Snapshots.open(apiClient, mCurrentSaveName , false).await();
						// The connection is checked again because it can drop while waiting on
						// await.
						if(!apiClient.isConnected())
						{
							//no connection to the client
							return GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
						}
						Snapshot snapshot = processSnapshotOpenResult(apiClient, result, 0);
						if(snapshot != null)
						{
							//ok, saved data was found, get it!
							try
							{
								// The bytes are decoded with the platform default charset,
								// matching getBytes in saveSnapshot.
								saveData = new String(snapshot.getSnapshotContents().readFully());
							} 
							catch (IOException e)
							{
								e.printStackTrace();
								return GamesStatusCodes.STATUS_INTERNAL_ERROR;
							}
							finally
							{
								// The snapshot was only read, so it is closed without a commit.
								Games.Snapshots.discardAndClose(apiClient, snapshot);
							}
							setIsNeedToLoad(false);
							return GamesStatusCodes.STATUS_OK;
						}
						else
						{
							return mOpenFailedStatus;
						}
					}
					@Override
					protected void onPostExecute(final Integer result)
					{
						if(mManagers != null)
						{
							// Results are sent to native code on the render thread.
							mManagers.queueOnRenderThread(new Runnable() {
								
								@Override
								public void run()
								{
									if(result != GamesStatusCodes.STATUS_OK)
									{
										onLoadSnapshotFailed(result);
									}
									else
									{
										if(saveData == null)
										{
											onLoadSnapshotFailed(GamesStatusCodes.STATUS_INTERNAL_ERROR);
										}
										else
										{
											onSnapshotLoaded(saveData);
										}
									}
								}
							});
						}

					}
				}.execute();
			}
		});
	}
	
	/**
	 * Returns null on any failure and keeps its status in mOpenFailedStatus (not-found for a status
	 * not listed here), which doInBackground reports once.
	 */
	private Snapshot processSnapshotOpenResult(GoogleApiClient apiClient, Snapshots.OpenSnapshotResult result, int retryCount)
	{
		Snapshot mostCurrentSnapshot = null;
		retryCount++;
		mOpenFailedStatus = GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
		int status = result.getStatus().getStatusCode();
		switch (status)
		{
		case GamesStatusCodes.STATUS_OK:
			Log.i(LOG_TAG, "Snapshot loaded successfuly");
			mostCurrentSnapshot = result.getSnapshot();
			break;
		case GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND:
			Log.i(LOG_TAG, "Error: Snapshot not found");
			mOpenFailedStatus = GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
			break;
		case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
			Log.i(LOG_TAG, "Error: Snapshot not available");
			mOpenFailedStatus = GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE;
			break;
		case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();
			//Resolve between conflicts by selecting the newest of the conflicting snapshots.
			Snapshot resolveSnapshot = snapshot;
			// The later last-modified timestamp wins; on a tie the primary snapshot is kept.
			if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp())
			{
				resolveSnapshot = conflictSnapshot;
			}
			Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(apiClient, result.getConflictId(), resolveSnapshot).await();

			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES)
			{
				mostCurrentSnapshot = processSnapshotOpenResult(apiClient, resolveResult, retryCount);
			}
			else
			{
				Log.e(LOG_TAG, "Can not resolve Snapshot conflict!");
				mOpenFailedStatus = GamesStatusCodes.STATUS_INTERNAL_ERROR;
			}
			break;
		}

		return mostCurrentSnapshot;
	}
	
	private void saveSnapshot(final String snapshotInfo, final String snapshotDescription , final long playedTimeMillis)
	{
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				GameServicesManager servicesManager = mManagers.getGameServicesManager();
				GoogleApiClient apiClient = servicesManager.getApiClient();
				if(apiClient == null || !apiClient.isConnected())
				{
					return GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
				}

				// Passing true creates the snapshot if it does not exist yet.
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(apiClient, mCurrentSaveName, true).await();
				if(!apiClient.isConnected())
				{
					return GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
				}
				// A conflict is resolved by the next load; until then the save fails with it.
				if(result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
				{
					return result.getStatus().getStatusCode();
				}
				Snapshot mostCurrentSnapshot = result.getSnapshot();
				if (mostCurrentSnapshot != null)
				{
					// write new data to snapshot
					SnapshotContents snapshotContents = mostCurrentSnapshot.getSnapshotContents();
					if(snapshotContents == null)
					{
						return GamesStatusCodes.STATUS_INTERNAL_ERROR;
					}
					snapshotContents.writeBytes(snapshotInfo.getBytes());

					// The save time is appended after a newline to the description shown in the
					// snapshot UI.
					SnapshotMetadataChange metaDataChange = new SnapshotMetadataChange.Builder().setDescription(snapshotDescription + "\n" + Calendar.getInstance().getTime()).setPlayedTimeMillis(playedTimeMillis).build();

					// Success is reported only once the commit says the write is stored.
					int commitStatus = Games.Snapshots.commitAndClose(apiClient, mostCurrentSnapshot, metaDataChange).await().getStatus().getStatusCode();
					if(commitStatus != GamesStatusCodes.STATUS_OK)
					{
						return commitStatus;
					}
					Log.i(LOG_TAG, "Snapshot saved successfully");
				}
				else
				{
					return GamesStatusCodes.STATUS_INTERNAL_ERROR;
				}
				return GamesStatusCodes.STATUS_OK;
			}
			
			@Override
			protected void onPostExecute(final Integer result) 
			{
				if(mManagers != null)
				{
					mManagers.queueOnRenderThread(new Runnable() {
						
						@Override
						public void run()
						{
							if(result != GamesStatusCodes.STATUS_OK)
							{
								onSaveSnapshotFailed(result);
							}
							else
							{
								onSnapshotSaved();
							}
						}
					});
				}				
			}
		}.execute();
	}

	/**
	 * To check if we are connected to Google Play Games and user is signed in
	 * @return boolean, true if we are ready to use the service
	 */
	private boolean isConnectedAndSignedIn()
	{
		//At first we need to have access to GameServices manager
		if(mManagers == null)
		{
			return false;
		}
		GameServicesManager servicesManager = mManagers.getGameServicesManager();
		if(servicesManager == null)
		{
			return false;
		}
		//Calculate if we have current active connection to Google Play Games
		GoogleApiClient apiClient = servicesManager.getApiClient();
		// All three checks are needed: connected client and the helper's own signed-in state.
		if(apiClient != null && apiClient.isConnected() && servicesManager.isSignedIn())
		{
			//we are connected
			return true;
		}
		else
		{
			return false;
		}
	}

	public native void onSaveSnapshotFailed(int status);
	public native void onLoadSnapshotFailed(int status);
	public native void onSnapshotLoaded(String snapshotData);
	public native void onSnapshotSaved();

	private void setIsNeedToLoad(boolean load)
	{
		mIsNeedToLoad = load;		
	}
	
}
