// Stand-in for the RevenueCat billing SDK (not available here): what the customer has bought.
package com.revenuecat.purchases;

public class CustomerInfo {

    private final EntitlementInfos entitlements;

    CustomerInfo(EntitlementInfos entitlements) {
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
