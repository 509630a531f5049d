/*
 * Fixes the app folder, zip file and parts folder under external storage. It zips files into one
 * archive and copies the app's assets into that folder. Both jobs stream their data through the
 * same copy helper with a 64 KB buffer.
 */
package com.telnelio.wfs.whatsapp.file.sender.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {
    /**
     * Built once, when the class loads.
     */
    public static final String PATH_APP_FOLDER = Environment.getExternalStorageDirectory() + "/FileSender";
    public static final String PATH_ZIP_FILE = PATH_APP_FOLDER + "/files.zip";
    public static final String PATH_TEMP_SPLIT_FILES_FOLDER = PATH_APP_FOLDER + "/parts";

    public static void dirChecker(String folder) {
        File dir = new File(folder);
        // An existing folder is left as it is; mkdirs also creates any missing parent folders.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /** Writes each file as one entry under its own name, in the given order. */
    public static void zip(String[] paths, String zipFile) throws IOException {
        // An existing zip file at this path is overwritten.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : paths) {
                // Only the bare name is stored, so folders are dropped, and two paths with the
                // same name make putNextEntry throw ZipException.
                out.putNextEntry(new ZipEntry(new File(path).getName()));
                try (InputStream in = new FileInputStream(path)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /** Copies the app's asset files into the app's folder. */
    public static void copyAssets(Context context) {
        AssetManager assets = context.getAssets();
        dirChecker(PATH_APP_FOLDER);
        try {
            // Lists only the top level of the assets; each copy has its own try, so one failure
            // does not stop the rest.
            for (String name : assets.list("")) {
                // a folder among the assets fails to open and is passed over
                try (InputStream in = assets.open(name);
                     OutputStream out = new FileOutputStream(new File(PATH_APP_FOLDER, name))) {
                    copy(in, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads until the stream ends; closing both streams is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
