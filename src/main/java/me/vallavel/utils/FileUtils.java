/*
 * Small file helpers. readFile loads a whole file into a String and writeToFile writes one, both
 * in UTF-8, closing their stream in finally. The other two return the app's external files
 * directory and create a file in a directory.
 */
package me.vallavel.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String CHARSET = "UTF-8";

    public static String readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of file and may fill less than the buffer, so only count
            // bytes are copied each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end, not per chunk, keeps a multi-byte character split across
            // two 8192-byte reads intact.
            return out.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file's content with the text.
     */
    public static void writeToFile(String path, String text) throws IOException {
        // FileOutputStream truncates an existing file or creates a missing one, but throws
        // FileNotFoundException when the directory does not exist.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes(CHARSET));
        } finally {
            out.close();
        }
    }

    /**
     * The app's directory on external storage, which other apps can write to.
     */
    public static String getAppExternalDirectory(Context context) {
        return context.getExternalFilesDir(null).getPath();
    }

    /**
     * Creates the directory when needed and an empty file named name in it. The file is returned
     * even when it could not be created, so the caller's write reports the failure.
     */
    public static File createNewFile(String dirPath, String name) {
        File dir = new File(dirPath);
        // mkdirs creates any missing parents, and it returns false when the directory already
        // exists as well as on failure.
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            // createNewFile returns false without error when the file already exists, leaving its
            // content as it was.
            file.createNewFile();
        } catch (IOException e) {
            L.e(e);
        }
        return file;
    }
}
