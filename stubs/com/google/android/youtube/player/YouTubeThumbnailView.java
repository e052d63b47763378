// Stand-in for the YouTube Android Player API, which is not served: an ImageView for a video
// thumbnail. initialize succeeds at once with a stand-in loader that keeps the video it is given
// and shows a plain placeholder for it: one colour from the video id.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Loader());
    }

    private class Loader implements YouTubeThumbnailLoader {
        String videoId;
        boolean released;

        @Override
        public void setVideo(String videoId) {
            this.videoId = videoId;
            setImageDrawable(new ColorDrawable(Color.HSVToColor(new float[] {(videoId.hashCode() & 0x7FFFFFFF) % 360, 0.55f, 0.85f})));
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
