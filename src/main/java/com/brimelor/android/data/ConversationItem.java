package com.brimelor.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation item,which contains id, delegates and messages.
 * 
 * 
 */
public class ConversationItem implements Comparable<ConversationItem>, Serializable {
	private final static String TAG = "ConversationItem";

	private static final String ID_TAG = "id";
	private static final String DELEGATES_TAG = "delegates";
	private static final String MESSAGES_TAG = "messages";

	public int id = -1;
	public int[] delegates = null;
	public ArrayList<MessageItem> messageList;

	@Override
	public String toString() {
		return "ConversationItem [id=" + id + ", delegates=" + Arrays.toString(delegates) + ", messageList=" + messageList + "]";
	}

	public ConversationItem() {

	}

	/**
	 * Populates object from JSON item
	 * 
	 * @param item the JSON object to read
	 * 
	 */
	public void populate(JSONObject item) {
		// Only JSONException is caught here; fields set before a failure keep their new values and
		// later ones keep their old values.
		try {
			// populate all variables
			if (item.has(ID_TAG)) {
				// A value that is not a JSON integer throws ClassCastException, which this method
				// does not catch.
				id = (Integer) item.get(ID_TAG);
			}
			if (item.has(DELEGATES_TAG)) {
				JSONArray delegatesArray = (JSONArray) item.get(DELEGATES_TAG);
				delegates = new int[delegatesArray.length()];
				for (int j = 0; j < delegatesArray.length(); j++) {
					// An element that cannot be read leaves 0 at its index, so the array length
					// always matches the JSON array.
					try {
						delegates[j] = (Integer) delegatesArray.get(j);
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
			}
			if (item.has(MESSAGES_TAG)) {
				JSONArray messagesArray = (JSONArray) item.get(MESSAGES_TAG);
				messageList = new ArrayList<MessageItem>();
				for (int m = 0; m < messagesArray.length(); m++) {
					// A message that cannot be read is skipped, so messageList may be shorter than
					// the JSON array.
					try {
						MessageItem messageItem = new MessageItem();
						messageItem.populate(messagesArray.getJSONObject(m));
						messageList.add(messageItem);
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
	 * Gets the messages in this object.
	 * 
	 * @return an array of type <code>MessageItem[]</code>
	 */
	public MessageItem[] getMessage() {
		// Returns null, not an empty array, when no message list was ever set.
		MessageItem[] returnValue = null;

		if (messageList != null) {
			returnValue = new MessageItem[messageList.size()];
			returnValue = messageList.toArray(returnValue);
		}

		return returnValue;
	}

	/**
	 * Gets the latest message in this object.
	 * 
	 * @return an object of type <code>MessageItem</code>
	 */
	public MessageItem getLatestMessage() {
		MessageItem returnValue = null;

		if (messageList != null) {
			for (MessageItem message : messageList) {
				// The first message seeds the result and later ones replace it only when strictly
				// newer, so on equal dates the earliest in the list wins.
				if (returnValue == null) {
					returnValue = message;
				}
				if (returnValue.date.before(message.date)) {
					returnValue = message;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Gets the latest high id in this object.
	 * 
	 * @return an int
	 */
	public int getLatestHighId() {
		// Starts at 0, so no messages, or only negative ids, both yield 0.
		int returnValue = 0;

		if (messageList != null)
			for (MessageItem message : messageList)
				returnValue = Math.max(returnValue, message.id);

		return returnValue;
	}

	/**
	 * Gets the number of unread messages in this object.
	 * 
	 * @return an object of type <code>int</code>
	 */
	public int getUnreadMessageCount() {
		int returnValue = 0;

		if (messageList != null) {
			for (MessageItem message : messageList) {
				if (!message.read) {
					returnValue++;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Gets the list of id's of unread messages.
	 * 
	 * @return a array of type <code>int[]</code>
	 */
	public int[] getUnreadMessageIds() {
		int[] result;
		ArrayList<Integer> ids = new ArrayList<Integer>();

		if (messageList != null) {
			for (MessageItem message : messageList) {
				if (!message.read) {
					ids.add(new Integer(message.id));
				}
			}
		}

		result = new int[ids.size()];
		Iterator<Integer> iterator = ids.iterator();
		for (int i = 0; i < result.length; i++) {
			result[i] = iterator.next().intValue();
		}

		return result;
	}

	/**
	 * The reversed comparison puts the conversation with the newest message first; a missing
	 * message or date on either side makes them compare equal.
	 */
	@Override
	public int compareTo(ConversationItem another) {
		// test against nulls
		if (getLatestMessage() == null || getLatestMessage().date == null || another.getLatestMessage() == null || another.getLatestMessage().date == null) {
			return 0;
		}
		return (another.getLatestMessage().date.compareTo(getLatestMessage().date));
	}

	/**
	 * Adds a message.
	 * 
	 */
	public void addMessage(ArrayList<MessageItem> messages) {
		// Appended messages are re-sorted by MessageItem's own ordering, so the order of the
		// passed list does not matter.
		if (messageList == null) {
			messageList = new ArrayList<MessageItem>();
		}

		for (int i = 0; i < messages.size(); i++)
			messageList.add(messages.get(i));

		// sort messages
		Collections.sort(messageList);
	}

}
