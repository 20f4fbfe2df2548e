/*
 * Downloads one URL into a file on a background thread and reports each stage to a DownloadState.
 * The static startDownload picks the target path, starts the thread and returns the handle at
 * once. The thread runs fetch and then reports either downloadError or downloadComplete. The only
 * state shared with the caller's thread is the volatile cancelled flag: cancel sets it, and the
 * copy loop reads it before every read. All DownloadState calls arrive on the download thread, not
 * on the caller's.
 */
package com.telvinix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One file fetched over HTTP on its own thread. The state is told startDownload(size), then
 * downloadProgress, then downloadComplete; an HTTP or I/O failure gives downloadError instead.
 * A cancelled download stops writing and still ends in downloadComplete.
 */
public class FileDownload {
	public interface DownloadState {
		public void startDownload(long size);
		public void downloadProgress(long currentProgress, long maxProgress);
		public void downloadError(String message);
		public void downloadComplete();
	}

	private final URL url;
	private final File target;
	private final DownloadState state;
	private final boolean resume;
	private volatile boolean cancelled;

	private FileDownload(URL url, File target, DownloadState state, boolean resume) {
		this.url = url;
		this.target = target;
		this.state = state;
		this.resume = resume;
	}

	/**
	 * Writes into dir under the URL's last segment. With resume, a partial file there is completed
	 * with the rest. Without it, the file is fetched whole under that name with its last character
	 * replaced by "_", so that the copy in use stays until the caller has checked the new one and
	 * renames it (ResourcesDownloader does so with the version list).
	 */
	public static FileDownload startDownload(String url, File dir, DownloadState state, boolean resume) throws IOException {
		String name = new URL(url).getPath();
		name = name.substring(name.lastIndexOf('/') + 1);
		if (!resume && name.length() > 0) {
			name = name.substring(0, name.length() - 1) + "_";
		}
		return startDownload(url, dir, state, resume, new File(dir, name).getPath());
	}

	public static FileDownload startDownload(String url, File dir, DownloadState state, boolean resume, String targetPath) throws IOException {
		dir.mkdirs();
		final FileDownload download = new FileDownload(new URL(url), new File(targetPath), state, resume);
		// fetch runs on this thread; an IOException reports its message and skips
		// downloadComplete.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download.fetch();
				} catch (IOException e) {
					download.state.downloadError(e.getMessage());
					return;
				}
				download.state.downloadComplete();
			}
		}, "FileDownload").start();
		return download;
	}

	public void cancel() {
		cancelled = true;
	}

	private void fetch() throws IOException {
		// Bytes already on disk, counted only when resuming, so a fresh download starts from zero.
		long have = resume && target.exists() ? target.length() : 0;
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (have > 0) {
				// Asks for the bytes from offset have onward, e.g. "bytes=4000-".
				connection.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = connection.getResponseCode();
			if (code == 416 && have > 0) {
				// The partial file is no shorter than the server's: fetch it whole again.
				target.delete();
				// The retry has have 0, so it sends no Range header. A second 416 then falls
				// through to the HTTP error below instead of recursing again.
				fetch();
				return;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			// A server that ignores Range answers 200 with the whole file, so done restarts at 0
			// and the file is overwritten rather than appended to.
			long done = code == HttpURLConnection.HTTP_PARTIAL ? have : 0;
			long length = connection.getContentLengthLong();
			// A 206 body's length is only the remainder: 4000 bytes on disk and 6000 sent give
			// 10000. An unknown length is passed on as -1.
			long size = length < 0 ? -1 : done + length;
			state.startDownload(size);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// The flag is read before each read, so a cancel takes effect within one 8 KB
				// buffer.
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					state.downloadProgress(done, size);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
