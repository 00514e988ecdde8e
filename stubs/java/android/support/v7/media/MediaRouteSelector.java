/*
 * Stand-in for Google Cast (mediarouter-v7 MediaRouteSelector): the control categories a route must
 * support to be of interest, made with MediaRouteSelector.Builder.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {

    final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(new ArrayList<>(controlCategories));
    }

    public static final class Builder {

        private final List<String> controlCategories = new ArrayList<>();

        /**
         * Takes null here; mediarouter throws IllegalArgumentException.
         */
        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(controlCategories);
        }

    }

}
