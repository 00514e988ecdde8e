/*
 * Stand-in for Google Play services (WebImage): an image given by its URL.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        // This keeps any URL, while the library rejects a null or empty one.
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }

}
