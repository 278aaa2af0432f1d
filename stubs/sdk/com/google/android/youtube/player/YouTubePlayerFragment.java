// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (a platform
// android.app.Fragment declared in a layout with <fragment android:name=...>). It plays nothing:
// the player keeps the cued video, the play/pause state and a current time that advances with
// SystemClock.uptimeMillis() while playing (so Robolectric's clock drives it), and calls the
// listeners the app sets. initialize() reports success on the main looper, as the real API
// does once its service is bound. A tap on its view plays or pauses, as the real player's
// play/pause control does.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private Player mPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) return;
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.play();
                }
            }
        });
        return view;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (mPlayer == null) {
            mPlayer = new Player();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // wasRestored is always false here; the real fragment passes true when its player
                // was restored after a configuration change.
                listener.onInitializationSuccess(YouTubePlayerFragment.this, mPlayer, false);
            }
        });
    }

    private static class Player implements YouTubePlayer {
        private String mVideoId;
        private boolean mPlaying;
        private boolean mStarted;
        private int mPositionMillis;
        private long mPlayingSinceUptime;
        private int mFullscreenControlFlags;
        private OnFullscreenListener mFullscreenListener;
        private PlayerStateChangeListener mStateListener;
        private PlaybackEventListener mPlaybackListener;

        @Override
        public void cueVideo(String videoId) {
            mVideoId = videoId;
            mPlaying = false;
            mStarted = false;
            mPositionMillis = 0;
            if (mStateListener != null) {
                mStateListener.onLoading();
                mStateListener.onLoaded(videoId);
            }
        }

        @Override
        public void play() {
            if (mVideoId == null || mPlaying) return;
            mPlayingSinceUptime = SystemClock.uptimeMillis();
            mPlaying = true;
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaying();
            }
            if (!mStarted) {
                mStarted = true;
                if (mStateListener != null) {
                    mStateListener.onVideoStarted();
                }
            }
        }

        @Override
        public void pause() {
            if (!mPlaying) return;
            mPositionMillis = getCurrentTimeMillis();
            mPlaying = false;
            if (mPlaybackListener != null) {
                mPlaybackListener.onPaused();
            }
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        @Override
        public int getCurrentTimeMillis() {
            if (!mPlaying) return mPositionMillis;
            // With no video length, the time grows without end while playing and a seek is never
            // capped, and onVideoEnded, onStopped, onBuffering and onError are never called,
            // unlike the real player.
            return mPositionMillis + (int) (SystemClock.uptimeMillis() - mPlayingSinceUptime);
        }

        @Override
        public void seekToMillis(int millis) {
            if (mVideoId == null) return;
            mPositionMillis = Math.max(0, millis);
            mPlayingSinceUptime = SystemClock.uptimeMillis();
            if (mPlaybackListener != null) {
                mPlaybackListener.onSeekTo(mPositionMillis);
            }
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            // The flags are only stored and the fullscreen listener is never called here; the real
            // player applies these flags to its fullscreen behaviour.
            mFullscreenControlFlags |= controlFlag;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mStateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackListener = listener;
        }
    }
}
