/*
 * Entry screen that decides where the app goes next: the intro, the login page or the user list.
 * With a stored user id and session id, it runs SessionCheckTask in the background. A valid
 * session opens userlist, and an invalid one hands over to LoginCheckTask. LoginCheckTask logs in
 * with stored credentials and then opens userlist or LoginPage. The static progressDialog is
 * shared with the static task classes, which reach the activity only through a WeakReference.
 */
package com.dradevik.pdownloaderapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class getaway extends AppCompatActivity {
    /**
     * The dialog is static so the static task classes can dismiss it without holding the activity.
     */
    static ProgressDialog progressDialog;
    // Set once a session check starts: every check ends by leaving this screen, so none runs twice.
    boolean sessionChecking;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gataway);

        // The intro opens only when "intro" is stored as false, because an unset value counts as
        // true here.
        if (!MainActivity.prefs.getBoolean("intro", true)) {
            Intent introIntent = new Intent(this, IntroActivity.class);
            startActivity(introIntent);
            finish();
        }else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);

            if (StoryRepository.isNetworkAvailable(getApplicationContext())) {
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                if (!MainActivity.prefs.getString("user_id", "").isEmpty() && !MainActivity.prefs.getString("sessionID", "").isEmpty()) {
                    StoryRepository.setSessionId(MainActivity.prefs.getString("sessionID", ""));
                    StoryRepository.setUserId(MainActivity.prefs.getString("user_id", ""));
                    sessionChecking = true;
                    new SessionCheckTask(new WeakReference<>(this)).execute();
                } else {
                    startActivity(new Intent(this, LoginPage.class));
                    finish();
                }
            } else {
                // Without a network the dialog stays up and can't be cancelled. onPostResume may
                // start a check when the screen resumes with a network and "intro" stored as true.
                progressDialog.setMessage("NO CONNEXTION SERVICE");
                progressDialog.show();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Unlike in onCreate, an unset "intro" counts as false here, so this path needs the flag
        // stored as true. sessionChecking stops this from starting a second task after onCreate
        // has started one.
        if (!sessionChecking && StoryRepository.isNetworkAvailable(getApplicationContext()) && MainActivity.prefs.getBoolean("intro", false)) {
            progressDialog.setMessage("Loading...");
            if (progressDialog != null && !progressDialog.isShowing())
            {
                progressDialog.show();
            }
            Log.e("sf", "op");
            sessionChecking = true;
            new SessionCheckTask(new WeakReference<>(this)).execute();
        }
    }

    static class SessionCheckTask extends AsyncTask<String, String, Boolean> {

        private WeakReference<Activity> activityRef;

        SessionCheckTask(WeakReference<Activity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // This runs on a background thread, so the network check doesn't block the UI.
            return StoryRepository.checkSession();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.setMessage("Success");
                    progressDialog.dismiss();
                }

                Intent intent = new Intent(activityRef.get(), userlist.class);
                // The gateway finishes after starting the next screen, so back doesn't return to
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityRef.get().startActivity(intent);
                activityRef.get().finish();
            } else {
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Stored session is invalid: fall back to the saved credentials.
                new LoginCheckTask(new WeakReference<>(activityRef.get())).execute();
            }
        }
    }

    static class LoginCheckTask extends AsyncTask<String, String, Boolean> {

        private WeakReference<Activity> activityRef;

        LoginCheckTask(WeakReference<Activity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected Boolean doInBackground(String... params) {

        // This logs in only when both user name and password are stored. Otherwise the result is
        // false, which leads to LoginPage.
        if (!MainActivity.prefs.getString("uname", "").isEmpty() && !(MainActivity.prefs.getString("passwd", "").isEmpty())){
            return StoryRepository.login("https://www.instagram.com/accounts/login/ajax/", StoryRepository.getCsrfToken(), MainActivity.prefs.getString("uname", ""), MainActivity.prefs.getString("passwd", ""));
        }else{
            return false;
        }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            Intent intent;

            if (aBoolean) {
                intent = new Intent(activityRef.get(), userlist.class);
            } else {
                // A failed login wipes the stored user name and password, so later checks skip the
                // login attempt.
                MainActivity.prefs.edit().putString("uname", "").apply();
                MainActivity.prefs.edit().putString("passwd", "").apply();

                intent = new Intent(activityRef.get(), LoginPage.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityRef.get().startActivity(intent);
            activityRef.get().finish();
        }
    }

}
