/*
 * Callbacks the download engine invokes on a task's registered listener, one per lifecycle event:
 * start, progress, pause, resume, cancel, success, failure and retry.
 */
package com.ralsadex.fota.downloadengine;

public interface DownloadListener {
    public void onDownloadStart(DownloadTask downloadTask);
    public void onDownloadUpdated(DownloadTask downloadTask);
    public void onDownloadPaused(DownloadTask downloadTask);
    public void onDownloadResumed(DownloadTask downloadTask);
    public void onDownloadCanceled(DownloadTask downloadTask);
    public void onDownloadSuccessed(DownloadTask downloadTask);
    public void onDownloadFailed(DownloadTask downloadTask);
    public void onDownloadRetry(DownloadTask downloadTask);
}
