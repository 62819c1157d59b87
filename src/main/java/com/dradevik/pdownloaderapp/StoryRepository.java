package com.dradevik.pdownloaderapp;

import android.content.Context;

public class StoryRepository {
    static String sessionId = "", userId = "";

    public static boolean isNetworkAvailable(Context context) {
        return false;
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static boolean checkSession() {
        return false;
    }

    public static String getCsrfToken() {
        return "";
    }

    public static boolean login(String url, String csrf, String user, String password) {
        return false;
    }
}
