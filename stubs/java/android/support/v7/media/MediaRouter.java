/*
 * Stand-in for Google Cast (mediarouter-v7 MediaRouter): the media routes of this machine. There are
 * two: the default route (this device, always present and selected at first) and one Cast device
 * receiver route, found by the discovery that starts when the first callback is added. Callbacks
 * run on the main thread and hear only about routes that match their selector.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {

    /** Discovery finds the receiver route at once, so the scan flags change nothing here. */
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RouteInfo> routes = new CopyOnWriteArrayList<>();
    private final List<CallbackRecord> callbacks = new CopyOnWriteArrayList<>();
    private final RouteInfo defaultRoute;
    private final RouteInfo castRoute;
    private RouteInfo selectedRoute;
    private boolean discoveryStarted;

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "This device", null, Collections.<String>emptyList());
        castRoute = new RouteInfo("cast-device", "Cast device", "Ready to cast",
                Collections.singletonList(CastMediaControlIntent.CATEGORY_CAST));
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    /**
     * The context is ignored; mediarouter throws IllegalArgumentException for a null one.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * Add a callback, or update the selector of one already added. The first callback starts the
     * discovery, which reports the receiver route through onRouteAdded.
     */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // No main-thread check here or in selectRoute; mediarouter throws IllegalStateException
        // off the main thread.
        for (CallbackRecord record : callbacks) {
            if (record.callback == callback) {
                record.selector = selector;
                return;
            }
        }
        callbacks.add(new CallbackRecord(selector, callback));

        if (!discoveryStarted) {
            discoveryStarted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    routes.add(castRoute);
                    for (CallbackRecord record : callbacks) {
                        if (castRoute.matchesSelector(record.selector)) {
                            record.callback.onRouteAdded(MediaRouter.this, castRoute);
                        }
                    }
                }
            });
        }
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * Select a known route. The route that was selected is reported unselected, then the new one
     * selected. Selecting the selected route does nothing.
     */
    public synchronized void selectRoute(final RouteInfo route) {
        // A null route just returns here; mediarouter throws IllegalArgumentException.
        if (route == null || route == selectedRoute || !routes.contains(route)) {
            return;
        }
        final RouteInfo previous = selectedRoute;
        selectedRoute = route;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : callbacks) {
                    if (previous.matchesSelector(record.selector)) {
                        record.callback.onRouteUnselected(MediaRouter.this, previous);
                    }
                }
                for (CallbackRecord record : callbacks) {
                    if (route.matchesSelector(record.selector)) {
                        record.callback.onRouteSelected(MediaRouter.this, route);
                    }
                }
            }
        });
    }

    private static final class CallbackRecord {

        MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }

    }

    public static final class RouteInfo {

        private final String id;
        private final String name;
        private final String description;
        private final List<String> controlCategories;

        private RouteInfo(String id, String name, String description, List<String> controlCategories) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.controlCategories = controlCategories;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * A route matches when it supports one of the selector's categories. A category such as
         * CATEGORY_CAST also covers its sub-categories (CATEGORY_CAST + "/" + application id).
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String wanted : selector.controlCategories) {
                for (String supported : controlCategories) {
                    if (wanted.equals(supported) || wanted.startsWith(supported + "/")) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /** Route events; override the ones needed. */
    public abstract static class Callback {

        public void onRouteAdded(MediaRouter router, RouteInfo route) {}

        /** Never called here: the routes of this machine do not change. */
        public void onRouteChanged(MediaRouter router, RouteInfo route) {}

        public void onRouteSelected(MediaRouter router, RouteInfo route) {}

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {}

    }

}
