/*
 * Fixed integer identifiers grouped into three holder classes of public static final fields.
 * FormEditAccount reads them: it inflates NotificationIds.widget_edit_account as its layout, then
 * looks up ViewIds.edit_account_button inside it. Most fields are compile-time constants. A few
 * are blank finals filled in by static initializers, which changes how other classes see their
 * values.
 */
package com.milerio.android.auth;

/**
 * Final and holding only nested classes, it acts as a namespace for the groups below; callers read
 * fields and never need an instance.
 */
public final class AuthResources {

    public static final class StringIds {

        public static final int widget_edit_account_defaultvalue = 2131821508;

        public static final int widget_edit_account_title = 2131821509;

        /**
         * Blank final with no initializer here; its value comes from the static block at the end
         * of this class. Unlike the fields with inline values, it is therefore not a compile-time
         * constant, and it is not copied into the code of classes that read it.
         */
        public static final int auth_activity_dlg_error_message;

        public static final int auth_activity_dlg_progress_message;

        public static final int auth_activity_dlg_progress_title;

        /**
         * Constant-expression initializers: javac inlines these values into every class that reads
         * them, so changing one also requires recompiling those readers.
         */
        public static final int common_google_play_services_enable_button = 2131820654;
        public static final int common_google_play_services_enable_text = 2131820655;
        public static final int common_google_play_services_enable_title = 2131820656;
        public static final int common_google_play_services_install_button = 2131820657;
        public static final int common_google_play_services_install_text = 2131820658;
        public static final int common_google_play_services_install_title = 2131820659;
        public static final int common_google_play_services_notification_channel_name = 2131820660;
        public static final int common_google_play_services_notification_ticker = 2131820661;
        public static final int common_google_play_services_unknown_issue = 2131820662;
        public static final int common_google_play_services_unsupported_text = 2131820663;
        public static final int common_google_play_services_update_button = 2131820664;
        public static final int common_google_play_services_update_text = 2131820665;
        public static final int common_google_play_services_update_title = 2131820666;
        public static final int common_google_play_services_updating_text = 2131820667;
        public static final int common_google_play_services_wear_update_text = 2131820668;
        public static final int common_open_on_phone = 2131820669;
        public static final int common_signin_button_text = 2131820670;
        public static final int common_signin_button_text_long = 2131820671;
        public static final int status_bar_notification_info_overflow = 2131821279;

        static {
            // Runs once, when StringIds is first initialized; each blank final above must be
            // assigned exactly once here, or compilation fails.
            auth_activity_dlg_error_message = 2131820601;
            auth_activity_dlg_progress_message = 2131820602;
            auth_activity_dlg_progress_title = 2131820603;
        }
    }

    /**
     * Identifiers passed to view lookups; FormEditAccount passes edit_account_button to
     * findViewById.
     */
    public static final class ViewIds {

        /**
         * Set in the static block below. FormEditAccount casts the view found with this id to
         * TextView, so the inflated layout must hold a TextView, or a subclass of it, under this
         * id.
         */
        public static final int edit_account_button;

        public static final int edit_account_title = 2131296498;

        public static final int action_container = 2131296307;
        public static final int notification_main_column = 2131296685;
        public static final int icon = 2131296605;
        public static final int status_bar_latest_event_content = 2131296772;
        public static final int right_icon = 2131296720;
        public static final int icon_group = 2131296606;
        public static final int action_divider = 2131296309;
        public static final int time = 2131296838;
        public static final int right_side = 2131296721;
        public static final int action0 = 2131296299;
        public static final int notification_background = 2131296684;
        public static final int action_image = 2131296310;
        public static final int chronometer = 2131296380;
        public static final int title = 2131296840;
        
        public static final int left = 2131296623;
        public static final int right = 2131296719;
        public static final int top = 2131296843;
        public static final int bottom = 2131296358;

        public static final int none = 2131296682;

        public static final int start = 2131296771;
        public static final int end = 2131296500;

        public static final int auto = 2131296339;

        public static final int tag_transition_group = 2131296805;
        public static final int line1 = 2131296626;
        public static final int line3 = 2131296627;

        public static final int adjust_width = 2131296329;
        public static final int adjust_height = 2131296328;

        public static final int async = 2131296338;
        public static final int blocking = 2131296347;

        public static final int forever = 2131296515;

        public static final int media_actions = 2131296639;

        public static final int cancel_action = 2131296360;

        public static final int info = 2131296613;

        public static final int text2 = 2131296824;
        public static final int text = 2131296823;
        public static final int actions = 2131296317;

        public static final int italic = 2131296615;

        public static final int end_padder = 2131296501;

        public static final int standard = 2131296770;
        public static final int normal = 2131296683;

        public static final int wide = 2131296861;

        public static final int dark = 2131296477;
        public static final int light = 2131296625;

        public static final int icon_only = 2131296607;

        public static final int tag_unhandled_key_event_manager = 2131296806;
        public static final int tag_unhandled_key_listeners = 2131296807;

        public static final int action_text = 2131296316;
        public static final int notification_main_column_container = 2131296686;

        static {
            // Reading edit_account_button triggers initialization of ViewIds, which runs this
            // block before the value is returned; reading only the inline constants does not
            // trigger it.
            edit_account_button = 2131296497;
        }
    }

    /**
     * Besides the notification entries, this group also holds widget_edit_account, the layout
     * FormEditAccount inflates into itself in every constructor.
     */
    public static final class NotificationIds {

        public static final int notification_action_tombstone = 2131492984;

        public static final int notification_action = 2131492983;
        public static final int notification_template_media = 2131492994;
        public static final int notification_template_part_chronometer = 2131492996;

        public static final int notification_template_media_custom = 2131492995;
        public static final int notification_template_part_time = 2131492997;

        public static final int notification_template_big_media_custom = 2131492988;

        public static final int notification_template_big_media_narrow = 2131492989;

        public static final int notification_template_big_media_narrow_custom = 2131492990;

        public static final int notification_template_custom_big = 2131492991;

        public static final int notification_template_icon_group = 2131492992;

        public static final int notification_template_big_media = 2131492987;

        public static final int notification_media_action = 2131492985;

        public static final int notification_template_lines_media = 2131492993;

        public static final int notification_media_cancel_action = 2131492986;

        /** Layout of the custom control to edit/change an account */
        public final static int widget_edit_account;

        static {
            // Assigned here rather than inline, so, like the other blank finals, its value is read
            // at run time instead of being copied into callers. It also cannot serve as a case
            // label in a switch.
            widget_edit_account = 2131493028;
        }        
    }
}
