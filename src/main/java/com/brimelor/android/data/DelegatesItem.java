/*
 * Holds one delegate read from a JSON object by populate, where each field is set only if its key
 * exists and otherwise keeps its default. toString yields the lowercased sortOrder, or an empty
 * string when none was read, so anything that sorts or filters by string form goes by that key.
 * Nothing in this class sets selected.
 */
package com.brimelor.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class that provides Delegates items
 * 
 * 
 */
public class DelegatesItem {
	private static final String TAG = "DelegatesItem";

	private static final String ID_TAG = "id";
	private static final String NAME_TAG = "name";
	private static final String COMPANY_TAG = "company";
	private static final String COUNTRY_TAG = "country";
	private static final String SORT_TAG = "sortOrder";

	public int id = -1;
	public String name = null;
	public String company = null;
	public String country = null;
	public String sortOrder = null;
	public boolean selected = false;

	/**
	 * Populates object from JSON item
	 * 
	 * @param item the JSON object to read
	 * 
	 */
	public void populate(JSONObject item) {
		try {
			// populate all variables
			if (item.has(ID_TAG))
				id = (Integer) item.get(ID_TAG);
			if (item.has(NAME_TAG))
				name = (String) item.get(NAME_TAG);
			// org.json represents JSON null as JSONObject.NULL, whose string form is "null", so
			// such values leave company and country null instead of failing the String cast.
			if (item.has(COMPANY_TAG) && (item.get(COMPANY_TAG) != null) && !item.get(COMPANY_TAG).toString().equals("null"))
				company = (String) item.get(COMPANY_TAG);
			if (item.has(COUNTRY_TAG) && (item.get(COUNTRY_TAG) != null) && !item.get(COUNTRY_TAG).toString().equals("null"))
				country = (String) item.get(COUNTRY_TAG);
			if (item.has(SORT_TAG))
				sortOrder = (String) item.get(SORT_TAG);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	@Override
	public String toString() {
		if (sortOrder == null)
			return "";
		else
			return sortOrder.toLowerCase();
	}

}
