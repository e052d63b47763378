// Stand-in for the YouTube Android Player API, which is not served: the outcome of connecting to the
// YouTube service. The stand-in always connects, so SUCCESS is its only outcome.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
