// Stand-in for Firebase Crash Reporting: reports are dropped.
package com.google.firebase.crash;

public final class FirebaseCrash {
    public static void report(Throwable throwable) {
    }
}
