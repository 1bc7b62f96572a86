/*
 * Checks what BillingManager reports to the GooglePlayBillingService game object for init, product
 * queries and purchase flows. These run against a BillingClient whose store the tests fill with
 * placePurchase and placeProduct. Before each test the store is cleared and the _instance field is
 * nulled, so no manager carries over from an earlier test. After each test the callback name is
 * set back to GO.
 */
package jalrinor.iaplibrary;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalrinor.openfilehelperlib.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String GO = "GooglePlayBillingService";

    @Before
    public void startApp() throws Exception {
        BillingClient.clearStore();
        AppHarness.setStatic(BillingManager.class, "_instance", null);
        AppHarness.start();
    }

    @After
    public void restoreName() {
        // The name is set through a static method, and stateQueriesAndTheCallbackName changes it
        // to Shop; putting GO back lets later tests find their messages under GO.
        BillingManager.SetCallbackGameObjectName(GO);
    }

    @Test
    public void initTellsUnityThenHandsOnOnlyPurchasesSignedWithTheKey() throws Exception {
        SecurityTest.Signer signer = new SecurityTest.Signer();
        String good = "{\"productId\":\"gold\",\"purchaseToken\":\"t1\"}";
        String forged = "{\"productId\":\"silver\",\"purchaseToken\":\"t2\"}";
        BillingClient.placePurchase(BillingClient.SkuType.INAPP, new Purchase(good, signer.sign(good)));
        // This subscription carries silver's JSON but a signature made over gold's, so it should
        // fail verification.
        BillingClient.placePurchase(BillingClient.SkuType.SUBS, new Purchase(forged, signer.sign(good)));

        BillingManager.GetInstance().Init(signer.publicKey());

        // Init is expected to report once with an empty payload, hand on only the gold purchase,
        // and report a single failure with -1000 for the forged one.
        assertEquals(Collections.singletonList(""), AppHarness.told(GO, "android_call_OnBillingInitialized"));
        assertEquals(Collections.singletonList(good), AppHarness.told(GO, "android_call_OnHandlePurchase"));
        assertEquals(Collections.singletonList("-1000"), AppHarness.told(GO, "android_call_OnPurchaseFailed"));
    }

    @Test
    public void fetchProductsInfoSendsEachProductTheStoreHolds() throws Exception {
        BillingManager.GetInstance().FetchProductsInfo("inapp", "gold;silver");
        // With nothing placed in the store yet, the fetch is expected to send no product details
        // at all.
        assertTrue(AppHarness.told(GO, "android_call_OnProductDetailsFetched").isEmpty());

        String gold = "{\"productId\":\"gold\",\"price\":\"1\"}";
        String silver = "{\"productId\":\"silver\",\"price\":\"2\"}";
        BillingClient.placeProduct("inapp", new SkuDetails(gold));
        BillingClient.placeProduct("inapp", new SkuDetails(silver));
        BillingClient.placeProduct("inapp", new SkuDetails("{\"productId\":\"bronze\"}"));
        BillingClient.placeProduct("subs", new SkuDetails("{\"productId\":\"gold\"}"));
        // Bronze was not asked for and the second gold is a subs product, so only gold and silver
        // come back, in the order asked.
        BillingManager.GetInstance().FetchProductsInfo("inapp", "gold;silver");

        assertEquals(Arrays.asList(gold, silver), AppHarness.told(GO, "android_call_OnProductDetailsFetched"));
    }

    @Test
    public void purchaseAndUpgradeEndCancelledInTheUnpaidStore() {
        BillingManager.GetInstance().InitiatePurchaseFlow("gold", "inapp");
        BillingManager.GetInstance().UpgradeSubscription("premium", "basic");

        String cancelled = Integer.toString(BillingClient.BillingResponse.USER_CANCELED);
        // Both the purchase and the upgrade are expected to end with USER_CANCELED, one report
        // each, in call order.
        assertEquals(Arrays.asList(cancelled, cancelled), AppHarness.told(GO, "android_call_OnPurchaseFailed"));
    }

    @Test
    public void stateQueriesAndTheCallbackName() {
        assertFalse(BillingManager.IsInitialized());
        // An empty key is still expected to leave the manager initialized.
        BillingManager.GetInstance().Init("");
        assertTrue(BillingManager.IsInitialized());
        assertTrue(BillingManager.GetInstance().AreSubscriptionsSupported());

        BillingManager.SetCallbackGameObjectName("Shop");
        BillingManager.GetInstance().InitiatePurchaseFlow("gold", "inapp");
        // After the rename, the failure goes to Shop rather than GO, with the payload 1.
        assertEquals("1", AppHarness.last("Shop", "android_call_OnPurchaseFailed"));

        BillingManager.GetInstance().destroy();
        assertFalse(BillingManager.IsInitialized());
    }
}
