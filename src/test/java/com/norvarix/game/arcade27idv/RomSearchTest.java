/*
 * Runs the ROM search directly, with null where the other tests' searches have an engine, and
 * checks which archives reach the cache file; the completion callback counts down a latch that the
 * test waits on.
 */
package com.norvarix.game.arcade27idv;

import static com.norvarix.game.arcade27idv.SdCard.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RomSearchTest {

	@After
	public void clean() {
		SdCard.clean();
	}

	@Test
	public void withoutEngineOnlyTheFirstEntriesCountInAnyCase() throws Exception {
		// FOUND.ZIP holds game.zip sixth, in upper case, and is listed; late.zip holds it seventh
		// and is not.
		String found = zip(ROMS + "FOUND.ZIP", "1", "2", "3", "4", "5", "GAME.ZIP");
		zip(ROMS + "late.zip", "1", "2", "3", "4", "5", "6", "game.zip");
		// a truncated archive is skipped, and the search still completes
		byte[] broken = Files.readAllBytes(Paths.get(zip(ROMS + "broken.zip", "1", "game.zip")));
		// Keeps only the first 32 bytes, so the archive's entries can no longer be read.
		Files.write(Paths.get(ROMS + "broken.zip"), Arrays.copyOf(broken, 32));
		CountDownLatch done = new CountDownLatch(1);
		new RomSearch(ROMS, CACHE.getPath(), AppConfig.ROM_FILTERS, null, false).startSearch(done::countDown);
		// The 10 s wait bounds a search that never finishes; a false await fails the test.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Only FOUND.ZIP reaches the cache, so broken.zip was skipped without ending the search
		// early.
		assertEquals(List.of(found), cached());
	}
}
