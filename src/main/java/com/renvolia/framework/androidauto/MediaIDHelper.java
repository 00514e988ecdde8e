package com.renvolia.framework.androidauto;

/**
 * Media IDs that carry where an item sits in the browsing tree: the category path, then
 * LEAF_SEPARATOR and the track's own ID, for example "News|42".
 */
public class MediaIDHelper {

    public static final char CATEGORY_SEPARATOR = '/';
    public static final char LEAF_SEPARATOR = '|';

    /**
     * @param categories the categories from the root down to the track's parent
     */
    public static String createTrackMediaID(String... categories) {
        // No categories gives an empty ID.
        if (categories.length == 0) {
            return "";
        }
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < categories.length - 1; i++) {
            if (i > 0) {
                id.append(CATEGORY_SEPARATOR);
            }
            id.append(categories[i]);
        }
        // With a single argument it is returned as it stands, with no separator. ("Music", "Rock",
        // "7") gives "Music/Rock|7".
        if (categories.length > 1) {
            id.append(LEAF_SEPARATOR);
        }
        id.append(categories[categories.length - 1]);
        return id.toString();
    }
}
