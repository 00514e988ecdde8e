/*
 * Parses a JSON array of social items from a stream with Gson into socialItems, then notifies
 * observers with either that list or the JsonSyntaxException. Cached data comes back in through
 * onCachedResult, and getResultForCache hands socialItems to the cache. The display list changes
 * in this class only when updateItems copies socialItems into it. updateItems therefore needs
 * parseData or onCachedResult to have set socialItems first, because addAll throws on null.
 */
package com.brimelor.android.data;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.JSONFeed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A class for parsing the social feed json
 * 
 */
public class ATSocialFeed extends JSONFeed<ArrayList<ATSocialItem>> {

	private Gson gson;

	public ArrayList<ATSocialItem> socialItems;
	/**
	 * Kept apart from socialItems so the list returned by getItems holds its contents until
	 * updateItems runs.
	 */
	public ArrayList<ATSocialItem> socialItemsDisplay = new ArrayList<>();

	@Override
	public void parseData(InputStream in) {

		gson = new Gson();
		try {
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
			TypeToken<ArrayList<ATSocialItem>> token = new TypeToken<ArrayList<ATSocialItem>>() {
			};
			socialItems = gson.fromJson(streamReader, token.getType());
		} catch (JsonSyntaxException jse) {
			Crashlytics.log("Class: " + getClass().getSimpleName() + "\nURL: " + url);
			Log.d("JsonSyntaxException: " + jse.getMessage());
			Crashlytics.logException(jse);
			setChanged();
			notifyObservers(jse);
			return;
		}
		gson = null;
		setChanged();
		notifyObservers(socialItems);
	}

	@Override
	protected void onCachedResult(ArrayList<ATSocialItem> data) {
		socialItems = data;
		setChanged();
		notifyObservers(socialItems);
	}

	@Override
	protected ArrayList<ATSocialItem> getResultForCache() {
		return socialItems;
	}

	public void updateItems() {
		// Clearing and refilling keeps the same list instance, so holders of getItems see the new
		// items.
		socialItemsDisplay.clear();
		socialItemsDisplay.addAll(socialItems);
	}
	public ArrayList<ATSocialItem> getItems() {
		return socialItemsDisplay;
	}
	
}
