/*
 * Looks up the listing RecyclerView in the source view, stores it on the activity when
 * constructed, and clears it again on unbind.
 */
package com.nornevan.clockwidgetsweather;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class PurchaseActivity_ViewBinding implements Unbinder {
    private PurchaseActivity activity;

    public PurchaseActivity_ViewBinding(PurchaseActivity activity, View source) {
        this.activity = activity;
        activity.rvListing = Utils.findRequiredViewAsType(source, R.id.rvListing, "field 'rvListing'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        // The view field is reached through activity, so it must be cleared before activity is
        // nulled.
        activity.rvListing = null;
        activity = null;
    }
}
