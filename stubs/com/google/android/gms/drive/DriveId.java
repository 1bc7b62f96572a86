// Stand-in for Google Drive of Google Play services: the id of one Drive file, here the path of a
// file on this machine.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };

    private final String path;

    private DriveId(String path) {
        this.path = path;
    }

    /** The picker's part: the id of the file at this path. */
    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }
}
