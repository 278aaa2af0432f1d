/*
 * Highlights whole words in the page: each match is wrapped in an element of the given tag and
 * class. Words are matched case-insensitively and only where no letter or digit of any script
 * touches them. Text inside scripts, styles, form fields and earlier highlights is left alone.
 */
function Hilitor(tag, className) {
    this.tag = tag || "mark";
    this.className = className || "reader-highlight";
}

Hilitor.prototype.skipTags = /^(SCRIPT|STYLE|TEXTAREA|INPUT|SELECT|BUTTON)$/;

Hilitor.prototype.apply = function (words, titles) {
    var list = [];
    for (var i = 0; i < words.length; i++) {
        if (words[i]) list.push(words[i].replace(/[.*+?^${}()|[\]\\]/g, "\\$&"));
    }
    if (list.length === 0) return;
    var pattern = new RegExp("(^|[^\\p{L}\\p{M}\\p{N}])(" + list.join("|") + ")(?![\\p{L}\\p{M}\\p{N}])", "iu");
    this.walk(document.body, pattern, titles || {});
};

Hilitor.prototype.walk = function (node, pattern, titles) {
    if (node.nodeType === 1) {
        if (this.skipTags.test(node.nodeName) || node.className === this.className) return;
        for (var child = node.firstChild; child; child = child.nextSibling) {
            child = this.walk(child, pattern, titles) || child;
        }
        return null;
    }
    if (node.nodeType !== 3) return null;
    var match = pattern.exec(node.data);
    if (!match) return null;
    var word = node.splitText(match.index + match[1].length);
    word.splitText(match[2].length);
    var mark = document.createElement(this.tag);
    mark.className = this.className;
    var title = titles[match[2].toLowerCase()];
    if (title) mark.setAttribute("data-caption", title);
    mark.appendChild(word.cloneNode(true));
    word.parentNode.replaceChild(mark, word);
    return mark;
};

Hilitor.prototype.remove = function () {
    var marks = document.querySelectorAll(this.tag + "." + this.className);
    for (var i = 0; i < marks.length; i++) {
        var mark = marks[i], parent = mark.parentNode;
        while (mark.firstChild) parent.insertBefore(mark.firstChild, mark);
        parent.removeChild(mark);
        parent.normalize();
    }
};
