/*
 * Persists download tasks in a private SQLite database, one row per task keyed by its id, and
 * reports each write or delete to the download engine. One shared instance opens the database and
 * creates the table on first use. Callers then save, update, look up, list or delete tasks. Writes
 * flatten a task's fields into a row through createDownloadTaskValues, and reads rebuild a new
 * DownloadTask from a cursor row through restoreDownloadTaskFromCursor, so both mappers and the
 * table schema must list the same nine columns.
 */
package com.ralsadex.fota.downloadengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SqlLiteTaskManager implements ITaskManager {

    /**
     * Used both as the database file name passed to openOrCreateDatabase and as the table name
     * inside that database.
     */
    private static final String DB_TABLE = "jrdfotadownloadtask";
    private SQLiteDatabase mDb;
    /**
     * Created lazily by getInstance and then reused, together with its engine and open database.
     */
    private static SqlLiteTaskManager sInstance;
    private DownloadEngine mEngine;
    private static final String DOWNLOADTASK_ID = "id";
    private static final String DOWNLOADTASK_PAUSED_REASON = "paused_reason";
    private static final String DOWNLOADTASK_CURRENT_BYTES = "current_bytes";
    private static final String DOWNLOADTASK_TOTAL_BYTES = "total_bytes";
    private static final String DOWNLOADTASK_STATE = "state";
    private static final String DOWNLOADTASK_BEST_URL = "url_best";
    private static final String DOWNLOADTASK_UPDATE_INFO_JSON = "updateinfo";
    private static final String DOWNLOADTASK_DOWNLOAD_INFO_JSON = "downloadinfo";
    private static final String DOWNLOADTASK_SMALL_DOWNLOADTASK_INFO = "smalldownloadtasksinfo";

    private SqlLiteTaskManager(DownloadEngine engine, Context context) {
        mEngine = engine;
        // The database must be open before createTables runs, because table creation issues SQL on
        // mDb.
        mDb = context.openOrCreateDatabase(DB_TABLE, Context.MODE_PRIVATE, null);
        createTables();
    }

    /**
     * Only the first call's engine and context are used; later calls return the existing instance
     * and ignore their arguments. The method is synchronized so that concurrent first calls build
     * a single instance.
     */
    public static synchronized SqlLiteTaskManager getInstance(DownloadEngine engine, Context context) {
        if (null == sInstance) {
            sInstance = new SqlLiteTaskManager(engine, context);
        }
        return sInstance;
    }

    /**
     * IF NOT EXISTS makes this do nothing when the table already exists, so an existing table
     * keeps its old columns and a column added here is not added to it.
     */
    private void createTables() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE);
        sb.append("(");
        // The id column is the primary key, so each task id can appear in at most one row.
        sb.append("`").append(DOWNLOADTASK_ID).append("` VARCHAR PRIMARY KEY,");
        sb.append("`").append(DOWNLOADTASK_PAUSED_REASON).append("` int,");
        sb.append("`").append(DOWNLOADTASK_CURRENT_BYTES).append("` LONG,");
        sb.append("`").append(DOWNLOADTASK_TOTAL_BYTES).append("` LONG,");
        sb.append("`").append(DOWNLOADTASK_STATE).append("` VARCHAR,");
        sb.append("`").append(DOWNLOADTASK_BEST_URL).append("` VARCHAR,");
        sb.append("`").append(DOWNLOADTASK_UPDATE_INFO_JSON).append("` VARCHAR,");
        sb.append("`").append(DOWNLOADTASK_DOWNLOAD_INFO_JSON).append("` VARCHAR,");
        sb.append("`").append(DOWNLOADTASK_SMALL_DOWNLOADTASK_INFO).append("` VARCHAR");
        sb.append(")");
        mDb.execSQL(sb.toString());
    }

    @Override
    public void saveDownloadTask(DownloadTask task) {
        ContentValues values = createDownloadTaskValues(task);
        // SQLiteDatabase.insert does not throw when the id already exists; the conflict makes it
        // return -1 and store nothing. The engine is notified either way.
        mDb.insert(DB_TABLE, null, values);
        notifyDownloadStatusChanged(task);
    }

    @Override
    public void updateDownloadTask(DownloadTask task) {
        ContentValues values = createDownloadTaskValues(task);
        // Rewrites every column of the row whose id matches. If no row matches, nothing is
        // written, but the engine is still notified.
        mDb.update(DB_TABLE, values, DOWNLOADTASK_ID + "=?",
                new String[] {
                    task.getId()
                });
        notifyDownloadStatusChanged(task);
    }

    @Override
    public DownloadTask findDownloadTaskById(String taskId) {
        DownloadTask task = null;
        // A null or empty id skips the query, and the method returns null.
        if ( !TextUtils.isEmpty(taskId)) {
            Cursor cursor = mDb.query(DB_TABLE, null, DOWNLOADTASK_ID + "=?",
                    new String[] {
                        taskId
                    }, null, null, null);
            // Ids are unique, so at most one row can match.
            if (cursor.moveToNext()) {
                task = restoreDownloadTaskFromCursor(cursor);
            }
            cursor.close();
        }
        return task;
    }

    @Override
    public void deleteDownloadTask(DownloadTask task) {
        mDb.delete(DB_TABLE, DOWNLOADTASK_ID + "=?",
                new String[] {
                    task.getId()
                });
        notifyDownloadStatusChanged(task);
    }

    @Override
    public DownloadTask findDownloadTask(String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy) {
        DownloadTask downloadTask = null;
        // The arguments go straight to SQLiteDatabase.query, and only the first result row becomes
        // a task. Because restoreDownloadTaskFromCursor reads all nine columns by name, columns
        // should be null or name every one of them.
        Cursor cursor = mDb.query(DB_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (cursor.moveToNext()) {
            downloadTask = restoreDownloadTaskFromCursor(cursor);
        }
        cursor.close();
        return downloadTask;
    }

    @Override
    public void notifyDownloadStatusChanged(DownloadTask task) {
        // Save, update and delete all call this method and pass the caller's task object, not a
        // row read back from the table.
        mEngine.notifyDownloadTaskStatusChanged(task);
    }

    @Override
    public List<DownloadTask> getAllDownloadTask() {
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        // With no selection and no ordering, every row is returned in whatever order SQLite
        // yields. An empty table gives an empty list, not null.
        Cursor cursor = mDb.query(DB_TABLE, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            DownloadTask task = restoreDownloadTaskFromCursor(cursor);
            tasks.add(task);
        }
        cursor.close();
        return tasks;
    }

    /**
     * Each key is a column-name constant, so each value goes into the column of the same name
     * defined in createTables.
     */
    private ContentValues createDownloadTaskValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put(DOWNLOADTASK_ID, task.getId());
        values.put(DOWNLOADTASK_PAUSED_REASON, task.getPausedReason());
        values.put(DOWNLOADTASK_CURRENT_BYTES, task.getCurrentBytes());
        values.put(DOWNLOADTASK_TOTAL_BYTES, task.getTotalBytes());
        values.put(DOWNLOADTASK_STATE, task.getState());
        values.put(DOWNLOADTASK_BEST_URL, task.getBestUrl());
        values.put(DOWNLOADTASK_UPDATE_INFO_JSON, task.getUpdateInfoJson());
        values.put(DOWNLOADTASK_DOWNLOAD_INFO_JSON, task.getDownloadInfoJson());
        values.put(DOWNLOADTASK_SMALL_DOWNLOADTASK_INFO, task.getSmallTasksJson());
        return values;
    }

    /**
     * Reads the row the cursor currently points at. Callers must first move the cursor onto a row
     * and must close the cursor themselves.
     */
    private DownloadTask restoreDownloadTaskFromCursor(Cursor cursor) {
        DownloadTask task = new DownloadTask();
        task.setId(cursor.getString(cursor.getColumnIndex(DOWNLOADTASK_ID)));
        task.setPausedReason(cursor.getInt(cursor.getColumnIndex(DOWNLOADTASK_PAUSED_REASON)));
        task.setCurrentBytes(cursor.getLong(cursor.getColumnIndex(DOWNLOADTASK_CURRENT_BYTES)));
        task.setTotalBytes(cursor.getLong(cursor.getColumnIndex(DOWNLOADTASK_TOTAL_BYTES)));
        task.setState(cursor.getString(cursor.getColumnIndex(DOWNLOADTASK_STATE)));
        task.setBestUrl(cursor.getString(cursor.getColumnIndex(DOWNLOADTASK_BEST_URL)));
        task.setUpdateInfoJson(cursor.getString(cursor.getColumnIndex(DOWNLOADTASK_UPDATE_INFO_JSON)));
        task.setDownlaodInfoJson(cursor.getString(cursor.getColumnIndex(DOWNLOADTASK_DOWNLOAD_INFO_JSON)));
        task.setSmallTasksJson(cursor.getString(cursor.getColumnIndex(DOWNLOADTASK_SMALL_DOWNLOADTASK_INFO)));
        return task;
    }
}
