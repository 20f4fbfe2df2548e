/*
 * Listener for the expansion licence check: either success, or the refusal reason code.
 */
package com.telvinix.apkexpansion;

/**
 * Told how the licence check for the expansion files ended.
 */
public interface ApkExpansionFilesCallback {
	public void onSuccess();
	public void onError(int error_code);
}
