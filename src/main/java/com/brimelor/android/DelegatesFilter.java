package com.brimelor.android;

import android.widget.Filter;

import com.brimelor.android.data.DelegatesItem;

import java.util.ArrayList;

/**
 * Matches delegates by name or company; the delegates list must be set before filtering, or size()
 * and the loop throw.
 */
public class DelegatesFilter extends Filter {
	
	protected ArrayList<DelegatesItem> delegates;
	private String currentConstraint = "";
	protected ArrayList<DelegatesItem> filteredDelegates;

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// Stored before the empty check so getCurrentConstraint() reads "" after an empty or null
		// filter, not the previous text.
		currentConstraint = constraint == null ? "" : constraint.toString();
		FilterResults results = new FilterResults();
		
		// if constraint is empty return the original names
	    if(constraint == null || constraint.length() == 0) {
	        // The unfiltered list itself is returned, not a copy, so later changes to it show in
	        // the results.
	        results.values = delegates;
	        results.count = delegates.size();
	        return results;
	    }
	    
	    // compare each delegates item's name and company with the filter
	    final ArrayList<DelegatesItem> filtered = new ArrayList<DelegatesItem>();
	    for (final DelegatesItem d : delegates) {
	    	
	    	final String name = d.name;
	    	final String company = d.company;
	    	
	    	// compare case insensitive
	    	final String lName = name == null ? "" : name.toLowerCase();
	    	final String lCompany = company == null ? "" : company.toLowerCase();
	    	
	        // A null name or company counts as "", which contains only the empty string, so such
	        // items match on the other field alone.
	        if (lName.contains(currentConstraint.toLowerCase()) || lCompany.contains(currentConstraint.toLowerCase()))
	        	filtered.add(d);
	    }

	    results.values = filtered;
	    results.count = filtered.size();
	    
	    return results;
	}
	
	
	
	/**
	 * Get the current constraint for the filter.
	 * Note: This is used to sort the list for display, it must be set by calling performFiltering()
	 * 
	 * @return The current filter constraint
	 */
	public String getCurrentConstraint() {
		return currentConstraint;
	}
	
	
	/**
	 * Get the last filtered delegates received from results publication.
	 * It could be null if no valid filter operation has been performed
	 * @return List of filtered delegates as results are published
	 */
	public ArrayList<DelegatesItem> getLastFilteredDelegates() {
		// Stays null until publishResults has run once.
		return filteredDelegates;
	}
	

	/*
	 * Copy the filtered delegates
	 * (non-Javadoc)
	 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
	 */
    @SuppressWarnings("unchecked")
	@Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
    	// get the filtered delegates for later use
    	filteredDelegates = (ArrayList<DelegatesItem>)results.values;
    }

}
