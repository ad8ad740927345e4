/*
 * Copies each resource id of the library's R into a static final int field with the same name,
 * grouped into nested classes, so AppResources.LayoutIds.commons_about holds the same value as
 * R.layout.commons_about. The fields are set when each nested class is initialised, and the
 * classes hold nothing but these values.
 */
package com.milerio.android.res;

/**
 * The resource ids of the common Android library, one nested class per resource type. Every field
 * aliases the generated {@link R}, so the ids are those aapt assigns.
 */
public final class AppResources {

    /**
     * View ids from R.id; a findViewById call gives the same view with either form of the id.
     */
    public static final class IdRes {
        public static final int activity_welcome_buttons = R.id.activity_welcome_buttons;
        public static final int activity_welcome_info = R.id.activity_welcome_info;
        public static final int activity_welcome_pager = R.id.activity_welcome_pager;
        public static final int alpha_seekbar = R.id.alpha_seekbar;
        public static final int alpha_value = R.id.alpha_value;
        public static final int blue_seekbar = R.id.blue_seekbar;
        public static final int blue_value = R.id.blue_value;
        public static final int commons_about_btn_credits = R.id.commons_about_btn_credits;
        public static final int commons_about_btn_done = R.id.commons_about_btn_done;
        public static final int commons_about_contents = R.id.commons_about_contents;
        public static final int commons_ask_permission_dialog_button_no = R.id.commons_ask_permission_dialog_button_no;
        public static final int commons_ask_permission_dialog_button_yes = R.id.commons_ask_permission_dialog_button_yes;
        public static final int commons_ask_permission_dialog_text = R.id.commons_ask_permission_dialog_text;
        public static final int commons_billing_iab_error_refresh_button = R.id.commons_billing_iab_error_refresh_button;
        public static final int commons_billing_iab_layError = R.id.commons_billing_iab_layError;
        public static final int commons_billing_iab_layList = R.id.commons_billing_iab_layList;
        public static final int commons_billing_iab_layProducts = R.id.commons_billing_iab_layProducts;
        public static final int commons_billing_iab_layWait = R.id.commons_billing_iab_layWait;
        public static final int commons_billing_iab_lvProducts = R.id.commons_billing_iab_lvProducts;
        public static final int commons_billing_iab_tvDescription = R.id.commons_billing_iab_tvDescription;
        public static final int commons_billing_iab_tvEmptyList = R.id.commons_billing_iab_tvEmptyList;
        public static final int commons_billing_iab_tvError = R.id.commons_billing_iab_tvError;
        public static final int commons_billing_iab_tvErrorInList = R.id.commons_billing_iab_tvErrorInList;
        public static final int commons_billing_iab_tvHeadLine = R.id.commons_billing_iab_tvHeadLine;
        public static final int commons_billing_iabitem_iconPrice = R.id.commons_billing_iabitem_iconPrice;
        public static final int commons_billing_iabitem_tvLinkMilerio = R.id.commons_billing_iabitem_tvLinkMilerio;
        public static final int commons_billing_iabitem_tvPurchased = R.id.commons_billing_iabitem_tvPurchased;
        public static final int commons_billing_iabitem_txtDescription = R.id.commons_billing_iabitem_txtDescription;
        public static final int commons_billing_iabitem_txtItemType = R.id.commons_billing_iabitem_txtItemType;
        public static final int commons_billing_iabitem_txtPrice = R.id.commons_billing_iabitem_txtPrice;
        public static final int commons_billing_iabitem_txtTitle = R.id.commons_billing_iabitem_txtTitle;
        public static final int commons_dialog_demo_iab_billing_button = R.id.commons_dialog_demo_iab_billing_button;
        public static final int commons_dialog_demo_iab_billing_button_rate = R.id.commons_dialog_demo_iab_billing_button_rate;
        public static final int commons_dialog_demo_iab_billing_iab_layList = R.id.commons_dialog_demo_iab_billing_iab_layList;
        public static final int commons_dialog_demo_iab_billing_layWait = R.id.commons_dialog_demo_iab_billing_layWait;
        public static final int commons_dialog_demo_iab_billing_lvProducts = R.id.commons_dialog_demo_iab_billing_lvProducts;
        public static final int commons_dialog_demo_iab_billing_progressbar_demo = R.id.commons_dialog_demo_iab_billing_progressbar_demo;
        public static final int commons_dialog_demo_iab_billing_text_billing_title = R.id.commons_dialog_demo_iab_billing_text_billing_title;
        public static final int commons_dialog_demo_iab_billing_text_billing_txtError = R.id.commons_dialog_demo_iab_billing_text_billing_txtError;
        public static final int commons_dialog_demo_iab_billing_text_billing_txtInfo = R.id.commons_dialog_demo_iab_billing_text_billing_txtInfo;
        public static final int commons_dialog_demo_iab_billing_text_billing_txtListEmpty = R.id.commons_dialog_demo_iab_billing_text_billing_txtListEmpty;
        public static final int commons_help_contents = R.id.commons_help_contents;
        public static final int commons_permissions_accept_all_button = R.id.commons_permissions_accept_all_button;
        public static final int commons_permissions_checkbox = R.id.commons_permissions_checkbox;
        public static final int commons_permissions_done_button = R.id.commons_permissions_done_button;
        public static final int commons_permissions_settings_button = R.id.commons_permissions_settings_button;
        public static final int commons_permissions_textView_details = R.id.commons_permissions_textView_details;
        public static final int commons_permissions_textView_title = R.id.commons_permissions_textView_title;
        public static final int commons_pwdDialog_edConfirmPwd = R.id.commons_pwdDialog_edConfirmPwd;
        public static final int commons_pwdDialog_edNewPwd = R.id.commons_pwdDialog_edNewPwd;
        public static final int commons_pwdDialog_edPwd = R.id.commons_pwdDialog_edPwd;
        public static final int commons_pwdDialog_txtDifferentPwd = R.id.commons_pwdDialog_txtDifferentPwd;
        public static final int commons_pwdDialog_txtEmptyPwd = R.id.commons_pwdDialog_txtEmptyPwd;
        public static final int commons_pwdDialog_txtInvalidPwd = R.id.commons_pwdDialog_txtInvalidPwd;
        public static final int commons_setup_wizard_application_icon = R.id.commons_setup_wizard_application_icon;
        public static final int commons_setup_wizard_application_name = R.id.commons_setup_wizard_application_name;
        public static final int commons_setup_wizard_back = R.id.commons_setup_wizard_back;
        public static final int commons_setup_wizard_content = R.id.commons_setup_wizard_content;
        public static final int commons_setup_wizard_next = R.id.commons_setup_wizard_next;
        public static final int commons_setup_wizard_title = R.id.commons_setup_wizard_title;
        public static final int green_seekbar = R.id.green_seekbar;
        public static final int green_value = R.id.green_value;
        public static final int linear_layout = R.id.linear_layout;
        public static final int linear_layout_page_indicator = R.id.linear_layout_page_indicator;
        public static final int manual_license_btExecute = R.id.manual_license_btExecute;
        public static final int manual_license_edCode = R.id.manual_license_edCode;
        public static final int manual_license_form = R.id.manual_license_form;
        public static final int manual_license_layProgress = R.id.manual_license_layProgress;
        public static final int manual_license_tvDeviceId = R.id.manual_license_tvDeviceId;
        public static final int pager = R.id.pager;
        public static final int permission_tvDummy = R.id.permission_tvDummy;
        public static final int preview = R.id.preview;
        public static final int red_seekbar = R.id.red_seekbar;
        public static final int red_value = R.id.red_value;
        public static final int webview = R.id.webview;
        public static final int wn_btnOk = R.id.wn_btnOk;
        public static final int wn_cbPrivacy = R.id.wn_cbPrivacy;
        public static final int wn_cbTos = R.id.wn_cbTos;
        public static final int wn_tvPrivacy = R.id.wn_tvPrivacy;
        public static final int wn_tvTos = R.id.wn_tvTos;
        public static final int wn_webView = R.id.wn_webView;
    }

