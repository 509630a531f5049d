/*
 * Captures a file's path, name and size once, at construction.
 */
package com.telnelio.wfs.whatsapp.file.sender.pojo;

import java.io.File;

public class SelectedFile {
    private final String filePath;
    private final String fileName;
    private final float fileSizeInMB;

    public SelectedFile(File file) {
        filePath = file.getPath();
        fileName = file.getName();
        // The byte count is divided by 1,048,576, so 1,572,864 bytes give 1.5; a missing file has
        // length 0.
        fileSizeInMB = file.length() / (1024f * 1024f);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public float getFileSizeInMB() {
        return fileSizeInMB;
    }
}
