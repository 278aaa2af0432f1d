/*
 * Overlay playback controls for a VideoTextureView: a play/pause button, a seek bar scaled to
 * 0–1000, current and end time labels and a loading spinner, all inflated once the view finishes
 * inflating from XML. The player reports its lifecycle through MediaPlayerStateChangeListener
 * callbacks, which switch between the loading and ready views and pass play, pause, stop and seek
 * events to an optional PlaybackEventListener. A private Handler runs two timed messages:
 * SHOW_PROGRESS refreshes the bar and labels while playing and visible, and FADE_OUT hides the
 * controls. setMediaPlayer must run before show, hide or any callback, since those use the handler
 * and player unchecked.
 */
package com.torvodor.reader.lib.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.DateUtil;

import java.lang.ref.WeakReference;

public class VideoPlayerController extends RelativeLayout implements MediaPlayerStateChangeListener, TouchableLayout.OnTouchListener {
    public static final String TAG = "VideoPlayerController";
    /**
     * Message codes for ControllerHandler; DEFAULT_TIMEOUT is the fade-out delay in milliseconds
     * used by show().
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int DEFAULT_TIMEOUT = 5000;
    private VideoTextureView mMediaPlayer;
    private PlaybackEventListener mPlaybackEventListener;
    private TouchableLayout mLayoutControllerRoot;
    private RelativeLayout mLayoutSeekBar;
    private SeekBar mSeekBar;
    private ProgressBar mProgressBar;
    private ImageButton mButtonPlayControl;
    private TextView mTextViewCurrentTime;
    private TextView mTextViewEndTime;
    private ControllerHandler mHandler;
    /**
     * mShowing is set in show and cleared in hide; mDragging is true between the start and stop of
     * a seek-bar touch and suppresses progress refreshes.
     */
    private boolean mShowing;
    private boolean mDragging;

    public void setPlaybackEventListener(PlaybackEventListener playbackEventListener) {
        mPlaybackEventListener = playbackEventListener;
    }

    public VideoPlayerController(Context context) {
        this(context, null);
    }

