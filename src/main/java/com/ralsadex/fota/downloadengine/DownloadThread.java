/*
 * Downloads a task over HTTP into the file returned by FotaUtil.updateZip(), resuming from the
 * task's current byte count with a Range request. It picks one URL at random from every pairing of
 * server and file in the task's download info, writes the response through a RandomAccessFile, and
 * reports start, progress, pause, resume, cancel, success or failure to the engine. Other threads
 * steer it with pauseDownload, resumeDownload and cancelDownload. These set volatile flags that
 * the read loop checks between reads; a pause parks the thread in wait() on this object until a
 * resume or cancel calls notify().
 */
package com.ralsadex.fota.downloadengine;

import android.os.Process;

import com.ralsadex.fota.misc.DownloadInfo;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 * Used to download url link and save to file
 *
 */

public class DownloadThread implements Runnable {

	/**
	 * Progress is published only once more than this many bytes (100 KiB) have arrived since the
	 * last report, which limits engine callbacks.
	 */
	private static final long REFRESH_INTEVAL_SIZE = 1024 * 100;

	private DownloadTask mTask;
	private DownloadEngine mEngine;

	private volatile boolean mStopNow;
	private volatile boolean mPauseNow;

	private int mRetryTimes;

	DownloadThread(DownloadEngine engine, DownloadTask task) {
		mEngine = engine;
		mTask = task;
		mRetryTimes = 0;
	}

	/**
	 * Only sets the flag, so the run loop pauses after its current read returns.
	 */
	void pauseDownload() {
		if (!mPauseNow) {
			mPauseNow = true;
		}
	}

	/**
	 * The flag is cleared before notify, and the run loop rechecks it inside the same lock, so a
	 * resume that lands just before wait() is not lost.
	 */
	void resumeDownload() {
		if (mPauseNow) {
			mPauseNow = false;
			synchronized (this) {
				notify();
			}
		}

	}

	/**
	 * Calls resume so that a thread parked in wait() wakes, sees the stop flag and leaves the loop
	 * to report a cancel.
	 */
	void cancelDownload() {
		mStopNow = true;
		resumeDownload();
	}

	@Override
	public void run() {
		FotaLog.v("run() ");
		InputStream is = null;
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			mTask.mAlive = true;
			// file
			raf = buildDownloadFile();

			// connection
			conn = initConnection();
			conn.connect();

			// check response code
			int responseCode = conn.getResponseCode();
			FotaLog.v("run() responseCode: " + responseCode);
			
			// HTTP_OK deliberately falls through, so both success codes record the total size and
			// report the start.
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				// a server that ignores the range sends the whole file, so it is written from byte 0
				mTask.setCurrentBytes(0);
				raf.seek(0);
			case HttpURLConnection.HTTP_PARTIAL:
				// A total already known from an earlier run is kept.
				if (mTask.getTotalBytes() == 0) {
					mTask.setTotalBytes(conn.getContentLength());
				}
				mEngine.onDownloadStarted(mTask);
				break;
			// Server errors 500 and 503 are reported as a pause with reason 2 rather than a
			// failure.
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
			case HttpURLConnection.HTTP_UNAVAILABLE:
				mTask.setPausedReason(2);
				mEngine.onDownloadPaused(mTask);
				return;
			default:
				mEngine.onDownloadFailed(mTask);
				return;
			}

			// get InputStream
			is = conn.getInputStream();

			// save data to local file
			byte[] buffer = new byte[8192];
			// dSize tracks the absolute file position, and achieveSize is its value at the last
			// progress report.
			long dSize = mTask.getCurrentBytes();
			int count = 0;
			long prevTime = System.currentTimeMillis();
			long achieveSize = dSize;
			while (!mStopNow && (count = is.read(buffer)) != -1) {
				// This is a loop because wait() can return while the flag is still set, for
				// example after an interrupt.
				while (mPauseNow) {
					mEngine.onDownloadPaused(mTask);
					try {
						synchronized (this) {
							FotaLog.v("wait() ");
							// a resume that came before this point has already cleared the flag
							if (mPauseNow) {
								wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						FotaLog.v("onResumeDownload InterruptedException ");
						mEngine.onDownloadResumed(mTask);
					}
					// a cancel wakes the thread too, and that is no resume
					if (!mPauseNow && !mStopNow) {
						mEngine.onDownloadResumed(mTask);
					}
				}
				// The chunk read before a pause is written once the thread wakes, even after a
				// cancel.
				raf.write(buffer, 0, count);
				dSize += count;
				long tempSize = dSize - achieveSize;
				if (tempSize > REFRESH_INTEVAL_SIZE) {
					// at least 1 ms so a very fast read cannot divide by zero
					long tempTime = Math.max(1, System.currentTimeMillis() - prevTime);
					// For example, 102,500 bytes in 500 ms gives 1000 * 102500 / 500 = 205,000
					// bytes per second.
					long speed = 1000 * tempSize / tempTime;
					achieveSize = dSize;
					prevTime = System.currentTimeMillis();
					mTask.setCurrentBytes(dSize);
					mTask.setDownloadSpeed(speed);
					mEngine.onDownloading(mTask);
				}
			}
			// Saves the final position so a later run can resume from it through the Range header.
			mTask.setCurrentBytes(dSize);

			if (mStopNow) {
				mEngine.onDownloadCanceled(mTask);
			} else {
				mEngine.onDownloadSuccessed(mTask);
				mTask.mAlive = false;
			}
		} catch (IOException e) {
			FotaLog.v("run() e :" + e.getMessage());
			mTask.mAlive = false;
			e.printStackTrace();
			// An I/O error is reported as a pause with reason 1 while the retry counter is at most
			// 5.
			if (mRetryTimes > 5) {
				mEngine.onDownloadFailed(mTask);
			} else {
				mTask.setPausedReason(1);
				mEngine.onDownloadPaused(mTask);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Mode "rw" does not truncate, so bytes from an earlier run are kept and writing continues at
	 * the saved offset.
	 */
	private RandomAccessFile buildDownloadFile() throws IOException {
		File file = FotaUtil.updateZip();

		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		if (mTask.getCurrentBytes() != 0) {
			raf.seek(mTask.getCurrentBytes());
		}
		return raf;
	}

	private HttpURLConnection initConnection() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(randomUrl())
				.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		// Redirects are not followed, so a 3xx response reaches the failure branch.
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(true);
		if (mTask.getCurrentBytes() != 0) {
			// With 1000 bytes already saved, the header is "bytes=1000-", which asks for
			// everything from that offset onward.
			conn.setRequestProperty("Range", "bytes=" + mTask.getCurrentBytes()
					+ "-");
		}
		return conn;
	}

	/**
	 * Each run makes a fresh uniform choice, so a later attempt may use another server.
	 */
	private String randomUrl() {
		List<String> urls = calculateUrl();
		Random r = new Random();
		String url = urls.get(r.nextInt(urls.size()));
		FotaLog.v("random url :" + url);
		return url;
	}

	/**
	 * Builds every server and file pairing: 2 servers and 3 files give 6 URLs.
	 */
	private List<String> calculateUrl() {
		DownloadInfo info = mTask.getDownloadInfo();
		ArrayList<String> urls = new ArrayList<String>();

		for (String server : info.mServers) {
			for (DownloadInfo.FileInfo fileInfo : info.mFiles) {
				String u = null;
				if (server.startsWith("http")) {
					u = server + fileInfo.mUrl;
				} else {
					u = "http://" + server + fileInfo.mUrl;
				}
				urls.add(u);
				FotaLog.v(u);
			}
		}
		return urls;
	}
}
