/*
 * Plain stand-in for the core of the Rangy 1.2.1 range library (not served by the npm registry):
 * only the calls js/android.selection.js makes, on top of the browser's own DOM Range and
 * Selection.
 */
var rangy = window.rangy || {};

rangy.initialized = true;

rangy.init = function () {
};

rangy.createRange = function (doc) {
    return (doc || document).createRange();
};

rangy.getSelection = function (win) {
    return (win || window).getSelection();
};
