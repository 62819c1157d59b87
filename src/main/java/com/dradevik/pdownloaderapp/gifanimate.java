/*
 * Shows an animated GIF from a file path in the "gif" extra or from an ACTION_VIEW intent with an
 * image type. It titles the action bar with the file name minus ".gif". Both sources are read in
 * onCreate, and the title is set after both are parsed. The image from the extra is set last, so
 * it replaces one from a view intent.
 */
package com.dradevik.pdownloaderapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

public class gifanimate extends AppCompatActivity {

    String title = "playing ...";
    GifImageView gifView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifanimatedxml);

        final LinearLayout adsContainer = (LinearLayout) findViewById(R.id.unitads);



        try{
            if (getIntent().hasExtra("gif")){
                // The title is the last path segment before ".gif", so "/sdcard/App/cat.gif" gives
                // "cat". A name without ".gif" is kept whole.
                title = getIntent().getStringExtra("gif").substring(getIntent().getStringExtra("gif").lastIndexOf("/") +1).split("\\.gif")[0];
            }
        }catch (Exception ex){
            // A failure here only shows a toast, and the default title "playing ..." stays.
            Toast.makeText(gifanimate.this, "please try again! .", Toast.LENGTH_LONG).show();
        }

        try{
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // Only view intents with an image MIME type load here, and the data URI goes to the
            // view as it comes.
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    try{
                        title = intent.getData().getPath().substring(intent.getData().getPath().lastIndexOf("/") +1).split("\\.gif")[0];
                    }catch (Exception e){
                    }
                    gifView = (GifImageView)findViewById(R.id.gif);
                    gifView.setImageURI(intent.getData());
                }
            }
        }catch (Exception ex){
            Toast.makeText(gifanimate.this, "please try again! .", Toast.LENGTH_LONG).show();
        }

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        try{
            if (getIntent().hasExtra("gif")){

                Uri gifUri;

                // From API 24 on, the file is wrapped in a content URI from the FileProvider whose
                // authority is the package name plus ".provider". Older versions use a plain file
                // URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gifUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(Uri.parse(getIntent().getStringExtra("gif")).getPath()));
                } else {
                    gifUri = Uri.fromFile(new File(Uri.parse(getIntent().getStringExtra("gif")).getPath()));
                }

                gifView = (GifImageView)findViewById(R.id.gif);
                gifView.setImageURI(gifUri);
            }
        }catch (Exception ex){
            Toast.makeText(gifanimate.this, "please try again! .", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
