// Stand-in for Google Drive of Google Play services: a condition on the files the picker shows.
package com.google.android.gms.drive.query;

public interface Filter {
}
