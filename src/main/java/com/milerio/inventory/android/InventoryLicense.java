/*
 * Adapts the shared license bookkeeping to the inventory application. After the base class updates
 * a license's expiration, it tells the application which edition to apply and whether the license
 * has already expired. getApp is routed through getInventory, which casts the base application to
 * ApplicationInventory.
 */
package com.milerio.inventory.android;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.vending.billing.LicenseCheck;
import com.milerio.license.License;

public class InventoryLicense extends LicenseInfo {

    @Override
    public TApplication getApp() {
        return getInventory();
    }

    protected InventoryLicense(TApplication application) {
        super(application);
    }

    /**
     * @return the Inventory
     */
    public ApplicationInventory getInventory() {
        return (ApplicationInventory) super.getApp();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.milerio.android.license.LicenseInfo#updateExpiration(com.milerio.license.License)
     */
    @Override
    protected boolean updateExpiration(License<?> license) {
        final ApplicationInventory inventory = getInventory();

        // Update license expiration
        if (!super.updateExpiration(license)) {
            // When the base update reports failure, the edition is left untouched and the false
            // result is passed on.
            return false;
        }

        // Apply the edition from the payload or the package name, flagging an expired license
        inventory.applyEdition(
                license instanceof LicenseCheck && license.getPayload() != null ? license.getPayload().toString()
                        : inventory.getPackageName(), license.getExpiration() < System.currentTimeMillis());
        return true;
    }
}
