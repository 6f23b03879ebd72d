/*
 * Test helpers that build files on the sd card path, read the chooser's cache file and list rows,
 * advance the main looper while waiting for search threads, and delete everything they created.
 * Every creation goes through make, which records new files and directories in made; clean later
 * deletes them deepest first together with the cache path, so each test class calls clean after
 * every test.
 */
package com.norvarix.game.arcade27idv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts files on the sd card where a user or the engine would, reads what the chooser shows and
 * removes all of it afterwards.
 */
class SdCard {
	static final String ROMS = "/sdcard/roms/";
	/**
	 * The chooser's cache file, one ROM path per line.
	 */
	static final File CACHE = new File("/sdcard/.ltiger/arcade/rom_cache.txt");
	/**
	 * Every file and directory that make created, in creation order; clean empties it.
	 */
	private static final List<File> made = new ArrayList<File>();

	/** A zip archive holding one file of each given name. */
	static String zip(String path, String... entries) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(make(path)));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			// Each entry holds one byte, so it is a non-empty file entry rather than a directory.
			out.write(1);
		}
		out.close();
		return path;
	}

	static String file(String path, String text) throws IOException {
		Files.writeString(make(path).toPath(), text);
		return path;
	}

	/** A save in the slot, written at the given time, as the engine would leave it. */
	static File save(String rom, int slot, long time) throws IOException {
		File f = new File(file(GameStateActivity.getSlotFileName(rom, slot), "state"));
		// Set after writing, since the write itself stamps the current time; this time is what the
		// summaries and the recent-play sort read.
		f.setLastModified(time);
		return f;
	}

	static void screenshot(File slotFile) throws IOException {
		// Copies the app's icon as a real PNG; the path is relative to the working directory, the
		// project root when Maven runs the tests.
		Files.copy(Paths.get("src/main/res/drawable/icon.png"),
				make(GameStateActivity.getScreenshotFile(slotFile).getPath()).toPath());
	}

	static void cache(String... roms) throws IOException {
		// cache("a", "b") writes a, newline, b, newline, and cached() reads back [a, b]; with no
		// arguments a single empty line is written.
		file(CACHE.getPath(), String.join("\n", roms) + "\n");
	}

	static List<String> cached() throws IOException {
		return Files.readAllLines(CACHE.toPath());
	}

	/** The text that each row of the list shows in the given view. */
	static List<String> rows(Activity activity, int textId) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convert view builds each row afresh, so rows off screen are read
			// too.
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
			texts.add(text.getText().toString());
		}
		return texts;
	}

	/**
	 * Runs the main looper's messages due within the given time, waits for the searches that they
	 * start and runs what these hand back.
	 */
	static void search(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Unnamed Java threads are named Thread-0, Thread-1 and so on, so this joins every
			// such thread, waiting up to 10 s for each, and relies on the searches using default
			// names.
			if (thread.getName().startsWith("Thread-")) {
				thread.join(10000);
			}
		}
		// Runs what the finished threads posted back to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File make(String path) {
		File f = new File(path);
		// Walks up from the parent, recording each directory that does not exist yet before mkdirs
		// creates it; for /sdcard/roms/nes/mario.zip with only /sdcard present, /sdcard/roms/nes
		// and /sdcard/roms are recorded.
		for (File dir = f.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			made.add(dir);
		}
		f.getParentFile().mkdirs();
		made.add(f);
		return f;
	}

	/** Removes what the test made, deepest first, and the cache that the chooser wrote. */
	static void clean() {
		// Adds the cache file and each ancestor up to, but not including, the root, such as
		// /sdcard/.ltiger/arcade and /sdcard/.ltiger, whether or not a test made them.
		for (File f = CACHE; f.getParentFile() != null; f = f.getParentFile()) {
			made.add(f);
		}
		// Longer paths first, so a child is deleted before its directory; a directory that still
		// holds other files fails to delete, and that failure is ignored.
		made.sort(Comparator.comparing((File f) -> f.getPath().length()).reversed());
		for (File f : made) {
			f.delete();
		}
		made.clear();
	}
}
