package com.renvolia.framework.player;

/**
 * A button of the media notification. The action is the suffix (for example ".action.NEXT") that
 * the notification puts after the service's package name in the intent sent to the service.
 */
public class MediaButtonItem {

    private final String name;
    private final int imageResourceId;
    private final String action;

    public MediaButtonItem(String name, int imageResourceId, String action) {
        this.name = name;
        this.imageResourceId = imageResourceId;
        // Not checked: it is put straight after the package name, so it needs its leading dot.
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getAction() {
        return action;
    }
}
