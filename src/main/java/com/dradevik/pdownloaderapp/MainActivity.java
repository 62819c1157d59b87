/*
 * Builds the home screen, which has three parts: a list that launches each feature screen or shows
 * the settings fragment, a queue of tracked downloads, and the files in the download folder. It
 * assigns the static preferences that other classes read. It also routes a shared plain-text link
 * to the screen of the first site the link matches. onComplete rebuilds the files array and the
 * file list adapter together, on every resume and after a rename, so a click position always
 * indexes the name shown.
 */
package com.dradevik.pdownloaderapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import util.StringUtils;
import util.UrlUtils;

/**
 * Main screen: one entry per screen, the download queue and the saved files. A link shared to
 * the app goes on to the screen of its site.
 */
public class MainActivity extends AppCompatActivity implements RenameDialog.OnRenameListener {

    /**
     * This field is static and is assigned in onCreate. StoryRepository, IntroActivity and
     * downloadFolder read it, so this activity must be created first.
     */
    public static SharedPreferences prefs;
    /**
     * onResume passes a copy of this list to the queue adapter, so later changes here do not reach
     * the adapter already on screen.
     */
    public static ArrayList<Long> downloadIds = new ArrayList<>();

    /**
     * Position i of the screens list launches SCREENS[i], so this array must keep the same order
     * and length as the labels built in onCreate.
     */
    static final Class<?>[] SCREENS = {instaapi.class, instarepost_1.class, tweetapi.class, vine.class,
            dailymotion.class, whatsappapi.class, getaway.class, PreferencesFragment.class};
    /**
     * SITES[i] leads to SITE_SCREENS[i]. The sites are tested in order with contains, so the first
     * match wins.
     */
    static final String[] SITES = {"instagram.com", "twitter.com", "vine.co", "dailymotion.com"};
    static final Class<?>[] SITE_SCREENS = {instaapi.class, tweetapi.class, vine.class, dailymotion.class};

    PreferencesFragment settings;
    ListView filesList;
    File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getString(R.string.pref_appname), Context.MODE_PRIVATE);
        setContentView(R.layout.activity_main);

        String[] labels = {getString(R.string.mn_instaapi), getString(R.string.mn_instarepost),
                getString(R.string.mn_tweetapi), getString(R.string.mn_vine), getString(R.string.mn_dailymotion),
                getString(R.string.mn_whatsappapi), "Instagram stories", "Settings"};
        ListView screens = (ListView) findViewById(R.id.screens);
        screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        screens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Settings is a fragment rather than an activity, so it goes into the settings
                // container and onto the back stack, where onBackPressed pops it.
                if (SCREENS[position] == PreferencesFragment.class) {
                    settings = new PreferencesFragment();
                    findViewById(R.id.settings).setVisibility(View.VISIBLE);
                    getFragmentManager().beginTransaction().replace(R.id.settings, settings)
                            .addToBackStack(null).commit();
                } else {
                    startActivity(new Intent(MainActivity.this, SCREENS[position]));
                }
            }
        });

        filesList = (ListView) findViewById(R.id.files);
        filesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files[position].getPath();
                if (path.endsWith(".gif")) {
                    startActivity(new Intent(MainActivity.this, gifanimate.class).putExtra("gif", path));
                } else {
                    StringUtils.openFile(path, MainActivity.this);
                }
            }
        });
        filesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RenameDialog.newInstance(files[position].getPath()).show(getSupportFragmentManager(), "rename");
                return true;
            }
        });

        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // The cleaned link is used only for matching, and the raw shared text is what goes
            // into the extra. A link that matches no site opens nothing.
            String link = UrlUtils.cleanUrl(text);
            for (int i = 0; i < SITES.length; i++) {
                if (link.contains(SITES[i])) {
                    startActivity(new Intent(this, SITE_SCREENS[i]).putExtra("sharedurl", text));
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecyclerView queue = (RecyclerView) findViewById(R.id.queue);
        queue.setAdapter(new DownloadQueueAdapter(this, new ArrayList<>(downloadIds)));
        onComplete();
    }

    /** Lists the files of the download folder; also called after a rename. */
    @Override
    public void onComplete() {
        // listFiles returns null when the folder is missing or unreadable, so found falls back to
        // an empty array. Subfolders are filtered out.
        File[] found = new File(downloadFolder(this)).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });
        files = found == null ? new File[0] : found;
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        filesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /** The stored download folder, else <external storage>/<foldername>. */
    static String downloadFolder(Context context) {
        // The default path is used only while no folder is stored under the pref_dir key.
        return prefs.getString(context.getString(R.string.pref_dir), Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.foldername));
    }

    /** Back closes the settings first. */
    @Override
    public void onBackPressed() {
        // The container is hidden before the pop. When the fragment back stack is empty, Back goes
        // to the activity as usual.
        findViewById(R.id.settings).setVisibility(View.GONE);
        if (!getFragmentManager().popBackStackImmediate()) super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity receives the permission result, so it is passed on to the settings fragment
        // only while that fragment is attached.
        if (settings != null && settings.isAdded()) {
            settings.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
