// Stand-in for the RevenueCat billing SDK (not available here): a product of the store's catalogue.
package com.revenuecat.purchases;

public class StoreProduct {

    private final String title;

    StoreProduct(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
