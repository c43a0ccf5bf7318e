package com.android.vending.billing;

import java.util.Set;

/** The SKUs the billing stand-in reports owned: only tests, from here, make it report a purchase. */
public final class OwnedItems {
    public static Set<String> get() {
        return InAppBillingService.ownedItems;
    }
}
