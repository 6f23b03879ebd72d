/*
 * Holds constants shared across the app: MainActivity returns ROM_FILTERS as its file filter,
 * passes FLURRY_ID when starting an analytics session, and shows VERSION, RELEASE_DATE, AUTHOR and
 * EMAIL in its about dialog.
 */
package com.norvarix.game.arcade27idv;

public class AppConfig {

    /**
     * Returned by MainActivity.getFileFilter to the inherited ROM search.
     */
    public static final String[] ROM_FILTERS = {
        ".zip" 
    };

    public static final boolean RELEASE = false;
    public static final String GAME_TYPE = "arcade";
    public static final String EMU_ENGINE = "tigerfba";
    
    public static final boolean TOUCH_KEY_DEBUG = true;

    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    public static final String AUTHOR = "Sample Author";
    public static final String EMAIL = "author@mail.example";
    public static final String VERSION = "1.4.3";
    public static final String RELEASE_DATE = "2010-06-07";

    public static final boolean CHINESE_AD_ENABLED = true;
    
    public static final int AD_SHOW_INTERVAL = 3;
 // Never search these directories
    public static final String[] SEARCH_PATH_IGNORE = {
        "/sdcard/roms/gba", 
        "/sdcard/roms/gbc",
        "/sdcard/roms/snes",
        "/sdcard/roms/nes",
        "/sdcard/roms/genesis"
    };
}
