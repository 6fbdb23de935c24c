/*
 * Bridges game requests to Android features: opening a studio web page, saving a rendered frame as
 * a PNG screenshot, showing saved screenshots in a full-screen Gallery, and showing a migration
 * dialog. Public methods do their UI work through runOnUiThread, and replies to native code go
 * through queueOnRenderThread. Saving a screenshot needs write access to storage and showing the
 * gallery needs read access. When a permission is missing it is requested, and
 * mainActivityOnRequestPermissionsResult resumes the work by matching the request codes defined
 * below. The gallery and galleryAdapter fields are the state that the lifecycle hooks check to
 * tell whether the gallery is on screen.
 */
package com.bravador.dinhunter.managers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.utils.ImageAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class DifferentFeaturesManager extends ManagerBase implements EditionConstants {
    private static final String LOG_TAG = DifferentFeaturesManager.class.getSimpleName();

    /**
     * The request code comes from the hash of the class name joined with the permission name,
     * which ties it to this class and this permission; Math.abs keeps it from being negative in
     * the usual case.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MAKE_SCREENSHOT =
            Math.abs((DifferentFeaturesManager.class.getSimpleName() + ":" + Manifest.permission.WRITE_EXTERNAL_STORAGE).hashCode());

    /**
     * Below Jelly Bean the code is simply 1. There requestShowGalleryPermissions sends no request,
     * so this branch only matters when some other result arrives with code 1.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_SHOW_GALLERY =
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? 1 :
            Math.abs((DifferentFeaturesManager.class.getSimpleName() + ":" + Manifest.permission.READ_EXTERNAL_STORAGE).hashCode());

    /**
     * Set only when the constructor finds an activity that can open the page; null otherwise,
     * which is what canShowMoreGames reports.
     */
    private Intent showMoreGamesIntent;
    /**
     * Holds a screenshot thread that is built but not started while the write permission request
     * is pending. The permission result either starts it or drops it. A newer screenshot request
     * replaces whatever is stored.
     */
    private Thread saveScreenshotThread;

    /**
     * Non-null from the time the gallery is created until hideGallery clears it; the back and
     * focus hooks treat non-null as "gallery showing".
     */
    private Gallery gallery;
    private ImageAdapter galleryAdapter;

    public DifferentFeaturesManager(Managers managers) {
        super(managers);

        final Intent tmpShowMoreGamesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example"));
        if (tmpShowMoreGamesIntent.resolveActivity(mManagers.getMainActivity().getPackageManager()) != null)
            showMoreGamesIntent = tmpShowMoreGamesIntent;
    }

    @Override
    public void mainActivityOnResume() {
        super.mainActivityOnResume();

        // Refreshing the adapter on resume lets the Gallery pick up screenshots that changed while
        // the activity was paused.
        if (galleryAdapter != null) {
            galleryAdapter.update();
            galleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean mainActivityOnBackPressed() {
        // While the gallery exists, Back is consumed here and handed to native code on the render
        // thread instead of reaching the activity.
        if (gallery != null) {
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    final DinHunterAndroid dinHunterAndroid = mManagers.getMainActivity();
                    if (dinHunterAndroid != null)
                        dinHunterAndroid.nativeOnBackPressed();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean mainActivityOnWindowFocusChanged(boolean hasFocus) {
        // When focus returns while the gallery is up (for example after an image viewer closes),
        // the main view UI is hidden again so the gallery keeps the screen.
        if (hasFocus && gallery != null) {
            final DinHunterAndroid dinHunterAndroid = mManagers.getMainActivity();
            if (dinHunterAndroid != null) {
                dinHunterAndroid.SetMainViewUIVisibility(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MAKE_SCREENSHOT) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The field is cleared before start() so a repeated callback cannot start the same
                // Thread twice, which would throw IllegalThreadStateException.
                if (saveScreenshotThread != null) {
                    Thread thread = saveScreenshotThread;
                    saveScreenshotThread = null;
                    thread.start();
                }
            } else {
                Log.e(LOG_TAG, String.format("onRequestPermissionsResult: Failed to get permission '%s' needed for saving screenshots!", Manifest.permission.WRITE_EXTERNAL_STORAGE));
                saveScreenshotThread = null;
            }

            return true;

        } else if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_SHOW_GALLERY) {

            // Below Jelly Bean the code is 1 and no request was sent, so the result is consumed
            // without any action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Posting at the front of the main handler's queue runs gallery creation ahead
                    // of messages already waiting there.
                    mManagers.getMainActivity().getMainHandler().postAtFrontOfQueue(createShowGalleryRunnable());
                } else {
                    Log.e(LOG_TAG, String.format("onRequestPermissionsResult: Failed to get permission '%s' needed for showing gallery!", Manifest.permission.READ_EXTERNAL_STORAGE));
                    // Native code is told about the failure on the render thread, the same way
                    // showGallery reports its own exceptions.
                    mManagers.queueOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnGalleryShowFailed();
                        }
                    });
                }
            }

            // Returning true marks the result as handled so other managers do not process it.
            return true;
        }

        return false;
    }

    public boolean canShowMoreGames() {
        return (showMoreGamesIntent != null);
    }

    public void showMoreGames() {
        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is opened offline, and only a log line records it; the caller gets no
                // result.
                if (!mManagers.getInternetUtils().isOnline(true)) {
                    Log.w(LOG_TAG, "Can't show more games, because user is offline");
                    return;
                }

                if (showMoreGamesIntent != null) {
                    mManagers.getMainActivity().startActivity(showMoreGamesIntent);
                } else {
                    Log.e(LOG_TAG, "Can't resolve URL-handling Intent (probably there's no browser available).");
                }
            }
        });
    }

    /**
     * Copies a raw RGBA frame into a Bitmap on the calling thread, then checks permission on the
     * UI thread and saves on a worker thread.
     */
    public void saveGameScreenshot(final int width, final int height, final ByteBuffer buffer, final String fileName) {

        if (buffer == null)
            throw new IllegalArgumentException("'buffer' parameter cannot be null!");

        if (fileName == null)
            throw new IllegalArgumentException("'fileName' parameter cannot be null!");

        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("'width' and 'height' parameters must be positive!");

        try {
            // Requests a collection before the large allocation below. For example, a 1280×720
            // ARGB_8888 bitmap needs 1280·720·4 = 3,686,400 bytes.
            System.gc();

            final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The buffer must hold at least width·height·4 bytes from its position, or the copy
            // throws and the outer catch reports the failure.
            bmp.copyPixelsFromBuffer(buffer);

            final Thread saveScreenshotThread = createSaveScreenshotThread(bmp, fileName);

            final Activity mainActivity = mManagers.getMainActivity();
            mManagers.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The thread is parked in the field so
                            // mainActivityOnRequestPermissionsResult can start it once the user
                            // answers.
                            DifferentFeaturesManager.this.saveScreenshotThread = saveScreenshotThread;

                            // The explanation dialog is shown only when Android reports that a
                            // rationale is appropriate. The request then waits for Continue; if
                            // the dialog is dismissed instead, nothing is requested and the thread
                            // stays parked.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                new AlertDialog.Builder(mManagers.getMainActivity())
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(R.string.permissions_required_title)
                                        .setMessage(R.string.permissions_required_make_screenshot)
                                        .setPositiveButton(R.string.id_continue, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestWriteScreenshotPermissions();
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                requestWriteScreenshotPermissions();
                            }
                        } else {
                            saveScreenshotThread.start();
                        }
                    } catch(Exception e) {
                        CrashlyticsManager.logException(e);
                        reportScreenshotMakeFailure(e);
                    }
                }
            });
        } catch(final Exception e) {
            CrashlyticsManager.logException(e);
            mManagers.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportScreenshotMakeFailure(e);
                }
            });
        }
    }

    public void showGallery() {
        final Activity mainActivity = mManagers.getMainActivity();
        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same permission flow as saveGameScreenshot, but no work is parked: a granted
                    // result rebuilds the gallery through createShowGalleryRunnable.
                    if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(mManagers.getMainActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.permissions_required_title)
                                    .setMessage(R.string.permissions_required_read_gallery)
                                    .setPositiveButton(R.string.id_continue, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestShowGalleryPermissions();
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            requestShowGalleryPermissions();
                        }
                    } else {
                        // The cast assumes the main activity is DinHunterAndroid; any exception
                        // here, including a failed cast, is reported to native code through
                        // nativeOnGalleryShowFailed.
                        final DinHunterAndroid dinHunterAndroid = (DinHunterAndroid)mainActivity;
                        dinHunterAndroid.getMainHandler().postAtFrontOfQueue(createShowGalleryRunnable());
                    }
                } catch(final Exception e) {
                    CrashlyticsManager.logException(e);
                    mManagers.queueOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnGalleryShowFailed();
                        }
                    });
                }
            }
        });
    }

    public void hideGallery() {
        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DinHunterAndroid dinHunterAndroid = mManagers.getMainActivity();
                if (dinHunterAndroid != null) {
                    // The view is hidden, detached and then released. Clearing the field makes the
                    // Back and focus hooks stop intercepting.
                    if (gallery != null) {
                        gallery.setVisibility(View.GONE);

                        dinHunterAndroid.getGlViewFrameLayout().removeView(gallery);

                        gallery.destroyDrawingCache();
                        gallery = null;
                    }
                    // The main view UI is restored even if no gallery was showing.
                    dinHunterAndroid.SetMainViewUIVisibility(true);
                }
            }
        });
    }

    public void showMigrateToDinhunterHDAlert() {
        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Context mainActivity = mManagers.getMainActivity();
                if (mainActivity == null)
                    return;

                final String message = mainActivity.getString(R.string.dinhunterhd_migrate_message);
                // An empty message resource turns the dialog off entirely.
                if (message.isEmpty())
                    return;

                final Intent upgradeLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getString(R.string.dinhunterhd_migrate_url)));
                // The dialog cannot be cancelled, so it closes only through one of its buttons.
                final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // The upgrade button is added only when some installed activity can open the URL,
                // so its click cannot hit a missing handler.
                if (upgradeLinkIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                    builder.setNegativeButton(mainActivity.getString(R.string.dinhunterhd_migrate_button_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            mainActivity.startActivity(upgradeLinkIntent);
                        }
                    });
                }

                builder.create().show();
            }
        });
    }

    //------------------------------------------------------------
    //------------------------------------------------------------
    // PRIVATE

    private void requestWriteScreenshotPermissions() {
        ActivityCompat.requestPermissions(
                mManagers.getMainActivity(),
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MAKE_SCREENSHOT);
    }

    private void requestShowGalleryPermissions() {
        // Below Jelly Bean no request is made, and showGallery gets no further reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityCompat.requestPermissions(
                    mManagers.getMainActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_SHOW_GALLERY);
        }
    }

    private Runnable createShowGalleryRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Each call builds a new Gallery and adapter, replacing any previous ones held in
                // the fields.
                createGallery();

                final DinHunterAndroid dinHunterAndroid = mManagers.getMainActivity();
                if (dinHunterAndroid != null && dinHunterAndroid.getGlViewFrameLayout() != null) {
                    // The view is added while still GONE and becomes visible only after the
                    // adapter is filled and the main UI is hidden.
                    dinHunterAndroid.getGlViewFrameLayout().addView(gallery);

                    galleryAdapter.update();
                    galleryAdapter.notifyDataSetChanged();

                    dinHunterAndroid.SetMainViewUIVisibility(false);

                    gallery.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private void createGallery() {
        gallery = new Gallery(mManagers.getMainActivity());
        gallery.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
        gallery.setSpacing(10);
        // An alpha of 1.0 keeps unselected screenshots at full opacity rather than dimmed.
        gallery.setUnselectedAlpha(1.0f);
        gallery.setVisibility(View.GONE);

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Activity mainActivity = mManagers.getMainActivity();
                if (galleryAdapter.isEmpty()) {
                    return;
                }

                try {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mainActivity,
                                mainActivity.getApplicationContext().getPackageName() + ".screenshots-gallery.provider",
                                (File)galleryAdapter.getItem(position));

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile((File) galleryAdapter.getItem(position));
                    }

                    intent.setDataAndType(uri, "image/*");

                    // The viewer is started only if some activity resolves; the Throwable catch
                    // also covers FileProvider rejecting a file outside its configured paths.
                    if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                        try {
                            mainActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            CrashlyticsManager.logException(e);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    CrashlyticsManager.logException(e);
                }
            }

        });

        galleryAdapter = new ImageAdapter(mManagers.getMainActivity(), new File(getScreenshotsDirectory()));
        gallery.setAdapter(galleryAdapter);
    }

    @SuppressWarnings("deprecation")
    private String getScreenshotsDirectory() {
        // No separator is added here or in createSaveScreenshotThread, so the path separators must
        // come from PHOTOS_DIR and fileName.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + PHOTOS_DIR;
    }

    private Thread createSaveScreenshotThread(final Bitmap bmp, final String fileName) {
        return new Thread() {
            @Override
            public void run() {
                Exception error = null;

                try {
                    String path = getScreenshotsDirectory();
                    String fullname = path + fileName;

                    Log.d(LOG_TAG, String.format("saveGameScreenshot: path: '%s', fileName: '%s'.", path, fileName));

                    boolean exist = true;
                    File dirFile = new File(path);

                    if (!dirFile.exists()) {
                        // exist stays true when the folder already exists and becomes the mkdirs
                        // result otherwise; if creation fails nothing is written and the error is
                        // reported to the user.
                        exist = dirFile.mkdirs();
                    }

                    if (!exist) {
                        Log.e(LOG_TAG, "saveGameScreenshot: Directory not exists and cannot be created!");
                        error = new IOException(path + " cannot be created");
                    } else {
                        // PNG compression is lossless, so the quality value of 100 has no effect
                        // on the output.
                        FileOutputStream out = new FileOutputStream(fullname);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                            out.flush();
                        } finally {
                            // If compress or flush throws, the file is still closed and the error
                            // is reported through the catch blocks.
                            out.close();
                        }

                        Log.d(LOG_TAG, "saveGameScreenshot: flushed and closed file...");
                    }
                } catch (FileNotFoundException e) {
                    error = e;
                    e.printStackTrace();
                    CrashlyticsManager.logException(error);
                } catch (IOException e) {
                    error = e;
                    e.printStackTrace();
                    CrashlyticsManager.logException(error);
                } catch (Exception e) {
                    error = e;
                    e.printStackTrace();
                    CrashlyticsManager.logException(error);
                }

                // The bitmap is recycled on every path, success or failure, so it must not be
                // reused after the thread runs.
                bmp.recycle();

                // Report if failed.
                if (error != null && mManagers != null) {
                    final Exception finalError = error;
                    mManagers.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reportScreenshotMakeFailure(finalError);
                        }
                    });
                }
            }
        };
    }

    private void reportScreenshotMakeFailure(Exception e) {
        if (mManagers == null)
            return;

        final Activity mainActivity = mManagers.getMainActivity();
        if (mainActivity != null) {
            // The localized message is put into the make_screenshot_failed format; a null message
            // is printed as "null" by String.format.
            Toast.makeText(mManagers.getMainActivity(),
                    String.format(
                            mainActivity.getString(R.string.make_screenshot_failed),
                            e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
        }
    }

    //------------------------------------------------------------
    //------------------------------------------------------------
    // DECLARE NATIVE METHODS

    private native void nativeOnGalleryShowFailed();
}
