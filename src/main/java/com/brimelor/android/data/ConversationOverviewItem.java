/*
 * Fills one inbox row from a JSON object through populate, setting each field only when its key is
 * present. The sent time is parsed into latestMessageTime, which getLatestMessageTime turns into a
 * short label and compareTo uses to put the newest first. The date formatters are per-instance
 * fields, so objects never share one. Before populate runs, getLatestMessageTime returns null and
 * compareTo returns 0.
 */
package com.brimelor.android.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation overview item, which contains info used by the 'message inbox'
 * screen
 * 
 * 
 */
public class ConversationOverviewItem implements Comparable<ConversationOverviewItem> {
	private static final String TAG = "ConversationOverviewItem";

	private static final String CONVERSATION_ID_TAG = "conversationId";
	private static final String MESSAGE_ID_TAG = "messageId";
	private static final String BODY_TAG = "body";
	private static final String UNREAD_TAG = "unread";
	private static final String TIME_SENT_TAG = "timeSent";
	private static final String DELEGATE_IDS_TAG = "delegateIds";

	/**
	 * Matches text that ends in a numeric zone offset such as +0100.
	 */
	private final SimpleDateFormat timeFormatInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Matches a literal trailing Z, which carries no zone, so populate sets this formatter to UTC
	 * before using it.
	 */
	private final SimpleDateFormat timeFormat2Input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private final SimpleDateFormat timeFormatOutputToday = new SimpleDateFormat("HH:mm");
	private final SimpleDateFormat timeFormatOutputOtherDay = new SimpleDateFormat("d MMM");
	public int conversationId = -1;
	public int latestMessageId = -1;
	public String latestMessageBody = null;
	public int totalUnread = 0;
	public Date latestMessageTime;
	public String strTimeSent = null;
	public int[] delegateIds = null;

	/**
	 * Default constructor.
	 */
	public ConversationOverviewItem() {
	}

	/**
	 * Populates object from JSON item
	 * 
	 * @param item the JSON object to read
	 * 
	 */
	public void populate(JSONObject item) {
		try {
			// populate all variables
			if (item.has(CONVERSATION_ID_TAG))
				conversationId = (Integer) item.get(CONVERSATION_ID_TAG);
			if (item.has(MESSAGE_ID_TAG))
				latestMessageId = (Integer) item.get(MESSAGE_ID_TAG);
			if (item.has(BODY_TAG))
				latestMessageBody = (String) item.get(BODY_TAG);
			if (item.has(UNREAD_TAG))
				totalUnread = (Integer) item.get(UNREAD_TAG);
			if (item.has(TIME_SENT_TAG)) {
				strTimeSent = (String) item.get(TIME_SENT_TAG);
				try {
					// Tries the offset form first and falls back to the literal-Z form read as
					// UTC. If both fail, latestMessageTime keeps its old value (null on a fresh
					// object) while strTimeSent still holds the raw text.
					latestMessageTime = timeFormatInput.parse(strTimeSent);
				} catch (ParseException e) {
					try {
						timeFormat2Input.setTimeZone(TimeZone.getTimeZone("utc"));
						latestMessageTime = timeFormat2Input.parse(strTimeSent);
					} catch (ParseException e2) {
						e.printStackTrace();
					}
				}
			}
			if (item.has(DELEGATE_IDS_TAG)) {
				JSONArray delegateIdsArray = (JSONArray) item.get(DELEGATE_IDS_TAG);
				// Sized to the JSON array; a slot whose read fails stays 0.
				delegateIds = new int[delegateIdsArray.length()];

				for (int j = 0; j < delegateIdsArray.length(); j++) {
					try {
						delegateIds[j] = (Integer) delegateIdsArray.get(j);
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	/**
	 * Gets the display time of the latest message in this conversation.
	 * 
	 * @return a formatted time string, or null if no time is known
	 */
	public String getLatestMessageTime() {
		String returnValue = null;

		if (latestMessageTime == null)
			return null;

		// Compares calendar year, then day of year, both in the device's default zone. For
		// example, now on day 100 with a message on day 100 gives HH:mm such as 14:05, and day 99
		// gives Yesterday. A message on the last day of the previous year viewed on the first day
		// of a new year takes the other-year branch.
		Calendar rightNow = Calendar.getInstance();
		Calendar latestMessgeCal = Calendar.getInstance();
		latestMessgeCal.setTime(latestMessageTime);

		if (rightNow.get(Calendar.YEAR) == latestMessgeCal.get(Calendar.YEAR)) {
			if (latestMessgeCal.get(Calendar.DAY_OF_YEAR) == rightNow.get(Calendar.DAY_OF_YEAR)) {
				// same day
				returnValue = timeFormatOutputToday.format(latestMessageTime).toLowerCase();
			} else {
				if (latestMessgeCal.get(Calendar.DAY_OF_YEAR) == rightNow.get(Calendar.DAY_OF_YEAR) - 1) {
					// yesterday
					returnValue = "Yesterday";
				} else {
					// not yesterday, but this year so show month
					returnValue = timeFormatOutputOtherDay.format(latestMessageTime);
				}
			}
		} else {
			// Uses the same day-month pattern as the same-year branch but lowercased, so only here
			// does the month abbreviation come out lowercase.
			returnValue = timeFormatOutputOtherDay.format(latestMessageTime).toLowerCase();
		}

		return returnValue;
	}

	@Override
	public int compareTo(ConversationOverviewItem another) {
		// test against nulls
		if (latestMessageTime == null || another.latestMessageTime == null)
			return 0;
		// The operands are swapped so that later times sort first; any null time counts as equal.
		return (another.latestMessageTime.compareTo(latestMessageTime));
	}

}
