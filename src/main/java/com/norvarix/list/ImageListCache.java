/*
 * Loads list rows from a cache file that holds one file path per line, keeping only paths whose
 * files exist, and answers the title, summary and image hooks of ImageListBase from per-row maps.
 * Each row is a map keyed by the ITEM_ constants, filled by setNode through subclass hooks that
 * receive a running index. The list is built before the base onCreate installs the adapter, and
 * refresh rebuilds it before notifying the adapter. An optional comparator reorders rows after
 * loading, and each map keeps its load-time index.
 */
package com.norvarix.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class ImageListCache extends ImageListBase {
    protected static final String LOG_TAG = "ImageListCache";
    private static final boolean DBG = true;

    public static final String ITEM_INDEX = "ITEM_INDEX";
    public static final String ITEM_TITLE = "ITEM_TITLE";
    public static final String ITEM_SUMMARY = "ITEM_SUMMARY";
    public static final String ITEM_BITMAP = "ITEM_BITMAP";
    public static final String ITEM_FILE = "ITEM_FILE";
    /**
     * One map per listed file, in comparator order if a comparator is given; the list object is
     * created once and cleared on each reload.
     */
    private ArrayList<HashMap<String, Object>> mContentList;

    protected void onCreate(Bundle savedInstanceState) {
        if (DBG)
            Log.d(LOG_TAG, "onCreate ImageListCache");
        // The list must exist and be filled before super.onCreate, because the base class attaches
        // the adapter there and the adapter asks for the item count.
        mContentList = new ArrayList<HashMap<String, Object>>();

        if (DBG)
            Log.d(LOG_TAG, "updateListFromCacheFile " + getCacheFile());
        updateListFromCacheFile(getCacheFile());

        super.onCreate(savedInstanceState);
    }

    protected int getItemCount() {
        if (DBG)
            Log.d(LOG_TAG, "ENTER getItemCount");
        if (DBG)
            Log.d(LOG_TAG, "item count = " + mContentList.size());
        return mContentList.size();
    }

    protected Bitmap getItemImage(int position) {
        return (Bitmap) getItemObject(position).get(ITEM_BITMAP);
    }

    protected String getItemTitle(int position) {
        return (String) getItemObject(position).get(ITEM_TITLE);
    }

    protected String getItemSummary(int position) {
        return (String) getItemObject(position).get(ITEM_SUMMARY);
    }

    /**
     * Returns the map itself, which narrows the Object return type declared by the base class.
     */
    protected HashMap<String, Object> getItemObject(int position) {
        return mContentList.get(position);
    }

    /**
     * Returns null when the file cannot be opened or decoded, because every exception is caught
     * and dropped.
     */
    protected Bitmap decodeBitmapFile(String bitmapFileName) {
        try {
            FileInputStream fs = new FileInputStream(bitmapFileName);

            if (fs != null)
                try {
                    return BitmapFactory.decodeStream(fs);
                } finally {
                    fs.close();
                }
        } catch (Exception e) {
        }
        return null;
    }

    protected String getItemRaw(int position) {
        return (String) getItemObject(position).get(ITEM_FILE);
    }

    /**
     * Reads back the load-time index, which stays valid after sorting; a null node gives -1.
     */
    protected int getNodeIndex(HashMap<String, Object> node) {
        if (node != null) {
            return (Integer) node.get(ITEM_INDEX);
        }
        return -1;
    }

    private void setNode(HashMap<String, Object> node, String file, int index) {
        // Called first so the subclass can prepare per-index data before the title, summary and
        // bitmap hooks below are queried.
        prepareNewNode(file, index);
        node.put(ITEM_FILE, file);
        node.put(ITEM_TITLE, getTitle(index));
        node.put(ITEM_SUMMARY, getSummary(index));
        node.put(ITEM_INDEX, new Integer(index));
        // An in-memory bitmap is used when present; otherwise the image is decoded from
        // getBitmapFile, so the stored value may still be null.
        Bitmap bm = getBitmap(index);
        if (bm != null) {
            node.put(ITEM_BITMAP, bm);
        } else {
            node.put(ITEM_BITMAP, decodeBitmapFile(getBitmapFile(index)));
        }
    }

    private int updateListFromCacheFile(String cacheFile) {
        if (DBG)
            Log.d(LOG_TAG, "Loading list from cache" + cacheFile);

        // Cleared first so a reload replaces rows instead of appending; a missing cache file
        // therefore leaves the list empty and returns 0.
        mContentList.clear();

        File fc = new File(cacheFile);
        if (!fc.exists()) {
            if (DBG)
                Log.d(LOG_TAG, "Loading rom list from cachem ret=0");
            return 0;
        }

        try {
            FileReader fr = new FileReader(fc);
            BufferedReader br = new BufferedReader(fr);

            // Counts only lines whose file exists, so for lines naming a, a missing b, then c, the
            // rows for a and c get indices 0 and 1.
            int index = 0;
            try {
                while (true) {
                    String romFile = br.readLine();
                    if (romFile == null) {
                        br.close();
                        fr.close();
                        break;
                    } else {
                        File f = new File(romFile);
                        if (f.exists()) {
                            HashMap<String, Object> node = new HashMap<String, Object>();
                            mContentList.add(node);
                            setNode(node, romFile, index);
                            index++;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (DBG)
            Log.d(LOG_TAG, "Load rom list from cache =" + mContentList.size());

        // The default comparator is null, which keeps file order; sorting moves rows but not the
        // ITEM_INDEX values stored in them.
        Comparator comp = getComparator();

        if (comp != null)
            Collections.sort(mContentList, comp);

        return mContentList.size();
    }

    protected Comparator getComparator() {
        return null;
    }
    
    public void refresh(){
        if (DBG)
            Log.d(LOG_TAG, "updateListFromCacheFile " + getCacheFile());
        // Rebuilds the rows from the cache file before the adapter is told the data changed.
        updateListFromCacheFile(getCacheFile());
        super.refresh();
    }

    protected abstract String getCacheFile();

    protected abstract String getTitle(int index);

    protected abstract String getSummary(int index);

    protected abstract String getBitmapFile(int index);

    protected abstract Bitmap getBitmap(int index);

    protected abstract void prepareNewNode(String file, int index);

}
