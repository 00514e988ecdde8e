/*
 * Builds and shows the foreground media notification of a streaming Service, with play, pause or
 * stop controls that send action intents back to that Service. Callers pass state through
 * createNotification, updateNotification or showNotification; each stores the track details in
 * fields and ends in the nine-argument createNotification. That method returns early when
 * disabled, or (with the new behaviour) while the app is not in the background, then builds either
 * a custom RemoteViews layout or a standard builder layout. Both paths scale the artwork with
 * scaleImage and post startForeground to the main thread. setOnDemand and setMediaButtons only
 * affect the next build, and cancel takes the Service out of the foreground.
 */
package com.renvolia.framework.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.app.NotificationCompat;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;

import java.util.Arrays;

/**
 * This class shows the player notification for the streaming Service.
 */
public class StreamingServiceNotification implements AimPlayerNotificationProtocol {

    /**
     * Static, so it is shared by every instance; it is checked at the start of each
     * createNotification call, and false makes every build return without posting anything.
     */
    public static boolean enabled = true;
    /**
     * Static switch that sends every build to the RemoteViews layout, on any device model.
     */
    public static boolean useCustomNotification = false;

    /**
     * Fixed at construction; when true, builds are skipped while MainApplication reports the app
     * is not in the background.
     */
    private final boolean newNotificationBehaviour;

    private NotificationManager notificationManager;
    private Intent notificationIntent;
    private PendingIntent contentIntent;
    /**
     * Last built notification. The posted Runnables read this field when they run, not when they
     * are posted.
     */
    private Notification notification;
    /**
     * Set true after a build is dispatched and false by cancel. startForeground runs later on the
     * main thread, so this can be true before the notification is actually shown.
     */
    protected boolean isShowing;

    private Class<?> appClass = null;
    private Service thisService = null;
    /**
     * Bound to the main looper, so startForeground always runs on the UI thread, even when a build
     * happens on a worker thread.
     */
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * The fields from here to isPaused hold the last values passed in, so showNotification can
     * rebuild without arguments. Before the first create or update call they keep their defaults:
     * id 0, icon 0 and null texts.
     */
    private int notificationId;
    private int icon = 0;

    private Bitmap largeImage;
    public String tickerText;

    private String messageTitle;
    private String messageText;
    /**
     * Only the standard Lollipop-and-later path reads this. Only the updateNotification overloads
     * change it: the two that take subText set it, the nine-argument one with isOngoing clears it,
     * and the rest leave it as it was.
     */
    private String subText;
    private boolean isPlaying;
    private boolean isPaused;
    private boolean onDemand = false;
    /**
     * Null means the default single button. Otherwise the configured buttons and their
     * compact-view indexes are used, but only by the standard Lollipop-and-later path.
     */
    private MediaButtonConfig mediaButtonConfig;

    /**
     * Written only by showControls.
     */
    private boolean showPrev = false;
    private boolean showNext = false;
    private boolean showSkipFwd = false;
    private boolean showSkipRwd = false;
    private boolean showPrevOff = false;
    private boolean showNextOff = false;
    private boolean showSkipFwdOff = false;
    private boolean showSkipRwdOff = false;
    private boolean showStop = false;

    /**
     * @param thisService The Android {@link Service}
     * @param appClass    The activity class opened when the notification is tapped
     */
    public StreamingServiceNotification(final Service thisService, final Class<?> appClass, final String tickerText) {
        // Passes false for newNotificationBehaviour, so builds happen whether or not the app is in
        // the background.
        this(thisService, appClass, tickerText, false);
    }

    /**
     * @param thisService           The Android {@link Service}
     * @param appClass              The activity class opened when the notification is tapped
     * @param tickerText            The notification's ticker text
     * @param newNotificationBehaviour <code>true</code> only show the notification while the app is in the background
     */
    public StreamingServiceNotification(final Service thisService, final Class<?> appClass, final String tickerText, final boolean newNotificationBehaviour) {
        // save class ref
        this.appClass = appClass;
        // save service ref
        this.thisService = thisService;
        // The manager and the content intent are obtained once here and reused by every later
        // build.
        this.newNotificationBehaviour = newNotificationBehaviour;

        // get handle to notification manager
        notificationManager = (NotificationManager) thisService.getSystemService(Context.NOTIFICATION_SERVICE);
        // remove any existing notifications
        notificationManager.cancelAll();

        // configure intent
        notificationIntent = new Intent(thisService, appClass);
        // Tapping the notification opens appClass. Every build in the class reuses this same
        // PendingIntent.
        contentIntent = PendingIntent.getActivity(thisService, 0, notificationIntent, 0);

    }

