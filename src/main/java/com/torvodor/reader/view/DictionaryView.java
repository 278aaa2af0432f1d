/*
 * Renders one dictionary entry as styled HTML inside a scrolling text area that is inflated into
 * this layout when the view is built. The constructor reads the parent screen name attribute and
 * inflates the layout, so the scroll and text views exist before setDictionary is called.
 * setDictionary scrolls back to the top, then passes the entry to the static builder. The builder
 * turns the word, its definitions grouped by type key, and its pronunciations into one HTML
 * string, which Html.fromHtml parses with a custom tag handler. show and hide switch visibility
 * between VISIBLE and GONE.
 */
package com.torvodor.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.widget.text.HtmlTagHandler;
import com.torvodor.reader.model.WordDefinition;
import com.torvodor.reader.model.WordEntry;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DictionaryView extends LinearLayout {

    private static final String TAG = DictionaryView.class.getSimpleName();

    /**
     * Held weakly so this view does not keep the container alive; it is assigned only through
     * setCallbackContainer.
     */
    private WeakReference<DictionaryCallbacks> mCallbackRef;
    private String mParentScreenName;

    private ScrollView mScrollView;
    private TextView mTextViewWord;

    /**
     * An object that does not implement DictionaryCallbacks causes a ClassCastException whose
     * message names the object; null passes the cast and is stored as a reference to null.
     */
    public void setCallbackContainer(Object container) {
        try {
            mCallbackRef = new WeakReference<>((DictionaryCallbacks)container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString() + " must implement DictionaryCallbacks");
        }
    }

    public interface DictionaryCallbacks {
    }

    public DictionaryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // use a custom attribute to setup the parent screen name
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DictionaryView, 0, 0);
        try {
            // Index 0 is the first attribute of the DictionaryView styleable, and recycle in
            // finally releases the TypedArray even if the read throws.
            mParentScreenName = ta.getString(0);
        } finally {
            ta.recycle();
        }

        setupView();

    }

    private void setupView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout is added as children of this view, so the findViewById
        // calls below search inside it.
        final View view = inflater.inflate(R.layout.view_dictionary, this, true);

        mScrollView = (ScrollView)view.findViewById(R.id.scrollView);
        mTextViewWord = (TextView)view.findViewById(R.id.textViewWord);
    }

    public void setDictionary(final WordEntry entry) {
        // The scroll reset happens before the null check, so a null entry still scrolls to the top
        // but leaves the previous text showing.
        mScrollView.scrollTo(0, 0); // scroll to top

        if (entry == null) {
            return;
        }

        String displayText = buildDictionaryHtml(entry);

        mTextViewWord.setText(Html.fromHtml(displayText, null, new HtmlTagHandler()));

    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Output is a blue heading with the word, then one bullet per definition key inside a single
     * unordered list, then an optional pronunciation line. Keys equal to word or idiom in any case
     * get no bullet or uppercase label, and their definitions are appended directly.
     */
    static private String buildDictionaryHtml(final WordEntry entry) {

        StringBuilder buffer = new StringBuilder();

        String word = entry.getWord();
        Map<String,String> pronunciation = entry.getPronunciation();

        LinkedHashMap<String, List<WordDefinition>> wordDefinitions = entry.getDefinitions();

        buffer.append("<h4><font color=#005fc1>").append(word).append("</font></h4>");

        // ERROR!!!
        if (wordDefinitions == null) {
            // With no definitions map, only the heading and this message are returned, so
            // pronunciations are skipped as well.
            buffer.append("No definition!");
            return buffer.toString();
        }

        // The key count marks the last key, which closes the list, and also selects the
        // single-definition layout below.
        int defTypeCount = wordDefinitions.size();
        int columnIndex = 0;

        Set<Map.Entry<String, List<WordDefinition>>> entries = wordDefinitions.entrySet();
        for (Map.Entry<String, List<WordDefinition>> entry0 : entries) {

            String key = entry0.getKey();
            List<WordDefinition> value = entry0.getValue();

            int defCount = value.size();

            if (columnIndex == 0) {     // first column
                // The first labelled key opens the unordered list and its first bullet.
                if (!key.equalsIgnoreCase("word") && !key.equalsIgnoreCase("idiom")) {
                    buffer.append("<ul>");
                    buffer.append("<li><b>");
                    buffer.append(key.toUpperCase());
                    buffer.append("</b>");
                }
            }
            else if (columnIndex > 0 && columnIndex <= (defTypeCount-1)) {
                // Every later labelled key starts a new bullet after a line break.
                if (!key.equalsIgnoreCase("word") && !key.equalsIgnoreCase("idiom")) {
                    buffer.append("<br>");
                    buffer.append("<li><b>");
                    buffer.append(key.toUpperCase());
                    buffer.append("</b>");
                }
            }

            // For example, a map holding only {noun: [one definition]} gives a bolded NOUN label,
            // a colon and the definition, with no numbered list. Any other shape, even two keys
            // with one definition each, uses the numbered list branch.
            if (defTypeCount == 1 && defCount == 1) {   // single row displayed without <ol>
                Iterator<WordDefinition> iterator = value.iterator();
                while (iterator.hasNext()) {
                    WordDefinition row = iterator.next();
                    List<WordDefinition.Example> examples = row.getExamples();

                    if (!key.equalsIgnoreCase("word") && !key.equalsIgnoreCase("idiom")) {
                        buffer.append(": ");    // separator between type and definition
                    }

                    buffer.append(row.getDefinition());

                    // Only the first example is shown, in gray, with its translation in
                    // parentheses when the translation is non-empty.
                    if (examples != null && examples.size() > 0) {
                        WordDefinition.Example example0 = examples.get(0);
                        String translation = example0.getTranslation();

                        buffer.append("<br>");
                        buffer.append("<font color=#888888>");
                        buffer.append(example0.getExample());
                        if (translation != null && !translation.equals("")) {
                            buffer.append(" (").append(translation).append(")");
                        }
                        buffer.append("</font>");
                    }
                }

            }

            else {  // multiple rows displayed as an ordered list
                // Each definition becomes a numbered item nested under the current bullet, and its
                // first example is formatted the same way as in the single-row case.
                buffer.append("<ol>");

                Iterator<WordDefinition> iterator = value.iterator();
                while (iterator.hasNext()) {
                    WordDefinition row = iterator.next();
                    List<WordDefinition.Example> examples = row.getExamples();
                    buffer.append("<li>");
                    buffer.append(row.getDefinition());

                    if (examples != null && examples.size() > 0) {
                        WordDefinition.Example example0 = examples.get(0);
                        String translation = example0.getTranslation();

                        buffer.append("<br>");
                        buffer.append("<font color=#888888>");
                        buffer.append(example0.getExample());
                        if (translation != null && !translation.equals("")) {
                            buffer.append(" (").append(translation).append(")");
                        }
                        buffer.append("</font>");

                    }

                    buffer.append("</li>");
                }
                buffer.append("</ol>");
            }

            // The closing tags use the same word and idiom test as the opening ones, so a list
            // that consists only of an unlabelled key never opens or closes tags.
            if (columnIndex == (defTypeCount-1) && !key.equalsIgnoreCase("word") && !key.equalsIgnoreCase("idiom")) {
                buffer.append("</li>");
                buffer.append("</ul>");
            }

            columnIndex++;
        }

        // Pronunciations follow the map's iteration order. A key of default, us or uk, in any
        // case, adds a fixed label; any other key adds no label. Each value is shown in brackets,
        // all in bold gray.
        if (pronunciation != null && pronunciation.size() > 0) {
            buffer.append("<br>").append("<b><font color=#888888>");
            for (Map.Entry<String, String> entry0 : pronunciation.entrySet()) {
                String key = entry0.getKey();
                String value = entry0.getValue();
                if (key.equalsIgnoreCase("default")) {
                    buffer.append("미·영 ");
                }
                else if (key.equalsIgnoreCase("us")) {
                    buffer.append("미 ");
                }
                else if (key.equalsIgnoreCase("uk")) {
                    buffer.append("영 ");
                }
                buffer.append("[").append(value).append("]").append(" ");
            }
            buffer.append("</font></b>");
        }

        return buffer.toString();
    }
}
