/*
 * Keeps the stored home menu list in step with the user's member type, and answers three questions
 * for each menu id: whether the entry is available, what badge count it shows, and what happens
 * when it is tapped. initHomeMenu picks one enum by member type and turns each constant name into
 * a HomeMenuModel through getCompanyHomeMenuItem. It then either seeds the database or merges the
 * new list with the stored rows in checkHomeMenuItem; both paths end in insertInitHomeMenuList,
 * which rewrites the whole table. The menu id string is the shared key: enum constant names, plus
 * ids starting with "custome-site-", are what the switches in the later methods match on.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.ne.pridania.MainMenuUI.Dial.SpeedDialSettingActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BizMessageListActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallForwardSettingActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment2;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.CompanyMeta;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Holds only static members and nested enums, so it is used without an instance. Every database
 * access goes through DBManager.getInstance(context) at the call site rather than through a held
 * reference.
 */
public class HomeMenuHelper {

    /**
     * Log tag passed to each LogHelper call in this class.
     */
    private static final String TAG = "HomeMenuHelper";

    /**
     * Menu set that initHomeMenu uses for the organization member type. Each constant's name()
     * becomes the stored menuId and is the exact string the switches below compare. Renaming a
     * constant therefore changes the id: on the next merge the old stored row matches nothing and
     * is dropped, the new name is appended at the end, and any case label not renamed with it
     * stops matching. Declaration order is the order in which a first-time list is written.
     */
    public enum HOME_MENU_ENUM_ATALK_ORG {
        /**
         * Shown only when MainMenu2.isSupportOrganization allows it. It carries no badge, and a
         * tap switches MainActivity's main menu to the organization label.
         */
        organization        (R.string.action_mainmenu_organization, R.drawable.ic_organization),
        /**
         * Always supported. A tap opens SettingsDetailViewActivity with menuID 10 and runs no
         * check first.
         */
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        /**
         * Its badge is MainActivity's unread notice count, so when read from any other activity it
         * is 0.
         */
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        /**
         * chat appears only in this enum and in HOME_MENU_ENUM_ATALK_CTI. Its badge comes from the
         * unread chat count preference.
         */
        chat                (R.string.action_mainmenu_chactting,
                R.drawable.ic_chatting),
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        /**
         * Always available. A tap opens SettingsDetailViewActivity with menuID 31.
         */
        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        /**
         * Availability comes from MainMenu2.isSupportFavorite, and it never shows a badge.
         */
        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        /**
         * Always reported as supported, yet goUnSupportHomeMenuDesc still holds a description link
         * for it.
         */
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        /**
         * Availability is decided by FunctionMenu rather than MainMenu2. When the entry is
         * unsupported, its fixed description link is opened instead.
         */
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),

        conference          (R.string.action_mainmenu_video_conference,
                R.drawable.ic_conference),
        /**
         * A tap opens a server-supplied address in one specific browser package rather than an
         * in-app screen.
         */
        board               (R.string.home_board,
                R.drawable.ic_board_list),
        /**
         * getCompanyHomeMenuItem removes this entry from the built list whenever the company meta
         * has CONSULT_TALK set, even though it is declared here.
         */
        mo_sms              (R.string.action_mainmenu_mo_sms,
                R.drawable.ic_mosms),
        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        callback            (R.string.action_mainmenu_callback,
                R.drawable.ic_callback),

