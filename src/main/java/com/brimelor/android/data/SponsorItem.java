/*
 * Holds one sponsor's name, image, link, level and colour, read straight from the attributes of a
 * sponsor element, and logs the name.
 */
package com.brimelor.android.data;

import com.renvolia.framework.utils.Log;

import org.w3c.dom.Element;

public class SponsorItem
{
	public String name;
	public String imageUrl;
	public String linkUrl;
	public String level;
	public String color;
	
	public SponsorItem()
	{
		
	}
	
	public void populate(Element e)
	{
		// An absent attribute gives the empty string from getAttribute, not null.
		this.name = e.getAttribute("name");
		this.imageUrl = e.getAttribute("imageUrl");
		this.linkUrl = e.getAttribute("linkUrl");
		this.level = e.getAttribute("level");
		this.color = e.getAttribute("color");
		
		try {
			
			Log.d("SponsorItem");
			Log.d("name: " + name);
			
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
