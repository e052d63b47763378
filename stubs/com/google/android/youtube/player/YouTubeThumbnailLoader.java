// Stand-in for the YouTube Android Player API, which is not served: loads a video's thumbnail into a
// YouTubeThumbnailView. The stand-in's views never initialize, so no implementation of it exists.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);

    void release();
}
