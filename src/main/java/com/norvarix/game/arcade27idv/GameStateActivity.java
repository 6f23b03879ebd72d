/*
 * Derives save-slot and screenshot paths from a ROM path by appending suffixes, and decodes a
 * slot's screenshot; nothing here checks that the files exist.
 */
package com.norvarix.game.arcade27idv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The engine's save states: a ROM's slot files lie beside it, each with its screenshot beside it as
 * a PNG. The chooser only names and reads them; nothing starts this screen here.
 */
public class GameStateActivity {

	public static String getSlotFileName(String romFileName, int slot) {
		// For example, /sdcard/roms/sf2.zip and slot 3 give /sdcard/roms/sf2.zip.st3, so the ROM's
		// own extension stays in the name.
		return romFileName + ".st" + slot;
	}

	public static File getScreenshotFile(File slotFile) {
		// For example, /sdcard/roms/sf2.zip.st3 gives /sdcard/roms/sf2.zip.st3.png.
		return new File(slotFile.getPath() + ".png");
	}

	/**
	 * Returns null when the screenshot is missing or can not be decoded.
	 */
	public static Bitmap getScreenshot(File slotFile) {
		return BitmapFactory.decodeFile(getScreenshotFile(slotFile).getPath());
	}
}
