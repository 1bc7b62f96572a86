// Stand-in for the YouTube player API (com.google.android.youtube.player), a jar that no
// registry serves; the YouTube app behind it cannot run here. It builds the player app's intent
// and reads the result that the player hands back.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    public static final String ACTION_PLAY = "com.google.android.youtube.api.StandalonePlayerActivity.START";
    public static final String PLAYER_PACKAGE = "com.google.android.youtube";
    public static final String EXTRA_DEVELOPER_KEY = "developer_key";
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_START_TIME_MILLIS = "start_time_millis";
    public static final String EXTRA_AUTOPLAY = "autoplay";
    public static final String EXTRA_LIGHTBOX_MODE = "lightbox_mode";
    public static final String EXTRA_INITIALIZATION_RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(ACTION_PLAY)
                .setPackage(PLAYER_PACKAGE)
                .putExtra("app_package", activity.getPackageName())
                .putExtra(EXTRA_DEVELOPER_KEY, developerKey)
                .putExtra(EXTRA_VIDEO_ID, videoId)
                .putExtra(EXTRA_START_TIME_MILLIS, timeMillis)
                .putExtra(EXTRA_AUTOPLAY, autoplay)
                .putExtra(EXTRA_LIGHTBOX_MODE, lightboxMode);
    }

    /** The result the player handed back, by name; UNKNOWN_ERROR when it handed back none. */
    public static YouTubeInitializationResult getReturnedInitializationResult(Intent resultIntent) {
        String name = resultIntent == null ? null : resultIntent.getStringExtra(EXTRA_INITIALIZATION_RESULT);
        try {
            return name == null ? YouTubeInitializationResult.UNKNOWN_ERROR : YouTubeInitializationResult.valueOf(name);
        } catch (IllegalArgumentException e) {
            return YouTubeInitializationResult.UNKNOWN_ERROR;
        }
    }
}
