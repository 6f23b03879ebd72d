/*
 * Drives the main screen under Robolectric against whatever files lie in /sdcard/roms, asserts
 * nothing, and prints the title, each row's title and summary, and whether the empty-list how-to
 * is visible.
 */
package com.norvarix.game.arcade27idv;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start, not a test: `mvn -B -ntp test -Dtest=AppStart` starts MainActivity as the launcher
 * would, lets its delayed searches run over what lies in /sdcard/roms and prints what the screen
 * shows. The plain test run leaves it out, as its name is no test's.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Each round advances the main looper's clock by 500 ms, joins the search threads it
		// started and runs their results; the second round lets work posted by the first round's
		// results finish too.
		SdCard.search(500);
		SdCard.search(500);
		System.out.println(main.getTitle());
		List<String> titles = SdCard.rows(main, R.id.title);
		List<String> summaries = SdCard.rows(main, R.id.summary);
		// Both lists come from the same adapter, so summaries.get(i) belongs to the row titled
		// titles.get(i).
		for (int i = 0; i < titles.size(); i++) {
			System.out.println("  " + titles.get(i) + "  " + summaries.get(i));
		}
		// R.id.empty is the view that the tests expect visible when no ROM is listed.
		System.out.println("How-to shown: " + (main.findViewById(R.id.empty).getVisibility() == View.VISIBLE));
	}
}
