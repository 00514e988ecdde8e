package com.brimelor.android;

import android.os.Bundle;

/**
 * The venue map: the web view screen showing the map drawable.
 */
public class RadiodaysMapsActivity extends RadiodaysWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The web view screen reads the drawable from this extra in its onCreate.
        getIntent().putExtra(RESOURCE, R.drawable.venue_map);
        // Calling super first would read the extra before it is put.
        super.onCreate(savedInstanceState);
    }
}
