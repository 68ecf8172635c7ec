// Stand-in for support-v7 mediarouter's MediaRouteSelector: the control categories a caller wants.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's selector, this one gives no way to read its categories back.
 */
public final class MediaRouteSelector {
    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
