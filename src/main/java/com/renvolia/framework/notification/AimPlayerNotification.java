/*
 * Builds and posts a media-style playback notification for an Android service, with transport
 * buttons whose intents are sent back to that service. The nested Builder collects the text,
 * icons, colour, button config and service, and build hands them to the constructor. The
 * constructor clears the app's notifications, creates the tap intent to the player activity and
 * registers a receiver for the deletion broadcast. The createNotification and updateNotification
 * overloads store display state in fields and then rebuild the whole notification. The playing
 * state decides whether the service runs in the foreground with an ongoing notification or posts
 * one the user can dismiss; a dismissal broadcasts an action whose receiver calls cancel.
 */
package com.renvolia.framework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.MediaButtonItem;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AimPlayerNotification implements AimPlayerNotificationProtocol {

    /**
     * Static, so it switches notifications off for every instance at once; createNotification
     * checks it before it cancels or posts anything.
     */
    public static boolean enabled = true; // set false to suppress notifications

    protected final Context context;

    protected final Service theService;

    /**
     * Id used for notify, startForeground and cancel; only createNotification and
     * updateNotification set it, so it stays 0 until one of them runs.
     */
    protected int id;

    protected int smallIconResourceId;

    protected Bitmap largeImage;

    protected String tickerText;

    protected String line1;

    protected String line2;

    protected String subText;

    protected final int contentViewCollapsed;

    protected final int contentViewExpanded;

    protected Notification notification;

    /**
     * The tap target for the notification body is built once in the constructor with flag 0, and
     * createPendingIntent rebuilds it.
     */
    protected Intent notificationIntent;

    protected PendingIntent contentIntent;

    protected MediaButtonConfig mediaButtonConfig;

    /**
     * When this is true and showNewNotificationInForeground is false, createNotification does
     * nothing while the app is not in the background.
     */
    public boolean newNotificationBehaviour = false;

    public boolean showNewNotificationInForeground = false;

    protected NotificationManager notificationManager;

    /**
     * Bound to the main looper, so the startForeground, stopForeground and notify calls posted
     * through it run on the UI thread whatever thread calls createNotification.
     */
    protected final Handler uiThreadHandler;

    /**
     * Stays null until a colour string parses; createNotification uses that null to choose the
     * notification_tint resource over notificationColor.
     */
    private String notifColorStr;
    private int notificationColor;
    /**
     * Set true at the end of createNotification and false in cancel, in both cases before the
     * posted main-thread work has run; an early return from createNotification leaves it
     * unchanged.
     */
    protected boolean isShowing;

    /**
     * Selects the buttons: on-demand content toggles pause and play, other content uses play and
     * stop; combined with isPaused or isPlaying it also decides between ongoing and dismissible.
     */
    protected boolean onDemand;

    protected boolean isPlaying;
    protected boolean isPaused;

    public AimPlayerNotification(final Context context, final Class<?> playerActivity, final Service theService,
            final String line1, final String line2, final String tickerText, final int contentViewCollapsed,
            final int contentViewExpanded, final int smallIconResourceId, final Bitmap largeImage,
            final MediaButtonConfig mbc, final boolean newNotificationBehaviour,
            boolean showNewNotificationInForeground, final String notifColStr) {

        uiThreadHandler = new Handler(Looper.getMainLooper());

        this.context = context;
        this.theService = theService;

        this.line1 = line1;
        this.line2 = line2;
        this.tickerText = tickerText;
        this.contentViewCollapsed = contentViewCollapsed;
        this.contentViewExpanded = contentViewExpanded;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        mediaButtonConfig = mbc;
        this.newNotificationBehaviour = newNotificationBehaviour;
        this.showNewNotificationInForeground = showNewNotificationInForeground;

        // A null or unparsable string leaves notifColorStr null, so the resource tint is used.
        setNotificationColor(notifColStr);

        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // clear any existing notifications
        notificationManager.cancelAll();
        notificationIntent = new Intent(context, playerActivity);
        // Request code 0 and flag 0, so a matching PendingIntent that already exists is reused as
        // it is.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                0);
        // Deletion broadcasts from dismissible notifications reach deleteIntentReceiver, which
        // calls cancel with the id stored at that moment.
        context.registerReceiver(deleteIntentReceiver,
                new IntentFilter(NOTIFICATION_DELETED_ACTION));
    }

    /**
     * Rebuilds the tap intent from getExtras. With the default null extras it yields the same
     * flag-0 PendingIntent as the constructor. With extras, FLAG_UPDATE_CURRENT is used, and the
     * random action makes the Intent differ under Intent.filterEquals, so each call gets its own
     * PendingIntent carrying the new extras.
     */
    protected void createPendingIntent(final Class<?> playerActivity) {

        notificationIntent = new Intent(context, playerActivity);
        final Bundle extras = getExtras();
        int flag = 0;
        if (extras != null) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        if (extras != null) {
            notificationIntent.putExtras(extras);
            notificationIntent.setAction("" + Math.random());
        }
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flag);

    }

    @Override
    public void showNotification() {
        // Re-posts from the stored fields with show true; on Lollipop and later show is recomputed
        // from the playing state, so this true only has an effect on older versions.
        createNotification(id, smallIconResourceId, largeImage, tickerText,
                line1, line2, isPlaying, isPaused, true);
    }

    @Override
    public void cancel(int id) {
        // With a service, the notification is removed by stopForeground(true) on the service's
        // main looper, which also takes the service out of the foreground. Without a service, the
        // manager cancels only if a notification has been built.
        com.renvolia.framework.utils.Log.d("cancel(" + id + ")");
        if (theService != null) {
            Handler mainHandler = new Handler(theService.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (theService != null) {
                        theService.stopForeground(true);
                    }
                }
            });
        } else if (notification != null) {
            notificationManager.cancel(id);
        }
        // Cleared at once, before the posted stopForeground has run.
        isShowing = false;
    }

    @Override
    public void setOnDemand(final boolean onDemand) {

        this.onDemand = onDemand;
    }

    @Override
    public void setMediaButtons(MediaButtonConfig mbc) {
        mediaButtonConfig = mbc;
    }


    /**
     * Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException for others; on that failure, or on null, both colour fields keep
     * their previous values.
     */
    public void setNotificationColor(String notifColStr) {
        if (notifColStr == null) return;

        try {
            notificationColor = Color.parseColor(notifColStr);
            notifColorStr = notifColStr;
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    @Override
    public void createNotification(final int id, final int smallIconResourceId,
            final Bitmap largeImage, final String tickerText, final String line1,
            final String line2, final boolean isPlaying, final boolean isPaused) {

        // Stores all eight values so that showNotification and later re-posts use them; subText
        // keeps whatever it held before.
        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        showNotification();
    }

    @Override
    public void createNotification(final int id, final int smallIconResourceId,
            final Bitmap largeImage, final String tickerText, final String line1,
            final String line2, final boolean isPlaying, final boolean isPaused,
            boolean show) {

        com.renvolia.framework.utils.Log.d("createNotification()");

        // Checked first, so while disabled an existing notification and isShowing are left as they
        // are.
        if (!enabled) return;

        // In the foreground with the new behaviour and without showNewNotificationInForeground,
        // the method returns before touching the current notification.
        if (!MainApplication.isBackground()) {
            if (!showNewNotificationInForeground && newNotificationBehaviour) {
                return; // don't worry about showing notification when in app
            }
        }

        // Passed to setWhen; the Lollipop branch then calls setShowWhen(false), so the time is not
        // displayed there.
        final long when = System.currentTimeMillis();

        // Only the icon is stored here; callers that use this form directly do not change the
        // other fields that showNotification re-posts.
        this.smallIconResourceId = smallIconResourceId;

        // remove any existing notification
        notificationManager.cancel(id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 72dp converted to pixels and truncated to int before being kept as a float; at
            // density 2.0 this gives a 144x144 large icon.
            final float largeIconDimens = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 72.0f, theService.getResources()
                            .getDisplayMetrics());

            Bitmap scaledImg;

            // Without artwork the launcher drawable is decoded instead; either way scaleImage can
            // return null, and then setLargeIcon receives null.
            if (largeImage == null) {
                final Bitmap largeBitmap = getBitmapFromRes(R.drawable.launcher);
                scaledImg = scaleImage(largeBitmap, (int) largeIconDimens,
                        (int) largeIconDimens);
            } else {
                scaledImg = scaleImage(largeImage, (int) largeIconDimens,
                        (int) largeIconDimens);
            }

            // The app name string serves as the channel id, name and description, so every
            // instance posts on one shared channel.
            final String channelId = theService.getString(R.string.app_name);

            // Runs on every build; the platform keeps a single channel per id. Its sound is set to
            // null, so posts on it are silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence channelName = channelId;
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.setDescription(channelId);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
            }

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(theService, channelId);

            builder.setContentIntent(contentIntent);
            builder.setTicker(tickerText);
            builder.setContentTitle(line1);
            builder.setContentText(line2);
            builder.setSubText(subText);
            builder.setSmallIcon(smallIconResourceId);
            builder.setLargeIcon(scaledImg);
            builder.setLocalOnly(true);
            builder.setWhen(when);
            builder.setShowWhen(false);
            // A parsed custom colour wins; otherwise the notification_tint resource is used.
            builder.setColor(notifColorStr == null ? theService.getResources().getColor(R.color.notification_tint) : notificationColor);

            // && binds tighter than ||, so this reads (onDemand && isPaused) || (!onDemand &&
            // !isPlaying). Example: live content with isPlaying false gives a low-priority
            // notification the user can swipe away.
            if (onDemand && isPaused || !onDemand && !isPlaying) {
                Log.d("IMD", "setOngoing(false)");
                builder.setPriority(Notification.PRIORITY_LOW);
                builder.setOngoing(false);
                builder.setAutoCancel(false);
                // A swipe broadcasts NOTIFICATION_DELETED, which reaches the receiver and calls
                // cancel.
                Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, 0));
                // Overrides the caller's value, so the send step posts with notify and leaves the
                // foreground.
                show = false;
            } else {
                Log.d("IMD", "setOngoing(true)");
                // Playing: ongoing and high priority, and show forced true so the service is
                // started in the foreground.
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setOngoing(true);
                builder.setAutoCancel(true);
                show = true;
            }

            // index counts every button that passes the filter, including those past the expanded
            // limit; compactViewIndices holds the action positions shown in the collapsed media
            // view.
            int index = 0;
            final List<Integer> compactViewIndices = new ArrayList<>();
            // With no button config exactly one action is added, so position 0 is marked for the
            // compact view up front.
            if (mediaButtonConfig == null) {
                compactViewIndices.add(index);
                if (onDemand) {

                    if (!isPaused) {
                        // Each action targets the service class explicitly, with an action string
                        // made of the service's package name plus a suffix; all use request code
                        // 123, and because the actions differ they resolve to separate
                        // PendingIntents.
                        PendingIntent piPause = PendingIntent.getService(theService, 123,
                                new Intent(theService.getClass().getPackage()
                                        .getName() + ".action.PAUSE_ONDEMAND", null, theService, theService.getClass()),
                                0);
                        final NotificationCompat.Action.Builder abPause = new NotificationCompat.Action.Builder(
                                R.drawable.pause_button,
                                context.getString(R.string.talkback_pause_button), piPause);
                        builder.addAction(abPause.build());
                    } else {
                        PendingIntent piPlay = PendingIntent.getService(theService, 123,
                                new Intent(theService.getClass().getPackage()
                                        .getName() + ".action.PLAY", null, theService, theService.getClass()), 0);
                        final NotificationCompat.Action.Builder abPlay = new NotificationCompat.Action.Builder(
                                R.drawable.play_button,
                                context.getString(R.string.talkback_play_button), piPlay);
                        builder.addAction(abPlay.build());
                    }

                } else {

                    // Live content has no pause: play when stopped, stop when playing.
                    if (!isPlaying) {
                        PendingIntent piPlay = PendingIntent.getService(theService, 123,
                                new Intent(theService.getClass().getPackage()
                                        .getName() + ".action.PLAY", null, theService, theService.getClass()), 0);
                        final NotificationCompat.Action.Builder abPlay = new NotificationCompat.Action.Builder(
                                R.drawable.play_button,
                                context.getString(R.string.talkback_play_button), piPlay);
                        builder.addAction(abPlay.build());
                    } else {
                        PendingIntent piStop = PendingIntent.getService(theService, 123,
                                new Intent(theService.getClass().getPackage()
                                        .getName() + ".action.STOP", null, theService, theService.getClass()), 0);
                        final NotificationCompat.Action.Builder abStop = new NotificationCompat.Action.Builder(
                                R.drawable.stop_button,
                                context.getString(R.string.talkback_stop_button), piStop);
                        builder.addAction(abStop.build());
                    }

                }
            } else {
                final List<MediaButtonItem> buttons = mediaButtonConfig
                        .getButtons();

                if (!Utils.isEmpty(buttons)) {
                    for (final MediaButtonItem item : buttons) {

                        // Actions are compared as suffixes; the same suffix is appended to the
                        // package name when the intent is built.
                        final boolean isStop = item.getAction().equals(
                                ".action.STOP");
                        final boolean isPlay = item.getAction().equals(
                                ".action.PLAY");
                        final boolean isPauseOnDemand = item.getAction().equals(
                                ".action.PAUSE_ONDEMAND");
                        final boolean playingStopButFlagged = !onDemand && isPlaying && isStop;
                        final boolean playingPauseOnDemandButFlagged = onDemand && isPlaying && !isPaused && isPauseOnDemand;

                        final boolean isPlayStopOrPauseOnDemand = isStop || isPlay || isPauseOnDemand;

                        // Expands to (isPlay && (!isPlaying || isPaused)) or a flagged stop or
                        // pause. So play passes only when not actively playing, stop only for live
                        // content that is playing, and pause-on-demand only for on-demand content
                        // that is playing and not paused.
                        final boolean isPlayIfPausedOnDemandOrStop = !(isPlaying && !isPaused || !isPlay) || playingStopButFlagged || playingPauseOnDemandButFlagged;

                        // Actions that are not transport actions always pass. Example: live
                        // content playing with PLAY, STOP and one other action: PLAY is skipped,
                        // STOP becomes action 0 and the other becomes action 1, so the compact
                        // indices are [0, 1].
                        if (!isPlayStopOrPauseOnDemand || isPlayIfPausedOnDemandOrStop) {

                            // add button to media buttons
                            PendingIntent pi = PendingIntent
                                    .getService(
                                            theService, 123,
                                            new Intent(
                                                    theService
                                                            .getClass()
                                                            .getPackage()
                                                            .getName()
                                                            + item.getAction(),
                                                    null, theService, theService.getClass()), 0);
                            final NotificationCompat.Action ab = new NotificationCompat.Action.Builder(
                                    item.getImageResourceId(), item.getName(),
                                    pi).build();
                            // At most five actions are added, the first three of them marked for
                            // the compact view; index keeps counting, so every button after the
                            // fifth is dropped.
                            if (index < MAX_BUTTONS_EXPANDED) {
                                builder.addAction(ab);
                                if (index < MAX_BUTTONS_COMPACT) compactViewIndices.add(index);
                            }
                            index++;
                        }

                    }
                }
            }

            // The list never holds more than MAX_BUTTONS_COMPACT entries, so the loop's cap never
            // cuts it short and the array is filled completely.
            int[] compactViewInts = new int[compactViewIndices.size()];
            for (int i = 0; i < compactViewIndices.size() && i < MAX_BUTTONS_COMPACT; i++) {
                compactViewInts[i] = compactViewIndices.get(i);
            }

            final android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyleNCC = new android.support.v4.media.app.NotificationCompat
                    .MediaStyle();
            // The no-argument call is immediately superseded by the one with the collected
            // indices; with no MediaButtonConfig the single toggle button is the one shown in the
            // compact view.
            mediaStyleNCC.setShowActionsInCompactView();
            mediaStyleNCC.setShowActionsInCompactView(compactViewInts);
            builder.setStyle(mediaStyleNCC);

            // Kept in the field because the posted runnables and cancel read it.
            notification = builder.build();

        } else {

            // small icons
            final float smallIconDimens = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 48.0f, theService.getResources()
                            .getDisplayMetrics());

            // Pre-Lollipop path: a 48dp square, and without artwork the small icon resource itself
            // is decoded as the large icon.
            Bitmap scaledImg;

            if (largeImage == null) {
                final Bitmap largeBitmap = getBitmapFromRes(smallIconResourceId);
                scaledImg = scaleImage(largeBitmap, (int) smallIconDimens,
                        (int) smallIconDimens);
            } else {
                scaledImg = scaleImage(largeImage, (int) smallIconDimens,
                        (int) smallIconDimens);
            }

            // No channel, colour or media style here; this is the only branch where the caller's
            // show value is used unchanged, to set ongoing.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(theService);
            builder.setContentIntent(contentIntent);
            builder.setTicker(tickerText);
            builder.setContentTitle(line1);
            builder.setContentText(line2);
            builder.setSmallIcon(smallIconResourceId);
            builder.setLargeIcon(scaledImg);
            builder.setAutoCancel(false);
            builder.setOngoing(show);
            builder.setLocalOnly(true);
            builder.setWhen(when);

            // Always exactly one action, chosen only by onDemand and not by the playing flags: a
            // play/pause toggle with a fixed label, or stop.
            if (onDemand) {
                builder.addAction(
                        R.drawable.play_pause,
                        "Play/Pause",
                        PendingIntent.getService(theService, 123,
                                new Intent(theService.getClass().getPackage()
                                        .getName() + ".action.PAUSE_ONDEMAND", null, theService, theService.getClass()),
                                0));
            } else {
                builder.addAction(R.drawable.stop,
                        "Stop",
                        PendingIntent.getService(theService, 123,
                                new Intent(theService.getClass().getPackage()
                                        .getName() + ".action.STOP", null, theService, theService.getClass()), 0));
            }
            notification = builder.build();

        }

        // send
        if (show) {
            // startForeground attaches the notification to the service and runs it in the
            // foreground. Both runnables read the notification field when they run, so a rebuild
            // that happens before they execute makes them post the newer notification.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    theService.startForeground(id, notification);
                }
            });
        } else {
            // notify posts first, then stopForeground(false) leaves the foreground while keeping
            // the notification on screen.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    notificationManager.notify(id, notification);
                    theService.stopForeground(false);
                }
            });
        }

        // Set before the posted work has run, and even when show is false.
        isShowing = true;
    }

    /**
     * Draws image into a new newWidth x newHeight ARGB bitmap, scaled uniformly so that its width
     * fills the target, and centred vertically. Example: 288x192 into 144x144 gives factor 0.5, a
     * 144x96 picture and dy 24, leaving 24 transparent rows above and below; a taller image gets a
     * negative dy and is cropped at top and bottom. Any exception, such as one from a null image,
     * gives null.
     */
    protected Bitmap scaleImage(final Bitmap image, final int newWidth,
            final int newHeight) {

        Bitmap b = null;

        try {

            b = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            float fOriginalWidth = image.getWidth();
            float fOriginalHeight = image.getHeight();

            Canvas canvas = new Canvas(b);

            // Scale to fit the target width and centre vertically.
            float scaleFactor = newWidth / fOriginalWidth;
            float scaledWidth = fOriginalWidth * scaleFactor;
            float scaledHeight = fOriginalHeight * scaleFactor;
            float dx = 0;
            float dy = (newHeight - scaledHeight) * 0.5f;
            Matrix transformation = new Matrix();
            transformation.postTranslate(dx, dy);
            // preScale after postTranslate means points are scaled first and then shifted by dx
            // and dy.
            transformation.preScale(scaleFactor, scaleFactor);

            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(image, transformation, paint);

        } catch (final Exception ex) {
            b = null;
        }

        return b;
    }

    /**
     * Requests full-size decoding into RGB_565; decodeResource returns null for a resource it
     * cannot decode, and thrown exceptions also give null.
     */
    protected Bitmap getBitmapFromRes(final int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inSampleSize = 1;

        Bitmap b = null;

        try {
            b = BitmapFactory.decodeResource(context.getResources(), resId,
                    options);
        } catch (final Exception e) {
            e.printStackTrace();
            b = null;
        }

        return b;
    }

    /**
     * Stores the values and rebuilds with show true; subText keeps its previous value.
     */
    @Override
    public void updateNotification(final int id, final int smallIconResourceId,
            final Bitmap largeImage, final String tickerText, final String line1,
            final String line2, final boolean isPlaying, final boolean isPaused) {

        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        createNotification(id, smallIconResourceId, largeImage, tickerText,
                line1, line2, isPlaying, isPaused, true);

    }

    /**
     * Like the form above, but also replaces subText, which only the Lollipop branch displays.
     */
    @Override
    public void updateNotification(final int id, final int smallIconResourceId,
                                   final Bitmap largeImage, final String tickerText, final String line1,
                                   final String line2, final String subText, final boolean isPlaying,
                                   final boolean isPaused) {

        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.subText = subText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        createNotification(id, smallIconResourceId, largeImage, tickerText,
                line1, line2, isPlaying, isPaused, true);

    }

    /**
     * Clears subText and passes notificationSound on as the show argument.
     */
    @Override
    public void updateNotification(final int id, final int smallIconResourceId,
            final Bitmap largeImage, final String tickerText, final String line1,
            final String line2, final boolean isPlaying, final boolean isPaused,
            final boolean notificationSound) {

        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.subText = null;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        createNotification(id, smallIconResourceId, largeImage, tickerText,
                line1, line2, isPlaying, isPaused, notificationSound);

    }

    /**
     * Sets subText and passes notificationSound on as the show argument, which only sets ongoing
     * before Lollipop.
     */
    @Override
    public void updateNotification(final int id, final int smallIconResourceId,
                                   final Bitmap largeImage, final String tickerText, final String line1,
                                   final String line2, final String subText, final boolean isPlaying,
                                   final boolean isPaused, final boolean notificationSound) {

        this.id = id;
        this.smallIconResourceId = smallIconResourceId;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.line1 = line1;
        this.line2 = line2;
        this.subText = subText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;

        createNotification(id, smallIconResourceId, largeImage, tickerText,
                line1, line2, isPlaying, isPaused, notificationSound);

    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void setTickerText(String tt) {
        tickerText = tt;
    }

    /**
     * Hook for subclasses; a non-null result makes createPendingIntent attach the extras with
     * FLAG_UPDATE_CURRENT.
     */
    protected Bundle getExtras() {
        return null;
    }

    /**
     * The delete PendingIntent and the receiver's IntentFilter both use this plain action string,
     * so a swipe reaches cancel.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
    /**
     * Belongs to this instance and reads the id field as it stands when the broadcast arrives.
     */
    private final BroadcastReceiver deleteIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("IMD", "Notification deleted");
            cancel(id);
        }
    };

    /**
     * Limits used by the button loop: five actions in the expanded view, the first three of them
     * in the compact view.
     */
    private static final int MAX_BUTTONS_EXPANDED = 5;
    private static final int MAX_BUTTONS_COMPACT = 3;

    /**
     * Collects settings through chained setters; the context and player activity are given only to
     * build. Each build makes a new instance, which cancels all of the app's notifications and
     * registers its own delete receiver.
     */
    public static class Builder implements AimNotificationBuilderProtocol {

        /**
         * Default layouts, passed on unless replaced by the setters.
         */
        protected int contentViewCollapsed = R.layout.streaming_notification;

        protected int contentViewExpanded = R.layout.streaming_notification_expanded;

        protected int smallIconResourceId;

        protected Bitmap largeImage;

        protected String tickerText;

        protected String line1;

        protected String line2;

        protected MediaButtonConfig mediaButtonConfig;

        protected boolean newNotificationBehaviour;
        protected boolean showNewNotificationInForeground;

        /**
         * createNotification calls methods on the service without a null check, so it must be set
         * before notifications are shown; cancel is the only shown method with a path for a null
         * service.
         */
        protected Service service;

        /**
         * Handed to setNotificationColor at construction; null or unparsable means the resource
         * tint.
         */
        protected String notifColorStr;

        public Builder setLine1(final String l1) {
            line1 = l1;
            return this;
        }

        public Builder setLine2(final String l2) {
            line2 = l2;
            return this;
        }

        public Builder setTickerText(final String tct) {
            tickerText = tct;
            return this;
        }

        @Override
        public Builder setContentViewCollapsed(final int cvid) {
            contentViewCollapsed = cvid;
            return this;
        }

        @Override
        public Builder setContentViewExpanded(final int cvid) {
            contentViewExpanded = cvid;
            return this;
        }

        public Builder setUseNewNotificationBehaviour(final boolean nnb) {
            newNotificationBehaviour = nnb;
            return this;
        }

        public Builder setShowNewNotificationInForeground(final boolean nnf) {
            showNewNotificationInForeground = nnf;
            return this;
        }

        public Builder setSmallIconResourceId(final int sirid) {
            smallIconResourceId = sirid;
            return this;
        }

        public Builder setLargeImage(final Bitmap li) {
            largeImage = li;
            return this;
        }

        public Builder setMediaButtonConfig(final MediaButtonConfig mbc) {
            mediaButtonConfig = mbc;
            return this;
        }

        public Builder setService(final Service ts) {
            service = ts;
            return this;
        }

        public Builder setNotificationColor(final String nc) {
            notifColorStr = nc;
            return this;
        }

        /**
         * Passes every collected field to the constructor in its parameter order.
         */
        @Override
        public AimPlayerNotification build(final Context context,
                final Class<?> playerActivity) {

            return new AimPlayerNotification(context, playerActivity, service,
                    line1, line2, tickerText, contentViewCollapsed,
                    contentViewExpanded, smallIconResourceId, largeImage,
                    mediaButtonConfig, newNotificationBehaviour, showNewNotificationInForeground, notifColorStr);
        }
    }

}
