package com.brimelor.android.list;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.brimelor.android.DelegatesFilter;
import com.brimelor.android.data.DelegatesItem;

import java.util.ArrayList;

/**
 * The delegates list with letter headers, filtered by name or company through getFilter(). While a
 * filter text is set, the matching delegates are shown as a plain list without headers, so list
 * positions are item indexes.
 */
public class RadiodaysDelegatesListAdapter extends DelegatesListAdapter implements Filterable {

	private DelegatesFilter filter;
	private boolean filtered = false;

	public RadiodaysDelegatesListAdapter(Context context, int textViewResourceId, ArrayList<DelegatesItem> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public Filter getFilter() {
		// Built once; the copy is taken at the first getFilter, and delegates added later are not
		// searched.
		if (filter == null) {
			filter = new DelegatesFilter() {
				{
					// A copy, since the adapter's own list is refilled with each result.
					delegates = new ArrayList<DelegatesItem>(items);
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					super.publishResults(constraint, results);
					// A null or empty text brings the lettered headers back.
					filtered = constraint != null && constraint.length() > 0;
					// The adapter's list now holds just the matches, or every delegate for an
					// empty text.
					items.clear();
					items.addAll(filteredDelegates);
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	@Override
	public int getItemViewType(int position) {
		// 0 is the base class's view type of a delegate row.
		return filtered ? 0 : super.getItemViewType(position);
	}

	@Override
	public int getCount() {
		// Counts only the matches, with no header rows.
		return filtered ? items.size() : super.getCount();
	}

	@Override
	public int getSectionForPosition(int pos) {
		// All matches fall under one section while filtered.
		return filtered ? 0 : super.getSectionForPosition(pos);
	}

	@Override
	public int getPositionForSection(String section) {
		// -1 means the section has no position in the filtered list.
		return filtered ? -1 : super.getPositionForSection(section);
	}
}
