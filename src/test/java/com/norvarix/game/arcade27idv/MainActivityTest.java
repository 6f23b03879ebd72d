/*
 * Robolectric tests of the ROM list screen: each test lays out zip files, save slots and a cache
 * file through SdCard, starts MainActivity and checks its rows, menus, dialogs and the intents and
 * results it produces. Searches run on background threads started from main-looper messages, so
 * tests call SdCard.search to advance the looper clock, join those threads and run what they post
 * back.
 */
package com.norvarix.game.arcade27idv;

import static com.norvarix.game.arcade27idv.SdCard.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.guohead.sdk.GuoheAdLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Base time for save files; tests add offsets to it so which save is newest is fixed, e.g. T +
	 * 60000 is one minute after T.
	 */
	private static final long T = 1700000000000L;

	/**
	 * Runs after every test, since the files and the cache lie on a shared /sdcard path that a
	 * later test would otherwise read.
	 */
	@After
	public void clean() {
		SdCard.clean();
	}

	/**
	 * setup() takes the activity through create, start and resume, so it has already read the
	 * cache and filled its list.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Sorts in place in natural order and returns the same list, for comparing lists whose order
	 * the test does not rely on.
	 */
	private static List<String> sorted(List<String> list) {
		list.sort(null);
		return list;
	}

	@Test
	public void startShowsCachedRowsUnderItsTitleAndAds() throws Exception {
		// Only the cache exists and no search has run yet, so the row must come from the cache
		// alone.
		cache(zip(ROMS + "sf2.zip", "a.bin"));
		MainActivity a = start();
		assertEquals(a.getString(R.string.title_rom_list), a.getTitle());
		assertEquals(List.of("sf2"), rows(a, R.id.title));
		assertTrue(((ViewGroup) a.findViewById(R.id.ad_container)).getChildAt(0) instanceof GuoheAdLayout);
	}

	@Test
	public void firstSearchListsOnlyArchivesTheEngineAccepts() throws Exception {
		String rom = zip(ROMS + "sf2.zip", "a.bin");
		// A .zip that does not open as an archive and a plain text file must both stay out of the
		// list.
		file(ROMS + "broken.zip", "no archive");
		file(ROMS + "readme.txt", "text");
		MainActivity a = start();
		// 500 ms of looper time lets the delayed first search start; search() then joins its
		// thread and runs what it hands back.
		search(500);
		// The search showed a progress dialog and had dismissed it by the time it finished.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of(rom), cached());
		assertEquals(List.of("sf2"), rows(a, R.id.title));
		assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void firstSearchWithoutRomsShowsHowTo() throws Exception {
		MainActivity a = start();
		search(500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void searchMenuRewritesCacheAndFullSearchSkipsIgnoredFolders() throws Exception {
		String elsewhere = zip("/sdcard/games/kof.zip", "a.bin");
		String quick = zip(ROMS + "sf2.zip", "a.bin");
		zip(ROMS + "nes/mario.zip", "a.bin");
		// The cache names only a ROM outside /sdcard/roms, so the menu search must replace the
		// cache rather than add to it.
		cache(elsewhere);
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.menu_search_roms);
		// search(0) advances no time, only joins the menu's search thread and runs its result;
		// quick search is on by default and covers /sdcard/roms only.
		search(0);
		// nes/mario.zip is not in the quick result, so subfolders of /sdcard/roms are not scanned
		// here.
		assertEquals(List.of(quick), cached());
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("quick_search_sdcard", false).commit();
		shadowOf(a).clickMenuItem(R.id.menu_search_roms);
		search(0);
		// The full search also finds the ROM under /sdcard/games, yet still leaves out
		// /sdcard/roms/nes/mario.zip.
		assertEquals(sorted(new ArrayList<String>(List.of(elsewhere, quick))), sorted(cached()));
	}

	@Test
	public void resumeSearchDropsMissingAndAddsNewOnce() throws Exception {
		String kept = zip(ROMS + "a.zip", "a.bin");
		// gone.zip is cached but never created on the card.
		cache(kept, ROMS + "gone.zip");
		MainActivity a = start();
		// Made after the activity started, so only the search on resume can find it.
		String added = zip(ROMS + "b.zip", "a.bin");
		// The result keeps the cached ROM first, drops gone.zip and appends b.zip exactly once.
		search(1000);
		assertEquals(List.of(kept, added), cached());
		assertEquals(List.of("a", "b"), rows(a, R.id.title));
	}

	@Test
	public void rowShowsNewestSaveTimeAndItsScreenshot() throws Exception {
		String saved = zip(ROMS + "a.zip", "a.bin");
		String plain = zip(ROMS + "b.zip", "a.bin");
		save(saved, 7, T);
		// Slot 2 is saved a minute after slot 7, so the row must pick the newest save by time, not
		// the highest slot number, and show slot 2's screenshot.
		screenshot(save(saved, 2, T + 60000));
		cache(saved, plain);
		MainActivity a = start();
		// Built the way the row formats the time, with two leading spaces after the label; hh is
		// the 12-hour field.
		String time = DateFormat.format("  yyyy-MM-dd hh:mm:ss", T + 60000).toString();
		assertEquals(List.of(a.getString(R.string.rom_last_saved) + time, ""), rows(a, R.id.summary));
		ListView list = a.getListView();
		// getView builds row 0, the ROM with saves, afresh.
		ImageView shot = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.image_shot);
		assertEquals(48, ((BitmapDrawable) shot.getDrawable()).getBitmap().getWidth()); // the screenshot's width
	}

	@Test
	public void clickLaunchesEmulatorRemembersGameAndReloadsOnReturn() throws Exception {
		String rom = zip(ROMS + "sf2.zip", "a.bin");
		cache(rom);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		// Clicking position 0 runs the list's click listener without a real row view.
		a.getListView().performItemClick(null, 0, 0);
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(EmulatorActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, game.getAction());
		assertEquals(Uri.fromFile(new File(rom)), game.getData());
		assertEquals("sf2", game.getStringExtra("GAME_NAME"));
		// The launched ROM path is kept under lastGame in the MainActivity preferences file.
		assertEquals(rom, a.getSharedPreferences("MainActivity", 0).getString("lastGame", null));
		new File(rom).delete();
		// Pausing and resuming reloads the list from the card, so the deleted ROM disappears.
		controller.pause().resume();
		assertEquals(List.of(), rows(a, R.id.title));
	}

	@Test
	public void sortByNameFlipsAndRecentPlayPutsNewestFirst() throws Exception {
		String b = zip(ROMS + "b.zip", "a.bin");
		String c = zip(ROMS + "c.zip", "a.bin");
		String a = zip(ROMS + "a.zip", "a.bin");
		save(a, 0, T + 2000);
		save(b, 0, T);
		save(c, 0, T + 1000);
		// Save times order a newest, then c, then b, while the cache order b, c, a matches neither
		// sort.
		cache(b, c, a);
		MainActivity activity = start();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_sort_by_name).isVisible());
		assertTrue(menu.findItem(R.id.menu_sort_by_recent_play).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
		assertEquals(List.of("a", "b", "c"), rows(activity, R.id.title));
		// A second click on sort by name reverses the order.
		shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
		assertEquals(List.of("c", "b", "a"), rows(activity, R.id.title));
		shadowOf(activity).clickMenuItem(R.id.menu_sort_by_recent_play);
		// Recent play puts the newest save first: a at T + 2000, c at T + 1000, b at T.
		assertEquals(List.of("a", "c", "b"), rows(activity, R.id.title));
	}

	/** Long-presses the row and returns the context menu that it opens. */
	private static AlertDialog longPress(MainActivity a, int position) {
		// getChildAt needs the row to be laid out, which setup() has done; the context menu is
		// read back as the latest AlertDialog.
		a.getListView().getChildAt(position).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Each item's toString() is its label.
			items.add(menu.getListView().getItemAtPosition(i).toString());
		}
		return items;
	}

	@Test
	public void longPressClearsSavesOrDeletesRom() throws Exception {
		String saved = zip(ROMS + "a.zip", "a.bin");
		String plain = zip(ROMS + "b.zip", "a.bin");
		File slot = save(saved, 3, T);
		screenshot(slot);
		cache(saved, plain);
		MainActivity a = start();
		// Row 1 has no saves, so its menu lacks Clear saves.
		assertEquals(List.of("Delete ROM", "Cancel"), items(longPress(a, 1)));
		AlertDialog menu = longPress(a, 0);
		assertEquals(List.of("Delete ROM", "Clear saves", "Cancel"), items(menu));
		// Index 1 is Clear saves; it must delete the slot file and its screenshot and blank the
		// summary.
		menu.getListView().performItemClick(null, 1, 0);
		assertFalse(slot.exists());
		assertFalse(GameStateActivity.getScreenshotFile(slot).exists());
		assertEquals(List.of("", ""), rows(a, R.id.summary));
		// Gives the plain ROM a save so that deleting the ROM is seen to delete its slot files as
		// well.
		save(plain, 0, T);
		// Index 0 is Delete ROM whether or not the menu offers Clear saves.
		longPress(a, 1).getListView().performItemClick(null, 0, 0);
		assertFalse(new File(plain).exists());
		assertFalse(new File(GameStateActivity.getSlotFileName(plain, 0)).exists());
		assertEquals(List.of("a"), rows(a, R.id.title));
	}

	/** Opens help from the menu and returns the page that its web view loads. */
	private static String helpPage() throws Exception {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.menu_help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		// Opening the asset named by the URL's last segment throws if the page is not packaged, so
		// this also proves the page exists.
		help.getAssets().open(Uri.parse(page).getLastPathSegment()).close();
		return page;
	}

	@Test
	public void helpShowsFaqOfTheCountry() throws Exception {
		assertEquals("file:///android_asset/faq.html", helpPage());
		// A zh-CN locale switches to the Chinese FAQ; activities built after this line see the new
		// qualifiers.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		assertEquals("file:///android_asset/faq_cn.html", helpPage());
	}

	@Test
	public void aboutShowsVersionDateAuthorAndEmail() {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.menu_about);
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Each label must be followed directly by its AppConfig value, with no separator between
		// them.
		assertTrue(about.contains(a.getString(R.string.about_contexnt_ver) + AppConfig.VERSION));
		assertTrue(about.contains(a.getString(R.string.about_contexnt_release) + AppConfig.RELEASE_DATE));
		assertTrue(about.contains(a.getString(R.string.about_contexnt_author) + AppConfig.AUTHOR));
		assertTrue(about.contains(a.getString(R.string.about_contexnt_bug) + AppConfig.EMAIL));
	}

	@Test
	public void shortcutReturnsEmulatorIntentUnderEditedName() throws Exception {
		String rom = zip(ROMS + "sf2.zip", "a.bin");
		cache(rom);
		MainActivity a = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		a.getListView().performItemClick(null, 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.name);
		assertEquals("sf2", name.getText().toString());
		// The whole name sf2 is preselected, from 0 to 3, so typing replaces it.
		assertEquals(0, name.getSelectionStart());
		assertEquals(3, name.getSelectionEnd());
		name.setText("Street Fighter");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so whatever the OK click posts has run before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		Intent game = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(EmulatorActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(rom)), game.getData());
		assertEquals("Street Fighter", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut also carries an icon resource.
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
	}
}
