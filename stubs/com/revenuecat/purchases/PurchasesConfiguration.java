// Stand-in for the RevenueCat billing SDK (not available here): the settings handed to
// Purchases.configure. The stand-in's store needs neither the context nor the API key.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    public static class Builder {

        public Builder(Context context, String apiKey) {
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
