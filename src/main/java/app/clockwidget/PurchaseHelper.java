/*
 * Wraps the RevenueCat Purchases SDK. The constructor configures the shared SDK instance, and
 * refreshPurchases then asks it asynchronously for offerings and for customer info. The active
 * state of the "pro" entitlement is saved as the "allclocks" flag in the "CWW" preferences.
 * isUnlocked only reads that stored flag, so it shows the result of the last successful
 * customer-info fetch and is false before any fetch.
 */
package app.clockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.List;
import java.util.Objects;

public class PurchaseHelper {

    /**
     * The current offering's available packages, null until the offerings callback has run.
     */
    private List<Package> purchasedPackages;
    private Context context;
    private SharedPreferences prefs;

    public PurchaseHelper(Context con) {
        this.context = con;
        // Mode 0 is MODE_PRIVATE; "CWW" is the same preferences file the weather code uses.
        prefs = context.getSharedPreferences("CWW", 0);
        Purchases.setLogLevel( LogLevel.DEBUG );
        PurchasesConfiguration configuration = new PurchasesConfiguration.Builder(context, "YOUR_REVENUECAT_API_KEY").build();
        // Sets up the process-wide instance that refreshPurchases reaches through
        // getSharedInstance, so construct this helper before refreshing.
        Purchases.configure(configuration);
    }

    public boolean isUnlocked() {
        // from pref allclocks
        boolean allclocks=prefs.getBoolean("allclocks", false);
        Log.e("Purchaseshelper", "UNLOCKED: allclocks" + allclocks);
        return allclocks;
    }

    public void refreshPurchases() {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                // With no current offering the package list is left as it was.
                if (offerings.getCurrent() != null) {
                    purchasedPackages = offerings.getCurrent().getAvailablePackages();
                    Log.e("Purchaseshelper", "availableProducts: "+purchasedPackages.get(0).getProduct().getTitle());
                }
            }
            @Override
            public void onError(PurchasesError purchasesError) {
                Log.e("Purchaseshelper", "Failed to get offerings: "+purchasesError.getMessage());
            }
        });

        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                Log.e("Purchaseshelper", "entitlements: "+customerInfo.getEntitlements().getActive().toString());
                // Starts as false, so a missing or inactive "pro" entitlement overwrites an
                // earlier true.
                boolean allclocks = false;
                if (customerInfo.getEntitlements().get("pro") != null) {
                    allclocks = Objects.requireNonNull(customerInfo.getEntitlements().get("pro")).isActive();
                }
                // apply() writes to disk in the background, but the in-memory value that
                // isUnlocked reads changes at once.
                prefs.edit().putBoolean("allclocks", allclocks).apply();
                Log.e("Purchaseshelper", "customerInfo.getEntitlements().get(\"pro\")).isActive(): "+allclocks );
            }
            @Override
            public void onError(PurchasesError purchasesError) {
                // On error the stored flag keeps its previous value.
                Log.e("Purchaseshelper", "Failed to get purchaser info: "+purchasesError.getMessage());
            }
        });
    }

}
