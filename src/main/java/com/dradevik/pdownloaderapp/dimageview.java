/*
 * Shows one image full screen from the "src" intent extra and can download it into the app's
 * download folder. onCreate loads the image with Picasso and wires the close and download buttons.
 * The download button builds a target path from getDownloadDir, a file-name prefix and the name
 * taken from the URL. It then starts the download, keeps the returned id in
 * MainActivity.downloadIds, and closes the screen.
 */
package com.dradevik.pdownloaderapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.File;

import util.DownloadStarter;
import util.StringUtils;
import util.UrlUtils;

public class dimageview extends AppCompatActivity {
    LinearLayout closeButton;
    ImageView imageView;
    Button downloadButton;

    String getDownloadDir() {
        String downloadDir;
        // A stored value other than "DEFAULT" is used as the folder. A missing key also reads as
        // "DEFAULT" and leads to the default folder, which is then saved so later calls reuse it.
        // mkdir creates only the last path element.
        if (!MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            downloadDir = MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            if (!new File(downloadDir).exists()) {
                new File(downloadDir).mkdir();
            }
        } else {
            downloadDir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);

            if (!new File(downloadDir).exists()) {
                new File(downloadDir).mkdir();
            }
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), downloadDir);
            editor.apply();
        }
        return downloadDir;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure to set full screen is caught, and the image is still shown without it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.getStackTrace();
        }
        setContentView(R.layout.dimageviewer);

        imageView = findViewById(R.id.imagetoshow);
        closeButton = findViewById(R.id.btnclose);
        downloadButton = findViewById(R.id.download);
        try {
            // Without a "src" extra, nothing is loaded and only a toast appears. The download
            // button checks the same extra again.
            if (getIntent().hasExtra("src")) {
                Picasso.with(this).load(getIntent().getStringExtra("src")).into(imageView);
            } else {
                Toast.makeText(this, "ops. nothing to show here!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().hasExtra("src")) {
                    String itemSrcUrl = getIntent().getStringExtra("src");
                    // For example, a folder D, a prefix P and a link ending in img.jpg give a path
                    // like D/Pimg.jpg, assuming fileNameFromUrl returns the last path element.
                    String itemDownloadPath = getDownloadDir() + File.separator + StringUtils.fileNamePrefix() + UrlUtils.fileNameFromUrl(itemSrcUrl);
                    // The id returned by DownloadStarter.start is added to
                    // MainActivity.downloadIds before the screen closes.
                    MainActivity.downloadIds.add(DownloadStarter.start(dimageview.this, itemSrcUrl, itemDownloadPath, true));
                    Toast.makeText(dimageview.this, "Download started ...", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(dimageview.this, "ops. nothing to download here!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
