/*
 * Stand-in for the native emulator engine's ROM description, which is not rebuilt here.
 */
package com.norvarix;

public class RomInfo {
	public String fullname;
}
