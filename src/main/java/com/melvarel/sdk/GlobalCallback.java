package com.melvarel.sdk;

/**
 * Callback run once an asynchronous step (a cache load, a file read) is done.
 */
public interface GlobalCallback<T> {

    /**
     * Callers of the cache loads ignore the result and read the cache once this runs.
     */
    void onAfterProcess(T result);
}
