// Stand-in for the Play Billing client: what a purchase flow is for.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Collects a purchase flow's product, type and replaced products into one object that build()
 * returns as is, and no getter reads them back.
 */
public class BillingFlowParams {
    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    private String sku;
    private String skuType;
    private ArrayList<String> oldSkus;

    public static Builder newBuilder() {
        return new Builder();
    }
}
