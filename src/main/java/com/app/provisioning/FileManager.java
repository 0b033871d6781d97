/*
 * Saves and reloads two private files in the app's internal storage: a text file written by
 * storeData and read back as a String by getFileData, and a binary file written by storeProvData
 * and read back as bytes by getFileDataProv. Writes open files through MainActivity.conProv, while
 * reads and the exists/delete checks use the Context given to the constructor, so both must point
 * at the same app storage for a read to see a write. Every method logs and absorbs its exceptions
 * rather than throwing.
 */
package com.app.provisioning;

import android.content.Context;
import android.util.Log;

import com.app.zahinTel.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class FileManager {
	/**
	 * Name of the text file used by storeData and getFileData.
	 */
	String appFile = "appfile.txt";
	FileOutputStream fos = null;
	FileInputStream fin = null;
	Context context;

	/**
	 * Name of the binary file used by storeProvData and getFileDataProv.
	 */
	String lastinfo = "lastInfo.txt";
	FileOutputStream fos1 = null;
	static String myProvAddData;

	public FileManager(Context con) {
		context = con;
	}

	public void storeData(String data) {
		try {
			Log.d("ng", "Storing data");

			fos = MainActivity.conProv.openFileOutput(appFile,
					Context.MODE_PRIVATE);

			fos.write(data.getBytes());

			fos.close();
		} catch (Exception e) {
			Log.e("ng", "Exception:" + Log.getStackTraceString(e));
		}

	}

	/**
	 * Writes the first length bytes of info. If the write fails, the file is deleted, so a later
	 * getFileDataProv finds no file and returns null instead of partial data.
	 */
	public void storeProvData(byte[] info, int length) {
		try {
			Log.d("ng", "Storing prov data");

			fos1 = MainActivity.conProv.openFileOutput(lastinfo,
					Context.MODE_PRIVATE);

			fos1.write(info, 0, length);

			fos1.close();
		} catch (Exception e) {

			isFileDelete(lastinfo);
			Log.e("ng", "Exception:" + Log.getStackTraceString(e));
		}

	}

	/**
	 * Uses a single read of at most 4096 bytes, so longer content is cut off. A missing file or
	 * any error leaves read at 0 and yields an empty string.
	 */
	public String getFileData() {
		byte[] buf = new byte[4096];
		int read = 0;
		try {

			Log.d("ng", "File Location is " + context.getFilesDir());

			File dirFiles = context.getFilesDir();
			for (String strFile : dirFiles.list()) {

				Log.d("ng", "File is " + strFile);

			}
			fin = context.openFileInput(appFile);
			// read returns -1 on an empty file; clamping to 0 keeps the String constructor from
			// failing.
			read = Math.max(fin.read(buf), 0);
			fin.close();
		} catch (Exception e) {
			Log.e("ng", "Exception:" + Log.getStackTraceString(e));

		}
		return new String(buf, 0, read);
	}

	public byte[] getFileDataProv() {
		byte[] buf = new byte[8192];
		try {

			Log.d("ng", "File Location is " + context.getFilesDir());

			File dirFiles = context.getFilesDir();
			for (String strFile : dirFiles.list()) {

				Log.d("ng", "File is new " + strFile);

			}
			fin = context.openFileInput(lastinfo);
			// Trims the buffer to the bytes actually read, so an empty file gives a zero-length
			// array. A missing file or error gives null instead.
			buf = Arrays.copyOf(buf, Math.max(fin.read(buf), 0));
			fin.close();
		} catch (Exception e) {
			Log.e("ng", "Exception:" + Log.getStackTraceString(e));
			buf = null;
		}
		return buf;
	}

	public boolean isFileExists(String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		return file.exists();
	}

	/**
	 * Returns true when the file is already absent, so callers treat "nothing to delete" as
	 * success.
	 */
	public boolean isFileDelete(String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		if (file.exists()) {
			return file.delete();
		}
		return true;
	}

}
