/*
 * Starts play of one ROM: reads its path from the intent's file URI, sets the title, then creates
 * an engine and loads the path into it.
 */
package com.norvarix.game.arcade27idv;

import android.app.Activity;
import android.os.Bundle;

import com.norvarix.Emulator;

import java.io.File;

/**
 * Plays the ROM named by the intent's data, titled by its GAME_NAME extra or else the file name.
 */
public class EmulatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without intent data getData() returns null and this line throws, so callers must pass
		// the ROM as a URI.
		String rom = getIntent().getData().getPath();
		String name = getIntent().getStringExtra("GAME_NAME");
		setTitle(name != null ? name : new File(rom).getName());
		Emulator.createInstance(this, AppConfig.EMU_ENGINE, false).loadRom(rom);
	}
}
