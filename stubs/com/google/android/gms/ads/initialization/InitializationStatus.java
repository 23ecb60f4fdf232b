// Stand-in for the Google Mobile Ads SDK: whether initialize has completed (no adapters).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    private final boolean complete;

    public InitializationStatus(boolean complete) {
        this.complete = complete;
    }

    @Override
    public String toString() {
        return "InitializationStatus{complete=" + complete + ", adapters=0}";
    }
}
