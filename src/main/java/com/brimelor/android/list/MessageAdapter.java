/*
 * Binds one conversation's messages to bubble rows. The adapter keeps its own reference to the
 * list given to the constructor, the same list ArrayAdapter holds, so refresh changes that list in
 * place and getView reads it directly. A message counts as the delegate's own when its senderId
 * equals the userId fixed at construction.
 */
package com.brimelor.android.list;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimelor.android.ConferenceMainApplication;
import com.brimelor.android.R;
import com.brimelor.android.data.MessageItem;

import java.util.ArrayList;

/**
 * Lists the messages of one conversation: the signed-in delegate's own messages on the right,
 * the others on the left under their sender's name.
 */
public class MessageAdapter extends ArrayAdapter<MessageItem> {

	private ArrayList<MessageItem> items;
	private int userId;
	private ConferenceMainApplication rdeApp;

	public MessageAdapter(Context context, int textViewResourceId, ArrayList<MessageItem> items, int userId) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.userId = userId;
		this.rdeApp = ConferenceMainApplication.getInstance();
	}

	/**
	 * Shows the new list. The callers often pass the very list the adapter already holds, which
	 * then only needs redrawing.
	 */
	public void refresh(ArrayList<MessageItem> newItems) {
		// Compared by reference: if newItems were the held list, clear would empty it before
		// addAll copied it, leaving zero messages.
		if (newItems != items) {
			items.clear();
			items.addAll(newItems);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.message_bubble_row, null);
		}
		MessageItem message = items.get(position);
		// For example, with userId 42 a message with senderId 42 gets the right-aligned own bubble
		// and no name.
		boolean own = message.senderId == userId;

		LinearLayout lytMessageBubble = (LinearLayout) v.findViewById(R.id.lytMessageBubble);
		TextView txtReceiveName = (TextView) v.findViewById(R.id.txtReceiveName);
		TextView txtMessageBody = (TextView) v.findViewById(R.id.txtMessageBody);
		TextView txtMessageBubbleTime = (TextView) v.findViewById(R.id.txtMessageBubbleTime);

		((LinearLayout) v).setGravity(own ? Gravity.END : Gravity.START);
		lytMessageBubble.setBackgroundResource(own ? R.color.message_bubble_own : R.color.message_bubble_other);

		// Only other senders' names are looked up; when no name is found, the name line is hidden
		// instead of left blank.
		String name = own ? null : rdeApp.getDelegateNameById(message.senderId);
		txtReceiveName.setText(name != null ? name : "");
		txtReceiveName.setVisibility(name != null ? View.VISIBLE : View.GONE);
		txtMessageBody.setText(message.body != null ? message.body : "");
		txtMessageBubbleTime.setText(message.date != null ? message.getTime() : "");
		return v;
	}
}
