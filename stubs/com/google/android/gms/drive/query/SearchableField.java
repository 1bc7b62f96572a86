// Stand-in for Google Drive of Google Play services: the file fields a filter can test.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField("title");

    final String name;

    private SearchableField(String name) {
        this.name = name;
    }
}
