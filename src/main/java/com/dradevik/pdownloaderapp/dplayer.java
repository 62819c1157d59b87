/*
 * Full-screen player for a video URL passed in the "vid" extra, with a button that downloads the
 * same URL instead. onCreate shows a buffering dialog and calls playVideo, whose prepared listener
 * dismisses it and starts playback. If setup throws, the screen closes and the URL is handed to
 * StringUtils.openUrl. The download path comes from getDownloadDir, which keeps the chosen folder
 * in MainActivity.prefs.
 */
package com.dradevik.pdownloaderapp;

import util.DownloadStarter;
import util.StringUtils;
import util.UrlUtils;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class dplayer extends AppCompatActivity {

    VideoView videoView;
    LinearLayout closeLayout;
    Button downloadButton;
    String videoUrl = "";

    ProgressDialog progressDialog;

    private void playVideo()
    {
        try {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            MediaController mediaController = new
                    MediaController(this);
            mediaController.setAnchorView(videoView);
            Uri video = Uri.parse(videoUrl);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();
            // The catch below only sees exceptions thrown by the setup calls; stream errors arrive
            // later through the player.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    progressDialog.dismiss();
                    videoView.start();
                }
            });
        }  catch (Exception exception){
            progressDialog.dismiss();
            System.out.println("Video Play Error :"+exception.toString());
            finish();
            try{
                StringUtils.openUrl(videoUrl, this);
            }catch (Exception e){
                e.getStackTrace();
            }
        }
    }

    /**
     * Returns the download folder. While the stored value is missing or "DEFAULT", it builds the
     * external storage path plus the app folder name, creates that folder and stores the path, so
     * later calls take the else branch.
     */
    String getDownloadDir() {
        String myDir;
        if (MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            myDir = Environment.getExternalStorageDirectory() +
                    File.separator +
                    getResources().getString(R.string.foldername);
            if (!new File(myDir).exists()) {
                new File(myDir).mkdir();

            }
            SharedPreferences.Editor prefsEditor = MainActivity.prefs.edit();
            prefsEditor.putString(getResources().getString(R.string.pref_dir), myDir);
            prefsEditor.apply();
        } else {
            // A stored folder is created again if it no longer exists.
            myDir = MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");

            if (!new File(myDir).exists()) {
                new File(myDir).mkdir();
            }
        }

        return myDir;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (Exception e){
            e.getStackTrace();
        }

        setContentView(R.layout.dplayer);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        videoView = (VideoView)findViewById(R.id.videoView);
        closeLayout = findViewById(R.id.btnclose);
        downloadButton = findViewById(R.id.download);

        // Without the extra, videoUrl stays empty and the download button below only shows a
        // toast.
        if(getIntent().hasExtra("vid")){
            videoUrl = getIntent().getStringExtra("vid");
        }

        videoView = (VideoView)findViewById(R.id.videoView);

        // The dialog is shown before playVideo so the prepared listener has a dialog to dismiss.
        // It is cancelable so the user can back out of a slow buffer.
        progressDialog = ProgressDialog.show(this, "", "Buffering video...", true);
        progressDialog.setCancelable(true);
        playVideo();

        closeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().hasExtra("vid")){
                    String videoUrl = getIntent().getStringExtra("vid");
                    // The file name joins the download folder, a prefix from
                    // StringUtils.fileNamePrefix and the name taken from the URL, using the
                    // platform separator.
                    String filenamev = getDownloadDir() + File.separator + StringUtils.fileNamePrefix() + UrlUtils.fileNameFromUrl(videoUrl);
                    // The id returned by DownloadStarter.start is kept in
                    // MainActivity.downloadIds, and the player closes once the download is queued.
                    MainActivity.downloadIds.add(DownloadStarter.start(dplayer.this, videoUrl, filenamev, Boolean.TRUE));
                    Toast.makeText(dplayer.this, "Download started ...", Toast.LENGTH_LONG).show();
                    finish();
                } else{
                    Toast.makeText(dplayer.this, "ops. nothing to download here!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A screen closed while the video still buffers takes its dialog with it.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
