package com.renvolia.framework.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The buttons of a media notification, in the order they are shown.
 */
public class MediaButtonConfig {

    private final List<MediaButtonItem> buttons = new ArrayList<MediaButtonItem>();

    public MediaButtonConfig(MediaButtonItem... items) {
        buttons.addAll(Arrays.asList(items));
    }

    public List<MediaButtonItem> getButtons() {
        return buttons;
    }
}
