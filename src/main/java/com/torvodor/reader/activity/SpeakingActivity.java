/*
 * Sets up AudioRecordView from the launching intent and keeps it in step with the activity
 * lifecycle. onCreate passes the view the language and the text, flagging the text as a sentence
 * only when textType is exactly "sentence". It then asks for the record-audio permission if that
 * is not yet granted. onResume, onPause and onDestroy are forwarded to the view. On pause and
 * destroy the view goes first, before the superclass.
 */
package com.torvodor.reader.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.view.AudioRecordView;

/**
 * Speaking practice for a word, idiom or sentence: hear it spoken, record yourself and play the
 * recording back. Extras: "language", "text" and "textType" (word, idiom or sentence).
 */
public class SpeakingActivity extends BaseActivity {

    /**
     * Tags the record-audio permission request made in onCreate.
     */
    private static final int REQUEST_CODE_RECORD_AUDIO = 1;

    private AudioRecordView mAudioRecordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaking);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // A missing extra comes back as null.
        String language = intent.getStringExtra("language");
        String text = intent.getStringExtra("text");
        String textType = intent.getStringExtra("textType");

        mAudioRecordView = (AudioRecordView) findViewById(R.id.audioRecordView);
        mAudioRecordView.setSourceLanguage(language);
        // The flag is true only for "sentence"; "word", "idiom", null or any other value pass
        // false.
        mAudioRecordView.setText(text, "sentence".equals(textType));

        // Without the permission the view tells the user so when recording fails.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: onCreate carries on, and the user's answer arrives
            // later.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO },
                    REQUEST_CODE_RECORD_AUDIO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioRecordView.onResume();
    }

    @Override
    protected void onPause() {
        // The view is paused before the superclass, the reverse of the order in onResume.
        mAudioRecordView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAudioRecordView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
