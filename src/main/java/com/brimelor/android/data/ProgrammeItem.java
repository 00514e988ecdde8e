/*
 * Serializable record of one programme entry, filled from an XML element, that can turn its time
 * strings into epoch milliseconds. populate copies the attributes present, leaving defaults for
 * absent ones, then reads description, title and speakerIds from child elements. getStartTimeMs,
 * getEndTimeMs and isFinished parse the full start or end timestamps, while getRateTimeMs joins
 * the end's clock time with a date and zone read from the application config.
 */
package com.brimelor.android.data;

import com.brimelor.android.ConferenceMainApplication;
import com.renvolia.framework.utils.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProgrammeItem implements Serializable{
	private static final String TAG = "ProgrammeItem";

	public String id = null;
	public String time = null;
	public String end = null;
	public String start = "0";
	/**
	 * Defaults to "0" so sorting and time comparisons still parse for items without a sortTime.
	 */
	public String sort = "0";
	public String day = null;
	public String link = null;
	public String title = null;
	public String subtitle = null;
	public String location = null;
	public String[] speakers = null;
	public String stream = null;
	public String streamsort = null;
	public String description = null;
	public float [] backgroundColor = null;
	public String backgroundColorHexCode = null;
	/**
	 * Set on the synthetic group rows that ProgramFeed inserts into day lists.
	 */
	public boolean header = false;
	public boolean inPlanner = false;
	public boolean programmeFinished = false;
	public boolean programmeRated = false;
	public String type = null;
	/**
	 * Stays -1 until ProgramFeed.sortProgrammesByTime assigns the sorted index.
	 */
	public int position = -1;
	public boolean isMeeting = false;

	private static final String ID_TAG = "id";
	private static final String TIME_TAG = "time";
	private static final String START_TAG = "startTime";
	private static final String END_TAG = "endTime";
	private static final String SORT_TAG = "sortTime";
	private static final String DAY_TAG = "day";
	private static final String LINK_TAG = "link";
	private static final String TITLE_TAG = "title";
	private static final String SUBTITLE_TAG = "subtitle";
	private static final String LOCATION_TAG = "location";
	private static final String SPEAKERS_TAG = "speakerIds";
	private static final String SPEAKER_TAG = "speakerId";
	private static final String DESCRIPTION_TAG = "description";
	private static final String BACKGROUND_TAG = "backgroundColor";
	private static final String HEADER_TAG = "header";
	private static final String STREAM_TAG = "stream";
	private static final String TYPE_TAG = "type";
	private static final String STREAM_SORT_TAG = "streamsort";

	public void populate(Node node, String timeZone) {
		//populate attributes of this programme only
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element attributes = (Element)node;
			// Absent attributes leave the field's current value, so a second populate call only
			// overwrites what the new element carries.
			if (attributes.hasAttribute(ID_TAG))
				id = attributes.getAttribute(ID_TAG);
			if (attributes.hasAttribute(TIME_TAG))
				time = attributes.getAttribute(TIME_TAG);
			if (attributes.hasAttribute(START_TAG)) {
				start = attributes.getAttribute(START_TAG);
				// Shortens a seven-digit all-zero fraction to three digits, turning
				// ".0000000+0100" into ".000+0100" to fit the SSS in the parse patterns below.
				start =start.replace("0000000", "000");
			}
			if (attributes.hasAttribute(END_TAG)) {
			end = attributes.getAttribute(END_TAG);
			end =end.replace("0000000", "000");
			}
			if (attributes.hasAttribute(SORT_TAG))
				sort = attributes.getAttribute(SORT_TAG);
			if (attributes.hasAttribute(DAY_TAG))
				day = attributes.getAttribute(DAY_TAG);
			if (attributes.hasAttribute(LINK_TAG))
				link = attributes.getAttribute(LINK_TAG);
			if (attributes.hasAttribute(TITLE_TAG))
				title = attributes.getAttribute(TITLE_TAG);
			if (attributes.hasAttribute(SUBTITLE_TAG))
				subtitle = attributes.getAttribute(SUBTITLE_TAG);
			if (attributes.hasAttribute(LOCATION_TAG))
				location = attributes.getAttribute(LOCATION_TAG);
			if (attributes.hasAttribute(STREAM_TAG)) 
				stream = attributes.getAttribute(STREAM_TAG);
			if (attributes.hasAttribute(TYPE_TAG))
				type = attributes.getAttribute(TYPE_TAG);
			if (attributes.hasAttribute(STREAM_SORT_TAG))
				streamsort = attributes.getAttribute(STREAM_SORT_TAG);
			if (attributes.hasAttribute(BACKGROUND_TAG)) {
				String colors = attributes.getAttribute(BACKGROUND_TAG);  
				// A value with "#" is kept as a hex string; anything else is read as a float list
				// after braces and spaces are stripped, so "{0.2, 0.4, 0.6, 1}" becomes 0.2, 0.4,
				// 0.6, 1.0.
				if (colors.contains("#")) {
					backgroundColor = null;
					backgroundColorHexCode = colors;
				} else {
					backgroundColorHexCode = null;
					if (colors.contains("{")) {
					    colors = colors.replaceAll("\\{", "");
					}
					if (colors.contains("}")) {
					    colors = colors.replaceAll("\\}", "");
					}
					if (colors.contains(" ")) {
					    colors = colors.replaceAll(" ", "");
					}
					// The limit of 4 leaves any extra commas inside the last part, where
					// parseFloat then throws.
					String[] values = colors.split(",", 4);
					if (values!=null) {
						backgroundColor = new float[values.length];
						for (int i =0; i < values.length; i++) {
							values[i] = values[i].trim();
							backgroundColor[i] =  Float.parseFloat(values[i]);
						}
					}
				}
			}
			if (attributes.hasAttribute(HEADER_TAG))
				header = Boolean.parseBoolean(attributes.getAttribute(HEADER_TAG));
		}
		// Children are read even when the node is not an element.
		NodeList nlProgrammeItem = node.getChildNodes();
		for (int i=0; i<nlProgrammeItem.getLength();i++) {
			if (nlProgrammeItem.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element child =(Element)nlProgrammeItem.item(i);
				if (child.getNodeName().equalsIgnoreCase(DESCRIPTION_TAG)) {
					description = "";
					NodeList list = child.getChildNodes();
					for (int j=0;j<list.getLength();j++) {

						Node desNode = list.item(j);
						// Text and CDATA children give their text, while a nested element's
						// getNodeValue is null and adds the word "null".
						description = description + desNode.getNodeValue();

					}
					if (description.length() <= 0) {
						description = null;
					}
				} else if (child.getNodeName().equalsIgnoreCase(TITLE_TAG)) {
					// Child elements come after attributes, so a title element replaces a title
					// attribute.
					title = "";
					NodeList list = child.getChildNodes();
					for (int j=0;j<list.getLength();j++) {
						Node titleNode = list.item(j);
						title = title + titleNode.getNodeValue();
					}
					if (title.length() <= 0) {
						title = null;
					}
				} else if (child.getNodeName().equalsIgnoreCase(SPEAKERS_TAG)) {
					ArrayList <String> personIds = new ArrayList<String>();
					NodeList list = child.getChildNodes();
					String speakerId = "";
					for (int j=0;j<list.getLength();j++) {
						Node speakerNode = list.item(j);
						if (speakerNode.getNodeName().equalsIgnoreCase(SPEAKER_TAG)) {
							NodeList speakIds = speakerNode.getChildNodes();
							for (int k=0;k<speakIds.getLength();k++) {
								// speakerId takes the last child's value and is not reset per
								// element, so an empty speakerId element re-adds the previous id,
								// or "" for the first.
								speakerId = speakIds.item(k).getNodeValue();
							}
							personIds.add(speakerId);
						}
					}
					if (personIds != null && personIds.size() > 0){
						speakers = new String[personIds.size()];
						speakers = personIds.toArray(speakers);
						if (speakers.length <= 0) {
							speakers = null;
						}
					}
				}
			}
		}
	}
	/**
	 * 
	 * @return the end time of this programme on its configured date, in ms, or -1 if it cannot be parsed
	 */
	public long getRateTimeMs(){
		
		ConferenceMainApplication appInstance = ConferenceMainApplication.getInstance();
		// The date is the config value under section "dates" keyed by this item's day.
		String date = appInstance.config.getValue("dates", day);
		String timezone = appInstance.config.getValue("dates", "timezone");
		// The test date and zone replace both values only when both are present and non-empty.
		if (appInstance.config.hasValue("dates", "TESTday") && !appInstance.config.getValue("dates", "TESTday").isEmpty() && 
				appInstance.config.hasValue("dates", "TESTtimezone") && !appInstance.config.getValue("dates", "TESTtimezone").isEmpty()) {
			date = appInstance.config.getValue("dates", "TESTday");
			timezone = appInstance.config.getValue("dates", "TESTtimezone");
		}
		
		Log.d("date: " + date);
		Log.d("timezone: " + timezone);
		
		// Takes the time of day of end, in the feed's form "2015-04-20T17:30:00.000+0100", giving
		// for example "2015-04-20T17:30 +0100".
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'H:mm Z", Locale.US);
		try {
			Log.d("time: " + date+"T"+end+timezone);
			// The five characters after 'T' are the HH:mm of end; with no 'T', indexOf gives -1
			// and the first five characters are used.
			return df.parse(date+"T"+end.substring(end.indexOf('T') + 1, end.indexOf('T') + 6)+" "+timezone).getTime();
		} catch (ParseException e) {
			Log.d("Exception: "+e.getMessage());
			e.printStackTrace();
			return -1;
		}
	
	}
	
	/**
	 * 
	 * @return the start time in ms, or the current time if it cannot be parsed
	 */
	public long getStartTimeMs(){
		Log.d("CAL getStartTimeMs()");
		// On a parse failure, including the default start of "0", the current time is returned
		// instead.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss.SSSZ", Locale.US);
		try {
			Log.d("CAL start: " + start);
			return df.parse(start).getTime();
		} catch (ParseException e) {
			Log.e("CAL ParseException: " + e.getMessage());
			return System.currentTimeMillis();
		}
		
	}
	
	/**
	 * 
	 * @return the end time in ms, or the current time if it cannot be parsed
	 */
	public long getEndTimeMs(){
		Log.d("CAL getEndTimeMs()");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss.SSSZ", Locale.US);
		try {
			Log.d("CAL end: " + end);
			return df.parse(end).getTime();
		} catch (ParseException e) {
			Log.e("CAL ParseException: " + e.getMessage());
			return System.currentTimeMillis();
		}
		
	}
	/**
	 * 
	 * @return false only if the end time lies in the future
	 */
	public boolean isFinished(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss.SSSZ", Locale.US);
		Log.d("RATE isFinished()");
		Date endDate;
		// Applies the same fraction shortening as populate, and stores it back into end.
		end =end.replace("0000000", "000");
		Log.d("RATE end: " + end);
		try {
			endDate = df.parse(end);
			Date now = new Date();
		
			if (now.before(endDate))
				return false;
		} catch (Exception e) {
			Log.d("RATE Exception: " + e.getMessage());
		}
		// A parse failure, or an end equal to now, counts as finished.
		return true;
	}
	

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ProgrammeItem{");
		sb.append("id='").append(id).append('\'');
		sb.append(", start='").append(start).append('\'');
		sb.append(", end='").append(end).append('\'');
		sb.append(", day='").append(day).append('\'');
		sb.append(", link='").append(link).append('\'');
		sb.append(", title='").append(title).append('\'');
		sb.append(", subtitle='").append(subtitle).append('\'');
		sb.append(", location='").append(location).append('\'');
		sb.append(", speakers=").append(Arrays.toString(speakers));
		sb.append(", description='").append(description).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
