/*
 * Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection, which the package
 * registry does not serve: it hands the connection back as it is, and measures nothing.
 */
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
