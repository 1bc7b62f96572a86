/*
 * Static methods called from Unity pass Cast remote display requests to the CastConnectionManager
 * singleton, and the notify methods call back into Unity through UnityPlayer.UnitySendMessage.
 * Every _native_ method except _native_is_cast_supported first creates the manager from Unity's
 * current activity if it does not exist yet. Scanning, session and route work goes to the
 * manager's main-thread methods, while frame rendering and the texture id go to the running
 * CastRemoteDisplayUnityService, if there is one. Notifications target the game object name that
 * _native_startScan stores and that nothing here clears. Until a start-scan call with non-empty
 * arguments has run, each notify call only logs a warning.
 */
package com.google.cast.unityplugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.unity3d.player.UnityPlayer;

/**
 * Static entry points called from Unity for the Cast remote display plugin, and notifications
 * sent back to the Unity callback game object.
 */
public class UnityBridge {
  private static final String TAG = "Unity";

  // The name of the Unity game object to notify about Cast-related events
  private static String sCallbackGameObjectName;

  /**
   * Both arguments are checked before anything is stored, so an empty one leaves the previous app
   * id and callback name in place and starts no scan. The app id and callback name are set before
   * the scan begins, so notifications issued once scanning runs already have a target.
   */
  public static void _native_startScan(@NonNull String castAppId, @NonNull String callbackGameObjectName) {
    Log.d(TAG, "StartScan. Setting the cast app id to " + castAppId);
    // This runs before validation, so even a rejected call creates the manager.
    initializeIfNeeded();

    if (TextUtils.isEmpty(castAppId)) {
      Log.d(TAG, "Cannot start scan, castAppId was empty.");
      return;
    }

    if (TextUtils.isEmpty(callbackGameObjectName)) {
      Log.d(TAG, "Cannot start scan, callbackGameObjectName was empty.");
      return;
    }

    CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
    castConnectionManager.setCastAppId(castAppId);
    sCallbackGameObjectName = callbackGameObjectName;
    castConnectionManager.startScanOnMainThread();
  }

  /** Stops the current remote display session as requested by Unity. */
  public static void _native_stopRemoteDisplaySession() {
    Log.d(TAG, "Stopping the current remote display session as requested by Unity.");
    initializeIfNeeded();
    CastConnectionManager.getInstance().terminateSessionOnMainThread();
  }

  public static void _native_setPluginConfiguration(float color_r, float color_g, float color_b, float color_a) {
    // The configuration values are currently ignored.
    Log.d(TAG, "Receiving plugin configuration.");
    // The call still creates the manager if it is absent.
    initializeIfNeeded();
  }

  /**
   * Called from unity when the user has selected a cast device.
   * @param deviceId The id of the Cast device to select, as the device list gives it
   */
  public static void _native_selectCastDevice(@NonNull String deviceId) {
    Log.d(TAG, "Route selected: " + deviceId);
    initializeIfNeeded();
    // The Unity activity's class is passed along with the device id, so
    // UnityPlayer.currentActivity must be set.
    CastConnectionManager.getInstance().selectRouteOnMainThread(deviceId, UnityPlayer.currentActivity.getClass());
  }

  public static void _native_renderFrame() {
    // The local service instance is read before initialization and cast to the Unity subclass.
    // With no running service the frame is skipped without notice.
    CastRemoteDisplayUnityService remoteDisplayService =
        (CastRemoteDisplayUnityService) CastRemoteDisplayLocalService.getInstance();
    initializeIfNeeded();
    if (remoteDisplayService != null) {
      remoteDisplayService.renderFrame();
    }
  }

  public static String[] _native_getCastDevices() {
    Log.d(TAG, "Fetching routes.");
    initializeIfNeeded();
    return CastConnectionManager.getInstance().getNextCastDeviceListSection();
  }

  /**
   * Unlike _native_stopRemoteDisplaySession, this also stops scanning. The callback object name
   * stays set, so later notifications still reach Unity.
   */
  public static void _native_teardownRemoteDisplay() {
    Log.d(TAG, "Stopping the remote display service as requested by Unity");
    initializeIfNeeded();

    CastConnectionManager castConnectionManager = CastConnectionManager.getInstance();
    castConnectionManager.terminateSessionOnMainThread();
    castConnectionManager.stopScanOnMainThread();
  }

