/*
 * Word selection in the reading web view. The app calls startTouch(x, y) when a finger goes down
 * (x and y in CSS pixels of the viewport) and longTouch(mode, language) when it lifts without
 * scrolling; the word (mode "word") or sentence (mode "sentence") under the touch is then selected
 * and reported through the TextSelection bridge:
 * tsjiSelectionChanged(range, text, linguisticContext, selectionBounds, menuBounds), where the
 * context is a JSON map {"sentence": ...} and both bounds are JSON {left, top, right, bottom} in
 * page pixels.
 */
var android = window.android || {};

android.selection = {
    touchX: 0,
    touchY: 0,

    startTouch: function (x, y) {
        android.selection.touchX = x;
        android.selection.touchY = y;
        if (window.TextSelection && document.body) {
            TextSelection.tsjiSetContentWidth(document.body.scrollWidth);
        }
    },

    longTouch: function (mode, language) {
        if (!window.TextSelection) return;
        try {
            var caret = android.selection.caretAt(android.selection.touchX, android.selection.touchY);
            if (!caret || caret.node.nodeType !== 3) return;
            var text = caret.node.data;
            var bounds = mode === "sentence"
                ? android.selection.sentenceBounds(text, caret.offset)
                : android.selection.wordBounds(text, caret.offset, language);
            if (!bounds || bounds.start >= bounds.end) return;

            var range = rangy.createRange();
            range.setStart(caret.node, bounds.start);
            range.setEnd(caret.node, bounds.end);
            var selected = range.toString().trim();
            if (!selected) return;

            var selection = rangy.getSelection();
            selection.removeAllRanges();
            selection.addRange(range);
            TextSelection.tsjiStartSelectionMode();

            var sentence = android.selection.sentenceBounds(text, caret.offset);
            var context = {sentence: text.substring(sentence.start, sentence.end).trim()};
            var rect = range.getBoundingClientRect();
            var box = JSON.stringify({
                left: Math.round(rect.left + window.scrollX),
                top: Math.round(rect.top + window.scrollY),
                right: Math.round(rect.right + window.scrollX),
                bottom: Math.round(rect.bottom + window.scrollY)
            });
            TextSelection.tsjiSelectionChanged(rangy.serializeRange(range, true, document.body),
                selected, JSON.stringify(context), box, box);
        } catch (e) {
            TextSelection.tsjiJSError(String(e));
        }
    },

    clearSelection: function () {
        rangy.getSelection().removeAllRanges();
    },

    /** The text node and offset under a viewport point, or null. */
    caretAt: function (x, y) {
        if (document.caretRangeFromPoint) {
            var range = document.caretRangeFromPoint(x, y);
            return range ? {node: range.startContainer, offset: range.startOffset} : null;
        }
        if (document.caretPositionFromPoint) {
            var position = document.caretPositionFromPoint(x, y);
            return position ? {node: position.offsetNode, offset: position.offset} : null;
        }
        return null;
    },

    wordBounds: function (text, offset, language) {
        if (language === "ja" || (language && language.indexOf("zh") === 0)) {
            return jpntext.wordBounds(text, offset);
        }
        var isWordChar = function (ch) {
            return /[\p{L}\p{M}\p{N}'\u2019-]/u.test(ch);
        };
        if (offset >= text.length || !isWordChar(text.charAt(offset))) {
            if (offset > 0 && isWordChar(text.charAt(offset - 1))) offset--;
            else return null;
        }
        var start = offset, end = offset + 1;
        while (start > 0 && isWordChar(text.charAt(start - 1))) start--;
        while (end < text.length && isWordChar(text.charAt(end))) end++;
        // quotes and hyphens only join letters: drop them from the ends
        while (start < end && /['\u2019-]/.test(text.charAt(start))) start++;
        while (end > start && /['\u2019-]/.test(text.charAt(end - 1))) end--;
        return {start: start, end: end};
    },

    sentenceBounds: function (text, offset) {
        var stop = /[.!?\u3002\uFF01\uFF1F]/;
        var start = offset, end = offset;
        while (start > 0 && !stop.test(text.charAt(start - 1))) start--;
        while (end < text.length && !stop.test(text.charAt(end))) end++;
        if (end < text.length) end++;
        while (start < end && /\s/.test(text.charAt(start))) start++;
        return {start: start, end: end};
    }
};