    public VideoPlayerController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Child views are inflated here rather than in the constructors, so the controller has its
     * buttons and labels only when it is created from a layout file.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.video_controller, this);
        initControllerView();
    }

    /**
     * Drops every pending message of the old handler before replacing it, so no fade or refresh
     * tick from a previous player is delivered. The player must be non-null because the button
     * update queries it.
     */
    public void setMediaPlayer(VideoTextureView player) {
        mMediaPlayer = player;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new ControllerHandler(mMediaPlayer, this);
        updatePlayControlButton();
    }

    private void initControllerView() {
        // find controller view elements.
        mLayoutControllerRoot = (TouchableLayout) findViewById(R.id.layoutControllerRoot);
        mLayoutControllerRoot.setOnTouchListener(this);

        mLayoutSeekBar = (RelativeLayout) findViewById(R.id.layoutSeekBar);
        // bringToFront raises the seek-bar row, button and bar above sibling views in this
        // RelativeLayout so they draw on top and receive touches first.
        mLayoutSeekBar.bringToFront();

        mButtonPlayControl = (ImageButton) findViewById(R.id.buttonPlayControl);
        mButtonPlayControl.requestFocus();
        mButtonPlayControl.setOnClickListener(mPlayControlButtonClickListener);
        mButtonPlayControl.bringToFront();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // Progress is kept in thousandths of the duration: a 200000 ms video at 50000 ms reads
        // 1000 * 50000 / 200000 = 250.
        mSeekBar.setMax(1000);
        mSeekBar.bringToFront();

        mTextViewCurrentTime = (TextView) findViewById(R.id.textViewCurrentTime);
        mTextViewEndTime = (TextView) findViewById(R.id.textViewEndTime);
    }

    private void updatePlayControlButton() {
        if (mMediaPlayer.isPlaying()) {
            mButtonPlayControl.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            mButtonPlayControl.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    private void doPauseOrResume() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else {
            mMediaPlayer.start();
        }
        updatePlayControlButton();
    }

/**
 * While loading, the button is hidden but keeps its space, the spinner shows and seeking is
 * disabled; hide() checks the spinner's visibility to keep the controls up during this time.
 */
private void hideLoadingView() {
        mButtonPlayControl.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mSeekBar.setEnabled(true);
    }

    private void showLoadingView() {
        mButtonPlayControl.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mSeekBar.setEnabled(false);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * A timeout of 0 leaves the controls up until hide() is called; any other value schedules
     * FADE_OUT that many milliseconds later. Repeated calls only refresh the button, restart the
     * progress ticks and reset the fade timer.
     */
    public void show(int timeout) {
        if (!mShowing) {
            mLayoutSeekBar.setVisibility(VISIBLE);
            setProgress();

            if (mButtonPlayControl != null) {
                mButtonPlayControl.requestFocus();
            }

            mShowing = true;
            setVisibility(VISIBLE);
        }
        updatePlayControlButton();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        // The message is obtained before queued FADE_OUT messages are removed; it is not queued
        // yet, so the removal clears only older timers, and the new one is sent only for a
        // non-zero timeout.
        Message msg = mHandler.obtainMessage(FADE_OUT);
        mHandler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public void hide() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            // keep current controller visibility while loading media.
            return;
        }

        if (mShowing) {
            try {
                mHandler.removeMessages(FADE_OUT);
                mHandler.removeMessages(SHOW_PROGRESS);
                setVisibility(INVISIBLE);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "*** already handler removed");
            }
            mShowing = false;
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public boolean isDragging() {
        return mDragging;
    }

    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // A very long timeout keeps the controls from fading while the thumb is held, and
            // removing SHOW_PROGRESS stops the refresh ticks from moving the bar under the finger.
            show(3600000);
            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags seek, so setProgress calls from the refresh loop never feed back
            // into seekTo.
            if (!fromuser) {
                return;
            }

            // Maps the bar back to milliseconds in long arithmetic: progress 250 on a 200000 ms
            // video gives 200000 * 250 / 1000 = 50000. While the player is paused, its seekTo only
            // records this position.
            long newPosition = ((long) mMediaPlayer.getDuration() * progress) / 1000L;
            mMediaPlayer.seekTo((int) newPosition);
            if (mTextViewCurrentTime != null) {
                mTextViewCurrentTime.setText(DateUtil.getTime((int) newPosition));
            }
            if (mPlaybackEventListener != null) {
                mPlaybackEventListener.onSeekTo((int) newPosition);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            Log.d(TAG, "*** onStopTrackingTouch");
            mDragging = false;
            // Applies the position recorded during a paused drag, then restores the normal fade
            // timer and restarts the progress ticks.
            mMediaPlayer.seekToOnPause();
            updatePlayControlButton();
            show(DEFAULT_TIMEOUT);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Returns the current position in milliseconds, or 0 without a player or during a drag so the
     * bar is not overwritten. With a duration of 0 or less, as before preparation, the bar keeps
     * its value but the labels still update.
     */
    public int setProgress() {
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            mSeekBar.setProgress((int) pos);
        }

        int percent = mMediaPlayer.getBufferPercentage();
        // The buffer percentage 0–100 is multiplied by 10 to match the 0–1000 bar range.
        mSeekBar.setSecondaryProgress(percent * 10);
        Log.d(TAG, "*** setProgress: " + position + "/" + duration + " (" + DateUtil.getTime(position) + "/" + DateUtil.getTime(duration) + ")");
        if (duration < 100000000) {
            mTextViewEndTime.setText(DateUtil.getTime(duration));
        }
        if (position < 100000000) {
            mTextViewCurrentTime.setText(DateUtil.getTime(position));
        }
        return position;
    }

    /**
     * Touches on the controller's root layout are accepted but cause no action here.
     */
    @Override
    public void onRootViewTouched(MotionEvent event) {
    }

    private final View.OnClickListener mPlayControlButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles playback and restarts the default fade timer, so the controls stay visible
            // for a while after each press.
            doPauseOrResume();
            show(DEFAULT_TIMEOUT);
        }
    };

    @Override
    public void onPreparing() {
        Log.d(TAG, "*** onPreparing");
        showLoadingView();
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "*** onPrepared: duration = " + mMediaPlayer.getDuration() + " -> " + DateUtil.getTime(mMediaPlayer.getDuration()));
        show();
        if (mMediaPlayer.getDuration() < 1000000000) {
            mTextViewEndTime.setText(DateUtil.getTime(mMediaPlayer.getDuration()));
        }
        hideLoadingView();
    }

    @Override
    public void onEnded() {
        Log.d(TAG, "*** onEnded");
        show();
        hideLoadingView();
        mHandler.removeMessages(SHOW_PROGRESS);
        if (mPlaybackEventListener != null) {
            mPlaybackEventListener.onStopped();
        }
    }

    @Override
    public void onPlay() {
        Log.d(TAG, "*** onPlay");
        updatePlayControlButton();
        if (mPlaybackEventListener != null) {
            mPlaybackEventListener.onPlaying();
        }
    }

    /**
     * Stopping SHOW_PROGRESS freezes the bar at the paused position until playback or a drag
     * restarts the ticks.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "*** onPause");
        updatePlayControlButton();
        mHandler.removeMessages(SHOW_PROGRESS);
        if (mPlaybackEventListener != null) {
            mPlaybackEventListener.onPaused();
        }
    }

    /**
     * Static with weak references, so queued messages do not keep the view or player reachable on
     * their own.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<VideoTextureView> mPlayerRef;
        private final WeakReference<VideoPlayerController> mControllerRef;

        public ControllerHandler(VideoTextureView player, VideoPlayerController controller) {
            mPlayerRef = new WeakReference<VideoTextureView>(player);
            mControllerRef = new WeakReference<VideoPlayerController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                // A fade hides the controls only while the video plays; when paused, pending fades
                // are dropped so the controls stay visible.
                case FADE_OUT:
                    if (mPlayerRef.get() != null) {
                        if (mPlayerRef.get().isPlaying()) {
                            mControllerRef.get().hide();
                        } else {
                            removeMessages(FADE_OUT);
                        }
                    }
                    break;
                case SHOW_PROGRESS:
                    // Clearing duplicates keeps a single tick chain. The next tick is scheduled
                    // only while visible, playing and not dragging, aligned to the next whole
                    // second: at 12345 ms the delay is 1000 - 345 = 655 ms.
                    removeMessages(SHOW_PROGRESS);
                    if (mControllerRef.get() != null && mPlayerRef.get() != null) {
                        pos = mControllerRef.get().setProgress();
                        if (!mControllerRef.get().isDragging() && mControllerRef.get().isShowing() && mPlayerRef.get().isPlaying()) {
                            msg = obtainMessage(SHOW_PROGRESS);
                            sendMessageDelayed(msg, 1000 - (pos % 1000));
                        }
                    }
                    break;
            }
        }
    }
}
