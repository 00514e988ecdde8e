/*
 * Stand-in for Google Cast (mediarouter-v7 MediaRouteButton): a button for casting. A click selects
 * the first available route that matches the button's selector, or, while such a route is
 * selected, stops casting by selecting the default route again.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    /**
     * Selects routes directly, whereas mediarouter's button opens a chooser or controller dialog.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (selector == null) {
            return true;
        }

        MediaRouter router = MediaRouter.getInstance(getContext());
        MediaRouter.RouteInfo defaultRoute = router.getDefaultRoute();
        MediaRouter.RouteInfo selected = router.getSelectedRoute();

        if (selected != defaultRoute && selected.matchesSelector(selector)) {
            router.selectRoute(defaultRoute);
            return true;
        }

        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route != defaultRoute && route.matchesSelector(selector)) {
                router.selectRoute(route);
                break;
            }
        }
        return true;
    }

}
