package com.sonyericsson.playnowchina.android.common.download;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.entity.MusicFileInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manage all information about the downloaded music.
 * 
 */
public class MusicFileManager {

    private static final String TAG = "MusicFileManager";
    private static final String MUSIC_FILE_INFO = ServerConfig.MUSIC_ROOT_PATH + ".musicfiledb";
    private static Context mContext;

    /** Serialises writes of the music file info file. */
    private static final Object SAVE_LOCK = new Object();

    /** Numbers each snapshot so an older one never overwrites a newer one. */
    private static final AtomicLong SAVE_SEQUENCE = new AtomicLong();

    /** Number of the snapshot most recently written, guarded by SAVE_LOCK. */
    private static long sWrittenSequence = 0;

    /**
     * Built eagerly when the class loads, so the constructor runs before any context is set and
     * its broadcasts are skipped until getInstanse supplies one.
     */
    private static MusicFileManager mMusicFileManager = new MusicFileManager();

    private List<MusicFileInfo> mMusicFileList = new ArrayList<MusicFileInfo>();

    /**
     * Only removals and moves trigger a resync; new files are ignored because entries are added
     * explicitly through addMusicFileInfo.
     */
    private FileObserver mFileObserver = new FileObserver(ServerConfig.MUSIC_ROOT_PATH) {
        @Override
        public void onEvent(int event, String path) {
            // FileObserver reports a null path for some events on the watched directory itself;
            // those are dropped here.
            if (null == path) {
                return;
            }
            switch (event) {
                case FileObserver.MOVED_FROM:/* file move from */
                case FileObserver.DELETE: /* file delete */
                case FileObserver.DELETE_SELF:/* watched directory delete */
                case FileObserver.MOVE_SELF:/* watched directory move */
                    // Runs on the observer's own thread; updateFileList locks mMusicFileList.
                    updateFileList();
                    break;
                default:
            }
        }

    };

    /** The private constructor method. */
    private MusicFileManager() {

        // Order matters: load the saved list, then drop entries whose files are gone, and only
        // then start watching, so early delete events see a populated list.
        if (null == mMusicFileList) {
            mMusicFileList = new ArrayList<MusicFileInfo>();
        }

        mMusicFileList.clear();
        mMusicFileList.addAll(readMusicFileInfosFromFile());

        updateFileList();

        mFileObserver.startWatching();
    }

    /**
     * Gets the instance of this class.
     * 
     * @param context The application context object.
     * 
     * @return the instance of this class.
     */
    public synchronized static MusicFileManager getInstanse(final Context context) {
        // Rebuilds the singleton after destroy() has cleared it, which reloads the list from disk.
        if (null == mMusicFileManager) {
            mMusicFileManager = new MusicFileManager();
        }
        // Only the first non-null context is kept, and as its application context, so an activity
        // is never retained.
        if (null != context && null == mContext) {
            mContext = context.getApplicationContext();
        }
        return mMusicFileManager;
    }

    /**
     * Update the music file list, filter the music that does not exist in the local disk.
     */
    private void updateFileList() {
        File musicFile = new File(ServerConfig.MUSIC_ROOT_PATH);
        // Creating the directory makes list() return an empty array rather than null for a fresh
        // install.
        if (!musicFile.exists()) {
            musicFile.mkdirs();
        }
        String[] localFileArray = musicFile.list();
        // When list() fails and returns null, nothing is pruned and no broadcast is sent.
        if (localFileArray != null) {
            /*
             * Filter music file.
             */
            List<String> localFileList = Arrays.asList(localFileArray);
            synchronized (mMusicFileList) {
                Iterator<MusicFileInfo> iter = mMusicFileList.iterator();
                boolean isUpdate = false;
                while (iter.hasNext()) {
                    MusicFileInfo musicFileInfo = iter.next();
                    // Matching is by bare file name inside MUSIC_ROOT_PATH, so a file moved into a
                    // subfolder counts as gone.
                    if (!localFileList.contains(musicFileInfo.getFileName())) {
                        // Each removed entry is announced so listeners can show the track as not
                        // downloaded.
                        sendMusicDownloadStateChangeBroadcast(musicFileInfo.getMusicId(),
                                musicFileInfo.getAlbumId());
                        iter.remove();
                        isUpdate = true;
                    }
                }
                // Saved only when something was removed; an unchanged list is not rewritten.
                if (isUpdate) {
                    persistMusicFileInfo();
                }
            }
        }
    }

