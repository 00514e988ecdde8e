/*
 * Holds one social feed entry as public fields that Gson fills by field name. The nested enum maps
 * the lowercase JSON values onto SocialType through SerializedName.
 */
package com.brimelor.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A class for storing a social feed item
 * 
 */
public class ATSocialItem implements Serializable {
	public enum SocialType implements Serializable {
		@SerializedName("facebook") FACEBOOK,
		@SerializedName("twitter") TWITTER,
		@SerializedName("instagram") INSTAGRAM
	};
	
	public String id;
	public SocialType type;
	public String fromAccount;
	public String fromName;
	public String linkUrl;
	public String imageUrl;
	public String thumbnailUrl;
	/**
	 * Kept as raw text; nothing here parses it.
	 */
	public String publishTime;
	public String text;
	public String caption;
	
	/**
	 * Default constructor
	 */
	public ATSocialItem() { }
}
