package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Intent;

// SKELETON: to be written for real (issue 6)
public class ResourcesManager {
	public interface ResourceManagerCallback {
		public void downloadSucessfull();
		public void downloadFailed();
	}

	public static void init(String downloadLink, String filesDir, String versionFileName, boolean useExpansionFiles,
			boolean checkWifi, String publicKey, Activity activity, ResourceManagerCallback callback) {
		throw new UnsupportedOperationException("TODO");
	}

	public static void checkResources() {
		throw new UnsupportedOperationException("TODO");
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		throw new UnsupportedOperationException("TODO");
	}
}
