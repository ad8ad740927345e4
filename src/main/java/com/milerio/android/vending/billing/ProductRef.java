/*
 * Wraps either store SKU details or a MOAS license state behind one reference, so both kinds can
 * be listed and sorted together; the constructor used sets the type, which tells which field is
 * filled.
 */
package com.milerio.android.vending.billing;

import java.util.Comparator;

public class ProductRef {


    /**
     * Neither constructor assigns INVALID; its ordinal still decides sort order.
     */
    public enum ProductType {
        INVALID,
        SKU,
        MOAS
    }

    static public class ProductComparator implements Comparator {

        @Override
        public int compare(Object r1, Object r2) {
            // Raw Comparator: an argument that is not a ProductRef throws ClassCastException.
            return compareRefs((ProductRef) r1, (ProductRef) r2);
        }


        /**
         * Orders by type ordinal first, so any SKU ref sorts before any MOAS ref; two SKU refs use
         * SkuDetails.ProductComparator, and two refs of another equal type compare as 0. Example:
         * SKU versus MOAS gives -1, MOAS versus SKU gives 1.
         */
        public int compareRefs(ProductRef r1, ProductRef r2) {
            ProductType t1 = r1.getType();
            ProductType t2 = r2.getType();

            int res = 0;
            if (t1 == t2) {
                switch (r1.getType()) {

                    case SKU:
                        SkuDetails.ProductComparator cmp =
                                new SkuDetails.ProductComparator();
                        res = cmp.compareProducts(r1.getSku(), r2.sku);
                        break;

                    default:
                        res = 0;
                        break;
                }
            } else {
                res = r1.getType().ordinal() < r2.getType().ordinal() ? -1 : 1;
            }
            return res;
        }


    }

    private ProductType type;

    private SkuDetails sku;
    private BillingLicense moasState;

    public ProductRef(SkuDetails sku) {
        this.type = ProductType.SKU;
        this.sku = sku;
        this.moasState = null;
    }

    public ProductRef(BillingLicense licenseState) {
        this.type = ProductRef.ProductType.MOAS;
        this.sku = null;
        this.moasState = licenseState;
    }

    public ProductType getType() {
        return this.type;
    }

    public SkuDetails getSku() {
        return this.sku;
    }

    public BillingLicense getMoasState() {
        return this.moasState;
    }
}
