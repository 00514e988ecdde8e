/*
 * Shows conversation summaries in a list, one message_row per conversation: the other
 * participants' names, the latest message body and time, and an unread marker. refresh swaps in
 * new data by editing the same list the adapter was built with and then notifying the view.
 * getView reuses a recycled row and fills it through setView.
 */
package com.brimelor.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brimelor.android.ConferenceMainApplication;
import com.brimelor.android.R;
import com.brimelor.android.data.ConversationOverviewItem;

import java.util.ArrayList;

public class ConversationAdapter extends ArrayAdapter<ConversationOverviewItem> {
	
	ArrayList<ConversationOverviewItem> items;
	ConferenceMainApplication rdeApp;

	public ConversationAdapter(Context context,
			int textViewResourceId, ArrayList<ConversationOverviewItem> items) {
		
		super(context, textViewResourceId, items);

		this.items = items;
		this.rdeApp = ConferenceMainApplication.getInstance();
	}
	
	/**
	 * newItems must not be this same list, since clear() would empty it before addAll copies from
	 * it.
	 */
	public void refresh(ArrayList<ConversationOverviewItem> newItems) {
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.message_row, null);
		}
		setView(position, v);
		return v;
	}
	
	public void setView(int position, View v) {
		
		// Rows past the end of the list are left untouched.
		if (items != null && position < items.size()) {

			TextView txtMessageName = (TextView) v.findViewById(R.id.txtMessageName);
			TextView txtMessageMsg = (TextView) v.findViewById(R.id.txtMessageMsg);
			TextView txtTime = (TextView) v.findViewById(R.id.txtMessageTime);
			TextView txtNewMessageCount = (TextView) v.findViewById(R.id.txtNewMessageCount);
	
			if (txtMessageName != null && items.get(position).delegateIds != null) {
				
				ArrayList<Integer> delegateIds = new ArrayList<Integer>();
				// The signed-in user's own id and ids whose name can't be found are taken out, so
				// only the other participants are named.
				int selfId = rdeApp.settings.getInt("account_id");
				
				for (int i = 0; i < items.get(position).delegateIds.length; i++)
					if (items.get(position).delegateIds[i] != selfId && rdeApp.getDelegateNameById(items.get(position).delegateIds[i]) != null)
						delegateIds.add(items.get(position).delegateIds[i]);
				
				String userNames = "";
				
				// With two names the first is followed by " & ", giving "A & B"; with one, size -
				// 2 is -1, so no separator is added.
				for (int i = 0; i < delegateIds.size(); i++) {
					
					if (rdeApp.getDelegateNameById(delegateIds.get(i)) != null) {
						
						userNames += rdeApp.getDelegateNameById(delegateIds.get(i));
						// Joins names as "A, B & C": the second-last name is followed by " & ",
						// and earlier ones by ", ".
						if (i == delegateIds.size() - 2)
							userNames += " & ";
						else if (i < delegateIds.size() - 2)
							userNames += ", ";

					}
					
				}
				
				txtMessageName.setText(userNames);
			}
	
			// When the body is null the text is left as it was, which on a recycled row is the
			// previous conversation's.
			if (txtMessageMsg != null && items.get(position).latestMessageBody != null) {
				txtMessageMsg.setText(items.get(position).latestMessageBody);
			}
			
			if (txtTime != null && items.get(position).getLatestMessageTime() != null) {
				txtTime.setText(items.get(position).getLatestMessageTime());
			}
			
			// Only visibility changes here; INVISIBLE keeps the marker's space so the row layout
			// does not shift.
			if (txtNewMessageCount != null) {
				if (items.get(position).totalUnread > 0)
					txtNewMessageCount.setVisibility(View.VISIBLE);
				else
					txtNewMessageCount.setVisibility(View.INVISIBLE);
			}
		}
	}
}
