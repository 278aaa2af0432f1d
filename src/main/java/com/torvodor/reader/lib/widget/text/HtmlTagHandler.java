package com.torvodor.reader.lib.widget.text;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags Html.fromHtml leaves to a handler: each li of a ul starts a line with a
 * bullet, each li of an ol with its number ("1. ", "2. "), indented by nesting depth.
 */
public class HtmlTagHandler implements Html.TagHandler {

    private static final int UNORDERED = 0;

    // One entry per open list: UNORDERED, or the number of the next item of an ol.
    private final Deque<Integer> mLists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                mLists.push(tag.equalsIgnoreCase("ul") ? UNORDERED : 1);
            } else {
                mLists.poll();
            }
            startLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            startLine(output);
            if (opening) {
                for (int i = 1; i < mLists.size(); i++) {
                    output.append("    ");
                }
                Integer next = mLists.peek();
                if (next == null || next == UNORDERED) {
                    output.append("\u2022 ");
                } else {
                    output.append(String.valueOf(next)).append(". ");
                    mLists.pop();
                    mLists.push(next + 1);
                }
            }
        }
    }

    private static void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
