package com.torvodor.reader.lib.media;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.activity.GoogleDeveloperKey;

/**
 * Base of the YouTube player screens: a failed player initialization shows the recovery dialog
 * when the user can fix it, or a toast otherwise, and initialization is retried when the user
 * comes back from the recovery action.
 */
public abstract class YouTubeFailureRecoveryActivity extends BaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, "Unable to initialize the player: " + errorReason, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            getYouTubePlayerProvider().initialize(GoogleDeveloperKey.DEVELOPER_KEY, this);
        }
    }

    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
