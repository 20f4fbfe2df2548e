package com.telvinix;

import java.io.File;
import java.io.IOException;

// SKELETON: to be written for real (issue 6)
public class FileDownload {
	public interface DownloadState {
		public void startDownload(long size);
		public void downloadProgress(long currentProgress, long maxProgress);
		public void downloadError(String message);
		public void downloadComplete();
	}

	public static FileDownload startDownload(String url, File dir, DownloadState state, boolean resume) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public static FileDownload startDownload(String url, File dir, DownloadState state, boolean resume, String targetPath) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public void cancel() {
		throw new UnsupportedOperationException("TODO");
	}
}
