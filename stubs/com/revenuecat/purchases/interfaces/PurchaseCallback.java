// Stand-in for the RevenueCat billing SDK (not available here): answer to Purchases.purchasePackage.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface PurchaseCallback {
    void onCompleted(CustomerInfo customerInfo);

    void onError(PurchasesError error);
}
