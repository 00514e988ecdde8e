/*
 * Serializable row for the sponsor and partner lists. It holds one feed item's text fields, or
 * only a category title when isHeader is true.
 */
package com.brimelor.android.data;

import java.io.Serializable;

public class SponsorPartnerItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String title, company, contact, phone, email, website, description, link; 
	public String sponsorType, icon_url;
	/**
	 * guid holds the guid element's text.
	 */
	public String guid, pubdate;
	public boolean isHeader;
	
	public SponsorPartnerItem() {}
}
