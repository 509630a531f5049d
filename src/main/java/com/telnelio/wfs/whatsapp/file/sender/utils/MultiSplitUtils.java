package com.telnelio.wfs.whatsapp.file.sender.utils;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MultiSplitUtils {
    public static final int PART_SIZE = 16 * 1024 * 1024;

    /**
     * Cuts the file into parts of PART_SIZE bytes, the last one shorter, named after the file with
     * .001, .002, ... in the folder. Returns the parts' paths in order; a file of PART_SIZE bytes
     * or less gives one part.
     */
    public static ArrayList<String> split(Context context, String file, String folder) throws IOException {
        ArrayList<String> parts = new ArrayList<>();
        String name = new File(file).getName();
        long remaining = new File(file).length();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            do {
                File part = new File(folder, String.format(Locale.US, "%s.%03d", name, parts.size() + 1));
                long left = Math.min(PART_SIZE, remaining);
                remaining -= left;
                try (OutputStream out = new FileOutputStream(part)) {
                    while (left > 0) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            throw new EOFException(file);
                        }
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                }
                parts.add(part.getPath());
            } while (remaining > 0);
        }
        return parts;
    }
}
