/*
 * Callback interface that is told when a download task's status changes.
 */
package com.ralsadex.fota.downloadengine;

public interface DownloadObserver {

	void onDownloadTaskStatusChanged(DownloadTask task);

}
