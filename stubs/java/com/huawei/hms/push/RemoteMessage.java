// Stand-in for Huawei Mobile Services' push message (not served): the data of one push, as a
// string. Written from the SDK's callers.
package com.huawei.hms.push;

public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
