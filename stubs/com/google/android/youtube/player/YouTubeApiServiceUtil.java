// Stand-in for the YouTube Android Player API, which is not served: the check for the YouTube
// service. The stand-in's player (YouTubePlayerFragment) is always at hand, so it reports SUCCESS.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
