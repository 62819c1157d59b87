package com.dradevik.pdownloaderapp;

import androidx.appcompat.app.AppCompatActivity;

public class userlist extends AppCompatActivity {
}
