/*
 * Adapts an array of programme items to list rows of two kinds. getItemViewType picks a header or
 * a normal row from each item's header flag, and getView inflates the matching layout and fills
 * it. The static setView fills a normal row from an item and is also called by
 * SpeakerProgrammeListAdapter for rows of the same layout.
 */
package com.brimelor.android.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brimelor.android.R;
import com.brimelor.android.data.ProgrammeItem;

/**
 * Lists programme items in the given order: header items show their time slot, the others their
 * title, time, location and whether they are in the planner.
 */
public class ScheduleListAdapter extends ArrayAdapter<ProgrammeItem> {

	/**
	 * View type ids given to the list; they stay within 0 to TYPE_COUNT - 1 so that the list hands
	 * each row back only to a position of the same type.
	 */
	private final static int TYPE_NORMAL = 0;
	private final static int TYPE_HEADER = 1;
	private final static int TYPE_COUNT = 2;

	/**
	 * List positions map one to one onto this array, so getItemViewType and getView index it
	 * directly.
	 */
	private ProgrammeItem[] items;

	public ScheduleListAdapter(Context context, int textViewResourceId, ProgrammeItem[] items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public int getItemViewType(int position) {
		return items[position].header ? TYPE_HEADER : TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because getViewTypeCount reports two types, a recycled convertView already has the
		// layout that matches this item's header flag.
		View v = convertView;
		ProgrammeItem item = items[position];
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(item.header ? R.layout.schedule_header_row : R.layout.schedule_row, null);
		}
		if (item.header) {
			TextView txtScheduleHeader = (TextView) v.findViewById(R.id.txtScheduleHeader);
			// The slot's sort time, e.g. "9.30", is shown as "9:30".
			txtScheduleHeader.setText(item.sort.replace(".", ":"));
		} else {
			// A normal row gets every field from setView, so no text from a previously shown item
			// stays behind.
			setView(item, v);
		}
		return v;
	}

	public static void setView(ProgrammeItem item, View v) {
		TextView txtScheduleTitle = (TextView) v.findViewById(R.id.txtScheduleTitle);
		TextView txtScheduleTime = (TextView) v.findViewById(R.id.txtScheduleTime);
		TextView txtScheduleLocation = (TextView) v.findViewById(R.id.txtScheduleLocation);
		View txtScheduleInPlanner = v.findViewById(R.id.txtScheduleInPlanner);
		View viewScheduleColour = v.findViewById(R.id.viewScheduleColour);

		// A null field becomes "" so the text of a recycled row is replaced.
		txtScheduleTitle.setText(item.title != null ? item.title : "");
		txtScheduleTime.setText(item.time != null ? item.time : "");
		txtScheduleLocation.setText(item.location != null ? item.location : "");
		// A missing location collapses with GONE, but the planner marker uses INVISIBLE and keeps
		// its space so the rows stay aligned.
		txtScheduleLocation.setVisibility(item.location != null ? View.VISIBLE : View.GONE);
		txtScheduleInPlanner.setVisibility(item.inPlanner ? View.VISIBLE : View.INVISIBLE);

		// The colour stays transparent when there is no colour data, or when the hex code does not
		// parse; a bad hex code does not fall back to the float array.
		int colour = Color.TRANSPARENT;
		if (item.backgroundColorHexCode != null) {
			try {
				colour = Color.parseColor(item.backgroundColorHexCode);
			} catch (IllegalArgumentException e) {
			}
		} else if (item.backgroundColor != null && item.backgroundColor.length >= 3) {
			// Float components from 0 to 1, with an optional alpha last.
			float alpha = item.backgroundColor.length > 3 ? item.backgroundColor[3] : 1f;
			// Each component is multiplied by 255 and truncated, e.g. {1, 0.5, 0} gives alpha 255,
			// red 255, green 127 (from 127.5) and blue 0.
			colour = Color.argb((int) (alpha * 255), (int) (item.backgroundColor[0] * 255),
					(int) (item.backgroundColor[1] * 255), (int) (item.backgroundColor[2] * 255));
		}
		// The colour is set even when it is transparent, so a recycled row drops the previous
		// item's colour.
		viewScheduleColour.setBackgroundColor(colour);
	}
}
