// Stand-in for Google Drive of Google Play services: what the picker screen shows.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

/**
 * Holds the picker's title and filter in package-level fields that DriveClient copies into the
 * picker intent; either may stay null.
 */
public final class OpenFileActivityOptions {
    public static final class Builder {
        private String activityTitle;
        private Filter selectionFilter;

        public Builder setActivityTitle(String title) {
            activityTitle = title;
            return this;
        }

        public Builder setSelectionFilter(Filter filter) {
            selectionFilter = filter;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(activityTitle, selectionFilter);
        }
    }

    final String activityTitle;
    final Filter selectionFilter;

    private OpenFileActivityOptions(String activityTitle, Filter selectionFilter) {
        this.activityTitle = activityTitle;
        this.selectionFilter = selectionFilter;
    }
}
