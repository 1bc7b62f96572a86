// Stand-in for Google Drive of Google Play services: gives the IntentSender of the picker screen,
// told its title and the filter of the files it shows; its result carries the picked file's
// DriveId as extra "response_drive_id".
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class DriveClient {
    public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.OPEN_FILE";
    public static final String EXTRA_SELECTION_FILTER = "selection_filter";

    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent pickerIntent = new Intent(ACTION_OPEN_FILE)
                .putExtra(Intent.EXTRA_TITLE, options.activityTitle)
                .putExtra(EXTRA_SELECTION_FILTER, String.valueOf(options.selectionFilter));
        TaskCompletionSource<IntentSender> source = new TaskCompletionSource<>();
        source.setResult(PendingIntent.getActivity(context, 0, pickerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        return source.getTask();
    }
}
