/*
 * Performs one blocking HTTP call to the configured web service and reports its outcome through a
 * callback. sendRequest joins SMManager.webServiceUrl with action, tuppleId and queue, adds either
 * API-key headers or a signed bearer token depending on SMManager.apiKeyMode, writes an optional
 * UTF-8 JSON body, and gathers the response text, status code and any exception into a CallReturn.
 * notifyResult then turns that CallReturn into a log line and an onSuccess or onError call. The
 * shared SMManager.userAgent is filled in before each request while it is still empty.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

@Instrumented
class WebServiceSyncCaller {

    /**
     * One-line factories for the stream, JSON object, URL, token helper and device manager; the
     * request, error-parsing and user-agent code get these objects through them rather than
     * constructing them inline.
     */
    BufferedOutputStream createBufferedOutputStream(OutputStream outStream) {
        return new BufferedOutputStream(outStream);
    }

    JSONObject parseJson(String jsonString) throws Exception {
        return new JSONObject(jsonString);
    }

    URL createUrl(String url) throws IOException {
        return new URL(url);
    }

    CryptographyHelper createCryptographyHelper() {
        return new CryptographyHelper();
    }

    DeviceManager createDeviceManager() {
        return new DeviceManager();
    }

    /**
     * Reads the platform's default WebView user agent only on API level 18 and above, and only
     * while the stored value is null or empty. A failure stores an empty string, which still
     * counts as empty, so the lookup is tried again on the next request.
     */
    void initUserAgent(Context context) {
        if((SMManager.userAgent == null || SMManager.userAgent.isEmpty()) && createDeviceManager().getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                SMManager.userAgent = WebSettings.getDefaultUserAgent(context);
            } catch(Exception e) {
                SMLog.e("SM_SDK", "An error occurred while trying to retrieve the user agent", e);
                SMManager.userAgent = "";
            }
        }
    }

    /**
     * Never throws: any exception from connecting, writing or reading is stored in the returned
     * CallReturn. The finally block still records origin and, when it can be read, the status
     * code, and it disconnects.
     */
    protected CallReturn sendRequest(String action, String verb, String data, String origin, String queue, String tuppleId, Context context) {
        CallReturn currentCallReturn = new CallReturn();
        HttpURLConnection urlConnection = null;

        try {
            initUserAgent(context);

            urlConnection = openConnection(action, queue, tuppleId);

            SMLog.d("SM_SDK", "Method: " + verb);

            // GET requests send no body, so output is enabled only for the other verbs.
            urlConnection.setDoOutput(!verb.equals("GET"));
            urlConnection.setRequestMethod(verb);
            urlConnection.setRequestProperty("x-melvarel-sdk-version", "4.0.1");
            if (SMManager.apiKeyMode) {
                urlConnection.setRequestProperty("x-melvarel-sdk-type", "android_library");
                urlConnection.setRequestProperty("x-melvarel-sdk-os", "android");
                urlConnection.setRequestProperty("x-melvarel-sdk-api-key", SMManager.apiKey);

                if (!SMManager.deviceSupportsPush) {
                    urlConnection.setRequestProperty("x-melvarel-sdk-simulator", "1");
                }
            } else {
                // The token is signed over the same URL string that openConnection builds, in the
                // order action, tuppleId, queue, together with the verb.
                urlConnection.setRequestProperty("Authorization", "bearer " + this.createCryptographyHelper().createJwt(SMManager.privateKey, SMManager.clientId, SMManager.webServiceUrl + action + tuppleId + queue, verb));
            }
            urlConnection.setRequestProperty( "User-Agent", SMManager.userAgent);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // A null or empty data string sends no body. The fixed length is the UTF-8 byte count,
            // not the character count: "é" is one char but two bytes.
            if (!TextUtils.isEmpty(data)) {
                byte[] outputInBytes = data.getBytes(StandardCharsets.UTF_8);

                urlConnection.setFixedLengthStreamingMode(outputInBytes.length);

                BufferedOutputStream writer = createBufferedOutputStream(urlConnection.getOutputStream());
                writer.write(outputInBytes);
                writer.flush();
                writer.close();
            }

            // read the response body
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();

            String line;

            // readLine drops line breaks, so a body of "a\nb" is stored as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            currentCallReturn.message = sb.toString();
        }
        catch (Exception wex) {
            currentCallReturn.exception = wex;
        }
        finally {
            currentCallReturn.origin = origin;

            if(urlConnection != null) {
                try {
                    // Read here so a code is recorded even when reading the body failed. If this
                    // call also fails, responseCode keeps whatever value CallReturn starts with.
                    currentCallReturn.responseCode = urlConnection.getResponseCode();
                } catch(Exception ex) {
                    SMLog.e("SM_SDK", "Could not retrieve response code", ex);
                }

                try {
                    urlConnection.disconnect();
                } catch(Exception ex) {
                    SMLog.e("SM_SDK", "Error while disconnecting", ex);
                }
            }
        }

        return currentCallReturn;
    }

    HttpURLConnection openConnection(String action, String queue, String tuppleId) throws IOException {
        URL url = createUrl(SMManager.webServiceUrl + action + tuppleId + queue);
        SMLog.d("SM_SDK", "Contacting: " + url.toString());
        return (HttpURLConnection) FirebasePerfUrlConnection.instrument(URLConnectionInstrumentation.openConnection(url.openConnection()));
    }

    /**
     * Success or error is chosen only by whether an exception was captured. The response code only
     * shapes the logged text and, for 200, 201, 202 and the default case, the string passed to
     * onSuccess. Any other code that arrives without an exception passes an empty string to
     * onSuccess.
     */
    protected void notifyResult(CallReturn currentCallReturn, SMCallback callback) {
        String result = "";
        String message = "(" + currentCallReturn.responseCode + ") ";
        if (currentCallReturn.message != null && !currentCallReturn.message.equals("") && currentCallReturn.responseCode < 400) {
            // With status 201, body "ok" and origin "Register", the final text is "(201) Data
            // received (ok)\nEvent treated by the platform". Origin "Get security key" leaves the
            // body out.
            message += "Data received" + (currentCallReturn.origin != null && !currentCallReturn.origin.equals("Get security key")?" (" + currentCallReturn.message + ")":"") + "\n";
        }
        switch (currentCallReturn.responseCode) {
            case 200:
                result = currentCallReturn.message;
                break;
            case 201:
                message += "Event treated by the platform";
                result = currentCallReturn.message;
                break;
            case 202:
                message += "Event accepted by the platform";
                result = currentCallReturn.message;
                break;
            case 204:
                message += "No content";
                break;
            case 400:
            case 404:
                message += parseErrorMessage(currentCallReturn.message);
                break;
            case 401:
                message += "Security problem";
                break;
            case 406:
                message += "Wrong API version";
                break;
            case 500:
                if (!TextUtils.isEmpty(currentCallReturn.message)) {
                    message += parseErrorMessage(currentCallReturn.message);
                } else {
                    message += "Internal error";
                }
                break;
            default:
                message += currentCallReturn.message;
                result = currentCallReturn.message;
                break;
        }

        if (currentCallReturn.exception != null) {
            SMLog.e("SM_SDK", String.format(Locale.ENGLISH, "Web service call (%s) error %d: %s", currentCallReturn.origin, currentCallReturn.responseCode, message), currentCallReturn.exception);

            if (callback != null) {
                callback.onError(currentCallReturn.responseCode, currentCallReturn.exception);
            }
        } else {
            SMLog.d("SM_SDK", String.format("%s: %s", currentCallReturn.origin, message));

            if (callback != null) {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Returns the "description" field of a JSON error body, or an empty string when the body is
     * null, empty, not valid JSON or lacks that field; {"description":"Bad id"} gives "Bad id".
     */
    String parseErrorMessage(String message) {
        String msg = "";

        if(!TextUtils.isEmpty(message)) {
            try {
                JSONObject errorJson = parseJson(message);
                if(errorJson.has("description")) {
                    msg = errorJson.getString("description");
                }
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error parsing JSON", e);
            }
        }

        return msg;
    }
}
