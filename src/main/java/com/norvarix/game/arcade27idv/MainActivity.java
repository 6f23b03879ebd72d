/*
 * Lists ROM archives found by the inherited RomChooser search and starts the chosen one in
 * EmulatorActivity, or, when opened to create a launcher shortcut, returns a named shortcut intent
 * instead. onCreate queues a delayed full search when the list is empty, onResume queues a partial
 * one, and notifyMain shows or hides the empty-list view. onFileSelected stores the chosen intent
 * in a static field that the shortcut dialog's prepare step and OK button both read, so that
 * dialog must be shown only after the field is set. The options menu opens settings, sorting, a
 * locale-chosen FAQ and an about box.
 */
package com.norvarix.game.arcade27idv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;
import com.flurry.android.FlurryAgent;
import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.norvarix.adm.ADMManager;

import java.io.File;
import java.util.Locale;

public class MainActivity extends RomChooser {

    // Debugging
    private static final String LOG_TAG = "MainActivity";
    private static final boolean DBG = true;

    /**
     * Message codes for mMainHandler, which is separate from the inherited mHandler that runs the
     * ROM searches.
     */
    protected static final int MSG_DELAY_AD_SHOW = 100;
    protected static final int MSG_SHOW_HELP = 101;

    private static final int DIALOG_SHORTCUT = 1;

    private static final Uri HELP_URI = Uri.parse("file:///android_asset/faq.html");
    private static final Uri HELP_URI_CN = Uri.parse("file:///android_asset/faq_cn.html");

    /**
     * Static, so it is shared by every instance in the process; onFileSelected sets it before
     * showing DIALOG_SHORTCUT, and both onPrepareDialog and the OK handler read it.
     */
    private static Intent emulatorIntent;
    
