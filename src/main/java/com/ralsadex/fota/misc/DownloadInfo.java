package com.ralsadex.fota.misc;

import java.util.List;

/**
 * Where the package can be fetched: the servers ("host:port" or a full http address) and the path
 * of each file on them.
 */
public class DownloadInfo {
    public List<String> mServers;
    public List<FileInfo> mFiles;

    public static class FileInfo {
        /**
         * Filled by Gson from the server's JSON; null when the field is absent.
         */
        public String mUrl;
    }
}
