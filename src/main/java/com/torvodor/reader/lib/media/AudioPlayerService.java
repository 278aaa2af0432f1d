/*
 * Runs one MediaPlayer inside a bound Android service. Clients reach the service object through
 * the binder and drive playback with start, pause and seek calls. setDataSource stores the path
 * and opens a new player that prepares asynchronously. A start or seek that arrives before
 * preparation ends is parked in mTargetState and mSeekPositionWhenPrepared, and the prepared
 * callback finishes it. release saves the position and state, so a later start reopens the same
 * path and resumes from there. Player events go to one registered MediaPlayerStateChangeListener,
 * and an ongoing notification is shown or cancelled under one fixed id.
 */
package com.torvodor.reader.lib.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.torvodor.reader.R;
import com.torvodor.reader.activity.AudioPlayerActivity;

import java.io.IOException;

public class AudioPlayerService extends Service {

    /**
     * mCurrentState is the last transition this service applied. mTargetState is set by release
     * (copy of mCurrentState) or start (RESUME_PLAY) and is read and cleared only in onPrepared.
     */
    private State mCurrentState;
    private State mTargetState;

    /**
     * Shared by showNotification, cancelNotification and onDestroy, so each call replaces or
     * removes the same notification.
     */
    private static final int NOTIFICATION_ID = 1234;
    private static final String TAG = "AudioPlayerService";

    private final IBinder mAudioServiceBinder = new AudioServiceBinder();

    /**
     * Position in milliseconds to apply the next time the player starts or finishes preparing; -1
     * means none is pending. release, pause and seekTo set it, and start and seekToOnPause clear
     * it after seeking.
     */
    private int mSeekPositionWhenPrepared = -1;
    private String mAudioTitle = "test";

    private MediaPlayerStateChangeListener mPlayerStateListener;
    private MediaPlayer mMediaPlayer;

    private String mPath;

    /**
     * False from openAudio until onPrepared; start uses it to tell a player that is still
     * preparing from one that is ready.
     */
    private boolean mIsPrepared;

    private NotificationManager mNM;

    /**
     * Last percentage from the buffering callback; getBufferPercentage reports it only while a
     * player exists.
     */
    private int mCurrentBufferPercentage;

    public enum State {
        UNINITIALIZED,
        PLAY,
        STOP,
        PAUSE,
        END,
        RESUME_PLAY,
        ERROR
    }

