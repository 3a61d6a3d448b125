/*
 * Keeps a process-wide registry of running downloads, pairing each DownloadTask object with the
 * TaskController that drives it and with an optional listener. Tasks are persisted through the
 * SQLite-backed ITaskManager set up in init, which must run before any call that touches
 * mProvider. TaskController reports progress by calling the package-private onDownloadX methods.
 * Each of those updates the task's state, writes it through the provider and forwards the event to
 * the listener. Success, failure and cancel also drop the task from both maps, after which lookups
 * by id fall back to the database.
 */
package com.ralsadex.fota.downloadengine;

import android.content.Context;
import android.text.TextUtils;

import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.utils.FotaLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DownloadEngine {
    private static final String TAG = DownloadEngine.class.getSimpleName();
    private ITaskManager mProvider;
    /**
     * Observers are notified only through notifyDownloadTaskStatusChanged; the onDownloadX
     * callbacks never call them.
     */
    private LinkedList<DownloadObserver> mTaskObservers = new LinkedList<DownloadObserver>();
    /**
     * Holds the tasks that have a live controller; id lookups scan these keys, and an entry leaves
     * through removeTask.
     */
    private HashMap<DownloadTask, TaskController> mTaskWithController = new HashMap<DownloadTask, TaskController>();
    private HashMap<DownloadTask, DownloadListener> mTaskListeners = new HashMap<DownloadTask, DownloadListener>();
    private static DownloadEngine sInstance;

    private DownloadEngine() {
    }

    /**
     * Lazily creates the single instance; the method is synchronized so concurrent first calls
     * share one engine.
     */
    public static synchronized DownloadEngine getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadEngine();
        }
        return sInstance;
    }

    /**
     * Must run before any method that uses mProvider.
     */
    public void init(Context context) {

        mProvider = SqlLiteTaskManager.getInstance(this, context);
    }

    public String addDownloadTask(DownloadTask task) {
        return addDownloadTask(task, null);
    }

    /**
     * Requires a non-null id, then inserts the task when the database has no record for that id
     * and updates the record otherwise.
     */
    public void saveDownloadTask(DownloadTask task){
        if (task.getId() == null) {
            throw new RuntimeException("a task must have an id");
        }
        DownloadTask historyTask = mProvider.findDownloadTaskById(task.getId());
        if(historyTask == null){
            FotaLog.d("historyTask is null");
            mProvider.saveDownloadTask(task);
        }else{
            mProvider.updateDownloadTask(task);
        }
    }
    
    /**
     * Deduplicates by id: when a task with the same id is already held, its id is returned and no
     * new controller is created; a held task that is not alive is resumed first.
     */
    public String addDownloadTask(DownloadTask task, DownloadListener listener) {
        for (DownloadTask t : mTaskWithController.keySet()) {
            if (t.getId().equals(task.getId())) {
                if(!t.mAlive){
                    // The resume goes to the task object the engine holds for this id.
                    resumeDownloadTask(t,listener);
                }
                FotaLog.d("ignore same task loop "); 
                return t.getId();
            }
        }
        String taskID = task.getId();
        // The listener is stored before the controller starts, so start callbacks can already find
        // it.
        if (listener != null) {
            mTaskListeners.put(task, listener);
        }
        TaskController controller = new TaskController(this, task);
        controller.downloadTask();
        mTaskWithController.put(task, controller);
        FotaLog.d("addDownloadTask Get download ID :" + taskID);
        return taskID;
    }

    public DownloadListener getDownloadListenerForTask(DownloadTask dt) {
        return dt == null ? null : mTaskListeners.get(dt);
    }

    /**
     * Only replaces the listener of a task that currently has a controller; other calls are
     * ignored.
     */
    public void updateDownloadTaskListener(DownloadTask task, DownloadListener l) {
        FotaLog.v(TAG, "try to updateDownloadTaskListener");
        if (task != null && mTaskWithController.containsKey(task)) {
            FotaLog.v(TAG, "updateDownloadTaskListener");
            mTaskListeners.put(task, l);
        }
    }
    
    public void removeDownloadTaskListener(DownloadTask task){
        FotaLog.v(TAG, "try to removeDownloadTaskListener");
        if(task!=null && mTaskListeners.containsKey(task)){
            FotaLog.v(TAG, "removeDownloadTaskListener");
            mTaskListeners.remove(task);
        }
    }

    /**
     * Without a controller, the task is added and started, and the recursion pauses the held task
     * for that id; that task now has a controller, so the recursion ends after one step.
     */
    public void pauseDownloadTask(DownloadTask task,DownloadListener listener) {
        FotaLog.v(TAG, "pauseDownloadTask: " + task.getId());
        TaskController controller = mTaskWithController.get(task);
        if (controller != null) {
            controller.puaseDownload();
        }else{
            // Creates and starts a controller when none runs for this id, then pauses the task
            // object the engine holds for the id.
            String taskId = addDownloadTask(task,listener);
            pauseDownloadTask(findDownloadTaskByTaskId(taskId),listener);
        }
    }

    public void resumeDownloadTask(DownloadTask task,DownloadListener listener) {
        FotaLog.v(TAG, "resumeDownloadTask: " + task.getId());
        TaskController controller = mTaskWithController.get(task);
        if (controller != null) {
            controller.resumeDownload();
        }else{
            // With no controller, resuming amounts to adding and starting the task again.
            addDownloadTask(task,listener);
        }
    }

    public void cancelDownloadTask(DownloadTask task,DownloadListener listener) {
        FotaLog.v(TAG, "cancelDownloadTask: " + task.getId());
        // Keeps an existing listener and only fills one in when none is set.
        if(mTaskListeners.get(task) == null){
            mTaskListeners.put(task, listener);
        }
        TaskController controller = mTaskWithController.get(task);
        if (controller != null) {
            controller.cancelDownload();
        } else {
            // Without a controller, the cancel is applied directly: the database record is
            // deleted, the listener is told, and the task is dropped from the maps.
            onDownloadCanceled(task);
        }
    }

    /**
     * Prefers the in-memory task for the id and falls back to the database; a null or empty id
     * returns null.
     */
    public DownloadTask findDownloadTaskByTaskId(String taskID) {
        if (!TextUtils.isEmpty(taskID)) {
            for (DownloadTask task : mTaskWithController.keySet()) {
                if (!TextUtils.isEmpty(task.getId()) && task.getId().equals(taskID)) {
                    FotaLog.v(TAG, "findDownloadTaskByTaskId from mTaskWithController and got one");
                    TaskController controller = mTaskWithController.get(task);
                    if (controller != null) {
                        FotaLog.v(TAG, "findDownloadTaskByTaskId ongoing status : \n" + controller.status());
                    }
                    return task;
                }
            }

            FotaLog.v(TAG, "findDownloadTaskById from Db");
            return mProvider.findDownloadTaskById(taskID);
        }
        return null;
    }
    
    /**
     * Looks only at the in-memory tasks and never queries the database.
     */
    public boolean checkDownloadTaskByTaskIdInCache(String taskID) {
        if (!TextUtils.isEmpty(taskID)) {
            for (DownloadTask task : mTaskWithController.keySet()) {
                if (!TextUtils.isEmpty(task.getId()) && task.getId().equals(taskID)) {
                    FotaLog.v(TAG, "checkDownloadTaskByTaskIdInCache from mTaskWithController and got one");
                    TaskController controller = mTaskWithController.get(task);
                    if (controller != null) {
                        FotaLog.v(TAG, "checkDownloadTaskByTaskIdInCache ongoing status : \n" + controller.status());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public List<DownloadTask> getAllDownloadTask() {

       return mProvider.getAllDownloadTask();
    }

    public void registerDownloadObserver(DownloadObserver observer) {
        if (observer != null) {
            mTaskObservers.add(observer);
        }
    }

    public void unregisterDownloadObserver(DownloadObserver iDownloadObserver) {
        if (iDownloadObserver != null) {
            mTaskObservers.remove(iDownloadObserver);
        }
    }

    public void notifyDownloadTaskStatusChanged(DownloadTask task) {
        for (DownloadObserver o : mTaskObservers) {
            o.onDownloadTaskStatusChanged(task);
        }
    }

    /**
     * Persists progress on each update without changing the task's state.
     */
    void onDownloading(DownloadTask task) {
        DownloadListener listener = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (listener != null) {
            listener.onDownloadUpdated(task);
        }
    }

    void onDownloadStarted(DownloadTask task) {
        FotaLog.d(TAG, "onDownloadStarted ");
        DownloadListener listener = mTaskListeners.get(task);
        task.setState(State.DOWNLOADING.name());
        mProvider.updateDownloadTask(task);
        if (listener != null) {
            listener.onDownloadStart(task);
        }
    }

    void onDownloadPaused(DownloadTask task) {
        DownloadListener listener = mTaskListeners.get(task);
        task.setState(State.PAUSED.name());
        mProvider.updateDownloadTask(task);
        if (listener != null) {
            listener.onDownloadPaused(task);
        }
    }

    void onDownloadResumed(DownloadTask task) {
        DownloadListener listener = mTaskListeners.get(task);
        task.setState(State.DOWNLOADING.name());
        mProvider.updateDownloadTask(task);
        if (listener != null) {
            listener.onDownloadResumed(task);
        }
    }

    /**
     * A canceled task's record is deleted rather than updated.
     */
    void onDownloadCanceled(DownloadTask task) {
        DownloadListener listener = mTaskListeners.get(task);
        mProvider.deleteDownloadTask(task);
        if (listener != null) {
            listener.onDownloadCanceled(task);
        }
        removeTask(task);
    }

    void onDownloadSuccessed(DownloadTask task) {
        DownloadListener listener = mTaskListeners.get(task);
        task.setState(State.DOWNLOADED.name());
        mProvider.updateDownloadTask(task);
        if (listener != null) {
            listener.onDownloadSuccessed(task);
        }
        removeTask(task);

    }

    /**
     * Leaves the state as the controller set it and only persists and reports it.
     */
    void onDownloadFailed(DownloadTask task) {
        DownloadListener listener = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (listener != null) {
            listener.onDownloadFailed(task);
        }
        removeTask(task);
    }

    /**
     * A retry is reported to the listener but not persisted.
     */
    void onDownloadRetry(DownloadTask task) {
        DownloadListener listener = mTaskListeners.get(task);
        if (listener != null) {
            listener.onDownloadRetry(task);
        }
    }

    private void removeTask(DownloadTask task) {
        mTaskWithController.remove(task);
        mTaskListeners.remove(task);
    }

    /**
     * A task with no controller counts as fully paused.
     */
    public boolean checkAllThreadsPaused(DownloadTask task) {
        TaskController con = mTaskWithController.get(task);
        return con != null ? con.checkAllThreadsPaused() : true;
    }

}
