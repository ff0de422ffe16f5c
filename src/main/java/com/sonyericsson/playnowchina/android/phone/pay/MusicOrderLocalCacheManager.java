/*
 * Keeps a local cache of paid music orders that could not be backed up to the server, stored as
 * one serialized list in a hidden file under the music root directory. A single shared instance
 * holds the in-memory list. init loads it from the file, drops entries whose order id has no
 * matching name in that directory, and starts a file observer that repeats this pruning.
 * backupSuccessPaidOrder sends one order and, on failure, adds it to the list and rewrites the
 * file on a background thread. Called with null, it replays every cached order.
 */
package com.sonyericsson.playnowchina.android.phone.pay;

import android.os.FileObserver;

import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.entity.BackupMusicOrder;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 本地缓存文件管理类
 */
public class MusicOrderLocalCacheManager {
    private static final String TAG = "MusicOrderLocalCacheManager";
    /**
     * The cache file sits inside the music root directory, so the listing checked in
     * updateOrderList also contains this file's own name.
     */
    private static final String MUSIC_ORDER_CACHE_INFO = ServerConfig.MUSIC_ROOT_PATH
            + ".musicorderfile";
    /**
     * This static flag is shared by all writer threads; a persist request made while a write is
     * running returns without writing.
     */
    private static boolean mIsSaving = false;
    private static MusicOrderLocalCacheManager mMusicOrderManager = new MusicOrderLocalCacheManager();
    private List<BackupMusicOrder> mMusicOrderList = new ArrayList<BackupMusicOrder>();
    /**
     * Only the cache file path is watched, so these events concern that one file.
     */
    private FileObserver mFileObserver = new FileObserver(MUSIC_ORDER_CACHE_INFO) {

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.MOVED_FROM:
                case FileObserver.DELETE:
                    // When the cache file is deleted or moved away, only the pruning runs; the
                    // in-memory list survives, so a later persist writes the file again.
                    updateOrderList();
                    break;

                default:
                    break;
            }
        }
    };

    private MusicOrderLocalCacheManager() {
    }

    public static MusicOrderLocalCacheManager getInstanse() {
        return mMusicOrderManager;
    }

    public void init() {
        // The read already copies its entries into the current list, then the returned list
        // replaces the field, so the field ends up holding the deserialized list object itself.
        mMusicOrderList = readMusicFileInfosFromFile();
        updateOrderList();
        mFileObserver.startWatching();
    }
    
    private void updateOrderList() {
        File musicOrderFile = new File(ServerConfig.MUSIC_ROOT_PATH);
        if (!musicOrderFile.exists()) {
            musicOrderFile.mkdirs();
        }
        // The directory is created first so that list reads an existing directory. Ids are matched
        // against plain entry names: an order with id "A1" survives only if an entry named "A1"
        // lies directly in the music root.
        List<String> fileList = Arrays.asList(musicOrderFile.list());
        Iterator<BackupMusicOrder> iter = mMusicOrderList.iterator();
        while (iter.hasNext()) {
            BackupMusicOrder info = iter.next();
            if (!fileList.contains(info.getOrderId())) {
                iter.remove();
            }
        }
    }

    /**
     * 文件读取,并同步到集合中
     */
    @SuppressWarnings("unchecked")
    public List<BackupMusicOrder> readMusicFileInfosFromFile() {
        // 父目录不存在则创建
        File musicFile = new File(MUSIC_ORDER_CACHE_INFO);
        if (!musicFile.getParentFile().exists()) {
            musicFile.getParentFile().mkdirs();
        }

        // This stays null when the file is missing, unreadable or rejected by the class check; the
        // exception is logged and an empty list is returned instead.
        List<BackupMusicOrder> resetMusicOrder = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(musicFile);
            ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // resolveClass runs for every class descriptor in the stream, so any class
                    // outside the allowed set aborts the whole read with InvalidClassException,
                    // which the catch below logs.
                    Class<?> cls = super.resolveClass(desc);
                    if (!isOrderCacheClass(cls)) {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected class in order cache");
                    }
                    return cls;
                }
            };
            resetMusicOrder = (ArrayList<BackupMusicOrder>) ois
                    .readObject();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage() + "");
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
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

        if (null == resetMusicOrder) {
            resetMusicOrder = new ArrayList<BackupMusicOrder>();
        } else {
            // A successful read also replaces the shared in-memory list, so entries added since
            // the last write are lost; an empty result leaves the in-memory list unchanged.
            resetMusicOrderList(resetMusicOrder);
        }
        return resetMusicOrder;
    }

    private static boolean isOrderCacheClass(Class<?> cls) {
        // Arrays are unwrapped to their element type, e.g. int[][] becomes int, which then passes
        // as primitive.
        while (cls.isArray()) {
            cls = cls.getComponentType();
        }
        if (cls.isPrimitive() || cls == ArrayList.class
                || cls.isAssignableFrom(BackupMusicOrder.class)) {
            return true;
        }
        String name = cls.getName();
        // The package is the text before the last dot, so subpackages do not match; a name without
        // a dot gives Math.max(-1, 0) = 0 and an empty package.
        String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
        String orderName = BackupMusicOrder.class.getName();
        String orderPkg = orderName.substring(0, Math.max(orderName.lastIndexOf('.'), 0));
        return "java.lang".equals(pkg) || orderPkg.equals(pkg);
    }

    /**
     * 持久化音乐文件属性
     */
    public void persistMusicFileInfo() {
        new Thread() {
            @Override
            public void run() {
                // A write already in progress makes this request do nothing, even if the list has
                // changed since.
                if (mIsSaving) {
                    return;
                }
                mIsSaving = true;
                FileOutputStream fos = null;
                ObjectOutputStream oos = null;
                try {
                    fos = new FileOutputStream(MUSIC_ORDER_CACHE_INFO);
                    oos = new ObjectOutputStream(fos);
                    // The whole list is written as one object, matching the single readObject cast
                    // in the reader; opening the stream without append replaces any earlier
                    // content.
                    oos.writeObject(mMusicOrderList);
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

                // Reached after a failed write too, since every exception above is caught, so a
                // failure never leaves later writes blocked.
                mIsSaving = false;
            }
        }.start();
    }

    /**
     * 添加单条音乐文件属性
     */
    public void addMusicOrderInfo(BackupMusicOrder info) {
        // The lock is the current list object, so it guards against other locked callers only as
        // long as the field is not reassigned.
        synchronized (mMusicOrderList) {
            mMusicOrderList.add(info);
        }
    }

    /**
     * 更新音乐文件属性至集合中
     */
    public void resetMusicOrderList(List<BackupMusicOrder> list) {
        synchronized (mMusicOrderList) {
            // Clearing happens before copying, so passing null or an empty list empties the cache;
            // the replay path relies on this.
            mMusicOrderList.clear();
            if (null != list && list.size() > 0) {
                mMusicOrderList.addAll(list);
            }
        }
    }

    /**
     * 移除音乐文件及属性
     */
    public void destroy() {
        if (null != mFileObserver) {
            // The observer is stopped before the delete below, so removing the file does not
            // trigger a pruning callback.
            mFileObserver.stopWatching();
            mFileObserver = null;
        }

        mMusicOrderList.clear();
        // After this call, isOrderCacheListExist reports false until init assigns a new list.
        mMusicOrderList = null;
        File musicFile = new File(MUSIC_ORDER_CACHE_INFO);
        if (musicFile.exists()) {
            musicFile.delete();
        }
    }

    /**
     * 判断音乐备份list是否为空
     */
    public boolean isOrderCacheListExist() {
        boolean isOrderCacheListExist = false;
        // The null check covers the state left by destroy.
        if (null != mMusicOrderList && mMusicOrderList.size() > 0) {
            isOrderCacheListExist = true;
        }
        return isOrderCacheListExist;
    }

    /**
     * 判断音乐备份至服务器的文件是否存在
     */
    public boolean isOrderCacheFileExist() {
        boolean isOrderCacheFileExist = false;
        File musicFile = new File(MUSIC_ORDER_CACHE_INFO);
        if (musicFile.exists()) {
            isOrderCacheFileExist = true;
        }
        return isOrderCacheFileExist;
    }

    /**
     * 检测备份到服务器失败的订单
     */
    public BackupMusicOrder isOrderFailedWhenBackupToServer(String musicId,
            String albumId, String orderId) {
        // Reading the file fresh also resets the shared in-memory list; when several entries
        // match, the last one is returned.
        List<BackupMusicOrder> list = MusicOrderLocalCacheManager.getInstanse()
                .readMusicFileInfosFromFile();

        BackupMusicOrder isNeededBackupAgain = null;
        for (BackupMusicOrder backupMusicOrder : list) {
            if (musicId.equals(backupMusicOrder.getAlbumId()) && albumId.equals(backupMusicOrder.getAlbumId())
                    && orderId.equals(backupMusicOrder.getOrderId())) {
                isNeededBackupAgain = backupMusicOrder;
            }
        }
        return isNeededBackupAgain;
    }

    /**
     * 将购买曲目信息,备份到云服务器<br>
     * 备份成功后,则删除对应的购买订单<br>
     * 备份失败则存储至本地,延迟备份
     * 
     * @param order
     *            单笔购买订单
     */
    public static void backupSuccessPaidOrder(final BackupMusicOrder order) {
        // 为空表示从本地文件读取并获取所有购买记录，然后逐条同步到服务器上
        if (null == order) {
            MusicOrderLocalCacheManager manager = MusicOrderLocalCacheManager
                    .getInstanse();
            List<BackupMusicOrder> orderList = manager
                    .readMusicFileInfosFromFile();
            // 记录同步到服务器上失败的订单记录，待同步成功后从文件里移除它们
            if (orderList != null && orderList.size() > 0) {
                // The list is emptied before replaying so that only orders whose backup fails get
                // added back by the failure callback.
                manager.resetMusicOrderList(null);
                for (BackupMusicOrder backupMusicOrder : orderList) {
                    backupSuccessPaidOrder(backupMusicOrder);

                }

                // A non-empty list after the loop is written back; otherwise the cache file is
                // deleted. Example: the file holds A and B, A succeeds and B fails, so only B is
                // re-added and persisted.
                if (manager.isOrderCacheListExist()) {
                    manager.persistMusicFileInfo();
                } else {
                    manager.destroy();
                }
            }
            return;
        }

        HttpRequestManager.backupSuccessPaidOrder(order.getOrderId(),
                order.getAcquisitionTime(), order.getSomcId(),
                new RequestCallback<List<Boolean>>() {

                    @Override
                    public void onSuccess(List<Boolean> data, PageInfo pageInfo) {
                        Logger.d(TAG,
                                "purchase backup to server successfully!");
                        // Success starts a null-order pass, which re-reads the file and resends
                        // whatever is still cached there.
                        backupSuccessPaidOrder(null);
                    }

                    @Override
                    public void onFailed(int statusCode, String content) {
                        Logger.e(TAG, "purchase backup to server failed!");
                        MusicOrderLocalCacheManager manager = MusicOrderLocalCacheManager
                                .getInstanse();
                        // init reloads and prunes from the file before the failed order is
                        // appended, so the rewrite keeps the earlier cached entries and adds this
                        // one.
                        manager.init();
                        manager.addMusicOrderInfo(order);
                        manager.persistMusicFileInfo();
                    }

                    @Override
                    public void onFindCache(List<Boolean> data, PageInfo pageInfo) {
                    }
                });
    }

}