  /**
   * The id is narrowed to int, so values beyond the int range wrap: for example, 4294967297
   * becomes 1. With no running service the id is dropped, not kept for later.
   */
  public static void _native_setRemoteDisplayTexture(long textureId) {
    Log.e(TAG, "New texture ID: " + textureId);
    initializeIfNeeded();
    CastRemoteDisplayUnityService remoteDisplayService =
        (CastRemoteDisplayUnityService) CastRemoteDisplayLocalService.getInstance();
    if (remoteDisplayService != null) {
      remoteDisplayService.setTextureId((int) textureId);
    }
  }

  public static void _native_setCastVolume(float vol){
    Log.e(TAG, "Setting volume to: " + vol);
    initializeIfNeeded();
    CastConnectionManager connection = CastConnectionManager.getInstance();
    // The manager can still be null here if initialization did not produce one.
    if (connection != null) {
        connection.setCastVolume(vol);
    }
  }

  public static double _native_getCastVolume(){
    Log.e(TAG, "Getting volume");
    initializeIfNeeded();
    CastConnectionManager connection = CastConnectionManager.getInstance();
    if (connection != null) {
        return connection.getCastVolume();
    }
    // -1.0 tells Unity that no manager exists.
    return -1.0;
  }

  public static boolean _native_is_cast_supported() {
    // This does not initialize the manager; it only checks the current activity.
    return CastConnectionManager.checkRemoteDisplayIsSupported(UnityPlayer.currentActivity);
  }

  public static void notifyVolumeChanged(double volume){
    Log.d(TAG, "Notify volume updated!");

    // A local copy keeps the null check and the send on the same value.
    String callbackName = sCallbackGameObjectName;
    if (callbackName != null) {
      UnityPlayer.UnitySendMessage(
          callbackName,
          "_callback_OnVolumeUpdated",
          Double.toString(volume));
      return;
    }
    Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
  }

  /** Notifies unity that the route list has been updated. */
  public static void notifyCastDeviceListUpdated() {
    Log.d(TAG, "Notify Routes updated!");
    String callbackName = sCallbackGameObjectName;
    if (callbackName != null) {
      // The message carries no data; Unity reads the list itself through _native_getCastDevices.
      UnityPlayer.UnitySendMessage(
          callbackName,
          "_callback_OnCastDevicesUpdated",
          "");
      return;
    }
    Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
  }

  /** Notify unity that the remote display session has started. */
  public static void notifyRemoteDisplaySessionStart(Context context, CastDevice castDevice) {
    Log.d(TAG, "Notified Unity of RD session start.");
    if (castDevice == null) {
      Log.d(TAG, "Selected device was null.");
      return;
    }

    if (sCallbackGameObjectName == null) {
      Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
      return;
    }

    // Unity gets the device id, or the text Unknown device when the id is null or empty.
    String deviceId = castDevice.getDeviceId();
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = "Unknown device";
    }
    UnityPlayer.UnitySendMessage(
        sCallbackGameObjectName,
        "_callback_OnRemoteDisplaySessionStart",
        deviceId);
  }

  /** Notify unity that the remote display session has ended. */
  public static void notifyRemoteDisplaySessionEnd() {
    Log.d(TAG, "Notified Unity of RD session end.");

    String callbackName = sCallbackGameObjectName;
    if (callbackName != null) {
      UnityPlayer.UnitySendMessage(callbackName, "_callback_OnRemoteDisplaySessionEnd", "");
      return;
    }
    Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
  }

  /** Notify Unity that the API has encountered an error. */
  public static void notifyError(int errorCode, String errorMsg) {
    Log.w(TAG, "Notified Unity of error. ErrorCode: " + errorCode + " ErrorMessage: " + errorMsg);

    String callbackName = sCallbackGameObjectName;
    if (callbackName != null) {
      // The payload joins code and message with a colon: code 7 and message Timeout give
      // 7:Timeout, and a null message gives 7:null.
      UnityPlayer.UnitySendMessage(callbackName, "_callback_OnCastError", errorCode + ":" + errorMsg);
      return;
    }
    Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
  }

  /**
   * Each _native_ method except _native_is_cast_supported calls this. It relies on
   * UnityPlayer.currentActivity being set when the first call arrives.
   */
  private static void initializeIfNeeded() {
    if (CastConnectionManager.getInstance() == null) {
      CastConnectionManager.init(UnityPlayer.currentActivity);
    }
  }
}
