/*
 * Parses an RSS-style XML document into NewsItem objects and passes the outcome to observers.
 * parseData runs the inherited builder on the input, then for every item element copies the text
 * of its title, description and link children, and the url attribute of the first media-namespace
 * thumbnail under a media child. One list field holds the items and getNewsItems returns it as is.
 */
package com.brimelor.android.data;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewsFeed extends Feed {

	private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();

	private static final String ITEM_TAG = "item";
	private static final String TITLE_TAG = "title";
	private static final String DESCRIPTION_TAG = "description";
	private static final String LINK_TAG = "link";
	private static final String MEDIA_TAG = "media";

	// Define Namespace
	private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";
	private static final String THUMBNAIL_TAG = "thumbnail";

	public NewsFeed() {

	}

	@Override
	public void parseData(InputSource inputSource) {
		Document dom;
		// observers receive either the parsed items or the exception that stopped parsing
		Object result;
		try {
			dom = builder.parse(inputSource);
			// The list is cleared only after the document parsed, so a parse that throws leaves
			// the previous items in place.
			newsItems.clear();
			Element docElement = dom.getDocumentElement();
			// get a nodelist of item elements
			NodeList nl = docElement.getElementsByTagName(ITEM_TAG);
			// getElementsByTagName searches all descendants, so item elements nested at any depth
			// are included, in document order.
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element entry = (Element) nl.item(i);

					NodeList itemList = entry.getChildNodes();
					NewsItem data = new NewsItem();
					// Only direct children are checked, names match case-insensitively, and a
					// repeated tag overwrites the value taken from the earlier one.
					for (int j = 0; j < itemList.getLength(); j++) {
						Node node = itemList.item(j);
						if (node.getNodeName().equalsIgnoreCase(TITLE_TAG)) {
							data.title = node.getTextContent();
						} else if (node.getNodeName().equalsIgnoreCase(DESCRIPTION_TAG)) {
							data.description = node.getTextContent();
						} else if (node.getNodeName().equalsIgnoreCase(LINK_TAG)) {
							data.link = node.getTextContent();
						} else if (node.getNodeName().equalsIgnoreCase(MEDIA_TAG)) {
							// A child named "media" is assumed to be an element carrying a
							// thumbnail in the media RSS namespace; without one the item has no
							// icon.
							Element e = (Element) node;
							NodeList thumbnails = e.getElementsByTagNameNS(MEDIA_NAMESPACE, THUMBNAIL_TAG);
							// item(0) gives null for an empty list, which the check below handles.
							Element thumbnail = (Element) thumbnails.item(0);
							if (thumbnail != null)
								data.icon_url = thumbnail.getAttribute("url");

						}
					}
					newsItems.add(data);
				}
			}
			result = newsItems;
		} catch (Exception t) {
			result = t;
		}
		setChanged();
		notifyObservers(result);
	}

	public ArrayList<NewsItem> getNewsItems() {
		// This is the same list that the next successful parse clears and refills.
		return newsItems;
	}

}
