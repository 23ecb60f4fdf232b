// Stand-in for the RevenueCat billing SDK (not available here): one package of an offering.
package com.revenuecat.purchases;

public class Package {

    private final StoreProduct product;

    Package(StoreProduct product) {
        this.product = product;
    }

    public StoreProduct getProduct() {
        return product;
    }
}