    @Override
    public void showNotification() {
        // Rebuilds from the stored fields, always as ongoing, and leaves subText as it was.
        createNotification(notificationId, icon, largeImage, tickerText,
                messageTitle, messageText, isPlaying, isPaused, true);
    }

    @Override
    public void setOnDemand(final boolean onDemand) {
        // Selects the control set for the next build: true gives the play/pause toggle that sends
        // PAUSE_ONDEMAND; false gives the stop/play button.
        this.onDemand = onDemand;
    }

    @Override
    public void setMediaButtons(final MediaButtonConfig mediaButtonConfig) {
        // Stored only. The next build through the standard path reads it.
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /**
     * Stores every argument first, because showNotification reads the fields rather than these
     * parameters. The effect is the same as the nine-argument overload with isOngoing true.
     */
    @Override
    public void createNotification(final int notificationId, final int icon,
                                   final Bitmap largeImage, final String tickerText,
                                   final String messageTitle, final String messageText,
                                   final boolean isPlaying, final boolean isPaused) {
        this.notificationId = notificationId;
        this.icon = icon;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.messageTitle = messageTitle;
        this.messageText = messageText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;
        showNotification();
    }

    /**
     * Entry point for every build. A build skipped by either early return leaves isShowing
     * unchanged, and nothing is posted.
     */
    @Override
    public void createNotification(final int notificationId, final int icon, final Bitmap largeImage, final String tickerText,
                                   final String messageTitle, final String messageText,
                                   final boolean isPlaying, final boolean isPaused, final boolean isOngoing) {

        // have we to issue a notification?
        if (!enabled) return;

        // With the new behaviour, nothing is built while MainApplication.isBackground() is false.
        if (!MainApplication.isBackground() && newNotificationBehaviour) return;

        // The three listed device models, or the static useCustomNotification flag, get the
        // RemoteViews layout. Every other case gets the builder-styled layout.
        if (Build.MODEL.equals("ALE-L21") || Build.MODEL.equals("GRA_L09") || Build.MODEL.equals("Y560-L01") || useCustomNotification) {
            customNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText,
                    isPlaying, isPaused, isOngoing);
        } else standardNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText,
                isPlaying, isPaused, isOngoing);

