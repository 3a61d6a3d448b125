package com.ralsadex.fota.downloadengine;

/**
 * Runs the DownloadThread of one task on a thread of its own and passes pause, resume and cancel
 * on to it. A thread that has ended, as after a network pause, is started again on resume and
 * goes on from the bytes already saved.
 */
public class TaskController {
    private final DownloadEngine mEngine;
    private final DownloadTask mTask;
    private DownloadThread mDownloadThread;
    private Thread mThread;

    public TaskController(DownloadEngine engine, DownloadTask task) {
        mEngine = engine;
        mTask = task;
    }

    /**
     * Each call makes a new DownloadThread and thread; resumeDownload relies on this to restart an
     * ended download.
     */
    public synchronized void downloadTask() {
        mDownloadThread = new DownloadThread(mEngine, mTask);
        mThread = new Thread(mDownloadThread, "download-" + mTask.getId());
        mThread.start();
    }

    public synchronized void puaseDownload() {
        // With no thread running there is nothing to pause, so the engine is told directly.
        if (checkAllThreadsPaused()) {
            mEngine.onDownloadPaused(mTask);
        } else {
            mDownloadThread.pauseDownload();
        }
    }

    public synchronized void resumeDownload() {
        if (checkAllThreadsPaused()) {
            downloadTask();
        } else {
            mDownloadThread.resumeDownload();
        }
    }

    public synchronized void cancelDownload() {
        // Likewise, an idle task is reported cancelled at once.
        if (checkAllThreadsPaused()) {
            mEngine.onDownloadCanceled(mTask);
        } else {
            mDownloadThread.cancelDownload();
        }
    }

    /**
     * True when no download thread is running for the task.
     */
    public boolean checkAllThreadsPaused() {
        // Also true before downloadTask has ever run.
        return mThread == null || !mThread.isAlive();
    }

    public String status() {
        return "task " + mTask.getId() + " " + mTask.getState() + " " + mTask.getCurrentBytes()
                + "/" + mTask.getTotalBytes() + " running " + !checkAllThreadsPaused();
    }
}
