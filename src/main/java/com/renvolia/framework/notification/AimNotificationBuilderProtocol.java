package com.renvolia.framework.notification;

import android.content.Context;

/**
 * Builds a player notification: the layouts to use and, from a Context and the activity the
 * notification opens, the notification itself.
 */
public interface AimNotificationBuilderProtocol {

    /**
     * Layout resource ids. Each setter returns the builder so calls can be chained.
     */
    AimNotificationBuilderProtocol setContentViewCollapsed(int contentViewId);

    AimNotificationBuilderProtocol setContentViewExpanded(int contentViewId);

    AimPlayerNotificationProtocol build(Context context, Class<?> playerActivity);
}
