/*
 * Serializable description of a dictionary web site: id, name, language pair, address, zoom,
 * default flag and usage state, plus optional preprocess settings, form-submission settings and
 * scripts for after a page loads. Each field has a plain getter and setter, and the copy
 * constructor builds a second instance from the getters of the first.
 */
package com.torvodor.reader.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DictionarySite implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Values for usage; a site built with the no-argument constructor starts at USAGE_NO (0).
	 */
	public static final int USAGE_TEST = -1;
	
	public static final int USAGE_NO = 0;
	
	public static final int USAGE_YES = 1;
	

	private String id;

	private String name;

	private String sourceLanguage;
	
	private String targetLanguage;

	private String url;

	/**
	 * Starts at 100 for any instance built by the no-argument constructor.
	 */
	private int textZoom = 100;
	
	/**
	 * Gson reads and writes this field under the key "default", which cannot be a Java field name
	 * because it is a keyword.
	 */
	@SerializedName("default")
	private boolean isDefault;
	
	private int usage;
	
	private Map<String, Object> preprocess;
	
	private String submitMode;
	
	private Map<String, String> submitForm;
	
	private List<String> javascriptsOnPageFinished;
	
	public DictionarySite(){
		
	}
	
	/**
	 * Shallow copy: preprocess, submitForm and javascriptsOnPageFinished become the same Map and
	 * List objects as in the source, so changing their contents through either instance shows in
	 * both. A null source throws NullPointerException.
	 */
	public DictionarySite(DictionarySite dictionarySite){
		this.id = dictionarySite.getId();
		this.name = dictionarySite.getName();
		this.sourceLanguage = dictionarySite.getSourceLanguage();
		this.targetLanguage = dictionarySite.getTargetLanguage();
		this.url = dictionarySite.getUrl();
		this.isDefault = dictionarySite.isDefault();
		this.usage = dictionarySite.getUsage();
		this.textZoom = dictionarySite.getTextZoom();
		this.preprocess = dictionarySite.getPreprocess();
		this.submitMode = dictionarySite.getSubmitMode();
		this.submitForm = dictionarySite.getSubmitForm();
		this.javascriptsOnPageFinished = dictionarySite.getJavascriptsOnPageFinished();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceLanguage() {
		return sourceLanguage;
	}

	public void setSourceLanguage(String sourceLanguage) {
		this.sourceLanguage = sourceLanguage;
	}
	
	public String getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(String targetLanguage) {
		this.targetLanguage = targetLanguage;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}
	
	public int getTextZoom() {
		return textZoom;
	}

	public void setTextZoom(int textZoom) {
		this.textZoom = textZoom;
	}

	public Map<String, Object> getPreprocess() {
		return preprocess;
	}

	public void setPreprocess(Map<String, Object> preprocess) {
		this.preprocess = preprocess;
	}

	public String getSubmitMode() {
		return submitMode;
	}

	public void setSubmitMode(String submitMode) {
		this.submitMode = submitMode;
	}

	public Map<String, String> getSubmitForm() {
		return submitForm;
	}

	public void setSubmitForm(Map<String, String> submitForm) {
		this.submitForm = submitForm;
	}

	public List<String> getJavascriptsOnPageFinished() {
		return javascriptsOnPageFinished;
	}

	public void setJavascriptsOnPageFinished(List<String> javascriptsOnPageFinished) {
		this.javascriptsOnPageFinished = javascriptsOnPageFinished;
	}
	
}
