/*
 * Renders a MediaPlayer onto this TextureView's surface and exposes MediaPlayerControl operations
 * to VideoPlayerController. The player is created when the surface texture becomes available, or
 * when start() finds none, prepared asynchronously, and torn down when the surface is destroyed
 * after its position is saved. A saved position and a target state carry seek or resume requests
 * across preparation and re-creation, and onPrepared applies them. setDataSource,
 * setMediaController and setMediaPlayerStateListener must be called before the surface appears,
 * because opening uses the controller and listener unchecked.
 */
package com.torvodor.reader.lib.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.IOException;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    private static final String TAG = "VideoTextureView";
    /**
     * Values held in mCurrentState and mTargetState; as a target, only RESUME_PLAY changes what
     * onPrepared does.
     */
    public enum State {
        UNINITIALIZED,
        PLAY,
        STOP,
        PAUSE,
        END,
        RESUME_PLAY,
        ERROR,
    }

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * mIsPrepared is false from openVideo until the prepared callback, which lets start() defer
     * itself while preparation runs.
     */
    private boolean mIsPrepared;
    private State mCurrentState, mTargetState;
    /**
     * Position in milliseconds to apply later, or -1 for none. Set by pause, release and seeks
     * made while paused, uninitialized or ended; consumed by start, seekToOnPause and onPrepared.
     */
    private int mSeekPositionWhenPrepared = -1;
    private String mPath;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mCurrentBufferPercentage;
    private VideoPlayerController mPlayerController;
    private MediaPlayerStateChangeListener mPlayerStateListener;
    private OnTouchListener mTouchListener;

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    /**
     * The listener sees every touch before normal dispatch but cannot consume it, since the result
     * always comes from the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mTouchListener != null) {
            mTouchListener.onVideoPlayerViewTouched(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    public interface OnTouchListener {
        void onVideoPlayerViewTouched(MotionEvent event);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initVideoView() {
        setSurfaceTextureListener(this);
        mCurrentState = State.UNINITIALIZED;
        // The screen may sleep until start() turns keep-screen-on on.
        setKeepScreenOn(false);
    }

    public void setDataSource(String path) {
        mPath = path;
    }

    /**
     * Notifies the listener first so the controller shows its spinner, then builds a new player
     * bound to a fresh Surface over the given texture. Any exception while configuring releases
     * the player and surface and ends in the ERROR state.
     */
    private void openVideo(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "*** openVideo: " + mCurrentState.name() + ", " + mPath);

        mPlayerStateListener.onPreparing();

        mIsPrepared = false;
        try {
            mMediaPlayer = new MediaPlayer();
            // Re-registering resets the controller's handler, so no ticks queued for the previous
            // player survive.
            mPlayerController.setMediaPlayer(this);
            mMediaPlayer.setDataSource(mPath);
            mSurface = new Surface(surfaceTexture);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "error: " + ex.getMessage(), ex);
            handlePlaybackError();
        } catch (SecurityException ex) {
            Log.d(TAG, "error: " + ex.getMessage(), ex);
            handlePlaybackError();
        } catch (IllegalStateException ex) {
            Log.d(TAG, "error: " + ex.toString(), ex);
            handlePlaybackError();
        } catch (IOException ex) {
            Log.e(TAG, "error: " + ex.getMessage(), ex);
            handlePlaybackError();
        }
    }

    /**
     * Reports the error through onEnded, so the controller shows its controls without the spinner
     * and the playback listener hears onStopped.
     */
    private void handlePlaybackError() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mCurrentState = State.ERROR;
        setKeepScreenOn(false);
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onEnded();
        }
    }

    public void setMediaPlayerStateListener(MediaPlayerStateChangeListener listener) {
        mPlayerStateListener = listener;
    }

    public void setMediaController(VideoPlayerController controller) {
        mPlayerController = controller;
        mPlayerController.setMediaPlayer(this);
    }

    /**
     * Saves the current position and the state at teardown so the next openVideo can restore them;
     * onPrepared then seeks back and leaves the video paused unless start() has set RESUME_PLAY.
     * Does nothing when no player exists.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mSeekPositionWhenPrepared = mMediaPlayer.getCurrentPosition();
            Log.d(TAG, "*** release: position = " + mSeekPositionWhenPrepared);
            // Any exception from stop or reset is ignored so the player is still released and dropped.
            try {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            } catch (Exception e) {
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            mTargetState = mCurrentState;
        }
    }

    private void hideMediaController() {
        if (mPlayerController != null) {
            mPlayerController.hide();
        }
    }

    private void showMediaController() {
        if (mPlayerController != null) {
            mPlayerController.show();
        }
    }

    private void showStickyMediaController() {
        if (mPlayerController != null) {
            mPlayerController.show(0);
        }
    }

    /**
     * True as soon as a player exists, even before preparation finishes; start() also checks
     * mIsPrepared for that case.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null;
    }

    /**
     * Fits the video inside the view at its own aspect ratio and centres it. For a 1080x1920 view
     * and a 1920x1080 video the ratio is 0.5625 and 1080 * 0.5625 gives 607, so the content
     * becomes 1080x607 with a vertical offset of (1920 - 607) / 2 = 656.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.d(TAG, "*** video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        getTransform(txform);
        // The scale is relative to the full view because a TextureView stretches its content to
        // the view's bounds before this transform applies.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        setTransform(txform);
    }

    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.d(TAG, "*** onVideoSizeChanged");
            mVideoWidth = width;
            mVideoHeight = height;
            adjustAspectRatio(width, height);
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "*** onCompletion");
            setKeepScreenOn(false);
            mCurrentState = State.END;
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onEnded();
            }
        }
    };

    /**
     * Cached so getBufferPercentage answers without querying the player; the value stays until the
     * next update.
     */
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
        }
    };

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mIsPrepared = true;
            Log.d(TAG, "*** onPrepared: currentState = " + mCurrentState + ", targetState = " + mTargetState + ", position = " + mSeekPositionWhenPrepared);
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onPrepared();
            }

            // After a start() made during preparation, playback begins at once; otherwise, with a
            // saved position, the player seeks there, starts and pauses so that frame is shown
            // paused, and the controller's bar is refreshed to match.
            if (mTargetState == State.RESUME_PLAY) {
                start();
                Log.d(TAG, "*** onPrepared: targetState = " + mTargetState + ", currentPosition = " + mMediaPlayer.getCurrentPosition());
            } else if (mSeekPositionWhenPrepared >= 0) {
                mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
                start();
                pause();
                Log.d(TAG, "*** onPrepared: seekTo = " + mSeekPositionWhenPrepared + ", currentPosition = " + mMediaPlayer.getCurrentPosition());
                mPlayerController.setProgress();
            }
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.e(TAG, "error: " + what + ", " + extra);
            handlePlaybackError();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "*** onSurfaceTextureAvailable called");
        openVideo(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "*** onSurfaceTextureSizeChanged called");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "*** onSurfaceTextureDestroyed called");
        release();
        // Returning true lets the view release the SurfaceTexture once the player has let go of it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Three cases: a player still preparing only records RESUME_PLAY for onPrepared; a prepared
     * player applies any saved position, refits the video and plays with the screen kept on; with
     * no player, as after release, it reopens on the current texture and starts once prepared.
     */
    @Override
    public void start() {
        Log.d(TAG, "*** MediaPlayerControl.start: isInPlaybackState = " + isInPlaybackState() + ", position = " + mSeekPositionWhenPrepared);
        if (isInPlaybackState() && !mIsPrepared) {
            // Preparation is still running, so onPrepared finishes this start.
            mTargetState = State.RESUME_PLAY;
            return;
        }
        if (isInPlaybackState()) {
            mCurrentState = State.PLAY;
            if (mSeekPositionWhenPrepared >= 0) {
                mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
                mSeekPositionWhenPrepared = -1;
            }
            adjustAspectRatio(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            mMediaPlayer.start();
            setKeepScreenOn(true);
            mPlayerStateListener.onPlay();
        } else {
            mTargetState = State.RESUME_PLAY;
            Log.d(TAG, "*** SurfaceTexture = " + getSurfaceTexture());
            openVideo(getSurfaceTexture());
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "*** MediaPlayerControl.pause....................");
        if (isInPlaybackState()) {
            mCurrentState = State.PAUSE;
            if (mMediaPlayer.isPlaying()) {
                mSeekPositionWhenPrepared = mMediaPlayer.getCurrentPosition();
                Log.d(TAG, "*** MediaPlayerControl.paused: position = " + mSeekPositionWhenPrepared);
                mMediaPlayer.pause();
                setKeepScreenOn(false);
                mPlayerStateListener.onPause();
            }
        }
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getDuration();
        }

        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * While paused, uninitialized or ended, the position is only recorded and applied later by
     * seekToOnPause or start; otherwise it seeks at once and drops any saved position. Calls
     * without a player are ignored.
     */
    @Override
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            Log.d(TAG, "*** seekTo: currentState = " + mCurrentState + ", position = " + position);
            if (mCurrentState == State.PAUSE || mCurrentState == State.UNINITIALIZED || mCurrentState == State.END) {
                mSeekPositionWhenPrepared = position;
            } else {
                mMediaPlayer.seekTo(position);
                mSeekPositionWhenPrepared = -1;
            }
        }
    }

    /**
     * Applies the position recorded by seeks made while paused or after the end; in the
     * uninitialized state the recorded value is discarded instead.
     */
    public void seekToOnPause() {
        if (isInPlaybackState() && (mCurrentState == State.PAUSE || mCurrentState == State.END)) {
            Log.d(TAG, "*** seekTo: " + mSeekPositionWhenPrepared);
            mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
            mSeekPositionWhenPrepared = -1;
        } else if (mCurrentState == State.UNINITIALIZED) {
            mSeekPositionWhenPrepared = -1;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    /**
     * These capabilities are reported as available regardless of state or stream.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