    /**
     * Private preferences file named after LOG_TAG; onFileSelected records the last launched path
     * under lastGame.
     */
    private SharedPreferences settings;
    /**
     * True only when this activity was started with ACTION_CREATE_SHORTCUT; it turns a ROM pick
     * into a shortcut result instead of a game launch.
     */
    private boolean creatingShortcut;
    ADMManager mAdManager;
    private boolean mAdReady = false;
    private int mGameLaunchCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DBG) Log.d(LOG_TAG, "===MainActivity onCreate===");
        // Both fields are set before super.onCreate, so they are already in place if the
        // superclass setup calls back into overrides here.
        settings = getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        creatingShortcut = Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.rom_list_content_view_guohe);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the title.
        setTitle(R.string.title_rom_list);

        // The two checks are exclusive: an empty list gets a search after 500 ms, while a filled
        // one gets MSG_SHOW_HELP on mMainHandler instead.
        if (getItemCount() == 0) {
            // Delayed initial search
            // Give handler a chance to refresh view
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_ROMS, 500);
        }
        if (getItemCount() != 0) {
            mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_HELP, 500);
        }
        if (DBG) Log.d(LOG_TAG, "Send ad show message delayed 1500ms");

        setupAdManager();

        ListView listview = (ListView) findViewById(android.R.id.list);
        listview.setOnCreateContextMenuListener(this);          
       
    }

    
    /**
     * Adds a Guohe ad layout, full width and wrapped height, into the ad_container view; onDestroy
     * later calls GuoheAdManager.finish for this activity.
     */
    private void setupAdManager()
    {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
        RelativeLayout.LayoutParams GuoheAdLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        GuoheAdLayout adLayout = new GuoheAdLayout(this);

        adContainer.addView(adLayout, GuoheAdLayoutParams);  
        adContainer.invalidate(); 
    }
    
    protected void onDestroy() {
        if (DBG)Log.d(LOG_TAG, "==onDestroy==");
        super.onDestroy();   
        GuoheAdManager.finish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_sort).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (DBG)Log.d(LOG_TAG, "item id " + item.getItemId());
        switch (item.getItemId()) {
        case R.id.menu_settings:
            startActivity(new Intent(this, EmulatorSettings.class));
            return true;
        case R.id.menu_sort_by_name:
            // Sort by name
            sortBy(SORY_BY_NAME);
            return true;
        case R.id.menu_sort_by_recent_play:
            // Sort by recent play
            sortBy(SORY_BY_RECENT_PLAY);
            return true;
        case R.id.menu_help:
            // The help screen receives the FAQ asset URI as its data, chosen by getHelpUri from
            // the device locale.
            startActivity(new Intent(this, HelpActivity.class).setData(getHelpUri()));
            return true;
        case R.id.menu_about:
            showAbout();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case DIALOG_SHORTCUT:            
            final EditText name = (EditText) getLayoutInflater().inflate(R.layout.shortcut_name, null);
            // On OK the result carries emulatorIntent as the shortcut target, the typed name as
            // its label and the app icon; finish then hands that result back to whoever asked for
            // the shortcut.
            AlertDialog shortcutDialog = new AlertDialog.Builder(this).setTitle(R.string.shortcut_title).setView(name)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent shortcut = new Intent();
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, emulatorIntent);
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name.getText().toString());
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(MainActivity.this, R.drawable.icon));
                            setResult(RESULT_OK, shortcut);
                            finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
            // Built at once, so that onPrepareDialog finds the name field also where the host
            // prepares a dialog before creating it, as Robolectric does.
            shortcutDialog.create();
            return shortcutDialog;
        default:
            return super.onCreateDialog(id);
        }
       
    }

    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Runs each time the dialog is shown, so the default name follows the latest
            // emulatorIntent; that intent and its data URI must already be set.
            case DIALOG_SHORTCUT:
                
                // Initialize the name field.
                String name = emulatorIntent.getData().getPath();
                name = new File(name).getName();
                // Drops only the last extension, and only when the dot is not the first character:
                // /sdcard/roms/kof97.zip gives kof97, a.b.zip gives a.b, but .zip stays .zip.
                int dot = name.lastIndexOf('.');
                if (dot > 0) {
                    name = name.substring(0, dot);
                }

                EditText v = (EditText) dialog.findViewById(R.id.name);
                v.setText(name);           
                // The whole default name is selected so that typing replaces it.
                v.selectAll();

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume queues a partial search on the inherited handler after 1000 ms.
        mHandler.sendEmptyMessageDelayed(MSG_SEARCH_ROMS_PARTIAL, 1000);

    }

    @Override
    protected String[] getFileFilter() {
        return AppConfig.ROM_FILTERS;
    }

    @Override
    protected void onFileSelected(Uri uri) {
        mGameLaunchCount ++;
        settings.edit().putString("lastGame", uri.getPath()).commit();
        // The intent names EmulatorActivity explicitly and carries the ROM URI as data; GAME_NAME
        // is added only when mCurrentSelectedGame is non-null.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, EmulatorActivity.class);
        if (mCurrentSelectedGame != null) {
            intent.putExtra("GAME_NAME", mCurrentSelectedGame);
        }
        // In shortcut mode nothing is launched: the intent is kept for the dialog, whose OK button
        // returns it as the shortcut target.
        if (!creatingShortcut) {
            startActivity(intent);
            mNeedUpdate = true;
        } else {
            emulatorIntent = intent;           
            showDialog(DIALOG_SHORTCUT);          
        }
    }
    
    @Override
    protected void notifyMain() {
        Log.d("KIM", "notifyMain");

        // The empty view may be absent from the layout, so it is looked up and null-checked on
        // each call; it is shown only when the list has no items and hidden otherwise.
        View empty = findViewById(R.id.empty);
        if (empty != null) {
            Log.d("KIM", "notifyMain");
            if (getItemCount() == 0) {                             
                // Make empty list be visible     
                Log.d("KIM", "set empty list -howto to visible");        
                empty.setVisibility(View.VISIBLE);
            }
            else {              
                Log.d("KIM", "set empty list -howto to gone");
                // Make empty list gone                
                empty.setVisibility(View.GONE);               
            }
            
        }
        
    }

    /**
     * Example: a zh_TW device matches by language and an en_CN device by country, so both get
     * faq_cn.html, while en_US gets faq.html.
     */
    private Uri getHelpUri() {
        Locale locale = getResources().getConfiguration().locale;
        String contry = locale.getCountry();
        if (DBG)Log.d(LOG_TAG, "contry=[" + contry + "] chinese=" + Locale.CHINESE.getCountry());
        // The Chinese FAQ is used when the device language matches Locale.CHINESE or its country
        // matches Locale.CHINA. Any other locale gets the default FAQ.
        if (locale.getLanguage().equals(Locale.CHINESE.getLanguage()) || contry.equals(Locale.CHINA.getCountry())) {
            return HELP_URI_CN;
        }
        return HELP_URI;

    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * normally the main thread, so its messages are handled there.
     */
    private final Handler mMainHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELAY_AD_SHOW:
                    if (DBG) Log.d(LOG_TAG, "Receive MSG_DELAY_AD_SHOW message");
                    break;
                case MSG_SHOW_HELP:
                    break;               
                default:
                    if (DBG) Log.d(LOG_TAG, "Receive UNKNOWN message");
                    break;
            }
        }
    };

    private void showMessage(String t, String m) {
        new AlertDialog.Builder(this).setTitle(t).setMessage(m).setPositiveButton(
                android.R.string.ok, null).show();
    }

    private void showAbout() {
        // The message lists the intro text, version, release date, a blank line, then author and
        // bug-report email, each followed by a newline.
        showMessage(this.getString(R.string.about_title_msg), new StringBuilder()
                .append(this.getString(R.string.about_contexnt_msg)).append("\n").append(
                        this.getString(R.string.about_contexnt_ver)).append(AppConfig.VERSION)
                .append("\n").append(
                        this.getString(R.string.about_contexnt_release)).append(
                        AppConfig.RELEASE_DATE).append("\n").append("\n").append(
                        this.getString(R.string.about_contexnt_author)).append(AppConfig.AUTHOR)
                .append("\n").append(this.getString(R.string.about_contexnt_bug)).append(
                        AppConfig.EMAIL).append("\n").toString());
    }

    private void showAdHelp() {
        showMessage(this.getString(R.string.ad_help_title), this
                .getString(R.string.ad_help_contexnt));
    }

    public void onFailedToReceiveAd(AdView adView) {
        if (DBG) Log.d(LOG_TAG, "onFailedToReceiveAd");
    }

    public void onFailedToReceiveRefreshedAd(AdView adView) {
        if (DBG) Log.d(LOG_TAG, "onFailedToReceiveRefreshedAd");
    }

    private void showHelpClickAD() {
    }

    @Override
    public void onStart() {
        // Each onStart opens an analytics session with FLURRY_ID and the matching onStop ends it,
        // so sessions follow the activity's visible lifetime.
        super.onStart();
        if (DBG) Log.d(LOG_TAG, "Start Flurry for Tiger Arcade");
        // start new session
        FlurryAgent.onStartSession(this, AppConfig.FLURRY_ID);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DBG) Log.d(LOG_TAG, "Stop Flurry for Tiger Arcade");
        // end new session
        FlurryAgent.onEndSession(this);
    }
   
}
