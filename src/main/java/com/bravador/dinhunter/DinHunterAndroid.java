/*
 * Starts the game only once the expansion file is in place. onCreate sets the language and hands
 * the check to an ExpansionsDownloader. Its finish callback runs startGame, and dismissing its
 * dialog finishes the activity. startGame builds the layout and has the application create early
 * managers before the GL view and late ones after it. The application context is cast to
 * ManagersInit and MainActivityDispatcher to reach it. Every lifecycle and input callback reaches
 * the managers only once mGLView exists; before that, only the platform handles it.
 */
package com.bravador.dinhunter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bravador.dinhunter.expansions.ExpansionsDownloader;
import com.bravador.dinhunter.managers.LocalizationManager;
import com.bravador.dinhunter.managers.MainActivityDispatcher;
import com.bravador.dinhunter.managers.ManagersInit;
import com.bravador.dinhunter.utils.FileFactory;
import com.bravador.dinhunter.utils.Notifier;

/**
 * The launcher activity: picks the language, makes sure the expansion file is there, then shows
 * the game layout with the GL view and has the application create the managers. Every lifecycle
 * call is passed to the managers through the application's dispatcher.
 */
public class DinHunterAndroid extends Activity implements Constants, ResourcesConstants
{
	private static final String TAG = DinHunterAndroid.class.getSimpleName();

	/**
	 * Loads the native game library when the class is first loaded, before either native method
	 * declared here can be called.
	 */
	static
	{
		System.loadLibrary(EditionConstants.GAME_LIB_NAME);
	}

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer instance created before an older one is destroyed keeps its handle.
	 */
	private static DinHunterAndroid instance;

	public DinHunterGLSurfaceView mGLView;
	public boolean bGameLoaded = false;

	private Handler mainHandler;
	private FrameLayout glViewFrameLayout;
	private RelativeLayout helpLayout;
	private ExpansionsDownloader expansionsDownloader;
	/**
	 * True between onResume and onPause; startGame reads it to replay start and resume to the
	 * managers when the game starts while the activity is already in front.
	 */
	private boolean resumed;

	public static DinHunterAndroid getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		// Bound to the main looper, so work posted through getMainHandler from any thread runs on
		// the UI thread.
		mainHandler = new Handler(Looper.getMainLooper());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		new LocalizationManager().chooseAppLanguage(this);

