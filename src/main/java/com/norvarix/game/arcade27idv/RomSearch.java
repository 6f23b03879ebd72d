/*
 * Walks a directory tree on a background thread, collecting ROM paths and writing them one per
 * line to a cache file. The thread started by startSearch waits in checkSearchSync, reloads
 * existing cache entries in append mode, recurses through updateRomList, saves the list, then
 * calls the listener. accept skips paths already in the list; it judges zip files by the
 * emulator's getRomInfo when one is set, otherwise by the names of their first entries, and other
 * files by extension alone.
 */
package com.norvarix.game.arcade27idv;

import android.util.Log;

import com.norvarix.Emulator;
import com.norvarix.RomInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RomSearch {

	private boolean mAppendMode = false;
	private final static String LOG_TAG ="RomSearch";
	private static final boolean DBG = true;
	private volatile boolean mInSearching = false;
	private ArrayList<String> mRomList = new ArrayList<String>();
	private String[] mFilters;
	private String mCacheFileName;
	private String mRootDir;
	/**
	 * Static, so it is shared by all instances; the four-argument constructor leaves it as the
	 * last emulator any instance set.
	 */
	private static Emulator mEmu = null;
    /**
     * Without an emulator, a zip is rejected once six non-directory entries have failed to match,
     * since the check runs after the count reaches 6.
     */
    private static final int ZIP_ENTRY_MAX =  5;
    
	/**
	 * Search rom files in rootDir path with ext filters.
	 * @param rootDir Search path in the directory, should be pass sdcard
	 * @param exts  Search rom's extension, such as ".iso", ".pce", etc
	 */
	public RomSearch(String rootDir, String cacheFile, String exts[], boolean append) {
		mFilters = exts;
		mCacheFileName = cacheFile;
		mRootDir = rootDir;
		mAppendMode = append;
	}
	
	/**
	 *  New add one emulator param to help get rom info
	 * @param rootDir
	 * @param cacheFile
	 * @param exts
	 * @param emu
	 */
	public RomSearch(String rootDir, String cacheFile, String exts[], Emulator emu,
			boolean append) {
		mFilters = exts;
		mCacheFileName = cacheFile;
		mRootDir = rootDir;
		mAppendMode = append;

		if (DBG) Log.d(LOG_TAG, "set emu for getting rom info");
		mEmu = emu;
		if (mEmu == null) {
			Log.w(LOG_TAG, "WARNING, emu is null");
		}
	}
	

	/**
	 * Polls every 200 ms until mInSearching clears, then claims it; an interrupt is logged and
	 * polling goes on.
	 */
	private synchronized void checkSearchSync() {
		while (mInSearching) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mInSearching = true;
	}

	public void startSearch(final SearchListener listener) {
		if (DBG) Log.d(LOG_TAG, "Start search "+mRootDir+" Append mode="+mAppendMode);
		new Thread() {
			public void run() {
				// The listener runs even when the search throws, and mInSearching clears only
				// after it returns.
				checkSearchSync();
				
				try {
					if (mAppendMode)
						loadRomListFromCache();
					updateRomList(mRootDir);
					saveRomListToCache(mCacheFileName);
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
				}
				if (listener != null) {
					listener.onSearchCompleted();
				}
				mInSearching = false;
			}
		}.start();

	}
	
	private boolean isRomExistsInList(String fn) {
		return mRomList.contains(fn);
	}

	/**
	 * Keeps only lines naming files that still exist, so deleted ROMs drop out; with no cache
	 * file, FileReader throws, the exception is caught and the list stays empty.
	 */
	private void loadRomListFromCache() {
		if (DBG) Log.d(LOG_TAG, "Loading list from cache"+mCacheFileName);
		mRomList.clear();
		File fc = new File(mCacheFileName);
		if (!fc.exists()) {
			if (DBG) Log.d(LOG_TAG, "Loading rom list from cachem ret=0");
		}
		
		try {
			FileReader fr = new FileReader(fc);
			BufferedReader br = new BufferedReader(fr);
			String line = "";
			try {
				while ((line = br.readLine()) != null) {
					File f = new File(line);
					if (f.exists()) {
						mRomList.add(line);
					}
				}
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();

		} 
		if (DBG) Log.d(LOG_TAG, "Load rom list from cache ="+mRomList.size());
	}
	
	/**
	 * Overwrites the cache with the whole current list, creating its parent directory if needed.
	 */
	private void saveRomListToCache(String fn) {
		if (DBG) Log.d(LOG_TAG, "Save found rom to cache list (" + mRomList + ")");
		File fc = new File(fn);
		if (DBG) Log.d(LOG_TAG, "CACHE dir="+fc.getParent());
		File f = new File(fc.getParent());
		if (!f.exists()) {
			f.mkdirs();
		}

		try {
			fc.createNewFile();
			FileOutputStream fos = new FileOutputStream(fc);
			PrintWriter pw = new PrintWriter(fos);
			for (int i = 0; i < mRomList.size(); i++) {
				pw.println(mRomList.get(i));
			}
			pw.flush();
			pw.close();
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Prefix matching also skips siblings sharing the prefix: an entry "/sdcard/arc" would exclude
	 * "/sdcard/arcade".
	 */
	private boolean isInIgnorePathList(String absPath){
		for(String path: AppConfig.SEARCH_PATH_IGNORE){
			if (absPath.startsWith(path))	//we use starsWith because absPath have full path. e.g: /sdcard/arcade/cache
				return true;
		}
		return false;
	}
	
	/**
	 * Depth-first; a directory that cannot be listed returns null and is skipped, and the ignore
	 * list applies to subdirectories, not the root.
	 */
	private void updateRomList(String path) {
		if (DBG) Log.d(LOG_TAG, "searching game rom in " + path);
		File dir = new File(path);
		if (dir == null) {
			if (DBG) Log.d(LOG_TAG, "new directoy object return null");
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			if (DBG) Log.d(LOG_TAG, "list directory file return null");
			return;
		}
		if (DBG) Log.d(LOG_TAG, "FILE NUM ="+files.length);
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (DBG) Log.d(LOG_TAG, "FILE(ABS) = "+f.getAbsolutePath());
			if (f.isDirectory()) {
				if (isInIgnorePathList(f.getAbsolutePath()))// check whether the absolute path is in this path list
					continue;
				updateRomList(f.getAbsolutePath());
			} else {
				if (accept(f)) {
					
					if (DBG) Log.d(LOG_TAG, "ROM full name is " + f.getAbsolutePath());
					mRomList.add(f.getAbsolutePath());
				}
			}
		}
		if (DBG) Log.d(LOG_TAG,"searching game rom in " + path+"done");
	}

	/**
	 * Matching against the list, which in append mode holds the cached paths, keeps a ROM from
	 * being checked and added twice; the name is lower-cased, so filter extensions must be
	 * lower-case to match.
	 */
	private boolean accept(File file) {
		if (DBG) Log.d(LOG_TAG, "accept " + file.getName() + "?");

		if (isRomExistsInList(file.getAbsolutePath())) {
			if (DBG) Log.d(LOG_TAG, "File (" + file.getAbsolutePath()
					+ ") already in cache");
			return false;
		}
		String fn = file.getName();
		boolean result = false;
		fn = fn.toLowerCase();
		if (isZipFile(fn)) {
			result = acceptZip(file);

		} else {
			result = acceptFile(fn);
		}
		return result;

	}

	private boolean isZipFile(String fn) {
		return fn.toLowerCase().endsWith(".zip");
	}
	
	private boolean acceptFile(String fn) {
		for (String ext : mFilters) {
			if (fn.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean acceptZip(File file) {
		if (DBG) Log.d(LOG_TAG, "ENTER accept zip " + file.getName());
		boolean result = false;
		ZipInputStream zip = null;
		try {
			// When an emulator is set, its verdict alone decides and the entries are not opened.
			if (mEmu != null) {
				if (DBG) Log.d(LOG_TAG, "emu check and accept ...");
				RomInfo ri = new RomInfo();
				if (DBG) Log.d(LOG_TAG, "emu to check rom " + file.getAbsolutePath());
				result = mEmu.getRomInfo(file.getAbsolutePath(), ri);
				return result;
			} else {
				try {
					zip = new ZipInputStream(new FileInputStream(file));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				ZipEntry entry = null;
				int number = 0;
				while (true) {
					try {
						entry = zip.getNextEntry();
						if (entry == null)
							break;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					// Directory entries are neither matched nor counted toward the limit.
					if (!entry.isDirectory()) {
						if (acceptFile(entry.getName())) {
							if (DBG) Log.d(LOG_TAG, "zip file " + file.getAbsolutePath() + " is acceptable");
							return true;
						}
						// only the first few entries are checked
						number++;
						if (number > ZIP_ENTRY_MAX)
							break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zip != null)
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		if (DBG) Log.d(LOG_TAG, "zip file " + file.getName() + " is NOT acceptable");
		return result;
	}
	
	 public interface SearchListener {
	        void onSearchCompleted();
	    } 
	
}
