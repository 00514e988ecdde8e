package com.renvolia.framework.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The buttons of a media notification, in the order they are shown. The compact (collapsed) view
 * shows the first three.
 */
public class MediaButtonConfig {

    /**
     * Two buttons give indexes {0, 1}; five give {0, 1, 2}; none gives an empty array.
     */
    private static final int COMPACT_VIEW_BUTTONS = 3;

    private final List<MediaButtonItem> buttons = new ArrayList<MediaButtonItem>();

    public MediaButtonConfig(MediaButtonItem... items) {
        // The buttons keep the order they were given in.
        buttons.addAll(Arrays.asList(items));
    }

    public List<MediaButtonItem> getButtons() {
        // The list itself, not a copy, so changes to it show in getCompactViewButtonIndexes.
        return buttons;
    }

    /** The indexes of the buttons shown in the compact view. */
    public int[] getCompactViewButtonIndexes() {
        int[] indexes = new int[Math.min(COMPACT_VIEW_BUTTONS, buttons.size())];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }
}
