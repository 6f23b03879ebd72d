/*
 * Stand-in for the native emulator engine ("tigerfba"), which is not rebuilt here: it only tells
 * which archives are ROMs and takes the ROM to play without running or drawing it.
 */
package com.norvarix;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Emulator {

	public static Emulator createInstance(Context context, String engine, boolean debug) {
		return new Emulator();
	}

	/**
	 * A ROM is a file that opens as a zip archive holding at least one file. Its full name is the
	 * archive's name without its extension.
	 */
	public boolean getRomInfo(String romFile, RomInfo info) {
		try {
			ZipFile zip = new ZipFile(romFile);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					if (!entries.nextElement().isDirectory()) {
						String name = new File(romFile).getName();
						int dot = name.lastIndexOf('.');
						info.fullname = dot > 0 ? name.substring(0, dot) : name;
						return true;
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * The renderer is not rebuilt, so the ROM is taken and nothing is shown.
	 */
	public void loadRom(String romFile) {
	}
}