    /**
     * String ids from R.string. These are ids only, so the text must still be looked up, for
     * example context.getString(StringIds.commons_button_abort).
     */
    public static final class StringIds {
        public static final int commons_MOAS_activationFile = R.string.commons_MOAS_activationFile;
        public static final int commons_MOAS_licenseFile = R.string.commons_MOAS_licenseFile;
        public static final int commons_MOAS_product_name = R.string.commons_MOAS_product_name;
        public static final int commons_MOAS_product_namefolder = R.string.commons_MOAS_product_namefolder;
        public static final int commons_MOAS_server_url = R.string.commons_MOAS_server_url;
        public static final int commons_ask_permission_dialog_text = R.string.commons_ask_permission_dialog_text;
        public static final int commons_ask_permission_dialog_title = R.string.commons_ask_permission_dialog_title;
        public static final int commons_billing_iab_error_acknowledge_purchase = R.string.commons_billing_iab_error_acknowledge_purchase;
        public static final int commons_billing_iab_error_consume_purchase = R.string.commons_billing_iab_error_consume_purchase;
        public static final int commons_billing_iab_error_not_connected = R.string.commons_billing_iab_error_not_connected;
        public static final int commons_billing_iab_error_product_already_purchased = R.string.commons_billing_iab_error_product_already_purchased;
        public static final int commons_billing_iab_error_query_inventory = R.string.commons_billing_iab_error_query_inventory;
        public static final int commons_billing_iab_error_query_owned_item = R.string.commons_billing_iab_error_query_owned_item;
        public static final int commons_billing_iab_error_setup = R.string.commons_billing_iab_error_setup;
        public static final int commons_billing_iab_error_setup_not_done = R.string.commons_billing_iab_error_setup_not_done;
        public static final int commons_billing_iab_error_start_query_owned_item = R.string.commons_billing_iab_error_start_query_owned_item;
        public static final int commons_billing_iab_error_subscription_already_purchased = R.string.commons_billing_iab_error_subscription_already_purchased;
        public static final int commons_billing_iab_moas_purchase_description = R.string.commons_billing_iab_moas_purchase_description;
        public static final int commons_billing_iab_moas_purchase_state_cannotbechecked = R.string.commons_billing_iab_moas_purchase_state_cannotbechecked;
        public static final int commons_billing_iab_moas_purchase_state_expired = R.string.commons_billing_iab_moas_purchase_state_expired;
        public static final int commons_billing_iab_moas_purchase_state_invalid = R.string.commons_billing_iab_moas_purchase_state_invalid;
        public static final int commons_billing_iab_moas_purchase_state_link_milerio = R.string.commons_billing_iab_moas_purchase_state_link_milerio;
        public static final int commons_billing_iab_moas_purchase_state_nearly_expired = R.string.commons_billing_iab_moas_purchase_state_nearly_expired;
        public static final int commons_billing_iab_moas_purchase_state_valid = R.string.commons_billing_iab_moas_purchase_state_valid;
        public static final int commons_billing_iab_moas_purchase_state_valid_unlimited = R.string.commons_billing_iab_moas_purchase_state_valid_unlimited;
        public static final int commons_billing_iab_moas_purchase_state_validating = R.string.commons_billing_iab_moas_purchase_state_validating;
        public static final int commons_billing_iab_moas_purchase_title = R.string.commons_billing_iab_moas_purchase_title;
        public static final int commons_billing_iab_moas_purchase_type_activationfile = R.string.commons_billing_iab_moas_purchase_type_activationfile;
        public static final int commons_billing_iab_moas_purchase_type_licensefile = R.string.commons_billing_iab_moas_purchase_type_licensefile;
        public static final int commons_billing_iab_moas_purchase_type_manual = R.string.commons_billing_iab_moas_purchase_type_manual;
        public static final int commons_billing_iab_nearlyexpired_moas_license = R.string.commons_billing_iab_nearlyexpired_moas_license;
        public static final int commons_billing_iab_purchase_type_inapp = R.string.commons_billing_iab_purchase_type_inapp;
        public static final int commons_billing_iab_purchase_type_inapp_purchased = R.string.commons_billing_iab_purchase_type_inapp_purchased;
        public static final int commons_billing_iab_purchase_type_subscription = R.string.commons_billing_iab_purchase_type_subscription;
        public static final int commons_billing_iab_purchase_type_subscription_subscribed = R.string.commons_billing_iab_purchase_type_subscription_subscribed;
        public static final int commons_billing_iab_title = R.string.commons_billing_iab_title;
        public static final int commons_billing_iab_title_sub = R.string.commons_billing_iab_title_sub;
        public static final int commons_billing_iab_txtInfo_text_headline = R.string.commons_billing_iab_txtInfo_text_headline;
        public static final int commons_billing_license_info_demo_hint_part = R.string.commons_billing_license_info_demo_hint_part;
        public static final int commons_billing_license_info_item = R.string.commons_billing_license_info_item;
        public static final int commons_billing_license_info_sub = R.string.commons_billing_license_info_sub;
        public static final int commons_billing_license_msg_ERR_VERIFICATION_FAILED = R.string.commons_billing_license_msg_ERR_VERIFICATION_FAILED;
        public static final int commons_button_abort = R.string.commons_button_abort;
        public static final int commons_dialog_demo_iab_billing_rate_market = R.string.commons_dialog_demo_iab_billing_rate_market;
        public static final int commons_dialog_demo_iab_billing_text_info = R.string.commons_dialog_demo_iab_billing_text_info;
        public static final int commons_error_no_internet = R.string.commons_error_no_internet;
        public static final int commons_full_version_market = R.string.commons_full_version_market;
        public static final int commons_manual_license_device_id = R.string.commons_manual_license_device_id;
        public static final int commons_manual_license_msg_license_exception = R.string.commons_manual_license_msg_license_exception;
        public static final int commons_manual_license_msg_license_google_ko = R.string.commons_manual_license_msg_license_google_ko;
        public static final int commons_manual_license_msg_license_google_ok = R.string.commons_manual_license_msg_license_google_ok;
        public static final int commons_manual_license_msg_license_reset = R.string.commons_manual_license_msg_license_reset;
        public static final int commons_manual_license_msg_license_saved = R.string.commons_manual_license_msg_license_saved;
        public static final int commons_manual_license_msg_license_unknown = R.string.commons_manual_license_msg_license_unknown;
        public static final int commons_message_device_util_confirm_enable_gps = R.string.commons_message_device_util_confirm_enable_gps;
        public static final int commons_message_fileutil_cannot_create_dir = R.string.commons_message_fileutil_cannot_create_dir;
        public static final int commons_preference_file_name = R.string.commons_preference_file_name;
        public static final int commons_preferences_import_preferences_error = R.string.commons_preferences_import_preferences_error;
        public static final int commons_preferences_import_preferences_message = R.string.commons_preferences_import_preferences_message;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_message = R.string.commons_preferences_import_preferences_no_file_explorer_dialog_message;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_no = R.string.commons_preferences_import_preferences_no_file_explorer_dialog_no;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_title = R.string.commons_preferences_import_preferences_no_file_explorer_dialog_title;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_yes = R.string.commons_preferences_import_preferences_no_file_explorer_dialog_yes;
        public static final int commons_preferences_permissions_settings_activity_title = R.string.commons_preferences_permissions_settings_activity_title;
        public static final int commons_preferences_unavailable = R.string.commons_preferences_unavailable;
        public static final int commons_privacy_policy_url = R.string.commons_privacy_policy_url;
        public static final int commons_pwdDialog_btChangePassword = R.string.commons_pwdDialog_btChangePassword;
        public static final int commons_pwdDialog_btClearPassword = R.string.commons_pwdDialog_btClearPassword;
        public static final int commons_pwdDialog_btUnlockSettings = R.string.commons_pwdDialog_btUnlockSettings;
        public static final int commons_pwdDialog_toast_protectionSuspended = R.string.commons_pwdDialog_toast_protectionSuspended;
        public static final int commons_pwdDialog_toast_settingsProtected = R.string.commons_pwdDialog_toast_settingsProtected;
        public static final int commons_setup_wizard_end = R.string.commons_setup_wizard_end;
        public static final int commons_setup_wizard_next = R.string.commons_setup_wizard_next;
        public static final int commons_setup_wizard_test = R.string.commons_setup_wizard_test;
        public static final int commons_terms_of_service_url = R.string.commons_terms_of_service_url;
        public static final int commons_version_text = R.string.commons_version_text;
        public static final int commons_version_years = R.string.commons_version_years;
        public static final int commons_welcome_activity_languages = R.string.commons_welcome_activity_languages;
        public static final int commons_welcome_activity_swipe_more = R.string.commons_welcome_activity_swipe_more;
        public static final int commons_welcome_activity_swipe_start = R.string.commons_welcome_activity_swipe_start;
        public static final int commons_whats_new_file_location = R.string.commons_whats_new_file_location;
        public static final int permission_msg_BluetoothNotActivated = R.string.permission_msg_BluetoothNotActivated;
        public static final int permission_msg_GpsNotActivated = R.string.permission_msg_GpsNotActivated;
        public static final int permission_msg_PermissionsNotAccepted = R.string.permission_msg_PermissionsNotAccepted;
        public static final int permission_msg_confirm_activate_gps = R.string.permission_msg_confirm_activate_gps;
    }

