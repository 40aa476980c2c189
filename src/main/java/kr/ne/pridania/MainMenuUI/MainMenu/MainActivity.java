/*
 * Runs the main screen: a drawer list and a quick-menu strip built from the MainMenu2 instance
 * that getIntentData creates from the "main_menu_list" extra, with selectItem swapping fragments
 * in one container. Launch extras and local broadcasts fill pending-jump fields. The jump methods
 * consume them in onCreate or onResume, either opening a room directly or polling on a worker
 * thread, then post a GO_ code to mainMenuHandler so the menu changes on the main thread. Badges
 * are redrawn from counts stored in SharedPreferenceManager. Server callbacks fill account fields
 * that HomeFragment reads through public getters after it is told to refresh.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.UserStatus;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.FirebaseOrganization.FirebaseOrgUtil;
import kr.ne.pridania.FirebaseOrganization.FirebaseOrganizationManager;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Chatting.FileShareByChatActivity;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.Home.HomeFragment;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.Notice.NoticeViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDSettingFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.QuickMainMenuSharedPreferences;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.MainMenuUI.Sms.SmsActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncNoticeSeverRequest;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.MainSeverRequest;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.DoneCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAppCompatActivity implements  AdapterView.OnItemClickListener{

    /**
     * Local broadcast sent when room-list parsing ends. changeMainMenuBroadcastReceiver sets
     * isFinishParseParsingRoom, which lets the Parse branch of jumpChat stop polling before
     * JUMP_TRY_CNT rounds run out.
     */
    public static final String ACTION_PARSE_CHAT_ROOMLIST_PARSING_FINISH = "kr.ne.pridania.parseChatRoomList.finish";
    /**
     * Local broadcast that makes badgeUpateEventBroadcastReceiver redraw every quick-menu badge
     * from the counts stored in SharedPreferenceManager. The drawer list itself only refreshes its
     * badges when the drawer opens.
     */
    public static final String ACTION_BADGE_CNT_UPDATE = "kr.ne.pridania.action.ACTION_BADGE_CNT_UPDATE";
    public static final String ACTION_GET_USER_INFO_LIST = "kr.ne.pridania.action.ACTION_GET_USER_INFO_LIST";
    /**
     * Local broadcast carrying one push extra (missed call, VMS, FAX, a room key and so on). The
     * receiver stores it as a pending jump and runs it at once while resumed; otherwise the stored
     * jump waits for the next onResume.
     */
    public static final String ACTION_MAIN_ACTIVITY_CHANGE_MAINMENU = "kr.ne.pridania.ChangeMainMenu";

    private static final boolean DISABLE_DRAW_LAYOUT = true;
    /**
     * Poll rounds for every wait loop in this class (jumpChat, jumpSMS, jumpMoSMS,
     * jumpConsultTalk, jumpConference, checkReadyParseSms). Each round sleeps 100 ms, so raising
     * it lengthens how long the non-cancelable progress dialog can stay up.
     */
    private static final int JUMP_TRY_CNT = 100;

    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerView;
    private ListView mDrawerMenu;
    private ActionBarDrawerToggle mDrawerToggle;

    private TextView mTopMenuGroup;
    private TextView mTopMenuName;
    private TextView mTopMenuDesc;
    private ImageButton mLogoutButton;
    private ImageView chatPhotoAvatar;
    private ImageView userStatus;

    /**
     * Built only by getIntentData or refreshMainMenu through MainMenu2.createMainMenuInstance.
     * onCreate restarts the app while it is still null, so the rest of the class assumes it is
     * set.
     */
    private MainMenu2 mMainMenu2;
    /**
     * Menu-name flags from the "main_menu_list" extra. addDynamicMainMenu and
     * removeDynamicMainMenu edit it in place and rebuild MainMenu2 from it; it stays null when the
     * extra was absent.
     */
    private HashMap<String, Boolean> mMenuMap;

    /**
     * True from onResume to onPause. The change-menu receiver runs a jump immediately only while
     * this is true, otherwise it leaves the pending field for the next onResume.
     */
    boolean isResume;

    /**
     * Set by forceStopBroadcastReceiver when the broadcast asks for a restart; onDestroy then
     * restarts the app instead of stopping VOIPService.
     */
    boolean forceRestart = false;
    boolean isFinishParseParsingRoom = false;
    boolean isBannerTest = false;

    private static final String TAG = "MainActivity";
    private Toast mLogoutToast = null;
    private Toast mExitToast = null;
    /**
     * Armed by the first back press at the home menu and cleared by a 3000 ms timer task; a second
     * press while armed exits or logs out. CheckExit and CheckLogout share this flag.
     */
    private boolean mFinish_cnd = false;
    private Timer mTimer = new Timer();
    /**
     * Created in setEvent and replaced by refreshMainMenu. Its current position is what the back
     * handler compares with the home position, so selectItem must keep it updated.
     */
    private MainMenuAdapter adapter = null;

    private UserInfo mMyInfo;

    /**
     * Pending jump targets. A non-null room key or notice index is consumed once by its jump
     * method, which sets it back to null so later resumes do not repeat the jump.
     */
    private String roomKey = null;
    private String noticeIdx = null;

    private String sms_roomKey = null;
    private String mo_sms_roomKey = null;
    private String consult_talk_roomKey = null;
    private String conference_roomKey = null;  //video conference
    /**
     * Backend chooser for chat and SMS jumps: "firebase" and "parse" select the room manager and
     * the menu mainMenuHandler opens. Any other value opens no room and changes no menu.
     */
    private String func = null;
    private String company = null;

    /**
     * Set from "need_pswd_update"; jumpChangePW opens the password screen once and then clears it.
     */
    private boolean mustChangePW = false;
    /**
     * Pending menu jumps from launch extras or broadcasts. Each jump method posts one GO_ message
     * and clears its flag, so later onResume calls do not repeat it.
     */
    private boolean goCallHistory = false;
    private boolean goVideoCall = false;
    private boolean fromPMSChat = false;
    private String pms_other_id;
    private String pms_room_type;

    private boolean goVMS = false;
    private boolean goFAX = false;
    private boolean goCallBack = false;
    private boolean goCRM = false;

    /**
     * Makes checkStorage send its request only once per activity instance, even though onResume
     * calls it every time.
     */
    private boolean checkStorage = false;

    /**
     * Message codes for mainMenuHandler. Each maps to one menu title, and the values only need to
     * be distinct from one another.
     */
    private static final int GO_CHAT = 777;
    private static final int GO_SMS = 778;
    private static final int GO_MO_SMS = 785;
    private static final int GO_CONFERENCE = 779;
    private static final int GO_CALLHISTORY = 780;
    private static final int GO_KEYPAD = 781;
    private static final int GO_FAX = 782;
    private static final int GO_CALLBACK = 783;
    private static final int GO_CRM = 784;

    private static final int GO_VIDEO_CALL = 787;
    private static final int GO_VMS_LIST = 786;
    private static final int GO_CONSULT_TALK = 788;

    /**
     * The one progress dialog in use. showProgress replaces the reference, and hideProgress
     * dismisses it and sets it to null.
     */
    private ProgressDialog asyncDialog = null;

    /**
     * Whether the organization menu is supported. displayMyInformationOnTopMenu and
     * setMyFirebaseListen read it, so onCreate computes it before calling them.
     */
    boolean mShowOrgMenu = false;
    /**
     * True once initBroadcastReceiver has run. releaseBroadcstReceiver checks it before
     * unregistering, and onSaveInstanceState writes it under the "init" key.
     */
    boolean mRegisterReceiver = false;

    /**
     * From the "debugLogin" extra. When true, the other-device login listener is not attached and
     * goLogout only clears auto-login and finishes.
     */
    boolean debugLogin = false;

    /**
     * Static so other screens can read it. It starts as the extra or the installed version code
     * and is overwritten by the getServerVersion response; a value above the installed code lights
     * the settings badges.
     */
    public static int server_version_code;
    public static String server_version_name;

    /**
     * Account values filled by server callbacks and empty until they answer. HomeFragment reads
     * them through the public getters after being told to update.
     */
    String expriy_Date = "";
    String Balance = "";
    String bss_service_name = "";
    String cid_number = "";

    /**
     * States from asynchronous checks (checkDNDModeActive, requestCheckCallForward,
     * requestCheckCallRecord, requestCheckRBTSupport). Each keeps its last value until the next
     * response arrives.
     */
    boolean isNowDNDMode = false;
    boolean isOnCallForward = false;
    boolean isOnVMSForeward = false;

    boolean isSetVMSSetting = false;
    boolean canAutoPayment = false;
    boolean isSupportAtalkRing = false;

    /**
     * Avatar bitmaps keyed by thumbnail URL, filled by displayAvatarImage so that a later call for
     * the same URL skips Glide. Entries are never removed here.
     */
    private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();

    /**
     * Set by the checkNewNotice callback. When it is above zero, the drawer shows the notice mark
     * and the quick menu shows a notice badge.
     */
    private int unReadNoticeCnt = 0;


    /**
     * Schedules LoginActivity through a non-wakeup RTC alarm 200 ms ahead and finishes this
     * activity, so the app starts over from login. Used when onCreate cannot rebuild its state.
     */
    private void needReStartApp() {
        Intent reIntent = new Intent(this, LoginActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, reIntent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in dependency order: user data and the menu instance come before views,
        // views before listeners, and mShowOrgMenu before the header and presence listener that
        // read it.
        super.onCreate(savedInstanceState);
        super.setOwnerActivity(this);
        LogHelper.d(TAG, "onCreate() START");

        // Registered with this activity as lifecycle owner, so the callback is dropped along with
        // it; it is added before the early returns below.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // initData runs before the restart check, so mMyInfo and company are loaded even on paths
        // that return early.
        initData();

        // onSaveInstanceState always writes the "init" key. Any recreation from saved state
        // therefore lands here and restarts from login instead of rebuilding the menu and pending
        // jumps.
        if (savedInstanceState != null && savedInstanceState.containsKey("init")) {
            LogHelper.e(TAG, "MainActivity is re-created.. so go login for restart");
            needReStartApp();
            return;
        }

        // The layout must exist before getIntentData, because building the menu there calls
        // createQuickMenu, which looks up the quick-menu container.
        setContentView(R.layout.activity_main);

        getIntentData();

        // mMainMenu2 is only created when the intent carried "main_menu_list". Without it nothing
        // below can work, so the app restarts.
        if (mMainMenu2 == null) {
            LogHelper.e(TAG, "mMainMenu2 is null. so restart");
            needReStartApp();
            return;
        }

        PushService.startPushService(this, "MainActivity");

        // setComponent binds the views and the action bar; setEvent then attaches the listeners
        // and the drawer adapter to them.
        setComponent();
        setEvent();

        startParseManager(); //Parse manager init

        // The notice, conference, password and share jumps run only here. The other jumps run from
        // onResume.
        checkJumpAction();

        if (!debugLogin) setListenAnotherDeviceLogin();

        mShowOrgMenu = MainMenu2.isSupportOrganization(this);

        checkNecessaryFunction();
        getServerVersion();

        // Temporary users skip the notice, account, caller id, RBT and biz SMS requests.
        if (!CommUtil.isTemporyUser(this)) {
            checkNewNotice();
            getMyAtalkServiceName();
            getCIDNumberFromServer();


            requestCheckRBTSupport();

            if (FunctionMenu.isSupportBizSms(this)) {
                RequestUtils.requestGetBizSmsSendOptonFromServer(this, mMyInfo.user_id);
                RequestUtils.requestGetBizSmsMessageFromServer(this, mMyInfo.user_id);
            }
        }

        execOtherAction();

        initVOIPService();

        initBroadcastReceiver();

        // Fills the drawer header from cached org data, then starts presence updates for the
        // user's own node.
        setMyMainInfo();
        setMyFirebaseListen(mMyInfo.user_id);

        // Opens the home menu; selectItem also sets the toolbar title and the quick-menu badges
        // and tint.
        selectItem(mMainMenu2.getMenuPosition(R.string.action_mainmenu_home));   //set home item

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Locked closed, so a swipe cannot open the drawer. onItemClick closes it again after a
        // selection.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerView);

        LogHelper.d(TAG, "onCreate() END");
    }

    private void checkNameCardFunction() {
        DBManager mDBManager = DBManager.getInstance(this);
        if (mDBManager.getNameCardInfo().serviceDay != 0) {
            RequestUtils.getNamecardCheckMsgInfo(MainActivity.this);
        }
    }

    /**
     * Closes any existing ParseUserManager before creating a new one with the application context.
     * Does nothing when Parse is not supported.
     */
    private void startParseManager() {
        if (!FunctionMenu.isSupportParse(this)) return;

        LogHelper.d(TAG, "startParseManager");
        if (ParseUserManager.getInstance() != null) {
            //already app and start parse
            LogHelper.d(TAG, "already ParseUserManager existed..");
            ParseUserManager.getInstance().closeParse();
        }
        ParseUserManager.initParseManager(getApplicationContext());  //Parse manager init
    }

    /**
     * Asks the server for unread notices asynchronously. The count lands in unReadNoticeCnt and
     * appears the next time the drawer opens or the quick-menu badges are redrawn, not at once.
     */
    private void checkNewNotice() {
        LogHelper.d(TAG, "checkNewNotice");

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("userid", mMyInfo.user_id);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncNoticeSeverRequest reqMain = new AsyncNoticeSeverRequest(AsyncNoticeSeverRequest.REQUEST_GET_UNREAD_NOTICE_LIST, map);
        reqMain.setUnReadNoticeCntInterfaceCallback(new AsyncNoticeSeverRequest.UnReadNoticeCntInterface() {
            @Override
            public void notifyUnReadNoticeCnt(int newMsgCnt) {
                LogHelper.d(TAG, "checkNewNotice notifyUnReadNoticeCnt = " + newMsgCnt);
                setUnReadNoticeCnt(newMsgCnt);
            }
        });
        reqMain.execute();
    }

    public void setUnReadNoticeCnt(int cnt) {
        unReadNoticeCnt = cnt;
    }

    public int getUnReadNoticeCnt() {
        return unReadNoticeCnt;
    }


    /**
     * Runs on a new thread so database cleanup does not block onCreate. It also refreshes the
     * disturb notification and tells MessageNoticeService, with "exit", that no chat, SMS or video
     * room is entered.
     */
    private void execOtherAction() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //remove old data for 1month over
                DBManager.getInstance(MainActivity.this).deleteOldCallInfo();
                DBManager.getInstance(MainActivity.this).deleteOldMessageUUID();

                SettingsUtil.showAndcancelDisturbNotification(MainActivity.this);

                MessageNoticeService.enterRoom(MainActivity.this, "exit");
                MessageNoticeService.enterSmsRoom(MainActivity.this, "exit");
                MessageNoticeService.enterVideoRoom(MainActivity.this, "exit");
            }
        }).start();

    }

    /**
     * Fetches the bridge config with the stored credentials and saves it only when isOK. For any
     * phone code other than "82", a leading "001"+code prefix is removed: code "86" with number
     * "0018612345" gives "12345". A number without that prefix, or one that throws, is saved
     * unchanged.
     */
    private void checkOverSeaBridgeUser() {
        if (!FunctionMenu.isSupportOverseaBridge(this)) return;

        DBManager mDBManager = DBManager.getInstance(this);
        UserInfo _user = mDBManager.selectUserInfo();

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("user_id", _user.user_id);
        map.put("password", _user.user_pswd);

        AsyncSettingsServerHttp req = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_OVERSEA_BRIDGE_CONFIG, map);
        req.setGETMethod();
        req.setOverSeaBridgeConfigInterface(new AsyncSettingsServerHttp.OverSeaBridgeConfigInterface() {
            @Override
            public void notifyOverSeaBridgeConfig(boolean isOK, int bridge_mode, String bridge_phonecode, String bridge_phonenum) {
                if (isOK) {
                    OverSeaBridgeInfo info = new OverSeaBridgeInfo();
                    info.bridge_mode = bridge_mode;
                    info.bridge_phonecode = bridge_phonecode;
                    if (bridge_phonecode.equals("82")) {
                        info.bridge_phonenum = bridge_phonenum;
                    } else {
                        String replaceText = String.format("001%s", bridge_phonecode);
                        try {
                            if (bridge_phonenum.startsWith(replaceText)) {
                                info.bridge_phonenum = bridge_phonenum.substring(replaceText.length());
                            } else {
                                info.bridge_phonenum = bridge_phonenum;
                            }
                        } catch (Exception e) {
                            info.bridge_phonenum = bridge_phonenum;
                        }
                    }
                    SharedPreferenceManager.setOverSeaBridgeInfoPreference(MainActivity.this, info);
                }
            }
        });
        req.execute();
    }

    //if user is bridge user, check network state
    private void checkBridgeUserNetwork() {
        // Bridge users only get a toast when bridge mode has no usable network; nothing is
        // blocked.
        if (SharedPreferenceManager.getBridgeUser(this)) {
            if (!CommUtil.isAvailableBridgeMode(this)) {
                LogHelper.d(TAG, "callAccept can't send call - no network");
                Toast.makeText(this, R.string.call_bridge_canot_connect, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Back order: an open drawer closes first. Away from home, the current fragment may consume
     * the press through BackPressedInterface; otherwise the home menu opens. At home, auto-login
     * users get the exit confirmation and everyone else the logout confirmation.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true
    ) {
        @Override
        public void handleOnBackPressed() {
            LogHelper.d(TAG, "onBackPressed");
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (mMainMenu2.getMenuPosition(R.string.action_mainmenu_home) != adapter.getCurrentMenuPos()) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                boolean doNotBack = false;
                if (fragment instanceof BackPressedInterface) {
                    doNotBack = ((BackPressedInterface) fragment).customBackPressed();
                }
                if (!doNotBack) {
                    changeMainMenu(R.string.action_mainmenu_home);
                }
            } else {
                if (mMyInfo.auto_login.equals("Y")) {
                    CheckExit();
                } else {
                    CheckLogout();
                }
            }
        }
    };

    /**
     * Starts VOIPService initialization; temporary users never get it.
     */
    private void initVOIPService() {
        LogHelper.d(TAG, "initVOIPService");

        if (CommUtil.isTemporyUser(this)) {
            LogHelper.d(TAG, "initVOIPService tempory user can not set VOIPService");
            return;
        }

        VOIPService.startActionInit(MainActivity.this, VOIPService.INIT_TYPE.INIT, "", "","MainActivity");
    }

    /**
     * Resets the pending jump state, then loads the stored user row and company that most later
     * requests use.
     */
    private void initData() {
        forceRestart = false;

        roomKey = null;
        noticeIdx = null;
        sms_roomKey = null;
        mRegisterReceiver = false;

        mMyInfo = DBManager.getInstance(this).selectUserInfo();
        company = SharedPreferenceManager.getMyCompany(this);
    }

    /**
     * Copies launch extras into pending fields. Each block that reads "func" overwrites it, so the
     * last matching block wins; the PMS block forces "parse" and reuses roomKey.
     */
    private void getIntentData() {
        if (getIntent().hasExtra("kr.ne.pridania.push_chat_room_key")) {
            roomKey = getIntent().getStringExtra("kr.ne.pridania.push_chat_room_key");
            func = getIntent().getStringExtra("func");
            LogHelper.e(TAG, "MainActivity receive roomKey = " + roomKey + " , func = " + func);
        }

        if (getIntent().hasExtra("pms_go_chat")) {
            fromPMSChat = true;
            func = "parse";

            Bundle pms_bundle = getIntent().getBundleExtra("pms_go_chat");
            roomKey = pms_bundle.getString("room_id");
            pms_other_id = pms_bundle.getString("other_id");
            pms_room_type = pms_bundle.getString("room_type");

            LogHelper.e(TAG, "MainActivity receive PMS roomKey = " + roomKey  + " , func = " + func);
        }

        if (getIntent().hasExtra("kr.ne.pridania.RequestNoticeView")) {
            noticeIdx = getIntent().getStringExtra("kr.ne.pridania.RequestNoticeView");
            LogHelper.e(TAG, "MainActivity receive noticeIdx = " + noticeIdx);
        }

        if (getIntent().hasExtra("kr.ne.pridania.push_sms_room_key")) {
            sms_roomKey = getIntent().getStringExtra("kr.ne.pridania.push_sms_room_key");
            func = getIntent().getStringExtra("func");
            LogHelper.e(TAG, "MainActivity receive sms_roomKey = " + sms_roomKey  + " , func = " + func);
        }

        if (getIntent().hasExtra("kr.ne.pridania.push_mo_sms_room_key")) {
            mo_sms_roomKey = getIntent().getStringExtra("kr.ne.pridania.push_mo_sms_room_key");
            func = getIntent().getStringExtra("func");
            LogHelper.e(TAG, "MainActivity receive mo_sms_roomKey = " + mo_sms_roomKey + " , func = " + func);
        }

        if (getIntent().hasExtra("kr.ne.pridania.push_consult_talk_room_key")) {
            consult_talk_roomKey = getIntent().getStringExtra("kr.ne.pridania.push_consult_talk_room_key");
            LogHelper.e(TAG, "MainActivity receive consult_talk_roomKey = " + consult_talk_roomKey);
        }

        if (getIntent().hasExtra("kr.ne.pridania.push_video_chat_room_key")) {
            conference_roomKey = getIntent().getStringExtra("kr.ne.pridania.push_video_chat_room_key");
            LogHelper.e(TAG, "MainActivity receive conference_roomKey = " + conference_roomKey);
        }

        if (getIntent().hasExtra("need_pswd_update")) {
            mustChangePW = getIntent().getBooleanExtra("need_pswd_update", false);
        }

        if (getIntent().hasExtra("kr.ne.pridania.CHECK_MISSEDCALL")) {
            goCallHistory = true;
        }

        if (getIntent().hasExtra("kr.ne.pridania.CHECK_MISSEDVIDEOCALL")) {
            goVideoCall = true;
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.VMS")) {
            goVMS = true;
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.FAX")) {
            goFAX = true;
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.CALLBACK")) {
            goCallBack = true;
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.PUSH_CRM_ASSIGN")) {
            goCRM = true;
        }

        // This is the only source of mMainMenu2 during onCreate. The map is kept so that dynamic
        // menu changes can rebuild the menu later.
        if (getIntent().hasExtra("main_menu_list")) {
            mMenuMap = (HashMap<String, Boolean>) getIntent().getSerializableExtra("main_menu_list");
            MainMenu2.createMainMenuInstance(this, mMenuMap);
            mMainMenu2 = MainMenu2.getMainMenuInstance();

            createQuickMenu();
        }

        if (getIntent().hasExtra("debugLogin")) {
            debugLogin = getIntent().getBooleanExtra("debugLogin", false);
        }

        // Defaults to the installed version code, so no new-version badge appears unless the extra
        // or the server response reports a higher one.
        server_version_code = getIntent().getIntExtra("server_version_code", CommUtil.getVersionCode(this));
        if (getIntent().hasExtra("server_version_name")) {
            server_version_name = getIntent().getStringExtra("server_version_name");
        } else {
            // 서버 데이터가 없으면 현재 버전으로 표시
            server_version_name = CommUtil.getVersionName(this);
        }

        LogHelper.d(TAG, "server_version_code = " + server_version_code + " , server_version_name = " + server_version_name);
    }

    /**
     * Adds a menu flag and rebuilds the menu. titleResID names the menu to mark as current
     * afterwards.
     */
    public void addDynamicMainMenu(String menu_name, int titleResID) {
        mMenuMap.put(menu_name, true);
        refreshMainMenu(titleResID);
    }

    /**
     * Removes a menu flag and rebuilds the menu. titleResID must name a menu that still exists
     * after the removal, since its position becomes the current one.
     */
    public void removeDynamicMainMenu(String menu_name, int titleResID) {
        mMenuMap.remove(menu_name);
        refreshMainMenu(titleResID);
    }

    /**
     * Rebuilding can shift positions. A new adapter is set, the current position is looked up
     * again from titleResID, and the quick menu is rebuilt from the new instance.
     */
    private void refreshMainMenu(int titleResID) {
        MainMenu2.createMainMenuInstance(this, mMenuMap);
        mMainMenu2 = MainMenu2.getMainMenuInstance();

        adapter = new MainMenuAdapter(getSupportActionBar().getThemedContext());
        mDrawerMenu.setAdapter(adapter);

        int currentPostion = mMainMenu2.getMenuPosition(titleResID);
        mDrawerMenu.setItemChecked(currentPostion, true);

        adapter.setCurrentMenuPos(currentPostion);

        createQuickMenu();
    }


    /**
     * The toasts are created once so that CheckExit and CheckLogout can cancel the same instance
     * they showed.
     */
    private void setComponent() {
        mLogoutToast = Toast.makeText(this, R.string.toast_message_logout_check, Toast.LENGTH_LONG);
        mExitToast = Toast.makeText(this, R.string.toast_message_exit_check, Toast.LENGTH_LONG);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerView = (FrameLayout) findViewById(R.id.navigation_drawer);
        mDrawerMenu = (ListView) findViewById(R.id.navigation_drawer_menu);

        // Reads colorPrimaryDark from the theme for the status bar, with opaque black as fallback.
        // The TypedArray is recycled right after reading.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
        mDrawerLayout.setStatusBarBackgroundColor(a.getColor(0, 0xFF000000));
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        a.recycle();

        mTopMenuGroup = (TextView) findViewById(R.id.topMenuGroup);
        mTopMenuName = (TextView) findViewById(R.id.topMenuName);
        mTopMenuDesc = (TextView) findViewById(R.id.topMenuDesc);

        mLogoutButton = (ImageButton) findViewById(R.id.logoutButton);

        chatPhotoAvatar = (ImageView) findViewById(R.id.chatPhotoAvatar);
        userStatus = (ImageView) findViewById(R.id.userStatus);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView bizTxt = findViewById(R.id.bizTxt);
        bizTxt.setVisibility(View.GONE);
    }

    /**
     * Confirmation dialog. Only the positive button logs out, using credentials from
     * setLogoutInfo.
     */
    public void requestLogOut() {
        View alert_body_layout_view = getLayoutInflater().inflate(R.layout.layout_alert_body, null);
        TextView title = (TextView)alert_body_layout_view.findViewById(R.id.title);
        TextView alert_msg_body = (TextView)alert_body_layout_view.findViewById(R.id.message);
        title.setText(R.string.common_confirm);
        alert_msg_body.setText(R.string.alert_dialog_message_do_you_want_to_logout);

        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setCancelable(true)
                .setView(alert_body_layout_view)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        goLogout(setLogoutInfo());
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    private void setEvent() {
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLogOut();
            }
        });

        // The toggle also serves as the drawer listener, set in onCreate. Opening the drawer
        // refreshes all badges, the header and the version flag.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                LogHelper.d(TAG, "onDrawerOpened()");
                // Badge counts are copied from SharedPreferenceManager each time the drawer opens.
                // Between openings the adapter keeps showing the counts from the last opening.
                int badgeCnt = 0;

                // hidden keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }

                if (MainMenu2.isSupportCRMMenu(MainActivity.this)) {
                    badgeCnt = SharedPreferenceManager.getUnreadCRMAssignCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setCRMMsgCnt(badgeCnt);
                }

                if (MainMenu2.isSupportCallback(MainActivity.this)) {
                    badgeCnt = SharedPreferenceManager.getUnreadCallbackCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setCallbackMsgCnt(badgeCnt);
                }

                // Both VMS checks set the same count, so either support flag is enough to feed the
                // dial or VMS-list badge.
                if (FunctionMenu.isSupportVMS(MainActivity.this)) {
                    int vmsCnt = SharedPreferenceManager.getUnreadVMSCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setVMSMsgCnt(vmsCnt);
                }

                if (MainMenu2.isSupportVMSList(MainActivity.this)) {
                    int vmsCnt = SharedPreferenceManager.getUnreadVMSCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setVMSMsgCnt(vmsCnt);
                }

                if (MainMenu2.isSupportFAX(MainActivity.this)) {
                    int faxCnt = SharedPreferenceManager.getUnreadFAXCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setFAXMsgCnt(faxCnt);
                }

                if (MainMenu2.isSupportChat(MainActivity.this) || MainMenu2.isSupportParseChat(MainActivity.this)) {
                    badgeCnt = SharedPreferenceManager.getUnreadChatCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setChatMsgCnt(badgeCnt);
                }

                if (MainMenu2.isSupportSms(MainActivity.this) || MainMenu2.isSupportParseSms(MainActivity.this)) {
                    badgeCnt = SharedPreferenceManager.getUnreadSmsCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setSmsMsgCnt(badgeCnt);
                }

                if (MainMenu2.isSupportParseMoSms(MainActivity.this)) {
                    badgeCnt = SharedPreferenceManager.getUnreadMoSmsCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setMoSmsCnt(badgeCnt);
                }

                if (MainMenu2.isSupportConference(MainActivity.this) || MainMenu2.isSupportParseConference(MainActivity.this)) {
                    badgeCnt = SharedPreferenceManager.getUnreadConferenceChatCntPreference(MainActivity.this);
                    if (adapter != null) adapter.setConferenceMsgCnt(badgeCnt);
                }

                // The notice row shows only a marker, not a number.
                if (adapter != null) adapter.setNewNotice(unReadNoticeCnt > 0);

                badgeCnt = SharedPreferenceManager.getMissedCallCntPreference(MainActivity.this);
                if (adapter != null) adapter.setMissedCallCnt(badgeCnt);

                badgeCnt = SharedPreferenceManager.getMissedVideoCallCntPreference(MainActivity.this);
                if (adapter != null) adapter.setMissedVideoCallCnt(badgeCnt);

                if (adapter != null) adapter.updateDataSetChanged();

                setMyMainInfo();

                // Compares the installed version with server_version_code and sets the settings
                // marker.
                checkNewVersion();

                super.onDrawerOpened(drawerView);
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                if (adapter != null) adapter.updateDataSetChanged();

                super.onDrawerClosed(drawerView);
            }
        };

        adapter = new MainMenuAdapter(getSupportActionBar().getThemedContext());
        mDrawerMenu.setAdapter(adapter);
        mDrawerMenu.setOnItemClickListener(this);
    }

    /**
     * Temporary users skip the overlay and battery prompts. Everyone else goes through the overlay
     * check, which can lead on to the battery check.
     */
    private void checkNecessaryFunction() {
        if (CommUtil.isTemporyUser(this)) {
            LogHelper.d(TAG, "checkBatteryOptimization MEMBER_TYPE_TEMP or MEMBER_TYPE_TEMP_WAIT");
        } else {
            checkSystemAlertWindowPermission();
        }
    }

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * After returning from the overlay settings screen, the battery check follows whether or not
     * permission was granted; below M nothing follows.
     */
    ActivityResultLauncher<Intent> launcher_window_alert = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(MainActivity.this)) {
                            LogHelper.e(TAG, "Settings.canDrawOverlays true");
                        } else {
                            LogHelper.e(TAG, "Settings.canDrawOverlays false");
                        }
                        checkBatteryOptimization();
                    }
                }
            });

    /**
     * On Q and later the overlay prompt shows at most once, because the preference is set right
     * after the dialog appears, so cancelling also counts. Either button then leads to
     * checkBatteryOptimization. If the prompt was already shown or the permission is held, the
     * battery check is not reached from here. Below Q it runs at once.
     */
    private void checkSystemAlertWindowPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            boolean canDrawOverlays = SharedPreferenceManager.getDisplayReceiveCallPoupup(this);
            if (!canDrawOverlays) {
                //permission is not granted yet, we can ask user for permission.
                if (!Settings.canDrawOverlays(this)) {
                    LogHelper.d(TAG, "canDrawOverlays is false");

                    new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.settings_call_receive_poupup_full_guide)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));

                                    launcher_window_alert.launch(intent);
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkBatteryOptimization();
                                }
                            })
                            .show();

                    SharedPreferenceManager.setDisplayReceiveCallPoupup(this, true);
                }
            }
        } else {
            checkBatteryOptimization();
        }
    }

    /**
     * Chooses between requesting the exemption directly and handing off to
     * CommUtil.IgnoringBatteryOptimizations.
     */
    boolean useBatteryPermission = true;

    /**
     * Prompts at most once per install. The preference is set after the first attempt, whether the
     * app was already exempt or the settings screen failed to open. Requires M or later for
     * isIgnoringBatteryOptimizations.
     */
    private void checkBatteryOptimization() {
        LogHelper.d(TAG, "checkBatteryOptimization");

        if (CommUtil.isTemporyUser(this)) {
            LogHelper.d(TAG, "checkBatteryOptimization MEMBER_TYPE_TEMP or MEMBER_TYPE_TEMP_WAIT");
        } else {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                LogHelper.d(TAG, "checkBatteryOptimization no M OS");
                return;
            }

            boolean isWhitelisted = pm.isIgnoringBatteryOptimizations(packageName);
            LogHelper.e(TAG, "isIgnoringBatteryOptimizations = " + isWhitelisted);

            boolean checkDisplayBatteryOptimizations = SharedPreferenceManager.getDisplayBatteryOptimizations(this);
            if (!checkDisplayBatteryOptimizations) {
                if (useBatteryPermission) {
                    Intent intent = new Intent();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            LogHelper.d(TAG, "now battery optimization off.. need to on");
                            try {
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivity(intent);
                            } catch (Exception e) {
                                LogHelper.e(TAG, "ERROR checkBatteryOptimization " + e.getMessage());
                            }
                        } else {
                            LogHelper.d(TAG, "now battery optimization ok");
                        }
                    }
                } else {
                    CommUtil.IgnoringBatteryOptimizations(this);
                }
                SharedPreferenceManager.setDisplayBatteryOptimizations(this, true);
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // mDrawerToggle is null when onCreate returned early to restart, so the sync below is
        // guarded.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.d(TAG, "onSaveInstanceState");
        // The key's presence, not its value, makes the next onCreate restart the app.
        outState.putBoolean("init", mRegisterReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogHelper.d(TAG, "onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogHelper.d(TAG, "onStop");
    }

    /**
     * Runs the jumps whose targets come only from launch extras. The notice and conference jumps
     * also switch the menu.
     */
    private void checkJumpAction() {
        LogHelper.d(TAG, "checkJumpAction");

        jumpNotice();
        jumpConference();
        jumpChangePW();
        jumpShareImageForSMS();
        jumpShareFileForChat();

    }

    /**
     * Opens the PMS app with the user id when its launch intent exists. Otherwise it shows a toast
     * and opens the download page in a new task.
     */
    private void startPMSApplication() {
        Intent intent = CommUtil.getPMSApplicationIntent(MainActivity.this);
        if (intent != null) {
            LogHelper.d(TAG, "startPMSApplication");
            intent.putExtra("user_id", mMyInfo.user_id);
            startActivity(intent);
        } else {
            LogHelper.d(TAG, "no Install PMS Application");
            Toast.makeText(MainActivity.this, R.string.pms_no_install_go_download, Toast.LENGTH_SHORT).show();
            Intent intentDown = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pms.vendor.example/front/app/download.do"));
            intentDown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentDown);
        }
    }

    /**
     * Opens the web fax page in an external browser rather than a fragment. The URL gets
     * accntId=<user id> and accntPw=MD5 of "LOGIN:ID:<user id>:<yyyyMMddHH in UTC>", so the value
     * changes every UTC hour. The fax notification and badge are reset first.
     */
    private void goWebFAXServer() {
        MessageNoticeService.pushFAXNotifyCancel(this);

        RequestUtils.resetVmsFaxBadgeCnt(this, 2);

        String faxServerUrl = SharedPreferenceManager.getFaxServer(this);
        Date now = new Date();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHH");  //UTC 사용함
        format1.setTimeZone(TimeZone.getTimeZone("UTC"));
        String nowDate = format1.format(now);

        UserInfo _user = DBManager.getInstance(MainActivity.this).selectUserInfo();

        String accntId = "?accntId=" + _user.user_id;
        String accntPw = "accntPw=" + CommUtil.getMD5("LOGIN:ID:" + _user.user_id + ":" + nowDate);

        faxServerUrl = faxServerUrl + accntId + "&" + accntPw;
        LogHelper.d(TAG, "faxServerUrl : " + faxServerUrl);

        Uri uri = Uri.parse(faxServerUrl);
        Intent intent_fax = new Intent(Intent.ACTION_VIEW, uri);
        intent_fax.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinned to one browser package. When that package is not installed,
        // ActivityNotFoundException leads to a toast.
        intent_fax.setPackage("com.android.chrome");

        try {
            startActivity(intent_fax);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, R.string.crm_no_chrome_browser, Toast.LENGTH_SHORT).show();
        }
    }

    private void selectItem(int position) {
        selectItem(position, null);
    }


    /**
     * Shows the fragment for a drawer position. PMS and FAX leave for other apps and change
     * neither the title nor the selection. Fragments are tagged "FRAGMENT_TAG_"+name, detached
     * rather than removed when left, and reattached on return, so each menu keeps one instance.
     */
    private void selectItem(int position, Bundle arguments) {
        LogHelper.d(TAG, "selectItem = " + position);

        // Any position outside 0..getMenuCnt()-1 becomes 0.
        if (position < 0 || position >= mMainMenu2.getMenuCnt()) {
            position = 0;
        }

        if (mMainMenu2.getMenuPosition(R.string.action_mainmenu_pms) == position) {
            startPMSApplication();
            return;
        }

        if (mMainMenu2.getMenuPosition(R.string.action_mainmenu_fax) == position) {
            goWebFAXServer();
            return;
        }


        String menu_title = mMainMenu2.getMenuTitle(position);

        getSupportActionBar().setTitle(menu_title);

        // Two menus show a company logo, and the company values "voucher" and "worldroaming" pick
        // their drawables.
        if (mMainMenu2.getMenuPosition(R.string.action_mainmenu_eple_sorisam) == position || mMainMenu2.getMenuPosition(R.string.action_mainmenu_eple_worldroaming) == position) {
            if (company.equals("voucher")) {
                getSupportActionBar().setLogo(R.drawable.sorisam_log);
            } else if (company.equals("worldroaming")) {
                getSupportActionBar().setLogo(R.drawable.worldroaming_log);
            } else {
                getSupportActionBar().setDisplayUseLogoEnabled(false);
            }
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }


        String TAG_FRAGMENT = "FRAGMENT_TAG_" + mMainMenu2.getFragmentName(position);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);

        // Reselecting the menu already shown returns here. New arguments are then not applied and
        // the quick-menu state is not refreshed.
        if (currentFragment != null && TAG_FRAGMENT.equals(currentFragment.getTag())) {
            LogHelper.e(TAG, "selectItem = same fragment");
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

        try {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (currentFragment != null) {
                LogHelper.e(TAG, "selectItem = detatch fragment " + currentFragment.getClass().getSimpleName());
                transaction.detach(currentFragment);

            }

            if (fragment != null) {
                LogHelper.e(TAG, "selectItem = attach fragment " + fragment.getClass().getSimpleName());

                // The arguments replace any earlier ones; passing null clears them.
                fragment.setArguments(arguments);
                transaction.attach(fragment);

            } else {
                LogHelper.e(TAG, "selectItem = add fragment " + TAG_FRAGMENT);
                fragment = mMainMenu2.createFragment(position);
                fragment.setArguments(arguments);
                transaction.add(R.id.container, fragment, TAG_FRAGMENT);

            }

            transaction.commit();
            // Running the transaction now lets the toolbar check and updateQuickMenuSelection see
            // the new fragment in the container.
            getSupportFragmentManager().executePendingTransactions();

            // HomeFragment hides the activity toolbar; every other fragment shows it.
            if (fragment instanceof HomeFragment) {
                findViewById(R.id.toolbar).setVisibility(View.GONE);
            } else {
                findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            }

            // update selected item
            mDrawerMenu.setItemChecked(position, true);
            if (adapter != null) adapter.setCurrentMenuPos(position);
        } catch (InstantiationException e) {
            LogHelper.e(TAG, "Error InstantiationException " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogHelper.e(TAG, "Error InstantiationException " + e.getMessage());
        } catch (Exception e) {
            LogHelper.e(TAG, "Error selectItem " + e.getMessage());
        }


        // The quick-menu updates run after the swap in their own try, so a failure there does not
        // undo the selection.
        try {
            updateQuickMenuBadgeCnt();
            updateQuickMenuSelection();
        } catch (Exception e) {
            LogHelper.e(TAG, "updateQuickMenuBadgeCnt err : " + e.getMessage());
        }
    }

    //for re-draw menu
    public void refreshCurrentFragmentMenu() {
        // Detaching and then attaching in one transaction recreates the current fragment's view
        // and menu. A fragment must already be in the container.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.detach(currentFragment);
        transaction.attach(currentFragment);
        transaction.commit();

        int mcurrentPos = adapter.getCurrentMenuPos();
        String menu_title = mMainMenu2.getMenuTitle(mcurrentPos);

        getSupportActionBar().setTitle(menu_title);
    }

    /**
     * The first press shows the exit toast and arms mFinish_cnd; a second press within 3000 ms
     * finishes. For example, presses at 0 ms and 1500 ms exit. With presses at 0 ms and 3500 ms,
     * the timer has already disarmed the flag, so the second press only shows the toast again.
     */
    private void CheckExit() {
        if (!mFinish_cnd) {
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    mFinish_cnd = false;
                }
            };

            mTimer.schedule(task, 3000);        // timer를 이용하여, 3000 milli second 후 task를 실행한다.
            mExitToast.show();
            mFinish_cnd = true;
        } else {
            LogHelper.d(TAG, "CheckExit finish()");
            mExitToast.cancel();
            finish();
        }

    }

    /**
     * Same two-press pattern as CheckExit, but the second press runs goLogout with the stored
     * credentials.
     */
    private void CheckLogout() {
        if (!mFinish_cnd) {
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    mFinish_cnd = false;
                }
            };

            mTimer.schedule(task, 3000);        // timer를 이용하여, 3000 milli second 후 task를 실행한다.
            mLogoutToast.show();
            mFinish_cnd = true;
        } else {
            goLogout(setLogoutInfo());
            mLogoutToast.cancel();

        }

    }

    /**
     * Credentials for the server logout request, taken from the user row loaded in initData.
     */
    public SimpleArrayMap<String, String> setLogoutInfo() {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("user_id", mMyInfo.user_id);
        map.put("password", mMyInfo.user_pswd);

        return map;
    }

    /**
     * Local teardown runs first (organization and Parse logout, push stop, login and auto-login
     * flags, user values, disconnect action). The server logout request is then sent, and the
     * activity finishes without waiting for the response.
     */
    public void goLogout(SimpleArrayMap<String, String> map) {
        LogHelper.d(TAG, "goLogout");
        if (debugLogin) {
            CommUtil.setAutoLogin(MainActivity.this, false, "goLogout");
            finish();
        } else {
            FirebaseOrganizationManager.getInstance(this).userLogout();

            if (ParseUserManager.getInstance() != null) {
                ParseUserManager.getInstance().ParseUserLogOut();
            }

            PushService.stopPushService(this, "REQUEST_LOGOUT");

            SharedPreferenceManager.setLoginStatus(this, false);
            CommUtil.setAutoLogin(MainActivity.this, false, "goLogout");
            CommUtil.initUserValue(getApplicationContext());
            FirebaseOrganizationManager.getInstance(MainActivity.this).setOnDisconnectAction();

            MainSeverRequest reqMain = new MainSeverRequest(this, MainSeverRequest.REQUEST_LOGOUT, map);
            reqMain.execute();

            finish();
        }
    }

    /**
     * Shows the header only when the contact cache holds the user's own org entry; otherwise the
     * header keeps its previous contents.
     */
    private void setMyMainInfo() {
        if (FirebaseOrganizationManager.getInstance(this) == null) {
            LogHelper.e(TAG, "setMyMainInfo FirebaseOrganizationManager is null");
            return;
        }
        ManageAllContactInfo mAllContactManager = ManageAllContactInfo.getInstance(this);
        OrgUserInfo _myinfo = mAllContactManager.getOrgUserInfoById(mMyInfo.user_id);

        if (_myinfo != null) {
            displayMyInformationOnTopMenu(_myinfo);
        }
    }

    /**
     * Reference to the user's own node. A non-null value means the presence listener is attached.
     */
    private Firebase myRef = null;

    /**
     * Watches the user's udid node. Concatenating with "" turns a null value into "null", which
     * the first check treats as empty. A different id, compared ignoring case, shows a
     * non-cancelable dialog; confirming clears auto-login, sends the force-stop broadcast that
     * finishes this activity, and stops push.
     */
    private void setListenAnotherDeviceLogin() {
        company = SharedPreferenceManager.getMyCompany(this);
        String user_id = mMyInfo.user_id;
        String url = FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/" + user_id + "/udid";

        Firebase myUDIDRef = new Firebase(url);
        myUDIDRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String myDeviceID = CommUtil.getMyDeviceUDID(MainActivity.this);
                String otherDeviceID = "" + dataSnapshot.getValue();

                if (otherDeviceID == null || otherDeviceID.isEmpty() || otherDeviceID.equals("null")) {
                    LogHelper.d(TAG, "otherDeviceID is null");
                    return;
                }

                if (myDeviceID == null || myDeviceID.isEmpty() || myDeviceID.equals("null")) {
                    LogHelper.d(TAG, "myDeviceID is null");
                    return;
                }

                if (!myDeviceID.equalsIgnoreCase(otherDeviceID)) {
                    LogHelper.d(TAG, "User login another device = " + otherDeviceID);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LogHelper.e(TAG, "now home.. another device login 1 ... so exit..");

                                new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogeTheme)
                                        .setTitle(R.string.common_confirm)
                                        .setMessage(R.string.alert_dialog_message_another_device_login)
                                        .setIcon(R.drawable.ic_alram_yellow_36)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int i) {

                                                CommUtil.setAutoLogin(MainActivity.this, false, "setListenAnotherDeviceLogin");
                                                setExitUserNoLogout();
                                                PushService.stopPushService(MainActivity.this, "setListenAnotherDeviceLogin");
                                            }
                                        }).show();
                            } catch (Exception e) {
                                LogHelper.e(TAG, "Error show AlertDialog");
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Global broadcast received by forceStopBroadcastReceiver. With no forceReStart extra,
     * onDestroy stops VOIPService instead of restarting.
     */
    public void setExitUserNoLogout() {
        Intent intent = new Intent("kr.ne.pridania.BackgroundSoForceStop");
        sendBroadcast(intent);
    }


    /**
     * The group line shows the last group name and is hidden without org support. The name line
     * joins username and grade with no separator. The description line shows the org description,
     * or the formatted SMS number when there is no org support.
     */
    private void displayMyInformationOnTopMenu(OrgUserInfo userinfo) {
        if (userinfo != null) {
            LogHelper.d(TAG, "displayMyInformationOnTopMenu");

            if (mTopMenuGroup != null) {
                String groupName = FirebaseOrgUtil.getLastGroupName(userinfo.groups);
                mTopMenuGroup.setText(groupName);
                if (!mShowOrgMenu) {
                    mTopMenuGroup.setVisibility(View.GONE);
                }
            }

            if (mTopMenuName != null) {
                mTopMenuName.setText(userinfo.username + userinfo.grade);
            }

            if (mTopMenuDesc != null) {
                if (mShowOrgMenu) {
                    mTopMenuDesc.setText(userinfo.description);
                } else {
                    String smsDn = SharedPreferenceManager.getMySmsDN(this);
                    mTopMenuDesc.setText(CommUtil.changePhoneNumberFormat(smsDn));
                }
            }

            if (chatPhotoAvatar != null) {
                if (userinfo.userid != null) {
                    ManageAllContactInfo mAllContactManager = ManageAllContactInfo.getInstance(this);
                    String avatarImageUrl = mAllContactManager.getAvatarImageUrl(userinfo.userid);
                    displayAvatarImage(chatPhotoAvatar, avatarImageUrl);
                }
            }
        }
    }

    private void updateMyPresence(UserStatus status) {
        LogHelper.d(TAG, "updateMyPresence mobile_status[" + status.mobile_status + "], presence[" + status.presence + "]");
        FirebaseOrgUtil.setStatus(userStatus, status);
    }

    /**
     * Shows the status icon on every call, but myRef keeps the listener registered only once.
     */
    private void setMyFirebaseListen(String userid) {
        if (!mShowOrgMenu) return;

        LogHelper.e(TAG, "setMyFirebaseListen");

        userStatus.setVisibility(View.VISIBLE);

        if (myRef != null) return;

        myRef = new Firebase(FirebaseAddressUtil.URI_FIREBASE_USERS + company + "/" + userid);
        myRef.addValueEventListener(myValueEventListener);
    }

    /**
     * Called from onDestroy to stop presence updates for this activity.
     */
    private void clearMyFirebaseListen() {
        if (myRef != null) {
            myRef.removeEventListener(myValueEventListener);
        }
    }

    /**
     * Copies the presence fields from each snapshot into a UserStatus for the status icon.
     * Snapshots that do not parse into user data are ignored.
     */
    ValueEventListener myValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            OrgUserInfo userinfo = FirebaseOrganizationManager.getSnapShotUserData(dataSnapshot);

            if (userinfo == null) return;

            OrgUserInfo tempData = new OrgUserInfo();
            UserStatus _status = new UserStatus();
            _status.description = userinfo.description;
            _status.mobile_status = userinfo.mobile_status;
            _status.presence = userinfo.presence;
            updateMyPresence(_status);
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * An empty URL shows the placeholder. Otherwise the thumbnail URL is looked up in
     * avatarIDHashMap first. A miss loads the image with Glide with its memory cache skipped,
     * caches the bitmap, and on success makes the image open the full avatar. A cache hit sets no
     * click listener.
     */
    private void displayAvatarImage(ImageView imageView, String avartarIconURL) {
        if (avartarIconURL == null || avartarIconURL.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_person_circle_white_56);
        } else {
            String thumb_url = ChatUtils.convertThumbFullPath(avartarIconURL);
            if (avatarIDHashMap.containsKey(thumb_url)) {
                Bitmap bm = avatarIDHashMap.get(thumb_url);
                if (bm != null) {
                    imageView.setImageBitmap(bm);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageResource(R.drawable.ic_person_circle_white_56);
                }
            } else {
                try {

                    Glide.with(this)
                            .asBitmap()
                            .load(thumb_url)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    imageView.setImageResource(R.drawable.ic_person_circle_white_56);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AvatarViewActivity.viewAvatarImage(MainActivity.this, avartarIconURL);
                                        }
                                    });
                                    return false;
                                }
                            })
                            .skipMemoryCache(true)
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // Keeps the first bitmap for a URL; later loads still display
                                    // but do not replace the cached one.
                                    if (!avatarIDHashMap.containsKey(thumb_url)) {
                                        avatarIDHashMap.put(thumb_url, resource);
                                    }
                                    imageView.setImageBitmap(resource);
                                }
                            });
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error displayAvatarImage " + e.getMessage());
                }
            }
        }
    }

    // 신규 버전 체크
    private void checkNewVersion() {
        if (CommUtil.getVersionCode(this) < server_version_code) {
            LogHelper.d(TAG, "New version released = " + server_version_code);
            if (adapter != null) adapter.setNewVersion(true);
        } else {
            if (adapter != null) adapter.setNewVersion(false);
        }
    }

    /**
     * Forwards the shared file URIs, their type and the share text to FileShareByChatActivity.
     */
    private void jumpShareFileForChat() {
        if (getIntent().hasExtra("file_type")) {
            LogHelper.d(TAG, "jumpShareFileForChat");
            String shareFileType = getIntent().getStringExtra("file_type");
            ArrayList shareFileUris = getIntent().getParcelableArrayListExtra("file_uris");
            Intent intent = new Intent(this, FileShareByChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("file_type", shareFileType);
            intent.putExtra("share_text", getIntent().getStringExtra("share_text"));
            intent.putParcelableArrayListExtra("file_uris", shareFileUris);
            startActivity(intent);
        }
    }

    /**
     * Parse SMS needs its room manager, so it waits through checkReadyParseSms; plain SMS opens at
     * once.
     */
    private void jumpShareImageForSMS() {
        if (getIntent().hasExtra("shareType")) {
            String type = getIntent().getStringExtra("shareType");
            LogHelper.d(TAG, "jumpShareImageForSMS - type = " + type);

            if (MainMenu2.isSupportParseSms(this)) {
                checkReadyParseSms();
            } else if (MainMenu2.isSupportSms(this)) {
                goSmsActivity();
            } else {
                LogHelper.e(TAG, "jumpShareImageForSMS no support SMS");
            }
        }
    }

    /**
     * Polls on a worker thread until the SMS room manager exists, for up to JUMP_TRY_CNT rounds.
     * It then hides the dialog on the UI thread whether or not the manager appeared.
     */
    private void checkReadyParseSms() {
        showProgress(getString(R.string.chat_getting_chat_info));
        new Thread(new Runnable() {
            public void run() {

                // 100ms × 100 = 10초
                for (int i = 0; i < JUMP_TRY_CNT; i++) {

                    if (ParseUserManager.getInstance() != null && ParseUserManager.getInstance().getParseSmsRoomManager() != null) {
                        goSmsActivity();
                        hideProgress();
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "checkReadyParseSms Thread " + e.getMessage());
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }
        }).start();
    }

    /**
     * Picks the SMS screen the same way jumpShareImageForSMS does and forwards the share. "image"
     * passes the image list, "text" passes the text, and any other type starts nothing.
     */
    private void goSmsActivity() {
        String type = getIntent().getStringExtra("shareType");
        Intent intent = null;
        if (MainMenu2.isSupportParseSms(this)) {
            intent = new Intent(this, ParseSmsActivity.class);
        } else if (MainMenu2.isSupportSms(this)) {
            intent = new Intent(this, SmsActivity.class);
        } else {
            LogHelper.e(TAG, "jumpShareImageForSMS no support SMS");
            return;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isRoomCreated", true);
        intent.putExtra("roomType", "unknown");
        intent.putExtra("shareType", type);
        if (type.equals("image")) {
            intent.putParcelableArrayListExtra("shareImages", getIntent().getParcelableArrayListExtra("shareImages"));
        } else if (type.equals("text")) {
            intent.putExtra("shareText", getIntent().getStringExtra("shareText"));
        } else {
            LogHelper.e(TAG, "jumpShareImageForSMS - abnormal sms type");
            return;
        }
        startActivity(intent);
    }

    /**
     * Runs on every onResume. For a temporary user it disables auto-login and opens the settings
     * detail screen with menuID 40 and doNotExit.
     */
    private void jumpPayment() {
        if (CommUtil.isTemporyUser(this)) {
            LogHelper.e(TAG, "jumpPayment");
            CommUtil.setAutoLogin(this, false, "jumpPayment");
            Intent intent = new Intent(this, SettingsDetailViewActivity.class);

            intent.putExtra("menuID", 40);
            intent.putExtra("doNotExit", true);
            startActivity(intent);
        }

    }

    /**
     * Sends one request per activity instance. The CRM notice takes priority: crm_noti 1 shows
     * crm_noti_msg, otherwise address_noti 1 shows address_noti_msg, and when both are 0 nothing
     * is shown. A missing field throws and is only logged.
     */
    private void checkStorage() {
        if (!checkStorage) {
            checkStorage = true;
            String company = SharedPreferenceManager.getMyCompany(this);

            JSONObject json = new JSONObject();
            try {
                json.put("company", company);
                json.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            } catch (Exception e) {

                return;
            }

            VolleyHttpRequest mVolleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CHECK_STORAGE, json);
            mVolleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
                @Override
                public void notifyResult(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        LogHelper.d(TAG, "checkStorage " + responseJson.toString(2));
                        int crmFlag = responseJson.getInt("crm_noti");
                        int addrFlag = responseJson.getInt("address_noti");
                        String msg = null;
                        if (crmFlag == 1) {
                            msg = responseJson.getString("crm_noti_msg");
                        } else if (addrFlag == 1) {
                            msg = responseJson.getString("address_noti_msg");
                        } else {
                            return;
                        }

                        new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogeTheme)
                                .setTitle(R.string.common_confirm)
                                .setMessage(msg)
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                    }
                                })
                                .show();

                    } catch (Exception err) {
                        LogHelper.e(TAG, "checkStorage err : " + err.getMessage());
                    }
                }

                @Override
                public void notifyErrorResult() {
                }
            });
        }
    }

    /**
     * Opens password change with menuID 11 and the update flag, then clears mustChangePW so this
     * happens only once.
     */
    private void jumpChangePW() {
        if (mustChangePW) {
            Intent intent = new Intent(this, SettingsDetailViewActivity.class);
            intent.putExtra("menuID", 11);
            intent.putExtra("need_pswd_update", true);
            startActivity(intent);
            mustChangePW = false;
        }
    }


    /**
     * Posts a message instead of switching directly, so the change runs after the current
     * lifecycle callback. The flag is cleared so the next onResume does not repeat it.
     */
    private void jumpCallHistory() {
        if (goCallHistory) {
            mainMenuHandler.sendEmptyMessage(GO_CALLHISTORY);
            goCallHistory = false;
        }
    }


    private void jumpVideoCall() {
        if (goVideoCall) {
            mainMenuHandler.sendEmptyMessage(GO_VIDEO_CALL);
            goVideoCall = false;
        }
    }

    /**
     * Opens the VMS list when that menu is supported, otherwise the dial menu.
     */
    private void jumpVMS() {
        if (goVMS) {
            if (MainMenu2.isSupportVMSList(this)) {
                mainMenuHandler.sendEmptyMessage(GO_VMS_LIST);
            } else {
                mainMenuHandler.sendEmptyMessage(GO_KEYPAD);
            }
            goVMS = false;
        }
    }


    private void jumpFax() {
        if (goFAX) {
            mainMenuHandler.sendEmptyMessage(GO_FAX);
            goFAX = false;
        }
    }


    private void jumpCallBack() {
        if (goCallBack) {
            mainMenuHandler.sendEmptyMessage(GO_CALLBACK);
            goCallBack = false;
        }
    }

    private void jumpCRMMenu() {
        if (goCRM) {
            mainMenuHandler.sendEmptyMessage(GO_CRM);
            goCRM = false;
        }
    }

    /**
     * Opens a chat room from a push. Firebase: a ready room opens at once and the chat menu is
     * selected; otherwise a worker sleeps and then checks in each round. Parse: the worker checks
     * and then sleeps, and stops early once the room-list finish broadcast has arrived. Both
     * workers end by posting GO_CHAT, which switches menus and hides the progress, found or not.
     */
    private void jumpChat() {
        if (roomKey != null && !roomKey.isEmpty() && !func.isEmpty()) {
            if (func.equals("firebase")) {
                //check and start chat activity
                if (FirebaseChatManager.getInstance(this).checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType.CHAT, roomKey)) {
                    LogHelper.e(TAG, "jumpChat GO Chat room " + roomKey);
                    // Opens the room first, then selects the chat menu underneath it.
                    FirebaseChatManager.getInstance(MainActivity.this).startExistedChatActivity(roomKey);
                    roomKey = null;
                    changeMainMenu(R.string.action_mainmenu_chactting);
                    return;
                } else {
                    LogHelper.e(TAG, "jumpChat no Chat room " + roomKey);
                }

                showProgress(getString(R.string.chat_getting_chat_info));

                new Thread(new Runnable() {
                    public void run() {

                        // 100ms × 100 = 10초
                        for (int i = 0; i < JUMP_TRY_CNT; i++) {

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                LogHelper.e(TAG, "jumpChat Thread " + e.getMessage());
                            }

                            if (FirebaseChatManager.getInstance(MainActivity.this).checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType.CHAT, roomKey)) {
                                LogHelper.d(TAG, "ok go chat activity " + roomKey);
                                FirebaseChatManager.getInstance(MainActivity.this).startExistedChatActivity(roomKey);
                                break;
                            }
                        }
                        // Cleared after the loop so a later onResume does not start the search
                        // again.
                        roomKey = null;

                        mainMenuHandler.sendEmptyMessage(GO_CHAT);
                    }
                }).start();
            } else if (func.equals("parse")) {
                LogHelper.e(TAG, "jumpChat Chat room " + roomKey);
                showProgress(getString(R.string.chat_getting_chat_info));

                new Thread(new Runnable() {
                    public void run() {
                        boolean isAllExisted = false;
                        // 100ms × 100 = 10초
                        for (int i = 0; i < JUMP_TRY_CNT; i++) {
                            if (ParseUserManager.getInstance() != null && ParseUserManager.getInstance().getParseChatRoomManager() != null) {
                                isAllExisted = ParseUserManager.getInstance().getParseChatRoomManager().checkAllExistedPropertiesRoom(roomKey);
                                if (isAllExisted) {
                                    LogHelper.d(TAG, "ok go chat activity " + roomKey);
                                    ParseUserManager.getInstance().getParseChatRoomManager().startExistedChatActivity(roomKey);

                                    break;
                                }
                            }

                            // Ends the wait once room-list parsing has finished, even when the
                            // room was not found.
                            if (isFinishParseParsingRoom) {
                                break;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                LogHelper.e(TAG, "jumpChat Thread " + e.getMessage());
                            }
                        }

                        // PMS 에서 진입하고 방이 없는 경우 1:1 채팅 개설.
                        try {
                            if (!isAllExisted && fromPMSChat) {
                                if (pms_room_type.equals("single")) {
                                    ChattingMemberInfo otherPersonInfo = new ChattingMemberInfo(pms_other_id, 0, "", "");
                                    ParseUserManager.getInstance().getParseChatRoomManager().goSingleChatRoom(otherPersonInfo, null);
                                }
                            }
                        } catch (Exception e) {

                        }

                        // The PMS state is reset whatever happened above, so the next push starts
                        // fresh.
                        fromPMSChat = false;
                        pms_room_type = null;
                        roomKey = null;

                        mainMenuHandler.sendEmptyMessage(GO_CHAT);
                    }
                }).start();
            }
        }
    }


    /**
     * Same flow as jumpChat, but for SMS rooms. The Parse branch has no early stop and no creation
     * fallback, so a missing room costs the full JUMP_TRY_CNT rounds before GO_SMS is posted.
     */
    private void jumpSMS() {
        if (sms_roomKey != null && !sms_roomKey.isEmpty() && !func.isEmpty()) {
            if (func.equals("firebase")) {
                //check and start chat activity
                if (FirebaseChatManager.getInstance(this).checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType.SMS, sms_roomKey)) {
                    LogHelper.e(TAG, "jumpSMS GO SMS room " + sms_roomKey);
                    FirebaseChatManager.getInstance(MainActivity.this).startExistedSMSActivity(sms_roomKey);
                    sms_roomKey = null;
                    changeMainMenu(R.string.action_mainmenu_sms);
                    return;
                } else {
                    LogHelper.e(TAG, "jumpSMS no Chat room " + sms_roomKey);
                }

                showProgress(getString(R.string.sms_getting_sms_info));

                new Thread(new Runnable() {
                    public void run() {

                        // 100ms × 100 = 10초
                        for (int i = 0; i < JUMP_TRY_CNT; i++) {

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException localInterruptedException) {
                                LogHelper.d(TAG, "jumpSMS Thread " + localInterruptedException.getMessage());

                            }

                            if (FirebaseChatManager.getInstance(MainActivity.this).checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType.SMS, sms_roomKey)) {
                                LogHelper.d(TAG, "ok go sms chat activity " + roomKey);
                                FirebaseChatManager.getInstance(MainActivity.this).startExistedSMSActivity(sms_roomKey);
                                break;
                            }
                        }
                        sms_roomKey = null;

                        mainMenuHandler.sendEmptyMessage(GO_SMS);
                    }
                }).start();
            } else if (func.equals("parse")) {
                LogHelper.e(TAG, "jumpSMS no sms room " + sms_roomKey);
                showProgress(getString(R.string.sms_getting_sms_info));

                new Thread(new Runnable() {
                    public void run() {
                        boolean isAllExisted = false;
                        // 100ms × 100 = 10초
                        for (int i = 0; i < JUMP_TRY_CNT; i++) {
                            if (ParseUserManager.getInstance() != null && ParseUserManager.getInstance().getParseSmsRoomManager() != null) {
                                isAllExisted = ParseUserManager.getInstance().getParseSmsRoomManager().checkAllExistedPropertiesRoom(sms_roomKey);
                                if (isAllExisted) {
                                    LogHelper.d(TAG, "ok go sms activity " + sms_roomKey);
                                    ParseUserManager.getInstance().getParseSmsRoomManager().startExistedSMSActivity(sms_roomKey);
                                    break;
                                }
                            }

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                LogHelper.e(TAG, "jumpSMS Thread " + e.getMessage());
                            }
                        }

                        sms_roomKey = null;

                        mainMenuHandler.sendEmptyMessage(GO_SMS);
                    }
                }).start();
            }
        }

    }

    /**
     * Always uses the Parse MO SMS manager, whatever func holds, and ends by posting GO_MO_SMS.
     */
    private void jumpMoSMS() {
        if (mo_sms_roomKey != null && !mo_sms_roomKey.isEmpty()) {

            LogHelper.e(TAG, "jumpMoSMS no mo sms room " + mo_sms_roomKey);
            showProgress(getString(R.string.sms_getting_sms_info));

            new Thread(new Runnable() {
                public void run() {
                    boolean isAllExisted = false;
                    // 100ms × 100 = 10초
                    for (int i = 0; i < JUMP_TRY_CNT; i++) {
                        if (ParseUserManager.getInstance() != null && ParseUserManager.getInstance().getParseMoSmsRoomManager() != null) {
                            isAllExisted = ParseUserManager.getInstance().getParseMoSmsRoomManager().checkAllExistedPropertiesRoom(mo_sms_roomKey);
                            if (isAllExisted) {
                                LogHelper.d(TAG, "ok go mo sms activity " + mo_sms_roomKey);
                                ParseUserManager.getInstance().getParseMoSmsRoomManager().startExistedMoSMSActivity(mo_sms_roomKey);
                                break;
                            }
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "jumpSMS Thread " + e.getMessage());
                        }
                    }

                    mo_sms_roomKey = null;

                    mainMenuHandler.sendEmptyMessage(GO_MO_SMS);
                }
            }).start();
        } // if
    } // jumpMoSMS()

    /**
     * Opens the consult talk UI with the room info once the consult manager reports the room
     * ready. GO_CONSULT_TALK then selects that menu.
     */
    private void jumpConsultTalk() {
        if (consult_talk_roomKey != null && !consult_talk_roomKey.isEmpty()) {

            LogHelper.e(TAG, "jumpConsultTalk " + consult_talk_roomKey);
            showProgress("통합 상담 정보를 가져오는중...");

            new Thread(new Runnable() {
                public void run() {
                    boolean isAllExisted = false;
                    // 100ms × 100 = 10초
                    for (int i = 0; i < JUMP_TRY_CNT; i++) {
                        if (ParseUserManager.getInstance() != null && ParseUserManager.getInstance().getConsultTalkRoomManager() != null) {
                            isAllExisted = ParseUserManager.getInstance().getConsultTalkRoomManager().checkAllExistedPropertiesRoom(consult_talk_roomKey);
                            if (isAllExisted) {
                                LogHelper.d(TAG, "ok go consult talk activity " + consult_talk_roomKey);
                                ConsultTalkActivity.startConsultTalkUI(MainActivity.this,
                                        ParseUserManager.getInstance().getConsultTalkRoomManager().getConsultRoomInfo(consult_talk_roomKey),
                                        false, null);
                                break;
                            }
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "jumpSMS Thread " + e.getMessage());
                        }
                    }

                    consult_talk_roomKey = null;

                    mainMenuHandler.sendEmptyMessage(GO_CONSULT_TALK);
                }
            }).start();
        }
    }

    /**
     * Firebase only. A ready conference room opens at once; otherwise it polls like the Firebase
     * chat branch and ends with GO_CONFERENCE.
     */
    private void jumpConference() {
        if (conference_roomKey != null && !conference_roomKey.isEmpty()) {

            //check and start chat activity
            if (FirebaseChatManager.getInstance(this).checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType.CONFERENCE, conference_roomKey)) {
                LogHelper.e(TAG, "jumpConference GO Conference room " + conference_roomKey);
                FirebaseChatManager.getInstance(MainActivity.this).chechAndStartExistedConferenceChatActivity(conference_roomKey);
                conference_roomKey = null;
                changeMainMenu(R.string.action_mainmenu_video_conference);
                return;
            }

            LogHelper.e(TAG, "jumpConference no Chat room " + conference_roomKey);
            showProgress(getString(R.string.video_conference_info));

            new Thread(new Runnable() {
                public void run() {

                    // 100ms × 100 = 10초
                    for (int i = 0; i < JUMP_TRY_CNT; i++) {

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException localInterruptedException) {
                            LogHelper.d(TAG, "jumpConference Thread " + localInterruptedException.getMessage());

                        }

                        if (FirebaseChatManager.getInstance(MainActivity.this).checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType.CONFERENCE, conference_roomKey)) {
                            LogHelper.d(TAG, "ok go conference chat activity " + roomKey);
                            FirebaseChatManager.getInstance(MainActivity.this).chechAndStartExistedConferenceChatActivity(conference_roomKey);
                            break;
                        }
                    }
                    conference_roomKey = null;

                    mainMenuHandler.sendEmptyMessage(GO_CONFERENCE);
                }
            }).start();
        }
    }


    /**
     * Opens the notice detail, clears noticeIdx, and selects the notice menu underneath.
     */
    private void jumpNotice() {
        if (noticeIdx != null && !noticeIdx.isEmpty()) {
            NoticeViewActivity.startNoticeViewActivity(this, noticeIdx);
            noticeIdx = null;
            changeMainMenu(R.string.action_mainmenu_notice);
        }

    }

    /**
     * Created on the main thread with its looper, so worker threads post GO_ codes here to change
     * fragments and dismiss the progress dialog. Every message hides the progress, even when func
     * matches neither backend.
     */
    Handler mainMenuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.what == GO_CHAT) {
                if (func.equals("firebase")) {
                    changeMainMenu(R.string.action_mainmenu_chactting);
                } else if (func.equals("parse")) {
                    changeMainMenu(R.string.action_mainmenu_parse_chactting);
                }
            } else if (msg != null && msg.what == GO_SMS) {
                if (func.equals("firebase")) {
                    changeMainMenu(R.string.action_mainmenu_sms);
                } else if (func.equals("parse")) {
                    changeMainMenu(R.string.action_mainmenu_parse_sms);
                }
            } else if (msg != null && msg.what == GO_MO_SMS) {
                changeMainMenu(R.string.action_mainmenu_mo_sms);
            } else if (msg != null && msg.what == GO_CONFERENCE) {
                changeMainMenu(R.string.action_mainmenu_video_conference);
            } else if (msg != null && msg.what == GO_CALLHISTORY) {
                changeMainMenu(R.string.action_mainmenu_calllist);
            } else if (msg != null && msg.what == GO_VIDEO_CALL) {
                changeMainMenu(R.string.action_mainmenu_webrtc_video_call);
            } else if (msg != null && msg.what == GO_KEYPAD) {
                changeMainMenu(R.string.action_mainmenu_dial);
            } else if (msg != null && msg.what == GO_FAX) {
                changeMainMenu(R.string.action_mainmenu_fax);
            } else if (msg != null && msg.what == GO_CALLBACK) {
                changeMainMenu(R.string.action_mainmenu_callback);
            } else if (msg != null && msg.what == GO_CRM) {
                changeMainMenu(R.string.action_mainmenu_crm);
            } else if (msg != null && msg.what == GO_VMS_LIST) {
                changeMainMenu(R.string.action_mainmenu_vms_list);
            } else if (msg != null && msg.what == GO_CONSULT_TALK) {
                changeMainMenu(R.string.action_mainmenu_consult_talk);
            }
            hideProgress();
        }
    };

    /**
     * Not cancelable. It stays up until hideProgress runs from mainMenuHandler or
     * checkReadyParseSms.
     */
    private void showProgress(String msg) {
        asyncDialog = new ProgressDialog(this);
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(msg);
        asyncDialog.show();
    }

    /**
     * Clears the reference only when the dialog was showing.
     */
    private void hideProgress() {
        if (asyncDialog != null && asyncDialog.isShowing()) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button selects the home menu rather than toggling the drawer.
        if (item != null && item.getItemId() == android.R.id.home) {
            changeMainMenu(R.string.action_mainmenu_home);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Drawer rows, whose badge values are pushed in by onDrawerOpened and shown after
     * updateDataSetChanged. Chat, SMS and MO SMS counts over 99 show "+99" (150 gives "+99", 7
     * gives "7"). Missed calls, missed video calls and conference show the raw count. Notice,
     * settings, VMS, FAX, callback and CRM show only "N".
     */
    class MainMenuAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        int moSmsCnt = 0;
        int crmCnt = 0;
        int callbackCnt = 0;
        int faxMsgCnt = 0;
        int vmsMsgCnt = 0;
        int chatMsgCnt = 0;
        int smsMsgCnt = 0;
        int conferenceMsgCnt = 0;
        int missedCallCnt = 0;
        int missedVideoCallCnt = 0;

        boolean mNewNotice = false;
        boolean mNewVersion = false;
        /**
         * The highlighted row. It is also read by the back handler and by
         * refreshCurrentFragmentMenu.
         */
        int mCurrentMenuPosition = 0;

        /**
         * The inflater comes from the action bar's themed context, so rows follow the toolbar
         * theme.
         */
        public MainMenuAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setMoSmsCnt(int cnt) {
            moSmsCnt = cnt;
        }

        public void setCRMMsgCnt(int count) {
            crmCnt = count;
        }

        public void setCallbackMsgCnt(int count) {
            callbackCnt = count;
        }

        public void setVMSMsgCnt(int count) {
            vmsMsgCnt = count;
        }

        public void setFAXMsgCnt(int count) {
            faxMsgCnt = count;
        }

        public void setChatMsgCnt(int count) {
            chatMsgCnt = count;
        }

        public void setSmsMsgCnt(int count) {
            smsMsgCnt = count;
        }

        public void setConferenceMsgCnt(int count) {
            conferenceMsgCnt = count;
        }

        public void setNewNotice(boolean isNew) {
            mNewNotice = isNew;
        }

        public void setMissedCallCnt(int count) {
            missedCallCnt = count;
        }

        public void setMissedVideoCallCnt(int count) {
            missedVideoCallCnt = count;
        }

        public void setNewVersion(boolean isNew) {
            mNewVersion = isNew;
        }

        public void updateDataSetChanged() {
            notifyDataSetChanged();
        }

        /**
         * Changes the highlight only on the next redraw of the list.
         */
        public void setCurrentMenuPos(int pos) {
            mCurrentMenuPosition = pos;
        }

        public int getCurrentMenuPos() {
            return mCurrentMenuPosition;
        }

        @Override
        public int getCount() {
            // Reads the activity's current mMainMenu2, so a rebuilt menu changes the count.
            return mMainMenu2.getMenuCnt();
        }

        @Override
        public MainMenuStruct getItem(int position) {
            return mMainMenu2.getMenuInfo(position);
        }

        @Override
        public long getItemId(int position_param) {
            // Row ids are simply positions; rows are looked up by position through MainMenu2.
            return position_param;
        }

        /**
         * Reuses row views through ViewHolder. The badge branch is chosen by comparing the
         * position with each menu title's position, and the first match wins. Rows matching no
         * branch hide the badge, which also clears it on recycled views.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_mainmenu_item, parent, false);
                holder = new ViewHolder();

                holder.mainMenuWrap = (RelativeLayout) convertView.findViewById(R.id.mainMenuWrap);
                holder.mainmenu_item_img = (ImageView) convertView.findViewById(R.id.mainmenu_item_img);
                holder.mainmenu_item_txt = (TextView) convertView.findViewById(R.id.mainmenu_item_txt);
                holder.chat_number_bage_img = (LinearLayout) convertView.findViewById(R.id.chat_number_bage_img);
                holder.chat_number_bage_cnt = (TextView) convertView.findViewById(R.id.chat_number_bage_cnt);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MainMenuStruct item = getItem(position);
            int currentMenuPos = mCurrentMenuPosition;
            holder.mainmenu_item_img.setImageResource(item.iconResId);

            // The selected row gets a flat colour; the others get the pressable selector.
            if (currentMenuPos == position) {
                holder.mainMenuWrap.setBackgroundColor(getResources().getColor(R.color.main_menu_selected_bg));
            } else {
                holder.mainMenuWrap.setBackground(getResources().getDrawable(R.drawable.selector_main_menu));
            }

            holder.mainmenu_item_txt.setText(item.titleResId);

            if ((position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_chactting)) || (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_parse_chactting))) {
                //Chatting menu supported
                if (chatMsgCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    String cntTxt = chatMsgCnt > 99 ? "+99" : String.valueOf(chatMsgCnt);
                    holder.chat_number_bage_cnt.setText(cntTxt);
                    LogHelper.d(TAG, "MainMenuAdapter " + "chatMsgCnt : " + chatMsgCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_notice)) {
                //Notice is supported
                if (mNewNotice) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("N");
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_option)) {
                //Setting menu
                if (mNewVersion) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("N");
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }
            } else if ((position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_sms)) || (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_parse_sms))) {
                //SMS menu supported
                if (smsMsgCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    String cntTxt = smsMsgCnt > 99 ? "+99" : String.valueOf(smsMsgCnt);
                    holder.chat_number_bage_cnt.setText(cntTxt);
                    LogHelper.d(TAG, "MainMenuAdapter " + "smsMsgCnt : " + smsMsgCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_mo_sms)) {
                //MO SMS menu supported
                if (moSmsCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    String cntTxt = moSmsCnt > 99 ? "+99" : String.valueOf(moSmsCnt);
                    holder.chat_number_bage_cnt.setText(cntTxt);

                    LogHelper.d(TAG, "MainMenuAdapter " + "moSmsCnt : " + moSmsCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_webrtc_video_call)) {
                //missedVideoCallCnt
                if (missedVideoCallCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("" + missedVideoCallCnt);
                    LogHelper.d(TAG, "MainMenuAdapter " + "missedVideoCallCnt : " + missedVideoCallCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            }  else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_video_conference)) {
                //VIDEO_CONFERENCE menu supported
                if (conferenceMsgCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("" + conferenceMsgCnt);
                    LogHelper.d(TAG, "MainMenuAdapter " + "conferenceMsgCnt : " + conferenceMsgCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_dial)) {
                //DIAL menu supported
                //VMS 지원시.
                if (FunctionMenu.isSupportVMS(MainActivity.this)) {
                    // With the VMS list menu, VMS badges go to that row and the dial row stays
                    // clear; otherwise the dial row shows "N" for unread VMS.
                    if (MainMenu2.isSupportVMSList(MainActivity.this)) {
                        holder.chat_number_bage_img.setVisibility(View.GONE);
                    } else {
                        if (vmsMsgCnt > 0) {
                            holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                            holder.chat_number_bage_cnt.setText("N");
                            LogHelper.d(TAG, "MainMenuAdapter " + "vmsMsgCnt : " + vmsMsgCnt);
                        } else {
                            holder.chat_number_bage_img.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }


            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_vms_list)) {
                //VMS list menu supported
                if (vmsMsgCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("N");
                    LogHelper.d(TAG, "MainMenuAdapter " + "vmsMsgCnt : " + vmsMsgCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }


            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_fax)) {
                //FAX menu supported
                if (faxMsgCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("N");
                    LogHelper.d(TAG, "MainMenuAdapter " + "faxMsgCnt : " + faxMsgCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_communication) ||
                       position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_calllist)) {
                //COMMUNICATION_LOG menu supported
                if (missedCallCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("" + missedCallCnt);
                    LogHelper.d(TAG, "MainMenuAdapter " + "missedCallCnt : " + missedCallCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_callback)) {
                //CALLBACK menu supported
                if (callbackCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("N");
                    LogHelper.d(TAG, "MainMenuAdapter " + "callbackCnt : " + callbackCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else if (position == mMainMenu2.getMenuPosition(R.string.action_mainmenu_crm)) {
                //CRM menu supported
                if (crmCnt > 0) {
                    holder.chat_number_bage_img.setVisibility(View.VISIBLE);
                    holder.chat_number_bage_cnt.setText("N");
                    LogHelper.d(TAG, "MainMenuAdapter " + "crmCnt : " + crmCnt);
                } else {
                    holder.chat_number_bage_img.setVisibility(View.GONE);
                }

            } else {
                holder.chat_number_bage_img.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Selects the tapped row, then closes the drawer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogHelper.e(TAG, "onItemClick position = " + position);
        selectItem(position);
        mDrawerLayout.closeDrawer(mDrawerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps a menu title resource to its position. selectItem turns an out-of-range position into
     * the first menu.
     */
    public void changeMainMenu(int mainMenuString) {
        final int menuPosition = mMainMenu2.getMenuPosition(mainMenuString);
        LogHelper.d(TAG, "changeMainMenu = " + menuPosition);
        selectItem(menuPosition);
    }

    /**
     * Finishes on any force-stop broadcast. The forceReStart extra only decides what onDestroy
     * does next.
     */
    BroadcastReceiver forceStopBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restart = false;
            if (intent != null) {
                restart = intent.getBooleanExtra("forceReStart", false);
                if (restart) {
                    forceRestart = true;
                }
            }
            LogHelper.d(TAG, "MainActivity forceStopBroadcastReceiver ====> ForceStop restart = " + restart);
            finish();
        }
    };

    /**
     * Handles the first matching extra in a fixed order. While resumed, the jump runs now;
     * otherwise it sends the clear-top broadcast, and the stored field is consumed by the next
     * onResume. The Parse finish action only sets isFinishParseParsingRoom.
     */
    BroadcastReceiver changeMainMenuBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals(ACTION_MAIN_ACTIVITY_CHANGE_MAINMENU)) {
                    if (intent.hasExtra("kr.ne.pridania.CHECK_MISSEDCALL")) {
                        goCallHistory = true;
                        if (isResume) jumpCallHistory();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.CHECK_MISSEDVIDEOCALL")) {
                        goVideoCall = true;
                        if (isResume) jumpVideoCall();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push.VMS")) {
                        goVMS = true;
                        if (isResume) jumpVMS();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push.FAX")) {
                        goFAX = true;
                        if (isResume) jumpFax();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push.CALLBACK")) {
                        goCallBack = true;
                        if (isResume) jumpCallBack();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push.PUSH_CRM_ASSIGN")) {
                        goCRM = true;
                        if (isResume) jumpCRMMenu();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push_sms_room_key")) {
                        sms_roomKey = intent.getStringExtra("kr.ne.pridania.push_sms_room_key");
                        func = intent.getStringExtra("func");
                        if (isResume) jumpSMS();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push_mo_sms_room_key")) {
                        mo_sms_roomKey = intent.getStringExtra("kr.ne.pridania.push_mo_sms_room_key");
                        func = intent.getStringExtra("func");
                        if (isResume) {
                            jumpMoSMS();
                        } else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push_consult_talk_room_key")) {
                        consult_talk_roomKey = intent.getStringExtra("kr.ne.pridania.push_consult_talk_room_key");
                        if (isResume) {
                            jumpConsultTalk();
                        } else {
                            clearTopActivityForJumpMainMenu();
                        }
                    } else if (intent.hasExtra("kr.ne.pridania.push_chat_room_key")) {
                        roomKey = intent.getStringExtra("kr.ne.pridania.push_chat_room_key");
                        func = intent.getStringExtra("func");
                        if (isResume) jumpChat();
                        else {
                            clearTopActivityForJumpMainMenu();
                        }
                    }
                } else if (intent.getAction().equals(ACTION_PARSE_CHAT_ROOMLIST_PARSING_FINISH)) {
                    isFinishParseParsingRoom = true;
                }
            }
        }
    };

    /**
     * Rebuilds the quick-menu list inside MainMenu2, then its views and badges, on the UI thread.
     * The selection tint is not reapplied here.
     */
    BroadcastReceiver quickMenuChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "quickMenuChangedBroadcastReceiver");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMainMenu2.makeQuickMenu();
                    createQuickMenu();

                    try {
                        updateQuickMenuBadgeCnt();
                    } catch (Exception e) {
                        LogHelper.e(TAG, "updateQuickMenuBadgeCnt err : " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Unregisters only when registration happened, since onCreate can return before
     * initBroadcastReceiver.
     */
    private void releaseBroadcstReceiver() {
        if (mRegisterReceiver) {
            unregisterReceiver(forceStopBroadcastReceiver);
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(changeMainMenuBroadcastReceiver);
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(quickMenuChangedBroadcastReceiver);
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(badgeUpateEventBroadcastReceiver);
        }
    }

    /**
     * Force stop uses a global receiver because setExitUserNoLogout sends with sendBroadcast; the
     * other receivers listen for local broadcasts.
     */
    private void initBroadcastReceiver() {
        registerReceiver(forceStopBroadcastReceiver, new IntentFilter("kr.ne.pridania.BackgroundSoForceStop"));
        IntentFilter iff = new IntentFilter();
        iff.addAction(MainActivity.ACTION_MAIN_ACTIVITY_CHANGE_MAINMENU);
        iff.addAction(ACTION_PARSE_CHAT_ROOMLIST_PARSING_FINISH);

        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(changeMainMenuBroadcastReceiver, iff);

        // For quick menu update
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(quickMenuChangedBroadcastReceiver, new IntentFilter("quick.menu.changed"));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(badgeUpateEventBroadcastReceiver, new IntentFilter(ACTION_BADGE_CNT_UPDATE));
        mRegisterReceiver = true;
    }

    /**
     * Closes Parse and tells the application that no main activity is present. It then removes the
     * presence listener and the receivers, and finally either restarts the app when forced or
     * stops VOIPService.
     */
    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "[onDestroy] MainActivity destory");

        if (ParseUserManager.getInstance() != null) {
            ParseUserManager.getInstance().closeParse();
        }

        PridaniaRTCApplication mAPP = (PridaniaRTCApplication) getApplication();
        mAPP.setForegroundMainActivity(ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY);
        mAPP.setForeStopAlarm(false);

        clearMyFirebaseListen();
        releaseBroadcstReceiver();
        if (forceRestart) {
            CommUtil.appKillAndRestart(this, "MainActivity destory");
        } else {
            VOIPService.forceStop(this, "call from MainActivity - onDestroy");
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        LogHelper.d(TAG, "onUserLeaveHint");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.d(TAG, "onNewIntent");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogHelper.d(TAG, "onStart");
    }

    /**
     * Marks the activity resumed first, so broadcasts arriving from now on run jumps directly.
     * Each jump clears its own pending state, so repeated resumes do nothing until new extras or
     * broadcasts arrive. Flag jumps post their messages at once while room jumps post after
     * polling, so a room menu can replace an earlier flag menu.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        isResume = true;

        showVisibleQuickMenu();

        PridaniaRTCApplication mApp = (PridaniaRTCApplication) getApplication();
        mApp.setForegroundMainActivity(ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.RESUME);

        jumpPayment();
        jumpCallHistory();
        jumpVideoCall();
        jumpVMS();
        jumpFax();
        jumpCallBack();
        jumpCRMMenu();
        jumpSMS();
        jumpMoSMS();
        jumpConsultTalk();
        jumpChat();

        checkStorage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.e(TAG, "onPause");
        // From here on, broadcasts send the clear-top broadcast and leave their jump stored
        // instead of running it.
        isResume = false;
        PridaniaRTCApplication mApp = (PridaniaRTCApplication) getApplication();
        mApp.setForegroundMainActivity(ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.PAUSE);
    }

    /**
     * Sends the local "clearTopActivity" broadcast; the pending jump stays stored until onResume
     * runs it.
     */
    private void clearTopActivityForJumpMainMenu() {
        Intent intent = new Intent("kr.ne.pridania.clearTopActivity");
        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);

    }

    /**
     * Expects a JSON array whose first element is a JSON object string with apk_version_code and
     * versions. A parse error is only logged and leaves the previous values. Only the static
     * fields change, so badges update on the next drawer opening or quick badge refresh.
     */
    private void getServerVersion() {
        String pcks = getPackageName();
        LogHelper.d(TAG, "getServerVersion packages = " + pcks);
        JSONObject json = new JSONObject();
        try {
            json.put("device_type", "a");
            json.put("packages", pcks);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        VolleyHttpRequest mVolleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CHECK_NEW_VERSION, json);
        mVolleyHttpRequest.setRequestTimeOut(10000);
        mVolleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String jsonStr) {
                try {
                    JSONArray resArray = new JSONArray(jsonStr);
                    JSONObject resultObj = new JSONObject(resArray.getString(0));
                    String force = resultObj.getString("force_update");
                    server_version_code = resultObj.getInt("apk_version_code");
                    server_version_name = resultObj.getString("versions");
                } catch (Exception e) {
                    LogHelper.e(TAG, "error getServerVersion " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Called from onResume, so changing the quick-menu setting elsewhere takes effect on return.
     */
    private void showVisibleQuickMenu() {
        LinearLayout subMenuLayout = (LinearLayout) findViewById(R.id.subMenuLayout);
        if (QuickMainMenuSharedPreferences.getUseQuickMenu(this)) {
            subMenuLayout.setVisibility(View.VISIBLE);
        } else {
            subMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the strip from the quick-menu list. Each entry gets width 0 with weight 1, so all
     * entries share the width equally, and its quick_menu key as tag. The child index equals the
     * list index, which the badge and tint updates rely on through getQuickMenuPosition.
     */
    private void createQuickMenu() {
        LinearLayout quickMenu = (LinearLayout) findViewById(R.id.subMenu);
        quickMenu.removeAllViews();
        ArrayList<MainMenuStruct> menuList = mMainMenu2.getQuickMenuList();

        for (int i = 0; i < menuList.size(); i++) {
            MainMenuStruct item = menuList.get(i);

            View quickMainMenu = View.inflate(this, R.layout.quick_main_menu_layout, null);
            LinearLayout quickMenuLayout = (LinearLayout) quickMainMenu.findViewById(R.id.quick_menu_layout);
            ImageView imv = (ImageView) quickMainMenu.findViewById(R.id.quick_menu_img);
            LinearLayout quickMenuBageLayout = (LinearLayout) quickMainMenu.findViewById(R.id.quick_menu_bage_layout);
            TextView quickMenuBageCnt = (TextView) quickMainMenu.findViewById(R.id.quick_menu_bage_cnt);
            TextView tv = (TextView) quickMainMenu.findViewById(R.id.quick_menu_name);

            LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            quickMenuLayout.setLayoutParams(parm);
            quickMenuLayout.setTag(item.quick_menu);
            quickMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolves the tag back to its menu entry, so a click follows the menu even
                    // after positions shift.
                    final String quickMenuTag = (String) v.getTag();
                    LogHelper.d(TAG, "onClick quick_menu_str = " + quickMenuTag);
                    MainMenuStruct quickMenu = mMainMenu2.getMainMenuInfoForQuickMenu(quickMenuTag);
                    if (quickMenu != null) {
                        selectItem(quickMenu.position);
                    }
                }
            });

            imv.setBackgroundResource(item.iconResId);
            tv.setText(item.titleResId);

            quickMenu.addView(quickMainMenu);
        }
    }

    /**
     * Recomputes every quick badge from stored counts. Counted features (SMS, MO SMS, chat,
     * conference, calls, video calls) pass onlyNew false, and marker features pass true. Under the
     * VMS list, the dial entry gets 0 so its badge hides, and the VMS list entry gets the count.
     */
    private void updateQuickMenuBadgeCnt() throws Exception {
        int badgeCnt = 0;

        if (MainMenu2.isSupportParseSms(this)) {
            //SMS
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_parse_sms);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getUnreadSmsCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, false);
        }

        if (MainMenu2.isSupportParseMoSms(this)) {
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_mo_sms);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getUnreadMoSmsCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, false);
        }

        if (MainMenu2.isSupportParseChat(this)) {
            //Chat parse
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_parse_chactting);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getUnreadChatCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, false);
        }

        if (MainMenu2.isSupportConference(this)) {
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_video_conference);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getUnreadConferenceChatCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, false);
        }

        if (MainMenu2.isSupportCallback(this)) {
            //Callback
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_callback);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getUnreadCallbackCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, true);
        }

        if (MainMenu2.isSupportCRMMenu(this)) {
            //CRM
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_crm);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getUnreadCRMAssignCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, true);
        }

        if (FunctionMenu.isSupportVMS(this)) {
            //VMS
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_dial);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);

            if (MainMenu2.isSupportVMSList(this)) {
                int unreadVMSCnt = 0;
                updateQuickMenuBadgeCnt(item.quick_menu, unreadVMSCnt, true);
            } else {
                int unreadVMSCnt = SharedPreferenceManager.getUnreadVMSCntPreference(this);
                updateQuickMenuBadgeCnt(item.quick_menu, unreadVMSCnt, true);
            }
        }

        if (MainMenu2.isSupportFAX(this)) {
            //FAX
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_fax);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getUnreadFAXCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, true);
        }

        if (MainMenu2.isSupportNotice(this)) {
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_notice);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            updateQuickMenuBadgeCnt(item.quick_menu, unReadNoticeCnt, true);
        }

        if (MainMenu2.isSupporCallHistory(this)) {
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_calllist);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getMissedCallCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, false);
        }

        if (MainMenu2.isSupportWebRtcVideoCall(this)) {
            int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_webrtc_video_call);
            MainMenuStruct item = mMainMenu2.getMenuInfo(position);
            badgeCnt = SharedPreferenceManager.getMissedVideoCallCntPreference(this);
            updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, false);
        }

        int position = mMainMenu2.getMenuPosition(R.string.action_mainmenu_option);
        MainMenuStruct item = mMainMenu2.getMenuInfo(position);

        int code = CommUtil.getVersionCode(this);
        // For example, installed code 41 and server code 42 give 1, which shows "N"; equal codes
        // give 0 and hide the badge.
        badgeCnt = (code < MainActivity.server_version_code) ? 1 : 0;
        updateQuickMenuBadgeCnt(item.quick_menu, badgeCnt, true);

        if (MainMenu2.isSupportVMSList(this)) {
            //VMS
            int positionVMSList = mMainMenu2.getMenuPosition(R.string.action_mainmenu_vms_list);
            MainMenuStruct itemVMSList = mMainMenu2.getMenuInfo(positionVMSList);
            badgeCnt = SharedPreferenceManager.getUnreadVMSCntPreference(this);
            updateQuickMenuBadgeCnt(itemVMSList.quick_menu, badgeCnt, true);
        }
    }

    /**
     * Finds the child by quick-menu position; -1 means the entry is not in the strip and is
     * skipped. For example, 120 shows "+99", 5 shows "5" (or "N" when onlyNew), and 0 or less
     * hides the badge.
     */
    private void updateQuickMenuBadgeCnt(String quickMenu, int badgeCount, boolean onlyNew) {
        try {
            int position = mMainMenu2.getQuickMenuPosition(quickMenu);
            if (position != -1) {
                LinearLayout quickMenus = (LinearLayout) findViewById(R.id.subMenu);
                View subMenu = quickMenus.getChildAt(position);

                LinearLayout quickMenuBageLayout = (LinearLayout) subMenu.findViewById(R.id.quick_menu_bage_layout);
                TextView quickMenuBageCnt = (TextView) subMenu.findViewById(R.id.quick_menu_bage_cnt);

                if (badgeCount > 0) {
                    String cntTxt = (badgeCount > 99) ? "+99" : String.valueOf(badgeCount);
                    if (onlyNew) {
                        quickMenuBageCnt.setText("N");
                    } else {
                        quickMenuBageCnt.setText(cntTxt);
                    }
                    quickMenuBageLayout.setVisibility(View.VISIBLE);
                } else {
                    quickMenuBageLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "err updateQuickMenuBadgeCnt " + e.getMessage());
        }

    }

    /**
     * Moves to the UI thread before touching views, then redraws all quick badges.
     */
    private BroadcastReceiver badgeUpateEventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateQuickMenuBadgeCnt();
                    } catch (Exception e) {
                        LogHelper.e(TAG, "updateQuickMenuBadgeCnt err : " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Tints the entry whose fragment class simple name matches the fragment in the container and
     * greys the rest. An empty container throws, which the try around the call in selectItem
     * catches.
     */
    private void updateQuickMenuSelection() {
        ArrayList<MainMenuStruct> menuList = mMainMenu2.getQuickMenuList();

        for (int i = 0; i < menuList.size(); i++) {
            MainMenuStruct item = menuList.get(i);
            Fragment model = getSupportFragmentManager().findFragmentById(R.id.container);

            if (TextUtils.equals(item.fragment.getSimpleName(), model.getClass().getSimpleName())) {
                updateQuickMenuSelectionTintColor(item.quick_menu, true);
            } else {
                updateQuickMenuSelectionTintColor(item.quick_menu, false);
            }
        }
    }

    /**
     * When selected, icon and text take the theme colour; otherwise both are darker grey.
     */
    private void updateQuickMenuSelectionTintColor(String quickMenu, boolean selected) {
        try {
            int position = mMainMenu2.getQuickMenuPosition(quickMenu);
            if (position != -1) {
                LinearLayout quickMenus = (LinearLayout) findViewById(R.id.subMenu);
                View subMenu = quickMenus.getChildAt(position);
                ImageView imv = (ImageView) subMenu.findViewById(R.id.quick_menu_img);
                TextView tv = (TextView) subMenu.findViewById(R.id.quick_menu_name);

                int resColor = R.color.theme_color;
                int textColor = android.R.color.darker_gray;
                if (selected) {
                    resColor = R.color.theme_color;
                    textColor = R.color.theme_color;
                } else {
                    resColor = android.R.color.darker_gray;
                    textColor = android.R.color.darker_gray;
                }
                imv.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, resColor)));
                tv.setTextColor(ContextCompat.getColor(this, textColor));
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "err updateQuickMenuSelectionTintColor " + e.getMessage());
        }

    }

    /**
     * Cached row views for MainMenuAdapter, stored as the row's tag.
     */
    class ViewHolder {
        TextView mainmenu_item_txt;
        ImageView mainmenu_item_img;
        TextView chat_number_bage_cnt;
        LinearLayout chat_number_bage_img;
        RelativeLayout mainMenuWrap;
    }

    public String getExpiryDate() {

        return expriy_Date;
    }

    public String getBalance() {
        return Balance;
    }

    public String getBssProductName() {
        return bss_service_name;
    }

    public String getCidNumber() {
        return cid_number;
    }

    /**
     * The result code must be 0. Exp_dt arrives as yyyyMMdd and is stored as yyyy-MM-dd, so its
     * eight digits gain two dashes; a parse failure skips Balance too. HomeFragment is told to
     * refresh even after an error.
     */
    public void getMyAtalkBalanceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", mMyInfo.user_id);
            json.put("password", mMyInfo.user_pswd);
        } catch (Exception e) {

        }

        VolleyHttpRequest mVolleyHttpRequest = new VolleyHttpRequest(1237, json);
        mVolleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String jsonStr) {
                try {
                    JSONObject resultObj = new JSONObject(jsonStr);
                    int res_code = resultObj.optInt("result_code", -1);

                    if (res_code != 0) {
                        LogHelper.e(TAG, "REQUEST_GET_BALANCE_INFO - response code error : " + res_code);
                        return;
                    }

                    String Exp_dt = resultObj.getString("Exp_dt");
                    if (Exp_dt == null) {
                        LogHelper.e(TAG, "REQUEST_GET_BALANCE_INFO - no Exp_dt data");
                        return;
                    }

                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");

                    Date date_Exp_dt = inputFormat.parse(Exp_dt);
                    expriy_Date = outputFormat.format(date_Exp_dt);
                    LogHelper.d(TAG, "date_Exp_dt : " + expriy_Date);

                    Balance = resultObj.getString("Balance");
                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_BALANCE_INFO " + e.getMessage());

                }

                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).updateAtalkBssInfo();
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    // AtalkAccount중 VoIP 번호 (svc no)에 대한 서브서비스 정보 조회
    private void getMyAtalkServiceName() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", mMyInfo.user_id);
            json.put("voip_number", mMyInfo.user_sip_id);
        } catch (Exception e) {

        }

        // No request is sent without a SIP id. On result 0 it stores Product_name and checks auto
        // payment for Product_cod. HomeFragment is refreshed for any response that parses.
        if (TextUtils.isEmpty(mMyInfo.user_sip_id)) {
            return;
        }

        VolleyHttpRequest mVolleyHttpRequest = new VolleyHttpRequest(1204, json);
        mVolleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String jsonStr) {
                try {
                    JSONObject responseObj = new JSONObject(jsonStr);

                    int result_code = (responseObj.has("result_code")) ? responseObj.getInt("result_code") : -1;


                    if (result_code == 0) {
                        bss_service_name = responseObj.getString("Product_name");
                        LogHelper.e(TAG, "Product_name : " + bss_service_name);

                        String Product_cod = responseObj.getString("Product_cod");
                        LogHelper.e(TAG, "Product_cod : " + Product_cod);

                        checkAvailableAutoPatyment(Product_cod);

                    }

                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (currentFragment instanceof HomeFragment) {
                        ((HomeFragment) currentFragment).updateAtalkBssInfo();
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_ATALK_SERVICE_INFO " + e.getMessage());

                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * canAutoPayment is only ever set to true, here, when subscription is 1; any other answer
     * keeps the earlier value.
     */
    private void checkAvailableAutoPatyment(String product_cod) {
        JSONObject json = new JSONObject();
        try {
            json.put("Product_cod", product_cod);
        } catch (Exception e) {

        }

        VolleyHttpRequest mVolleyHttpRequest = new VolleyHttpRequest(1206, json);
        mVolleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String jsonStr) {
                try {
                    JSONObject responseObj = new JSONObject(jsonStr);

                    if (responseObj.has("subscription")) {
                        int canUse = responseObj.getInt("subscription");
                        if (canUse == 1){ // Ok Auto payment
                            LogHelper.d(TAG,"OK Auto payment");
                            canAutoPayment = true;
                        } else {
                            LogHelper.d(TAG,"no Auto payment");
                        }
                    }


                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_CHECK_AUTO_PAYMENT " + e.getMessage());

                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    public boolean getCanAutoPayment() {
        return canAutoPayment;
    }

    /**
     * On result 0, the caller id is item_value1 of the first vas_list entry; an empty list throws
     * and is logged. No request is sent without a SIP id.
     */
    public void getCIDNumberFromServer() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", mMyInfo.user_id);
            json.put("svcno", mMyInfo.user_sip_id);
        } catch (Exception e) {

        }

        if (TextUtils.isEmpty(mMyInfo.user_sip_id)) {
            return;
        }

        VolleyHttpRequest mVolleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_CID_NUMBER, json);
        mVolleyHttpRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String jsonStr) {
                try {
                    JSONObject responseObj = new JSONObject(jsonStr);
                    LogHelper.d(TAG, "getCIDNumberFromServer REQUEST_GET_CID_NUMBER response = " + responseObj.toString(2) );

                    int result_code = (responseObj.has("result_code")) ? responseObj.getInt("result_code") : -1;
                    if (result_code == 0) {
                        JSONArray vas_list = responseObj.getJSONArray("vas_list");
                        JSONObject itemObj = vas_list.getJSONObject(0);
                        String cid = itemObj.getString("item_value1");
                        LogHelper.d(TAG, "get cid = " + cid);
                        cid_number = cid;

                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                        if (currentFragment instanceof HomeFragment) {
                            ((HomeFragment) currentFragment).updateUserInfo();
                        }
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error REQUEST_GET_CID_NUMBER " + e.getMessage());

                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });

    }

    /**
     * The DND state arrives asynchronously: a result of 1 sets isNowDNDMode, anything else clears
     * it, and HomeFragment is told to update. Callers read the state through isDNDModeActive.
     */
    public boolean checkDNDModeActive() {
        DNDSettingFragment.nowDNDRunning(this).done(new DoneCallback<Integer>() {
            @Override
            public void onDone(Integer result) {
                if (result.intValue() == 1) {
                    isNowDNDMode = true;
                } else {
                    isNowDNDMode = false;
                }

                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).updateDNDService();
                }
            }
        });
        return false;
    }

    public boolean isDNDModeActive() {
        return isNowDNDMode;
    }

    public void setBannerTest() {
        isBannerTest = true;
    }

    public boolean isBannerTest() {
        return isBannerTest;

    }

    /**
     * Queries forwarding with job_type "S" and no number. Each FORWARD_ value uses 1 for call
     * forward and 2 for VMS. With FORWARD_ALL 0 the per-condition values decide, and both flags
     * can be true: BUSY 1 with TIMEOUT 2 sets both. FORWARD_ALL 1 sets only call forward, 2 sets
     * only VMS, and other values set neither.
     */
    public void requestCheckCallForward() {
        if (!MainMenu2.isSupportVMSList(this)) {
            LogHelper.d(TAG, "no support VMS list");
            return;
        }

        LogHelper.d(TAG, "requestCheckCallForward");

        if (CommUtil.isTemporyUser(this)) {
            LogHelper.d(TAG, "requestCheckCallForward current user is temp user.. so can not check CallForward");
            return;
        }


        String user_id = mMyInfo.user_id;
        String password = mMyInfo.user_pswd;

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("user_id", user_id);
        map.put("password", password);
        map.put("job_type", "S");
        map.put("forward_number", "");

        AsyncSettingsServerHttp req = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CALL_FORWARD, map);
        req.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
            @Override
            public void notifyCallForward(Bundle data) {
                int FORWARD_ALL = 0;
                int FORWARD_BUSY = 0;
                int FORWARD_TIMEOUT = 0;
                int FORWARD_UNREGISTER = 0;
                String current_cfw_no = "";

                FORWARD_ALL = data.getInt("FORWARD_ALL", 0);

                FORWARD_BUSY = data.getInt("FORWARD_BUSY", 0);
                FORWARD_TIMEOUT = data.getInt("FORWARD_TIMEOUT", 0);
                FORWARD_UNREGISTER = data.getInt("FORWARD_UNREGISTER", 0);
                current_cfw_no = data.getString("current_cfw_no", "");

                //check VMS Forward
                LogHelper.d(TAG, "FORWARD_ALL = " + FORWARD_ALL + ", FORWARD_BUSY = " + FORWARD_BUSY + ", FORWARD_TIMEOUT = " + FORWARD_TIMEOUT + ", FORWARD_UNREGISTER = " + FORWARD_UNREGISTER);
                if (FORWARD_ALL == 0) {
                    if (FORWARD_BUSY == 2 || FORWARD_TIMEOUT == 2 || FORWARD_UNREGISTER == 2) {
                        isOnVMSForeward = true;
                    } else {
                        isOnVMSForeward = false;
                    }
                } else if (FORWARD_ALL == 1) {
                    isOnVMSForeward = false;
                } else if (FORWARD_ALL == 2) {
                    isOnVMSForeward = true;
                } else {
                    isOnVMSForeward = false;
                }

                //check call Forward
                if (FORWARD_ALL == 0) {
                    if (FORWARD_BUSY == 1 || FORWARD_TIMEOUT == 1 || FORWARD_UNREGISTER == 1) {
                        isOnCallForward = true;
                    } else {
                        isOnCallForward = false;
                    }
                } else if (FORWARD_ALL == 1) {
                    isOnCallForward = true;
                } else if (FORWARD_ALL == 2) {
                    isOnCallForward = false;
                } else {
                    isOnCallForward = false;
                }

                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).updateVMSForwardService();
                    ((HomeFragment) currentFragment).updateCallForwardService();
                }
            }
        });
        req.execute();
    }

    public boolean getForceVMSForeward() {
        return isOnVMSForeward;
    }

    public boolean getCallForeard() {
        return isOnCallForward;
    }

    /**
     * Code 200 with desc "1" or "0" sets the flag accordingly, and any other desc keeps the
     * previous value. Any other code clears the flag.
     */
    public void requestCheckCallRecord() {
        LogHelper.d(TAG, "requestCheckCallRecord");

        if (CommUtil.isTemporyUser(this)) {
            LogHelper.d(TAG, "requestCheckCallRecord tempory user can not check call record");
            return;
        }

        String user_id = mMyInfo.user_id;

        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("user_id", user_id);

        AsyncSettingsServerHttp req = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_CALL_RECORD, map);
        req.setCallRecordStatusInterface(new AsyncSettingsServerHttp.CallRecordStatusInterface() {
            @Override
            public void notifyCallRecordStatus(int code, String desc) {
                //Use Call Record
                if (code == 200) {
                    if (desc.equals("1")) {
                        isSetVMSSetting = true;
                    } else if (desc.equals("0")) {
                        isSetVMSSetting = false;
                    }
                } else {
                    isSetVMSSetting = false;
                }

                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).updateCallRecordService();
                }
            }
        });
        req.execute();
    }

    public boolean isSetVMSSetting() {
        return isSetVMSSetting;
    }

    /**
     * Only a true result refreshes HomeFragment's menu; false just clears the flag.
     */
    public void requestCheckRBTSupport() {
        RequestUtils.requestCheckServiceItem(mMyInfo.user_sip_id, "RBT").done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                if (result) {
                    isSupportAtalkRing = true;
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (currentFragment instanceof HomeFragment) {
                        ((HomeFragment) currentFragment).refreshHomeMenu();
                    }
                } else {
                    isSupportAtalkRing = false;
                }

            }
        });
    }

    public boolean isSupportAtalkRing() {
        return isSupportAtalkRing;
    }

    /**
     * Implemented by container fragments. It is consulted only when the back press happens away
     * from the home menu.
     */
    public interface BackPressedInterface {
        //if return true it is passed backspress
        boolean customBackPressed();
    }
}
