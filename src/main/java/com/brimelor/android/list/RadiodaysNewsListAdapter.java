/*
 * Binds news items to recycled news_row views. Every field, and the visibility of the description
 * and icon, is reset on each call, since a recycled row may have shown a different item before.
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
import com.brimelor.android.data.NewsItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists news items with their thumbnail, title and description.
 */
public class RadiodaysNewsListAdapter extends ArrayAdapter<NewsItem> {

	public RadiodaysNewsListAdapter(Context context, ArrayList<NewsItem> items) {
		super(context, R.layout.news_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.news_row, null);
		}
		NewsItem item = getItem(position);
		TextView txtNewsTitle = (TextView) v.findViewById(R.id.txtNewsTitle);
		TextView txtNewsDescription = (TextView) v.findViewById(R.id.txtNewsDescription);
		ImageView imgNewsIcon = (ImageView) v.findViewById(R.id.imgNewsIcon);
		txtNewsTitle.setText(item.title != null ? item.title : "");
		txtNewsDescription.setText(item.description != null ? item.description : "");
		// A null description hides its line; an empty string still shows an empty line.
		txtNewsDescription.setVisibility(item.description != null ? View.VISIBLE : View.GONE);
		// Picasso gets only a non-null, non-empty url, and both of those cases hide the icon;
		// VISIBLE is set again because a recycled row may have had its icon hidden.
		if (item.icon_url != null && !item.icon_url.isEmpty()) {
			Picasso.with(getContext()).load(item.icon_url).into(imgNewsIcon);
			imgNewsIcon.setVisibility(View.VISIBLE);
		} else {
			imgNewsIcon.setVisibility(View.GONE);
		}
		return v;
	}
}
