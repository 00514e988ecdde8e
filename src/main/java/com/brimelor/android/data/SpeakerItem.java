/*
 * Fills a speaker record from one XML DOM node. Scalar fields come from the node's own attributes,
 * and the description and the programme id list come from its child elements. populate reads
 * attributes only when the node is an element, but it scans the children in every case. It can be
 * called again on the same object, and then overwrites only what the new node supplies. Fields
 * such as time, inPlanner, stream and the rating flags are never set here and keep their defaults
 * unless other code assigns them.
 */
package com.brimelor.android.data;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpeakerItem {

	private final static String TAG = "SpeakerItem";

	//document nodes
	private final static String SPEAKER_NAME_TAG = "name";
	private final static String SPEAKER_JOB_TITLE_TAG = "jobTitle";
	private final static String SPEAKER_ID_TAG = "speakerId";
	private final static String SPEAKER_DELEGATE_ID_TAG = "delegateId"; 
	private final static String SPEAKER_PROGRAMME_ID_TAG = "speakerProgramId";
	private final static String SPEAKER_DESCRIPTION_TAG = "description";
	private final static String SPEAKER_IMAGE_TAG = "image";
	private final static String SPEAKER_LINK_TAG = "link";
	private final static String PROGRAMME_IDS_TAG = "programIds";
	private final static String PROGRAMME_ID_TAG = "programId";
	private final static String SPEAKER_COMPANY_TAG = "company";

	public String 		name = null;
	public String 		jobTitle = null;
	public String 		id = null;
	public String 		delegateId = null;
	public String 		speakerProgramId = null;
	public String 		description = null;
	public String 		time = null;
	public boolean 		inPlanner = false;
	public String 		imageUrl = null;
	public String 		link = null;
	public String[] 	programmeId = null;
	public String 		company = null;

	public String 		stream = null;
	public String 		sort = null;
	public String 		title = null;
	public String 		subtitle = null;
	public Date			rateTimeDate = null;
	public boolean		programmeFinished = false;
	public boolean		programmeRated = false;

	public SpeakerItem() {}

	public void populate(Node node) {

		if (node.getNodeType() == Node.ELEMENT_NODE) {

			Element e = (Element)node;

			// Each hasAttribute guard leaves the field at its current value (null on a fresh
			// object) when the attribute is absent, instead of taking the empty string that
			// getAttribute would return.
			if(e.hasAttribute(SPEAKER_NAME_TAG)) name = e.getAttribute(SPEAKER_NAME_TAG);	
			if(e.hasAttribute(SPEAKER_JOB_TITLE_TAG)) jobTitle = e.getAttribute(SPEAKER_JOB_TITLE_TAG);
			if(e.hasAttribute(SPEAKER_ID_TAG)) id = e.getAttribute(SPEAKER_ID_TAG);
			if(e.hasAttribute(SPEAKER_PROGRAMME_ID_TAG)) speakerProgramId = e.getAttribute(SPEAKER_PROGRAMME_ID_TAG);
			if(e.hasAttribute(SPEAKER_IMAGE_TAG)) imageUrl = e.getAttribute(SPEAKER_IMAGE_TAG);
			if(e.hasAttribute(SPEAKER_LINK_TAG)) link = e.getAttribute(SPEAKER_LINK_TAG);
			if(e.hasAttribute(SPEAKER_DELEGATE_ID_TAG)) delegateId = e.getAttribute(SPEAKER_DELEGATE_ID_TAG);
			if(e.hasAttribute(SPEAKER_COMPANY_TAG)) company = e.getAttribute(SPEAKER_COMPANY_TAG);

		}        

		NodeList l = node.getChildNodes();

		for (int j = 0; j < l.getLength(); j++) {   

			// Only element children are examined, and their names are matched case-insensitively,
			// so "Description" or "PROGRAMIDS" are read too; any other element is ignored.
			if (l.item(j).getNodeType() == Node.ELEMENT_NODE) {

				Element e;
				e = (Element) l.item(j);

				//LIMITATION: drop tags inside the body, it works only one text node per element 
				if(e.getNodeName().equalsIgnoreCase(SPEAKER_DESCRIPTION_TAG)){ 

					// Reset on each description element, so with two such elements only the later
					// one's text is kept.
					description = "";
					NodeList cl = e.getChildNodes();

					for (int jj = 0; jj<cl.getLength(); jj++) {
						Node child = cl.item(jj);
						description += child.getNodeValue();						
					}
				}
				else if(e.getNodeName().equalsIgnoreCase(PROGRAMME_IDS_TAG)) {

					ArrayList<String> programmeIds = new ArrayList<String>();
					String pid = "";								
					NodeList cl = e.getChildNodes();

					for (int jj=0; jj<cl.getLength(); jj++) {

						Node item = cl.item(jj);
						// Children not named programId, such as whitespace text nodes between
						// elements, are skipped.
						if (item.getNodeName().equalsIgnoreCase(PROGRAMME_ID_TAG)) {

							NodeList cl2 = item.getChildNodes();
							for(int kk=0; kk<cl2.getLength(); kk++) {						
								Node child = cl2.item(kk);
								// pid ends up holding the value of the last child node, so a
								// programId with a single text node yields that text; pid is not
								// reset between programId elements.
								pid = child.getNodeValue();
							}
							programmeIds.add(pid);
						}
					}

					// copy arrayList in programmeId string array
					if(programmeIds != null && programmeIds.size()>0) {

						programmeId = new String[programmeIds.size()];
						programmeId = programmeIds.toArray(programmeId); 
					}

				}				
			}
		}
	}
}
