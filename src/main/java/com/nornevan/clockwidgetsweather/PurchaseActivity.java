/*
 * Lists the current offering's packages from the RevenueCat purchases library and buys the one
 * whose row is tapped. onCreate binds the views, refreshes the cached unlock state through
 * PurchaseHelper, attaches an adapter over the packages field and then asks for offerings
 * asynchronously. When they arrive, the field is replaced and the adapter is told to redraw. A
 * completed purchase refreshes PurchaseHelper again, and a failed one is logged and shown as a
 * toast.
 */
package com.nornevan.clockwidgetsweather;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.ArrayList;
import java.util.List;

import app.clockwidget.PurchaseHelper;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The app's launcher and purchase screen: one row per package of the current offering, and a tap
 * on a row buys that package. Config screens' main button and the service's notification open it.
 */
public class PurchaseActivity extends Activity {

    // Set by PurchaseActivity_ViewBinding.
    RecyclerView rvListing;

    /**
     * Kept so the binding made in onCreate can be released in onDestroy.
     */
    private Unbinder unbinder;
    private PurchaseHelper purchaseHelper;
    /**
     * Starts empty so the adapter reports zero rows until offerings arrive. It is replaced as a
     * whole, never appended to.
     */
    private List<Package> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Binding must come before rvListing is used below, because binding is what assigns it.
        unbinder = ButterKnife.bind(this);

        purchaseHelper = new PurchaseHelper(this);
        // Refreshing here updates the cached "allclocks" state as soon as the screen opens, not
        // only after a purchase.
        purchaseHelper.refreshPurchases();

        rvListing.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before offerings load, so the list is shown empty rather than
        // missing while the request runs.
        rvListing.setAdapter(new PackageAdapter());

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                // With no current offering the list stays empty, and nothing is logged.
                if (offerings.getCurrent() != null) {
                    packages = offerings.getCurrent().getAvailablePackages();
                    // The adapter reads the packages field on every call, so swapping the field
                    // and notifying is enough to show the new rows.
                    rvListing.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                Log.e("PurchaseActivity", "Failed to get offerings: " + purchasesError.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    /**
     * Runs the purchase flow for one package, and its result comes back only through the callback
     * below.
     */
    private void purchase(Package pack) {
        Purchases.getSharedInstance().purchasePackage(pack, new PurchaseCallback() {
            @Override
            public void onCompleted(CustomerInfo customerInfo) {
                // Stores the new entitlement as allclocks.
                purchaseHelper.refreshPurchases();
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                Log.e("PurchaseActivity", "Purchase failed: " + purchasesError.getMessage());
                // The library's message is shown to the user as well as logged, since a failed
                // purchase leaves the list unchanged.
                Toast.makeText(PurchaseActivity.this, "Purchase failed: " + purchasesError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the
            // inflated row.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The final local lets the click listener capture this row's package, and each bind
            // replaces the listener, so a recycled row buys the package now shown in it.
            final Package pack = packages.get(position);
            ((TextView) holder.itemView).setText(pack.getProduct().getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchase(pack);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows whatever list the packages field holds at the moment, zero before
            // offerings arrive.
            return packages.size();
        }
    }
}
