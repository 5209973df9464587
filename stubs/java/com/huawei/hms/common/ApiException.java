// Stand-in for Huawei Mobile Services' API error (not served). Written from the SDK's callers.
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
