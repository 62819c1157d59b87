/*
 * One activity serves two levels. With no "user" extra it lists the accounts that have stories.
 * Picking an account restarts this activity with that account's id, which then lists the account's
 * story items. Loading runs on an AsyncTask, and rows holds the three-string rows: the first
 * string labels the list entry and the third decides what a click opens.
 */
package com.dradevik.pdownloaderapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The followed accounts that have stories; with the "user" extra, that account's story items.
 * An image item opens in dimageview, a video in dplayer.
 */
public class userlist extends AppCompatActivity {
    ListView listView;
    /**
     * The list is empty until loading succeeds, so nothing can be clicked before then. A
     * successful load replaces it as a whole.
     */
    ArrayList<String[]> rows = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userlist);
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] row = rows.get(position);
                if (row[2].equals("user")) {
                    // row[1] holds the account id in a user row and the media URL in an item row.
                    startActivity(new Intent(userlist.this, userlist.class).putExtra("user", row[1]));
                } else if (row[2].equals("video")) {
                    startActivity(new Intent(userlist.this, dplayer.class).putExtra("vid", row[1]));
                } else {
                    startActivity(new Intent(userlist.this, dimageview.class).putExtra("src", row[1]));
                }
            }
        });
        new LoadTask().execute(getIntent().getStringExtra("user"));
    }

    class LoadTask extends AsyncTask<String, String, ArrayList<String[]>> {
        @Override
        protected ArrayList<String[]> doInBackground(String... params) {
            try {
                // A null extra selects the account list. Any failure, whether network or JSON,
                // becomes null, which onPostExecute reports with a toast.
                return params[0] == null ? StoryRepository.getStoryUsers() : StoryRepository.getStoryItems(params[0]);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String[]> result) {
            if (result == null) {
                Toast.makeText(userlist.this, "Could not load the stories", Toast.LENGTH_SHORT).show();
                return;
            }
            rows = result;
            ArrayList<String> labels = new ArrayList<>();
            for (String[] row : rows) {
                labels.add(row[0]);
            }
            listView.setAdapter(new ArrayAdapter<>(userlist.this, android.R.layout.simple_list_item_1, labels));
        }
    }
}
