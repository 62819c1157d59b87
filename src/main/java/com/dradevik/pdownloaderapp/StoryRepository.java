/*
 * Talks to the Instagram web host and keeps the session in two static strings, which get sends as
 * cookies. getCsrfToken reads a token cookie from the home page. login posts the form with that
 * token and, on an authenticated answer, stores the session. The story methods parse JSON into
 * rows of three strings, and the last string tells userlist how to open each row. The network
 * calls block.
 */
package com.dradevik.pdownloaderapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** The Instagram web session (CSRF token, login, session id) and the stories of followed accounts. */
public class StoryRepository {
    static final String HOST = "https://www.instagram.com";
    static final String TRAY = "/api/v1/feed/reels_tray/";
    /**
     * Both strings stay empty until login or the setters fill them, and get sends them even when
     * they are empty.
     */
    static String sessionId = "", userId = "";

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    static HttpURLConnection open(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A stalled connect or read throws an IOException after 10 seconds instead of blocking the
        // worker thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    static String read(HttpURLConnection connection) throws IOException {
        // Any status other than 200 becomes an IOException carrying the code, so callers handle a
        // refused request the same way as a network error.
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body. An empty body has no token and gives "".
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    static String cookie(HttpURLConnection connection, String name) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    if (value.startsWith(name + "=")) {
                        // For the header value csrftoken=abc; Path=/ and the name csrftoken, this
                        // skips the name and the '=' and keeps the text before the first ';',
                        // which gives abc.
                        return value.substring(name.length() + 1).split(";")[0];
                    }
                }
            }
        }
        return "";
    }

    /** A GET on the web host with the session's cookies; the body, or an exception when refused. */
    static String get(String path) throws IOException {
        return read(open(HOST + path, "sessionid=" + sessionId + "; ds_user_id=" + userId));
    }

    public static boolean checkSession() {
        try {
            get(TRAY);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getCsrfToken() {
        try {
            // Calling getHeaderFields inside cookie performs the request, and the body is never
            // read. An IOException gives "", and so does a missing cookie.
            return cookie(open(HOST + "/", ""), "csrftoken");
        } catch (IOException e) {
            return "";
        }
    }

    /** Posts the login form; on success keeps the session and stores it with the credentials. */
    public static boolean login(String url, String csrf, String user, String password) {
        try {
            HttpURLConnection connection = open(url, "csrftoken=" + csrf);
            connection.setDoOutput(true);
            connection.setRequestProperty("X-CSRFToken", csrf);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(("username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
            JSONObject answer = new JSONObject(read(connection));
            // optBoolean gives false when the key is missing, so an answer without the key counts
            // as a failed login.
            if (!answer.optBoolean("authenticated")) {
                return false;
            }
            sessionId = cookie(connection, "sessionid");
            userId = answer.getString("userId");
            // MainActivity.prefs must already be set. If it is not, the catch returns false, after
            // sessionId and userId have already been replaced.
            MainActivity.prefs.edit().putString("uname", user).putString("passwd", password)
                    .putString("sessionID", sessionId).putString("user_id", userId).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The followed accounts that have stories: {name, account id, "user"} each. */
    public static ArrayList<String[]> getStoryUsers() throws Exception {
        JSONArray tray = new JSONObject(get(TRAY)).getJSONArray("tray");
        ArrayList<String[]> users = new ArrayList<>();
        for (int i = 0; i < tray.length(); i++) {
            JSONObject user = tray.getJSONObject(i).getJSONObject("user");
            users.add(new String[]{user.getString("username"), user.getString("pk"), "user"});
        }
        return users;
    }

    /** One account's story items: {label, media url, "image" or "video"} each. */
    public static ArrayList<String[]> getStoryItems(String id) throws Exception {
        JSONArray items = new JSONObject(get("/api/v1/feed/user/" + id + "/reel_media/")).getJSONArray("items");
        ArrayList<String[]> media = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A video item takes the first entry of video_versions, and an image item takes the
            // first image candidate. Labels count from 1, so the item at index 2 is labelled Video
            // 3 or Image 3.
            if (item.has("video_versions")) {
                media.add(new String[]{"Video " + (i + 1), item.getJSONArray("video_versions").getJSONObject(0).getString("url"), "video"});
            } else {
                media.add(new String[]{"Image " + (i + 1), item.getJSONObject("image_versions2").getJSONArray("candidates").getJSONObject(0).getString("url"), "image"});
            }
        }
        return media;
    }
}
