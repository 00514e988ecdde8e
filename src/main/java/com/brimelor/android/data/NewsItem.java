package com.brimelor.android.data;

/**
 * Plain holder for one news entry; every field stays null unless the feed supplies it.
 */
public class NewsItem {

	/*
	 * <media:group> <media:content medium="image"
	 * url="http://data1.whicdn.com/images/49886935/t.jpg" width="150"
	 * height="150" /> <media:thumbnail
	 * url="http://data1.whicdn.com/images/49886935/t.jpg" width="150"
	 * height="150" /> </media:group>
	 */

	public String title;
	public String link;
	public String description;
	public String media;
	public String icon_url;

}
