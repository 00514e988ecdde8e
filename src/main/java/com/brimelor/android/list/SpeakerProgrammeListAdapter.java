/*
 * Shows the programme items a speaker appears in, using schedule_row rows. Each row is filled by
 * ScheduleListAdapter.setView, and then its time text is overwritten with the day written before
 * the time.
 */
package com.brimelor.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brimelor.android.R;
import com.brimelor.android.data.ProgrammeItem;

/**
 * Lists the programme items a speaker appears in, each with its day and time.
 */
public class SpeakerProgrammeListAdapter extends ArrayAdapter<ProgrammeItem> {

	public SpeakerProgrammeListAdapter(Context context, int textViewResourceId, ProgrammeItem[] items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.schedule_row, null);
		}
		// The item comes from the array the superclass holds.
		ProgrammeItem item = getItem(position);
		ScheduleListAdapter.setView(item, v);
		TextView txtScheduleTime = (TextView) v.findViewById(R.id.txtScheduleTime);
		String day = item.day != null ? item.day : "";
		// For example, day "Friday" and time "10:00" give "Friday 10:00". Without a time only the
		// day is shown, and without a day the text is " 10:00".
		txtScheduleTime.setText(item.time != null ? day + " " + item.time : day);
		return v;
	}
}
