/*
 * A FrameLayout that shows a thumbnail, a scrolling title and a headset icon, and serves as the
 * MediaPlayerControl for an AudioPlayerController by passing each call on to a bound
 * AudioPlayerService. setAudioPlayerService must be called before playback: the getters fall back
 * to defaults while the service is null, but start and pause call it directly. Touches go to an
 * optional listener before normal dispatch.
 */
package com.torvodor.reader.lib.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class AudioPlayerView extends FrameLayout implements
        MediaController.MediaPlayerControl {

    private static final String TAG = "AudioPlayerView";

    private AudioPlayerController mPlayerController;

    private TextView mTextViewTitle;
    private ImageView mImageViewThumbnail, mImageViewPlaying;
    private AudioPlayerService mAudioService;

    private String mPath;

    // touch event listener
    private OnTouchListener mTouchListener;

    /**
     * The listener sees every event that reaches this view, including those its children handle,
     * and it does not change the returned result.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchListener != null) {
            mTouchListener.onAudioPlayerViewTouched(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Takes this class's own OnTouchListener type, so it overloads View.setOnTouchListener rather
     * than replacing it.
     */
    public void setOnTouchListener(OnTouchListener l) {
        mTouchListener = l;
    }

    public interface OnTouchListener {
        void onAudioPlayerViewTouched(MotionEvent event);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAudioView();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this frame.
     */
    private void initAudioView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View audioView = inflater.inflate(R.layout.view_audio_player, this, true);

        mImageViewThumbnail = (ImageView) audioView.findViewById(R.id.imageView);
        mImageViewPlaying = (ImageView) audioView.findViewById(R.id.imageViewPlaying);

        mTextViewTitle = (TextView) audioView.findViewById(R.id.textViewTitle);
        mTextViewTitle.setSelected(true);
    }

    /**
     * Links both ways: the controller gets this view as its player, so the controller must not be
     * null.
     */
    public void setMediaController(AudioPlayerController controller) {
        mPlayerController = controller;
        mPlayerController.setMediaPlayer(this);
    }

    public void setAudioPlayerService(AudioPlayerService service) {
        mAudioService = service;
    }

    // ---------------------------------------------------------
    //  respond methods
    // ---------------------------------------------------------

    public void release() {
        // Releases the service's player only when nothing is playing, so leaving the view during
        // playback keeps the audio going.
        if (isInPlaybackState() && !mAudioService.isPlaying()) {
            mAudioService.release();
        }
    }

    /**
     * Unlike the show and hide methods, this needs the controller to be set.
     */
    public boolean isMediaControllerShowing() {
        return mPlayerController.isShowing();
    }

    public void hideMediaController() {
        if (mPlayerController != null) {
            mPlayerController.hide();
        }
    }

    public void showMediaController() {
        if (mPlayerController != null) {
            mPlayerController.show();
        }
    }

    private void showStickyMediaController() {
        if (mPlayerController != null) {
            mPlayerController.show(0);
        }
    }

    public void hidePlayingIcon() {
        mImageViewPlaying.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the icon from the playing state at the moment of the call, so it must be called again
     * after that state changes.
     */
    public void showPlayingIcon() {
        if (isPlaying()) {
            mImageViewPlaying.setImageResource(R.drawable.ic_headset_red);
        } else {
            mImageViewPlaying.setImageResource(R.drawable.ic_headset_black);
        }
        mImageViewPlaying.setVisibility(View.VISIBLE);
    }

    private boolean isInPlaybackState() {
        return (mAudioService != null);
    }

    // ---------------------------------------------------------
    //  setting methods
    // ---------------------------------------------------------

    public void setThumbnailImage(String thumbnail) {
        // Skips both Picasso's memory cache and the network cache for reading and storing, so the
        // image is fetched fresh each time.
        Picasso.with(getContext())
                .load(thumbnail)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(mImageViewThumbnail);
    }

    public void setTitle(String title) {
        if (title != null) {
            mTextViewTitle.setText(title);
        }
    }

    @Override
    public void start() {
        Log.d(TAG, "*** MediaPlayerControl.start");
        mAudioService.start();
    }

    @Override
    public void pause() {
        Log.d(TAG, "*** MediaPlayerControl.pause....................");
        mAudioService.pause();
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return mAudioService.getDuration();
        }
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mAudioService.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            mAudioService.seekTo(position);
        }
    }

    public void seekToOnPause() {
        if (isInPlaybackState()) {
            mAudioService.seekToOnPause();
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mAudioService.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return (mAudioService == null) ? 0 : mAudioService.getBufferPercentage();
    }

    /**
     * These three tell the controller that pausing and seeking are always allowed, whatever state
     * the service is in.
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

    /**
     * Returns 0, not the session id of the service's player.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
