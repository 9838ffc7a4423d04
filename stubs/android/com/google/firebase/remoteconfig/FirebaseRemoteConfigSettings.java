// Stand-in for Firebase Remote Config's settings: there is no config service, so no developer mode.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
