package com.ralsadex.fota.misc;

import java.util.List;

/**
 * The new version the server offers: its name, change log and package files (JSON field names as
 * the server sends them).
 */
public class UpdatePackageInfo {
    /**
     * FotaCheckService rejects an answer without it and builds the task id from it.
     */
    public String mSvn;
    public String mDescription;
    /**
     * Callers here read the first entry for size and checksum; a check with an empty list is
     * rejected.
     */
    public List<FileInfo> mFiles;

    public static class FileInfo {
        public String mFileName;
        public long mFileSize;
        /** SHA-1 of the file, in hex. */
        public String mCheckSum;
    }
}
