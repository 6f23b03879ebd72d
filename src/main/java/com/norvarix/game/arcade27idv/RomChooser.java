/*
 * Lists cached ROM files for the user to pick, and returns the chosen file as the Intent data of
 * RESULT_OK before finishing. getCacheFile gives the list base the same CACHE_FILE that RomSearch
 * writes, so a search followed by refresh shows the new list. prepareNewNode stores the emulator's
 * RomInfo and the newest save-slot file in two fields, which getTitle, getSummary and getBitmap
 * then read, so those describe whichever item was prepared last. Searches run on a RomSearch
 * thread whose onSearchCompleted callback posts the refresh and dialog dismissal back through
 * mHandler. A context menu deletes a ROM or its saves, and sortBy picks the order MyComparator
 * applies.
 */
package com.norvarix.game.arcade27idv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvarix.Emulator;
import com.norvarix.RomInfo;
import com.norvarix.list.ImageListCache;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * RomChooser will list all roms in the cache list to user to select to
 * initiate game.
 * 
 */

public class RomChooser extends ImageListCache implements RomSearch.SearchListener {
	private static final boolean DBG = true;
	private static final String LOG_TAG = "RomChooser";

	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_FILTERS = "filters";

	protected String mCurrentSelectedGame;

	private static final String SDCARD_DIR = "/sdcard";
	private static final String SEARCH_PATIAL_PATH = "/sdcard/roms/";

	private static final String CACHE_PATH = "/sdcard/.ltiger/arcade";
	private static final String CACHE_FILE = "/sdcard/.ltiger/arcade/rom_cache.txt";

	protected static final int MSG_SEARCH_ROMS = 0;
	protected static final int MSG_SEARCH_ROMS_PARTIAL = 1;

