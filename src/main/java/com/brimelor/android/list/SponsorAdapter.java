/*
 * Fills sponsor_row rows with each sponsor's name and with a logo that Picasso loads from the
 * sponsor's image URL.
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
import com.brimelor.android.data.SponsorItem;
import com.squareup.picasso.Picasso;

/**
 * Lists sponsors with their logo and name.
 */
public class SponsorAdapter extends ArrayAdapter<SponsorItem> {

	public SponsorAdapter(Context context, int textViewResourceId, SponsorItem[] items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sponsor_row, null);
		}
		// The sponsor comes from the array the superclass holds; the list positions are the array
		// indices.
		SponsorItem sponsor = getItem(position);
		TextView txtSponsorName = (TextView) v.findViewById(R.id.txtSponsorName);
		ImageView imgSponsorLogo = (ImageView) v.findViewById(R.id.imgSponsorLogo);
		txtSponsorName.setText(sponsor.name);
		// populate leaves "" for a missing attribute.
		if (sponsor.imageUrl != null && !sponsor.imageUrl.isEmpty()) {
			// Picasso loads the image in the background and puts it into the view when it arrives.
			Picasso.with(getContext()).load(sponsor.imageUrl).into(imgSponsorLogo);
		} else {
			// The image is cleared so that a recycled row does not keep the previous sponsor's
			// logo.
			imgSponsorLogo.setImageDrawable(null);
		}
		return v;
	}
}
