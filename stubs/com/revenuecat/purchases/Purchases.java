// Stand-in for the RevenueCat billing SDK (not available here). The store's catalogue is one
// current offering with one package, the "pro" unlock; the customer owns nothing, and a purchase
// fails because the store is not reachable. Only a test's call to setProActiveForTests makes the
// "pro" entitlement active (or inactive again). Callbacks are answered at once, on the caller's
// thread.
package com.revenuecat.purchases;

import android.util.Log;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Purchases {

    private static Purchases sharedInstance;
    private static LogLevel logLevel = LogLevel.INFO;
    /** The customer's entitlements by name: none until a test sets "pro". */
    private static final Map<String, EntitlementInfo> entitlements = new HashMap<>();

    private final Offerings offerings = new Offerings(new Offering(
            Collections.singletonList(new Package(new StoreProduct("All clocks (pro)")))));

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
    }

    public static Purchases getSharedInstance() {
        return sharedInstance;
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onReceived(offerings);
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(new EntitlementInfos(new HashMap<>(entitlements))));
    }

    public void purchasePackage(Package packageToPurchase, PurchaseCallback callback) {
        PurchasesError error = new PurchasesError("The store is not reachable, "
                + packageToPurchase.getProduct().getTitle() + " was not bought");
        if (logLevel == LogLevel.DEBUG) {
            Log.d("Purchases", error.getMessage());
        }
        callback.onError(error);
    }

    /** For tests only: makes the "pro" entitlement active, or inactive again. */
    public static void setProActiveForTests(boolean active) {
        entitlements.put("pro", new EntitlementInfo(active));
    }
}