        // Only reached when a build was dispatched. The posted startForeground may not have run
        // yet.
        isShowing = true;

    }

    /**
     * Builds a notification whose collapsed and expanded views are app layouts filled through
     * RemoteViews. A compat MediaStyle is set on the builder, then the builder's views are
     * replaced after build().
     */
    private void customNotification(final int notificationId, final int icon, final Bitmap largeImage, final String tickerText,
                                    final String messageTitle, final String messageText,
                                    final boolean isPlaying, final boolean isPaused, final boolean isOngoing) {

        // One timestamp, used for setWhen.
        final long now = System.currentTimeMillis();
        // save for update
        this.icon = icon;
        // clear out any old notifications
        notificationManager.cancel(notificationId);

        // use large image if available
        final float largeIconSize = 72 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                (thisService).getResources().getDisplayMetrics());

        Bitmap largeIconScaledBitmap;
        // With no artwork, the small icon resource is decoded and used as the art. If decoding or
        // scaling fails, scaleImage returns null and that null is what goes into the views.
        if (largeImage == null) {
            final Bitmap largeIconBitmap = getBitmapFromRes(icon);
            largeIconScaledBitmap = scaleImage(largeIconBitmap, (int) largeIconSize, (int) largeIconSize);
        } else largeIconScaledBitmap = scaleImage(largeImage, (int) largeIconSize, (int) largeIconSize);

        // style
        final NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();

        // The app name serves as the channel id, the channel name and the description. The builder
        // below uses the same string as its channel id.
        final String name = thisService.getString(R.string.app_name);

        // channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(name);
            // Passing a null sound makes the channel silent, so the repeated updates during
            // playback make no sound.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // notification builder
        final android.support.v4.app.NotificationCompat.Builder nb = new android.support.v4.app.NotificationCompat.Builder(thisService,
                name);
        nb.setContentIntent(contentIntent);
        nb.setTicker(tickerText);
        nb.setSmallIcon(icon);
        // The compat priority is only read on versions before O. From O on, the channel's default
        // importance applies.
        nb.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_HIGH);
        nb.setAutoCancel(false);
        nb.setOngoing(isOngoing);
        nb.setLocalOnly(true);
        nb.setStyle(mediaStyle);
        nb.setWhen(now);

        // intents to media control handler
        final PendingIntent playStopIntent = PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + (isPlaying ? ".action.STOP" : ".action.PLAY"), null, thisService, thisService.getClass()), 0);
        final PendingIntent pauseIntent = PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass()), 0);

        // set custom layout
        RemoteViews contentView = new RemoteViews(thisService.getPackageName(),
                R.layout.streaming_notification);
        final RemoteViews bigContentView = new RemoteViews(thisService.getPackageName(),
                R.layout.streaming_notification_expanded);

        // On-demand: the button shows pause while playing and not paused, otherwise play, and a
        // tap always sends PAUSE_ONDEMAND. Live: the button shows stop while playing, and a tap
        // sends STOP or PLAY as chosen above.
        if (onDemand) {
            contentView.setImageViewBitmap(R.id.imgVwArt, largeIconScaledBitmap);
            contentView.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying && !isPaused ? R.drawable.pause_button : R.drawable.play_button);
            contentView.setTextViewText(R.id.txtVwTitle, messageTitle);
            contentView.setTextViewText(R.id.txtVwText, messageText);
            contentView.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pauseIntent);

            bigContentView.setImageViewBitmap(R.id.imgVwArt, largeIconScaledBitmap);
            bigContentView.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying && !isPaused ? R.drawable.pause_button : R.drawable.play_button);
            bigContentView.setTextViewText(R.id.txtVwTitle, messageTitle);
            bigContentView.setTextViewText(R.id.txtVwText, messageText);
            bigContentView.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pauseIntent);
        } else {
            contentView.setImageViewBitmap(R.id.imgVwArt, largeIconScaledBitmap);
            contentView.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying ? R.drawable.stop_button : R.drawable.play_button);
            contentView.setTextViewText(R.id.txtVwTitle, messageTitle);
            contentView.setTextViewText(R.id.txtVwText, messageText);
            contentView.setOnClickPendingIntent(R.id.btnPlayerPlayStop, playStopIntent);

            bigContentView.setImageViewBitmap(R.id.imgVwArt, largeIconScaledBitmap);
            bigContentView.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying ? R.drawable.stop_button : R.drawable.play_button);
            bigContentView.setTextViewText(R.id.txtVwTitle, messageTitle);
            bigContentView.setTextViewText(R.id.txtVwText, messageText);
            bigContentView.setOnClickPendingIntent(R.id.btnPlayerPlayStop, playStopIntent);
        }

        // build the notification
        notification = nb.build();
        // Assigned after build() so these layouts replace the ones the builder produced.
        notification.contentView = contentView;
        // The bigContentView field only exists from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = bigContentView;
        }

        // show the notification
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // show the notification
                thisService.startForeground(notificationId, notification);
            }
        });

    }

    /**
     * Builds with the platform builder and MediaStyle from Lollipop on, and with a plain compat
     * builder before that. In both cases the stock layout shows the title, text and large icon.
     */
    @Deprecated
    private void standardNotification(final int notificationId, final int icon, final Bitmap largeImage, final String tickerText,
                                      final String messageTitle, final String messageText,
                                      final boolean isPlaying, final boolean isPaused, final boolean isOngoing) {

        final long now = System.currentTimeMillis();
        // save for update
        this.icon = icon;
        // clear out any old notifications
        notificationManager.cancel(notificationId);

        // The Lollipop-and-later branch uses a 72 dp icon and configurable actions. The older
        // branch uses a 48 dp icon and one fixed action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // style
            final Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            // use large image if available
            final float largeIconSize = 72 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    (thisService).getResources().getDisplayMetrics());

            Bitmap largeIconScaledBitmap;
            if (largeImage == null) {
                final Bitmap largeIconBitmap = getBitmapFromRes(icon);
                largeIconScaledBitmap = scaleImage(largeIconBitmap, (int) largeIconSize, (int) largeIconSize);
            } else largeIconScaledBitmap = scaleImage(largeImage, (int) largeIconSize, (int) largeIconSize);

            // notification builder
            final Notification.Builder nb = new Notification.Builder(thisService)
                    .setContentIntent(contentIntent).setTicker(tickerText).setSmallIcon(icon).setLargeIcon(largeIconScaledBitmap)
                    .setContentTitle(messageTitle).setContentText(messageText).setAutoCancel(false).setOngoing(isOngoing)
                    .setLocalOnly(true).setStyle(mediaStyle).setShowWhen(false).setWhen(now);
            // Added only when set, because a null here would replace nothing useful.
            if (subText != null) nb.setSubText(subText);
            // From Android O a notification needs a channel: the custom path's, named after the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String name = thisService.getString(R.string.app_name);
                final NotificationChannel notificationChannel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(name);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
                nb.setChannelId(name);
            }

            PendingIntent pendingIntent;
            // Counts the actions actually added, so the compact-view index list can be shortened
            // to match.
            int actions = 0;

            if (onDemand) {
                // Without a config, a single play/pause action is added, so index 0 is the only
                // entry shown in the compact view.
                if (mediaButtonConfig == null) {
                    // show the play/pause toggle
                    nb.addAction(isPlaying && !isPaused ? R.drawable.pause : R.drawable.play, "Play/Pause",
                            PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass()), 0));
                    mediaStyle.setShowActionsInCompactView(0);

                } else {
                    // Actions are added in config order; Android shows the action buttons in the
                    // order they are added.
                    for (final MediaButtonItem mb : mediaButtonConfig.getButtons()) {
                        // Pause and play entries are mutually exclusive by paused state, so only
                        // one of them is added at a time. The compact view indexes from the config
                        // then refer to the filtered action list, so they may shift when an entry
                        // is skipped, and those past the last action are dropped.
                        if (mb.getAction().equals(".action.PAUSE_ONDEMAND")) {
                            // pause button only while not paused
                            if (!isPaused) {
                                pendingIntent = PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + mb.getAction(), null, thisService, thisService.getClass()), 0);
                                nb.addAction(mb.getImageResourceId(), mb.getName(), pendingIntent);
                                actions++;
                            }
                        } else if (mb.getAction().equals(".action.PLAY")) {
                            // play button only while paused
                            if (isPaused) {
                                pendingIntent = PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + mb.getAction(), null, thisService, thisService.getClass()), 0);
                                nb.addAction(mb.getImageResourceId(), mb.getName(), pendingIntent);
                                actions++;
                            }
                        } else {
                            pendingIntent = PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + mb.getAction(), null, thisService, thisService.getClass()), 0);
                            nb.addAction(mb.getImageResourceId(), mb.getName(), pendingIntent);
                            actions++;
                        }
                    }
                    final int[] compact = mediaButtonConfig.getCompactViewButtonIndexes();
                    // Keeps only the leading entries, up to the number of actions added; the index
                    // values themselves are not changed. Example: indexes {0,1,2} with a pause
                    // entry skipped gives actions = 2 and keeps {0,1}.
                    mediaStyle.setShowActionsInCompactView(Arrays.copyOf(compact, Math.min(compact.length, actions)));
                }
            } else {
                // Without a config, the one action shows stop while playing and sends STOP;
                // otherwise it shows play and sends PLAY.
                if (mediaButtonConfig == null) {
                    // show the stop button
                    nb.addAction(isPlaying ? R.drawable.stop : R.drawable.play, "Stop",
                            PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + (isPlaying ? ".action.STOP" : ".action.PLAY"), null, thisService, thisService.getClass()), 0));
                    mediaStyle.setShowActionsInCompactView(0);

                } else {
                    // Every configured button is added here, with no filtering by playing or
                    // paused state.
                    for (final MediaButtonItem mb : mediaButtonConfig.getButtons()) {
                        pendingIntent = PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + mb.getAction(), null, thisService, thisService.getClass()), 0);
                        nb.addAction(mb.getImageResourceId(), mb.getName(), pendingIntent);
                        mediaStyle.setShowActionsInCompactView(0);
                    }

                    // Every button was added, so the config's indexes line up with the action list
                    // and are passed as they are. This call replaces the value set inside the
                    // loop.
                    mediaStyle.setShowActionsInCompactView(mediaButtonConfig.getCompactViewButtonIndexes());
                }
            }

            // build the notification
            notification = nb.build();

        } else {

            // The pre-Lollipop path uses a 48 dp large icon, for example 96 px at a density of
            // 2.0.
            final float largeIconSize = 48 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    (thisService).getResources().getDisplayMetrics());

            Bitmap largeIconScaledBitmap;
            if (largeImage == null) {
                final Bitmap largeIconBitmap = getBitmapFromRes(icon);
                largeIconScaledBitmap = scaleImage(largeIconBitmap, (int) largeIconSize, (int) largeIconSize);
            } else largeIconScaledBitmap = scaleImage(largeImage, (int) largeIconSize, (int) largeIconSize);

            // notification builder
            final android.support.v4.app.NotificationCompat.Builder nb = new android.support.v4.app.NotificationCompat.Builder(
                    thisService);
            nb.setContentIntent(contentIntent);
            nb.setTicker(tickerText);
            nb.setContentTitle(messageTitle);
            nb.setContentText(messageText);
            nb.setSmallIcon(icon);
            nb.setLargeIcon(largeIconScaledBitmap);
            nb.setAutoCancel(false);
            nb.setOngoing(isOngoing);
            nb.setLocalOnly(true);
            nb.setWhen(now);

            // Exactly one action. The on-demand action always sends PAUSE_ONDEMAND. The live
            // action always sends STOP, whatever the playing state.
            if (onDemand) nb.addAction(R.drawable.play_pause, "Play/Pause",
                    PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass()), 0));
            else
                nb.addAction(R.drawable.stop, "Stop", PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.STOP", null, thisService, thisService.getClass()), 0));

            // build the notification
            notification = nb.build();
        }

        // show the notification
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // show the notification
                try {
                    // A RuntimeException from startForeground is printed and dropped here, so the
                    // main thread keeps running and isShowing stays true.
                    thisService.startForeground(notificationId, notification);
                } catch (RuntimeException re) {
                    re.printStackTrace();
                }
            }
        });

    }

    /**
     * Get a bitmap from a resource file
     *
     * @param resId id of the resource to retrieve
     */
    public Bitmap getBitmapFromRes(int resId) {
        Bitmap bitmap = null;
        // options to control decoding of bitmaps
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha channel, so transparent areas of the
        // icon are not kept.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        // A sample size of 1 decodes at full resolution; scaleImage does the resizing.
        options.inSampleSize = 1;

        // attempt to load the image as a bitmap
        try {
            bitmap = BitmapFactory.decodeResource(thisService.getResources(), resId, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Scale an image and maintain the ratio
     *
     * @param original The image to scale
     * @param width    The width to scale the image to
     * @param height   The height to scale the image to
     * @return Scaled image
     */
    private Bitmap scaleImage(final Bitmap original, final int width, final int height) {
        try {
            // allocate a bitmap to hold the scaled image
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // get the input image width and height
            float originalWidth = original.getWidth();
            // Any exception in the body, including the NullPointerException from a null original,
            // is swallowed and null is returned.
            float originalHeight = original.getHeight();
            // allocate a canvas object to update
            Canvas canvas = new Canvas(output);
            // scale original
            float scale = width / originalWidth;

            // setup the matrix with the scale and center
            Matrix scaleMatrix = new Matrix();
            float yTranslation = (height - originalHeight * scale) / 2.0f;
            // postTranslate then preScale gives the matrix translate × scale, so each point is
            // scaled first and then shifted down by yTranslation.
            scaleMatrix.postTranslate(0.0f, yTranslation);
            scaleMatrix.preScale(scale, scale);

            // setup the paint
            Paint paint = new Paint();
            // Filtering smooths the bitmap when it is drawn at a changed size.
            paint.setFilterBitmap(true);

            // draw original into the output, scaled and positioned in the middle
            canvas.drawBitmap(original, scaleMatrix, paint);

            return output;

        } catch (final Exception e) {

        }

        return null;
    }

    @Override
    public void updateNotification(final int notificationId, final int icon, final Bitmap largeImage, final String tickerText,
                                   final String messageTitle, final String messageText, final boolean isPlaying, final boolean isPaused) {
        // Stores the state first so that a later showNotification repeats it. This overload leaves
        // subText as it is and builds as ongoing.
        this.notificationId = notificationId;
        this.icon = icon;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.messageTitle = messageTitle;
        this.messageText = messageText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;
        createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText,
                isPlaying, isPaused, true);
    }

    @Override
    public void updateNotification(final int notificationId, final int icon, final Bitmap largeImage, final String tickerText,
                                   final String messageTitle, final String messageText, final String subText,
                                   final boolean isPlaying, final boolean isPaused) {
        // Same as above, but also replaces subText.
        this.notificationId = notificationId;
        this.icon = icon;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.messageTitle = messageTitle;
        this.messageText = messageText;
        this.subText = subText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;
        createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText,
                isPlaying, isPaused, true);
    }

    @Override
    public void updateNotification(final int notificationId, final int icon, final Bitmap largeImage, final String tickerText,
                                   final String messageTitle, final String messageText, final boolean isPlaying, final boolean isPaused,
                                   final boolean isOngoing) {
        this.notificationId = notificationId;
        this.icon = icon;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.messageTitle = messageTitle;
        this.messageText = messageText;
        // Clearing subText here means a sub-text from an earlier update is not shown after this
        // call.
        this.subText = null;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;
        createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText,
                isPlaying, isPaused, isOngoing);
    }

    @Override
    public void updateNotification(final int notificationId, final int icon, final Bitmap largeImage, final String tickerText,
                                   final String messageTitle, final String messageText, final String subText,
                                   final boolean isPlaying, final boolean isPaused, final boolean isOngoing) {
        // Stores the full state, including subText, and uses the caller's isOngoing instead of
        // true.
        this.notificationId = notificationId;
        this.icon = icon;
        this.largeImage = largeImage;
        this.tickerText = tickerText;
        this.messageTitle = messageTitle;
        this.messageText = messageText;
        this.subText = subText;
        this.isPlaying = isPlaying;
        this.isPaused = isPaused;
        createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText,
                isPlaying, isPaused, isOngoing);
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void setTickerText(final String tickerText) {
        this.tickerText = tickerText;
    }

    @Override
    public void cancel(final int notificationId) {
        // The notificationId argument is not read. stopForeground(true) takes the Service out of
        // the foreground and removes its notification.
        thisService.stopForeground(true);

        isShowing = false;
    }

    public void showControls(final boolean showSkipRwd,
                             final boolean showSkipFwd,
                             final boolean showStop,
                             final boolean showPrev,
                             final boolean showNext,

                             final boolean showSkipRwdOff,
                             final boolean showSkipFwdOff,
                             final boolean showPrevOff,
                             final boolean showNextOff) {
        // Stores the nine control flags in their fields.
        this.showSkipRwd = showSkipRwd;
        this.showSkipFwd = showSkipFwd;
        this.showStop = showStop;
        this.showPrev = showPrev;
        this.showNext = showNext;

        this.showSkipRwdOff = showSkipRwdOff;
        this.showSkipFwdOff = showSkipFwdOff;
        this.showPrevOff = showPrevOff;
        this.showNextOff = showNextOff;
    }

}
