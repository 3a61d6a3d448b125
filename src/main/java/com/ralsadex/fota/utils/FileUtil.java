/*
 * Small static file helpers: derive a file name from a URL, check whether a path exists, and read
 * every line from a Reader.
 */
package com.ralsadex.fota.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FileUtil {
    public static String getFileNameByUrl(String url) {
        String name = null;
        if (!TextUtils.isEmpty(url)) {
            int q = url.lastIndexOf('?');
            int s = url.lastIndexOf("/");
            if (q > 0 && s >= q) {
                name = UUID.randomUUID().toString();
            } else {
                int e = (q < 0) ? url.length() : q;
                name = url.substring(s + 1, e);
            }
        }
        return name;
    }

    public static boolean isFileExists(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        return new File(fileName).exists();
    }

    /**
     * Reads until readLine returns null and leaves the Reader open, so the caller must close it.
     */
    public static List<String> readLines(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        List<String> list = new ArrayList<String>();
        String line = reader.readLine();
        while (line != null) {
            list.add(line);
            line = reader.readLine();
        }
        return list;
    }
}
