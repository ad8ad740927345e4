package com.milerio.android.vending.billing.activity;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerio.android.license.LicenseInfo;
import com.milerio.android.res.AppResources;
import com.milerio.android.vending.billing.BillingLicense;
import com.milerio.android.vending.billing.ProductRef;
import com.milerio.android.vending.billing.SkuDetails;

import java.text.DateFormat;

/**
 * Product item adapter, controls buttons and text of this item
 */
class IabItemAdapter extends ArrayAdapter<ProductRef> {

    /**
     * Caches the row's child views in the view tag, so recycled rows skip findViewById.
     */
    private static class ItemViewHolder {
        TextView title;
        TextView description;
        ImageView checkIcon;
        TextView price;
        TextView itemType;
        TextView purchasedLabel;
        TextView milerioLink;
    }


    IabItemAdapter(Context context) {
        super(context, AppResources.LayoutIds.commons_activity_iab_list_item);
    }

    /**
     * Get the custom view to display an item in the list
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // First of all, try to obtain the view for this item
        View view = this.inflateItemView(convertView, parent);

        // Now bind the item to the view
        final ProductRef item = this.getItem(position);
        // A null item leaves the recycled view with the content of whichever row used it before.
        if (item != null) {
            this.bindItem(view, item);
        }

        return view;
    }

    /**
     * Try to re-use the given view by just changing it's content.
     */
    private View inflateItemView(View convertView, ViewGroup parent) {
        // A recycled view already has its holder tag set, so it is returned unchanged and only
        // rebound.
        View view = convertView;

        // inflate a view if none is provided
        if (view == null) {

            // inflate view from layout resource
            LayoutInflater vInflater = LayoutInflater.from(this.getContext());
            view = vInflater.inflate(AppResources.LayoutIds.commons_activity_iab_list_item, parent, false);

            // Applied only when a row is first inflated; recycled rows keep the padding they
            // already have.
            view.setPadding(10, 10, 10, 10);

            // set view components into a view holder
            ItemViewHolder holder = new ItemViewHolder();
            holder.title = (TextView) view.findViewById(AppResources.IdRes.commons_billing_iabitem_txtTitle);
            holder.description = (TextView) view.findViewById(AppResources.IdRes.commons_billing_iabitem_txtDescription);
            holder.price = (TextView) view.findViewById(AppResources.IdRes.commons_billing_iabitem_txtPrice);
            holder.checkIcon = (ImageView) view.findViewById(AppResources.IdRes.commons_billing_iabitem_iconPrice);
            holder.itemType = (TextView) view.findViewById(AppResources.IdRes.commons_billing_iabitem_txtItemType);
            holder.purchasedLabel = (TextView) view.findViewById(AppResources.IdRes.commons_billing_iabitem_tvPurchased);
            holder.milerioLink = (TextView) view.findViewById(AppResources.IdRes.commons_billing_iabitem_tvLinkMilerio);
            // Needed so that the links in the HTML text of this view can be clicked; set once per
            // inflated view.
            holder.milerioLink.setMovementMethod(LinkMovementMethod.getInstance());
            view.setTag(holder);
        }

        return view;
    }

    /**
     * Bind the given item to the given item view.
     */
    private void bindItem(View view, ProductRef item) {
        // Rows of a type not handled here keep the content of their previous use.
        switch (item.getType()) {
            case SKU:
                SkuDetails skuDetails = item.getSku();
                if (skuDetails != null) {
                    this.bindSkuItem(view, skuDetails);
                }
                break;
            case MOAS:
                BillingLicense moasState = item.getMoasState();
                if (moasState != null) {
                    this.bindMoasItem(view, moasState);
                }
                break;
        }
    }

