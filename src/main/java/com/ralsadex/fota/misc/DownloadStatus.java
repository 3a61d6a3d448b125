/*
 * Defines two integer status constants, 1 and 2, for tagging download outcomes.
 */
package com.ralsadex.fota.misc;

public class DownloadStatus {
    public final static int STATUS_CANNOT_RESUME = 1;
    public final static int STATUS_HTTP_DATA_ERROR= 2;
}
