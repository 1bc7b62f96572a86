// Stand-in for Google Drive of Google Play services: names a registered listener.
package com.google.android.gms.drive.events;

public interface ListenerToken {
}
