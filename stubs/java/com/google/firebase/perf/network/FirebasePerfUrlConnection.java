// Stand-in for Firebase Performance Monitoring's connection instrumentation (not served): it hands
// the connection back unchanged, measuring nothing.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
