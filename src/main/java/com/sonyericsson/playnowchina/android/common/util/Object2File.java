/*
 * Saves one Serializable object to a file with Java object serialization and reads it back.
 * object2File writes to a ".tmp" sibling first, then deletes the existing file and renames the
 * temp into place; it returns true only when that rename succeeds. file2Object returns null for a
 * null or empty path, a missing file, or any read or class-loading error, and logs the error.
 * syncObject2File wraps the write in a lock on the path string.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class Object2File {
    
    /**
     * 同步版本，以传入的路径字符串对象作为锁
     */
    public static boolean syncObject2File(String filePath, Serializable object) {
        // The lock is the String instance itself, so only callers passing the same object (a
        // shared constant or interned literal) exclude each other; two equal strings built
        // separately take different locks.
        synchronized(filePath) {
            return object2File(filePath, object);
        }
    }
    
    /**
     * 对象串行化写入文件
     */
    public static boolean object2File(String filePath, Serializable object) {
        boolean status = false;
        FileOutputStream fs = null;
        ObjectOutputStream oos = null;
        try {
            // A null object throws NullPointerException to the caller instead of returning false,
            // because the inner catches take only IO exceptions.
            if (object == null)
                throw new NullPointerException("要存储的对象不能为空");

            File file = new File(filePath);
            // The new contents go to a temporary file first; the existing file is removed only
            // once they are complete.
            File tmpFile = new File(filePath + ".tmp");
            // filePath must contain a directory part, since getParentFile() is dereferenced here
            // without a check.
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs())
                    Logger.e("Object2File", "mkdirs " + file.getParentFile().getAbsolutePath() + " failed.");
            }
            // Failures of delete, mkdirs and createNewFile are only logged; opening the stream
            // and the final rename decide success.
            try {
                // createNewFile returns false when a stale temp is left from an earlier failed
                // write; the FileOutputStream below truncates it, so the old contents are
                // overwritten.
                if (!tmpFile.createNewFile())
                    Logger.e("Object2File", "createNewFile " + filePath + " failed.");
                fs = new FileOutputStream(tmpFile);
                oos = new ObjectOutputStream(fs);
                // 将对象写入流
                oos.writeObject(object);
                // Closing here flushes the serialized bytes before the file is swapped in.
                oos.close();
                // Between this delete and the rename no file exists at filePath, so a concurrent
                // file2Object call sees it as missing and returns null.
                if (file.exists()) {
                    if (!file.delete())
                        Logger.e("Object2File", "delete " + filePath + " failed.");
                }
                // status stays false on any exception or a failed rename, and the temp file is
                // then left on disk.
                status = tmpFile.renameTo(file);
            } catch (FileNotFoundException e) {
                Log.e("Object2File", "FileNotFoundException  " + e.toString() + ", path " + filePath);
            } catch (IOException e) {
                Log.e("Object2File", "write object to stream " + e.toString() + ", path " + filePath);
            }
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                    fs.close();
                } else if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                Log.e("Object2File", "close the stream " + e.toString() + ", path " + filePath);
            }
        }
        return status;
    }

    /**
     * 读取
     */
    public static <T> T file2Object(String filePath) {
        ObjectInputStream objectInputStream = null;
        FileInputStream fis = null;
        T object = null;
        try {
            // An empty or null path returns null without touching the file system; the finally
            // block still runs with both streams null.
            if (filePath == null || filePath.equals("")) {
                return null;
            }
            File file = new File(filePath);
            if (file.exists()) {
                try {
                    fis = new FileInputStream(file);
                    objectInputStream = new ObjectInputStream(fis);
                    // The cast is unchecked, so a wrong type shows up as ClassCastException where
                    // the caller assigns the result, not here.
                    object = (T)objectInputStream.readObject();
                } catch (StreamCorruptedException e) {
                    Log.e("Object2File", e.toString());
                } catch (FileNotFoundException e) {
                    Log.e("Object2File", e.toString());
                } catch (IOException e) {
                    Log.e("Object2File", e.toString());
                } catch (ClassNotFoundException e) {
                    Log.e("Object2File", e.toString());
                }
            }
            return object;
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                    fis.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e("Object2File", e.toString());
            }
        }
    }

}
