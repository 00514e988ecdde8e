/*
 * Parses an RSS-style XML document with the inherited builder. Each item element becomes an
 * ExhibitorItem whose fields come from that item's child nodes, matched by name while ignoring
 * case. The finished list is sorted by title and passed to observers. Any exception is passed to
 * observers instead, and the method returns early. One list instance is reused across calls and
 * returned by getExibitorItems. It is cleared only after the document parses, so a malformed
 * document leaves the earlier results in place.
 */
package com.brimelor.android.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A class for parsing the exhibitor feed
 * 
 */
public class ExhibitorsFeed extends Feed {

	private final static String TITLE_TAG = "title";
	private final static String MEDIA_TAG = "media";
	private final static String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";
	private final static String THUMBNAIL_TAG = "thumbnail";
	private final static String ACTIVITY_TAG = "activity";
	private final static String CONTACT_TAG = "contact";
	private final static String EMAIL_TAG = "mail";
	private final static String STAND_TAG = "stand";
	private final static String LINK_TAG = "link";
	private final static String ITEM_TAG = "item";

	private ArrayList<ExhibitorItem> exhibitorItems = new ArrayList<ExhibitorItem>();

	@Override
	public void parseData(InputSource iSrc) {
		try {
			Document doc = builder.parse(iSrc);
			exhibitorItems.clear();
			Element root = doc.getDocumentElement();

			// getElementsByTagName searches all descendants, so item elements are found at any
			// depth.
			NodeList nlExhibitors = root.getElementsByTagName(ITEM_TAG);
			for (int i = 0; i < nlExhibitors.getLength(); i++) {
				Node itemNode = nlExhibitors.item(i);
				// Child nodes include text nodes; their names match none of the tags, so they are
				// skipped.
				NodeList itemChildren = itemNode.getChildNodes();

				ExhibitorItem exhibitor = new ExhibitorItem();

				for (int j = 0; j < itemChildren.getLength(); j++) {
					Node tnode = itemChildren.item(j);

					// getNodeName includes any namespace prefix, so only child names with no
					// prefix match these tags.
					if (tnode.getNodeName().equalsIgnoreCase(TITLE_TAG)) {
						exhibitor.title = tnode.getTextContent();
					} else if (tnode.getNodeName().equalsIgnoreCase(ACTIVITY_TAG)) {
						exhibitor.activity = tnode.getTextContent();
					} else if (tnode.getNodeName().equalsIgnoreCase(CONTACT_TAG)) {
						exhibitor.contact = tnode.getTextContent();
					} else if (tnode.getNodeName().equalsIgnoreCase(EMAIL_TAG)) {
						exhibitor.mail = tnode.getTextContent();
					} else if (tnode.getNodeName().equalsIgnoreCase(STAND_TAG)) {
						exhibitor.stand = tnode.getTextContent();
					} else if (tnode.getNodeName().equalsIgnoreCase(LINK_TAG)) {
						exhibitor.link = tnode.getTextContent();
					} else if (tnode.getNodeName().equalsIgnoreCase(MEDIA_TAG)) {
						Element mediaElement = (Element) tnode;
						// The thumbnail is looked up by namespace URI among the media element's
						// descendants, and only the first match is used.
						NodeList thumbnailNode = mediaElement.getElementsByTagNameNS(MEDIA_NAMESPACE, THUMBNAIL_TAG);
						Element thumbnailElement = (Element) thumbnailNode.item(0);
						if (thumbnailElement != null)
							exhibitor.icon_url = thumbnailElement.getAttribute("url");
					}
				}

				exhibitorItems.add(exhibitor);
			}

			// sort
			Collections.sort(exhibitorItems, new SortByName());
		} catch (Exception e) {
			setChanged();
			notifyObservers(e);
			return;
		}

		setChanged();
		notifyObservers(exhibitorItems);
	}

	/**
	 * @return the exhibitorItems
	 */
	public ArrayList<ExhibitorItem> getExibitorItems() {
		return exhibitorItems;
	}

	/**
	 * Used only for the sort in parseData.
	 */
	class SortByName implements Comparator<ExhibitorItem> {
		@Override
		public int compare(ExhibitorItem o1, ExhibitorItem o2) {
			// Case-sensitive natural String order, so uppercase titles sort before lowercase ones.
			// An item with no title child leaves title null; the compare then throws, and
			// observers receive that exception.
			return o1.title.compareTo(o2.title);
		}
	}
}
