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

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private static final String GO = "CastCallbacks";
    private static final String APP_ID = "ABCD1234";

    private MediaRouter router;

    @Before
    public void startApp() throws Exception {
        AppHarness.setStatic(CastConnectionManager.class, "sInstance", null);
        AppHarness.start();
        router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            router.removeRoute(route);
        }
    }

    @After
    public void teardown() {
        UnityBridge._native_teardownRemoteDisplay();
    }

    /** The network's part: a Cast device running the app appears. */
    private MediaRouter.RouteInfo addDevice(String routeId, String name) {
        Bundle extras = new Bundle();
        new CastDevice("device-" + routeId, name).putInBundle(extras);
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(routeId, name, extras,
                Collections.singletonList(CastMediaControlIntent.categoryForCast(APP_ID)), 10, 20);
        router.addRoute(route);
        return route;
    }

    private CastRemoteDisplayUnityService selectAndCreateService(String routeId) {
        UnityBridge._native_selectCastDevice(routeId);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(CastRemoteDisplayUnityService.class, started).create().get();
    }

    @Test
    public void scanListsTheDevicesThatAppear() {
        UnityBridge._native_startScan(APP_ID, GO);
        addDevice("r1", "Living room");

        assertEquals(Collections.singletonList(""), AppHarness.told(GO, "_callback_OnCastDevicesUpdated"));
        addDevice("r2", "Kitchen");
        assertArrayEquals(new String[] {"r1", "Living room", "r2", "Kitchen"}, UnityBridge._native_getCastDevices());
    }

    @Test
    public void emptyAppIdOrCallbackNameStartsNoScan() {
        UnityBridge._native_startScan("", "Other");
        UnityBridge._native_startScan(APP_ID, "");
        addDevice("r1", "Living room");

        assertTrue(AppHarness.told("Other", "_callback_OnCastDevicesUpdated").isEmpty());
        assertEquals(0, UnityBridge._native_getCastDevices().length);
    }

    @Test
    public void selectingADeviceStartsTheRemoteDisplaySession() {
        UnityBridge._native_startScan(APP_ID, GO);
        addDevice("r1", "Living room");

        CastRemoteDisplayUnityService service = selectAndCreateService("r1");

        assertEquals("device-r1", AppHarness.last(GO, "_callback_OnRemoteDisplaySessionStart"));
        assertSame(service, CastRemoteDisplayLocalService.getInstance());
        UnityBridge._native_setRemoteDisplayTexture(7);
        UnityBridge._native_renderFrame();
    }

    @Test
    public void stopAndTeardownEndTheSessionAndTheScan() {
        UnityBridge._native_startScan(APP_ID, GO);
        addDevice("r1", "Living room");
        selectAndCreateService("r1");

        UnityBridge._native_stopRemoteDisplaySession();
        assertEquals("", AppHarness.last(GO, "_callback_OnRemoteDisplaySessionEnd"));
        assertNull(CastRemoteDisplayLocalService.getInstance());
        assertNull(router.getSelectedRoute());

        UnityBridge._native_teardownRemoteDisplay();
        addDevice("r2", "Kitchen");
        assertEquals(2, AppHarness.told(GO, "_callback_OnRemoteDisplaySessionEnd").size());
        assertEquals(1, AppHarness.told(GO, "_callback_OnCastDevicesUpdated").size());
    }

    @Test
    public void volumeIsSetAndReadAsAFraction() {
        UnityBridge._native_startScan(APP_ID, GO);
        addDevice("r1", "Living room");
        assertEquals(0.0, UnityBridge._native_getCastVolume(), 0);
        selectAndCreateService("r1");

        UnityBridge._native_setCastVolume(0.5f);

        assertEquals(0.5, UnityBridge._native_getCastVolume(), 0);
        assertEquals("0.5", AppHarness.last(GO, "_callback_OnVolumeUpdated"));
    }

    @Test
    public void supportAndConfigurationOnlyInitialize() {
        assertTrue(UnityBridge._native_is_cast_supported());
        UnityBridge._native_setPluginConfiguration(1, 0, 0, 1);
        assertNotNull(CastConnectionManager.getInstance());
    }

    @Test
    public void selectingAnUnknownDeviceIsAnError() {
        UnityBridge._native_startScan(APP_ID, GO);
        UnityBridge._native_selectCastDevice("nope");

        assertEquals("1:No Cast device with route id nope", AppHarness.last(GO, "_callback_OnCastError"));
    }
}
