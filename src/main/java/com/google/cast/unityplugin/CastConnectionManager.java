/*
 * Unity's calls are turned into MediaRouter work by posting it with runOnUiThread. setCastAppId
 * has to run before startScanOnMainThread, because the scan registers the router callback with the
 * selector that setCastAppId builds. Router callbacks rebuild the device array on every route
 * change and keep the volume fraction current. Selecting a route starts the remote display
 * service, whose callbacks report the session start to Unity or, on error, unselect the route
 * again. Unity reads results back through the two getters and hears of changes through UnityBridge
 * notifications.
 */
package com.google.cast.unityplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovers the Cast devices for the Cast app id, keeps the selected one and runs the remote
 * display session on it. Unity calls in from its own thread; the router is only used on the main
 * thread, and what Unity reads (the device list and the selected device's volume) is kept up to
 * date there from the router's callbacks.
 */
public class CastConnectionManager {
  private static final String TAG = "Unity";

  // Error code sent to Unity when the selected route is not known.
  private static final int ERROR_ROUTE_NOT_FOUND = 1;

  /**
   * Set by init and null until then; each later init replaces it with a new manager.
   */
  private static CastConnectionManager sInstance;

  private final Activity mActivity;
  /**
   * Assigned in a task the constructor posts to the main thread, so it stays null until that task
   * has run; the methods below reach it through tasks posted later to the same thread.
   */
  private MediaRouter mMediaRouter;
  private MediaRouteSelector mMediaRouteSelector;
  /**
   * Handed to the remote display service when a session starts.
   */
  private String mCastAppId;
  /**
   * Activity class used for the session notification's intent. It is set just before a route is
   * selected, and when it is null startRemoteDisplay uses the calling activity's own class.
   */
  private Class<?> mActivityClass;
  /**
   * Flat pairs of device id then name. The array is replaced whole on each update, so a reader on
   * Unity's thread sees either the old array or the new one, and volatile makes the new reference
   * visible there.
   */
  private volatile String[] mCastDevices = new String[0];
  /**
   * Fraction from 0 to 1 of the selected route's volume; it is 0 while no route is selected.
   */
  private volatile double mCastVolume;

  /**
   * Any add, remove or change rebuilds the whole list rather than patching it, then tells Unity.
   */
  private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
      updateCastDevices();
      UnityBridge.notifyCastDeviceListUpdated();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
      updateCastDevices();
      UnityBridge.notifyCastDeviceListUpdated();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      updateCastDevices();
      UnityBridge.notifyCastDeviceListUpdated();
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      // Volume changes on routes that are not selected are ignored, so the stored fraction tracks
      // only the route in use.
      if (route.isSelected()) {
        mCastVolume = getVolumeFraction(route);
        UnityBridge.notifyVolumeChanged(mCastVolume);
      }
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
      Log.d(TAG, "Route selected: " + route.getName());
      // Read at selection so that getCastVolume is right before any volume-change callback
      // arrives.
      mCastVolume = getVolumeFraction(route);
      // getFromBundle may give null for a route without Cast extras, in which case
      // startRemoteDisplay does nothing.
      startRemoteDisplay(CastDevice.getFromBundle(route.getExtras()));
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
      mCastVolume = 0;
    }
  };

  private final CastRemoteDisplayLocalService.Callbacks mRemoteDisplayCallbacks =
      new CastRemoteDisplayLocalService.Callbacks() {
        @Override
        public void onServiceCreated(CastRemoteDisplayLocalService service) {
          Log.d(TAG, "Remote display service created.");
        }

        @Override
        public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service) {
          // The reported device is the one on the route selected now, or null when no route is
          // selected.
          MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
          UnityBridge.notifyRemoteDisplaySessionStart(
              mActivity, route == null ? null : CastDevice.getFromBundle(route.getExtras()));
        }

        @Override
        public void onRemoteDisplaySessionError(Status errorReason) {
          UnityBridge.notifyError(errorReason.getStatusCode(), errorReason.getStatusMessage());
          // Unselecting after an error triggers onRouteUnselected, which sets the volume back to
          // 0.
          mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
      };

  /**
   * Only the activity is kept here; the router is fetched inside a main-thread task, since the
   * router is only touched on that thread.
   */
  private CastConnectionManager(final Activity activity) {
    mActivity = activity;
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
      }
    });
  }

  public static CastConnectionManager getInstance() {
    return sInstance;
  }

  public static void init(Activity activity) {
    sInstance = new CastConnectionManager(activity);
  }

  /**
   * The selector matches only routes able to run this Cast app id. A scan that is already running
   * keeps the selector object it was started with.
   */
  public void setCastAppId(String castAppId) {
    mCastAppId = castAppId;
    mMediaRouteSelector = new MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(castAppId))
        .build();
  }

  public void startScanOnMainThread() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The active-scan flag makes the router search for devices rather than only report routes
        // it already knows.
        mMediaRouter.addCallback(
            mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // The list is filled at once from routes the router already holds, without waiting for an
        // add callback.
        updateCastDevices();
      }
    });
  }

  public void stopScanOnMainThread() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
      }
    });
  }

  /** The Cast devices found so far, as Cast device id then friendly name for each in turn. */
  public String[] getNextCastDeviceListSection() {
    // A copy is returned so the caller cannot alter the shared array; for example, two devices
    // give four strings.
    return mCastDevices.clone();
  }

  public void selectRouteOnMainThread(final String deviceId, final Class activityClass) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Devices are matched by Cast device id, not by route id, and the first match wins.
        for (MediaRouter.RouteInfo route : getCastRoutes()) {
          if (CastDevice.getFromBundle(route.getExtras()).getDeviceId().equals(deviceId)) {
            // Stored before selectRoute, because onRouteSelected reads it when building the
            // notification intent.
            mActivityClass = activityClass;
            mMediaRouter.selectRoute(route);
            return;
          }
        }
        // Reached when no listed route has this id, including when no app id has been set, since
        // getCastRoutes is empty then.
        UnityBridge.notifyError(ERROR_ROUTE_NOT_FOUND, "No Cast device with id " + deviceId);
      }
    });
  }

  public void terminateSessionOnMainThread() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The service is stopped before the route is unselected. Unity is told the session ended
        // whether or not a session was running.
        CastRemoteDisplayLocalService.stopService();
        mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        UnityBridge.notifyRemoteDisplaySessionEnd();
      }
    });
  }

  public void setCastVolume(final float volume) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
        if (route != null) {
          // Unity's fraction is scaled to the route's integer range and rounded, so 0.5 with a
          // maximum of 20 requests 10. The stored fraction changes only when the volume-change
          // callback comes back.
          route.requestSetVolume(Math.round(volume * route.getVolumeMax()));
        }
      }
    });
  }

  public double getCastVolume() {
    return mCastVolume;
  }

  /** Remote display needs Android 4.4 (KitKat) or later. */
  public static boolean checkRemoteDisplayIsSupported(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  private static double getVolumeFraction(MediaRouter.RouteInfo route) {
    // A route with no volume range gives 0 instead of dividing by zero; volume 10 of 20 gives 0.5.
    return route.getVolumeMax() == 0 ? 0 : (double) route.getVolume() / route.getVolumeMax();
  }

  /**
   * Runs on the main thread, from router callbacks or the scan task. It builds a fresh list and
   * publishes it with a single assignment.
   */
  private void updateCastDevices() {
    List<String> devices = new ArrayList<>();
    for (MediaRouter.RouteInfo route : getCastRoutes()) {
      devices.add(CastDevice.getFromBundle(route.getExtras()).getDeviceId());
      devices.add(route.getName());
    }
    mCastDevices = devices.toArray(new String[0]);
  }

  private List<MediaRouter.RouteInfo> getCastRoutes() {
    List<MediaRouter.RouteInfo> castRoutes = new ArrayList<>();
    // With no selector, no route can match yet.
    if (mMediaRouteSelector == null) {
      return castRoutes;
    }
    for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
      // A route must match the app's category and also carry a CastDevice, which lets callers use
      // getFromBundle's result without checking for null.
      if (route.matchesSelector(mMediaRouteSelector)
          && CastDevice.getFromBundle(route.getExtras()) != null) {
        castRoutes.add(route);
      }
    }
    return castRoutes;
  }

  private void startRemoteDisplay(CastDevice castDevice) {
    // A route without a CastDevice starts no session.
    if (castDevice == null) {
      return;
    }
    Intent intent = new Intent(mActivity, mActivityClass == null ? mActivity.getClass() : mActivityClass);
    // Reorder-to-front brings an existing instance of the activity forward instead of stacking a
    // new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent notificationPendingIntent =
        PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    CastRemoteDisplayLocalService.NotificationSettings settings =
        new CastRemoteDisplayLocalService.NotificationSettings.Builder()
            .setNotificationPendingIntent(notificationPendingIntent)
            .build();
    // The service class passed here is the one that draws the Unity texture, and
    // mRemoteDisplayCallbacks receives its session start and errors.
    CastRemoteDisplayLocalService.startService(
        mActivity, CastRemoteDisplayUnityService.class, mCastAppId, castDevice, settings,
        mRemoteDisplayCallbacks);
  }
}
