package com.sonyericsson.playnowchina.android.phone.pay;

import android.os.FileObserver;

import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.entity.BackupMusicPayStatusOrder;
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
 * Singleton that keeps pending pay status orders in memory and mirrors them to one serialized file
 * under the music root directory.
 */
public class MusicPayStatusLocalCacheManager {
	
	private static final String TAG = "MusicPayStatusLocalCacheManager";
	private static final String MUSIC_PAY_STATUS_CACHE_INFO = ServerConfig.MUSIC_ROOT_PATH + ".musicpaystatusfile";
	/**
	 * Static and only checked and set under the class lock, so one save thread at a time writes the
	 * file.
	 */
	private static boolean mIsSaving = false;
	private static MusicPayStatusLocalCacheManager mMusicPayStatusManager = new MusicPayStatusLocalCacheManager();
	
	private List<BackupMusicPayStatusOrder> mMusicOrderList = new ArrayList<BackupMusicPayStatusOrder>();
	/**
	 * Watches only the cache file itself; deleting or moving it away prunes the in-memory list.
	 */
	private FileObserver mFileObserver = new FileObserver(MUSIC_PAY_STATUS_CACHE_INFO) {
		
		@Override
		public void onEvent(int event, String path) {
			
			switch(event) {
				case FileObserver.DELETE :
				case FileObserver.MOVED_FROM :
					updatePayStatusList();
					break;
				default:
					break;
			}	
		}
	};
	
	private MusicPayStatusLocalCacheManager() {}
	
	/**
	 * The instance is created eagerly when the class loads, so this never returns null.
	 */
	public static MusicPayStatusLocalCacheManager getInstanse() {
		return mMusicPayStatusManager;
	}
	
	/**
	 * Init MusicPayStatusLocalCacheManager.
	 */
	public void init() {
		
		// Replaces the list with the file contents, or with an empty list when the file is missing
		// or unreadable.
		mMusicOrderList = readMusicFileInfosFromFile();
		Logger.d(TAG, "init: order list size is "+ mMusicOrderList.size());
		
		// destroy() nulls the observer, so init() after destroy() builds a new one with the same
		// behaviour.
		if (mFileObserver == null) {
			
			mFileObserver = new FileObserver(MUSIC_PAY_STATUS_CACHE_INFO) {

				@Override
				public void onEvent(int event, String path) {
					switch(event) {
						case FileObserver.DELETE :
						case FileObserver.MOVED_FROM :
							updatePayStatusList();
							break;
						default:
							break;
					}	

				}
			};
		}
		
		mFileObserver.startWatching();
	}
	
