// Stand-in for Google Drive of Google Play services: builds filters.
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    public static Filter contains(final SearchableField field, final String value) {
        return new Filter() {
            @Override
            public String toString() {
                return field.name + " contains " + value;
            }
        };
    }
}