		// The callback ties the activity to the download: completion starts the game, and a
		// dismissed progress dialog, as after cancel, ends the activity.
		expansionsDownloader = new ExpansionsDownloader(this, EXPANSION_VERSION, EXPANSION_SIZE, true,
				new ExpansionsDownloader.ExpansionsDownloaderCallback()
				{
					@Override
					public void onDownloadFinished()
					{
						startGame();
					}

					@Override
					public void onProgressDialogDismissed()
					{
						finish();
					}
				});
		expansionsDownloader.startDownloadIfNeeded(EXPANSION_SALT, BASE64_PUBLIC_KEY, getPackageName());
	}

	private void startGame()
	{
		// mGLView is set only below, so a second completion after the game started returns here
		// instead of building a second layout and manager set.
		if (mGLView != null)
		{
			return;
		}
		Log.i(TAG, "Starting the game");
		// The expansion file is there: the downloader's work is done.
		releaseExpansionsDownloader();
		Notifier.setAlarm(this);
		new FileFactory().startProcess();
		// The game layout is inflated only here, so glViewFrameLayout and helpLayout stay null,
		// and their getters return null, until the download finishes.
		setContentView(R.layout.game);
		glViewFrameLayout = (FrameLayout) findViewById(R.id.gl_view_layout);
		helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
		// The renderer reads the main activity from the managers, so they come first.
		getManagersInit().initializeManagers(this);
		mGLView = new DinHunterGLSurfaceView(this);
		// Index 0 puts the GL view beneath the frame's other children.
		glViewFrameLayout.addView(mGLView, 0);
		// Created once mGLView exists; the application's queueOnRenderThread drops runnables while
		// mGLView is null.
		getManagersInit().initializeLateManagers();
		// A download that finished while the activity was showing started the game after its own
		// start and resume, which the managers still have to hear.
		if (resumed)
		{
			getDispatcher().dispatchMainActivityOnStart();
			getDispatcher().dispatchMainActivityOnResume();
		}
	}

	/**
	 * Nulls the field after stopping and destroying, so the calls from startGame and onDestroy
	 * never release the same downloader twice.
	 */
	private void releaseExpansionsDownloader()
	{
		if (expansionsDownloader != null)
		{
			expansionsDownloader.onStop();
			expansionsDownloader.onDestroy();
			expansionsDownloader = null;
		}
	}

	/**
	 * The cast succeeds only while the application object implements ManagersInit; otherwise it
	 * throws ClassCastException.
	 */
	private ManagersInit getManagersInit()
	{
		return (ManagersInit) getApplicationContext();
	}

	private MainActivityDispatcher getDispatcher()
	{
		return (MainActivityDispatcher) getApplicationContext();
	}

	public boolean isNativeAppInitialized()
	{
		return nativeIsAppInitialized();
	}

	/** Called on the render thread; the managers are post-initialized on the UI thread, as they add views. */
	public void onLoadingCompleted()
	{
		Log.i(TAG, "Loading completed");
		hideSpinner();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getManagersInit().postInitialize(mGLView);
			}
		});
	}

	public Handler getMainHandler()
	{
		return mainHandler;
	}

	public FrameLayout getGlViewFrameLayout()
	{
		return glViewFrameLayout;
	}

	public RelativeLayout getHelpLayout()
	{
		return helpLayout;
	}

	/**
	 * The loading view manager is created in initializeManagers, so before the game starts this
	 * call hits a null manager.
	 */
	public void showSpinner()
	{
		((DinHunterApplication) getApplicationContext()).getLoadingViewManager().showSpinner();
	}

	public void hideSpinner()
	{
		((DinHunterApplication) getApplicationContext()).getLoadingViewManager().hideSpinner();
	}

	/**
	 * Hides the system bars while the game owns the screen, and shows them again for views laid
	 * over it.
	 */
	public void SetMainViewUIVisibility(boolean visible)
	{
		// Visible clears all flags; hidden combines hide-navigation, fullscreen and
		// immersive-sticky, so bars the user swipes in hide again by themselves.
		getWindow().getDecorView().setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE
				: View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	private boolean isGameStarted()
	{
		return mGLView != null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (isGameStarted())
		{
			getDispatcher().dispatchMainActivityOnStart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		if (isGameStarted())
		{
			// The GL view resumes before the managers hear of it; onPause reverses the order,
			// managers first, then the GL view.
			mGLView.onResume();
			getDispatcher().dispatchMainActivityOnResume();
		}
	}

	@Override
	protected void onPause()
	{
		resumed = false;
		if (isGameStarted())
		{
			getDispatcher().dispatchMainActivityOnPause();
			mGLView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		if (isGameStarted())
		{
			getDispatcher().dispatchMainActivityOnStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Managers hear onDestroy before the renderer clears its instances and the manager list is
		// emptied; the downloader below is released whether or not the game started.
		if (isGameStarted())
		{
			getDispatcher().dispatchMainActivityOnDestroy();
			mGLView.getRenderer().clearInstances();
			getManagersInit().shutdownManagers();
		}
		releaseExpansionsDownloader();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (isGameStarted())
		{
			getDispatcher().dispatchMainActivityOnActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Before the game starts back does nothing; afterwards a manager returning true takes it,
		// and only otherwise does the native handler run, queued on the GL thread.
		if (!isGameStarted() || getDispatcher().dispatchMainActivityOnBackPressed())
		{
			return;
		}
		mGLView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnBackPressed();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A manager's dialog wins; with none, or before the game starts, the platform default is
		// used.
		final Dialog dialog = isGameStarted() ? getDispatcher().dispatchMainActivityOnCreateDialog(id) : null;
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The platform sees the result only when no manager claimed it.
		if (!isGameStarted() || !getDispatcher().dispatchMainActivityOnRequestPermissionsResult(requestCode, permissions, grantResults))
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus hides the system bars again unless a manager returned true for the
		// change.
		if (isGameStarted() && !getDispatcher().dispatchMainActivityOnWindowFocusChanged(hasFocus) && hasFocus)
		{
			SetMainViewUIVisibility(false);
		}
	}

	public native void nativeOnBackPressed();

	private native boolean nativeIsAppInitialized();
}
