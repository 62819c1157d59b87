package com.dradevik.pdownloaderapp;

import androidx.appcompat.app.AppCompatActivity;

public class LoginPage extends AppCompatActivity {
}
