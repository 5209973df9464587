/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null for a non-200 status,
 * a network error or data that cannot be decoded. openConnection is split out and wraps the
 * connection with performance-monitoring instrumentation, and downloadBitmap disconnects in
 * finally whenever a connection was opened.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Instrumented
public class DownloadTask {

    Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        try {
            // Open the connection
            urlConnection = openConnection(url);
            // Response Code
            int statusCode = urlConnection.getResponseCode();
            // 200 represents HTTP OK
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Image data that cannot be decoded also leaves bitmap null.
                bitmap = BitmapFactoryInstrumentation.decodeStream(urlConnection.getInputStream());
            }

        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error downloading the image", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    HttpURLConnection openConnection(String url) throws IOException {
        // The cast assumes an http or https URL; other schemes throw ClassCastException, which
        // downloadBitmap catches as Exception.
        return (HttpURLConnection) FirebasePerfUrlConnection.instrument(URLConnectionInstrumentation.openConnection(new URL(url).openConnection()));
    }
}
