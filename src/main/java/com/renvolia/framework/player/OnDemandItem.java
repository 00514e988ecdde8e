package com.renvolia.framework.player;

import java.io.Serializable;

/**
 * One on-demand track: its id, texts, image and its URLs (hqUrl on WiFi or LAN, lqUrl otherwise).
 */
public class OnDemandItem implements Serializable {

    /**
     * May be null: the binder then uses hqUrl as the key of the stored position.
     */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String hqUrl;
    public String lqUrl;
    public String mimeType;
}
