// Stand-in for Firebase Remote Config's info object: only the settings are asked for.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return new FirebaseRemoteConfigSettings();
    }
}
