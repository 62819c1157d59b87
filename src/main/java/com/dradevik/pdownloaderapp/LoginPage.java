/*
 * Collects a user name and password and refuses to go on while either is empty. It then logs in on
 * an AsyncTask, whose worker thread fetches a fresh CSRF token and posts the form through
 * StoryRepository.login. Back on the main thread it either opens the user list and finishes, or
 * shows a failure toast.
 */
package com.dradevik.pdownloaderapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/** Instagram user and password form; a successful login opens the user list. */
public class LoginPage extends AppCompatActivity {
    EditText userText, passwordText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginpage);
        userText = findViewById(R.id.username);
        passwordText = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = userText.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces are sent as typed.
                String password = passwordText.getText().toString();
                if (user.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginPage.this, "Enter your user name and password", Toast.LENGTH_SHORT).show();
                } else {
                    new LoginTask().execute(user, password);
                }
            }
        });
    }

    class LoginTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Makes two blocking requests in order, the token fetch and then the login post. If
            // the fetch fails, the empty token it returns is still sent with the post.
            return StoryRepository.login("https://www.instagram.com/accounts/login/ajax/", StoryRepository.getCsrfToken(), params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // login returns a primitive boolean, so aBoolean is never null when it is unboxed
            // here.
            if (aBoolean) {
                startActivity(new Intent(LoginPage.this, userlist.class));
                finish();
            } else {
                Toast.makeText(LoginPage.this, "Login failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
