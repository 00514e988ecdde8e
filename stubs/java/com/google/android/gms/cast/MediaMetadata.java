/*
 * Stand-in for Google Cast (MediaMetadata): string fields and images describing a cast item.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {

    public static final int MEDIA_TYPE_GENERIC = 0;

    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";

    private final Map<String, String> strings = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    /**
     * @param mediaType The kind of media; only generic media is cast, so it does not change anything
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        // This stores any key, while the library throws on a null, empty or non-string key.
        strings.put(key, value);
    }

    /** @return The value stored under key, or null if there is none */
    public String getString(String key) {
        return strings.get(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }

}