    /**
     * Returned from onBind; a client in the same process casts it and calls getService to call
     * this instance directly.
     */
    public class AudioServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    public void setMediaPlayerStateListener(MediaPlayerStateChangeListener listener) {
        mPlayerStateListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "*** onBind");
        return mAudioServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "*** onUnbind");
        // Called when the last client unbinds from this service.
        release();
        return false;  // false: onRebind() 호출하지 않음, true: 호출
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "*** onCreate");
        mCurrentState = State.UNINITIALIZED;

        // Get the notification manager.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "*** onDestroy");
        // cancel the notification.
        mNM.cancel(NOTIFICATION_ID);
        release();
        super.onDestroy();
    }

    /**
     * Replaces the path and reopens at once, so any current player is released without saving its
     * position and preparation starts over; a pending seek position is kept.
     */
    public void setDataSource(String path) {
        mPath = path;
        openAudio();
    }

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "*** onCompletion");
            // END is one of the states in which seekTo stores the position instead of seeking.
            mCurrentState = State.END;
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onEnded();
            }
        }
    };

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mIsPrepared = true;
            Log.d(TAG, "*** onPrepared: currentState = " + mCurrentState + ", "
                    + "targetState = " + mTargetState + ", "
                    + "position = " + mSeekPositionWhenPrepared);
            if (mPlayerStateListener != null) {
                mPlayerStateListener.onPrepared();
            }
            // mIsPrepared is already true here, so start() takes its playing branch and applies
            // any saved position instead of parking the request again.
            if (mTargetState == State.RESUME_PLAY) {
                mTargetState = State.PLAY;
                start();
                Log.d(TAG, "*** onPrepared: targetState = " + mTargetState + ", "
                        + "currentPosition = " + mMediaPlayer.getCurrentPosition());
            } else if (mSeekPositionWhenPrepared >= 0) {
                // Restore the saved position, then leave the player paused there.
                mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
                // start() seeks to the same saved position again, clears it and plays; pause()
                // then stores the current position back and sets PAUSE.
                start();
                pause();
                Log.d(TAG, "*** onPrepared: seekTo = " + mSeekPositionWhenPrepared + ", "
                        + "currentPosition = " + mMediaPlayer.getCurrentPosition());
                mPlayerStateListener.onPrepared();
            }
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                    Log.e(TAG, "error: " + framework_err + ", " + impl_err);
                    // The broken player is dropped, so the next start() opens a new one. Returning
                    // true means the completion listener is not invoked.
                    handlePlaybackError();
                    return true;
                }
            };

    /**
     * Dropping the player makes isInPlaybackState false, so the getters return their defaults and
     * the next start reopens through openAudio. The listener hears onEnded as for a normal
     * completion; only mCurrentState (ERROR rather than END) tells the two apart.
     */
    private void handlePlaybackError() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = State.ERROR;
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onEnded();
        }
    }

    /**
     * Always builds a fresh player and releases any previous one without saving its position. With
     * a null path no data source is set before preparing. Each of the four caught exceptions goes
     * to handlePlaybackError, which leaves no player and the state ERROR.
     */
    private void openAudio() {
        Log.d(TAG, "*** openAudio: " + mCurrentState.name() + ", " + mPath);
        mPlayerStateListener.onPreparing();

        // Cleared before the new player exists, so a start arriving during preparation records
        // RESUME_PLAY instead of starting an unprepared player.
        mIsPrepared = false;
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Keeps the CPU awake while the player plays, so audio goes on with the screen off.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            if (mPath != null) {
                mMediaPlayer.setDataSource(mPath);
            }
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "error: " + e.getMessage(), e);
            handlePlaybackError();
        } catch (SecurityException e) {
            Log.d(TAG, "error: " + e.getMessage(), e);
            handlePlaybackError();
        } catch (IllegalStateException e) {
            Log.d(TAG, "error: " + e.toString(), e);
            handlePlaybackError();
        } catch (IOException e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            handlePlaybackError();
        }
    }

    /**
     * Acts only while a player exists, so a second call changes nothing and keeps the saved
     * position and target. Example: release while paused at 42000 ms stores 42000; a later start
     * sets RESUME_PLAY and reopens the player, and onPrepared calls start, which seeks to 42000
     * and plays.
     */
    public void release() {
        if (mMediaPlayer != null) {
            // Remember the position and state so playback can resume after the player is reopened.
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
            // A reopen not begun by start(), such as setDataSource, therefore reaches onPrepared
            // without RESUME_PLAY, and the saved position is restored with the player left paused.
            mTargetState = mCurrentState;
        }
    }

    /**
     * Playback state here means only that a player object exists; it may still be preparing.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null);
    }

    /**
     * A tap opens AudioPlayerActivity, reusing an instance already on top. FLAG_UPDATE_CURRENT
     * refreshes any existing PendingIntent with request code 0. The notification is ongoing; its
     * title is fixed and its text is mAudioTitle.
     */
    public void showNotification() {
        Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the icon, scrolling text and titles
        Notification notification = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_footer)
                .setTicker(mAudioTitle)
                .setOngoing(true)
                .setContentTitle("Toast Radio")
                .setContentText(mAudioTitle).build();

        // Send the notification.
        mNM.notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        mNM.cancel(NOTIFICATION_ID);
    }

    /**
     * Has three cases. While preparing it only parks RESUME_PLAY. When ready it seeks once to any
     * saved position and plays. With no player it parks RESUME_PLAY and reopens mPath, so
     * onPrepared calls start again.
     */
    public void start() {
        Log.d(TAG, "*** AudioPlayerService.start: isInPlaybackState = " + isInPlaybackState() + ", "
                + "position = " + mSeekPositionWhenPrepared);
        if (isInPlaybackState() && !mIsPrepared) {
            // Preparation is still running, so onPrepared finishes this start.
            mTargetState = State.RESUME_PLAY;
            return;
        }
        // 미디어 플레이어를 초기화 하려고 했을때와 완료 된후에 다시 초기화 하려고 한다면
        // 바로 플레이 상태로 바꿔준다.
        if (isInPlaybackState()) {
            mCurrentState = State.PLAY;

            if (mSeekPositionWhenPrepared >= 0) {
                mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
                mSeekPositionWhenPrepared = -1;
            }
            mMediaPlayer.start();
            mPlayerStateListener.onPlay();
        } else {
            mTargetState = State.RESUME_PLAY;
            openAudio();
        }
    }

    /**
     * The state becomes PAUSE even when nothing is playing, but the position is saved and the
     * listener told only if the player was playing.
     */
    public void pause() {
        Log.d(TAG, "*** AudioPlayerService.pause....................");
        if (isInPlaybackState()) {
            mCurrentState = State.PAUSE;

            if (mMediaPlayer.isPlaying()) {
                mSeekPositionWhenPrepared = mMediaPlayer.getCurrentPosition();
                Log.d(TAG, "*** MediaPlayerControl.paused: position = " + mSeekPositionWhenPrepared);
                mMediaPlayer.pause();
                mPlayerStateListener.onPause();
            }
        }
    }

    /**
     * Returns -1 while no player exists.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getDuration();
        }
        return -1;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * In PAUSE, UNINITIALIZED or END the position is only stored, for the next start or
     * seekToOnPause to apply. In other states it seeks now and drops any stored position. Example:
     * paused, seekTo(5000) stores 5000, and start then seeks to 5000 before playing.
     */
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            Log.d(TAG, "*** AudioPlayerService.seekTo: currentState = " + mCurrentState + ", "
                    + "position = " + position);
            if (mCurrentState == State.PAUSE || mCurrentState == State.UNINITIALIZED
                    || mCurrentState == State.END) {
                // 처음 시작이거나 일시정지일 경우에 플레이 처럼 하려면 포지션값을 넣어주고
                // onPrepared() 콜백함수에서 시작하고 일시정지를 한다.
                mSeekPositionWhenPrepared = position;
            } else {
                mMediaPlayer.seekTo(position);
                mSeekPositionWhenPrepared = -1;
            }
        }
    }

    /**
     * Applies the stored position right away when paused or ended, so the player moves there
     * without starting. In UNINITIALIZED it only discards the position.
     */
    public void seekToOnPause() {
        if (isInPlaybackState() && (mCurrentState == State.PAUSE || mCurrentState == State.END)) {
            Log.d(TAG, "*** AudioPlayerService.seekTo: " + mSeekPositionWhenPrepared);
            mMediaPlayer.seekTo(mSeekPositionWhenPrepared);
            mSeekPositionWhenPrepared = -1;
        } else if (mCurrentState == State.UNINITIALIZED) {
            mSeekPositionWhenPrepared = -1;
        }
    }

    public boolean isPlaying() {
        if (isInPlaybackState()) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    /**
     * Read only by showNotification, so a notification already shown keeps its old text until it
     * is shown again.
     */
    public void setAudioTitle(String title) {
        mAudioTitle = title;
    }
}
