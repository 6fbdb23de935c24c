/*
 * Supplies a Gallery with views for the image files in one directory. The constructor creates the
 * directory if needed; when it still can't be found, storage is marked not ready and the other
 * fields stay unset. update lists the files and empties a bitmap cache keyed by position, so it
 * must be called whenever the directory changes. With no storage or no file, the adapter reports
 * one item whose view is a centred no-photos message.
 */
package com.bravador.dinhunter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravador.dinhunterhd.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.WeakHashMap;

public class ImageAdapter extends BaseAdapter {

	private static final String TAG = "ImageAdapter"; 
	/** The parent context */
	private Context context;
	private File path;
	private File [] files;
	/**
	 * Weak map: entries can be dropped by the garbage collector, after which the file is simply
	 * decoded again.
	 */
	private WeakHashMap<Integer, Bitmap> bitmapsCache;
	private BitmapFactory.Options bitmapOptions;
	private boolean storageReady = true;

	public ImageAdapter(Context c, File path) {
		if (!path.exists())
			path.mkdirs();
		
		if (!path.exists()) {
			Log.d(TAG, "Unable to access photos directory");
			storageReady = false;
		}
		else {
			context = c;
			this.path = path;
			bitmapsCache = new WeakHashMap<Integer, Bitmap>();
			bitmapOptions = new BitmapFactory.Options();
			// Asks the decoder for a subsampled, smaller image to limit the memory each cached
			// bitmap takes.
			bitmapOptions.inSampleSize = 3;
			update();
		}
	}  
	
	public void update() {
		if (storageReady) {
			files = path.listFiles();
			bitmapsCache.clear();
		}
	}
	
	@Override
	public boolean isEmpty() {
		if (!storageReady || files.length == 0)
			return true;
		else
			return false;
	}
	@Override
	public int getCount() {
		// Returns 1 for an empty directory so the gallery shows the placeholder message, while
		// isEmpty still reports true.
		if (!storageReady)
			return 0;
		else if (files.length == 0)
			return 1;
		else
			return files.length;
	}

	@Override
	public Object getItem(int position) {
		// Only real files are items; when the placeholder row is shown, even position 0 throws.
		if (position >= 0 && position < files.length)
			return files[position];
		else
			throw new IndexOutOfBoundsException ("Invalid file index (" + position + ")");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		View frame;
		
		if (!storageReady || files.length == 0) {
			TextView noFilesMsg = new TextView(context);
			Gallery.LayoutParams pms = new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,	ViewGroup.LayoutParams.FILL_PARENT);
			noFilesMsg.setLayoutParams(pms);
			noFilesMsg.setText(context.getResources().getString(R.string.noPhotos));
			noFilesMsg.setTextSize(50);
			noFilesMsg.setGravity(Gravity.CENTER);
			noFilesMsg.setClickable(false);
			frame = noFilesMsg;
		}

		else {
			// Only an ImageView can be reused; a recycled placeholder or error TextView is
			// replaced by a new ImageView.
			if (!(convertView instanceof ImageView)) {  // if it's not a recycled image, initialize some attributes
				imageView = new ImageView(context);
				imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				imageView.setPadding(8, 8, 8, 8);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else {
				convertView.destroyDrawingCache();
				imageView = (ImageView) convertView;
			}
		
			// A cache hit skips decoding; the key is the position, which stays valid only until
			// the next update.
			if (bitmapsCache.containsKey(position))
				imageView.setImageBitmap(bitmapsCache.get(position));
			else {
				try {
					FileInputStream in = new FileInputStream(files[position]);
					Bitmap bm = BitmapFactory.decodeStream(in, null, bitmapOptions);
					in.close();
					bitmapsCache.put(position, bm);
					imageView.setImageBitmap(bm);
				} catch (Exception e) {
					e.printStackTrace();
					TextView error = new TextView(context);
					error.setText(context.getResources().getString(R.string.error));
					// When reading or decoding throws, a plain error TextView is returned instead
					// and nothing is cached.
					return error;
				}
			}
			
			frame = imageView;
		}
		
		return frame;
	}
}
