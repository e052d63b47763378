// Stand-in for the YouTube Android Player API, which is not served: a fragment in place of the
// player. initialize succeeds at once with a stand-in player that keeps what it is given (style,
// full-screen flags and listener, the cued video); the view is a line saying which video is cued.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private final Player player = new Player();
    private TextView view;

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        show();
        return view;
    }

    private void show() {
        if (view != null)
            view.setText(player.videoId == null ? "YouTube: no video cued" : "YouTube: video " + player.videoId + " cued");
    }

    private class Player implements YouTubePlayer {
        PlayerStyle style;
        int fullscreenControlFlags;
        OnFullscreenListener fullscreenListener;
        String videoId;
        int timeMillis;
        boolean released;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void cueVideo(String videoId, int timeMillis) {
            this.videoId = videoId;
            this.timeMillis = timeMillis;
            show();
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
