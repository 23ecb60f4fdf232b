/*
 * Opens the app through its launcher intent and expects PurchaseActivity. It then checks that the
 * activity's list shows one row per package of the current offering, with the product title as
 * each row's text. A tap on the first row must leave the allclocks flag in CWW unset and show a
 * single toast saying the store is not reachable.
 */
package com.nornevan.clockwidgetsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Test
    public void launcherShowsTheOfferingAndAFailedPurchaseUnlocksNothing() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(PurchaseActivity.class.getName(), launch.getComponent().getClassName());

        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, launch).setup().get();
        RecyclerView list = activity.rvListing;
        assertSame(activity.findViewById(R.id.rvListing), list);

        final List<Package> offered = new ArrayList<>();
        // The assertion right after this call relies on onReceived running before getOfferings
        // returns. onError adds nothing, so any error leaves offered empty and fails that
        // assertion.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                offered.addAll(offerings.getCurrent().getAvailablePackages());
            }

            @Override
            public void onError(PurchasesError error) {
            }
        });
        assertFalse(offered.isEmpty());
        // RecyclerView binds rows only after measure and layout, and only as many as fit. Since
        // the child count is compared with the package count, every offered package must fit into
        // this exact 480 by 800 pixel box.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(offered.size(), list.getChildCount());
        for (int i = 0; i < offered.size(); i++) {
            assertEquals(offered.get(i).getProduct().getTitle(), ((TextView) list.getChildAt(i)).getText().toString());
        }

        // Row 0 was matched to offered.get(0) above, so this tap buys the first package of the
        // current offering.
        list.getChildAt(0).performClick();
        assertFalse(context.getSharedPreferences("CWW", 0).getBoolean("allclocks", false));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase failed: The store is not reachable"));
    }
}
