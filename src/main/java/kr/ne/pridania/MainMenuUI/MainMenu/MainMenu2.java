/*
 * Builds the ordered list of main-menu pages (title, icon, fragment class and key) from a map of
 * menu keys to enabled flags. It also builds a quick-menu subset of up to five pages taken from
 * saved preference slots. createMainMenuInstance must run before getMainMenuInstance, which
 * otherwise returns null. The constructor fills the main list first and then rebuilds the quick
 * list by matching saved keys against it, so quick entries are always pages of the main list.
 * Callers then read titles, fragment classes and positions by index, while the static isSupport
 * helpers answer per-feature questions from stored preferences or the stored user record,
 * independent of any instance.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallHistoryFragment;
import kr.ne.pridania.MainMenuUI.CallBack.CallBackFragment;
import kr.ne.pridania.MainMenuUI.CallHistory.CallListFragment2;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingRoomFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Crm.CRMMenuFragment;
import kr.ne.pridania.MainMenuUI.Dial.DialFragment3;
import kr.ne.pridania.MainMenuUI.Eple.EpleSubCompanyFragment;
import kr.ne.pridania.MainMenuUI.ExtraService.ExtraServiceFragment;
import kr.ne.pridania.MainMenuUI.Favorite.FavoriteFragment;
import kr.ne.pridania.MainMenuUI.Home.HomeFragment;
import kr.ne.pridania.MainMenuUI.Notice.NoticeFragment2;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.QuickMainMenuSharedPreferences;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.MainMenuUI.Sms.SmsRoomListFragment;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceChatRoomFragment;
import kr.ne.pridania.MainMenuUI.Vms.VMSListFragment;
import kr.ne.pridania.ParseChat.Chat.ParseChattingRoomFragment;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkRoomFragment;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsRoomFragment;
import kr.ne.pridania.ParseChat.Sms.ParseSmsRoomFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class MainMenu2 {
    private static final String TAG = "MainMenu2";

    /**
     * The one shared instance; each createMainMenuInstance call replaces it, and references
     * fetched earlier keep their old lists.
     */
    private static MainMenu2 instance;
    /**
     * Each call rebuilds both lists from scratch, and with a non-null map it also runs the
     * quick-menu preference reset in setupQuickMenu.
     */
    public static void createMainMenuInstance(Context context,  final HashMap<String, Boolean> menuMap) { instance = new MainMenu2(context, menuMap); }
    /**
     * Returns null until createMainMenuInstance has run at least once.
     */
    public static MainMenu2 getMainMenuInstance() {
        return instance;
    }

    /**
     * Number of quick-menu slots read by makeQuickMenu, so slots 0 to 4 are read.
     */
    public static final int MAX_QUICK_MENU_CNT = 5;

    public static final String MAIN_MENU_LIST = "main_menu_list";
    public static final String MAIN_MENU_HOME = "MAIN_MENU_HOME";
    public static final String MAIN_MENU_FAX = "MAIN_MENU_FAX";
    public static final String MAIN_MENU_PMS = "MAIN_MENU_PMS";
    public static final String MAIN_MENU_CRM = "MAIN_MENU_CRM";

    public static final String MAIN_MENU_BOARD_LIST = "MAIN_MENU_BOARD_LIST";
    /**
     * The string values, not the constant names, are the keys looked up in the menu map and
     * preferences and compared with saved quick-menu entries, so they must match the keys those
     * stores were written with.
     */
    public static final String MAIN_MENU_ORGANIZATION = "MAIN_MMENU_ORGANIZATION";
    public static final String MAIN_MENU_NOTICE = "MAIN_MMENU_NOTICE";
    public static final String MAIN_MENU_CHAT = "MAIN_MMENU_CHAT";
    public static final String MAIN_MENU_SMS = "MAIN_MMENU_SMS";
    public static final String MAIN_MENU_KEYPAD = "MAIN_MMENU_KEYPAD";
    public static final String MAIN_MENU_CONTACT = "MAIN_MMENU_CONTACT";
    public static final String MAIN_MENU_FAVORITE = "MAIN_MMENU_FAVORITE";
    public static final String MAIN_MENU_CALLHISTORY = "MAIN_MMENU_CALLHISTORY";
    public static final String MAIN_MENU_SETTINGS = "MAIN_MMENU_SETTINGS";
    public static final String MAIN_MENU_CALLBACK = "MAIN_MENU_CALLBACK";
    public static final String MAIN_MENU_PARSE_CHAT = "MAIN_MENU_PARSE_CHAT";
    public static final String MAIN_MENU_PARSE_SMS = "MAIN_MENU_PARSE_SMS";
    public static final String MAIN_MENU_PARSE_CONFERENCE_CHAT = "MAIN_MENU_PARSE_CONFERENCE_CHAT";
    public static final String MAIN_MENU_CONFERENCE_CHAT = "MAIN_MENU_CONFERENCE_CHAT";
    public static final String MAIN_MENU_MO_SMS = "MAIN_MENU_MO_SMS";
    public static final String MAIN_MENU_CONSULT_TALK = "MAIN_MENU_CONSULT_TALK";
    public static final String MAIN_MENU_EXTRA_SERVICE = "MAIN_MENU_EXTRA_SERVICE";

    public static final String MAIN_MENU_VMS_LIST = "MAIN_MENU_VMS_LIST";

    public static final String MAIN_MENU_WEBRTC_VIDEO_CALL = "MAIN_MENU_WEBRTC_VIDEO_CALL";

    private Context mContext;
    /**
     * Menu key to enabled flag; a null map makes the constructor build only the single settings
     * page.
     */
    private HashMap<String, Boolean> mMenuMap;
    /**
     * Pages in display order; each page's position field equals its index in this list.
     */
    private ArrayList<MainMenuStruct> mMainMenuList = new ArrayList<>();
    /**
     * The getters return these same list objects, so callers see later rebuilds and any change a
     * caller makes.
     */
    private ArrayList<MainMenuStruct> mQuickMenuList = new ArrayList<>();

    /* private : singleton pattern */
    private MainMenu2(Context context, final HashMap<String, Boolean> menuMap) {
        mContext = context;
        mMenuMap = menuMap;

        createMenuByCompany();
    }

    private void createMenuByCompany() {
        // canDisplayMenu cannot query a null map, so only the fallback settings page is built and
        // the quick list stays empty.
        if(mMenuMap == null) {
            makeErrorMenu();

            return;
        }

        makeDefaultMenu();

        // Must run after makeDefaultMenu, because quick entries are resolved by searching
        // mMainMenuList.
        setupQuickMenu();
    }

    private void setupQuickMenu() {
        // The stored quick-menu slots are reset before they are read back, so the quick list
        // reflects whatever that reset leaves stored.
        QuickMainMenuSharedPreferences.resetQuickMenu(mContext);
        makeQuickMenu();
    }

    /**
     * Rebuilds the quick list against the current main list and can be called again after the
     * slots change. Null slots and keys that match no main page are skipped, so the list keeps
     * slot order but can be shorter than five. Example: slots CHAT, null, FAX, an unknown key,
     * HOME with fax disabled give CHAT, HOME.
     */
    public void makeQuickMenu() {
        mQuickMenuList.clear();

        for(int i = 0; i < MAX_QUICK_MENU_CNT; i++) {
            String item = QuickMainMenuSharedPreferences.getQuickMenuIndexString(mContext, i);
            if (item == null) {
                continue;
            }

            MainMenuStruct menu = getMainMenuInfoForQuickMenu(item);
            if (menu == null) {
                continue;
            }

            mQuickMenuList.add(menu);
        }
    }

    /**
     * The order of the checks below is the display order, and each page that is added takes the
     * next position. Example: with company "voucher" and only contact and settings enabled, the
     * company page gets 0, contact 1, settings 2 and home 3.
     */
    private void makeDefaultMenu() {
        LogHelper.d(TAG, "makeDefaultMenu");
        mMainMenuList.clear();

        int default_menu_index = 0;
        // If spCompany is null, equals throws NullPointerException and the empty catch absorbs it.
        // No company page is added in that case, so numbering starts at 0.
        try {
            String spCompany = SharedPreferenceManager.getMyCompany(mContext);
            if (spCompany.equals("voucher")) { // 소리샘
                mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_eple_sorisam, default_menu_index++, R.drawable.sorisam_log, EpleSubCompanyFragment.class, "voucher"));
            } else if (spCompany.equals("worldroaming")) { // 월드로밍
                mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_eple_worldroaming, default_menu_index++, R.drawable.worldroaming_log, EpleSubCompanyFragment.class, "worldroaming"));
            }
        } catch(Exception e) {
            ;
        }

        // Continues numbering after the optional company page.
        int new_menu_index = default_menu_index;
        if(canDisplayMenu(MAIN_MENU_ORGANIZATION)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_organization, new_menu_index++, R.drawable.ic_group_cyn_24, OrganizationFragment2.class, MAIN_MENU_ORGANIZATION));
        }

        if(canDisplayMenu(MAIN_MENU_CONTACT)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_contact, new_menu_index++, R.drawable.phone_book, ContactFragment.class, MAIN_MENU_CONTACT));
        }
        if(canDisplayMenu(MAIN_MENU_FAVORITE)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_favorite, new_menu_index++, R.drawable.ic_star_cyn_24, FavoriteFragment.class, MAIN_MENU_FAVORITE));
        }
        if(canDisplayMenu(MAIN_MENU_CALLHISTORY)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_calllist, new_menu_index++, R.drawable.calllist, CallListFragment2.class, MAIN_MENU_CALLHISTORY));
        }
        if(canDisplayMenu(MAIN_MENU_CHAT)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_chactting, new_menu_index++, R.drawable.ic_chat_cyn_24, ChattingRoomFragment.class, MAIN_MENU_CHAT));
        }
        if(canDisplayMenu(MAIN_MENU_PARSE_CHAT)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_parse_chactting, new_menu_index++, R.drawable.chat, ParseChattingRoomFragment.class, MAIN_MENU_PARSE_CHAT));
        }
        if(canDisplayMenu(MAIN_MENU_CONFERENCE_CHAT)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_video_conference, new_menu_index++, R.drawable.ic_conference_cyn_24, ConferenceChatRoomFragment.class, MAIN_MENU_CONFERENCE_CHAT));
        }
        if(canDisplayMenu(MAIN_MENU_SMS)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_sms, new_menu_index++, R.drawable.sms, SmsRoomListFragment.class, MAIN_MENU_SMS));
        }
        if(canDisplayMenu(MAIN_MENU_PARSE_SMS)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_parse_sms, new_menu_index++, R.drawable.sms, ParseSmsRoomFragment.class, MAIN_MENU_PARSE_SMS));
        }
        if(canDisplayMenu(MAIN_MENU_MO_SMS)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_mo_sms, new_menu_index++, R.drawable.ic_sms_cyn_24, ParseMoSmsRoomFragment.class, MAIN_MENU_MO_SMS));
        }
        if(canDisplayMenu(MAIN_MENU_KEYPAD)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_dial, new_menu_index++, R.drawable.keypad, DialFragment3.class, MAIN_MENU_KEYPAD));
        }

        if(canDisplayMenu(MAIN_MENU_VMS_LIST)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_vms_list, new_menu_index++, R.drawable.ic_vms, VMSListFragment.class, MAIN_MENU_VMS_LIST));
        }

        if(canDisplayMenu(MAIN_MENU_WEBRTC_VIDEO_CALL)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_webrtc_video_call, new_menu_index++, R.drawable.ic_video_call_24, VideoCallHistoryFragment.class, MAIN_MENU_WEBRTC_VIDEO_CALL));
        }

        if(canDisplayMenu(MAIN_MENU_FAX)) {
            // The fax and PMS entries have no fragment class, so getFragmentName and
            // createFragment must not be called with their index.
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_fax, new_menu_index++, R.drawable.ic_fax_cyn_24, null, MAIN_MENU_FAX));
        }
        if(canDisplayMenu(MAIN_MENU_NOTICE)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_notice, new_menu_index++, R.drawable.ic_notice_cyn_24, NoticeFragment2.class, MAIN_MENU_NOTICE));
        }
        if(canDisplayMenu(MAIN_MENU_EXTRA_SERVICE)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_extra_service, new_menu_index++, R.drawable.ic_backspace_black_24, ExtraServiceFragment.class, MAIN_MENU_EXTRA_SERVICE));
        }
        if(canDisplayMenu(MAIN_MENU_PMS)){
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_pms, new_menu_index++, R.drawable.ic_pms_cyn_24, null, MAIN_MENU_PMS));
        }
        // Callback and CRM are decided by the static checks (the stored user record and stored
        // preferences), not by the menu map.
        if(MainMenu2.isSupportCallback(mContext)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_callback, new_menu_index++, R.drawable.ic_callback_cyn_24, CallBackFragment.class, MAIN_MENU_CALLBACK));
        }
        if(MainMenu2.isSupportCRMMenu(mContext)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_crm, new_menu_index++, R.drawable.ic_crm_cyn_24, CRMMenuFragment.class, MAIN_MENU_CRM));
        }
        if(canDisplayMenu(MAIN_MENU_SETTINGS)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_option, new_menu_index++, R.drawable.ic_settings_cyn_24, SettingsFragment3.class, MAIN_MENU_SETTINGS));
        }
        if(canDisplayMenu(MAIN_MENU_CONSULT_TALK)) {
            mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_consult_talk, new_menu_index++, R.drawable.ic_sms_cyn_24, ConsultTalkRoomFragment.class, MAIN_MENU_CONSULT_TALK));
        }

        // Home is always appended last, so a non-null map always yields at least one page.
        mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_home, new_menu_index++, R.drawable.home, HomeFragment.class, MAIN_MENU_HOME));
    }

    /**
     * A missing key counts as disabled. A key present with a null value would throw
     * NullPointerException when it is unboxed.
     */
    private boolean canDisplayMenu(String menuName) {
        if(mMenuMap.containsKey(menuName)) {
            return mMenuMap.get(menuName);
        }

        return false;
    }

    private void makeErrorMenu() {
        LogHelper.d(TAG, "makeErrorMenu");
        // Position 0 with SettingsFragment2, unlike the normal menu's SettingsFragment3.
        mMainMenuList.add(new MainMenuStruct(R.string.action_mainmenu_option, 0, R.drawable.ic_settings_cyn_24, SettingsFragment2.class, MAIN_MENU_SETTINGS));
    }

    public int getMenuCnt() {
        return mMainMenuList.size();
    }

    /**
     * menuIndex must be in 0..getMenuCnt()-1, or the list throws IndexOutOfBoundsException.
     */
    public String getMenuTitle(int menuIndex) {
        return mContext.getString(mMainMenuList.get(menuIndex).titleResId);
    }

    public String getFragmentName(int menuIndex) {
        return mMainMenuList.get(menuIndex).fragment.getSimpleName();
    }

    /**
     * Reflective creation needs a public no-argument constructor on the fragment class. The title
     * is logged first, so a bad index throws before any instantiation.
     */
    public Fragment createFragment(int menuIndex) throws InstantiationException, IllegalAccessException {
        LogHelper.d(TAG, "create main menu = " + getMenuTitle(menuIndex));

        return mMainMenuList.get(menuIndex).fragment.newInstance();
    }

    /**
     * Matches on the title string resource id, not on position, and the first match wins. It
     * returns 100 when nothing matches, so callers must treat 100 as not found rather than as an
     * index.
     */
    public int getMenuPosition(int pageId) {
        for (int i=0; i<mMainMenuList.size(); ++i) {
            if(mMainMenuList.get(i).titleResId == pageId) {
                return i;
            }
        }
        return 100;
    }

    /**
     * Unlike the other index getters, an out-of-range index returns null instead of throwing.
     */
    public MainMenuStruct getMenuInfo(int index) {
        try {
            return mMainMenuList.get(index);
        } catch(Exception e) {
            return null;
        }
    }

    public ArrayList<MainMenuStruct> getMainMenuList() {
        return mMainMenuList;
    }

    /**
     * quickMenu must be non-null because equals is called on it. Returns the first page whose key
     * equals it, or null.
     */
    public MainMenuStruct getMainMenuInfoForQuickMenu(String quickMenu) {
        for (int i=0; i<mMainMenuList.size(); ++i) {
            MainMenuStruct menu = mMainMenuList.get(i);
            if (menu == null) {
                continue;
            }

            if (quickMenu.equals(menu.quick_menu)) {
                return menu;
            }
        }
        return null;
    }

    public ArrayList<MainMenuStruct> getQuickMenuList() { return mQuickMenuList; }

    /**
     * Returns the index in the quick list, not in the main list, and -1 when absent. quickMenu
     * must be non-null.
     */
    public int getQuickMenuPosition(String quickMenu) {
        for (int i = 0; i < mQuickMenuList.size(); ++i) {
            if (quickMenu.equals(mQuickMenuList.get(i).quick_menu)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * These static checks read per-key display flags through SharedPreferenceManager rather than
     * the instance's map, so they work before any instance exists and can disagree with the map
     * the instance was built with.
     */
    public static boolean isSupportOrganization(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_ORGANIZATION);
    }
    public static boolean isSupportChat(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_CHAT);
    }
    public static boolean isSupportNotice(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_NOTICE);
    }
    public static boolean isSupportSms(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_SMS);
    }
    public static boolean isSupportConference(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_CONFERENCE_CHAT);
    }
    public static boolean isSupportParseChat(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_PARSE_CHAT);
    }
    public static boolean isSupportParseSms(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_PARSE_SMS);
    }
    public static boolean isSupportParseConference(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_PARSE_CONFERENCE_CHAT);
    }
    public static boolean isSupportFAX(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_FAX);
    }
    /**
     * Normal members never get callback. Anyone else gets it only when a stored user exists and
     * cb_permission is exactly "1", so "0" or null gives false. A null member_type on an existing
     * user would throw on equals.
     */
    public static boolean isSupportCallback(Context context) {
        UserInfo user = DBManager.getInstance(context).selectUserInfo();
        if(user != null && user.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_NORMAL.getType())) {
            return false;
        }
        return (user != null) && ("1".equals(user.cb_permission));
    }
    public static boolean isSupportCRMMenu(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_CRM);
    }
    public static boolean isSupportKeypad(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_KEYPAD);
    }
    public static boolean isSupportContact(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_CONTACT);
    }
    public static boolean isSupportFavorite(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_FAVORITE);
    }
    public static boolean isSupporCallHistory(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_CALLHISTORY);
    }
    public static boolean isSupportPMS(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_PMS);
    }
    public static boolean isSupportParseMoSms(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_MO_SMS);
    }
    public static boolean isSupportConsultTalk(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_CONSULT_TALK);
    }
    public static boolean isSupportExtraService(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_EXTRA_SERVICE);
    }

    public static boolean isSupportVMSList(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_VMS_LIST);
    }

    public static boolean isSupportWebRtcVideoCall(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_WEBRTC_VIDEO_CALL);
    }

    public static boolean isSupportBoardList(Context context) {
        return SharedPreferenceManager.getMainAndFuncMenuDisplay(context, MAIN_MENU_BOARD_LIST);
    }
}