	/**
	 * Created while the activity is constructed, so it runs on that thread; MSG_SEARCH_ROMS starts
	 * a full search with the wait dialog, while MSG_SEARCH_ROMS_PARTIAL appends ROMs found under
	 * the roms directory to the cache without showing one.
	 */
	protected final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH_ROMS:
				if (DBG) Log.d(LOG_TAG, "Receive MSG_SEARCH_ROMS message");
				searchRoms();
				break;
			case MSG_SEARCH_ROMS_PARTIAL:
				if (DBG) Log.d(LOG_TAG, "Receive MSG_SEARCH_ROMS_PARTIAL message");
				searchRomsPartial(SEARCH_PATIAL_PATH);
				break;
			default:
				if (DBG) Log.d(LOG_TAG, "Receive UNKNOWN message");
				break;
			}
		}
	};
	private ProgressDialog mDialog;

	protected final static int SORY_BY_NAME = 1;
	protected final static int SORY_BY_RECENT_PLAY = 2;

	/**
	 * Together with mReverseSort = true, the first list shows the most recently saved games first.
	 */
	private int mLastSort = SORY_BY_RECENT_PLAY;// Default sort by recent
	// played items
	private boolean mReverseSort = true;

	/**
	 * When true, onResume reloads the list.
	 */
	protected boolean mNeedUpdate = false;

	private static final int MENU_ITEM_DELETE_ROM = Menu.FIRST;
	private static final int MENU_ITEM_CLEAR_SAVE = Menu.FIRST + 1;
	private static final int MENU_ITEM_CANCEL = Menu.FIRST + 2;

	private static final String GAME_TYPE = "arcade";
	private Emulator mEmu = null;

	// add some information for roms in the tree

	private File currentNodeItemFile = null;
	/**
	 * Set by prepareNewNode: the emulator's info for the current item, null when the emulator is
	 * missing or rejects the file; the field above holds that item's newest save-slot file, or
	 * null.
	 */
	private RomInfo currentRomInfo = null;

	/**
	 * mEmu is created before super.onCreate so it is set for anything the base runs during
	 * creation; if it stays null, titles fall back to file names and RomSearch judges zips by
	 * their entries.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mEmu = Emulator.createInstance(this, AppConfig.EMU_ENGINE, false);
		if (mEmu == null) {
			Log.w(LOG_TAG, "WARNING!! mEmu is null");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mNeedUpdate)
			refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_search_roms:
			searchRoms();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The raw item is the ROM path that becomes the result Uri, while the display title is
		// kept in mCurrentSelectedGame.
		String name = getItemRaw(position);
		if (DBG) Log.i(LOG_TAG, "click me " + name);
		File f = new File(name);
		mCurrentSelectedGame = getItemTitle(position);
		onFileSelected(Uri.fromFile(f));
	}

	// --------------------------------------------------

	protected String[] getFileFilter() {
		String exts[] = { ".zip" };
		return exts;
	}

	protected void onFileSelected(Uri uri) {
		setResult(RESULT_OK, (new Intent()).setData(uri));
		finish();
	}

	/**
	 * Creates the cache directory first so the cache file can be opened inside it; the mkdirs
	 * result is not checked.
	 */
	@Override
	protected String getCacheFile() {

		File f = new File(CACHE_PATH + "/.");
		if (!f.exists()) {
			f.mkdirs();
		}
		return CACHE_FILE;
	}

	@Override
	protected int getLayerout() {
		return R.layout.rom_list;
	}

	private RomInfo getRomInfo(String romfile) {
		if (mEmu != null) {
			RomInfo ri = new RomInfo();
			if (DBG) Log.d(LOG_TAG, "try to get rom info " + romfile);
			if (mEmu.getRomInfo(romfile, ri)) {
				if (DBG) Log.d(LOG_TAG, "OK " + romfile
						+ " is supported , details is \n" + ri);
				return ri;
			} else {
				if (DBG) Log.d(LOG_TAG, "not supported rom file " + romfile);
			}
		} else {
			Log.w(LOG_TAG, "WARNING, emu is null. can not get rom info");
		}
		return null;

	}

	/**
	 * Called per list item to fill the two per-item fields; it reads up to ten slot files from
	 * disk each time.
	 */
	protected void prepareNewNode(String nodeItem, int nodeId) {
		if (DBG) Log.d(LOG_TAG, "prepareNewNode " + nodeItem + ", index="
				+ nodeId);
		currentRomInfo = getRomInfo(nodeItem);
		currentNodeItemFile = getLastSavedRecord_OLD(nodeItem);
	}

	protected String getTitle(int i) {
		String filename = getItemRaw(i), title;

		if (DBG) Log.d(LOG_TAG, "node getTilte...");
		if (currentRomInfo != null) {
			if (DBG) Log.d(LOG_TAG, "node getTilte =" + currentRomInfo.fullname);
			title = currentRomInfo.fullname;
		} else {
			// Without RomInfo the title is the file name without its extension: for
			// "/sdcard/roms/pacman.zip", start is 12 and end is 19, giving "pacman"; a name with
			// no dot returns the whole path.
			int start = filename.lastIndexOf("/");
			int end = filename.lastIndexOf(".");
			title = end == -1 ? filename : filename.substring(start + 1, end);
		}
		return title;
	}

	protected String getSummary(int i) {
		// Shows the last-saved label plus the newest slot's modification time, with hh in 12-hour
		// form; an item with no save gets an empty summary.
		return currentNodeItemFile != null ? (getString(R.string.rom_last_saved) + DateFormat
				.format("  yyyy-MM-dd hh:mm:ss", currentNodeItemFile
						.lastModified())) : "";
	}

	protected Bitmap getBitmap(int position) {
		String romFile = getItemRaw(position);
		// The screenshot comes from the slot found by the latest prepareNewNode, not from a lookup
		// on romFile.
		return getLastSavedScreenShot(romFile);
	}

	protected String getBitmapFile(int position) {
		return null;
	}

	/**
	 * Checks slots 0 to 9 and keeps the one modified last; on equal times the lower slot wins,
	 * because only a strictly newer file replaces it, and null means no slot file exists.
	 */
	private File getLastSavedRecord_OLD(String romFileName) {
		File lastfile = null;
		for (int i = 0; i < 10; i++) {

			File f = new File(GameStateActivity.getSlotFileName(romFileName, i));
			if (f.exists()) {
				// 从现存的文件中找到最新的。
				if (lastfile == null) {
					lastfile = f;
				} else {
					if (lastfile.lastModified() < f.lastModified()) {
						lastfile = f;
					}
				}
			}
		}
		return lastfile;

	}

	private boolean hasSavedRecord(String romFileName) {
		return getLastSavedRecord_OLD(romFileName) != null;
	}

	/**
	 * Deletes every slot file and its screenshot whether or not they exist; deleting a missing
	 * file just returns false.
	 */
	private void clearSavedRecord(String romFileName) {
		for (int i = 0; i < 10; i++) {
			File f = new File(GameStateActivity.getSlotFileName(romFileName, i));
			f.delete();
			GameStateActivity.getScreenshotFile(f).delete();
		}
	}

	/**
	 * Saves go first, since their names derive from the ROM path; the cache file is not rewritten
	 * here.
	 */
	private void deleteRomFile(String romFileName) {
		clearSavedRecord(romFileName);
		File f = new File(romFileName);
		f.delete();
	}

	private File getLastSavedRecord(String romFileName) {
		return null;
	}

	private Bitmap getLastSavedScreenShot(String romFileName) {
		return currentNodeItemFile != null ? GameStateActivity
				.getScreenshot(currentNodeItemFile) : null;
	}

	protected Date getLastSavedDateTime(int i) {
		String romFileName = getItemRaw(i);
		return romFileName == null ? null : getLastSavedDateTime(romFileName);
	}

	protected Date getLastSavedDateTime(String romFileName) {
		File f = getLastSavedRecord_OLD(romFileName);
		return f == null ? null : new Date(f.lastModified());
	}

	/**
	 * One dialog object is reused across searches; it is not cancelable, so it stays up until
	 * hideWaitDlg runs from onSearchCompleted.
	 */
	protected void showWaitDlg(String content) {
		if (DBG) Log.d(LOG_TAG, "Enter showWaitDlg");
		if (mDialog == null)
			mDialog = new ProgressDialog(this);
		mDialog.setMessage(content);
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mDialog.show();
		if (DBG) Log.d(LOG_TAG, "Leave showWaitDlg");
	}

	protected void hideWaitDlg() {
		if (DBG) Log.d(LOG_TAG, "Hide wait dlg");
		if (mDialog == null) {
		if (DBG) Log.d(LOG_TAG, "mDialog is null");

		}
		if (mDialog != null)
			mDialog.dismiss();
	}

	/**
	 * Search the sdcard (or only its roms directory when quick search is
	 * enabled) to find Arcade games
	 */
	public void searchRoms() {

		showWaitDlg(getString(R.string.dialog_wait));
		String searchPath = SDCARD_DIR;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// quick_search_sdcard defaults to true, so only the roms directory is scanned unless the
		// preference is turned off; append is false, so the cache is rebuilt from this scan alone.
		if (prefs != null && prefs.getBoolean("quick_search_sdcard", true)) {
			searchPath = SEARCH_PATIAL_PATH;
		}
		RomSearch search = new RomSearch(searchPath, CACHE_FILE, getFileFilter(),
				mEmu, false);
		search.startSearch(this);
	}

	/**
	 * Search the given path to find arcade games, appending to the cached list
	 * 
	 * @param path directory to search
	 */
	public void searchRomsPartial(String path) {
		if (DBG) Log.d(LOG_TAG, "Search roms in " + path);

		// emulator for get rom info
		RomSearch search = new RomSearch(path, CACHE_FILE, getFileFilter(),
				mEmu, true);
		search.startSearch(this);
	}

	protected void notifyMain() {

	}

	public void onSearchCompleted() {
		if (DBG) Log.d(LOG_TAG, "search completed");
		// onSearchCompleted is called on the search thread, so the list and dialog work is posted
		// to mHandler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				refresh();
				hideWaitDlg();
				notifyMain();
			}
		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (DBG) Log.d(LOG_TAG, "onCreateContextMenu...");
		// Cancel is only added after another item; for a missing ROM with no saves, the menu has
		// just its header.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (DBG) Log.d(LOG_TAG, "onCreateContextMenu =" + info.position);
		menu.setHeaderTitle(getItemTitle(info.position));

		String rom = getItemRaw(info.position);
		boolean added = false;
		File f = new File(rom);
		if (f.exists()) {
			added = true;
			menu.add(0, MENU_ITEM_DELETE_ROM, 0, R.string.menu_delete_rom);
		}
		boolean saved = hasSavedRecord(rom);
		if (saved) {
			added = true;
			menu.add(0, MENU_ITEM_CLEAR_SAVE, 0, R.string.menu_clear_save);
		}

		if (added) {
			menu.add(0, MENU_ITEM_CANCEL, 0, R.string.menu_cancel);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		boolean result = true;
		// Each deletion is followed by refresh so the list drops the removed ROM or its save
		// summary and thumbnail.
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE_ROM:
			deleteRomFile(getItemRaw(info.position));
			refresh();
			break;
		case MENU_ITEM_CLEAR_SAVE:
			clearSavedRecord(getItemRaw(info.position));
			refresh();
			break;
		case MENU_ITEM_CANCEL:
			break;
		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected Comparator getComparator() {
		return mLastSort == -1 ? null : new MyComparator();
	}

	/**
	 * Choosing the current key flips the direction; choosing a new key resets it, name to
	 * ascending and recent play to descending. From the default, sortBy(SORY_BY_RECENT_PLAY) shows
	 * the oldest saves first, then sortBy(SORY_BY_NAME) gives A to Z.
	 */
	protected void sortBy(int sort) {

		if (sort == mLastSort)
			mReverseSort = !mReverseSort;
		else {
			if (sort == SORY_BY_NAME)// By name default in ascending order
				mReverseSort = false;
			else
				mReverseSort = true;// by date default in descending order

		}
		mLastSort = sort;
		refresh();
	}

	/**
	 * Arcade Game compartor
	 */
	class MyComparator implements Comparator<HashMap<String, Object>> {

		/**
		 * Items are maps holding ITEM_TITLE and ITEM_FILE; under recent play, a pair where either
		 * side has no save compares as 0, and every comparison reads the slot files from disk
		 * again.
		 */
		public int compare(HashMap<String, Object> object1,
				HashMap<String, Object> object2) {
			int result = 0;
			if (mLastSort == SORY_BY_NAME)
				result = ((String) object1.get(ITEM_TITLE)).compareTo((String) object2.get(ITEM_TITLE));
			else if (mLastSort == SORY_BY_RECENT_PLAY) {
				Date date1 = getLastSavedDateTime((String) object1.get(ITEM_FILE));
				Date date2 = getLastSavedDateTime((String) object2.get(ITEM_FILE));
				if (date1 != null && date2 != null)
					result = date1.compareTo(date2);
			}
			// Negating the result reverses either order without a second comparator.
			if (mReverseSort)
				result = -result;
			return result;

		}
	}
}