    /**
     * Bind the given SKU item to the given view.
     */
    private void bindSkuItem(View view, SkuDetails skuDetails) {
        // get view components from holder
        ItemViewHolder holder = (ItemViewHolder) view.getTag();

        // fill data into view components of the holder
        holder.title.setText(skuDetails.getTitle());
        holder.description.setText(skuDetails.getDescription());
        holder.price.setText(skuDetails.getPrice());

        // product type and purchase state texts
        Context ctx = this.getContext();
        // The label stays empty for a product type that is neither INAPP nor SUBSCRIPTION.
        String sType = "";
        // get purchase type or subscription and text
        String sTypePurchased = "";
        switch (skuDetails.getProductType()) {
            case INAPP:
                sType = ctx.getString(AppResources.StringIds.commons_billing_iab_purchase_type_inapp);
                sTypePurchased = ctx.getString(AppResources.StringIds.commons_billing_iab_purchase_type_inapp_purchased).toUpperCase();
                break;

            case SUBSCRIPTION:
                sType = ctx.getString(AppResources.StringIds.commons_billing_iab_purchase_type_subscription);
                sTypePurchased = ctx.getString(AppResources.StringIds.commons_billing_iab_purchase_type_subscription_subscribed)
                        .toUpperCase();
                break;
        }
        holder.itemType.setText(sType);
        holder.purchasedLabel.setText(sTypePurchased);
        // The link is used only by MOAS rows, and recycled views may still show it from an earlier
        // MOAS row.
        holder.milerioLink.setVisibility(View.GONE);

        // if item is purchased
        final boolean bDisable = skuDetails.isSelected();
        // Rows are recycled, so both branches must set every property they change, or a row can
        // inherit the look of a purchased row.
        if (bDisable) {
            // make sure that check mark is shown
            holder.checkIcon.setImageResource(AppResources.DrawableIds.btn_check_buttonless_on);
            holder.checkIcon.setColorFilter(ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color));
            view.setBackgroundResource(AppResources.ColorResources.commons_inapp_billing_primary_textBackground_color);
            // change color of view components
            holder.purchasedLabel.setVisibility(View.VISIBLE);
            holder.purchasedLabel.setTextColor(ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color));