    /**
     * Layout ids from R.layout, for inflating a view or passing to setContentView.
     */
    public static final class LayoutIds {
        public static final int abstract_setup_wizard_fragment = R.layout.abstract_setup_wizard_fragment;
        public static final int commons_about = R.layout.commons_about;
        public static final int commons_activity_iab_list = R.layout.commons_activity_iab_list;
        public static final int commons_activity_iab_list_item = R.layout.commons_activity_iab_list_item;
        public static final int commons_activity_whats_new = R.layout.commons_activity_whats_new;
        public static final int commons_ask_permission_dialog = R.layout.commons_ask_permission_dialog;
        public static final int commons_ask_permission_window_list_activity = R.layout.commons_ask_permission_window_list_activity;
        public static final int commons_ask_permission_window_list_item = R.layout.commons_ask_permission_window_list_item;
        public static final int commons_color_picker = R.layout.commons_color_picker;
        public static final int commons_dialog_change_password = R.layout.commons_dialog_change_password;
        public static final int commons_dialog_demo_iab_billing = R.layout.commons_dialog_demo_iab_billing;
        public static final int commons_dialog_enter_password = R.layout.commons_dialog_enter_password;
        public static final int commons_help = R.layout.commons_help;
        public static final int commons_manual_license = R.layout.commons_manual_license;
        public static final int commons_permission = R.layout.commons_permission;
        public static final int commons_setup_wizard = R.layout.commons_setup_wizard;
        public static final int commons_setup_wizard_html = R.layout.commons_setup_wizard_html;
        public static final int commons_welcome_activity = R.layout.commons_welcome_activity;
        public static final int commons_welcome_wait = R.layout.commons_welcome_wait;
    }

