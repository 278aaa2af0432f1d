package com.torvodor.reader.webview;

/**
 * Receives text selection events; the four values after the text arrive as strings.
 */
public interface TextSelectionJavascriptInterfaceListener
{
	public void tsjiStartSelectionMode();
	public void tsjiEndSelectionMode();
	
	public void tsjiSelectionChanged(String text, String sl, String st, String sr, String sb);
	
	public void tsjiSetContentWidth(float contentWidth);
	   
	public void tsjiJSError(String message);
}
