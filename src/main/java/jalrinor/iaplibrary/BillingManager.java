/*
 * Bridges Google Play Billing to a Unity game object through UnitySendMessage string messages.
 * Init must come first: it stores the public key, connects the BillingClient, tells Unity that
 * billing is initialized and then queries owned in-app and subscription purchases. Each purchase,
 * whether from that query or from onPurchasesUpdated, is checked by signature. Verified purchases
 * are kept in mPurchases and their JSON is sent to Unity; the others are reported as failures.
 * Purchase flows and product queries go through executeServiceRequest, which runs them at once
 * when connected and otherwise after a fresh connection succeeds.
 */
package jalrinor.iaplibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener
{
    private static final String TAG = "Unity";

    /**
     * Placed in mBillingClientResponseCode by the constructor, so getBillingClientResponseCode
     * returns -1 until the first setup attempt finishes.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    /**
     * Sent as the string "-1000" in the purchase-failed message when a signature check fails,
     * including when the check throws IOException.
     */
    public static final int SIGNUTURE_IS_NOT_VERIFIED_RESULT_CODE = -1000;

    /**
     * UnitySendMessage invokes a method with this exact name on the target game object, so the
     * Unity side must define methods matching each of these names.
     */
    public static final String UNITY_CALLBACK_ON_BILLING_INITIALIZED = "android_call_OnBillingInitialized";
    public static final String UNITY_CALLBACK_ON_FAILED_TO_QUERY_PRODUCTS = "android_call_OnFailedToQueryProducts";
    public static final String UNITY_CALLBACK_ON_PURCHASE_SUCCESS = "android_call_OnPurchaseSuccess";
    public static final String UNITY_CALLBACK_ON_PURCHASE_FAILED = "android_call_OnPurchaseFailed";
    public static final String UNITY_CALLBACK_ON_HANDLE_PURCHASE = "android_call_OnHandlePurchase";
    public static final String UNITY_CALLBACK_ON_PRODUCT_DETAILS_FETCHED = "android_call_OnProductDetailsFetched";

    // Please, initialize GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME Java class static field with Unity object name on which respond methods are called
    // or execute BillingManager.SetCallbackGameObjectName(...) method
    public static String GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME = "GooglePlayBillingService";

    /**
     * Every send reads the field at call time, so a new name applies only to messages sent after
     * this call.
     */
    public static void SetCallbackGameObjectName(final String objectName)
    {
        GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME = objectName;
    }

    private static BillingManager _instance;

    /**
     * The first call creates the instance with whatever activity UnityPlayer.currentActivity holds
     * at that moment. Later calls return that same instance even if the activity has changed.
     */
    public static BillingManager GetInstance()
    {
        if (_instance == null)
        {
            _instance = new BillingManager(UnityPlayer.currentActivity);
        }

        return _instance;
    }

    /**
     * This is true only once an instance exists and its last setup returned OK with no disconnect
     * since then.
     */
    public static boolean IsInitialized()
    {
        return _instance != null && _instance.mIsServiceConnected;
    }

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Set to true only by a successful setup and back to false on disconnect;
     * executeServiceRequest uses it to choose between running a request now and reconnecting
     * first.
     */
    private boolean mIsServiceConnected;
    private BillingClient _billingClient;

    // Billing response codes
    private int mBillingClientResponseCode;

    /**
     * Holds the verified purchases. It is cleared before each successful purchase query and is
     * also appended to by onPurchasesUpdated.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Stays null until Init runs, and verifyValidSignature passes it to Security.verifyPurchase.
     * Purchases arriving before Init are checked with that null value.
     */
    private String BASE_64_ENCODED_PUBLIC_KEY;
    private Set<String> mTokensToBeConsumed;

    private final Activity _unityActivity;

    /**
     * If setup returns anything other than OK, the runnable never runs, so Unity gets no
     * initialized message and the purchase query does not happen; only the response code is
     * stored.
     */
    public void Init(final String base64EncodedPublicKey)
    {
        BASE_64_ENCODED_PUBLIC_KEY = base64EncodedPublicKey;

        Log.d(TAG, "Starting setup.");
        StartService(new Runnable() {
            @Override
            public void run()
            {
                // Unity hears about initialization before QueryPurchases sends any per-purchase
                // messages.
                UnityCallbackOnBillingInitialized();
                Log.d(TAG, "Setup successful. Querying inventory.");
                QueryPurchases();
            }
        });
    }

    private void UnityCallbackOnBillingInitialized()
    {
        UnityPlayer.UnitySendMessage(GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME, UNITY_CALLBACK_ON_BILLING_INITIALIZED, "");
    }

    /**
     * The constructor only builds the client and registers this object as its purchases listener;
     * no connection is made until StartService runs.
     */
    public BillingManager(Activity unityActivity)
    {
        mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
        Log.d(TAG, "Creating Billing client.");
        _unityActivity = unityActivity;
        _billingClient = BillingClient.newBuilder(_unityActivity).setListener(this).build();
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases)
    {
        // With OK, Unity gets one success message, then one handle or failure message per
        // purchase. With any other code, the code goes to Unity as a decimal string, so a code of
        // 7 arrives as "7".
        if (resultCode == BillingClient.BillingResponse.OK)
        {
            UnityCallbackPurchaseSuccess();
            for (Purchase purchase : purchases)
            {
                HandlePurchase(purchase);
            }
        }
        else
        {
            UnityCallbackOnPurchaseFailed(resultCode);
        }
    }

    private void UnityCallbackPurchaseSuccess()
    {
        UnityPlayer.UnitySendMessage(GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME, UNITY_CALLBACK_ON_PURCHASE_SUCCESS, "");
    }

    private void UnityCallbackOnPurchaseFailed(int errCode)
    {
        UnityPlayer.UnitySendMessage(GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME, UNITY_CALLBACK_ON_PURCHASE_FAILED, Integer.toString(errCode));
    }

    private void UnityCallbackHandlePurchase(Purchase purchase)
    {
        // This is the same JSON whose signature HandlePurchase checked before calling here.
        UnityPlayer.UnitySendMessage(GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME, UNITY_CALLBACK_ON_HANDLE_PURCHASE, purchase.getOriginalJson());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Purchasing
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void InitiatePurchaseFlow(final String skuId, final String billingType)
    {
        // Passing null for the old SKUs makes this a plain purchase rather than a replacement.
        InitiatePurchaseFlow(skuId, null, billingType);
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void UpgradeSubscription(final String iapProductName, final String moveFromSkuId)
    {
        // Wraps the one SKU being replaced in a list and always uses the subscription type.
        final ArrayList<String> oldSkus = new ArrayList<>();
        oldSkus.add(moveFromSkuId);
        InitiatePurchaseFlow(iapProductName, oldSkus, BillingClient.SkuType.SUBS);
    }

    private void InitiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String billingType)
    {
        Runnable purchaseFlowRequest = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(skuId).setType(billingType).setOldSkus(oldSkus).build();
                // The outcome of the flow arrives later through onPurchasesUpdated, not from this
                // call.
                _billingClient.launchBillingFlow(_unityActivity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    public Context getContext() {
        return _unityActivity;
    }

    public void destroy()
    {
        Log.d(TAG, "Destroying the manager.");

        // The connection is ended and the field set to null only when the client reports ready;
        // otherwise the client is kept.
        if (_billingClient != null && _billingClient.isReady())
        {
            _billingClient.endConnection();
            _billingClient = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetching products
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void FetchProductsInfo(final String itemType, final String productIds)
    {
        // Product ids are separated by ';'
        final List<String> skuList = new ArrayList<>();
        // "gold;silver" yields two ids. String.split drops trailing empty entries, so "gold;"
        // yields just "gold", while "gold;;silver" keeps an empty id between the two.
        skuList.addAll( Arrays.asList(productIds.split(";")));

        Log.i(TAG, "Querring products of type " + itemType + " with ids: " + productIds);
        Runnable productDetailsQuery = new Runnable() {
            @Override
            public void run()
            {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                // The answer comes back asynchronously; whatever the response code, Unity gets one
                // message per returned detail and nothing else.
                _billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
                            {
                                Log.i(TAG, "Got products response " + responseCode + " with size " + skuDetailsList.size());
                                for (SkuDetails details : skuDetailsList)
                                {
                                    // Process the result.
                                    UnityCallbackOnProductInfoFetched(details);
                                }
                            }
                        });
            }
        };

        executeServiceRequest(productDetailsQuery);
    }

    private void UnityCallbackOnProductInfoFetched(SkuDetails skuDetails)
    {
        // Drops the first 12 characters of toString(), the prefix the inline note mentions, so
        // Unity receives only the JSON text that follows.
        String productJsonString = skuDetails.toString().substring(12); // remove sku details class name prefix
        UnityPlayer.UnitySendMessage(GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME, UNITY_CALLBACK_ON_PRODUCT_DETAILS_FETCHED, productJsonString);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Purchase query handling
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Return the current ResultCode of Billing client.
     */
    public int getBillingClientResponseCode()
    {
        // Returns the code of the latest finished setup, whether it succeeded or not.
        return mBillingClientResponseCode;
    }

    private void HandlePurchase(Purchase purchase)
    {
        // Only purchases that pass this check are added to mPurchases; rejected ones are logged
        // and reported, never stored.
        if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()))
        {
            Log.d(TAG, "Got a verified purchase: " + purchase);
            mPurchases.add(purchase);
            UnityCallbackHandlePurchase(purchase);
        }
        else
        {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            UnityCallbackOnPurchaseFailed(SIGNUTURE_IS_NOT_VERIFIED_RESULT_CODE);
        }
    }

    /**
     * Handle a callback that purchases were queried from the library
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result)
    {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (_billingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK)
        {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            // The code from the purchase query is reported through the failed-to-query message. If
            // the client was nulled by destroy, the reported code is still the query's own.
            UnityCallbackFailedToQueryProducts(result.getResponseCode());
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Update purchases inventory with new list of purchases
        mPurchases.clear();
        // mPurchases was cleared just before this loop, so it ends up holding only the verified
        // purchases from this query.
        for (Purchase purchase : result.getPurchasesList())
        {
            HandlePurchase(purchase);
        }
    }

    private void UnityCallbackFailedToQueryProducts(int errCode)
    {
        UnityPlayer.UnitySendMessage(GOOGLE_PLAY_BILLING_SERVICE_GAMEOBJECT_NAME, UNITY_CALLBACK_ON_FAILED_TO_QUERY_PRODUCTS, Integer.toString(errCode));
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public boolean AreSubscriptionsSupported()
    {
        // This is a synchronous check on the current client, and QueryPurchases calls it from
        // inside a service request.
        int responseCode = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK)
        {
            Log.w(TAG, "AreSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    public void QueryPurchases()
    {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run()
            {
                long startTime = System.currentTimeMillis();

                // Get the purchases made by the user
                Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime)
                        + "ms");
                // Update list of purchases
                // If there are subscriptions supported, we add subscription rows as well
                if (AreSubscriptionsSupported())
                {
                    // Subscriptions are queried only when the feature check returns OK.
                    Purchase.PurchasesResult subscriptionResult
                            = _billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - startTime) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());

                    // Subscription purchases are merged into the in-app result's own list. That
                    // merge happens even when the in-app query failed, but
                    // onQueryPurchasesFinished then rejects the whole result because of the in-app
                    // code.
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK)
                    {
                        purchasesResult.getPurchasesList().addAll(
                                subscriptionResult.getPurchasesList());
                    }
                    else
                    {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                }
                else if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK)
                {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                }
                else
                {
                    Log.w(TAG, "QueryPurchases() got an error response code: "
                            + purchasesResult.getResponseCode());
                }
                // Success or failure is judged only by the in-app response code; a failed
                // subscription query just leaves subscriptions out.
                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Service connection
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Starts up service connection to the Google Play Store.
     *
     * @param executeOnSuccess The runnable to execute once the connection to the
     *                         BillingService is successful.
     */
    public void StartService(final Runnable executeOnSuccess)
    {
        // Each call registers a new state listener. Both Init and every request made while
        // disconnected come through here.
        _billingClient.startConnection(new BillingClientStateListener() {
            /**
             * Called to notify that setup is complete.
             *
             * @param billingResponseCode The BillingResponse of the setup process.
             * @see com.android.billingclient.api.BillingClient.BillingResponse
             */
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                // The flag is set before the runnable runs, so any executeServiceRequest call
                // inside it, such as Init's QueryPurchases, runs directly instead of reconnecting
                // again.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;

                    if (executeOnSuccess != null)
                        executeOnSuccess.run();
                }
                // The code is stored on both success and failure, after the runnable has run.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the next executeServiceRequest call starts a new
                // connection.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * If a valid service connection can be established, execute the given {@link Runnable}.
     * Otherwise, attempt to acquire a service connection.
     *
     * @param runnable The request to execute once the service is available.
     */
    private void executeServiceRequest(Runnable runnable) {
        // When disconnected, the request runs only if the new setup returns OK; otherwise it is
        // dropped without any message to Unity.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect
            StartService(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature)
    {
        try
        {
            // An IOException counts as an invalid signature, so the purchase is reported with
            // SIGNUTURE_IS_NOT_VERIFIED_RESULT_CODE.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
}
