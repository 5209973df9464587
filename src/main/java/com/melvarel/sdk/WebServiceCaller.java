package com.melvarel.sdk;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous web service caller: the request runs on a background thread, one at a time in the
 * order they were made, and its result is handed to the callback on the main thread.
 */
class WebServiceCaller extends WebServiceSyncCaller {

    /**
     * One thread shared by every instance, so requests from the whole SDK run one at a time in the
     * order they were made.
     */
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

    void execute(String url, String method, String message, String actionType, String subPath, String tuppleId, Context context, SMCallback callback) {
        // The main executor is taken on the calling thread; the callback runs on the main thread
        // so it can touch views.
        Executor mainThread = ContextCompat.getMainExecutor(context);
        REQUESTS.execute(() -> {
            CallReturn callReturn = sendRequest(url, method, message, actionType, subPath, tuppleId, context);
            // The callback is posted, so a slow callback does not hold up the next request.
            mainThread.execute(() -> notifyResult(callReturn, callback));
        });
    }
}
