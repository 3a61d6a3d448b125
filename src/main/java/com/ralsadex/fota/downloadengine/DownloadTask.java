/*
 * Holds one download as stored: its id, its state name, byte counts, the chosen URL, the paused
 * reason and speed, and three raw JSON strings. getUpdateInfo and getDownloadInfo parse their JSON
 * with a new Gson on every call, so each call returns a fresh object and changes made to it are
 * not written back. FotaCheckService fills in the id, state, both JSON strings and the total
 * before saving a new task.
 */
package com.ralsadex.fota.downloadengine;

import com.google.gson.Gson;
import com.ralsadex.fota.misc.DownloadInfo;
import com.ralsadex.fota.misc.UpdatePackageInfo;

/**
 * One package download as SqlLiteTaskManager stores it; the update and download info are kept as
 * the server's JSON and read on demand.
 */
public class DownloadTask {
    private String mId;
    private int mPausedReason;
    private long mCurrentBytes;
    private long mTotalBytes;
    /**
     * Kept as an enum name string; FotaCheckService compares it with State.CHECKED.name().
     */
    private String mState;
    private String mBestUrl;
    private String mUpdateInfoJson;
    private String mDownloadInfoJson;
    private String mSmallTasksJson;
    private long mDownloadSpeed;
    /** True while a DownloadThread runs for this task. */
    public volatile boolean mAlive;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getPausedReason() {
        return mPausedReason;
    }

    public void setPausedReason(int reason) {
        mPausedReason = reason;
    }

    public long getCurrentBytes() {
        return mCurrentBytes;
    }

    public void setCurrentBytes(long bytes) {
        mCurrentBytes = bytes;
    }

    /**
     * FotaCheckService sets this from the size of the first file in the update info.
     */
    public long getTotalBytes() {
        return mTotalBytes;
    }

    public void setTotalBytes(long bytes) {
        mTotalBytes = bytes;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getBestUrl() {
        return mBestUrl;
    }

    public void setBestUrl(String url) {
        mBestUrl = url;
    }

    public String getUpdateInfoJson() {
        return mUpdateInfoJson;
    }

    public void setUpdateInfoJson(String json) {
        mUpdateInfoJson = json;
    }

    public String getDownloadInfoJson() {
        return mDownloadInfoJson;
    }

    /**
     * Fills mDownloadInfoJson, the string that getDownloadInfo parses.
     */
    public void setDownlaodInfoJson(String json) {
        mDownloadInfoJson = json;
    }

    public String getSmallTasksJson() {
        return mSmallTasksJson;
    }

    public void setSmallTasksJson(String json) {
        mSmallTasksJson = json;
    }

    public void setDownloadSpeed(long bytesPerSecond) {
        mDownloadSpeed = bytesPerSecond;
    }

    public UpdatePackageInfo getUpdateInfo() {
        // A null JSON string yields null here, so callers get null for a task whose update info
        // was never set.
        return new Gson().fromJson(mUpdateInfoJson, UpdatePackageInfo.class);
    }

    public DownloadInfo getDownloadInfo() {
        return new Gson().fromJson(mDownloadInfoJson, DownloadInfo.class);
    }
}
