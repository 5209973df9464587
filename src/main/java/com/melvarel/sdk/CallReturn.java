package com.melvarel.sdk;

/**
 * The outcome of one web service call: the body, the exception if any, the call's name and the
 * HTTP status.
 */
class CallReturn {
    String message;
    Exception exception;
    String origin;
    int responseCode;
}
