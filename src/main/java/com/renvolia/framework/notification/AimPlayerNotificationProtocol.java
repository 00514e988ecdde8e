package com.renvolia.framework.notification;

import android.graphics.Bitmap;

import com.renvolia.framework.player.MediaButtonConfig;

/**
 * A player's media notification: created, updated and cancelled by the player as its state
 * changes. isPlaying and isPaused choose the buttons shown (play, stop or pause).
 */
public interface AimPlayerNotificationProtocol {

    /** Shows the notification again with the values last given. */
    void showNotification();

    /**
     * The id given when the notification was created.
     */
    void cancel(int id);

    /** An on-demand notification pauses and resumes; a live one plays and stops. */
    void setOnDemand(boolean onDemand);

    void setMediaButtons(MediaButtonConfig mediaButtonConfig);

    void setTickerText(String tickerText);

    boolean isShowing();

    /**
     * Uses the same arguments as the overload below, without show.
     */
    void createNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1,
            String line2, boolean isPlaying, boolean isPaused);

    /**
     * @param show keep the service in the foreground with the notification
     */
    void createNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1,
            String line2, boolean isPlaying, boolean isPaused, boolean show);

    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1,
            String line2, boolean isPlaying, boolean isPaused);

    /**
     * subText is an extra line of text, beyond line1 and line2.
     */
    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1,
            String line2, String subText, boolean isPlaying, boolean isPaused);

    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1,
            String line2, boolean isPlaying, boolean isPaused, boolean show);

    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1,
            String line2, String subText, boolean isPlaying, boolean isPaused, boolean show);
}
