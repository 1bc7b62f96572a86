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
 * thread.
 */
public class CastConnectionManager {
  private static final String TAG = "Unity";

  // Error code sent to Unity when the selected route is not known.
  private static final int ERROR_ROUTE_NOT_FOUND = 1;

  private static CastConnectionManager sInstance;

  private final Activity mActivity;
  private final MediaRouter mMediaRouter;
  private MediaRouteSelector mMediaRouteSelector;
  private String mCastAppId;
  private Class<?> mActivityClass;

  private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
      UnityBridge.notifyCastDeviceListUpdated();
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
      UnityBridge.notifyCastDeviceListUpdated();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      UnityBridge.notifyCastDeviceListUpdated();
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      if (route.isSelected()) {
        UnityBridge.notifyVolumeChanged(getVolumeFraction(route));
      }
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
      Log.d(TAG, "Route selected: " + route.getName());
      startRemoteDisplay(CastDevice.getFromBundle(route.getExtras()));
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
          MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
          UnityBridge.notifyRemoteDisplaySessionStart(
              mActivity, route == null ? null : CastDevice.getFromBundle(route.getExtras()));
        }

        @Override
        public void onRemoteDisplaySessionError(Status errorReason) {
          UnityBridge.notifyError(errorReason.getStatusCode(), errorReason.getStatusMessage());
          mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
      };

  private CastConnectionManager(Activity activity) {
    mActivity = activity;
    mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
  }

  public static CastConnectionManager getInstance() {
    return sInstance;
  }

  public static void init(Activity activity) {
    sInstance = new CastConnectionManager(activity);
  }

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
        mMediaRouter.addCallback(
            mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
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

  /** The Cast devices found so far, as route id then friendly name for each in turn. */
  public String[] getNextCastDeviceListSection() {
    List<String> section = new ArrayList<>();
    for (MediaRouter.RouteInfo route : getCastRoutes()) {
      section.add(route.getId());
      section.add(route.getName());
    }
    return section.toArray(new String[0]);
  }

  public void selectRouteOnMainThread(final String routeId, final Class activityClass) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        for (MediaRouter.RouteInfo route : getCastRoutes()) {
          if (route.getId().equals(routeId)) {
            mActivityClass = activityClass;
            mMediaRouter.selectRoute(route);
            return;
          }
        }
        UnityBridge.notifyError(ERROR_ROUTE_NOT_FOUND, "No Cast device with route id " + routeId);
      }
    });
  }

  public void terminateSessionOnMainThread() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CastRemoteDisplayLocalService.stopService();
        mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        UnityBridge.notifyRemoteDisplaySessionEnd();
      }
    });
  }

  public void setCastVolume(float volume) {
    MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
    if (route != null) {
      route.requestSetVolume(Math.round(volume * route.getVolumeMax()));
    }
  }

  public double getCastVolume() {
    MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
    return route == null ? 0 : getVolumeFraction(route);
  }

  /** Remote display needs Android 4.4 (KitKat) or later. */
  public static boolean checkRemoteDisplayIsSupported(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  private static double getVolumeFraction(MediaRouter.RouteInfo route) {
    return route.getVolumeMax() == 0 ? 0 : (double) route.getVolume() / route.getVolumeMax();
  }

  private List<MediaRouter.RouteInfo> getCastRoutes() {
    List<MediaRouter.RouteInfo> castRoutes = new ArrayList<>();
    if (mMediaRouteSelector == null) {
      return castRoutes;
    }
    for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
      if (route.matchesSelector(mMediaRouteSelector)
          && CastDevice.getFromBundle(route.getExtras()) != null) {
        castRoutes.add(route);
      }
    }
    return castRoutes;
  }

  private void startRemoteDisplay(CastDevice castDevice) {
    if (castDevice == null) {
      return;
    }
    Intent intent = new Intent(mActivity, mActivityClass == null ? mActivity.getClass() : mActivityClass);
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent notificationPendingIntent =
        PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    CastRemoteDisplayLocalService.NotificationSettings settings =
        new CastRemoteDisplayLocalService.NotificationSettings.Builder()
            .setNotificationPendingIntent(notificationPendingIntent)
            .build();
    CastRemoteDisplayLocalService.startService(
        mActivity, CastRemoteDisplayUnityService.class, mCastAppId, castDevice, settings,
        mRemoteDisplayCallbacks);
  }
}
