/*
 * Runs the resource download once per init and mirrors it on screen. init stores the settings and
 * clears all state. checkResources can gate on Wi-Fi first, then starts ResourcesDownloader with
 * sState as its listener. sState's callbacks come from the downloader's threads and move to the
 * main thread through runOnUiThread, where one ProgressDialog per stage shows percentages.
 * sRunning stops overlapping checks and sSucceeded makes later checks no-ops. The game hears
 * downloadSucessfull once, or downloadFailed after a cancel, a refused Wi-Fi prompt or an error
 * dialog.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.telvinix.ResourcesDownloader;
import com.telvinix.apkexpansion.ApkExpansionFiles;

import java.io.File;

/**
 * Brings the game's resources up to date through ResourcesDownloader and shows its progress. The
 * downloader reports on its own threads; everything shown runs on the main thread.
 */
public class ResourcesManager {
	public interface ResourceManagerCallback {
		public void downloadSucessfull();
		public void downloadFailed();
	}

	private static final String RESOURCES_PACK = "resources.pack";
	/**
	 * Request code that lets handleActivityResult recognise the return from the Wi-Fi settings
	 * screen.
	 */
	private static final int WIFI_SETTINGS_REQUEST = 0x5716;

	private static String sDownloadLink;
	private static String sFilesDir;
	private static String sVersionFileName;
	private static boolean sUseExpansionFiles;
	private static boolean sCheckWifi;
	private static String sPublicKey;
	private static Activity sActivity;
	private static ResourceManagerCallback sCallback;

	/**
	 * Set when a check starts and cleared on success, failure or cancel; while set, a second check
	 * is blocked.
	 */
	private static boolean sRunning;
	/**
	 * Once true, checkResources does nothing until init runs again.
	 */
	private static boolean sSucceeded;
	private static ResourcesDownloader sDownloader;
	private static ProgressDialog sProgress;

	public static void init(String downloadLink, String filesDir, String versionFileName, boolean useExpansionFiles,
			boolean checkWifi, String publicKey, Activity activity, ResourceManagerCallback callback) {
		sDownloadLink = downloadLink;
		sFilesDir = filesDir;
		sVersionFileName = versionFileName;
		sUseExpansionFiles = useExpansionFiles;
		sCheckWifi = checkWifi;
		sPublicKey = publicKey;
		sActivity = activity;
		sCallback = callback;
		// Clearing these lets a new init start a fresh check even after an earlier success.
		sRunning = false;
		sSucceeded = false;
		sDownloader = null;
		sProgress = null;
	}

	/** Starts a check; does nothing before init, while one runs or after one succeeded. */
	public static void checkResources() {
		if (sActivity == null || sRunning || sSucceeded) {
			return;
		}
		// Set before the Wi-Fi prompt too, so calls made while the dialog is up don't open a
		// second one.
		sRunning = true;
		if (sCheckWifi && !isWifiConnected()) {
			askForWifi();
			return;
		}
		File filesDir = new File(sFilesDir);
		File versionFile = new File(filesDir, sVersionFileName);
		if (sUseExpansionFiles) {
			ApkExpansionFiles.checkLicense(sActivity, sPublicKey);
			sDownloader = ResourcesDownloader.downloadResources(RESOURCES_PACK, versionFile, filesDir, sDownloadLink, sState, true);
		} else {
			sDownloader = ResourcesDownloader.downloadResources(RESOURCES_PACK, versionFile, filesDir, sDownloadLink, sState);
		}
	}

	/** Back from the Wi-Fi settings: checks again. */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WIFI_SETTINGS_REQUEST && sActivity != null) {
			// Clears the flag the Wi-Fi prompt left set; otherwise checkResources would return at
			// once.
			sRunning = false;
			checkResources();
		}
	}

	private static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network counts, so a mobile-data connection still triggers the prompt.
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	private static void askForWifi() {
		new AlertDialog.Builder(sActivity).setTitle("No Wi-Fi connection")
			.setMessage("The game's resources are downloaded over Wi-Fi. Turn Wi-Fi on?")
			.setCancelable(false)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The return comes back through handleActivityResult, which the activity must
					// forward.
					sActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SETTINGS_REQUEST);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Releases the running flag so that a later checkResources can ask again.
					sRunning = false;
					sCallback.downloadFailed();
				}
			})
			.show();
	}

	/** Shows a new progress dialog for a stage; cancelling it stops the download and fails. */
	private static void showStage(final String title) {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Any earlier stage's dialog is dismissed first, so only one progress dialog is
				// open at a time.
				closeProgress();
				sProgress = new ProgressDialog(sActivity);
				sProgress.setTitle(title);
				sProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				sProgress.setMax(100);
				sProgress.setCancelable(true);
				sProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling, e.g. with the back key, stops the downloader and reports failure
					// at once.
					public void onCancel(DialogInterface dialog) {
						if (sDownloader != null) {
							sDownloader.cancel();
						}
						sRunning = false;
						sCallback.downloadFailed();
					}
				});
				sProgress.show();
			}
		});
	}

	private static void showProgress(final long current, final long max) {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Nothing is shown before the first stage's dialog exists, or when the size is
				// unknown (-1).
				if (sProgress != null && max > 0) {
					// Multiplies in long before dividing: 2,500,000 of 10,000,000 bytes gives 25.
					sProgress.setProgress((int) (current * 100 / max));
				}
			}
		});
	}

	private static void closeProgress() {
		if (sProgress != null) {
			sProgress.dismiss();
			sProgress = null;
		}
	}

	/**
	 * Static final, so it is created with the class, before any check can hand it to the
	 * downloader.
	 */
	private static final ResourcesDownloader.ResourcesDownloadState sState = new ResourcesDownloader.ResourcesDownloadState() {
		public void startDownload(long size) {
			showStage("Downloading");
		}

		public void downloadProgress(long currentProgress, long maxProgress) {
			showProgress(currentProgress, maxProgress);
		}

		public void downloadComplete() {
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					closeProgress();
				}
			});
		}

		public void startChecking(long size) {
			showStage("Checking");
		}

		public void checkingProgress(long currentProgress, long maxProgress) {
			showProgress(currentProgress, maxProgress);
		}

		public void checkingComplete() {
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					closeProgress();
					// Guards against a second completion reporting success twice.
					if (!sSucceeded) {
						sSucceeded = true;
						sRunning = false;
						sCallback.downloadSucessfull();
					}
				}
			});
		}

		public void startUnpacking(long size) {
			showStage("Unpacking");
		}

		public void unpackingProgress(long currentProgress, long maxProgress) {
			showProgress(currentProgress, maxProgress);
		}

		public void onError(final String message) {
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					closeProgress();
					sRunning = false;
					AlertDialog dialog = new AlertDialog.Builder(sActivity).setTitle("Download error")
						.setMessage(message).setPositiveButton("OK", null).create();
					// The game hears of the failure only when the user dismisses the error dialog.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							sCallback.downloadFailed();
						}
					});
					dialog.show();
				}
			});
		}
	};
}