    /**
     * Bool ids from R.bool; the flag is read with getResources().getBoolean(id), as the field
     * holds only the id.
     */
    public static final class BoolIds {
        public static final int commons_MOAS_activationFile_allowed = R.bool.commons_MOAS_activationFile_allowed;
        public static final int commons_MOAS_licenseFile_allowed = R.bool.commons_MOAS_licenseFile_allowed;
        public static final int commons_aboutbox_as_html = R.bool.commons_aboutbox_as_html;
        public static final int commons_aboutbox_credits_available = R.bool.commons_aboutbox_credits_available;
        public static final int commons_use_settings_password = R.bool.commons_use_settings_password;
    }

    /**
     * Drawable ids from R.drawable, resolved through Resources before drawing.
     */
    public static final class DrawableIds {
        public static final int btn_check_buttonless_on = R.drawable.btn_check_buttonless_on;
        public static final int bulb_lit = R.drawable.bulb_lit;
        public static final int bulb_unlit = R.drawable.bulb_unlit;
    }

    /**
     * Color ids from R.color. The field is an id, not an ARGB value, so it must be resolved
     * through Resources before it is given to a method that expects a color.
     */
    public static final class ColorResources {
        public static final int commons_inapp_billing_check_mark_color = R.color.commons_inapp_billing_check_mark_color;
        public static final int commons_inapp_billing_check_mark_color_error = R.color.commons_inapp_billing_check_mark_color_error;
        public static final int commons_inapp_billing_check_mark_color_warning = R.color.commons_inapp_billing_check_mark_color_warning;
        public static final int commons_inapp_billing_headline_text_color = R.color.commons_inapp_billing_headline_text_color;
        public static final int commons_inapp_billing_primary_textBackground_color = R.color.commons_inapp_billing_primary_textBackground_color;
        public static final int commons_inapp_billing_primary_text_color = R.color.commons_inapp_billing_primary_text_color;
        public static final int commons_inapp_billing_secondary_textBackground_color = R.color.commons_inapp_billing_secondary_textBackground_color;
        public static final int commons_inapp_billing_secondary_text_color = R.color.commons_inapp_billing_secondary_text_color;
    }

    /**
     * Integer ids from R.integer; IntegerIds and IntIds also alias R.integer, so an integer
     * resource can sit in any of the three classes.
     */
    public static final class IntegerRes {
        /**
         * An id only; the number itself is read with getResources().getInteger(id).
         */
        public static final int commons_dialog_demo_iab_billing_update_interval_int = R.integer.commons_dialog_demo_iab_billing_update_interval_int;
        public static final int commons_dialog_demo_iab_billing_wait_time_int = R.integer.commons_dialog_demo_iab_billing_wait_time_int;
    }

    /**
     * A second group of R.integer ids, read the same way as IntegerRes.
     */
    public static final class IntegerIds {
        public static final int commons_welcome_activity_pages = R.integer.commons_welcome_activity_pages;
    }

    /**
     * A third group of R.integer ids; the value again comes from getResources().getInteger(id).
     */
    public static final class IntIds {
        public static final int commons_MOAS_product_id = R.integer.commons_MOAS_product_id;
    }
}
