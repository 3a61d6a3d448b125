/*
 * Schedules and cancels two one-shot RTC_WAKEUP broadcasts to ActionReceiver: a retry for sending
 * the update result, and a postpone reminder. Each setter reads a counter from FotaPref, cancels
 * any pending alarm of its kind, schedules a new one only while the counter is below its limit,
 * and then increments the counter. Both broadcasts use request code 0, so each cancel call
 * rebuilds a PendingIntent matching the one that was set, and a fresh instance can cancel alarms
 * set by another instance.
 */
package com.ralsadex.fota.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralsadex.fota.receiver.ActionReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmUtil {
    public static final String TAG = "AlarmUtil";
    public static final String ACTION_POSTPONE = "com.ralsadex.fota.action.POSTPONE";

    /**
     * Durations are in milliseconds; each product still fits in an int before widening to long,
     * for example 86400 * 1000 = 86,400,000.
     */
    public static final long TWENTY_FOUR_HOURS = 86400 * 1000;
    public static final long TWELVE_HOURS = 43200 * 1000;
    public static final long EIGHT_HOURS = 28800 * 1000;
    public static final long FOUR_HOURS = 14400 * 1000;
    public static final long TWO_HOURS = 7200 * 1000;
    public static final long ONE_HOUR = 3600 * 1000;
    public static final long ONEMINUTE = 60 * 1000;
    public static final long ONESECOND = 1000;

    private AlarmManager mAlarmManager;
    private PendingIntent mSendResultPendingIntent;
    private PendingIntent mPostponePendingIntent;
    private Context mContext;
    private FotaPref mFotaPref;

    public AlarmUtil(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mFotaPref = FotaPref.getInstance(mContext);
    }

    /**
     * FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this action, so the new
     * update_result extra replaces the old one rather than being ignored.
     */
    private void getSendResultPendingIntent(String param) {
        Intent intent = new Intent(mContext, ActionReceiver.class);
        intent.setAction("com.ralsadex.fota.action.SEND_UPDATE_RESULT");
        intent.putExtra("update_result", param);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mSendResultPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Allows up to 10 retries one minute apart: with a stored count of 9 it schedules and saves
     * 10, and from then on it only cancels; the count is not reset here.
     */
    public void setSendResultAlarm(String param) {
        int times = mFotaPref.getUpdateResultTimes();
        FotaLog.v(TAG, "AlarmUtil.setSendResultAlarm times " + times + ",param  " + param);
        getSendResultPendingIntent(param);
        mAlarmManager.cancel(mSendResultPendingIntent);
        if (times < 10) {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmUtil.ONEMINUTE,
                    mSendResultPendingIntent);
            mFotaPref.saveUpdateResultTimes(times + 1);
        }
    }

    /**
     * Rebuilding the intent with FLAG_CANCEL_CURRENT already invalidates the previous
     * PendingIntent, and the cancel call then removes the matching alarm.
     */
    public void cancelSendResultAlarm(String param) {
        FotaLog.v(TAG, "AlarmUtil.cancelSendResultAlarm");
        getSendResultPendingIntent(param);
        mAlarmManager.cancel(mSendResultPendingIntent);
    }

    public void setPostponeAlarm(long milliseconds) {
        FotaLog.v(TAG, "AlarmUtil.setPostponeAlarm");
        int times = mFotaPref.getPostponeTimes();
        Intent intent = new Intent(mContext, ActionReceiver.class);
        intent.setAction(ACTION_POSTPONE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mPostponePendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, 0);
        mAlarmManager.cancel(mPostponePendingIntent);
        // With a maximum of 3, counts 0 and 1 schedule an alarm, count 2 only raises the count to
        // 3, and count 3 leaves just the earlier cancel in effect.
        if (times < FotaUtil.getMaxPostponeTimes(mContext)) {
            if (times < FotaUtil.getMaxPostponeTimes(mContext) - 1) {
                FotaLog.v(TAG, "AlarmManager.setRTC_WAKEUP");
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds,
                        mPostponePendingIntent);
            }
            mFotaPref.savePostponeTimes(times + 1);
            log("Postpone Alarm Set to ", (System.currentTimeMillis() + milliseconds));
        }
    }

    public void cancelPostponeAlarm() {
        FotaLog.v(TAG, "AlarmUtil.setPostponeAlarm");
        // Needed when this instance never called setPostponeAlarm: an intent with the same action,
        // component and request code matches the one that was scheduled.
        if (null == mPostponePendingIntent) {
            Intent intent = new Intent(mContext, ActionReceiver.class);
            intent.setAction(ACTION_POSTPONE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mPostponePendingIntent = PendingIntent.getBroadcast(mContext, 0,
                    intent, 0);
        }
        if (null != mPostponePendingIntent) {
            mAlarmManager.cancel(mPostponePendingIntent);
        }
    }

    public void log(String description, Calendar cal) {
        long alarmdate = cal.getTimeInMillis();
        log(description, alarmdate);
    }

    /**
     * Formats the epoch time in the device's default time zone and logs it under the tag "test"
     * rather than TAG.
     */
    public void log(String description, long milliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String alarmtime = sdf.format(cal.getTime());
        Log.v("test", description + " : " + alarmtime);

    }

    public void log(String description) {
        FotaLog.v(TAG, description);
    }
}
