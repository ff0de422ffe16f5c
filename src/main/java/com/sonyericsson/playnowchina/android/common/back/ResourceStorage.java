/*
 * Writes and reads whole files as byte arrays, replacing an existing file on save and creating
 * missing parent directories first.
 */
package com.sonyericsson.playnowchina.android.common.back;

import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResourceStorage {

    /**
     * Serializes the check-then-create of parent directories across threads.
     */
    private static final Object lock = new Object();

    /**
     * An existing file is deleted first, so the write starts from an empty file. An exception
     * while opening or writing deletes the partial file and is not rethrown; only exceptions from
     * createNewFile, flush or close reach the caller.
     */
    public static void saveResource(String filePath, byte[] body) throws FileNotFoundException, IOException {
        File file = new File(filePath);
        if (file != null && file.exists()) {
            if (!file.delete()) {
                Logger.e(Utils.class.getSimpleName(), "Delete bad file failed.");
            }
        }

        // 检查文件夹不存在，则创建
        synchronized (lock) {
            // A failed mkdirs is only logged; createNewFile then throws IOException when the
            // parent directory is missing.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                Logger.e(Utils.class.getSimpleName(), "mkdirs " + file.getParentFile().getAbsolutePath() + " failed.");
            }
        }

        if (!file.createNewFile()) {
            Logger.e(Utils.class.getSimpleName(), "createNewFile " + filePath + " failed.");
        }
        
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(body);
        } catch (Exception e) {
            if (!file.delete()) {
                Logger.e(Utils.class.getSimpleName(), "delete " + filePath + " failed.");
            }
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        }

    }

    /**
     * Reads the whole file into an array sized once from file.length(), so the file must not grow
     * while it is read; a missing file throws FileNotFoundException.
     */
    public static byte[] loadStorage(String filePath) throws FileNotFoundException, IOException {
        File file = new File(filePath);
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte[] body = new byte[(int) file.length()];
                byte[] temp = new byte[64 * 1024];
                int pos = 0;
                int len = 0;
                // Each read returns up to 64 KB and pos advances by the count actually read, so a
                // 100 KB file fills body in at least two reads.
                while ((len = fis.read(temp)) != -1) {
                    System.arraycopy(temp, 0, body, pos, len);
                    pos += len;
                }
                return body;

            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } else {
            throw new FileNotFoundException("文件不存在！filePath: " + filePath);
        }
    }

}
