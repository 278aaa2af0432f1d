/*
 * Japanese text helpers for the selection script: Japanese writes no spaces between words, so a
 * word is taken as the run of characters of one script (kanji, hiragana or katakana) around a
 * position.
 */
var jpntext = {
    charType: function (ch) {
        var c = ch.charCodeAt(0);
        if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || c === 0x3005) return "kanji";
        if (c >= 0x3041 && c <= 0x309F) return "hiragana";
        if ((c >= 0x30A0 && c <= 0x30FF) || (c >= 0xFF66 && c <= 0xFF9F)) return "katakana";
        if (/[A-Za-z0-9\uFF10-\uFF19\uFF21-\uFF3A\uFF41-\uFF5A]/.test(ch)) return "latin";
        return "other";
    },

    /** Returns {start, end} of the word at offset in text, or null where there is none. */
    wordBounds: function (text, offset) {
        if (offset >= text.length) offset = text.length - 1;
        if (offset < 0) return null;
        var type = jpntext.charType(text.charAt(offset));
        if (type === "other") return null;
        var start = offset, end = offset + 1;
        while (start > 0 && jpntext.charType(text.charAt(start - 1)) === type) start--;
        while (end < text.length && jpntext.charType(text.charAt(end)) === type) end++;
        return {start: start, end: end};
    }
};
