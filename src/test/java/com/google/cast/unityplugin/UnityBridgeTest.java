/*
 * Drives UnityBridge's native entry points the way Unity does, each from a new thread, then lets
 * the main looper run whatever was posted. The tests check the messages sent to the Unity object
 * named GO, read back through AppHarness. Routes added directly to the router play the part of
 * devices appearing on the network. A started service is built from the intent the plugin sent.
 */
package com.google.cast.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.jalrinor.openfilehelperlib.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * Name of the Unity object the bridge reports to; it is passed to startScan.
     */
    private static final String GO = "CastCallbacks";
    private static final String APP_ID = "ABCD1234";

    private MediaRouter router;

    @Before
    public void startApp() throws Exception {
        // Clears the singleton so each test starts without a manager left from an earlier one.
        AppHarness.setStatic(CastConnectionManager.class, "sInstance", null);
        AppHarness.start();
        router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        // Routes left in the router are removed, so only routes the test adds are seen.
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            router.removeRoute(route);
        }
    }

    @After
    public void teardown() throws Exception {
        // Runs after every test so no scan or session outlives it.
        unity(UnityBridge::_native_teardownRemoteDisplay);
    }

    /** Calls an entry point from a thread of its own, as Unity does, then runs what it posted. */
    private static <T> T unity(Callable<T> entry) throws Exception {
        // get blocks until the entry returns, then idle runs the tasks it posted to the main
        // thread, so their effects are visible once this returns.
        FutureTask<T> call = new FutureTask<>(entry);
        new Thread(call).start();
        T result = call.get();
        AppHarness.idle();
        return result;
    }

    private static void unity(Runnable entry) throws Exception {
        unity(Executors.callable(entry));
    }

    /** The network's part: a Cast device running the app appears. */
    private MediaRouter.RouteInfo addDevice(String routeId, String name) {
        Bundle extras = new Bundle();
        // The device id is "device-" plus the route id, for example device-r1, and the tests
        // select devices by it.
        new CastDevice("device-" + routeId, name).putInBundle(extras);
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(routeId, name, extras,
                Collections.singletonList(CastMediaControlIntent.categoryForCast(APP_ID)), 10, 20);
        router.addRoute(route);
        return route;
    }

    private CastRemoteDisplayUnityService selectAndCreateService(String deviceId) throws Exception {
        unity(() -> UnityBridge._native_selectCastDevice(deviceId));
        // Selecting sends an intent to start the service, but nothing creates it, so the test
        // builds and creates it from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(CastRemoteDisplayUnityService.class, started).create().get();
    }

    @Test
    public void scanListsTheDevicesThatAppear() throws Exception {
        assertTrue(unity(UnityBridge::_native_is_cast_supported));
        unity(() -> UnityBridge._native_setPluginConfiguration(1, 0, 0, 1));
        // A non-null instance here shows the configuration call created the manager.
        assertNotNull(CastConnectionManager.getInstance());
        unity(() -> UnityBridge._native_startScan(APP_ID, GO));
        addDevice("r1", "Living room");

        // The first device added produces a single list update, told with an empty message.
        assertEquals(Collections.singletonList(""), AppHarness.told(GO, "_callback_OnCastDevicesUpdated"));
        addDevice("r2", "Kitchen");
        // Ids and names come back flat, in the order the routes were added.
        assertArrayEquals(new String[] {"device-r1", "Living room", "device-r2", "Kitchen"}, unity(UnityBridge::_native_getCastDevices));
    }

    @Test
    public void emptyAppIdOrCallbackNameStartsNoScan() throws Exception {
        // An empty app id, and then an empty callback name, each leave the scan off, so the device
        // added afterwards is neither reported nor listed.
        unity(() -> UnityBridge._native_startScan("", "Other"));
        unity(() -> UnityBridge._native_startScan(APP_ID, ""));
        addDevice("r1", "Living room");

        assertTrue(AppHarness.told("Other", "_callback_OnCastDevicesUpdated").isEmpty());
        assertEquals(0, UnityBridge._native_getCastDevices().length);
    }

    @Test
    public void selectingADeviceStartsTheRemoteDisplaySession() throws Exception {
        unity(() -> UnityBridge._native_startScan(APP_ID, GO));
        addDevice("r1", "Living room");

        CastRemoteDisplayUnityService service = selectAndCreateService("device-r1");

        // The session start reports the selected device's id.
        assertEquals("device-r1", AppHarness.last(GO, "_callback_OnRemoteDisplaySessionStart"));
        assertSame(service, CastRemoteDisplayLocalService.getInstance());
        // Setting a texture and rendering after the session starts must not throw.
        unity(() -> UnityBridge._native_setRemoteDisplayTexture(7));
        unity(UnityBridge::_native_renderFrame);
    }

    @Test
    public void stopAndTeardownEndTheSessionAndTheScan() throws Exception {
        unity(() -> UnityBridge._native_startScan(APP_ID, GO));
        addDevice("r1", "Living room");
        selectAndCreateService("device-r1");

        // Stopping reports the end, stops the service, unselects the route and brings the volume
        // back to 0.
        unity(UnityBridge::_native_stopRemoteDisplaySession);
        assertEquals("", AppHarness.last(GO, "_callback_OnRemoteDisplaySessionEnd"));
        assertNull(CastRemoteDisplayLocalService.getInstance());
        assertNull(router.getSelectedRoute());
        assertEquals(0.0, unity(UnityBridge::_native_getCastVolume), 0);

        // Teardown reports one more session end and turns the scan off, so the device added
        // afterwards triggers no second list update.
        unity(UnityBridge::_native_teardownRemoteDisplay);
        addDevice("r2", "Kitchen");
        assertEquals(2, AppHarness.told(GO, "_callback_OnRemoteDisplaySessionEnd").size());
        assertEquals(1, AppHarness.told(GO, "_callback_OnCastDevicesUpdated").size());
    }

    @Test
    public void volumeIsSetAndReadAsAFraction() throws Exception {
        unity(() -> UnityBridge._native_startScan(APP_ID, GO));
        addDevice("r1", "Living room");
        // Before any route is selected, the volume reads 0.
        assertEquals(0.0, unity(UnityBridge::_native_getCastVolume), 0);
        selectAndCreateService("device-r1");

        // Half the route's range is requested; both the fraction read back and the value told to
        // Unity come from the router's volume callback.
        unity(() -> UnityBridge._native_setCastVolume(0.5f));

        assertEquals(0.5, unity(UnityBridge::_native_getCastVolume), 0);
        assertEquals("0.5", AppHarness.last(GO, "_callback_OnVolumeUpdated"));
    }

    @Test
    public void selectingAnUnknownDeviceIsAnError() throws Exception {
        unity(() -> UnityBridge._native_startScan(APP_ID, GO));
        unity(() -> UnityBridge._native_selectCastDevice("nope"));

        // Errors reach Unity as the code, a colon, then the text; 1 is the route-not-found code.
        assertEquals("1:No Cast device with id nope", AppHarness.last(GO, "_callback_OnCastError"));
    }
}
