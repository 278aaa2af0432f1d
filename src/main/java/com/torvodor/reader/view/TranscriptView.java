/*
 * Shows a timed transcript in a RecyclerView backed by TranscriptAdapter, plus one text view that
 * serves both as the asynchronous translated subtitle line and as a help-message banner. Playback
 * positions arrive in milliseconds; scrollToTimedPosition, highlightTimedPosition and
 * showAsyncTranslatedSubtitle ask the adapter for the matching line, but only when the matching
 * visibility flag is set and, for premium levels below 1, only within the first 60 seconds. Clicks
 * from the adapter become calls on a weakly held TranscriptCallbacks object, so
 * setCallbackContainer must be called before the user can click. Scrolling the list more than 40
 * pixels downward hides a visible help message.
 */
package com.torvodor.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.TranscriptAdapter;
import com.torvodor.reader.lib.widget.SmoothScrollingLinearLayoutManager;
import com.torvodor.reader.lib.widget.text.ClickableTextView;
import com.torvodor.reader.model.TimedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TranscriptView extends RelativeLayout {
    private static final String TAG = "TranscriptView";

    private RecyclerView mRecyclerViewTranscript;
    private TextView mTextViewSubtitle;

    private TranscriptAdapter mAdapter;
    private SmoothScrollingLinearLayoutManager mLinearLayoutManager;

    /**
     * Starts at -1, so until setUserPremiumLevel supplies 1 or more, every time-based lookup is
     * capped at 60 seconds.
     */
    private int mPremiumLevel = -1;

    private String mParentScreenName;

    private WeakReference<TranscriptCallbacks> mCallbackRef;

    private String mSourceLanguage;
    private String mTargetLanguage;

    /**
     * mTranscriptVisible gates the scroll and highlight lookups; mTranslationVisible gates the
     * subtitle line.
     */
    private boolean mTranscriptVisible;
    private boolean mTranslationVisible;
    /**
     * True while the subtitle view holds a help message; the scroll listener checks it before
     * hiding that view.
     */
    private boolean mHelpMessageVisible;

    public interface TranscriptCallbacks {

        void onTranscriptItemClick(TimedText timedText, int position);
        void onWordClick(TimedText timedText, ClickableTextView.Token token, int wordIndex);
        void onTranscriptItemPlayButtonClick(TimedText timedText, int position);
        void onBuyButtonClick();
    }

    /**
     * Same contract as the toolbar: a failing cast is rethrown with a message naming the object.
     */
    public void setCallbackContainer(Object callbackContainer) {
        try {
            mCallbackRef = new WeakReference<TranscriptCallbacks>((TranscriptCallbacks) callbackContainer );
        }catch ( ClassCastException e ) {
            throw new ClassCastException( callbackContainer.toString()
                    + " must implement TranscriptCallbacks" );
        }
    }

    public TranscriptView(Context context) {
        super(context);
        setupView();
    }

    /**
     * Reads attribute index 0 of the TranscriptView styleable as the parent screen name, recycling
     * the TypedArray even on failure; the one-argument constructor skips this and leaves the name
     * null.
     */
    public TranscriptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TranscriptView, 0, 0);
        try {
            mParentScreenName = typedArray.getString(0);
        } finally {
            typedArray.recycle();
        }

        setupView();
    }

    private void setupView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_transcript, this, true);

        mRecyclerViewTranscript = (RecyclerView) findViewById(R.id.recyclerViewTranscript);
        mRecyclerViewTranscript.setHasFixedSize( true );

        mLinearLayoutManager = new SmoothScrollingLinearLayoutManager(getContext());
        mRecyclerViewTranscript.setLayoutManager(mLinearLayoutManager);

        // TIME_KEY_MILLIS matches the millisecond positions that the lookups below pass to the
        // adapter.
        mAdapter = new TranscriptAdapter(this.getContext(), TranscriptAdapter.TIME_KEY_MILLIS);
        mRecyclerViewTranscript.setAdapter(mAdapter);

        mRecyclerViewTranscript.addOnScrollListener(mRecyclerScrollListener);
        mAdapter.setOnItemClickListener(mItemClickListener);

        mTextViewSubtitle = (TextView) findViewById(R.id.textViewSubtitle);
    }

    public void setSourceLanguage(String sourceLanguage) {
        mSourceLanguage = sourceLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
        mTargetLanguage = targetLanguage;
    }

    public void setTranslationDataType(int type) {
        mAdapter.setTranslationDataType(type);
    }

    /**
     * The subtitle view appears only when asked for and translation is visible; showing it resets
     * the help flag because the same view now holds subtitle text instead of a help message.
     */
    public void setAsyncTranslationVisible(boolean visible) {
        if (visible && mTranslationVisible) {
            mTextViewSubtitle.setVisibility(View.VISIBLE);
            mHelpMessageVisible = false; //reset
        }
        else {
            mTextViewSubtitle.setVisibility(View.GONE);
        }
    }

    public void setTranslationVisible(boolean visible) {
        if (visible) {
            mTranslationVisible = true;
            mAdapter.setTranslationVisible(true);
        }
        else {
            mTranslationVisible = false;
            mAdapter.setTranslationVisible(false);
        }
    }

    public void setTranscriptVisible(boolean visible) {
        if (visible) {
            mRecyclerViewTranscript.setVisibility(View.VISIBLE);
            mTranscriptVisible = true;
        }
        else {
            mRecyclerViewTranscript.setVisibility(View.GONE);
            mTranscriptVisible = false;
        }
    }

    public void setUserPremiumLevel(int premiumLevel) {
        mPremiumLevel = premiumLevel;
    }

    public void addTimedText (TimedText timedText) {
        mAdapter.add(timedText);
    }

    public void setFooter() {
        mAdapter.setFooter();
    }

    /**
     * Example with premium level 0: 61000 returns -1 without scrolling, while 60000 passes. When
     * the adapter returns index 5 the list scrolls to 4, keeping the previous line above the
     * current one; an index of 1 or less leaves the scroll as is. The adapter index is returned
     * either way.
     */
    public int scrollToTimedPosition(int position) {
        Log.d(TAG, "*** scrollToTimedPosition is called");

        if (mTranscriptVisible == false) {
            return -1;
        } else if (mPremiumLevel < 1 && position > 60 * 1000) { //  60 sec
            return -1;
        } else {
            int pos = mAdapter.findTimedPosition(position); //  Millisec
            if (pos > 1) mRecyclerViewTranscript.smoothScrollToPosition(pos - 1);
            return pos;
        }
    }

    /**
     * Same gates as scrollToTimedPosition, but only returns the adapter index, without scrolling.
     */
    public int highlightTimedPosition(int position) {
        if (mTranscriptVisible == false) {
            return -1;
        } else if (mPremiumLevel < 1 && position > 60 * 1000) { //  60 sec
            return -1;
        } else
            return mAdapter.findTimedPosition(position); //  Millisec
    }

    public void addTranslatedTimedText(TimedText timedText) {
        mAdapter.addTranslation(timedText);
    }

    /**
     * Returns null without touching the view unless translation is visible and the adapter holds
     * asynchronous translation data.
     */
    public TimedText showAsyncTranslatedSubtitle(int position) {
        if (mTranslationVisible == false)
            return null;
        else if (mAdapter.getTranslationDataType() != TranscriptAdapter.TRANSLATION_ASYNC_DATA)
            return null;
        else {
            // For premium levels below 1, 62000 shows the blocked notice and 70000 blanks the
            // line, both returning null; 60000 and earlier fall through to the normal lookup.
            if (mPremiumLevel < 1) {
                if (position > 60 * 1000 && position <= 65 * 1000) { //  60 sec
                    mTextViewSubtitle.setText(R.string.text_free_member_subtitle_blocked);
                    return null;
                } else if (position > 65 * 1000) { //  65 sec
                    mTextViewSubtitle.setText("");
                    return null;
                }
            }

            TimedText subtitle = mAdapter.findAsyncTranslatedTimedText(position); //  Millisec
            // A position with no translated line leaves the previous subtitle text in place while
            // returning null.
            if (subtitle != null)
                mTextViewSubtitle.setText(subtitle.getText());

            return subtitle;
        }
    }

    /**
     * The message is parsed as HTML and shares mTextViewSubtitle with the async subtitles, so a
     * later subtitle replaces it.
     */
    public void showHelpMessage(String message) {
        mTextViewSubtitle.setVisibility(View.VISIBLE);
        mTextViewSubtitle.setText(Html.fromHtml(message));

        mHelpMessageVisible = true;
    }

    private void hideHelpMessage() {
        mTextViewSubtitle.setVisibility(View.GONE);
        mHelpMessageVisible = false;
    }

    /**
     * Blanks the subtitle line and centers its text; visibility is left unchanged.
     */
    public void changeTopSubtitleMode() {
        mTextViewSubtitle.setText("");
        mTextViewSubtitle.setGravity(Gravity.CENTER);
    }

    TranscriptAdapter.OnItemClickListener mItemClickListener = new TranscriptAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            TimedText timedText = mAdapter.getItem(position);

            mCallbackRef.get().onTranscriptItemClick(timedText, position);
        }

        @Override
        public void onWordClick(View wordView, ClickableTextView.Token token) {
            // The clicked word view's id is taken as the adapter position of its line, both for
            // the lookup and for the index passed to the callback.
            int wordIndex = wordView.getId();

            TimedText timedText = mAdapter.getItem(wordIndex);

            Log.d(TAG, "*** onWordClick: position = " + wordIndex + ", timedText = " + timedText.getText() + ", word = " + token.getToken());

            mCallbackRef.get().onWordClick(timedText, token, wordIndex);
        }

        @Override
        public void onItemPlayButtonClick(View view, TimedText timedText) {
            // The position again comes from the view id, while the TimedText arrives directly from
            // the adapter.
            int position = view.getId();

            mCallbackRef.get().onTranscriptItemPlayButtonClick(timedText, position);
        }

        @Override
        public void onBuyButtonClick(View buyButton) {
            mCallbackRef.get().onBuyButtonClick();
        }
    };

    // Hides the help message once the list has been scrolled down far enough.
    private RecyclerView.OnScrollListener mRecyclerScrollListener =
            new RecyclerView.OnScrollListener() {
                private static final int HIDE_THRESHOLD = 40;
                private int scrolledDistance = 0;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The check runs before dy is added, so hiding happens on the event after the
                    // running total passes 40: with dy of 25 each time, the total is 50 after the
                    // second event, and the third event hides the message and restarts from that
                    // event's dy. Scrolling up past -40 only resets the total.
                    if (scrolledDistance > HIDE_THRESHOLD) {
                        if (mHelpMessageVisible) {
                            hideHelpMessage();
                        }
                        scrolledDistance = 0;
                    } else if (scrolledDistance < -HIDE_THRESHOLD) {
                        scrolledDistance = 0;
                    }

                    // A zero dy leaves the total unchanged.
                    if (dy > 0 || dy < 0) {
                        scrolledDistance += dy;
                    }
                }
            };

    public void clearTranscriptItemSelection() {
        mAdapter.clearSelections();
    }

    public void clearAll() {
        // Selections are cleared before the items themselves are removed.
        mAdapter.clearSelections();
        mAdapter.clearAll();
    }

    /**
     * Builds a one-item list whose TimedText holds a fixed sentence with inline tag markup.
     */
    private List<TimedText> loadSampleList() {
        List<TimedText> tmList = new ArrayList<TimedText>();
        TimedText tm = new TimedText();
        tm.setText("<s><t:0>The is ok</t> <t:1>EU</t> and the <t:1>Obama administration</t> may be cheering <t:3>a new nuclear" +
                            "</t> deal with</s> Iran");
        tmList.add(tm);

        return tmList;
    }

}
