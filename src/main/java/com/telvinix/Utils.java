/*
 * Static helpers over Android's Context: copying assets to disk, reading string resources and
 * manifest meta-data, and unpacking a zip into a folder. Both file writers go through copy, which
 * replaces any existing file.
 */
package com.telvinix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {
	/**
	 * Holds only static methods.
	 */
	private Utils() {
	}

	/**
	 * Copies the asset file name into dir under the same name, replacing what is there.
	 */
	public static void unpackAssetsFile(String name, Context context, File dir) throws IOException {
		dir.mkdirs();
		InputStream in = context.getAssets().open(name);
		try {
			copy(in, new File(dir, name));
		} finally {
			in.close();
		}
	}

	/**
	 * The app's string resource of that name, or null when there is none.
	 */
	public static String getStringResource(Context context, String name) {
		// getIdentifier gives 0 for an unknown name, which becomes the null result.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	/**
	 * The application's manifest meta-data value under key, or null when it is absent.
	 */
	public static String getManifestStringValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData == null ? null : metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Unpacks the archive at zipPath into dirTo. The installed version list versionFileName in
	 * dirTo belongs to the downloader, so an entry of that name is left out. An entry that would
	 * land outside dirTo is refused with an IOException.
	 */
	public static void unpackSingleFile(String zipPath, String dirTo, String versionFileName) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Every entry, directory or not, is mapped to its destination through
				// ResourcesDownloader.entryFile first.
				File target = ResourcesDownloader.entryFile(dirTo, entry.getName());
				// Directory entries only create folders. For files, the whole entry name is
				// compared with versionFileName, so only a top-level entry of that name is
				// skipped; "sub/" plus that name is still written.
				if (entry.isDirectory()) {
					target.mkdirs();
				} else if (!entry.getName().equals(versionFileName)) {
					// Archives need not list a directory entry before its files, so each file's
					// parent folder is created here.
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					try {
						copy(in, target);
					} finally {
						in.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		// FileOutputStream without append truncates an existing file, which is how both unpackers
		// replace old copies.
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}
}
