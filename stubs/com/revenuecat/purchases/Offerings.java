// Stand-in for the RevenueCat billing SDK (not available here): the offerings, of which one is
// current.
package com.revenuecat.purchases;

public class Offerings {

    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
