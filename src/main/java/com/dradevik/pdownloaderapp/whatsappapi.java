/*
 * Shows the files in the WhatsApp .Statuses folder on external storage as a list, newest first.
 * Both onCreate and onResume give a PermissionRequester the storage write permission and a
 * Runnable that calls loadStatuses, and loadStatuses is reached only through that Runnable.
 * loadStatuses lists the folder into shared fields, sorts the array by modification time and
 * passes it to MediaStatusAdapter in the RecyclerView. When the permission answer is a grant, the
 * activity restarts itself after 500 ms.
 */
package com.dradevik.pdownloaderapp;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import util.PermissionRequester;
import util.StringUtils;

public class whatsappapi extends AppCompatActivity {

    private RecyclerView recyclerView;
    File[] statusFiles;
    String statusesPath;
    File currentFile, statusesDir;
    Uri statusesUri;
    PermissionRequester permissionRequester;
    /**
     * This request code ties the storage request to its answer in onRequestPermissionsResult.
     */
    final int permissionRequestCode = 123;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whatsappapi);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_whatsappapi));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.whatsapp)));
        }

        recyclerView=(RecyclerView)findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Runnable showFiles = new Runnable() {
            @Override
            public void run() {
                loadStatuses();
            }
        };

        // showFiles is handed to PermissionRequester along with the permission list and request
        // code.
        permissionRequester = new PermissionRequester(new String[] {permission.WRITE_EXTERNAL_STORAGE}, showFiles, permissionRequestCode);
        permissionRequester.request(this);

    }

    void loadStatuses(){

       // The folder is fixed under the external storage root; if storage is not mounted or the
       // folder is missing, nothing is listed and no message is shown.
       statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/WhatsApp/Media/.Statuses";
        statusesDir = new File(statusesPath);
        statusesUri = Uri.fromFile(statusesDir);
        final String state = Environment.getExternalStorageState();
        final ArrayList<String> path = new ArrayList();

        if (Environment.MEDIA_MOUNTED.equals(state) && statusesDir.isDirectory()) {

            // listFiles returns null when the folder cannot be read, which is what both null
            // checks guard against.
            statusFiles = statusesDir.listFiles();

            if (statusFiles != null) {
                for (File image : statusFiles) {
                    currentFile = image;
                    path.add(image.getName());
                }
            }
        }

        if (statusFiles != null && Environment.MEDIA_MOUNTED.equals(state) && statusesDir.isDirectory()) {
            // Files are sorted newest first by lastModified: a file modified at 200 comes before
            // one at 100, and equal times keep their listed order because Arrays.sort is stable
            // for objects.
            Arrays.sort(statusFiles, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() < f2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            // An empty folder gives a toast instead of an adapter.
            if(statusFiles.length>0){
                RecyclerView.Adapter adapter = new MediaStatusAdapter(whatsappapi.this,statusFiles);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(whatsappapi.this,"No items to display", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.whatsapp_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.go:

            StringUtils.openApp("com.whatsapp",getApplicationContext());

                return true;

            case android.R.id.home:

                View view = this.getCurrentFocus();
                if (view != null){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();

                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // On a grant the activity finishes and starts again with the same intent after 500 ms,
            // so onCreate issues the request again with access in place.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        startActivity(getIntent());
                    }
                },500);

            } else {
                // When denied, onDenied runs after the same 500 ms delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequester.onDenied(whatsappapi.this);
                    }
                },500);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The request is repeated on each resume, so returning to this screen lists the folder
        // again.
        Runnable showFiles = new Runnable() {
            @Override
            public void run() {
                loadStatuses();
            }
        };

        permissionRequester = new PermissionRequester(new String[] {permission.WRITE_EXTERNAL_STORAGE}, showFiles, permissionRequestCode);
        permissionRequester.request(this);

    }/// onResume Ends.

}
