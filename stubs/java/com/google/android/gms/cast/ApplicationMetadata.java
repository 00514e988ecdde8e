/*
 * Stand-in for Google Cast (ApplicationMetadata): the receiver application running on the Cast
 * device, handed to onApplicationConnected.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {

    private final String applicationId;
    private final String name;

    /**
     * Public here; Google Cast creates these itself.
     */
    public ApplicationMetadata(String applicationId, String name) {
        this.applicationId = applicationId;
        this.name = name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return name;
    }

}
