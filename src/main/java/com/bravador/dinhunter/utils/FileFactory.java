/*
 * Moves game data left in a hidden directory on external storage into the app's internal files
 * directory. startProcess does the work on a new thread. If the directory exists, it records it in
 * localPath and canonicalPath, then copies the data file into getFilesDir(). Each copied source is
 * deleted, and finally the directory itself. copyAssets reads those two fields, so it relies on
 * startProcess having set them first.
 */
package com.bravador.dinhunter.utils;

import android.os.Environment;
import android.util.Log;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileFactory implements Constants {
	private static String TAG = "FileFactory";
	String canonicalPath = null;
	File localPath = null;

	private DinHunterAndroid dinHunterInstance;
	
	public FileFactory() {
		dinHunterInstance = DinHunterAndroid.getInstance();
	}
	
	public void startProcess() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run()
			{
				File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".dinhunter");
		
				// Nothing happens when the directory is absent or is a plain file.
				if (path.exists() && path.isDirectory()) {
					// Remember the old data directory on external storage
					try {
						localPath = path;
						canonicalPath = path.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Rather that listing files, just set the one we need
					List<String> listFiles = new ArrayList<String>();
					listFiles.add("CarnivoresData.dt");
									
					File dest = dinHunterInstance.getFilesDir();
					copyAssets(listFiles, dest);
					
					// File.delete removes a directory only when it is empty, so this succeeds only
					// if every file in it was removed.
					if (localPath.delete()) {
						Log.d(TAG, canonicalPath + " has been deleted");
					}
					else {
						Log.d(TAG, "unable to delete " + canonicalPath);
					}
				}
			}});
		
		t.start();
	}
	
	private void copyAssets(List <String> from, File destination) {

		for (String fileName : from) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(canonicalPath + "/" + fileName);
				out = new FileOutputStream(destination + "/" + fileName);
	
				copyFile(in, out);
				
				in.close();
				
				out.flush();
				out.close();
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				// The old file stays where it is when its copy failed
				continue;
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
					Log.e(TAG, "unable to close " + fileName);
				}
			}
			
			// The source is deleted only after a copy that did not throw, and only if the
			// directory is writable.
			if (localPath.canWrite()) {
				File tempPath = new File(localPath, fileName);
				if (tempPath.delete()) {
					Log.d(TAG, canonicalPath + "/" + fileName + " has been deleted");
				}
				else {
					Log.d(TAG, "unable to delete " + canonicalPath + "/" + fileName);
				}
			}
		}
	}
	
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1 at end of stream; the caller flushes
		// and closes the streams.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}
	
}
