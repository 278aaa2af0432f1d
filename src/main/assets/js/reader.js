/*
 * Page functions the app calls with javascript: URLs, in the reading web view and in the
 * dictionary web view.
 */

/** Leaves room under the page so its end can scroll above the dictionary panel. */
function appendMarginBottom() {
    if (document.body) {
        document.body.style.marginBottom = Math.round(window.innerHeight / 2) + "px";
    }
}

/** Fills a dictionary site's search field and submits its form (sites whose search is a POST). */
function submitDictionarySearchForm(inputId, formId, keyword) {
    var input = document.getElementById(inputId);
    var form = document.getElementById(formId);
    if (!input || !form) return;
    input.value = keyword;
    form.submit();
}

var readerHilitor = null;

/** Highlights the words of a JSON map {word: caption}; a caption shows beside its word. */
function highlightWords(json) {
    if (typeof Hilitor === "undefined") return;
    var map = JSON.parse(json);
    var words = [], captions = {};
    for (var word in map) {
        if (map.hasOwnProperty(word)) {
            words.push(word);
            captions[word.toLowerCase()] = map[word];
        }
    }
    removeHighlighting();
    readerHilitor = new Hilitor("mark", "reader-highlight");
    readerHilitor.apply(words, captions);
}

function removeHighlighting() {
    (readerHilitor || new Hilitor("mark", "reader-highlight")).remove();
}

function removeWordCaptions() {
    var marks = document.querySelectorAll("mark.reader-highlight[data-caption]");
    for (var i = 0; i < marks.length; i++) {
        marks[i].removeAttribute("data-caption");
    }
}

/** Looks a word up in the app's dictionary, as a tap on it would (links of tagged articles). */
function searchDictionary(word) {
    if (!window.TextSelection) return;
    var none = JSON.stringify({left: 0, top: 0, right: 0, bottom: 0});
    TextSelection.tsjiSelectionChanged("", word, JSON.stringify({}), none, none);
}
