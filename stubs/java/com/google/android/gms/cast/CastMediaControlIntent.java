/*
 * Stand-in for Google Cast (CastMediaControlIntent): the media route control category of Cast
 * receivers, one per receiver application id.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    /** Receiver application used when the app names none of its own. */
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "DEFAULT_MEDIA_RECEIVER";

    /** Category declared by Cast device routes; a route with it can run any receiver application. */
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {}

    public static String categoryForCast(String applicationId) {
        // A null id gives a category ending in "/null" here, while the Cast library throws
        // IllegalArgumentException.
        return CATEGORY_CAST + "/" + applicationId;
    }

}
