package com.milerio.android.vending.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.HashSet;
import java.util.Set;

/**
 * API abstraction utility.
 */
public class BillingUtils {
    /**
     * Operation result.
     *
     * @param result Result
     *
     * @return Result status
     */
    public static boolean isOk(final BillingResult result) {
        // Only code 0 counts as success; every other code, including unknown ones, is a failure.
        return result.getResponseCode() == 0;
    }

    /**
     * Copy flat list of purchases.
     *
     * @param result Purchase result
     * 
     * @return List of purchases
     */
    public static Set<Purchase> copyPurchases(final Purchase.PurchasesResult result) {
        // The copy is a set, so entries that are equal collapse into one.
        return new HashSet<>(result.getPurchasesList());
    }

    /**
     * Code is OK?
     *
     * @param code Code
     *
     * @return OK flag
     */
    public static boolean isOkCode(final int code) {
        return code == 0;
    }
}
