/*
 * Custom layout that inflates audio playback controls and drives an AudioPlayerView passed to
 * setMediaPlayer, with a play/pause button, a seek bar scaled 0 to 1000, a loading spinner and
 * current and end time labels. The player reports its state through the
 * MediaPlayerStateChangeListener callbacks, which swap the loading view, refresh the button and
 * forward events to an optional PlaybackEventListener. A ControllerHandler runs two message kinds:
 * SHOW_PROGRESS refreshes the bar and times while playing, and FADE_OUT hides the controller after
 * a timeout. Inflation must finish before setMediaPlayer, which must run before show or hide.
 */
package com.torvodor.reader.lib.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.DateUtil;

import java.lang.ref.WeakReference;

public class AudioPlayerController extends RelativeLayout implements MediaPlayerStateChangeListener {
    public static final String TAG = "AudioPlayerController";

    private PlaybackEventListener mPlaybackEventListener;
    private AudioPlayerView mMediaPlayer;

    public void setPlaybackEventListener(PlaybackEventListener playbackEventListener) {
        this.mPlaybackEventListener = playbackEventListener;
    }

    public AudioPlayerController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AudioPlayerController(Context context) {
        this(context, null);
    }

    public AudioPlayerController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private ControllerHandler mHandler;
    private ImageButton mButtonPlayControl;
    private ProgressBar mProgressBar;
    private SeekBar mSeekBar;
    private ImageButton mButtonPrevious;
    private ImageButton mButtonNext;
    private TextView mTextViewCurrentTime;
    private TextView mTextViewEndTime;

    private boolean mShowing;
    private boolean mDragging;
    /**
     * SHOW_PROGRESS and FADE_OUT are the handler's message codes; DEFAULT_TIMEOUT is the auto-hide
     * delay in milliseconds.
     */
    private static final int SHOW_PROGRESS = 2;
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int FADE_OUT = 1;


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LayoutInflater.from(getContext()).inflate(R.layout.audio_controller, this);

