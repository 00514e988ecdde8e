/*
 * Shows a list of strings, one per row in the az_row layout, reusing recycled rows and writing the
 * string into their txtLetter view.
 */
package com.brimelor.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brimelor.android.R;

import java.util.ArrayList;

public class AZItemAdapter extends ArrayAdapter<String> {
	
	private ArrayList<String> sortAZ;

	public AZItemAdapter(Context context, int textViewResourceId,
			ArrayList<String> items) {
		super(context, textViewResourceId, items);
		
		this.sortAZ = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.az_row, null);
		}
		setView(position, v);
		return v;
	}
	
	
	/**
	 * position must be below the list's size, as get throws otherwise; a recycled row simply has
	 * its text overwritten.
	 */
	public void setView(int position, View v) {
		TextView txtLetter = (TextView) v.findViewById(R.id.txtLetter);
		txtLetter.setText(sortAZ.get(position));
	}
}
