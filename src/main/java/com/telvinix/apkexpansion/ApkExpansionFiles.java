/*
 * Holds one licence check's outcome in static fields guarded by the class lock. checkLicense
 * resets the result and starts the check. The answer arrives through the LicenseChecker callback,
 * which stores either the URLs and file names or the refusal reason. setCallback must come after
 * checkLicense, because checkLicense clears the callback; the callback then hears the outcome from
 * whichever of the two comes last. The file helpers work inside the obb folder of the activity
 * passed to checkLicense.
 */
package com.telvinix.apkexpansion;

import android.app.Activity;
import android.os.Environment;

import com.android.vending.licensing.LicenseChecker;

import java.io.File;

/**
 * The expansion files (obb) that Google Play hands out with a licensed app. The licence check
 * answers with their URLs and file names; the callback hears how the check ended.
 */
public class ApkExpansionFiles {
	/**
	 * The values sResult takes: still running, answered with files, or refused with sErrorCode.
	 */
	private static final int CHECK_RUNNING = 0;
	private static final int CHECK_ALLOWED = 1;
	private static final int CHECK_REFUSED = -1;

	private static Activity sActivity;
	private static int sResult = CHECK_RUNNING;
	private static int sErrorCode;
	private static ApkExpansionFilesCallback sCallback;
	/**
	 * These stay empty until an allowing answer arrives, so the count is 0 and index lookups fail
	 * before then.
	 */
	private static String[] sUrls = new String[0];
	private static String[] sFileNames = new String[0];

	public static synchronized void checkLicense(Activity activity, String publicKey) {
		sActivity = activity;
		sResult = CHECK_RUNNING;
		sCallback = null;
		new LicenseChecker(activity, publicKey).checkAccess(new LicenseChecker.Callback() {
			@Override
			public void allow(String[] expansionUrls, String[] expansionFileNames) {
				// The answer takes the class lock so that readers never see the new URLs without
				// the new names and result.
				synchronized (ApkExpansionFiles.class) {
					sUrls = expansionUrls;
					sFileNames = expansionFileNames;
					sResult = CHECK_ALLOWED;
					tellCallback();
				}
			}

			@Override
			public void dontAllow(int reason) {
				synchronized (ApkExpansionFiles.class) {
					sErrorCode = reason;
					sResult = CHECK_REFUSED;
					tellCallback();
				}
			}
		});
	}

	/**
	 * The caller holds the class lock. Nothing is said while the check is still running or when no
	 * callback is set.
	 */
	private static void tellCallback() {
		if (sCallback != null && sResult == CHECK_ALLOWED) {
			sCallback.onSuccess();
		} else if (sCallback != null && sResult == CHECK_REFUSED) {
			sCallback.onError(sErrorCode);
		}
	}

	/** The app's obb folder on external storage. */
	public static String getExpansionFilesDir() {
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + sActivity.getPackageName()).getPath();
	}

	public static synchronized int checkSuccessed() {
		// Gives 1 only after an allowing answer; running and refused both give 0.
		return sResult == CHECK_ALLOWED ? 1 : 0;
	}

	/** Told at once when the check has already ended. */
	public static synchronized void setCallback(ApkExpansionFilesCallback callback) {
		sCallback = callback;
		tellCallback();
	}

	public static synchronized int getExpansionFilesCount() {
		return sUrls.length;
	}

	public static synchronized String getExpansionURL(int index) {
		return sUrls[index];
	}

	public static synchronized String getExpansionFileName(int index) {
		return sFileNames[index];
	}

	/** Deletes the older versions of this expansion file: same kind (main, patch), other name. */
	public static void deleteOldVersion(String fileName) {
		// Takes the prefix through the first dot: "main.12.com.example.obb" gives "main.", so
		// every other "main." file is deleted and "patch." files stay.
		String kind = fileName.substring(0, fileName.indexOf('.') + 1);
		File[] files = new File(getExpansionFilesDir()).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(kind) && !files[i].getName().equals(fileName)) {
				files[i].delete();
			}
		}
	}

	/** Deletes the expansion files kept on the file system, so that they are fetched anew. */
	public static void deleteResourcesOnFileSystem() {
		File[] files = new File(getExpansionFilesDir()).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/** The main expansion file, or null when the answer names none or it is not there. */
	public static synchronized File getMajorExpansionFile() {
		// Names come from the last allowing answer; a "main." name whose file is not yet on disk
		// is skipped.
		for (String name : sFileNames) {
			File file = new File(getExpansionFilesDir(), name);
			if (name.startsWith("main.") && file.exists()) {
				return file;
			}
		}
		return null;
	}
}