        initControllerView();
    }

    public void setMediaPlayer(AudioPlayerView mediaPlayer) {
        this.mMediaPlayer = mediaPlayer;
        // A new handler is created for each player, so messages queued on the previous handler are
        // not removed here.
        this.mHandler = new ControllerHandler(mediaPlayer, this);
        updatePlayControlButton();
    }

    private void initControllerView() {
        mButtonPlayControl = (ImageButton) findViewById(R.id.buttonPlayControl);
        mButtonPlayControl.requestFocus();
        mButtonPlayControl.setOnClickListener(mPlayControlButtonClickListener);
        mButtonPlayControl.bringToFront();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // Progress is kept in thousandths of the duration, so 30000 ms into a 120000 ms track
        // shows as 250.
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

    private void hideLoadingView() {
        mButtonPlayControl.setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        mSeekBar.setEnabled(true);
    }

    private void showLoadingView() {
        mButtonPlayControl.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        mSeekBar.setEnabled(false);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * A timeout of 0 schedules no FADE_OUT, so the controller stays until hide is called;
     * otherwise any pending fade is removed first, so only the latest timeout counts.
     */
    public void show(int timeout) {
        // The mShowing guard keeps repeated calls from redoing the refresh, focus and visibility
        // change, while the button, the progress loop and the fade timer are still refreshed on
        // every call.
        if (!mShowing) {
            setProgress();
            if (mButtonPlayControl != null) {
                mButtonPlayControl.requestFocus();
            }
            mShowing = true;
            setVisibility(VISIBLE);
        }
        updatePlayControlButton();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
        mMediaPlayer.hidePlayingIcon();
    }

    /**
     * Holds only weak references, so queued messages do not keep the player or the controller from
     * being collected.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<AudioPlayerView> mPlayerRef;
        private final WeakReference<AudioPlayerController> mControllerRef;

        public ControllerHandler(AudioPlayerView audioPlayerView, AudioPlayerController playerController) {
            mPlayerRef = new WeakReference<>(audioPlayerView);
            mControllerRef = new WeakReference<>(playerController);
        }

        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    // Fading hides the controller only while playing; when paused, it just drops
                    // pending fades, so the controller stays visible.
                    if (mPlayerRef.get() != null) {
                        if (mPlayerRef.get().isPlaying()) {
                            mControllerRef.get().hide();
                        } else {
                            removeMessages(FADE_OUT);
                        }
                    }
                    break;
                case SHOW_PROGRESS:
                    removeMessages(SHOW_PROGRESS);
                    if (mControllerRef.get() == null || mPlayerRef.get() == null) {
                        break;
                    }
                    pos = mControllerRef.get().setProgress();
                    if (!mControllerRef.get().isDragging() && mControllerRef.get().isShowing() && mPlayerRef.get().isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The next update is aimed at the next whole second of playback: at
                        // position 12345 the delay is 1000 - 345 = 655 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    public void hide() {
        // While the loading spinner is visible, hide does nothing, so the controller stays up
        // during preparation.
        if (mProgressBar.getVisibility() == VISIBLE) {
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
        mMediaPlayer.showPlayingIcon();
    }

    public boolean isShowing() {
        return mShowing;
    }

    public boolean isDragging() {
        return mDragging;
    }

    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    // A one-hour timeout (3600000 ms) keeps the controller visible during the
                    // drag, and mDragging stops setProgress from overwriting the bar.
                    show(3600000);

                    mDragging = true;
                    mHandler.removeMessages(SHOW_PROGRESS);
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                    if (!fromuser) return;

                    // Computed in long because duration times progress can exceed the int range,
                    // for example 3000000 ms times 1000. With a duration of 200000 and progress
                    // 250 the result is 50000.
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

                    // After the drag, the button is refreshed, the five-second fade is restarted,
                    // and the progress loop that the drag stopped is started again.
                    mMediaPlayer.seekToOnPause();
                    updatePlayControlButton();

                    show(DEFAULT_TIMEOUT);

                    mHandler.sendEmptyMessage(SHOW_PROGRESS);
                }
            };

    public int setProgress() {
        // Returns 0 without touching the bar while dragging, so the user's thumb position is not
        // replaced.
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        // A zero or unknown duration leaves the primary progress unchanged, which avoids dividing
        // by zero.
        if (duration > 0) {
            long pos = 1000L * position / duration;
            mSeekBar.setProgress((int) pos);
        }
        int percent = mMediaPlayer.getBufferPercentage();
        // The buffer percentage is scaled to the 0 to 1000 range, so 45 percent becomes 450.
        mSeekBar.setSecondaryProgress(percent * 10);

        Log.d(TAG, "*** setProgress: " + position + "/" + duration + " (" + DateUtil.getTime(position) + "/" + DateUtil.getTime(duration) + ")");
        // Durations and positions at or above 100000000 leave their labels unchanged.
        if (duration < 100000000) {
            mTextViewEndTime.setText(DateUtil.getTime(duration));
        }
        if (position < 100000000) {
            mTextViewCurrentTime.setText(DateUtil.getTime(position));
        }
        return position;
    }

    /*
    * Callbacks from MediaPlayerStateChangeListener
    * **/
    @Override
    public void onPreparing() {
        Log.d(TAG, "*** onPreparing");
        showLoadingView();
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "*** onPrepared: duration = " + mMediaPlayer.getDuration() + " -> " + DateUtil.getTime(mMediaPlayer.getDuration()));
        show();
        // Here the end-time label is set only below 1000000000, before the loading view is
        // replaced by the button.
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
        // Stops the progress loop that show just started, because playback has ended.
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

    @Override
    public void onPause() {
        Log.d(TAG, "*** onPause");
        updatePlayControlButton();
        mHandler.removeMessages(SHOW_PROGRESS);

        if (mPlaybackEventListener != null) {
            mPlaybackEventListener.onPaused();
        }
    }

    private final OnClickListener mPlayControlButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggling is followed by show, which restarts the five-second fade timer.
            doPauseOrResume();
            show(DEFAULT_TIMEOUT);
        }
    };
}
