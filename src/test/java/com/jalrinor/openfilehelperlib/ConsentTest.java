/*
 * Checks how UserConsentUtility decides whether the user is in the EEA, and how it reports each
 * consent request. Before each test the static flags are reset, a listener is installed that
 * records each callback as a string in heard, and the app is started. Each test then switches the
 * locale through Robolectric qualifiers before a request.
 */
package com.jalrinor.openfilehelperlib;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final List<String> heard = new ArrayList<>();
    private Context context;

    @Before
    public void startApp() {
        // The flags are static, so they are reset here; otherwise a value left by an earlier test
        // would be read before any request runs.
        UserConsentUtility.IsUserInEea = false;
        UserConsentUtility.IsConsentInfoIsUpdated = false;
        UserConsentUtility.SetCallbacksListener(new IConsentUtilityCallbacks() {
            @Override
            public void OnConsentInfoUpdated(boolean showingPersonalizedAds) {
                heard.add("updated:" + showingPersonalizedAds);
            }

            @Override
            public void OnFailedToUpdateConsentInfo() {
                heard.add("failed");
            }
        });
        context = AppHarness.start();
    }

    @Test
    public void locationFollowsTheDeviceLocale() {
        RuntimeEnvironment.setQualifiers("de-rDE");
        UserConsentUtility.RequestConsentInformation(context, "ca-app-pub-1~2");
        assertTrue(UserConsentUtility.IsConsentInfoIsUpdated);
        assertTrue(UserConsentUtility.IsUserInEea);

        RuntimeEnvironment.setQualifiers("en-rUS");
        UserConsentUtility.RequestConsentInformation(context, "ca-app-pub-1~2");
        assertFalse(UserConsentUtility.IsUserInEea);
        assertEquals(List.of("updated:true", "updated:false"), heard);

        // With the listener cleared, the request still updates the flags but adds nothing to
        // heard, which is why heard holds only two entries. A bare "en" locale with no region is
        // expected to count as inside the EEA.
        UserConsentUtility.SetCallbacksListener(null);
        RuntimeEnvironment.setQualifiers("en");
        UserConsentUtility.RequestConsentInformation(context, "ca-app-pub-1~2");
        assertTrue(UserConsentUtility.IsUserInEea);
    }

    @Test
    public void emptyIdFailsAndKeepsTheEarlierValues() {
        RuntimeEnvironment.setQualifiers("de-rDE");
        UserConsentUtility.RequestConsentInformation(context, "ca-app-pub-1~2");
        // An empty app id is expected to report a failure and leave both flags as the German
        // request set them.
        UserConsentUtility.RequestConsentInformation(context, "");

        assertEquals(List.of("updated:true", "failed"), heard);
        assertTrue(UserConsentUtility.IsConsentInfoIsUpdated);
        assertTrue(UserConsentUtility.IsUserInEea);
    }
}
