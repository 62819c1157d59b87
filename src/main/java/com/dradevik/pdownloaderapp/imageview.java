/*
 * Shows one image whose URL or path comes in the "src" extra, loaded by Picasso into the layout's
 * image view, with an up arrow that closes the screen.
 */
package com.dradevik.pdownloaderapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

public class imageview extends AppCompatActivity {

    ImageView imageView ;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        imageView = (ImageView)findViewById(R.id.imagetoshow);

        // A missing extra and an exception from the load call both end in the same toast and leave
        // the image view empty.
        try{
            if (getIntent().hasExtra("src")){
                // Picasso loads asynchronously, so failures while fetching don't reach this catch;
                // they leave the view empty.
                Picasso.with(this).load(getIntent().getStringExtra("src")).into(imageView);
            }else{
                Toast.makeText(imageview.this, "ops. nothing to show here!", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(imageview.this, "ops. nothing to show here!", Toast.LENGTH_SHORT).show();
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
