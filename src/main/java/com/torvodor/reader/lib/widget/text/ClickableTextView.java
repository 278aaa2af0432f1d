/*
 * Each non-symbol word is built into the text with its own TokenSpan marking it. Touch coordinates
 * are mapped through the TextView's Layout to a character offset, and from there to the span at
 * that offset. The span under ACTION_DOWN is kept in mPressedSpan. A click fires only when
 * ACTION_UP finds that same span again. Any event not claimed by these steps goes on to TextView's
 * normal handling.
 */
package com.torvodor.reader.lib.widget.text;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView whose words can be tapped one by one. setPlainText splits tagged text with TextParser
 * and shows the tokens spaced as words (no space after an opening symbol or before a closing one);
 * a tap on a word, symbols excepted, reaches the OnClickListener with this view and the word's
 * Token. Touches elsewhere go on to the parent, so the row around the view stays clickable.
 */
public class ClickableTextView extends TextView {

    /**
     * The Token passed is the same object the parser produced, with all its attributes, not a copy
     * rebuilt from the displayed text.
     */
    public interface OnClickListener {
        void onClick(View v, Token token);
    }

    /**
     * One display word and what the parser learned about it, e.g. "TAG_ID" or "END_SYMBOL".
     */
    public static class Token {
        private String mToken;
        /**
         * Keys are plain strings set by the parser; adding a key twice keeps only the last value.
         */
        private final Map<String, Object> mAttributes = new HashMap<String, Object>();

        public void setToken(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }

        public void addAttribute(String key, Object value) {
            mAttributes.put(key, value);
        }

        public boolean containsAttribute(String key) {
            return mAttributes.containsKey(key);
        }

        public Object getAttribute(String key) {
            return mAttributes.get(key);
        }

        @Override
        public String toString() {
            // Returns the word as stored, null if setToken was never called.
            return mToken;
        }
    }

    /** Marks the characters of one clickable token. */
    private static class TokenSpan {
        /**
         * Holding the Token lets a tap hand back the parser's object rather than the characters
         * under the finger.
         */
        final Token mToken;

        TokenSpan(Token token) {
            mToken = token;
        }
    }

    private OnClickListener mOnTokenClickListener;
    /**
     * Span under the last ACTION_DOWN, or null when no word is pressed; it is cleared on UP,
     * CANCEL and by setPlainText.
     */
    private TokenSpan mPressedSpan;

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnTokenClickListener = listener;
    }

    public void setPlainText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Token previous = null;
        for (Token token : TextParser.parseText(text)) {
            String word = token.getToken();
            // Empty tokens are skipped without becoming previous, so they never add a space.
            if (word == null || word.length() == 0) {
                continue;
            }
            // No space is added before a token marked END_SYMBOL or after one marked START_SYMBOL;
            // e.g. if "(" and ")" carry those marks, the tokens "(", "a", ")" give "(a)", while
            // "a", "b" give "a b".
            if (previous != null && !token.containsAttribute("END_SYMBOL")
                    && !previous.containsAttribute("START_SYMBOL")) {
                builder.append(' ');
            }
            int start = builder.length();
            builder.append(word);
            if (!TextParser.isSymbol(word)) {
                // Symbols get no span, so a touch on them finds nothing. SPAN_EXCLUSIVE_EXCLUSIVE
                // keeps a span from growing over text appended at its edges, so the following
                // space stays outside the word.
                builder.setSpan(new TokenSpan(token), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            previous = token;
        }
        // Clearing this first means a press made on the old text cannot match a span of the new
        // text.
        mPressedSpan = null;
        setText(builder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedSpan = findSpanAt(event.getX(), event.getY());
                if (mPressedSpan != null) {
                    // Returning true claims the gesture, so the matching up event comes back here;
                    // on a miss the event falls through to TextView and from there to the parent.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                TokenSpan span = findSpanAt(event.getX(), event.getY());
                // Spans are compared by identity, each word having its own; moving from one word
                // to another, or off the words, before lifting fires nothing.
                boolean tapped = span != null && span == mPressedSpan;
                mPressedSpan = null;
                if (tapped) {
                    if (mOnTokenClickListener != null) {
                        mOnTokenClickListener.onClick(this, span.mToken);
                    }
                    // The up is consumed even when no listener is set.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPressedSpan = null;
                break;
        }
        return super.onTouchEvent(event);
    }

    private TokenSpan findSpanAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }
        // View coordinates become layout coordinates: padding and compound drawables (total
        // padding) are removed, scroll is added; e.g. x 50, total left padding 16, scrollX 0 give
        // px 34.
        int px = (int) x - getTotalPaddingLeft() + getScrollX();
        int py = (int) y - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(py);
        // Without this bound a touch in the empty space past a line's end would map to that line's
        // last offset and hit its last word.
        if (px < layout.getLineLeft(line) || px > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, px);
        // An empty query range also returns a span that ends exactly at offset, so a touch on the
        // near half of the space after a word still picks that word; the first match found is
        // used.
        TokenSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, TokenSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
