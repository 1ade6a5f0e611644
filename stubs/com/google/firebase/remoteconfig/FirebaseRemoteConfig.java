// Stand-in for Firebase Remote Config: nothing is fetched, so every key answers its default
// (false, 0 or ""), as the real one does for a key with no value.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key, String namespace) {
        return false;
    }

    public long getLong(String key, String namespace) {
        return 0;
    }

    public String getString(String key, String namespace) {
        return "";
    }

    /**
     * Always an already failed task; the real fetch asks the server for values.
     */
    public Task<Void> fetch() {
        return new Task<>(false);
    }

    public boolean activateFetched() {
        return false;
    }
}
