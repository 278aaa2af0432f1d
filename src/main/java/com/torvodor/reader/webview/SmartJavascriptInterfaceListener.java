/*
 * Receives the page URL and body HTML that SmartJavascriptInterface.findWords passes on.
 */
package com.torvodor.reader.webview;

public interface SmartJavascriptInterfaceListener {
    public void sjiFindWords(String baseUrl, String bodyHtml);
}