        /**
         * Its badge is the unread FAX count preference.
         */
        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        /**
         * A tap asks the server before the list is shown; see the vms case in goTargetHomeMenu.
         */
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),
        /**
         * Only MainActivity can report support for this entry, so from other activities
         * isSupportHomeMenu returns false for it.
         */
        atalk_ring          (R.string.rbt_title,
                R.drawable.ic_atalk_ring),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        /**
         * Always supported and never badged. A tap opens a fixed help link.
         */
        help_tip            (R.string.action_mainmenu_help_tip,
                R.drawable.ic_usetip),
        /**
         * Always reported as supported and never badged. goTargetHomeMenu takes no action for it.
         */
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        /**
         * Label string resource and icon drawable resource for the entry. They are set once in the
         * constructor and read only through the two getters.
         */
        private int menu_name_resId;
        private int menu_icon_resId;

        /**
         * Runs once per constant when the enum class is initialised and stores the pair given in
         * the constant list.
         */
        HOME_MENU_ENUM_ATALK_ORG(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }


    /**
     * Menu set used for the normal member type. It has no organization, chat or conference
     * entries, and it is the only set carrying the three payment entries. It begins with
     * call_setting, so a first-time list opens with call settings.
     */
    public enum HOME_MENU_ENUM_ATALK_NORMAL {
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        atalk_ring          (R.string.rbt_title,
                R.drawable.ic_atalk_ring),
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),

        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        /**
         * payment, payment_card_reg and payment_history all show a zero badge. payment and
         * payment_history open SettingsDetailViewActivity with different menuID extras, while
         * payment_card_reg runs a separate flow that works only from MainActivity.
         */
        payment             (R.string.settings_do_payment,
                R.drawable.ic_payment),
        payment_card_reg    (R.string.card_auto_reg,
                R.drawable.ic_auto_pay),
        payment_history     (R.string.settings_payment_history,
                R.drawable.ic_pay_list),
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),
        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        help_tip            (R.string.action_mainmenu_help_tip,
                R.drawable.ic_usetip),
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_ATALK_NORMAL(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * Menu set shared by the CRM and CTI member types in initHomeMenu. Its constants match
     * HOME_MENU_ENUM_ATALK_ORG in the same order, with crm added between mo_sms and biz_message.
     */
    public enum HOME_MENU_ENUM_ATALK_CTI {
        organization        (R.string.action_mainmenu_organization, R.drawable.ic_organization),
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        chat              (R.string.action_mainmenu_chactting,
                R.drawable.ic_chatting),
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),

        conference          (R.string.action_mainmenu_video_conference,
                R.drawable.ic_conference),
        board               (R.string.home_board,
                R.drawable.ic_board_list),
        mo_sms              (R.string.action_mainmenu_mo_sms,
                R.drawable.ic_mosms),
        /**
         * Gated by MainMenu2.isSupportCRMMenu. Its badge reads the unread CRM assignment count
         * preference.
         */
        crm              (R.string.action_mainmenu_crm,
                R.drawable.ic_crm),
        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        callback            (R.string.action_mainmenu_callback,
                R.drawable.ic_callback),

        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),
        atalk_ring          (R.string.rbt_title,
                R.drawable.ic_atalk_ring),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        help_tip            (R.string.action_mainmenu_help_tip,
                R.drawable.ic_usetip),
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_ATALK_CTI(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * Same entries as HOME_MENU_ENUM_ATALK_ORG, except that call_list takes chat's place and
     * consult_talk sits just before add_site_menu.
     */
    public enum HOME_MENU_ENUM_ATALK_BIZ_ORG {
        organization        (R.string.action_mainmenu_organization, R.drawable.ic_organization),
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        /**
         * Its badge is the missed call count preference. A tap switches MainActivity to the call
         * list label.
         */
        call_list           (R.string.action_mainmenu_calllist,
                R.drawable.ic_calllist),
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),

        conference          (R.string.action_mainmenu_video_conference,
                R.drawable.ic_conference),
        board               (R.string.home_board,
                R.drawable.ic_board_list),
        mo_sms              (R.string.action_mainmenu_mo_sms,
                R.drawable.ic_mosms),
        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        callback            (R.string.action_mainmenu_callback,
                R.drawable.ic_callback),

        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),
        atalk_ring          (R.string.rbt_title,
                R.drawable.ic_atalk_ring),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        help_tip            (R.string.action_mainmenu_help_tip,
                R.drawable.ic_usetip),
        /**
         * Its badge comes from the unread consult talk count preference. Separately, CONSULT_TALK
         * in the company meta removes mo_sms from whichever set is being built.
         */
        consult_talk        (R.string.action_mainmenu_consult_talk,
                R.drawable.ic_tatal_counsel),
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_ATALK_BIZ_ORG(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * Holds the same constants in the same order as HOME_MENU_ENUM_ATALK_BIZ_ORG.
     */
    public enum HOME_MENU_ENUM_ATALK_BIZ_NORMAL {
        organization        (R.string.action_mainmenu_organization, R.drawable.ic_organization),
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        call_list           (R.string.action_mainmenu_calllist,
                R.drawable.ic_calllist),
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),

        conference          (R.string.action_mainmenu_video_conference,
                R.drawable.ic_conference),
        board               (R.string.home_board,
                R.drawable.ic_board_list),
        mo_sms              (R.string.action_mainmenu_mo_sms,
                R.drawable.ic_mosms),
        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        callback            (R.string.action_mainmenu_callback,
                R.drawable.ic_callback),

        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),
        atalk_ring          (R.string.rbt_title,
                R.drawable.ic_atalk_ring),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        help_tip            (R.string.action_mainmenu_help_tip,
                R.drawable.ic_usetip),
        consult_talk        (R.string.action_mainmenu_consult_talk,
                R.drawable.ic_tatal_counsel),
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_ATALK_BIZ_NORMAL(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * HOME_MENU_ENUM_ATALK_BIZ_ORG with crm inserted after mo_sms, the same way
     * HOME_MENU_ENUM_ATALK_CTI extends HOME_MENU_ENUM_ATALK_ORG.
     */
    public enum HOME_MENU_ENUM_ATALK_BIZ_CTI {
        organization        (R.string.action_mainmenu_organization, R.drawable.ic_organization),
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        call_list           (R.string.action_mainmenu_calllist,
                R.drawable.ic_calllist),
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),

        conference          (R.string.action_mainmenu_video_conference,
                R.drawable.ic_conference),
        board               (R.string.home_board,
                R.drawable.ic_board_list),
        mo_sms              (R.string.action_mainmenu_mo_sms,
                R.drawable.ic_mosms),
        crm              (R.string.action_mainmenu_crm,
                R.drawable.ic_crm),
        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        callback            (R.string.action_mainmenu_callback,
                R.drawable.ic_callback),

        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),
        atalk_ring          (R.string.rbt_title,
                R.drawable.ic_atalk_ring),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        help_tip            (R.string.action_mainmenu_help_tip,
                R.drawable.ic_usetip),
        consult_talk        (R.string.action_mainmenu_consult_talk,
                R.drawable.ic_tatal_counsel),
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_ATALK_BIZ_CTI(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * Differs from the ATALK sets by carrying sms and by leaving out board, atalk_ring and
     * help_tip. Here consult_talk comes before reject_call rather than at the end.
     */
    public enum HOME_MENU_ENUM_DEFAULT_ORG {
        organization        (R.string.action_mainmenu_organization, R.drawable.ic_organization),
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        call_list           (R.string.action_mainmenu_calllist,
                R.drawable.ic_calllist),
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),

        conference          (R.string.action_mainmenu_video_conference,
                R.drawable.ic_conference),
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),

        /**
         * Gated by MainMenu2.isSupportParseSms. A tap switches MainActivity using the
         * action_mainmenu_parse_sms label. Its case in goUnSupportHomeMenuDesc sets no
         * description, so the unsupported path only logs.
         */
        sms                 (R.string.action_mainmenu_sms,
                R.drawable.ic_sms),
        mo_sms              (R.string.action_mainmenu_mo_sms,
                R.drawable.ic_mosms),

        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        callback            (R.string.action_mainmenu_callback,
                R.drawable.ic_callback),

        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        consult_talk        (R.string.action_mainmenu_consult_talk,
                R.drawable.ic_tatal_counsel),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_DEFAULT_ORG(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * Single-entry set holding only the notification settings entry.
     */
    public enum HOME_MENU_ENUM_DEFAULT_NORMAL {
        noti_setting  (R.string.settings_notification_settings, R.drawable.ic_alarm);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_DEFAULT_NORMAL(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * HOME_MENU_ENUM_DEFAULT_ORG with crm added right after mo_sms.
     */
    public enum HOME_MENU_ENUM_DEFAULT_CTI {
        organization        (R.string.action_mainmenu_organization, R.drawable.ic_organization),
        account_info        (R.string.account_profile,
                R.drawable.ic_profile),
        notice              (R.string.action_mainmenu_notice,
                R.drawable.ic_notice),
        call_list           (R.string.action_mainmenu_calllist,
                R.drawable.ic_calllist),
        call_setting        (R.string.settings_call_settings,
                R.drawable.ic_callsetting),

        dnd                 (R.string.settings_disturb,
                R.drawable.ic_no_molestar),

        favorites           (R.string.action_mainmenu_favorite,
                R.drawable.ic_favorites),
        speed_dial          (R.string.speed_dial,
                R.drawable.ic_number),
        call_forward        (R.string.settings_call_forward,
                R.drawable.ic_call_forwarding),
        noti_setting        (R.string.settings_notification_settings,
                R.drawable.ic_alarm),

        conference          (R.string.action_mainmenu_video_conference,
                R.drawable.ic_conference),
        vms                 (R.string.action_mainmenu_vms_list,
                R.drawable.ic_vms_2),
        video_call          (R.string.action_mainmenu_webrtc_video_call,
                R.drawable.ic_video_call),

        sms                 (R.string.action_mainmenu_sms,
                R.drawable.ic_sms),
        mo_sms              (R.string.action_mainmenu_mo_sms,
                R.drawable.ic_mosms),
        crm              (R.string.action_mainmenu_crm,
                R.drawable.ic_crm),
        biz_message         (R.string.settings_biz_sms,
                R.drawable.ic_bizmassage),
        callback            (R.string.action_mainmenu_callback,
                R.drawable.ic_callback),

        fax                 (R.string.action_mainmenu_fax,
                R.drawable.ic_fax),
        consult_talk        (R.string.action_mainmenu_consult_talk,
                R.drawable.ic_tatal_counsel),
        reject_call         (R.string.call_reject_call,
                R.drawable.ic_donotcall),
        add_site_menu       (R.string.action_mainmenu_add_menu,
                R.drawable.ic_add_link);

        private int menu_name_resId;
        private int menu_icon_resId;

        HOME_MENU_ENUM_DEFAULT_CTI(int menu_name_resId, int menu_icon_resId) {
            this.menu_name_resId = menu_name_resId;
            this.menu_icon_resId = menu_icon_resId;
        }

        public int getMenuNameResId() {
            return this.menu_name_resId;
        }

        public int getMenuIconResId() {
            return this.menu_icon_resId;
        }
    }

    /**
     * Builds the menu list for member_type and reconciles it with what the database holds.
     * member_type is compared with equals, so it must not be null; company_meta is read only when
     * an mo_sms entry is reached. Example: a CTI member whose meta has CONSULT_TALK set gets every
     * HOME_MENU_ENUM_ATALK_CTI constant except mo_sms, in declaration order.
     */
    public static void initHomeMenu(final Context context, final String member_type, CompanyMeta company_meta) {
        LogHelper.d(TAG, "initHomeMenu member_type = " + member_type);
        List<HomeMenuModel> _init_home_menu_list = new ArrayList<>();

        // The three branches differ only in which enum they walk, and CRM and CTI share one set.
        if(member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_NORMAL.getType())) {

            HOME_MENU_ENUM_ATALK_NORMAL[] home_menus = HOME_MENU_ENUM_ATALK_NORMAL.values();

            for (HOME_MENU_ENUM_ATALK_NORMAL menu : home_menus) {
                HomeMenuModel companyHomeMenuItem = getCompanyHomeMenuItem(menu.name(), member_type, company_meta);
                // A null result means the entry is filtered out for this company, and this check
                // keeps such entries out of the list.
                if(companyHomeMenuItem!=null) {
                    _init_home_menu_list.add(companyHomeMenuItem);
                }
            }


        } else if(member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_ORG.getType())) {

            HOME_MENU_ENUM_ATALK_ORG[] home_menus = HOME_MENU_ENUM_ATALK_ORG.values();

            for (HOME_MENU_ENUM_ATALK_ORG menu : home_menus) {
                HomeMenuModel companyHomeMenuItem = getCompanyHomeMenuItem(menu.name(), member_type, company_meta);
                if(companyHomeMenuItem!=null) {
                    _init_home_menu_list.add(companyHomeMenuItem);
                }
            }


        } else if(member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType()) || member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType())) {

            HOME_MENU_ENUM_ATALK_CTI[] home_menus = HOME_MENU_ENUM_ATALK_CTI.values();

            for (HOME_MENU_ENUM_ATALK_CTI menu : home_menus) {
                HomeMenuModel companyHomeMenuItem = getCompanyHomeMenuItem(menu.name(), member_type, company_meta);
                if(companyHomeMenuItem!=null) {
                    _init_home_menu_list.add(companyHomeMenuItem);
                }
            }

        } else {
            // An unsupported type leaves the built list empty. With an empty table nothing is
            // written. With stored rows, checkHomeMenuItem keeps only ids starting with
            // "custome-site-", so every built-in entry is removed.
            LogHelper.e(TAG, "no support home menu member type");
        }

        // The stored list decides the path. No rows counts as a first run, and the built list is
        // written as it is. Otherwise the merge keeps the stored order and the custom entries.
        List<HomeMenuModel> db_home_menu_list = DBManager.getInstance(context).getHomeMenuList();

        if(db_home_menu_list.size() == 0){
            insertInitHomeMenuList(context, _init_home_menu_list);
        } else {
            checkHomeMenuItem(context, db_home_menu_list, _init_home_menu_list);
        }
    }

    /**
     * Per-company filter for a single menu id. Its only rule removes mo_sms when CONSULT_TALK is
     * true. Every other id, including mo_sms when the flag is false, becomes a fresh model whose
     * menuId is the only field set here.
     */
    private static HomeMenuModel getCompanyHomeMenuItem(String srcMenuId, String member_type, CompanyMeta company_meta) {

        if(TextUtils.equals("mo_sms", srcMenuId) && company_meta.CONSULT_TALK) {
            return null;
        }

        HomeMenuModel homeMenuModel = new HomeMenuModel();
        homeMenuModel.menuId = srcMenuId;
        return homeMenuModel;
    }

    /**
     * Deletes every stored row and then inserts the given list. The delete before the insert is
     * what makes this a replacement rather than an append. It is called directly on a first run
     * and as the last step of checkHomeMenuItem.
     */
    public static void insertInitHomeMenuList(final Context context, List<HomeMenuModel> init_home_menu_list) {
        LogHelper.d(TAG, "insertInitHomeMenuList");
        DBManager.getInstance(context).deleteAllHomeMenu();
        DBManager.getInstance(context).insertHomeMenuList(init_home_menu_list);
    }


    /**
     * Merges stored rows with the freshly built list. A stored row is kept, in stored order, when
     * its id is still in the built list or starts with "custome-site-"; built ids not yet stored
     * are then appended in enum order. Example: built ids call_setting, dnd, vms and stored ids
     * vms, fax, custome-site-1, call_setting give vms, custome-site-1, call_setting, dnd, and fax
     * is dropped.
     */
    public static void checkHomeMenuItem(final Context context, List<HomeMenuModel> db_home_menu_list, List<HomeMenuModel> init_home_menu_list) {
        LogHelper.d(TAG, "checkHomeMenuItem");

        // 현재 상태와 다른 홈메뉴 상태값을 저장한 dbList 에서 제거
        List<HomeMenuModel> new_home_menu_list = new ArrayList<>();
        // Gives constant-time membership tests, and a HashSet also collapses any repeated ids in
        // the built list.
        Set<String> init_menu_id_set = new HashSet<>();

        for (HomeMenuModel model: init_home_menu_list) {
            init_menu_id_set.add(model.menuId);
        }

        // The stored model objects themselves are kept, not the built ones. A stored id that
        // appears twice passes the test both times and stays duplicated.
        for (HomeMenuModel model : db_home_menu_list) {
            if(init_menu_id_set.contains(model.menuId)){
                new_home_menu_list.add(model);
            } else {
                // Custom site ids can never be enum constant names, because they contain hyphens,
                // so without this branch every merge would delete them.
                if(model.menuId.startsWith("custome-site-")) {
                    new_home_menu_list.add(model);
                }
            }
        }

        // Ids already kept. The next loop checks against them so a built entry that survived from
        // storage is not appended a second time.
        Set<String> db_menu_id_set = new HashSet<>();
        for (HomeMenuModel model : new_home_menu_list) {
            db_menu_id_set.add(model.menuId);
        }

        for (HomeMenuModel model : init_home_menu_list) {
            if(!db_menu_id_set.contains(model.menuId)) {
                new_home_menu_list.add(model);
            }
        }

        // Writes the merged list through the same delete-then-insert path as a first run.
        insertInitHomeMenuList(context, new_home_menu_list);
    }


    // 지원되는 메뉴인지 체크
    public static boolean isSupportHomeMenu(Activity activity, String homeMenuId) {

        // Answers whether a menu id is available to the current user, mostly by delegating to
        // feature checks on MainMenu2 and FunctionMenu. A switch on a null String throws
        // NullPointerException, so homeMenuId must be non-null. Every case returns except
        // atalk_ring from an activity other than MainActivity, which breaks out to the tail below.
        switch (homeMenuId) {
            case "organization" : {
                return MainMenu2.isSupportOrganization(activity);
            }
            // account_info, dnd, reject_call, add_site_menu, speed_dial, noti_setting, help_tip
            // and pms are available without any check.
            case "account_info": {
                return true;
            }
            case "notice": {
                return MainMenu2.isSupportNotice(activity);
            }
            case "call_list": {
                return MainMenu2.isSupporCallHistory(activity);
            }
            case "call_setting": {
                // The call settings entry is tied to keypad support rather than to a check of its
                // own.
                return MainMenu2.isSupportKeypad(activity);
            }
            case "chat": {
                return MainMenu2.isSupportChat(activity);
            }
            case "dnd": {
                return true;
            }
            case "reject_call": {
                return true;
            }
            case "add_site_menu": {
                return true;
            }

            case "speed_dial": {
                return true;
            }
            case "call_forward": {
                // call_forward, biz_message, the payment entries and payment_coupon ask
                // FunctionMenu. The other conditional entries ask MainMenu2, apart from
                // atalk_ring.
                return FunctionMenu.isSupportCallFord(activity);
            }
            case "noti_setting": {
                return true;
            }
            case "conference": {
                return MainMenu2.isSupportConference(activity);
            }
            case "board": {
                return MainMenu2.isSupportBoardList(activity);
            }
            case "mo_sms": {
                return MainMenu2.isSupportParseMoSms(activity);
            }
            case "crm": {
                return MainMenu2.isSupportCRMMenu(activity);
            }
            case "biz_message": {
                return FunctionMenu.isSupportBizSms(activity);
            }
            case "callback": {
                return MainMenu2.isSupportCallback(activity);
            }
            case "fax": {
                return MainMenu2.isSupportFAX(activity);
            }
            case "vms": {
                return MainMenu2.isSupportVMSList(activity);
            }
            case "video_call": {
                return MainMenu2.isSupportWebRtcVideoCall(activity);
            }
            case "atalk_ring": {
                // Only MainActivity can answer for atalk_ring. Any other activity breaks out of
                // the switch to the tail, which logs and returns false.
                if(activity instanceof  MainActivity) {
                    return ((MainActivity)activity).isSupportAtalkRing();
                }
                break;
            }
            case "help_tip" :
                return true;
            // All three payment entries share one availability check, so they appear or disappear
            // together.
            case "payment": {
                return FunctionMenu.isSupportGoodtelecomPayment(activity);
            }
            case "payment_card_reg": {
                return FunctionMenu.isSupportGoodtelecomPayment(activity);
            }
            case "payment_history": {
                return FunctionMenu.isSupportGoodtelecomPayment(activity);
            }
            case "sms" : {
                return MainMenu2.isSupportParseSms(activity);
            }
            case "consult_talk" : {
                return MainMenu2.isSupportConsultTalk(activity);
            }
            case "payment_coupon" : {
                return FunctionMenu.isSupportVoucher(activity);
            }
            case "pms" : {
                return true;
            }
            case "favorites" : {
                return MainMenu2.isSupportFavorite(activity);
            }
        }

        // A custom site id cannot equal any case label, so it is recognised only here, by prefix,
        // and is always allowed.
        if(homeMenuId.startsWith("custome-site-")) {
            return true;
        }

        // Any other id is logged and treated as unsupported.
        LogHelper.e(TAG, "isSupportHomeMenu unknown menuId = " + homeMenuId);
        return false;
    }


    /**
     * Explains an unavailable menu by opening a description page in a viewer app, by showing a
     * dialog, or by doing nothing. Each case sets at most one of the two strings, and cases that
     * set neither produce only the entry log line. An id with no case, such as pms, hits the
     * default and returns early.
     */
    public static void goUnSupportHomeMenuDesc(Context context, String unSupportMenuId) {
        LogHelper.e(TAG, "goUnSupportHomeMenuDesc menuId = " + unSupportMenuId);

        // Both start null, and after the switch a non-null value selects the action.
        String desc_msg_string = null;
        String desc_url_string = null;
        switch (unSupportMenuId) {
            case "organization" : {
                break;
            }
            case "account_info": {
                break;
            }
            case "notice": {
                break;
            }
            case "call_list": {
                break;
            }
            case "call_setting": {
                break;
            }
            case "chat": {
                break;
            }
            case "dnd": {
                break;
            }
            case "reject_call": {
                break;
            }
            case "add_site_menu": {
                break;
            }

            case "speed_dial": {
                // Description links are fixed per menu, and some menus share one; payment,
                // payment_history and payment_coupon all use the same link.
                desc_url_string = "http://www.phoneapp.example/manual?device=android&category=52";
                break;
            }
            case "call_forward": {
                desc_url_string = "http://phoneapp.example/app/callforwarding.html";
                break;
            }
            case "noti_setting": {
                break;
            }
            case "conference": {
                // conference and board have no link and instead show the generic
                // unsupported-service message from resources.
                desc_msg_string = context.getString(R.string.no_support_service_desc);
                break;
            }
            case "board": {
                desc_msg_string = context.getString(R.string.no_support_service_desc);
                break;
            }
            case "mo_sms": {
                desc_url_string = "http://biz.phoneapp.example/main-services/extra-service#%EB%AC%B8%EC%9E%90";
                break;
            }
            case "crm": {
                desc_url_string = "http://biz.phoneapp.example/main-services/crm";
                break;
            }
            case "biz_message": {
                desc_url_string = "http://phoneapp.example/support/notices/69";
                break;
            }
            case "callback": {
                desc_url_string = "http://biz.phoneapp.example/main-services/extra-service#%EC%BD%9C%EB%B0%B1";
                break;
            }
            case "fax": {
                desc_url_string = "http://phoneapp.example/support/notices/50";
                break;
            }
            case "vms": {
                desc_url_string = "http://www.phoneapp.example/manual?device=android&category=39";
                break;
            }
            case "video_call": {
                desc_url_string = "http://www.phoneapp.example/manual?device=android&category=63";
                break;
            }
            case "atalk_ring": {
                desc_url_string = "http://phoneapp.example/support/notices/88";
                break;
            }
            case "payment": {
                desc_url_string = "http://www.phoneapp.example/manual?device=android&category=37";
                break;
            }
            case "payment_card_reg": {
                desc_url_string = "http://www.phoneapp.example/manual?device=android&category=45";
                break;
            }
            case "payment_history": {
                desc_url_string = "http://www.phoneapp.example/manual?device=android&category=37";
                break;
            }
            case "help_tip" :
                break;
            case "sms" : {
                break;
            }
            case "consult_talk" : {
                break;
            }
            case "payment_coupon" : {
                desc_url_string = "http://www.phoneapp.example/manual?device=android&category=37";
                break;
            }
            case "favorites" : {
                break;
            }
            // Returning here skips both actions below for ids this switch does not know.
            default: {
                LogHelper.e(TAG, "goUnSupportHomeMenuDesc unknown menuId = " + unSupportMenuId);
                return;
            }

        }

        // ACTION_VIEW on the parsed link hands it to whichever installed app handles that scheme.
        if(desc_url_string != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(desc_url_string));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Only conference and board reach this dialog.
        if(desc_msg_string != null) {
            // A null positive-button listener means that tapping confirm just dismisses the
            // dialog, and setCancelable(true) lets the back key close it as well.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(desc_msg_string)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, null);

            builder.show();
        }
    }


    /**
     * Returns the badge number for a menu id, starting from 0 and overwritten only by menus that
     * track a count. Most counts come from SharedPreferenceManager getters. Unknown ids, custom
     * sites included, fall through every case and return 0, and menuId must be non-null for the
     * switch.
     */
    public static int getHomeMenuBadgeCnt(Activity activity, String menuId) {
        int badgeCnt = 0;
        switch (menuId) {
            case "organization" : {
                break;
            }
            case "account_info": {
                break;
            }
            case "notice": {
                // Unread notices are held by MainActivity rather than in preferences, so other
                // activities get 0 here.
                if(activity instanceof  MainActivity) {
                    badgeCnt = ((MainActivity)activity).getUnReadNoticeCnt();
                }
                break;
            }
            case "call_list": {
                // call_list shows missed calls and video_call shows missed video calls, while the
                // other counted menus show unread items.
                badgeCnt = SharedPreferenceManager.getMissedCallCntPreference(activity);
                break;
            }
            case "call_setting": {
                break;
            }
            case "chat": {
                badgeCnt = SharedPreferenceManager.getUnreadChatCntPreference(activity);
                break;
            }
            case "dnd": {
                break;
            }
            case "reject_call": {
                break;
            }
            case "add_site_menu": {
                break;
            }

            case "speed_dial": {
                break;
            }
            case "call_forward": {
                break;
            }
            case "noti_setting": {
                break;
            }
            case "conference": {
                badgeCnt = SharedPreferenceManager.getUnreadConferenceChatCntPreference(activity);
                break;
            }
            case "board": {
                break;
            }
            case "mo_sms": {
                badgeCnt = SharedPreferenceManager.getUnreadMoSmsCntPreference(activity);
                break;
            }
            case "crm": {
                badgeCnt = SharedPreferenceManager.getUnreadCRMAssignCntPreference(activity);
                break;
            }
            case "biz_message": {
                break;
            }
            case "callback": {
                badgeCnt = SharedPreferenceManager.getUnreadCallbackCntPreference(activity);
                break;
            }
            case "fax": {
                badgeCnt = SharedPreferenceManager.getUnreadFAXCntPreference(activity);
                break;
            }
            case "vms": {
                badgeCnt = SharedPreferenceManager.getUnreadVMSCntPreference(activity);
                break;
            }
            case "video_call": {
                badgeCnt = SharedPreferenceManager.getMissedVideoCallCntPreference(activity);
                break;
            }
            case "atalk_ring": {
                break;
            }
            case "payment": {
                break;
            }
            case "payment_card_reg": {
                break;
            }
            case "payment_history": {
                break;
            }
            case "help_tip" :
                break;
            case "sms" : {
                badgeCnt = SharedPreferenceManager.getUnreadSmsCntPreference(activity);
                break;
            }
            case "consult_talk" : {
                badgeCnt = SharedPreferenceManager.getUnreadConsultTalkCntPreference(activity);
                break;
            }
            case "payment_coupon" : {
                break;
            }
            case "pms" : {
                break;
            }
            case "favorites" : {
                break;
            }
        }

        return badgeCnt;
    }


    /**
     * Performs the tap action for a menu id. Main-screen ids call MainActivity.changeMainMenu with
     * their label resource and do nothing from any other activity. Settings-style ids start an
     * activity, several of them SettingsDetailViewActivity with a menuID extra. vms, board,
     * atalk_ring, payment_card_reg and pms each run their own flow, and unknown ids, custom sites
     * among them, are only logged.
     */
    public static void goTargetHomeMenu(Activity activity, String menuId) {
        LogHelper.e(TAG, "goTargetHomeMenu menuId = " + menuId);

        switch (menuId) {
            case "organization" : {
                // The instanceof guard turns this into a no-op from any activity other than
                // MainActivity, and the same guard repeats in each main-screen case below.
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_organization);
                }
                break;
            }
            case "account_info": {
                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                // The menuID extra selects the screen SettingsDetailViewActivity shows. The values
                // used here are 10, 20, 22, 31, 41, 42 and 44, and 20 is also what the VMS dialog
                // below sends.
                intent.putExtra("menuID", 10);
                activity.startActivity(intent);
                break;
            }
            case "notice": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_notice);
                }
                break;
            }
            case "call_list": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_calllist);
                }
                break;
            }
            case "call_setting": {
                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                intent.putExtra("menuID", 20);
                activity.startActivity(intent);
                break;
            }
            case "chat": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_chactting);
                }
                break;
            }
            case "dnd": {
                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                intent.putExtra("menuID", 31);
                activity.startActivity(intent);
                break;
            }
            case "reject_call": {
                // reject_call, speed_dial, call_forward and biz_message each start their own
                // activity with no extras.
                Intent intent = new Intent(activity, BlockListActivity.class);
                activity.startActivity(intent);
                break;
            }
            case "add_site_menu": {
                // Tapping add_site_menu does nothing in this method.
                break;
            }

            case "speed_dial": {
                Intent intent = new Intent(activity, SpeedDialSettingActivity.class);
                activity.startActivity(intent);
                break;
            }
            case "call_forward": {
                Intent intent = new Intent(activity, CallForwardSettingActivity.class);
                activity.startActivity(intent);
                break;
            }
            case "noti_setting": {
                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                intent.putExtra("menuID", 22);
                activity.startActivity(intent);
                break;
            }
            case "conference": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_video_conference);
                }
                break;
            }
            case "board": {
                // The board entry opens a stored address instead of an in-app screen. An empty
                // value only logs, and nothing opens.
                String board_list_url = SharedPreferenceManager.getBoardListServer(activity);
                if (!board_list_url.isEmpty()) {
                    Uri targetUrl = Uri.parse(board_list_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, targetUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Restricting the intent to one browser package means startActivity throws
                    // ActivityNotFoundException when that browser is absent instead of offering
                    // another app. The catch turns that case into a short toast.
                    intent.setPackage("com.android.chrome");
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Chrome is not installed
                        Toast.makeText(activity, R.string.crm_no_chrome_browser, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    LogHelper.d(TAG, "no board site");
                }
                break;
            }
            case "mo_sms": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_mo_sms);
                }
                break;
            }
            case "crm": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_crm);
                }
                break;
            }
            case "biz_message": {
                Intent intent = new Intent(activity, BizMessageListActivity.class);
                activity.startActivity(intent);
                break;
            }
            case "callback": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_callback);
                }
                break;
            }
            case "fax": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_fax);
                }
                break;
            }
            case "vms": {
                // vms checks with the server before switching screens. The request carries the
                // user id from the stored user info and the current access token from the token
                // manager.
                String user_id = DBManager.getInstance(activity).selectUserInfo().user_id;
                SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
                params.put("user_id", user_id);
                params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
                // REQUEST_CHECK_VMS selects the server call. The answer arrives through the
                // interface set next, so execution continues past this case without waiting for
                // it.
                AsyncSettingsServerHttp async = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_VMS, params);
                async.setVMSValueInterface(new AsyncSettingsServerHttp.VMSValueInterface() {
                    @Override
                    public void getVMSValue(int code, String value) {

                        LogHelper.d(TAG, "getVMSValue code = " + code + " , value = " + value);
                        // Only a 200 response is acted on. Any other code is logged, and the tap
                        // has no visible effect.
                        if(code == 200) {
                            // A value of "1" switches to the VMS list, and any other value shows a
                            // dialog offering to open call settings.
                            if (value.equals("1")) {
                                if(activity instanceof MainActivity) {
                                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_vms_list);
                                }
                            } else {
                                // Two fixed lines joined with a newline; trim applies only to the
                                // first literal.
                                String message = "음성 사서함 서비스를 사용하기 위해서는 음성 사서함 사용(ON)을 해주세요.".trim() + "\n" + "통화 설정 화면으로 이동합니다.";
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogeTheme)
                                        .setTitle(R.string.common_confirm)
                                        .setMessage(message)
                                        .setIcon(R.drawable.ic_alram_yellow_36)
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Uses the same extra as the call_setting entry, so
                                                // confirm lands on that screen. The negative button
                                                // has no listener and only dismisses.
                                                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                                                intent.putExtra("menuID", 20);
                                                activity.startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton(R.string.common_cancel, null);

                                builder.show();

                            }
                        } else {
                            LogHelper.e(TAG, "requestGetVMS get failed.. code : " + code);
                        }
                    }
                });
                // Starts the request; the case breaks right away without waiting for the callback.
                async.execute();
                break;
            }
            case "video_call": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_webrtc_video_call);
                }
                break;
            }
            case "atalk_ring": {
                // Hands the whole flow to SettingsFragment2.checkRBTSupport with the current
                // activity.
                SettingsFragment2.checkRBTSupport(activity);
                break;
            }
            case "payment": {
                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                intent.putExtra("menuID", 41);
                activity.startActivity(intent);
                break;
            }
            case "payment_card_reg": {
                // Card registration works only from MainActivity, and elsewhere the tap does
                // nothing.
                if(activity instanceof MainActivity) {
                    boolean canAutoPayment = ((MainActivity) activity).getCanAutoPayment();
                    // When auto payment is allowed, SettingsFragment2.checkAlreadyAutoPatyment
                    // receives the stored user id and SIP id. Otherwise a dismiss-only dialog
                    // shows the cannot-auto-pay message.
                    if(canAutoPayment){
                        UserInfo userInfo = DBManager.getInstance(activity).selectUserInfo();
                        SettingsFragment2.checkAlreadyAutoPatyment(activity, userInfo.user_id, userInfo.user_sip_id);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogeTheme)
                                .setTitle(R.string.common_confirm)
                                .setMessage(activity.getString(R.string.settings_can_not_auto_payment))
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, null);

                        builder.show();
                    }
                }
                break;
            }
            case "payment_history": {
                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                intent.putExtra("menuID", 42);
                activity.startActivity(intent);
                break;
            }
            case "sms": {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_parse_sms);
                }
                break;
            }
            case "consult_talk" : {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_consult_talk);
                }
                break;
            }
            case "payment_coupon" : {
                Intent intent = new Intent(activity, SettingsDetailViewActivity.class);
                intent.putExtra("menuID", 44);
                activity.startActivity(intent);
                break;
            }
            case "pms": {
                // pms appears in none of the enums here but is still handled, by
                // CommUtil.goPMSApplication.
                CommUtil.goPMSApplication(activity);
                break;
            }
            case "favorites" : {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).changeMainMenu(R.string.action_mainmenu_favorite);
                }
                break;
            }
            case "help_tip" : {
                // help_tip opens a fixed help link in a viewer app with FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://phoneapp.example/manual?device=android"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                break;
            }
            // Unknown ids, including every custom site id, end here and are only logged.
            default: {
                LogHelper.e(TAG, "goTargetHomeMenu unknown menuId = " + menuId);
                break;
            }
        }
    }

}
