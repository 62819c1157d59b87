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

    public static JSONObject getJsonFromUrl(String url) {

        JSONObject jsonObj = null;
        try {

            String resp = null;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .c(url)
                    .a();
            Response response = null;
            try {
                response = client.newCall(request).C();
            } catch (IOException e) {
                e.printStackTrace();
            }
            resp = response.I().i();
            jsonObj = new JSONObject(resp);
        } catch (Exception ignored) {
        }

        return jsonObj;
    }

    public static JSONObject postJson(String URL, JSONObject jsonObject) {

        JSONObject responseJson = null;
        try {
            final MediaType JSON
                    = MediaType.b("application/json; charset=utf-8");

            String responseString = "";

            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(JSON, jsonObject.toString());

            Request request = new Request.Builder()
                    .c(URL)
                    .c(body)
                    .a();
            Response response = client.newCall(request).C();
            responseString = response.I().i();

            if (!responseString.isEmpty()) {
                responseJson = parseJson(responseString);
            }
        } catch (Exception e) {
            String res = "{\"result\":\"false\",\"error\":\"%s\"}";
            res = String.format(res, e.getMessage());
            FlowLogger.log("httppost", "httppost ex :" + e.toString());
            responseJson = parseJson(res);
        }
        return responseJson;


    }

    private static JSONObject parseJson(String response) {
        FlowLogger.log("result ", "parseJSONStringToJSONObject :" + response);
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

            Request request = new Request.Builder()
                    .c(URL)
                    .a("Accept", "application/json")
                    .a();
            Response response = client.newCall(request).C();
            responseString = response.I().i();
            FlowLogger.log("httppost", "networkResp ex :" + responseString);

            if (!responseString.isEmpty()) {
                responseJson = parseJson(responseString);
            }
        } catch (Exception e) {
            String res = "{\"result\":\"false\",\"error\":\"%s\"}";
            res = String.format(res, e.getMessage());
            FlowLogger.log("httppost", "httppost ex :" + e.toString());
            responseJson = parseJson(res);
        }
        return responseJson;
    }
}
