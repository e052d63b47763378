// Stand-in for the YouTube Android Player API, which is not served: the outcome of connecting to the
// YouTube service. The stand-in always reports SERVICE_MISSING.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    /** Whether the user could mend the error (e.g. by installing an app); never so in the stand-in. */
    public boolean isUserRecoverableError() {
        return false;
    }
}