    /**
     * Read music file info from local file.
     * 
     * @return the music file list.
     */
    public List<MusicFileInfo> readMusicFileInfosFromFile() {
        File musicFile = new File(MUSIC_FILE_INFO);
        if (!musicFile.getParentFile().exists()) {
            musicFile.getParentFile().mkdirs();
        }
        // A missing database yields an empty list rather than null.
        if (!musicFile.exists()) {
            return new ArrayList<MusicFileInfo>();
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        ArrayList<MusicFileInfo> list = null;
        try {
            fis = new FileInputStream(musicFile);
            ois = createMusicFileInfoInputStream(fis);
            list = (ArrayList<MusicFileInfo>) ois.readObject();
        } catch (Exception e) {
            Logger.e(TAG, "" + e.getMessage());
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                    // do nothing
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
        // Callers can rely on a non-null list even when the cast or read failed.
        if (null == list) {
            list = new ArrayList<MusicFileInfo>();
        }
        return list;

    }

    /**
     * Create a stream that only reads the types stored in the music file info file.
     * 
     * @param fis the file input stream.
     * @return the object input stream.
     * @throws IOException if the stream header cannot be read.
     */
    private static ObjectInputStream createMusicFileInfoInputStream(final FileInputStream fis)
            throws IOException {
        final String entityPackage = MusicFileInfo.class.getPackage().getName() + ".";
        return new ObjectInputStream(fis) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException,
                    ClassNotFoundException {
                String name = desc.getName();
                // Only ArrayList, classes in the entity package and java.lang classes may be
                // resolved; any other type in the stream aborts the read.
                if (!ArrayList.class.getName().equals(name) && !name.startsWith(entityPackage)
                        && !name.startsWith("java.lang.")) {
                    throw new InvalidClassException(name, "Unexpected class in music file info");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Save the music info to local file.
     */
    public void persistMusicFileInfo() {
        // Snapshot the list so the background thread writes a stable copy while the live list
        // keeps changing.
        final List<MusicFileInfo> musicFileList = new ArrayList<MusicFileInfo>();
        final long sequence;
        synchronized (mMusicFileList) {
            musicFileList.addAll(mMusicFileList);
            sequence = SAVE_SEQUENCE.incrementAndGet();
        }
        // An empty list is never written, so after the last entry is removed the file still holds
        // the previous contents.
        if (musicFileList.size() > 0) {
            new Thread() {

                @Override
                public void run() {
                    synchronized (SAVE_LOCK) {
                        // Saves run one at a time; a snapshot older than the one already
                        // written returns without writing.
                        if (sequence < sWrittenSequence) {
                            return;
                        }

                        FileOutputStream fos = null;
                        ObjectOutputStream oos = null;

                        try {
                            fos = new FileOutputStream(MUSIC_FILE_INFO);
                            oos = new ObjectOutputStream(fos);
                            oos.writeObject(musicFileList);
                            oos.flush();
                            fos.flush();
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage());
                        } finally {
                            if (oos != null) {
                                try {
                                    oos.close();
                                } catch (Exception e) {
                                    Logger.e(TAG, e.getMessage());
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (Exception e) {
                                    Logger.e(TAG, e.getMessage());
                                }
                            }
                        }
                        sWrittenSequence = sequence;
                    }
                }
            }.start();
        }
    }

    /**
     * Rename the music name by the MD5.
     * 
     * @param musicId the music id.
     * @param albumId the album id.
     * @param format the music download format.
     * 
     * @return The new name of the music.
     */
    public String renameMusicFileName(final String musicId, final String albumId,
            final String format) {
        String fileName = null;
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // The name depends only on musicId and albumId, so the same track always maps to the
            // same file whatever its format.
            byte[] result = md5.digest(Utils.generateMusicDownloadInfoId(musicId, albumId)
                    .getBytes());
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                // Bytes are signed; adding 256 maps e.g. -1 to 255 so it prints as "ff".
                int value = result[i];
                if (value < 0) {
                    value += 256;
                }
                // Pads single hex digits, e.g. 10 becomes "0a", keeping the name at 32 hex
                // characters before the extension.
                if (value < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(value));
            }
            buf.append(".").append(format);
            fileName = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Null when MD5 is unavailable; callers must handle a missing name.
        return fileName;
    }

    /**
     * Add music file info.
     * 
     * @param musicFileInfo the music file info.
     */
    public void addMusicFileInfo(final MusicFileInfo musicFileInfo) {
        // Every access to the list takes this lock.
        synchronized (mMusicFileList) {
            mMusicFileList.add(musicFileInfo);
        }
    }

    /**
     * Judge whether the music is exist.
     * 
     * @param musicId the music id.
     * @param albumId the album id.
     * 
     * @return the music info.
     */
    public MusicFileInfo isMusicFileExist(final String musicId, final String albumId) {
        if (TextUtils.isEmpty(musicId) || TextUtils.isEmpty(albumId)) {
            // Music does not exist
            return null;
        }
        MusicFileInfo musicInfo = null;
        // The loop keeps scanning after a match, so with duplicates the last matching entry wins.
        synchronized (mMusicFileList) {
            Iterator<MusicFileInfo> iter = mMusicFileList.iterator();
            while (iter.hasNext()) {
                MusicFileInfo musicFileInfo = iter.next();
                if (musicId.equals(musicFileInfo.getMusicId())
                        && albumId.equals(musicFileInfo.getAlbumId())) {
                    musicInfo = musicFileInfo;
                }
            }
        }
        return musicInfo;
    }

    /**
     * Destroy the instance of this class.
     */
    public void destroy() {
        if (null != mFileObserver) {
            // Watching stops before the final save so a delete event cannot touch the list while
            // it is being cleared.
            mFileObserver.stopWatching();
            mFileObserver = null;
        }
        // The save copies the list first, so clearing it on the next line does not empty what gets
        // written.
        persistMusicFileInfo();
        mMusicFileList.clear();
        mMusicFileList = null;
        mMusicFileManager = null;
    }

    /**
     * Send music download broadcast to UI thread.
     * 
     * @param musicId the music id.
     * @param albumId the ablum id.
     */
    private void sendMusicDownloadStateChangeBroadcast(final String musicId, final String albumId) {
        // No broadcast can be sent before getInstanse has supplied a context, e.g. during the
        // eager constructor run.
        if (TextUtils.isEmpty(musicId) || TextUtils.isEmpty(albumId) || null == mContext) {
            return;
        }
        Intent it = new Intent(
                "com.sonyericsson.playnowchina.android.dowload_musiclist_update_broadcast");
        it.putExtra("extra_key_download_broadcast_musicid", musicId);
        it.putExtra("extra_key_download_broadcast_albumid", albumId);
        mContext.sendBroadcast(it);
        Log.d(TAG, "sendMusicDownloadStateChangeBroadcast, musicId: " + musicId + " albumId: "
                + albumId);
    }
}
