/*
 * Shows and edits the app's settings screen, keeping three on/off switches and a download folder
 * in shared preferences. When the screen is created it asks for storage write access, and once
 * access is granted it shows the current download folder as the folder entry's summary. Tapping
 * the folder entry asks for access again and then opens an external directory picker.
 * onActivityResult stores the folder the picker returns. The permission result handler restarts
 * the host activity after a grant, or shows a toast after a denial.
 */
package com.dradevik.pdownloaderapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.macao.directorypicker.directoryPicker;

import java.io.File;

import util.PermissionRequester;

public class PreferencesFragment extends androidx.preference.PreferenceFragmentCompat {
    /**
     * Holds the most recent request. The click handler for the folder entry replaces the one built
     * at creation, so only the latest runnable is bound to it.
     */
    PermissionRequester permissionRequester;
    /**
     * Both permission requests use this same code, so onRequestPermissionsResult handles them in
     * the same way and cannot tell which one led to the prompt.
     */
    final int permissionRequestCode = 1920;
    /**
     * Passed both as the startActivityForResult code and as the picker's REQUEST_CODE extra.
     * onActivityResult only accepts results that carry this value.
     */
    int pickerRequestCode = 198;
    Preference pathPreference;
    String folderName;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before any findPreference call, since the keys looked up below come from this
        // XML.
        addPreferencesFromResource(R.xml.preference);
        pathPreference = findPreference("path");
        folderName = getResources().getString(R.string.foldername);

        // Shows the download folder once storage access is granted
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                pathPreference.setSummary(getDownloadDir());
            }
        };

        // The runnable that fills in the folder summary is handed to the requester, so the summary
        // stays unset until the requester runs it.
        permissionRequester = new PermissionRequester(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, runnable, permissionRequestCode);
        permissionRequester.request(getActivity());


        SwitchPreferenceCompat notificationPref = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_notification));
        // A switch whose key has never been stored starts switched on, because true is the
        // default.
        notificationPref.setChecked(MainActivity.prefs.getBoolean(getString(R.string.pref_notification), true));
        // Returning true lets the switch take the new value. apply() queues the write without
        // waiting for it to reach disk.
        notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean status = (boolean) o;
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification), status);
                editor.apply();
                return true;
            }
        });

        SwitchPreferenceCompat notificationDownloaderPref = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_notificationdownloader));
        notificationDownloaderPref.setChecked(MainActivity.prefs.getBoolean(getString(R.string.pref_notificationdownloader), true));
        notificationDownloaderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean status = (boolean) o;
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putBoolean(getResources().getString(R.string.pref_notificationdownloader), status);
                editor.apply();
                return true;
            }
        });

        SwitchPreferenceCompat usernameSavedPref = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_usernamesaved));
        usernameSavedPref.setChecked(MainActivity.prefs.getBoolean(getString(R.string.pref_usernamesaved), true));
        usernameSavedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean status = (boolean) o;
                // Unlike the two switches above, this one writes to the preferences file named by
                // pref_appname, while its starting state is read from MainActivity.prefs.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE).edit();
                editor.putBoolean(getResources().getString(R.string.pref_usernamesaved), status);
                editor.apply();
                return true;
            }
        });


        // Asks for storage access, then opens the directory picker
        pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        openDirectoryPicker();
                    }
                };


                // Replaces the requester from creation, so that a grant here opens the picker
                // instead of refreshing the summary.
                permissionRequester = new PermissionRequester(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, runnable, permissionRequestCode);
                permissionRequester.request(getActivity());

                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    void openDirectoryPicker() {
        // The picker is asked to list directories only. Its answer comes back through
        // onActivityResult as the CHOSEN_DIR extra.
        Intent intent = new Intent(getActivity(), directoryPicker.class);
        intent.putExtra(com.macao.directorypicker.PickerExtras.ONLY_DIRS, true);
        intent.putExtra(com.macao.directorypicker.PickerExtras.REQUEST_CODE, pickerRequestCode);
        startActivityForResult(intent, pickerRequestCode);
    }

    // Returns the saved download folder; on first use stores the default one
    String getDownloadDir() {
        String downloadDir;
        // "DEFAULT" works as the marker for "not yet chosen", because a missing key also returns
        // it. Any other stored value is used as the folder path as it is.
        if (!MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            downloadDir = MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");

            if (!new File(downloadDir).exists()) {
                // mkdir creates only the last path element, so a stored path whose parent is
                // missing stays uncreated and is still returned.
                new File(downloadDir).mkdir();
            }
        } else {
            // For example, a storage root of /storage/emulated/0 and a folder name F give
            // /storage/emulated/0/F.
            downloadDir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);

            if (!new File(downloadDir).exists()) {
                new File(downloadDir).mkdir();
            }
            // Saving the built path means later calls take the first branch and return the same
            // folder.
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), downloadDir);
            editor.apply();
        }
        return downloadDir;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == pickerRequestCode) {
            // Any result code is accepted as long as an intent came back. The chosen path is both
            // saved under pref_dir and shown as the summary.
            if (intent != null) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putString(getResources().getString(R.string.pref_dir), intent.getStringExtra(com.macao.directorypicker.PickerExtras.CHOSEN_DIR));
                editor.apply();
                pathPreference.setSummary(intent.getStringExtra(com.macao.directorypicker.PickerExtras.CHOSEN_DIR));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Only the first result is checked, which matches the single permission asked for. An
            // empty array counts as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // After a 500 ms delay the activity starts its own launch intent again, so the
                // screen is rebuilt now that access has been granted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().startActivity(getActivity().getIntent());
                    }

                }, 500);

            } else {
                // The toast is also posted 500 ms later, on the Handler of the thread this
                // callback runs on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                    }

                }, 500);

            }
        }

    }


}
