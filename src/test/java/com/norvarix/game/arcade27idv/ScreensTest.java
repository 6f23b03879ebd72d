/*
 * Robolectric tests of the smaller screens and helpers: the emulator's title, the settings screen
 * reached from the main menu, the ROM picker's result, and the media scanner's hand-off to the
 * system media provider. Files go through SdCard and are removed after each test; Media is
 * registered as the media provider so the path handed over can be read back.
 */
package com.norvarix.game.arcade27idv;

import static com.norvarix.game.arcade27idv.SdCard.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void clean() {
		SdCard.clean();
	}

	@Test
	public void emulatorIsTitledByGameNameElseFileName() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(ROMS + "sf2.zip")))
				.putExtra("GAME_NAME", "Street Fighter");
		assertEquals("Street Fighter", Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get().getTitle());
		// Without the extra, the title is the file's name with its extension kept.
		intent.removeExtra("GAME_NAME");
		assertEquals("sf2.zip", Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get().getTitle());
	}

	@Test
	public void settingsMenuShowsQuickSearchCheckbox() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		EmulatorSettings settings = Robolectric.buildActivity(EmulatorSettings.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		CheckBoxPreference quick = (CheckBoxPreference) settings.findPreference("quick_search_sdcard");
		assertTrue(quick.isChecked());
		quick.setChecked(false);
		// Read with a default of true, so false proves the checkbox wrote into the default shared
		// preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("quick_search_sdcard", true));
	}

	@Test
	public void pickerReturnsTheClickedRom() throws Exception {
		String rom = zip(ROMS + "sf2.zip", "a.bin");
		cache(rom);
		RomChooser chooser = Robolectric.buildActivity(RomChooser.class).setup().get();
		// The picker lists the cached ROM at once, as the main screen does.
		assertEquals(java.util.List.of("sf2"), rows(chooser, R.id.title));
		// A click finishes the picker with RESULT_OK and the ROM's file URI as data, instead of
		// launching a game.
		chooser.getListView().performItemClick(null, 0, 0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(Uri.fromFile(new File(rom)), shadowOf(chooser).getResultIntent().getData());
	}

	/** The system media scanner's side: it records each file that it is asked to scan. */
	public static class Media extends ContentProvider {
		/**
		 * Static so the test can read what the instance Robolectric creates recorded; the blocking
		 * queue lets a path added on another thread be waited for.
		 */
		static final BlockingQueue<String> scanned = new LinkedBlockingQueue<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Records the arg of every call, whatever the method name, and answers with an empty
			// bundle.
			scanned.add(arg);
			return new Bundle();
		}

		/**
		 * The remaining provider methods do nothing and return empty values.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void mediaScannerHandsThePathToTheSystemScanner() throws Exception {
		// Registers Media under MediaStore.AUTHORITY, so calls made to the system media provider
		// reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		new MediaScanner(RuntimeEnvironment.getApplication()).scanFile(ROMS + "sf2.zip", null);
		// poll waits up to 10 s, so a hand-off made on another thread is still seen; null after
		// the wait fails the test.
		assertEquals(ROMS + "sf2.zip", Media.scanned.poll(10, TimeUnit.SECONDS));
	}
}
