/*
 * Runs each GET on a new thread with HttpURLConnection, reads the whole body as UTF-8 text and
 * posts the result to the main looper. There the callback is chosen by status code. The callback
 * never runs on the caller's thread unless that is the main thread.
 */
package com.syrorel.ilauncher;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GET requests off the main thread, answered on it.
 */
public class HttpHelper {

    public interface Callback {
        /** A 2xx answer and its body. */
        void onSuccess(int statusCode, String response);

        /** Any other status, or 0 with the error when there was no answer. */
        void onFailed(int status, String msg);
    }

    public static void request(final String url, final Map<String, String> headers, final Callback callback) {
        // Created on the calling thread but bound to the main looper, so request can be called
        // from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // Stays 0 when connecting or sending throws before a status arrives, which sends
                // the exception text to onFailed.
                int status = 0;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Both connecting and reading give up after 15 seconds and end in the catch
                    // below.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    status = connection.getResponseCode();
                    // Statuses of 400 and above carry their body in the error stream, which can be
                    // null, hence the check.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[8192];
                        // read blocks until data arrives and returns -1 at the end, so the loop
                        // ends only at end of stream.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    connection.disconnect();
                    body = out.toString("UTF-8");
                } catch (Exception e) {
                    // If reading fails after the status arrived, that status is kept: a 200 with a
                    // broken body reaches onSuccess with the exception text as its body.
                    body = e.toString();
                }
                final int code = status;
                final String text = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200–299 count as success; a 304 or 404 goes to onFailed with its
                        // body.
                        if (code >= 200 && code < 300) {
                            callback.onSuccess(code, text);
                        } else {
                            callback.onFailed(code, text);
                        }
                    }
                });
            }
        }.start();
    }
}
