/*
 * Blocking OkHttp helpers that fetch or post JSON and return a JSONObject or null instead of
 * throwing. postJson and getJsonWithHeaders pass both response bodies and exceptions through
 * parseJson, so a caller sees a result field describing a failure rather than an exception.
 * getJsonFromUrl returns null on any failure. Each call builds a new OkHttpClient and runs
 * synchronously; on Android's main thread the network call throws and is reported as a failure.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class HttpPostClient {
    private final static String LOG_TAG = "HttpPostClient";

    /**
     * Appends a newline after every line, so "a\nb" comes back as "a\nb\n". A read error keeps
     * what was read so far, and the stream is closed in every case.
     */
    private static String readStream(InputStream is) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder response = new StringBuilder();
        try {
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        return response.toString();
    }

    /**
     * Any failure, such as a network error, an empty body or a non-JSON body, ends in the
     * swallowed catch and returns null.
     */
    public static JSONObject getJsonFromUrl(String url) {

        JSONObject jsonObj = null;
        try {

            String resp = null;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            resp = response.body().string();
            // A body holding a JSON array or plain text throws here and also yields null.
            jsonObj = new JSONObject(resp);
        } catch (Exception ignored) {
        }

        return jsonObj;
    }

    public static JSONObject postJson(String URL, JSONObject jsonObject) {

        JSONObject responseJson = null;
        try {
            final MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");

            String responseString = "";

            OkHttpClient client = new OkHttpClient();

            // Uses the OkHttp create(MediaType, String) overload, so the body is sent as UTF-8
            // JSON.
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());

            Request request = new Request.Builder()
                    .url(URL)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            responseString = response.body().string();

            // An empty body leaves responseJson null, so callers must handle null as well as a
            // failure object.
            if (!responseString.isEmpty()) {
                responseJson = parseJson(responseString);
            }
        } catch (Exception e) {
            // The exception message is inserted as is; if it breaks the JSON syntax, parseJson
            // falls back to its failed-result wrapper.
            String res = "{\"result\":\"false\",\"error\":\"%s\"}";
            res = String.format(res, e.getMessage());
            AppLogger.log("httppost", "httppost ex :" + e.toString());
            responseJson = parseJson(res);
        }
        return responseJson;


    }

    /**
     * Never throws. Unparsable text becomes an object with result "failed", the raw text under
     * data and the parser message under error.
     */
    private static JSONObject parseJson(String response) {
        AppLogger.log("result ", "parseJSONStringToJSONObject :" + response);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
        } catch (Exception ex) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("result", "failed");
                jsonObject.put("data", response);
                jsonObject.put("error", ex.getMessage());
            } catch (Exception exception) {
            }
        }

        return jsonObject;
    }

    public static JSONObject getJsonWithHeaders(String URL) {

        JSONObject responseJson = null;
        try {
            String responseString = "";

            OkHttpClient client = new OkHttpClient();

            // Works like postJson but sends a GET with an Accept header, and returns the same
            // failure object when an exception occurs.
            Request request = new Request.Builder()
                    .url(URL)
                    .addHeader("Accept", "application/json")
                    .build();
            Response response = client.newCall(request).execute();
            responseString = response.body().string();
            AppLogger.log("httppost", "networkResp ex :" + responseString);

            if (!responseString.isEmpty()) {
                responseJson = parseJson(responseString);
            }
        } catch (Exception e) {
            String res = "{\"result\":\"false\",\"error\":\"%s\"}";
            res = String.format(res, e.getMessage());
            AppLogger.log("httppost", "httppost ex :" + e.toString());
            responseJson = parseJson(res);
        }
        return responseJson;
    }
}
