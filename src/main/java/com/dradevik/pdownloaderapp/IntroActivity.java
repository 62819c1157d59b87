/*
 * Shows the intro layout once. Its start button marks the intro as seen, opens the stories gateway
 * and finishes this activity so that Back does not return here.
 */
package com.dradevik.pdownloaderapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/** Shown while prefs "intro" is false: stores it and goes on to the stories gateway. */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.prefs is a static field assigned only in MainActivity.onCreate, so
                // that activity must already have been created in this process.
                MainActivity.prefs.edit().putBoolean("intro", true).apply();
                startActivity(new Intent(IntroActivity.this, getaway.class));
                finish();
            }
        });
    }
}
