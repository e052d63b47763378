/*
 * Plays one video in an embedded YouTube player fragment. newInstance stores the argument named
 * url and starts player initialization at once. The success callback sets up the player and cues
 * that argument as the video id, and onDestroy releases the player. The initialized flag stops an
 * instance from initializing twice, so onCreate initializes only instances that did not go through
 * newInstance.
 */
package ru.pellario.android;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class PlayerYouTubeFragment extends YouTubePlayerFragment {

	private YouTubePlayer activePlayer;
	private boolean initialized;

	public static PlayerYouTubeFragment newInstance(String url) {
		PlayerYouTubeFragment fragment = new PlayerYouTubeFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		fragment.init();

		return fragment;
	}

	private void init() {
		initialized = true;

		initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
				activePlayer = youTubePlayer;
				activePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				activePlayer.setFullscreenControlFlags(2);
				activePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
					@Override
					public void onFullscreen(boolean b) {

					}
				});

				// A restored player keeps its own video and position, so the argument is cued only
				// on a fresh start; cueVideo loads the video without starting playback.
				if (!wasRestored) {
					activePlayer.cueVideo(getArguments().getString("url"), 0);
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment recreated by the system did not pass through newInstance.
		if (!initialized) {
			init();
		}
	}

	@Override
	public void onDestroy() {
		// activePlayer stays null when initialization never succeeded.
		if (activePlayer != null)
			activePlayer.release();
		super.onDestroy();
	}
}
