/*
 * Launches the app through the manifest's launch intent. It checks that the activity is resumed
 * and set as UnityPlayer.currentActivity, and that at start it tells the GoogleDrive game object
 * no user is signed in.
 */
package com.jalrinor.openfilehelperlib;

import static org.junit.Assert.*;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchesFromTheManifestAndTellsUnityNobodyIsSignedIn() {
        ARMMNativeActivity activity = AppHarness.start();

        assertTrue(activity.isResumed());
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("false", AppHarness.last("GoogleDrive", "android_call_user_signed_in"));
        assertFalse(activity.IsSignedIntoGoogleDrive());
    }
}
