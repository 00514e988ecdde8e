/*
 * Parses a conference programme XML document into programme and speaker lists and answers lookups
 * over them. parseData reads only the root's direct children, builds fresh lists, sorts programmes
 * by day then time and speakers by the last word of their name, and notifies observers twice,
 * first with programmes and then with speakers. Every query method reads the same two list fields,
 * so results reflect the latest parse. Grouped day views rely on the time sort having put equal
 * sort values next to each other.
 */
package com.brimelor.android.data;

import com.renvolia.framework.model.Settings;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProgramFeed extends Feed {

	private static final String TAG = "ProgramFeed";
	private static final String ITEM_TAG = "item";
	private static final String SPEAKER_TAG = "speaker";

	public static int httpServerOffset = 0;

	/** The amount of time, in milliseconds, to wait for an input connection */
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 10000;
	private static Settings modifiedDates = null;

	ArrayList<SpeakerItem> speakerItems = new ArrayList<SpeakerItem>();
	ArrayList<ProgrammeItem> programmeItems = new ArrayList<ProgrammeItem>();

	/**
	 * Passed unchanged to every ProgrammeItem.populate call.
	 */
	String timeZone = new String();
	private HttpEntity postData = null;
	private String hostType = null;
	public boolean feedRunning = false;
	private boolean ignoreSSLCertificate = false;
	private int connectionTimeout = CONNECTION_TIMEOUT;
	private int readTimeout = READ_TIMEOUT;
	private String username = null;
	private String password = null;
	private boolean cache = false;
	private boolean useIfModifiedSinceHeader = true;
	private String responseDate = null;
	private boolean dataLoaded = false;
	private int feedHttpServerOffset = 0;

	public boolean verifySSLPeer = false;

	public ProgramFeed() {

	}


	@Override
	public void parseData(final InputSource inputSource) {
		Log.d("parseDate()");
		Log.d("url:" + url);
		Log.d("parseData()");
		try {
			Document dom = builder.parse(inputSource);
			Element docElement = dom.getDocumentElement();

			// programme and speaker items
			NodeList nl = docElement.getChildNodes();
			// New lists are created instead of clearing the old ones, so lists and arrays handed
			// out earlier keep their contents.
			speakerItems = new ArrayList<SpeakerItem>();
			programmeItems = new ArrayList<ProgrammeItem>();
			for (int i = 0; i < nl.getLength(); i++) {
				Node entry = nl.item(i);
				// Names match case-insensitively; text nodes and other children are skipped.
				if (entry.getNodeName().equalsIgnoreCase(ITEM_TAG)) {
					ProgrammeItem programmeItem = new ProgrammeItem();
					programmeItem.populate(entry,timeZone);
					programmeItems.add(programmeItem);
				} else if (entry.getNodeName().equalsIgnoreCase(SPEAKER_TAG)) {
					SpeakerItem speaker = new SpeakerItem();
					speaker.populate(entry);
					speakerItems.add(speaker);

				}

			}
			Log.d("parseData() programmeItems.size() = " + programmeItems.size());
			Log.d("parseData() speakerItems.size() = " + speakerItems.size());
			// Sorting comes before notification so observers get ordered lists with position
			// already set.
			sortProgrammesByTime();
			sortSpeakerAlphabetically();
			// Each notify clears the changed flag, so it is set again before the speakers go out.
			setChanged();
			notifyObservers(programmeItems);
			setChanged();
			notifyObservers(speakerItems);
		} catch (SAXException se) {
			Log.e(se.getMessage());
		} catch (IOException ioe) {
			Log.e(ioe.getMessage());
		}
	}

	/**
	 * 
	 * @return the programmeItems
	 */
	public ArrayList<ProgrammeItem> getProgrammeItemList() {
		return programmeItems;
	}

	public ProgrammeItem[] getProgrammeItems() {
		if (programmeItems == null) {
			return null;
		}
		ProgrammeItem[] items = new ProgrammeItem[programmeItems.size()];
		programmeItems.toArray(items);
		return items;
	}

	public SpeakerItem[] getSpeakerItems() {
		if (speakerItems == null) {
			return null;
		}
		SpeakerItem[] items = new SpeakerItem[speakerItems.size()];
		speakerItems.toArray(items);
		return items;
	}

	public void addProgrammeItem(ProgrammeItem progItem){
		programmeItems.add(progItem);
	}

	/**
	 * Returns the day's non-meeting items, grouped by sort value with a header item before each
	 * group and each group ordered by stream. For example sorts 9.00, 9.00, 10.30 with streams 2,
	 * 1, 1 give header 9.00, stream 1, stream 2, header 10.30, then its item.
	 */
	public ProgrammeItem[] getItemByDay(String day) {
		Log.d("PROG getItemByDay(" + day + ")");
		ArrayList<ProgrammeItem> items = new ArrayList<ProgrammeItem>();
		String lastSort = "";
		ArrayList<ProgrammeItem> tempList = new ArrayList<ProgrammeItem>();
		for (ProgrammeItem event : programmeItems) {
			Log.d("PROG item.day: " + event.day);

			if (event.day.equalsIgnoreCase(day) && !event.isMeeting) {

				// A change of sort value flushes the pending group, sorted by stream, before
				// adding the new header; for the first match that group is empty.
				if (!event.sort.equalsIgnoreCase(lastSort)) {
					Collections.sort(tempList, new ProgrammeItemStreamComparator());
					items.addAll(tempList);
					tempList.clear();

					lastSort = event.sort;
					ProgrammeItem sortHeader = new ProgrammeItem();
					sortHeader.header = true;
					sortHeader.sort = lastSort;
					sortHeader.start = event.start;
					sortHeader.day = event.day;

					items.add(sortHeader);

				}
				tempList.add(event);

			}
		}
		// Flushes the last group, which no later sort change reaches.
		Collections.sort(tempList, new ProgrammeItemStreamComparator());
		items.addAll(tempList);
		tempList.clear();
		ProgrammeItem[] array = new ProgrammeItem[items.size()];
		items.toArray(array);
		return array;
	}

	/**
	 * Returns the index of the first item whose sort is later than the current time, items.length
	 * if none is, and 0 when the list is empty or its first item is not for today's weekday.
	 */
	public int getCurrentItemIdx(ProgrammeItem[] items)
	{
		Date d = new Date();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(d);
		int minute = calendar.get(GregorianCalendar.MINUTE);
		// Minutes are padded so 14:05 becomes 14.05, not 14.5, keeping the float order in line
		// with clock time.
		String nowSort = calendar.get(GregorianCalendar.HOUR_OF_DAY)+"."+(minute < 10 ? "0" : "")+minute;
		Float now = Float.valueOf(nowSort);

		int idx = 0;
		String day ="";
		switch (calendar.get(GregorianCalendar.DAY_OF_WEEK)){
		case Calendar.SUNDAY: day="sunday"; break;
		case Calendar.MONDAY: day="monday"; break;
		case Calendar.TUESDAY: day="tuesday"; break;
		case Calendar.WEDNESDAY: day="wednesday"; break;
		case Calendar.THURSDAY: day="thursday"; break;
		case Calendar.FRIDAY: day="friday"; break;
		case Calendar.SATURDAY: day="saturday"; break;
		}
		if (items.length==0)
			return 0;
		if (day.equalsIgnoreCase(items[0].day))
		{
			for (idx = 0; idx < items.length; idx++)
			{
				Float itemSort =  Float.valueOf(items[idx].sort);
				// An item whose sort equals the current time is passed over, so idx stops at the
				// first strictly later one.
				if (itemSort >now)
					break;
			}
		}
		return idx;
	}

	/**
	 * Adds a day each time it differs from the previous item's day, so a day that reappears after
	 * another day is listed twice.
	 */
	public ArrayList<String> getDays() {
		String lastDay = "";
		ArrayList<String> days = new ArrayList<String>();
		for (ProgrammeItem event : programmeItems) {
			if (!event.day.equalsIgnoreCase(lastDay)) {
				lastDay = event.day;
				days.add(lastDay);
			}
		}
		return days;
	}

	/**
	 * Like getItemByDay but keeps meetings, does not reorder groups by stream, and sets no day on
	 * headers.
	 */
	public ProgrammeItem[] getInPlannerProgrammeByDay(String day) {
		ArrayList<ProgrammeItem> items = new ArrayList<ProgrammeItem>();
		String lastSort = "";
		for (ProgrammeItem event : programmeItems) {
			if (event.day.equalsIgnoreCase(day) && event.inPlanner) {
				if (!event.sort.equalsIgnoreCase(lastSort)) {
					lastSort = event.sort;
					ProgrammeItem sortHeader = new ProgrammeItem();
					sortHeader.header = true;
					sortHeader.sort = lastSort;
					sortHeader.start = event.start;
					items.add(sortHeader);
				}
				items.add(event);
				Log.e("inPlannerProgrammeByDay " + event.title);
			}
		}
		ProgrammeItem[] array = new ProgrammeItem[items.size()];
		items.toArray(array);
		return array;
	}

	public ProgrammeItem getItemByPosition(int position) {
		// Only the upper bound is checked, so callers must pass a non-negative position.
		if (programmeItems != null && programmeItems.size() > position) {
			return programmeItems.get(position);
		}
		return null;
	}

	public ProgrammeItem getItemById(String id) {
		if (programmeItems != null) {
			for (ProgrammeItem item : programmeItems) {
				// Case-sensitive, first match wins.
				if (item.id.equals(id)) {
					return item;
				}
			}
		}

		return null;
	}

	public int getTotalProgrammeItem() {
		if (programmeItems != null) {
			return programmeItems.size();
		}
		return 0;
	}

	/**
	 * Cuts the title at its first comma and then at its first opening parenthesis, and returns the
	 * first speaker whose name contains what is left. For example "Opening talk, part 2 (hall)" is
	 * searched as "Opening talk"; an empty remainder matches the first speaker with a name.
	 */
	public SpeakerItem findSpeakerWithProgramme(String programmeTitle) {
		if (speakerItems != null) {
			SpeakerItem item = null;
			String searchString = "";
			String[] charsToIgnore = { ",", "(" };
			searchString = programmeTitle;
			for (int i = 0; i < charsToIgnore.length; i++) {
				if (searchString.contains(charsToIgnore[i])) {
					searchString = searchString.substring(0, searchString.indexOf(charsToIgnore[i]));
				}
			}

			for (int i = 0; i < speakerItems.size(); i++) {
				if (speakerItems.get(i).name != null && speakerItems.get(i).name.contains(searchString)) {
					item = speakerItems.get(i);
					break;
				}
			}

			return item;
		}

		return null;
	}

	public ProgrammeItem findProgrammeWithSpeakerId(String speakerId) {
		if (programmeItems != null) {
			for (int i = 0; i < programmeItems.size(); i++) {
				// Compares the argument against programme ids, ignoring case.
				if (programmeItems.get(i).id.equalsIgnoreCase(speakerId)) {
					return programmeItems.get(i);
				}
			}
		}
		return null;
	}

	public ProgrammeItem[] getProgrammesBySpeakerId(String speakerId) {
		ArrayList<ProgrammeItem> itemsList = new ArrayList<ProgrammeItem>();
		if (programmeItems != null) {

			for (ProgrammeItem item : programmeItems) {
				if (item.speakers != null) {
					for (int i = 0; i < item.speakers.length; i++) {
						if (item.speakers[i].equalsIgnoreCase(speakerId))
							itemsList.add(item);
					}
				}
			}
			// Null rather than an empty array when nothing matches; an item listing the same
			// speaker id twice is added twice.
			if (itemsList == null || itemsList.size() <= 0) {
				return null;
			}
			ProgrammeItem[] items = new ProgrammeItem[itemsList.size()];
			itemsList.toArray(items);
			return items;
		}
		return null;
	}

	public SpeakerItem[] getSpeakerByProgrammeId(String programmeId) {
		ArrayList<SpeakerItem> itemsList = new ArrayList<SpeakerItem>();
		if (speakerItems != null) {

			for (SpeakerItem item : speakerItems) {
				if (item.programmeId != null) {
					for (int i = 0; i < item.programmeId.length; i++) {
						if (item.programmeId[i].equalsIgnoreCase(programmeId))
							itemsList.add(item);
					}
				}
			}
			// Same null-for-none rule; a speaker listing the programme id twice appears twice.
			if (itemsList == null || itemsList.size() <= 0) {
				return null;
			}
			SpeakerItem[] items = new SpeakerItem[itemsList.size()];
			itemsList.toArray(items);
			return items;
		}
		return null;
	}

	public SpeakerItem getSpeakerById(String id) {
		if (speakerItems != null) {
			for (SpeakerItem item : speakerItems) {
				// Ignores case; first match wins.
				if (item.id.equalsIgnoreCase(id))
					return item;
			}
		}

		return null;
	}

	public void sortSpeakerAlphabetically() {
		if (speakerItems != null) {
			Collections.sort(speakerItems, new Comparator<SpeakerItem>() {

				@Override
				public int compare(SpeakerItem lhs, SpeakerItem rhs) {

					// Compares the last space-separated word of each name, case-sensitively, so a
					// name ending in Adams sorts before one ending in Young; the stable sort keeps
					// feed order for equal last words.
					String speaker1[] = lhs.name.split(" ");
					String speaker2[] = rhs.name.split(" ");
					String lastName1 = speaker1[speaker1.length - 1];
					String lastName2 = speaker2[speaker2.length - 1];
					return lastName1.compareTo(lastName2);
				}
			});

		}

	}

	public void sortProgrammesByTime() {
		if (programmeItems != null) {
			// Taken before sorting, so day order is the order days first appear in the feed.
			final ArrayList<String> days = getDays();
			Collections.sort(programmeItems, new Comparator<ProgrammeItem>() {

				@Override
				public int compare(ProgrammeItem lhs, ProgrammeItem rhs) {
					// Days keep their order in the feed, so each day's items stay together.
					if (days.indexOf(lhs.day) != days.indexOf(rhs.day))
						return days.indexOf(lhs.day) - days.indexOf(rhs.day);
					// Removing the dot turns 9.30 into 930 and 10.00 into 1000, so integer order
					// follows clock time as long as minutes have two digits; a sort that is not
					// digits and a dot throws NumberFormatException.
					Integer leftTime = Integer.valueOf(lhs.sort.replace(".", ""));
					Integer rightTime = Integer.valueOf(rhs.sort.replace(".", ""));
					return leftTime.compareTo(rightTime);
				}
			});
			for (int i = 0; i < programmeItems.size(); i++) {
				// position now equals the sorted index, the same index getItemByPosition uses.
				programmeItems.get(i).position = i;
			}

		}

	}

	@Override
	public void setHostType(String hostType) {
		super.setHostType(hostType);
		// Also kept locally besides being passed to the parent.
		this.hostType = hostType;
	}

	private class ProgrammeItemStreamComparator implements Comparator<ProgrammeItem> {
		@Override
		public int compare(ProgrammeItem lhs, ProgrammeItem rhs) {
			// Orders by stream parsed as an int; a null or non-numeric stream makes parseInt
			// throw.
			return Integer.parseInt(lhs.stream) - Integer.parseInt(rhs.stream);
		}

	}

}
