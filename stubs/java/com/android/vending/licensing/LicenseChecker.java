// Stand-in for Google Play's licence service, in process. It always refuses: every check answers
// dontAllow(NOT_LICENSED), so nothing behind a licence check runs here. A real answer that allows
// would carry the expansion files' URLs and file names, as allow() shows.
package com.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
	public static final int NOT_LICENSED = 0x0231;

	public interface Callback {
		public void allow(String[] expansionUrls, String[] expansionFileNames);
		public void dontAllow(int reason);
	}

	private final String mPackageName;

	public LicenseChecker(Context context, String publicKey) {
		mPackageName = context.getPackageName();
	}

	public void checkAccess(Callback callback) {
		Log.i("LicenseChecker", "licence check for " + mPackageName + ": not licensed");
		// Refuses at once and ignores publicKey; the real checker asks Google Play's licensing
		// service.
		callback.dontAllow(NOT_LICENSED);
	}
}
