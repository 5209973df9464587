// Stand-in for Huawei Mobile Services' availability codes (not served). Written from the SDK's
// callers.
package com.huawei.hms.api;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    public static final int SERVICE_MISSING = 1;

    public static final int SERVICE_DISABLED = 3;

    public static final int SERVICE_INVALID = 9;
}
