// Stand-in for the support library's media router (android.support.v7.media), served only inside
// an AAR: which routes a caller wants, by the control categories they must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }
}
