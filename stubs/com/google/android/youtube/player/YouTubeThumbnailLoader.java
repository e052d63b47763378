// Stand-in for the YouTube Android Player API, which is not served: loads a video's thumbnail into a
// YouTubeThumbnailView. Its implementation is the stand-in loader of YouTubeThumbnailView.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);

    void release();
}
