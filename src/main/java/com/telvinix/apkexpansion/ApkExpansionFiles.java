package com.telvinix.apkexpansion;

import android.app.Activity;

import java.io.File;

// SKELETON: to be written for real (issue 6)
public class ApkExpansionFiles {
	public static void checkLicense(Activity activity, String publicKey) { throw new UnsupportedOperationException("TODO"); }
	public static String getExpansionFilesDir() { throw new UnsupportedOperationException("TODO"); }
	public static int checkSuccessed() { throw new UnsupportedOperationException("TODO"); }
	public static void setCallback(ApkExpansionFilesCallback callback) { throw new UnsupportedOperationException("TODO"); }
	public static int getExpansionFilesCount() { throw new UnsupportedOperationException("TODO"); }
	public static String getExpansionURL(int index) { throw new UnsupportedOperationException("TODO"); }
	public static String getExpansionFileName(int index) { throw new UnsupportedOperationException("TODO"); }
	public static void deleteOldVersion(String fileName) { throw new UnsupportedOperationException("TODO"); }
	public static void deleteResourcesOnFileSystem() { throw new UnsupportedOperationException("TODO"); }
	public static File getMajorExpansionFile() { throw new UnsupportedOperationException("TODO"); }
}
