/*
 * Interface for saving, finding, updating, deleting and listing download tasks, and for reporting
 * a task's status change.
 */
package com.ralsadex.fota.downloadengine;

import java.util.List;

public interface ITaskManager {

	DownloadTask findDownloadTaskById(String taskID);

	void saveDownloadTask(DownloadTask task);

	void deleteDownloadTask(DownloadTask task);

	void updateDownloadTask(DownloadTask task);
	
	void notifyDownloadStatusChanged(DownloadTask task);
	
	List<DownloadTask> getAllDownloadTask();

	DownloadTask findDownloadTask(String[] keys, String value, String[] othersKey,
			String othersValue, String type, String order);
}
