/*
 * Shows the same letter-headed delegate list as DelegatesAdapter, but builds the index directly in
 * the constructor from the raw sortOrder, groups characters outside A-Z under "#", and reads
 * counts and items through ArrayAdapter's own methods. Positions include header rows, so every
 * lookup subtracts the headers at or before a row through getSectionForPosition. The index is
 * computed once, so later changes to items leave sections and positions as they were.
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

public class DelegatesListAdapter extends ArrayAdapter<DelegatesItem> implements SectionIndexer {

	private final static String TAG = "DelegatesListAdapter";
	
	private final static int TYPE_NORMAL = 0;
	private final static int TYPE_HEADER = 1;
	private final static int TYPE_COUNT = 2;
	

	/**
	 * Letter to the list position of its header, after the shift below.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Header position to letter; membership decides the row type.
	 */
	private HashMap<Integer, String> sectionIndexer;
	private String[] sections = new String[0];
	
	protected ArrayList<DelegatesItem> items;

	private Map<Integer, Integer> sectionToOffset;


	ConferenceMainApplication rdeApp;
	
	
	public DelegatesListAdapter(Context context, int textViewResourceId, ArrayList<DelegatesItem> items) {
		
		super(context, textViewResourceId, items);

		this.items = items;
		this.rdeApp = ConferenceMainApplication.getInstance();

        this.alphaIndexer = new HashMap<String, Integer>();

        String compareString;

        // The backward walk leaves the first index for each letter, as each earlier item
        // overwrites later ones.
        for (int i = items.size() - 1; i >= 0 ; i--) {

            // Each sortOrder must be non-empty; the letter is taken without removing accents.
            compareString = items.get(i).sortOrder.substring(0, 1).toUpperCase();

            // anything outside A-Z is grouped under "#"
            if (compareString.charAt(0) > 'Z' || compareString.charAt(0) < 'A')
                compareString = "#";

            // A digit falls below 'A' and an accented capital such as É lies above 'Z', so both go
            // to "#".
            alphaIndexer.put(compareString, i);

        }

        Set<String> keys = alphaIndexer.keySet();
        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();

        while (it.hasNext()) {
            String key = it.next();
            keyList.add(key);

        }

        // '#' sorts before every capital letter, so the "#" header comes first and its items must
        // come first in the list for positions to match.
        Collections.sort(keyList);

        sections = new String[keyList.size()];
        keyList.toArray(sections);

        sectionIndexer = new HashMap<Integer, String>();

        // Example: items "1x", Ann, Bo give # at 0, A at 1 and B at 2, shifted to 0, 2 and 4, so
        // the list has six rows.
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

    @Override
    public int getViewTypeCount() {

        // Two view types keep header and item layouts in separate recycle pools.
        return TYPE_COUNT;
    }

	@Override
	public int getCount() {

        // An empty adapter shows no headers even if sections still holds letters from
        // construction.
        if (super.getCount() != 0)
            return super.getCount() + sections.length;
        else
            return 0;

	}

    @Override
    public DelegatesItem getItem(int position) {

        if (getItemViewType(position) == TYPE_NORMAL) {

            // As in setView, the headers at or before the position are taken off it.
            return super.getItem(position - getSectionForPosition(position));
        }

        return null;
    }

    @Override
    public boolean isEnabled(int position) {

        // Header rows cannot be clicked or selected.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Header rows use header_row and only get their letter set; item rows use delegate_row and
        // go through setView.
        if (getItemViewType(position) == TYPE_HEADER) {

            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.header_row, null);

            }

            setHeaderView(position, convertView);

        }
        else {

            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		
		// With the example, row 5 follows three headers and maps to item 2, Bo.
		int itemIndex = position - section;
		
		if (items != null && itemIndex < items.size()) {
			
			LinearLayout lytDelegateWithBackground = (LinearLayout) v.findViewById(R.id.lytDelegateWithBackground);
			TextView txtDelegateName = (TextView) v.findViewById(R.id.txtDelegateName);
			TextView txtDelegateInfo = (TextView) v.findViewById(R.id.txtDelegateInfo);
			ImageView imgDelegateSelected = (ImageView) v.findViewById(R.id.imgDelegateSelected);

			if (txtDelegateName != null && items.get(itemIndex).name != null) {
				txtDelegateName.setText(items.get(itemIndex).name);
			}

			// A null company clears the text a reused view may still have.
			if (txtDelegateInfo != null) {
				txtDelegateInfo.setText(items.get(itemIndex).company);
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
     * section must be below sections.length; unlike DelegatesAdapter there is no fallback past the
     * end.
     */
    public int getPositionForSection(int section) {
 
        return alphaIndexer.get(sections[section]);
    }
 
    /**
     * -1 when no section has this letter.
     */
    public int getPositionForSection(String section) {

    	Integer value = alphaIndexer.get(section);

    	if (value != null)
    		return value;
    	else 
    		return -1;
    	
    }
    
    public int getSectionForPosition(int pos) {

    	int prevSection = 0;
    	
        // Row 3 in the example stops at section 2, whose header at 4 is past it, giving item index
        // 1, Ann.
        for (int i = 0; i < sections.length; i++) {

            if (getPositionForSection(i) > pos && prevSection <= pos)
                return i;
            
            // As in DelegatesAdapter, a position after the last header gives the section count.
            prevSection = i + 1;
            
        }
        
        return prevSection;
        
    }
 
    @Override
    public Object[] getSections() {
        return sections;
    }
	
	
    /**
     * Item index, not list position; null past the end.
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
	 * First item with this id, or null.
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
