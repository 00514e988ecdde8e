/*
 * Parses a sponsors XML document into SponsorItem objects with an XPath query and keeps them in a
 * list that is passed to observers; getSponsors hands out an array copy of that list.
 */
package com.brimelor.android.data;

import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SponsorFeed extends Feed
{
	
	private ArrayList<SponsorItem> sponsors = new ArrayList<SponsorItem>();
	
	@Override
	public void parseData(InputSource is) {
		
		XPathFactory factory = XPathFactory.newInstance();  
        XPath xPath = factory.newXPath(); 
        try {
        	// The path is relative to the document node, so it matches only sponsor elements
        	// directly under a root named sponsors; if parsing fails here, the list keeps its
        	// previous contents.
        	NodeList nodes = (NodeList) xPath.evaluate("sponsors/sponsor", is, XPathConstants.NODESET);	        
        	sponsors.clear();
        	for(int i = 0; i < nodes.getLength(); i++)
	        {	        		        	
				Node n = nodes.item(i);
				final Node parent = n.getParentNode();
				parent.removeChild(n);
	        	SponsorItem sponsor = new SponsorItem();
	        	sponsor.populate((Element) n);
	        	sponsors.add(sponsor);
	        }	        					

		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
        
        setChanged();
        // Observers are notified even after an exception, and they receive the list object itself,
        // so later parses change what they hold.
        notifyObservers(sponsors);
	}	
	
	public SponsorItem[] getSponsors()
	{
		return sponsors.toArray(new SponsorItem[sponsors.size()]); 
	}

}
