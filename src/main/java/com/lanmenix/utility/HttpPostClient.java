/*
 * Posts a request body to a path under ApiService.serverUrl and judges the reply. The constructor
 * opens the connection and creates a SessionPrefs cache keyed by that path. send then writes the
 * body, reads the whole reply, stores it in the cache and builds a ResponseChecker with the same
 * key, returning true only when its result code is "1". An empty reply, or a connection that never
 * opened, goes to ResponseChecker.reportNetworkError and gives false.
 */
package com.lanmenix.utility;

import android.content.Context;

import com.lanmenix.prefs.SessionPrefs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpPostClient {
    private HttpURLConnection connection;
    private Context context;
    private String sessionKey;
    private SessionPrefs cache;

    HttpPostClient(Context context, String url) {
        openConnection(url);
        this.context = context;
        sessionKey = url;
        cache = new SessionPrefs(context, url);
    }

    /**
     * Lines are trimmed and joined without separators; with no connection or a read error the
     * result stays "", which send treats as a network error.
     */
    private String readResponse() {
        String result = "";
        if (connection == null) {
            return result;
        }
        try {
            InputStream inputStream = connection.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                builder.append(line);
            }
            result = builder.toString();
        } catch (Exception e) {
            ApiService.log(e.toString());
            e.printStackTrace();
        }
        return result;
    }

    private void openConnection(String url) {
        try {
            // The path is appended to the server base, so "QueryAccAuth.aspx" becomes serverUrl +
            // "/QueryAccAuth.aspx".
            url = ApiService.serverUrl + "/" + url;
            URL parsedUrl = new URL(url);
            connection = (HttpURLConnection) parsedUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();
        } catch (Exception e) {
            ResponseChecker.reportNetworkError();
            e.printStackTrace();
        }
    }

    private void writeBody(String postData) {
        if (connection != null) {
            try {
                OutputStream outputStream = connection.getOutputStream();
                byte[] outputBytes = postData.getBytes();
                outputStream.write(outputBytes);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean send(String postData) {
        if (connection == null) {
            ResponseChecker.reportNetworkError();
            return false;
        }
        writeBody(postData);
        String rawResponse = readResponse();
        ApiService.log(rawResponse);
        if (rawResponse.equals("")) {
            ResponseChecker.reportNetworkError();
            return false;
        }
        // The reply is stored before the checker is built with the same key, so it is in place for
        // that check.
        cache.setStoredValue(rawResponse);
        ResponseChecker checker = new ResponseChecker(context, sessionKey, true);
        return checker.getResultCode().equals("1");
    }
}
