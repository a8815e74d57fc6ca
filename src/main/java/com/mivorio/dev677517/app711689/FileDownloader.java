/*
 * An IntentService that downloads the URI in each queued intent to a file, one request at a time
 * on its worker thread, and reports each stage as a local broadcast carrying the request's extras.
 * onHandleIntent reads the extras, downloadFile resolves the target file, holds a Wi-Fi lock and
 * runs HttpDownloader.download with a ProgressReporter as callback. CANCEL intents are matched in
 * onStartCommand on the main thread against currentUri and currentTimestamp, and they set the
 * volatile cancelled flags that the worker reads. onCreate sets broadcastManager, which every
 * broadcast depends on.
 */
package com.mivorio.dev677517.app711689;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set by a matching cancel or onDestroy and cleared at the start of each download intent; read
	 * after downloadFile returns to choose the CANCELLED broadcast.
	 */
	private volatile boolean cancelled;
	/**
	 * URI and timestamp of the latest download intent, written on the worker thread and compared
	 * on the main thread by onStartCommand; a timestamp of 0 means none was given.
	 */
	private volatile String currentUri;
	private volatile long currentTimestamp;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download, so a cancel sets the flag of the latest reporter only; null
	 * before the first download.
	 */
	ProgressReporter progressReporter;

	/**
	 * Stores the total size from HttpDownloader, turns progress into PROGRESS broadcasts and
	 * reports the cancelled flag back to the downloader.
	 */
	final class ProgressReporter implements HttpDownloader.DownloadCallback {
		private String fromUri;
		private Intent sourceIntent;
		private long totalBytes;
		/**
		 * Written on the main thread and read on the worker thread, hence volatile.
		 */
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// Buffer is 5% of the total but at least 2097152 bytes: 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 gives 500,000, so the minimum applies, as it does while
			// totalBytes is still 0.
			double percent = 0.05;
			//noinspection MagicNumber
			final int minSize = 2097152;
			double size = totalBytes * percent;
			//noinspection MagicNumber
			return Math.max((int) size, minSize);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// After a cancel no further progress is broadcast.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			return cancelled;
		}

		@Override
		public final boolean isCancelled() {
			return cancelled;
		}
	}

	public FileDownloader() {
		// The name labels the service's worker thread.
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Each broadcast helper first copies the request's extras, so receivers can tie it to their
	 * request, then adds its own extras, which replace copied ones with the same key.
	 */
	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev677517.app711689.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev677517.app711689.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev677517.app711689.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev677517.app711689.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev677517.app711689.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the target file when downloaded, or when it exists and overwrite is false; returns
	 * null for a null argument or after an IOException, which has already sent ERROR.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
	                          boolean overwrite, Intent sourceIntent) {

		File toFile;
		File result = null;

		if (fromUri != null && toPath != null) {

			toFile = new File(toPath);

			// For a directory the file name is guessed from the URI, e.g. a URI ending in
			// /docs/report.pdf gives report.pdf inside that directory.
			if (toFile.isDirectory()) {
				String toFilename = URLUtil.guessFileName(fromUri, null, null);
				if (toFilename != null) {
					toFile = new File(toFile, toFilename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			if (overwrite || !toFile.exists()) {

				WifiManager wifiManager  = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Without reference counting, the single release in finally undoes the
						// acquire.
						wifiLock.setReferenceCounted(false);
						try {
							// If acquire throws UnsupportedOperationException, the download still
							// runs, without the lock.
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					// Download
					broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);
					// A new reporter per download starts uncancelled and gets its own copy of the
					// request intent.
					progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
					HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);

					// Set whenever download returns without an IOException; onHandleIntent checks
					// cancelled before it reports DOWNLOADED.
					result = toFile;

				} catch (IOException e) {
					e.printStackTrace();
					// Only IOException is turned into an ERROR broadcast; other exceptions
					// propagate after the lock is released.
					broadcastError(fromUri, e.getMessage(), sourceIntent);
				} finally {
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}

			} else {
				result = toFile;
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcasts can rely on this.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops progress reports of a download still running when the service is destroyed.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL request was handled in onStartCommand; a new download starts uncancelled.
		if ("com.mivorio.dev677517.app711689.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		cancelled = false;

		// A missing timestamp reads as 0, which disables the age check in onStartCommand.
		currentUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
		currentTimestamp = intent.getLongExtra("com.mivorio.dev677517.app711689.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra
				("com.mivorio.dev677517.app711689.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite is true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.OVERWRITE", true);

		if (currentUri != null && toPath != null) {
			File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel wins even if a file was returned; a null file without a cancel means ERROR
			// was already sent.
			if (cancelled) {
				broadcastCancelled(currentUri, intent);
			} else if (file != null) {
				broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
			}
		} else {
			// currentUri may be null in this ERROR broadcast.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev677517.app711689.FileDownloader.action.CANCEL")) {
					String cancelUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
					long cancelTimestamp = intent.getLongExtra("com.mivorio.dev677517.app711689.extra.TIMESTAMP", 0);
					// A cancel request older than the current download is ignored
					boolean notOlder = true;
					// Compared only when both are set: a cancel stamped 1000 against a download
					// stamped 1500 is ignored, one stamped 1500 or later applies.
					if (cancelTimestamp != 0 && currentTimestamp != 0) {
						notOlder = cancelTimestamp >= currentTimestamp;
					}
					// A null cancelUri cancels whatever is running, an empty one cancels nothing,
					// otherwise the URI must match the current one.
					// The download then reports CANCELLED once, when it ends; the service goes on
					// with the downloads queued after it.
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri) && notOlder)) {
						cancelled = true;
						if (progressReporter != null) {
							progressReporter.cancelled = true;
						}
					}
				}
			}
		}
		// CANCEL intents are still queued; onHandleIntent drops them when they reach the worker.
		return super.onStartCommand(intent, flags, startId);
	}
}