            setTextColors(holder, ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_primary_text_color));
        } else {
            // The check icon is hidden here but is never set back to VISIBLE in the purchased
            // branch, so a recycled row keeps it hidden.
            holder.checkIcon.setVisibility(View.GONE);
            view.setBackgroundResource(AppResources.ColorResources.commons_inapp_billing_secondary_textBackground_color);
            setTextColors(holder, ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_secondary_text_color));
            holder.purchasedLabel.setVisibility(View.GONE);
        }

        // If the product is already purchased we disable this item
        view.setEnabled(!bDisable);
    }

    /**
     * Bind the given MOAS item to the given view.
     */
    private void bindMoasItem(View view, BillingLicense moasState) {
        Context ctx = this.getContext();

        // get view components from holder
        ItemViewHolder holder = (ItemViewHolder) view.getTag();

        holder.title.setText(ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_title));
        holder.description.setText(ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_description));
        // MOAS licenses have no price; cleared so a recycled SKU row does not keep its price.
        holder.price.setText("");
        holder.itemType.setText(getMoasTypeText(ctx, moasState.getSourceType()));
        holder.purchasedLabel.setText(getMoasStatusText(ctx, moasState));
        // The string resource is cast to String, so it must not be styled text, otherwise the cast
        // fails.
        holder.milerioLink.setText(Html.fromHtml((String) ctx.getText(AppResources.StringIds.commons_billing_iab_moas_purchase_state_link_milerio)));

        // if MOAS is expiring or expired then show the link
        final boolean showLink = isStateExpiring(moasState.getStatus());
        // The link is shown only for NearlyExpired and Expired, matching isStateExpiring.
        holder.milerioLink.setVisibility(showLink ? View.VISIBLE : View.GONE);

        // setup text and link color
        final int textColor = getStateColor(ctx, moasState.getStatus());
        holder.milerioLink.setTextColor(textColor);
        holder.milerioLink.setLinkTextColor(textColor);

        // a valid license is shown as purchased and the item is disabled
        final boolean isActive = moasState.isValid();
        // Validity comes from isValid(), not from the status, so the status color and the check
        // mark are decided separately.
        if (isActive) {
            // show check sign, if purchased
            holder.checkIcon.setImageResource(AppResources.DrawableIds.btn_check_buttonless_on);
            holder.checkIcon.setColorFilter(ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color));
            // change color of view components
            view.setBackgroundResource(AppResources.ColorResources.commons_inapp_billing_primary_textBackground_color);

            holder.purchasedLabel.setVisibility(View.VISIBLE);
            holder.purchasedLabel.setTextColor(textColor);

            setTextColors(holder, ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_primary_text_color));
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            view.setBackgroundResource(AppResources.ColorResources.commons_inapp_billing_secondary_textBackground_color);
            holder.purchasedLabel.setTextColor(textColor);
            setTextColors(holder, ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_secondary_text_color));

            // Unlike SKU rows, an inactive MOAS row still shows its status text, such as expired
            // or invalid.
            holder.purchasedLabel.setVisibility(View.VISIBLE);
        }

        // If the product is already purchased we disable this item
        view.setEnabled(!isActive);
    }

    /**
     * Returns the status text of the given MOAS license: the days left when nearly expired, otherwise the displayed end date or
     * unlimited.
     */
    private String getMoasStatusText(Context ctx, BillingLicense state) {

        // Expected in epoch milliseconds, because both DateFormat and daysUntil treat it that way.
        final long licenseExpiration = state.getExpiration();
        final String licenseExpirationDate = DateFormat.getDateInstance().format(licenseExpiration - 1296000000);

        // Kept as "--" for a status not handled below.
        String sExpirationStatus = "--";

        switch (state.getStatus()) {
            case Validating:
                sExpirationStatus = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_state_validating);
                break;
            case CannotValidate:
                sExpirationStatus = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_state_cannotbechecked);
                break;
            case Invalid:
                sExpirationStatus = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_state_invalid);
                break;
            case NearlyExpired: {
                // Only NearlyExpired shows a day count; the other statuses show a date or a fixed
                // text.
                final long lDaysToExpire = this.daysUntil(licenseExpiration);
                sExpirationStatus = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_state_nearly_expired, lDaysToExpire);
                break;
            }
            case Expired:
                sExpirationStatus = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_state_expired, licenseExpirationDate);
                break;
            case Valid:
                // An unlimited license shows no date at all.
                sExpirationStatus = (LicenseInfo.isUnlimited(licenseExpiration)) ? ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_state_valid_unlimited)
                : ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_state_valid, licenseExpirationDate);
                break;
        }

        return sExpirationStatus;
    }

    private boolean isStateExpiring(BillingLicense.LicenseStatus state) {
        switch (state) {
            case NearlyExpired:
            case Expired:
                return true;
            default:
                return false;
        }
    }

    /**
     * Obtain state color for MOAS license state.
     * 
     * @param ctx
     * @param state
     *            MOAS license state.
     */
    private int getStateColor(Context ctx, BillingLicense.LicenseStatus state) {
        // Errors use the error color, NearlyExpired and Validating the warning color, Valid the
        // check-mark color, and any other status the primary text color.
        int color;
        switch (state) {
            case CannotValidate:
                color = ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color_error);
                break;
            case Expired:
                color = ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color_error);
                break;
            case Invalid:
                color = ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color_error);
                break;
            case NearlyExpired:
                color = ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color_warning);
                break;
            case Validating:
                color = ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color_warning);
                break;
            case Valid:
                color = ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_check_mark_color);
                break;
            default:
                color = ctx.getResources().getColor(AppResources.ColorResources.commons_inapp_billing_primary_text_color);
                break;
        }

        return color;
    }


    /**
     * Calculates the number of days left to expire
     *
     * @param lDateTime
     *            Expire date
     * @return Number of days to expire
     */
    private long daysUntil(long lDateTime) {
        // Negative once the date has passed, which gives zero or a negative day count.
        long lIn = lDateTime - System.currentTimeMillis();
        final long lDays = lIn / (24 * 60 * 60 * 1000);
        // Any part of a day counts as a whole day: 1.5 days left gives 2, exactly 2 days gives 2.
        return (lIn % (24 * 60 * 60 * 1000) == 0) ? lDays : lDays + 1;
    }

    /**
     * Get moas type textual representation.
     * 
     * @param moasType
     *            Actual MOAS type to convert.
     * @return String representation of MOAS type state.
     */
    private String getMoasTypeText(Context ctx, BillingLicense.LicenseSource moasType) {
        // "---" is shown for a license source that none of the cases handle.
        String sType = "---";
        switch (moasType) {
            case Manual:
                sType = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_type_manual);
                break;
            case LicenseFile:
                sType = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_type_licensefile);
                break;
            case ActivationFile:
                sType = ctx.getString(AppResources.StringIds.commons_billing_iab_moas_purchase_type_activationfile);
                break;
        }

        return sType;
    }

    /**
     * Does not cover the purchased label or the link; callers set their colors separately.
     */
    private void setTextColors(ItemViewHolder holder, int color) {
        holder.title.setTextColor(color);
        holder.description.setTextColor(color);
        holder.itemType.setTextColor(color);
        holder.price.setTextColor(color);
    }
}
