/*
 * Builds android.media metadata records and wraps them as playable MediaBrowser items, running
 * each item's media ID through MediaIDHelper.createTrackMediaID together with the data feed name.
 * The item builders copy the incoming metadata with a Builder and change only the media ID, so the
 * caller's metadata object is left as it was. squareBitmap pads a rectangular image onto a white
 * square. The three factory methods assemble metadata from separate fields and differ only in
 * whether they set the album and the display icon.
 */
package com.renvolia.framework.androidauto;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * General helper class.
 * <p>
 * Contains methods for converting from Meta Data to a {@link MediaBrowser.MediaItem}
 */
public class MetaDataHelper {

    public static String MUSIC_TYPE_LIVE = "LIVE";
    public static String MUSIC_TYPE_OD = "OD";

    /**
     * Returns null, not an empty list, when the map is null. Map keys are ignored: each ID comes
     * from the metadata itself. Item order follows HashMap iteration, so it need not match
     * insertion order.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<MediaBrowser.MediaItem> createPlayableItemsList(HashMap<String, MediaMetadata> tracks, String dataFeedName) {
        if (tracks == null)
            return null;
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        for (Map.Entry<String, MediaMetadata> entry : tracks.entrySet()) {
            MediaMetadata mediaMetadata = entry.getValue();
            // If a track has no METADATA_KEY_MEDIA_ID, getString yields null and that null is
            // passed on to createTrackMediaID.
            String hierarchyAwareMediaID = MediaIDHelper.createTrackMediaID(
                    dataFeedName, mediaMetadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
            MediaMetadata copy = new MediaMetadata.Builder(mediaMetadata)
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaID)
                    .build();

            // The description is taken from the copy, so its media ID is the rewritten one;
            // FLAG_PLAYABLE marks the item as something to play rather than a folder to browse.
            list.add(new MediaBrowser.MediaItem(copy.getDescription(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }
        return list;
    }

    /**
     * Single-item form of createPlayableItemsList, with the same ID rewrite; null metadata gives
     * null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static MediaBrowser.MediaItem createPlayableItem(MediaMetadata mediaMetadata, String dataFeedName) {
        if (mediaMetadata == null)
            return null;

        String hierarchyAwareMediaID = MediaIDHelper.createTrackMediaID(
                dataFeedName, mediaMetadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        MediaMetadata copy = new MediaMetadata.Builder(mediaMetadata)
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaID)
                .build();

        return new MediaBrowser.MediaItem(copy.getDescription(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The output is a w by w ARGB_8888 square, where w is the longer side. For a 200x100 image,
     * w=200 and the height equals the shorter side, so it is drawn at y=(200-100)/2=50. A square
     * input takes the first branch with offset 0. With an odd gap the integer division puts the
     * extra pixel after the image: a 201x100 image gets offset 50 and leaves 51 rows below it.
     */
    public static Bitmap squareBitmap(Bitmap mBitmap) {
        if (mBitmap == null) return null;
        int w = Math.max(mBitmap.getWidth(), mBitmap.getHeight());
        int h = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        Bitmap outBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        // The fill makes the padding opaque white instead of transparent.
        canvas.drawColor(Color.WHITE);
        // Centre the original along its shorter side on the white square
        if (mBitmap.getHeight() == h) {
            canvas.drawBitmap(mBitmap, 0, (w - mBitmap.getHeight()) / 2, null);
        } else {
            canvas.drawBitmap(mBitmap, (w - mBitmap.getWidth()) / 2, 0, null);
        }
        return outBitmap;
    }

    /**
     * Leaves the album key unset; the other fields are stored exactly as given.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static android.media.MediaMetadata createMediaMetaData(String mediaId, long duration, Bitmap icon, String albumArtUri, String title) {
        return new android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, duration)
                .putBitmap(android.media.MediaMetadata.METADATA_KEY_DISPLAY_ICON, icon)
                .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART_URI, albumArtUri)
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title)
                .build();
    }

    /**
     * Same as the five-argument form, plus albumId stored under METADATA_KEY_ALBUM.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static android.media.MediaMetadata createMediaMetaData(String mediaId, String albumId, long duration, Bitmap icon, String albumArtUri, String title) {
        return new MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, albumId)
                .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, duration)
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, icon)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, albumArtUri)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .build();
    }

    /**
     * Differs from the six-argument form only in setting no display icon, so no bitmap travels in
     * this metadata; artwork is referenced only by URI.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static android.media.MediaMetadata createNowPlayingMediaMetaData(String mediaId, String albumId, long duration, String albumArtUri, String title) {
        return new MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, albumId)
                .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, albumArtUri)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .build();
    }

}
