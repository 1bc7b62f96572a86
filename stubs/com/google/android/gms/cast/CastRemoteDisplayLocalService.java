// Stand-in for the Cast SDK of Google Play services: the service that casts a second screen to a
// Cast device. No device can be reached here, so the session's display is a display of this
// machine. startService starts the subclass through the Context; once Android creates it, it is
// getInstance(), creates its presentation on the display and reports the session started to its
// callbacks. stopService ends it.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;

import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {
    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);
    }

    public static final class NotificationSettings {
        public static final class Builder {
            private final NotificationSettings settings = new NotificationSettings();

            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                settings.notificationPendingIntent = pendingIntent;
                return this;
            }

            public NotificationSettings build() {
                return settings;
            }
        }

        private PendingIntent notificationPendingIntent;

        private NotificationSettings() {
        }
    }

    private static final int STATUS_DISPLAY_UNAVAILABLE = 2201;

    private static CastRemoteDisplayLocalService instance;
    private static String pendingApplicationId;
    private static CastDevice pendingDevice;
    private static Callbacks pendingCallbacks;

    private Callbacks callbacks;

    /**
     * The notification settings are ignored here, while the library shows them as the service's
     * foreground notification.
     */
    public static void startService(Context activityContext, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice device, NotificationSettings notificationSettings,
                                    Callbacks callbacks) {
        pendingApplicationId = applicationId;
        pendingDevice = device;
        pendingCallbacks = callbacks;
        activityContext.startService(new Intent(activityContext, serviceClass));
    }

    public static void stopService() {
        CastRemoteDisplayLocalService service = instance;
        if (service != null) {
            instance = null;
            service.onDismissPresentation();
            service.stopSelf();
        }
    }

    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public void onCreate() {
        super.onCreate();
        callbacks = pendingCallbacks;
        if (callbacks == null || pendingDevice == null || pendingApplicationId == null) {
            stopSelf();
            return;
        }
        instance = this;
        callbacks.onServiceCreated(this);
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) {
            callbacks.onRemoteDisplaySessionError(new Status(STATUS_DISPLAY_UNAVAILABLE, "No display for the remote display session"));
            instance = null;
            stopSelf();
            return;
        }
        onCreatePresentation(display);
        callbacks.onRemoteDisplaySessionStarted(this);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            stopService();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