	/**
	 * Update pay status order list.
	 */
	private void updatePayStatusList() {

		/*
		 * Update order list when delete action of file observer is triggered.
		 */
		File musicOrderFile = new File(ServerConfig.MUSIC_ROOT_PATH);
		// File.list() returns null for a path that is not a directory, and Arrays.asList would
		// then throw.
		if (!musicOrderFile.exists() ) {
			musicOrderFile.mkdirs();
		}
		
		// Get all file names in the music root directory.
		List<String> fileList = Arrays.asList(musicOrderFile.list());
		
		// Remove orders from mMusicOrderList whose order id has no matching file.
		synchronized(mMusicOrderList) {
			Iterator<BackupMusicPayStatusOrder> iter = mMusicOrderList.iterator();
			while(iter.hasNext()) {
				
				BackupMusicPayStatusOrder info = iter.next();
				// Orders are kept only while a file named exactly after their order id exists in the
				// music root.
				if (!fileList.contains(info.getOrderId())) {
					
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Read pay status order list from file.
	 * @return Pay status order list
	 */
	@SuppressWarnings("unchecked")
	public List<BackupMusicPayStatusOrder> readMusicFileInfosFromFile() {

		File musicFile = new File(MUSIC_PAY_STATUS_CACHE_INFO);
		
		// Creating the parent here means a later save can open the file even on first run.
		if (!musicFile.getParentFile().exists()) {
			
			musicFile.getParentFile().mkdirs();
		}
		
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		List<BackupMusicPayStatusOrder> musicInfoList = null;
		
		try {
			
			fileInputStream = new FileInputStream(musicFile);
			// Resolution is limited to classes isOrderCacheClass accepts, so the stream cannot
			// build objects of other types.
			objectInputStream = new ObjectInputStream(fileInputStream) {
				
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!isOrderCacheClass(name)) {
						throw new InvalidClassException(name, "Unexpected class in order cache file");
					}
					return super.resolveClass(desc);
				}
			};
			// Any failure, including a missing file or a rejected class, is logged and leaves the
			// result null.
			musicInfoList = (ArrayList<BackupMusicPayStatusOrder>) objectInputStream.readObject();
			
		} catch (Exception e) {
			Logger.e(TAG, "" + e.getMessage());
		} finally {
			
			if (objectInputStream != null) {
				
				try {
					objectInputStream.close();
				} catch (Exception e) {
					// Ignore
				}	
			}
			
			if (fileInputStream != null) {
				
				try {
					fileInputStream.close();
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage());
				}	
			}
		}
		
		// An empty list is returned on failure, and the in-memory list is then left as it was.
		if (musicInfoList == null) {
			
			musicInfoList = new ArrayList<BackupMusicPayStatusOrder>();
		} else {
			
			// Replace the cached order list with the list read from file.
			resetMusicPayStatusList(musicInfoList);
		}
		
		return musicInfoList;
	}
	
	/**
	 * Whether a class may appear in the pay status order cache file.
	 * @param name Class name from the stream
	 * @return true if the class belongs to the order list format
	 */
	private static boolean isOrderCacheClass(String name) {
		String entityName = BackupMusicPayStatusOrder.class.getName();
		// Keeps the trailing dot, so the prefix matches only classes directly in the entity
		// package or its subpackages.
		String entityPackage = entityName.substring(0, entityName.lastIndexOf('.') + 1);
		return ArrayList.class.getName().equals(name)
				|| name.startsWith(entityPackage)
				|| name.startsWith("java.lang.")
				|| (name.length() == 2 && name.charAt(0) == '[');
	}
	
	/**
	 * Save pay status order list to file.
	 */
	public void persistMusicFileInfo() {
		
		// Writes on a background thread; a copy of the list taken under its lock is serialized.
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				// A save requested while another is running is skipped, not queued, so changes
				// made meanwhile wait for the next call.
				boolean canSave;
				synchronized (MusicPayStatusLocalCacheManager.class) {
					canSave = !mIsSaving;
					if (canSave) {
						mIsSaving = true;
					}
				}
				if (canSave) {
					
					FileOutputStream fileOutputStream = null;
					ObjectOutputStream objectOutputStream = null;
					
					try {
						
						// Truncates the file before writing; a failure part way leaves a file that
						// the next read rejects.
						List<BackupMusicPayStatusOrder> snapshot;
						synchronized (mMusicOrderList) {
							snapshot = new ArrayList<BackupMusicPayStatusOrder>(mMusicOrderList);
						}
						fileOutputStream = new FileOutputStream(MUSIC_PAY_STATUS_CACHE_INFO);
						objectOutputStream = new ObjectOutputStream(fileOutputStream);
						objectOutputStream.writeObject(snapshot);
						objectOutputStream.flush();
						fileOutputStream.flush();
					
					} catch (Exception e) {
						Logger.e(TAG, e.getMessage());
					} finally {
						
						if (objectOutputStream != null) {
							try {
								objectOutputStream.close();
							} catch (Exception e) {
								Logger.e(TAG, e.getMessage());
							}
						}
						
						if (fileOutputStream != null) {
							try {
								
								fileOutputStream.close();
							} catch (Exception e) {
								Logger.e(TAG, e.getMessage());
							}
						}
					}
					
					// Reset only after both streams are closed, so the next save starts after this
					// one has finished.
					synchronized (MusicPayStatusLocalCacheManager.class) {
						mIsSaving = false;
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Add a music order info to list.
	 * @param info
	 */
	public void addMusicPayStatusInfo(BackupMusicPayStatusOrder info) {
		
		// Duplicates are not checked; the same order may be added twice.
		synchronized(mMusicOrderList) {
			
			mMusicOrderList.add(info);
			Logger.d(TAG, "addMusicPayStatusInfo: order list size is "+ mMusicOrderList.size());
		}
	}
	
	/**
	 * Reset music pay status list.
	 * @param list
	 */
	public void resetMusicPayStatusList(List<BackupMusicPayStatusOrder> list) {
		
		synchronized(mMusicOrderList) {
			mMusicOrderList.clear();
			// A null or empty list simply clears the cache.
			if (list != null && list.size() > 0) {
				mMusicOrderList.addAll(list);
			}
			Logger.d(TAG, "resetMusicPayStatusList: order list size is "+ mMusicOrderList.size());
		}
	}
	
	/**
	 * Release resources.
	 */
	public void destroy() {
		
		if (mFileObserver != null) {
			
			mFileObserver.stopWatching();
			mFileObserver = null;
		}
		
		mMusicOrderList.clear();
		// After this, add, reset and persist throw until init() is called again.
		mMusicOrderList = null;
		
		File musicFile = new File(MUSIC_PAY_STATUS_CACHE_INFO);
		if (musicFile.exists()) {
			
			// Deleting the file also removes the on-disk copy, so pending orders are lost for
			// good.
			musicFile.delete();
		}
	}
	
	/**
	 * Is mMusicOrderList exist.
	 * @return
	 */
	public boolean isOrderCacheListExist() {
		
		boolean isOrderCacheListExist = false;
		if (mMusicOrderList != null && mMusicOrderList.size() > 0) {
			
			 isOrderCacheListExist = true;
		}
		Logger.d(TAG, "isOrderCacheListExist: order list size is "+ (mMusicOrderList == null ? 0 : mMusicOrderList.size()));
		
		return isOrderCacheListExist;
	}
	
	/**
	 * Is cache file exist.
	 * @return
	 */
	public boolean isOrderCacheFileExist() {
		
		boolean isOrderCacheFileExist = false;
		File musicFile = new File(MUSIC_PAY_STATUS_CACHE_INFO);
		if (musicFile.exists()) {
			
			isOrderCacheFileExist = true;
		}
		
		return isOrderCacheFileExist;
	}
	
	/**
	 * Get the order which still waiting for callback by musicid, albumid and somcid.
	 * @param musicId
	 * @param albumId
	 * @param somcId
	 * @return Order which still waiting for callback.
	 */
	public BackupMusicPayStatusOrder getOrderStillWaitingForCallback(String musicId, String albumId, String somcId) {
		
		BackupMusicPayStatusOrder musicOrder = null;
		List<BackupMusicPayStatusOrder> list = null;
		
		// Falls back to the file only when the memory list is empty or null; reading it also
		// refills the memory list.
		if (mMusicOrderList != null && mMusicOrderList.size() > 0) {
			
			list = mMusicOrderList;
		} else {
			
			list = readMusicFileInfosFromFile();
		}
		
		// Keeps scanning after a match, so the last matching order wins. Null arguments throw.
		for (BackupMusicPayStatusOrder order : list) {
			
			if (musicId.equals(order.getMusicId()) && albumId.equals(order.getAlbumId()) && somcId.equals(order.getSomcId())) {
				
				musicOrder = order;
			} 
		}
		Logger.d(TAG, "getOrderStillWaitingForCallback: order list size is "+ (mMusicOrderList == null ? 0 : mMusicOrderList.size()));
		return musicOrder;
	}
	
	/**
	 * Get the order which still waiting for callback by musicid, albumid, somcid and orderid.
	 * @param musicId
	 * @param albumId
	 * @param somcId
	 * @param orderId
	 * @return Order which still waiting for callback.
	 */
	public BackupMusicPayStatusOrder getOrderStillWaitingForCallbackWithOrderId(String musicId, String albumId, String somcId, String orderId) {
		
		BackupMusicPayStatusOrder musicOrder = null;
		
		List<BackupMusicPayStatusOrder> list = null;
		if (mMusicOrderList != null && mMusicOrderList.size() > 0) {
			
			list = mMusicOrderList;
		} else {
			
			list = readMusicFileInfosFromFile();
		}
		
		// Same as above with the order id added to the match; the last match is returned.
		for (BackupMusicPayStatusOrder order : list) {
			
			if (musicId.equals(order.getMusicId()) && albumId.equals(order.getAlbumId()) && somcId.equals(order.getSomcId()) && orderId.equals(order.getOrderId())) {
				
				musicOrder = order;
			} 
		}
		Logger.d(TAG, "getOrderStillWaitingForCallbackWithOrderId: order list size is "+ (mMusicOrderList == null ? 0 : mMusicOrderList.size()));
		return musicOrder;
	}
	
	/**
	 * Remove pay status info from mMusicOrderList.
	 * @param info
	 */
	public void removePayStatusInfo(BackupMusicPayStatusOrder info) {
		
		BackupMusicPayStatusOrder musicOrder = null;
		
		
		if (mMusicOrderList != null && mMusicOrderList.size() > 0) {

			// Removes only the first match; fields of stored orders must be non-null or equals
			// throws.
			for (int i = 0;i < mMusicOrderList.size(); i++) {

				musicOrder = mMusicOrderList.get(i);
				if (musicOrder.getAlbumId().equals(info.getAlbumId()) && musicOrder.getMusicId().equals(info.getMusicId()) && musicOrder.getSomcId().equals(info.getSomcId()) && musicOrder.getOrderId().equals(info.getOrderId())) {

					mMusicOrderList.remove(i);
					Logger.d(TAG, "removePayStatusInfo: order list size is "+ mMusicOrderList.size());
					break;
				} 
			}
		}
	}
}
