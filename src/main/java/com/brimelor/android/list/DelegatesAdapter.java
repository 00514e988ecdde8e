/*
 * Lists delegates under letter headers and backs a fast-scroll index through SectionIndexer.
 * initialiseDataSet maps each first letter to the first item starting with it, then shifts those
 * indexes to list positions that include the headers, so a row's list position and item index
 * differ by the number of headers at or before it. getItemViewType, getView, getItem and setView
 * all convert through sectionIndexer and getSectionForPosition. The index is built by
 * initialiseDataSet, which the constructor calls, from items as they are at that moment.
 */
package com.brimelor.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brimelor.android.ConferenceMainApplication;
import com.brimelor.android.R;
import com.brimelor.android.data.DelegatesItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DelegatesAdapter extends ArrayAdapter<DelegatesItem> implements SectionIndexer { 
	
	private final static String TAG = "DelegatesAdapter";
	
	private final static int TYPE_NORMAL = 0;
	private final static int TYPE_HEADER = 1;
	private final static int TYPE_COUNT = 2;
	
	/**
	 * Letter to the list position of its header, once initialiseDataSet has finished.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Header list position to its letter; a key here marks a header row.
	 */
	private HashMap<Integer, String> sectionIndexer;
	
	/**
	 * Letters in sorted order; empty until the index is built.
	 */
	private String[] sections = new String[0];
	
	private Context context;
	protected ArrayList<DelegatesItem> items;

	private Map<Integer, Integer> sectionToOffset;


	ConferenceMainApplication rdeApp;
	
	
	public DelegatesAdapter(Context context, int textViewResourceId, ArrayList<DelegatesItem> items) {
		
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.context = context;
		this.rdeApp = ConferenceMainApplication.getInstance();
		
		initialiseDataSet();
		
	}
	
	/**
	 * Example: items Alice and Bob map A to 0 and B to 1; after shifting, A stays 0 and B becomes
	 * 2, so the rows are header A, Alice, header B, Bob. Each item's deAccented sortOrder needs at
	 * least one character, and headers land correctly only when items are already ordered by that
	 * letter.
	 */
	protected void initialiseDataSet() {
		
		alphaIndexer = new HashMap<String, Integer>();

		String compareString;
		
		// Walking backwards lets each earlier item overwrite the map, leaving the lowest index for
		// each letter.
		for (int i = items.size() - 1; i >= 0 ; i--) {
			
			compareString = rdeApp.deAccent(items.get(i).sortOrder).substring(0, 1).toUpperCase();
			alphaIndexer.put(compareString, i);
			
		}	

		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
			
		}

		// Natural String order, which is the order the headers appear in.
		Collections.sort(keyList);
		
		sections = new String[keyList.size()];
		keyList.toArray(sections);

		sectionIndexer = new HashMap<Integer, String>();

		// shift each section start by the number of headers placed before it
		for (int i = 0; i < sections.length; i++) {

			alphaIndexer.put(sections[i], alphaIndexer.get(sections[i]) + i);
			sectionIndexer.put(alphaIndexer.get(sections[i]), sections[i]);
			
		}
	}
	
    @Override
    public int getItemViewType(int position) {
        
    	int type = TYPE_NORMAL;

    	if (sectionIndexer.containsKey(position))
    		type = TYPE_HEADER;
        
        return type;
    }
    
    /**
     * Two view types make the ListView pass getView only recycled views of the same layout,
     * header_row or delegate_row.
     */
    @Override
    public int getViewTypeCount() {
    	
        return TYPE_COUNT;
    }
    
    @Override
    public int getCount() {
    	
        // Each section adds one header row.
        return items.size() + sections.length;

    }
 
    
    @Override
    public DelegatesItem getItem(int position) {

        if (getItemViewType(position) == TYPE_NORMAL) {
    
        	// As in setView, the headers at or before the position are taken off it.
        	return items.get(position - getSectionForPosition(position));
        }
 		
        return null;
    }
  
    @Override
    public long getItemId(int position) {
    	
        return 0;
    }
 

    @Override
    public boolean areAllItemsEnabled() {

        return false;
    }
 
 
    @Override
    public boolean isEnabled(int position) {

        return getItemViewType(position) != TYPE_HEADER;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (getItemViewType(position) == TYPE_HEADER) {

			if (convertView == null) {
				
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.header_row, null);
				
			}
			
			setHeaderView(position, convertView);
			
		}
        else {
        	
    		if (convertView == null) {
    			
    			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = vi.inflate(R.layout.delegate_row, null);
    			
    		}
    		
    		setView(position, convertView);
    		
        }
		

		return convertView;
	}
	
	public void setHeaderView(int position, View v) {
		
		TextView txtSectionTitle = (TextView) v.findViewById(R.id.txtSectionTitle);
		txtSectionTitle.setText(sectionIndexer.get(position));

	}
	
	public void setView(int position, View v) {

		int section = getSectionForPosition(position);
		
		// Subtracting the number of headers at or before the position turns it into an item index.
		// In the example, Bob at 3 follows two headers, which gives item 1.
		int itemIndex = position - section;
		
		if (items != null && itemIndex < items.size()) {

			LinearLayout lytDelegateWithBackground = (LinearLayout) v.findViewById(R.id.lytDelegateWithBackground);
			TextView txtDelegateName = (TextView) v.findViewById(R.id.txtDelegateName);
			TextView txtDelegateInfo = (TextView) v.findViewById(R.id.txtDelegateInfo);
			ImageView imgDelegateSelected = (ImageView) v.findViewById(R.id.imgDelegateSelected);
			
			if (txtDelegateName != null && items.get(itemIndex).name != null) {
				txtDelegateName.setText(items.get(itemIndex).name);
			}

			if (txtDelegateInfo != null) {
				
				// A missing company hides the line with GONE so the row closes up.
				if (items.get(itemIndex).company != null) {
					txtDelegateInfo.setText(items.get(itemIndex).company);
					txtDelegateInfo.setVisibility(View.VISIBLE);
				}
				else {
					txtDelegateInfo.setVisibility(View.GONE);
				}
				
			}
			
			if (imgDelegateSelected != null) {
				
				if (items.get(itemIndex).selected)
					imgDelegateSelected.setSelected(true);
				else
					imgDelegateSelected.setSelected(false);
				
			}
			
			if (lytDelegateWithBackground != null) {
				
				if (items.get(itemIndex).selected)
					lytDelegateWithBackground.setBackgroundResource(R.drawable.layout_rounded_corner_selected);
				else
					lytDelegateWithBackground.setBackgroundResource(R.drawable.layout_rounded_corner);
				
			}
		}
		
	}
 
    /**
     * Inside getSectionForPosition section is always below sections.length; the fallback past the
     * end returns the last item index.
     */
    public int getPositionForSection(int section) {
    	
    	if (section >= sections.length)
    		return items.size() - 1;
    	
        return alphaIndexer.get(sections[section]);
        
    }
    
    /**
     * Looks a letter up directly; -1 means no item starts with it.
     */
    public int getPositionForSection(String section) {

    	Integer value = alphaIndexer.get(section);

    	if (value != null)
    		return value;
    	else 
    		return -1;
    	
    }
    
    /**
     * Returns the first section whose header lies after pos, or the section count when none does;
     * for an item row that is the number of headers at or before it. In the example, pos 1 stops
     * at section 1 since B's header is at 2, and pos 3 runs past both to return 2.
     */
    public int getSectionForPosition(int pos) {

    	int prevSection = 0;
    	
        for (int i = 0; i < sections.length; i++) {

            if (getPositionForSection(i) > pos && prevSection <= pos)
                return i;
            
            prevSection = i + 1;
            
        }
        
        return prevSection;
        
    }
    
 
    @Override
    public Object[] getSections() {
    	
        // The sorted letters a fast-scroll index displays.
        return sections;
        
    }
    
	
    /**
     * Takes an item index, not a list position, so headers are not subtracted; returns null when
     * position is past the end.
     */
    public DelegatesItem getItemAtPosition(int position) {
    	
    	DelegatesItem item = null;
    	
    	if (items != null && items.size() > position) 
    	{
    		item = items.get(position);
    	}
    	
    	return item;
    	
    }
    
	/**
	 * Linear scan returning the first item with this id, or null.
	 */
	public DelegatesItem getItemById(int delegateId) {
		
		DelegatesItem item = null;
		
		if (items != null) 
		{
			for (DelegatesItem delegate : items) 
			{
				if (delegate.id == delegateId) 
				{
					item = delegate;
					break;
				}
			}
		}
		
		return item;
	}

}
