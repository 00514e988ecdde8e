/*
 * Turns a feed of item elements into SponsorPartnerItem objects, sorts them by company, and builds
 * a second list in which each of five fixed category titles is followed by the items whose
 * sponsortype matches it. parseData fills sponsorPartners, then applyHeaders rebuilds headerTitles
 * and sponsorPartnersWithHeaders from it, and only after that are observers notified with the
 * sorted list. The getters return the live lists. getHeaders returns null until the first parse.
 */
package com.brimelor.android.data;

import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SponsorPartnerFeed extends Feed
{
	private static final String ITEM_TAG = "item";
	private static final String TITLE_TAG = "title";
	private static final String COMPANY_TAG = "company";
	private static final String CONTACT_TAG = "contact";
	private static final String PHONE_TAG = "phone";
	private static final String EMAIL_TAG = "email";
	private static final String WEBSITE_TAG = "website";
	private static final String DESCRIPTION_TAG = "description";
	private static final String GUID_TAG = "guid";
	private static final String LINK_TAG = "link";
	private static final String PUBDATE_TAG = "pubdate";
	private static final String SPONSOR_TYPE_TAG = "sponsortype";
	private static final String MEDIA_TAG = "media";
	private static final String THUMBNAIL_TAG = "thumbnail";
	private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

	private ArrayList<SponsorPartnerItem> sponsorPartners = new ArrayList<SponsorPartnerItem>();
	private ArrayList<SponsorPartnerItem> sponsorPartnersWithHeaders = new ArrayList<SponsorPartnerItem>();
	private ArrayList<String> headerTitles;
	
	@Override
	public void parseData (InputSource is)
	{		
		try {			
			Document doc = builder.parse(is);
			// Cleared only after a successful parse; when parse throws, the previous items are
			// still sorted, regrouped and sent to observers below.
			sponsorPartners.clear();
			Element rootElement = doc.getDocumentElement();
			// Finds item elements at any depth under the root with an exact, case-sensitive name
			// match, unlike the case-insensitive matching of their children below.
			NodeList rootList = rootElement.getElementsByTagName(ITEM_TAG);			
			//get items tags
			for(int i=0; i<rootList.getLength(); i++) {
				NodeList itemList = rootList.item(i).getChildNodes();
				SponsorPartnerItem item = new SponsorPartnerItem();
				//get internals tags
				for (int j=0; j<itemList.getLength(); j++) {
					Node n = itemList.item(j);
					if (n.getNodeName().equalsIgnoreCase(TITLE_TAG)) {
						item.title = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(COMPANY_TAG)) {
						item.company = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(CONTACT_TAG)) {
						item.contact = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(PHONE_TAG)) {
						item.phone = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(EMAIL_TAG)) {
						item.email = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(WEBSITE_TAG)) {
						item.website = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(DESCRIPTION_TAG)) {
						item.description = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(LINK_TAG)) {
						item.link = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(PUBDATE_TAG)) {
						item.pubdate = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(GUID_TAG)) {
						item.guid = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(SPONSOR_TYPE_TAG)) {
						item.sponsorType = n.getTextContent();
					}
					else if (n.getNodeName().equalsIgnoreCase(MEDIA_TAG)) {
						Element mediaElement = (Element)n;
						// Only thumbnails in the media RSS namespace are found. Their url
						// attribute becomes the icon; a media element without one leaves no icon.
						NodeList media = mediaElement.getElementsByTagNameNS(MEDIA_NAMESPACE, THUMBNAIL_TAG);
						mediaElement = (Element)media.item(0);
						if (mediaElement != null)
							item.icon_url = mediaElement.getAttribute("url");
					}
				}				
				//add item to list
				sponsorPartners.add(item);
			}
			
		} catch (Exception e) {
			Log.e("Exception: "+e.getMessage());
			e.printStackTrace();
		}
		//sort list
		Collections.sort(sponsorPartners, new Comparator<SponsorPartnerItem>() {
			// Companies compare with case-sensitive String.compareTo, so "Zeta" sorts before
			// "acme" because uppercase letters have lower char values. The sort runs before
			// applyHeaders, so each category keeps this company order.
			@Override
			public int compare(SponsorPartnerItem object1, SponsorPartnerItem object2) {
				// An item without a company sorts first.
				return (object1.company != null ? object1.company : "").compareTo(object2.company != null ? object2.company : "");
			}
		});
		//create headers
		applyHeaders();
		setChanged();
		notifyObservers(sponsorPartners);
	}
	
	public ArrayList<String> getHeaders () {
		return headerTitles;
	}
	
	private void applyHeaders () {
		
		// A new title list is made on each call, so a list obtained earlier from getHeaders is not
		// changed by a later parse.
		headerTitles = new ArrayList<String>();
		sponsorPartnersWithHeaders.clear();
		//Sponsors
		headerTitles.add("Premium Commercial Partners");
		headerTitles.add("Commercial Partners");
		//Partners
		headerTitles.add("Premium Media Partners");
		headerTitles.add("Partner organisations");
		headerTitles.add("Media Partners");
		//check headers: Sponsors always first
		ArrayList<String> sponsorHeaders = new ArrayList<String>();
		for (int i=0; i < headerTitles.size(); i++) {
			String t = headerTitles.get(i);
			if (t.toLowerCase().contains("sponsor")) {
				sponsorHeaders.add(t);
				headerTitles.remove(i);
			}
		}
		// Collected titles go back in at index 0, ahead of the rest, in the order they were
		// collected.
		headerTitles.addAll(0, sponsorHeaders);		
		for (String title : headerTitles) {			
			//create header
			SponsorPartnerItem header = new SponsorPartnerItem();
			// A header row is added for every title even when no item matches it, so a category
			// can appear with no entries under it.
			header.isHeader = true;
			header.title = title;
			sponsorPartnersWithHeaders.add(header);
			//insert items with header type			
			for (SponsorPartnerItem partner : sponsorPartners) {
				// Digits are stripped from the type before the case-insensitive match, so "1 Media
				// Partners" matches "Media Partners". An item without a sponsortype element matches
				// no title.
				String type = partner.sponsorType != null ? partner.sponsorType.replaceAll("[0-9]", "").trim() : "";
				if (type.equalsIgnoreCase(title)) {
					sponsorPartnersWithHeaders.add(partner);
				}
			}
		}		
	}
	
	public ArrayList<SponsorPartnerItem> getSponsorsPartners () {
		return sponsorPartners;
	}
	
	public ArrayList<SponsorPartnerItem> getSponsorsPartnersWithHeaders () {
		return sponsorPartnersWithHeaders;
	}
	
}
