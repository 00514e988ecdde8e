/*
 * Shows headers and sponsor rows from one list of items, with each item's isHeader choosing its
 * layout. Two view types are declared so that the ListView only passes getView a recycled view of
 * the same kind, which is why the layout is only chosen when convertView is null.
 */
package com.brimelor.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimelor.android.R;
import com.brimelor.android.data.SponsorPartnerItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists sponsors and partners under their header rows: a header shows its title, an item its icon
 * and company.
 */
public class RadiodaysSponsorPartnerAdapter extends ArrayAdapter<SponsorPartnerItem> {

	private final static int TYPE_NORMAL = 0;
	private final static int TYPE_HEADER = 1;
	private final static int TYPE_COUNT = 2;

	public RadiodaysSponsorPartnerAdapter(Context context, int textViewResourceId, ArrayList<SponsorPartnerItem> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public int getItemViewType(int position) {
		// Must match the layout chosen in getView; a header view recycled for a sponsor row would
		// have no txtSponsorName.
		return getItem(position).isHeader ? TYPE_HEADER : TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		// One count for each of TYPE_NORMAL and TYPE_HEADER; every type that getItemViewType
		// returns must be between 0 and this count minus one.
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		SponsorPartnerItem item = getItem(position);
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(item.isHeader ? R.layout.schedule_header_row : R.layout.sponsor_row, null);
		}
		if (item.isHeader) {
			TextView txtScheduleHeader = (TextView) v.findViewById(R.id.txtScheduleHeader);
			txtScheduleHeader.setText(item.title);
		} else {
			TextView txtSponsorName = (TextView) v.findViewById(R.id.txtSponsorName);
			ImageView imgSponsorLogo = (ImageView) v.findViewById(R.id.imgSponsorLogo);
			// Uses the title when company is null.
			txtSponsorName.setText(item.company != null ? item.company : item.title);
			if (item.icon_url != null && !item.icon_url.isEmpty()) {
				Picasso.with(getContext()).load(item.icon_url).into(imgSponsorLogo);
			} else {
				// Clearing the drawable keeps a recycled row from showing the previous sponsor's
				// logo.
				imgSponsorLogo.setImageDrawable(null);
			}
		}
		return v;
	}
}
