/*
 * Plain stand-in for Rangy 1.2.1's serializer module: writes a range as text that names its two
 * boundary points. A point is the path of child indexes from the root down to its node, joined
 * with "/", then ":" and the offset; the range is "start,end", e.g. "0/3/1:5,0/3/1:9".
 */
var rangy = window.rangy || {};

rangy.serializePosition = function (node, offset, root) {
    root = root || document.documentElement;
    var path = [];
    while (node && node !== root) {
        var index = 0;
        for (var sibling = node.previousSibling; sibling; sibling = sibling.previousSibling) {
            index++;
        }
        path.unshift(index);
        node = node.parentNode;
    }
    return path.join("/") + ":" + offset;
};

rangy.serializeRange = function (range, omitChecksum, root) {
    return rangy.serializePosition(range.startContainer, range.startOffset, root) + ","
        + rangy.serializePosition(range.endContainer, range.endOffset, root);
};
