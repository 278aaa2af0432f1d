package com.torvodor.reader.webview;

/**
 * Receives text selection events. tsjiSelectionChanged gets the serialized range, the selected
 * text, the linguistic context as JSON, and the selection and menu bounds as JSON strings.
 */
public interface TextSelectionJavascriptInterfaceListener
{
	public void tsjiStartSelectionMode();
	public void tsjiEndSelectionMode();
	
	public void tsjiSelectionChanged(String range, String text, String linguisticContext, String selectionBounds, String menuBounds);
	
	public void tsjiSetContentWidth(float contentWidth);
	   
	public void tsjiJSError(String message);
}
