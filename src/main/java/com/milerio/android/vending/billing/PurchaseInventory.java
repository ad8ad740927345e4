/*
 * Holds the current purchases keyed by each purchase's first SKU, plus the in-app, subscription
 * and extra SKU lists the caller hands in. A refresh clears the map and adds purchases one at a
 * time. Readers get copies of the keys and values. validateSkus walks an SKU list against the map
 * and writes the outcome into a LicenseCheck. The first match sets a license expiring 30 years
 * after its purchase time; no match sets a failure message. Most methods synchronize on the
 * instance.
 */
package com.milerio.android.vending.billing;

import com.android.billingclient.api.Purchase;
import com.milerio.commons.logger.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Purchase state.  Resembles inventory query result.
 */
public class PurchaseInventory {
    /**
     * Logger.
     */
    protected static Logger2 logger = BillingEnvironment.logger;

    /**
     * Purchases by SKU.
     */
    private Map<String, Purchase> purchases;

    private List<String> skuList;

    private List<String> subSkuList;

    private List<String> extraSkuList;

    /**
     * Constructor.
     */
    protected PurchaseInventory() {
        super();

        this.purchases = new HashMap<>();

        // The lists start empty; the setters later replace them with the caller's own list objects
        // rather than copies.
        skuList = new ArrayList<>();
        subSkuList = new ArrayList<>();
        extraSkuList = new ArrayList<>();
    }
    
    /**
     * Check license against inventory.
     *
     * @param check License checks
     *
     * @return Always false
     */
    public synchronized boolean checkLicense(final LicenseCheck check) {
        return false;
    }

    /**
     * Iterate all SKUs and validate purchases.
     *
     * @param check License check
     * @param skuList SKU list
     *
     * @return Valid license status
     */
    protected boolean validateSkus(final LicenseCheck check, final List<String> skuList) {
        boolean valid = false;
        for (String sku : skuList) {
            // This is the live map, not a copy; the lock taken by getPurchaseMap is held only for
            // the call itself.
            final Map<String, Purchase> purchaseMap = getPurchaseMap();
            if (purchaseMap.containsKey(sku)) {
                Purchase purchase = purchaseMap.get(sku);
                if (purchase != null) {
                    // Map keys are the same first SKU (see addPurchase), so the licensed SKU
                    // equals sku.
                    check.setLicense(purchase.getSkus().get(0), computeExpiry(purchase.getPurchaseTime()), null);
                    logger.debug("-- %s: Validate succeeded (%s)", getClass().getSimpleName(), sku);

                    valid = true;
                    // The first hit in list order wins: for skuList [a, b] with both purchased,
                    // only a is licensed.
                    break;
                }
            }
        }

        // Covers an empty SKU list as well as a list with no purchased entry: null SKU, expiry -1.
        if (!valid) {
            check.setLicense(null, -1L, "No license available");
            logger.info("-- %s: Validate failed", getClass().getSimpleName());
        }

        return valid;
    }

    /**
     * Compute expiry time.
     *
     * @param purchaseTime Purchase/subscription start time
     *
     * @return Simulated expiry time 30 years after start time.
     */
    protected long computeExpiry(final long purchaseTime) {
        Calendar validTo = Calendar.getInstance();
        validTo.setTimeInMillis(purchaseTime);
        // Calendar adds 30 calendar years in the default time zone, so leap days are counted by
        // Calendar, not as a fixed number of milliseconds.
        validTo.add(Calendar.YEAR, 30);

        return validTo.getTimeInMillis();
    }

    /**
     * Dump data.
     *
     * @return Debug string
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Purchases: ").append(purchases).append("\n");

        return sb.toString();
    }

    public synchronized void clear() {
        // Only purchases are removed; the three SKU lists keep their values.
        this.purchases.clear();
    }

    public synchronized void addPurchase(final Purchase purchase) {
        // A later purchase with the same first SKU replaces the earlier one; any further SKUs of a
        // purchase are not used as keys.
        this.purchases.put(purchase.getSkus().get(0), purchase);
    }

    public synchronized Set<String> getSkus() {
        // Returns a copy so callers can iterate without holding this object's lock.
        return new HashSet<>(this.purchases.keySet());
    }

    public synchronized Set<Purchase> getPurchases() {
        return new HashSet<>(this.purchases.values());
    }

    protected synchronized Map<String, Purchase> getPurchaseMap() {
        return this.purchases;
    }
    
    public synchronized void setSkuList(final List<String> skuList) {
        // Stores the given list itself; later changes by the caller show through getSkuList.
        this.skuList = skuList;
    }
    
    public synchronized List<String> getSkuList() {
        return this.skuList;
    }
    
    public synchronized void setSubSkuList(final List<String> subSkuList) {
        this.subSkuList = subSkuList;
    }

    public synchronized void setExtraSkuList(final List<String> extraSkuList) {
        this.extraSkuList = extraSkuList;
    }
}
