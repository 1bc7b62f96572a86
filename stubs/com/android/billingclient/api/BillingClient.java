// Stand-in for the Play Billing client (com.android.billingclient.api, the int-response-code
// API), served only inside an AAR; the Play Store behind it cannot run here. It answers unpaid:
// it connects, supports subscriptions, and its store holds no purchase and no product unless a
// test's own call places one; every purchase flow ends USER_CANCELED with no purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<String> purchaseTypes = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<String> productTypes = new ArrayList<>();
    private static final List<SkuDetails> products = new ArrayList<>();

    /** The store's part, for tests only: the user owns this purchase of the given type. */
    public static void placePurchase(String skuType, Purchase purchase) {
        purchaseTypes.add(skuType);
        purchases.add(purchase);
    }

    /** The store's part, for tests only: the store sells this product of the given type. */
    public static void placeProduct(String skuType, SkuDetails product) {
        productTypes.add(skuType);
        products.add(product);
    }

    /** Empties the store. */
    public static void clearStore() {
        purchaseTypes.clear();
        purchases.clear();
        productTypes.clear();
        products.clear();
    }

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    /** Ends the connection; its listener hears that the service is disconnected. */
    public void endConnection() {
        BillingClientStateListener endedListener = stateListener;
        stateListener = null;
        if (endedListener != null) {
            endedListener.onBillingServiceDisconnected();
        }
    }

    public boolean isReady() {
        return stateListener != null;
    }

    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (int i = 0; i < purchases.size(); i++) {
            if (purchaseTypes.get(i).equals(skuType)) {
                owned.add(purchases.get(i));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (int i = 0; i < products.size(); i++) {
            if (productTypes.get(i).equals(params.getSkuType()) && params.getSkusList().contains(products.get(i).getSku())) {
                found.add(products.get(i));
            }
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }
}
