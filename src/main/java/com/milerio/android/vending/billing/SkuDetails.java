package com.milerio.android.vending.billing;

import java.util.Comparator;

import org.json.JSONException;

/**
 * SKU details.
 */
public class SkuDetails extends com.android.billingclient.api.SkuDetails {

    /**
     * INVALID marks any type string other than "inapp" or "subs".
     */
    public enum ProductType {INAPP, SUBSCRIPTION, INVALID }
    
    private int         position;
    private boolean     selected;
    private ProductType type;

    /**
     * Private constructor.
     *
     * @param details  SKU details
     * @param position Numeric position in product list
     */
    private SkuDetails(final com.android.billingclient.api.SkuDetails details, final int position) throws JSONException {
        // The superclass is rebuilt from the given details. Its constructor may throw
        // JSONException, which create turns into null.
        super(details.getOriginalJson());

        this.position = position;
        this.selected = false;
        // A null type string would make this switch throw NullPointerException; unknown strings
        // map to INVALID.
        switch (details.getType())
        {
            case "inapp":
                this.type = ProductType.INAPP;
                break;
            case "subs":
                this.type = ProductType.SUBSCRIPTION;
                break;
            default:
                this.type = ProductType.INVALID;
                break;
        }
    }

    /**
     * Copy constructor.
     * 
     * @param skuDetails Instance to copy
     * 
     * @throws JSONException JSON Exception
     */
    public SkuDetails(SkuDetails skuDetails) throws JSONException {
        // Position, selection and type are copied as well, so a copy keeps its place in the list
        // and its selection state.
        super(skuDetails.getOriginalJson());

        position = skuDetails.position;
        selected = skuDetails.selected;
        type = skuDetails.type;
    }

    /**
     * Creates new SKU details.
     *
     * @param details  SKU details
     * @param position Numeric position in product list
     *
     * @return new instance
     */
    public static SkuDetails create(final com.android.billingclient.api.SkuDetails details, final int position) {
        try {
            // Returns null both for null input and for details that fail to parse, so callers
            // cannot tell the two apart.
            return details == null ? null : new SkuDetails(details, position);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Creates new clone.
     *
     * @return new instance
     */
    public SkuDetails copy() {
        try {
            // Returns null on JSONException, so callers must check the result.
            return new SkuDetails(this);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Cuts the text off at the first opening parenthesis.
     */
    private static String stripParenthetical(String str) {
        if (str == null)
        {
            return null;
        }
        // Example: "Pro (Annual)" gives "Pro " with the space before the parenthesis kept. "(x)"
        // gives "", and text without '(' is returned unchanged.
        int index = str.indexOf('(');
        return index >= 0 ? str.substring(0, index) : str;
    }
    
    /**
     * Get base name.
     *
     * @return Base name
     */
    public String getBaseName() {
        return stripParenthetical(getTitle());
    }

    /**
     * Position in product list.
     *
     * @return Position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Item selection.
     *
     * @return Selection marker
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Item selection.
     *
     * @param selected Selection marker
     */
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    /**
     * Get product type.
     * 
     * @return product type.
     */
    public ProductType getProductType() {
        return type;
    }
    
    /*
     * Comparison.
     */

    private static int comparePositions(final SkuDetails product1, final SkuDetails product2) {
        // Integer.compare avoids the overflow a subtraction could produce for far-apart positions.
        // Equal positions compare as 0.
        return Integer.compare(product1.getPosition(), product2.getPosition());
    }

    /**
     * SKU details comparator.
     */
    public static class ProductComparator implements Comparator<SkuDetails> {

        @Override
        public int compare(final SkuDetails product1, final SkuDetails product2) {
            return compareProducts(product1, product2);
        }

        /**
         * Compare two products.
         *
         * @param product1 Product #1
         * @param product2 Product #2
         *
         * @return Comparison result
         */
        public int compareProducts(final SkuDetails product1, final SkuDetails product2) {
            return comparePositions(product1, product2);
        }
    }
}
