/*
 * Serializable record of one exhibitor, filled by ExhibitorsFeed; icon_url holds the url attribute
 * of the media thumbnail.
 */
package com.brimelor.android.data;

import java.io.Serializable;

/**
 * Generic exhibitor object
 * 
 */
public class ExhibitorItem implements Serializable {
	private static final long serialVersionUID = 2L;
	public String title;
	public String media;
	public String activity;
	public String contact;
	public String mail;
	public String stand;
	public String link;
	public String icon_url;
}
