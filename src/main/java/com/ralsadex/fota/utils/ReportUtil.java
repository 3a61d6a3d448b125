package com.ralsadex.fota.utils;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts user operations and update results to the server's report endpoint, each on a thread of
 * its own. An update result that is not taken is sent again by the SEND_UPDATE_RESULT alarm.
 */
public class ReportUtil {
    private static final String TAG = "ReportUtil";

    /**
     * The body is the percent-encoded query string without a leading "?", e.g.
     * "curef=A&fv=B&type=update_result&code=C&value=fail". This is the form-urlencoded body the
     * server reads.
     */
    private static String form(String type, String code, String value) {
        return new Uri.Builder().appendQueryParameter("curef", FotaUtil.getCuref())
                .appendQueryParameter("fv", FotaUtil.currentVersion())
                .appendQueryParameter("type", type).appendQueryParameter("code", code)
                .appendQueryParameter("value", value).build().getEncodedQuery();
    }

    /**
     * Fire and forget: a failed user-operation report is only logged, never retried.
     */
    public static void sendUserOperation(final Context context, String code, String value) {
        final String param = form("user_operation", code, value);
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(context, param);
            }
        }).start();
    }

    public static void sendUpdateResult(Context context, String code, boolean success) {
        sendUpdateResult(context, form("update_result", code, success ? "success" : "fail"));
    }

    /**
     * Sends an update result given as its form body; on failure the retry alarm is set with the
     * same body, on success it is cancelled and the retry count starts again.
     */
    public static void sendUpdateResult(Context context, final String param) {
        // The thread may outlive the caller, so the alarm and the preferences use the application
        // context, not the one passed in.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmUtil alarm = new AlarmUtil(appContext);
                // Only an HTTP 200 counts as taken. Any other status or an IOException arms the
                // retry alarm with this exact body.
                if (post(appContext, param)) {
                    alarm.cancelSendResultAlarm(param);
                    FotaPref.getInstance(appContext).saveUpdateResultTimes(0);
                } else {
                    alarm.setSendResultAlarm(param);
                }
            }
        }).start();
    }

    /**
     * This blocks for up to 30 s to connect and 30 s more to read, which is why callers run it on
     * a thread of its own.
     */
    private static boolean post(Context context, String param) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(FotaUtil.serverUrl(context) + "/report")
                    .openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(param.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            FotaLog.d(TAG, "report " + param + " -> " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            FotaLog.w(TAG, "report " + param + " failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
