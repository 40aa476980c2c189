/*
 * Runs one SMS/MMS conversation screen. It either shows a recipient form for a new message or
 * loads an existing room, and sends text or image attachments through the room manager. onCreate
 * reads the intent into roomKey, roomType and needCreateRoom, binds views, then picks
 * initCreateRoom or initExistedRoom. ParseSmsChatManager reports back through the
 * SMSChatUIInterface methods. Recipients live in both mCheckMemberList and the flexbox chips, and
 * attachments in both mMMSAttachMap and attachFileLinearLayout, so each pair must change together.
 * A new conversation sends its draft only after room info exists, and images are uploaded before
 * the MMS record is sent.
 */
package kr.ne.pridania.ParseChat.Sms;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.flexbox.FlexboxLayout;
import com.gun0912.tedpermission.PermissionListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.MaxHeightScrollView;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatActivityMenuMemberListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatSearchResultListAdapter;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.Sms.MMS.MMSUtil;
import kr.ne.pridania.MainMenuUI.Sms.MMS.UriImage;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.ContactSearchListAdapter;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.Chat.ChatThemeColor;
import kr.ne.pridania.ParseChat.Common.ConstantMessageActivity;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.AsyncDialog;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the chat manager's UI callback target. The reference is set in onCreate and onResume and
 * cleared in onPause, so the notify and update methods below only reach a resumed screen.
 */
public class ParseSmsActivity extends BaseAppCompatActivity implements ParseSmsChatManager.SMSChatUIInterface {
    private static final String TAG = "ParseSmsActivity";

    private DrawerLayout drawer_layout;
    private RelativeLayout right_drawerLayout;

    private RelativeLayout belowNotiRect;
    private TextView notiyText;
    private RelativeLayout toEndChatMsgBtn;
    private RelativeLayout chat_menu_wrap;

    private RelativeLayout chatMenu;
    private ListView nowChatMemberList;
    private RelativeLayout chatMemberLayout;
    private ImageButton exit_chat_room;

    private RelativeLayout searcInputWrap;
    private CustomEditText searchInputEdit;

    private ListView messagesListView;

    private RelativeLayout chatInputWrap;
    private EditText editChatInput;
    private Button chat_msg_send_btn;

    private TextView chat_back_text;
    private LinearLayout chat_back_text_wrap;
    private ProgressBar syncProgressbar;

    // new group create UI components
    private RelativeLayout createNewSmsFormWrap;
    private FlexboxLayout addedMemberFlexboxLayout ;
    private CustomEditText inputNumberEdit;
    private ImageView addContactBtn;
    private ImageView addNumberBtn;
    private LinearLayout contactSearchListViewWrap;
    private ListView contactSearchListView;
    private FrameLayout contactContainer;
    private MaxHeightScrollView mMaxHeightScrollView;

    private RelativeLayout searchBtn;
    private RelativeLayout searchExitArrowBtn;

    private ImageButton searchOpenBtn;
    private ListView searchResultListView;
    private TextView searchResultDesc;
    private RelativeLayout searchResultLayout;

    private LinearLayout attachFileLinearLayout;
    private HorizontalScrollView attachFileLayoutWrap;
    private LinearLayout addActionTypeWrap;
    private RelativeLayout add_photo_menu;
    private RelativeLayout add_camera_menu;
    private RelativeLayout add_const_msg_menu;
    private ImageButton chat_attach_send_btn;

    /**
     * Ascending list of allowed capture lengths in seconds. getVideoCaptureDurationLimit scans it
     * from the end for the largest entry not above a computed duration, so the entries must stay
     * in ascending order.
     */
    private static final int[] sVideoDuration = {
            0,
            5,
            10,
            15,
            20,
            30,
            40,
            50,
            60,
            90,
            120
    };

    /**
     * True while the recipient form is the active mode. sendMessage clears it for single rooms and
     * notifyCreatedNewRoom clears it once a room is ready; sendMessage branches on it before any
     * send.
     */
    private boolean needCreateRoom;
    /**
     * Set only by checkSmsOrMms: 0 for text up to 90 bytes with no attachment, 1 for longer text
     * with no attachment, 3 whenever an attachment exists. Comparing the old and new value decides
     * whether the phone vibrates.
     */
    private int isInputMsgType = 0;

    /**
     * Starts as "unknown" and is overwritten by the intent in getIntentValue. sendMessage sets
     * "single" and notifyCreatedNewRoom sets "multiple", and the send paths branch on the value
     * case-insensitively.
     */
    private String roomType = "unknown";
    private String roomKey = "";
    /**
     * Guards downward paging. onScroll sets it when a down-page request is accepted and the search
     * click sets it before a jump, so that scrolling to the bottom meanwhile asks for nothing. The
     * delayed runnables in notifyGetDownMessage and notifyGetUpDownMsg clear it.
     */
    private boolean stopGetDownMessage = false;

    /**
     * Holds the first visible row saved when a down-page request starts. notifyGetDownMessage
     * later selects this value plus 2. mScrollState keeps the last scroll state for the
     * jump-to-end click check.
     */
    int mFirstVisibleItem = 0;
    int mScrollState = 0;

    private RoomListInfo thisChatRoom;

    private ArrayList<ChattingMemberInfo> chatMembers;

    private ArrayList<ChatMenuMemberInfo> chatMenuMemberInfoArrayList;
    private ChatActivityMenuMemberListAdapter menuMemberListAdapter;

    private String searchTxt;
    private ArrayList<ChatSearchInfo> mSearchResultArrayList;
    private ChatSearchResultListAdapter searchResultListAdapter;

    private ParseSmsRoomManager parseSmsRoomManager;
    private ParseSmsChatManager chatManager;

    /**
     * True when the last row is on screen and the chat manager reports no further messages below.
     * updateChatUIList reads it to choose between auto-scrolling and the new-message popup.
     */
    private boolean lastItemView = true;

    /**
     * Per-message recipient cap read from FunctionMenu in onCreate. It is checked both when adding
     * recipient chips and before a group send.
     */
    private int max_send_sms_cnt;
    /**
     * Used only by checkShareAction. The attach menu and picker callbacks enforce the same limit
     * with the literal 3.
     */
    private static final int MAX_SHARE_IMAGE_SIZE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order below matters. Views must exist before setChatTheme and before the UI
        // interface is attached, and the intent values must be read before either init path runs.
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");

        // The back callback goes to the dispatcher before content is set. Its handler reads the
        // attach menu, drawer and search bar, which exist once setContent has run.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Any exception during setup is logged, a toast is shown and the screen finishes. A bad
        // extra, a missing view or an unknown theme name therefore ends the activity without
        // crashing the app.
        try {
            // Sets the chat image width limit before layout so that message thumbnails are sized
            // from the current window.
            setDisplayWidthForImage();

            // Reset before any room is read. getSingleOppUserID sets it again when the single-room
            // partner is "admin".
            isSMSWithAdmin = false;
            max_send_sms_cnt = FunctionMenu.getMaxSmsSendCnt(this);
            setContentView(R.layout.activity_sms2);

            // Registers the three local receivers. They are removed in onDestroy, so every
            // register has a matching unregister.
            registerReceiver();

            parseSmsRoomManager = ParseUserManager.getInstance().getParseSmsRoomManager();
            // The manager is created before the intent is read, but setChatUIInterface runs only
            // after setContent. Its callbacks touch views that would otherwise still be null.
            chatManager = new ParseSmsChatManager(this);
            smsDN = SharedPreferenceManager.getMySmsDN(this);

            // Fills roomKey, roomType, needCreateRoom and chatMembers, which initCreateRoom and
            // initExistedRoom both rely on.
            getIntentValue();

            setContent();
            setChatTheme();

            chatManager.setChatUIInterface(this);

            // In new-message mode the chip area stays hidden until addChatMemberInAddedGroup adds
            // the first recipient and makes it visible.
            if (needCreateRoom) {
                createNewSmsFormWrap.setVisibility(View.VISIBLE);
                addedMemberFlexboxLayout.setVisibility(View.GONE);
                initCreateRoom();
            } else {
                createNewSmsFormWrap.setVisibility(View.GONE);
                initExistedRoom();
            }

            // chatMenuMemberInfoArrayList is assigned only in reSortChatMenuListAndShow. The
            // adapter therefore gets its rows through setData when the member drawer is opened.
            menuMemberListAdapter = new ChatActivityMenuMemberListAdapter(this, chatMenuMemberInfoArrayList);
            menuMemberListAdapter.setMode(ChatActivityMenuMemberListAdapter.CHAT_MODE.SMS);
            menuMemberListAdapter.setEnable(true);
            nowChatMemberList.setAdapter(menuMemberListAdapter);

            // 주소록 선택 후
            if(getIntent().hasExtra("contact_selected")) {
                ArrayList<String> selectIdxList = getIntent().getStringArrayListExtra("contact_selected");
                HashSet<String> checkIdxSet = new HashSet<>(selectIdxList.size());
                for(String idx : selectIdxList) {
                    checkIdxSet.add(idx);
                }

                ManageAllContactInfo.getInstance(this).getAllContactList(
                        this,
                        false,
                        new ManageAllContactInfo.ContactListRequestInterface() {
                            @Override
                            public void notifyContactList(ArrayList<ContactsInfo> list) {
                                ArrayList<ContactsInfo> selectedContactListToArrayList = new ArrayList<>();
                                for (ContactsInfo info : list) {
                                    if (checkIdxSet.contains(info.idx)) {
                                        selectedContactListToArrayList.add(info);
                                    }
                                }

                                if (selectedContactListToArrayList.size() > 0) {
                                    selectDoneContactList(selectedContactListToArrayList);
                                }
                            }
                        }, "ParseSmsActivity CONTACT_SELECT_RESULT");
            }

            // Raw numbers from the request are wrapped as ContactsInfo entries with a name taken
            // from the number map. A null name makes the chip show the formatted number instead.
            if(getIntent().hasExtra("send_sms_req")) {
                ArrayList<ContactsInfo> selectedContactListToArrayList = new ArrayList<>();
                ArrayList<String> numberList = getIntent().getStringArrayListExtra("send_sms_req");
                for(String number : numberList) {
                    String name = ManageAllContactInfo.getInstance(this)
                            .getNameFromNumberToNameHashMap(number);
                    ContactsInfo info = new ContactsInfo();
                    info.primary_number = number;
                    info.username = name;
                    selectedContactListToArrayList.add(info);
                }
                selectDoneContactList(selectedContactListToArrayList);
            }

            // Shared images or text are applied only in new-message mode, so they land in the
            // draft of a conversation that has no room yet.
            if (needCreateRoom) {
                checkShareAction();
            }

            // A conversation with the admin partner cannot be replied to. The input bar is hidden
            // here, and showSearchInputLayout keeps it hidden when search closes.
            if (isSMSWithAdmin) {
                chatInputWrap.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, "error ParseSmsActivity " + ex.getMessage());
            Toast.makeText(this, R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
            ParseSmsActivity.this.finish();
        }
    }

    /**
     * The stored theme name must match a ChatThemeColor constant. valueOf throws for any other
     * name, and onCreate's catch turns that into a toast and finish.
     */
    private void setChatTheme() {
        String themeName = SharedPreferenceManager.getChatTheme(this);
        ChatThemeColor chatTheme = ChatThemeColor.valueOf(themeName);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, chatTheme.bgColor));
        // THEME_1 turns on the light status bar flag. Other themes clear only that bit with a
        // mask, so the other system UI flags stay unchanged.
        if (chatTheme == ChatThemeColor.THEME_1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }

        messagesListView.setBackgroundResource(chatTheme.bgColor);
        chat_menu_wrap.setBackgroundResource(chatTheme.bgColor);
        chat_back_text.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
        ((ImageView)findViewById(R.id.chat_back_text_icn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
        ((ImageView)findViewById(R.id.searchIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
        ((ImageView)findViewById(R.id.chatMenuIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
        searcInputWrap.setBackgroundResource(chatTheme.bgColor);
        CustomEditText serchInput = findViewById(R.id.searchInputEdit);
        serchInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
        serchInput.setHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
        serchInput.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
        ((ImageView)findViewById(R.id.searchExitArrowIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, chatTheme.timeColor)));
    }

    /**
     * An "image" share with more than MAX_SHARE_IMAGE_SIZE URIs keeps only the first ones and
     * shows a toast. For example, 5 shared images attach indices 0 to 2 and drop the other two. A
     * "text" share fills the input, which fires sendMsgWatcher.
     */
    private void checkShareAction() {
        if(getIntent().hasExtra("shareType")) {
            String type = getIntent().getStringExtra("shareType");
            LogHelper.d(TAG, "checkShareAction type = "+type);

            if(type.equals("image") && getIntent().hasExtra("shareImages")) {
                ArrayList<Uri> sendImage = getIntent().getParcelableArrayListExtra("shareImages");

                if(sendImage.size() > MAX_SHARE_IMAGE_SIZE) {
                    ArrayList<Uri> tmpImage = new ArrayList<>();
                    for(int i=0; i<MAX_SHARE_IMAGE_SIZE; i++) {
                        tmpImage.add(sendImage.get(i));
                    }
                    addImageAsync(tmpImage);

                    Toast.makeText(this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                } else {
                    addImageAsync(sendImage);
                }
            } else if(type.equals("text") && getIntent().hasExtra("shareText")) {
                String msg = getIntent().getStringExtra("shareText");
                editChatInput.setText(msg);
            } else {
                LogHelper.e(TAG, "checkShareAction - abnormal action");
            }
        }
    }

    /**
     * Listens for room deletion, download progress and live-server reconnection. The three actions
     * must stay in step with unregisterReceiver.
     */
    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mRoomDeleted,
                new IntentFilter("local_br_msg_room_delete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgressReceiver,
                new IntentFilter("chat.progress_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mParseLiveServerConnected,
                new IntentFilter("parse.live.query.connect"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRoomDeleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mParseLiveServerConnected);
    }

    /**
     * Rebuilds the drawer rows each time the menu opens. A single room gets one row for
     * singleOppUserID. A group room gets every member except the user's own number, sorted by
     * ChatMenuMemberInfo's own ordering. A null member list returns early and leaves the adapter's
     * old data.
     */
    private void reSortChatMenuListAndShow() {
        LogHelper.e(TAG, "reSortChatMenuListAndShow");

        chatMenuMemberInfoArrayList = new ArrayList<>();
        String login_user_id = DBManager.getInstance(this).selectUserInfo().user_id;

        OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(this).getOrgUserInfoById(login_user_id);
        String login_profile_img = "";
        if(orgUserInfo != null && orgUserInfo.username != null) {
            login_profile_img = orgUserInfo.username;
        }

        if (roomType.equalsIgnoreCase("single")) {
            String username;
            // For the admin partner the app name is shown instead of a contact lookup. Any null
            // name falls back to the unknown-user string.
            if(isSMSWithAdmin) {
                username = getString(R.string.app_name);
            } else {
                username = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(singleOppUserID);
            }

            if (username == null) {
                username = getString(R.string.call_user_unknown);
            }

            ChatMenuMemberInfo oppMember = new ChatMenuMemberInfo(singleOppUserID, username, "");
            chatMenuMemberInfoArrayList.add(oppMember);
        } else {
            if (chatMembers == null) {
                LogHelper.e(TAG, "Error reSortChatMenuListAndShow chatMembers is null");
                return;
            }

            Iterator<ChattingMemberInfo> iter = chatMembers.iterator();
            while (iter.hasNext()) {
                ChattingMemberInfo temp = iter.next();
                // Rows whose id matches smsDN, ignoring case, are skipped, so the user never
                // appears in the member list.
                if (smsDN.equalsIgnoreCase(temp.userid)) { // myself
                    continue;
                }

                String username = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(temp.userid);
                if (username == null) {
                    username = getString(R.string.call_user_unknown);
                }

                ChatMenuMemberInfo oppMember = new ChatMenuMemberInfo(temp.userid, username, "");
                chatMenuMemberInfoArrayList.add(oppMember);
            }

            LogHelper.e(TAG, "reSortChatMenuListAndShow");
            Collections.sort(chatMenuMemberInfoArrayList);
        }

        menuMemberListAdapter.setData(chatMenuMemberInfoArrayList);
        nowChatMemberList.invalidateViews();
        // Resets the list to its first row. Any exception from setSelection is swallowed.
        try {
            nowChatMemberList.setSelection(0);
        } catch ( Exception e) {
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogHelper.e(TAG, "onRestart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.e(TAG, "onNewIntent");
    }

    @Override
    protected void onResume() {
        // Reattaches the UI callback and marks the room read. It then passes roomKey to
        // MessageNoticeService and cancels the notifications for this room.
        super.onResume();
        LogHelper.e(TAG, "onResume");

        if(chatManager != null)
            chatManager.setChatUIInterface(this);

        initUnreadCnt();
        MessageNoticeService.enterSmsRoom(this, roomKey);
        MessageNoticeService.pushSmsNotiyCancel(this, roomKey);
    }

    @Override
    protected void onPause() {
        // Detaches the callback target until onResume. It also gives the notice service the string
        // "onPause" in place of the room key.
        super.onPause();
        LogHelper.e(TAG, "onPause");

        if(chatManager != null)
            chatManager.setChatUIInterface(null);

        MessageNoticeService.enterSmsRoom(this, "onPause");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDisplayWidthForImage();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setDisplayWidthForImage();
        }
    }

    /**
     * The image width limit is half the window width, so a window 1080 pixels wide gives 540.
     */
    private void setDisplayWidthForImage() {
        ChatUtils.setDisplayMaxResolution(CommUtil.getCurrentWindowMetricsSize(ParseSmsActivity.this).x / 2);
    }

    /**
     * Used only for the recipient form. The message adapter is attached here only while roomType
     * is still "unknown", since no messages are loaded yet.
     */
    private void initCreateRoom() {
        // new group create
        LogHelper.e(TAG, "create room enter..");

        if (roomType.equalsIgnoreCase("unknown")) {
            LogHelper.d(TAG, "initCreateRoom ROOM_TYPE_UNKNOWN");
            createNewSmsFormWrap.setVisibility(View.VISIBLE);

            chatManager.setUIAdapter(messagesListView);
        }
    }

    /**
     * Loads an existing room in order: room info, members, partner id and title, scroll listener,
     * room key, then the first page. The progress bar shown here is hidden in
     * notifyGetInitFirstMessage.
     */
    private void initExistedRoom() {
        LogHelper.e(TAG, "existed room enter..");

        syncProgressbar.setVisibility(View.VISIBLE);

        // 방 정보 확인
        thisChatRoom = parseSmsRoomManager.getChatRoomInfo(roomKey);
        if (thisChatRoom == null) {
            LogHelper.e(TAG, "thisChatRoom is null " + roomKey);
            return;
        }

        // The room's own member list replaces whatever chatMembers came from the intent.
        chatMembers = thisChatRoom.getMembers();
        LogHelper.e(TAG, "chatMembers cnt = " + chatMembers.size());

        // A single room resolves the partner id before building the title, because
        // setOppChatUserName reads singleOppUserID and isSMSWithAdmin.
        if (roomType.equalsIgnoreCase("single")) {
            getSingleOppUserID();
            setOppChatUserName();
        } else {
            setOppChatMultiUserName();
        }

        messagesListView.setOnScrollListener(onScrollListener);

        chatManager.setRoomKey(roomKey);
        chatManager.getFirstMsgFromParse(roomKey);
    }

    /**
     * Called after the first page arrives. The adapter is attached only now, the list jumps to the
     * bottom, and live listening starts. A draft held back by sendMessage's existing-room path is
     * then sent once and the flag is cleared.
     */
    @Override
    public void notifyGetInitFirstMessage() {
        LogHelper.e(TAG, "notifyGetInitFirstMessage ok");
        syncProgressbar.setVisibility(View.GONE);

        chatManager.setUIAdapter(messagesListView);
        scrollDown();

        chatManager.setMessagesListen(roomKey);

        if(isSendFirstmsg) {
            sendFirstMsg();
            isSendFirstmsg = false;
        }
    }

    /**
     * Sends the draft held by the existing-room path. Nothing is sent when there is neither text
     * nor an attachment, and only a single room sends, which is the only case in which sendMessage
     * sets isSendFirstmsg.
     */
    private void sendFirstMsg() {
        String msg = editChatInput.getText().toString();
        if(msg.length() == 0 && attachFileCnt() == 0) {
            LogHelper.d(TAG, "sendFirstMsg msg size 0 return");
            return;
        }

        LogHelper.d(TAG, "sendFirstMsg = "+msg);
        if (roomType == "single") {
            sendSingleMessage(msg, "sendFirstMsg");
        }

        editChatInput.setText("");
    }

    /**
     * Selects the row that was at the top before older messages were prepended, so the view stays
     * on the same message.
     */
    @Override
    public void notifyGetUpperMessage(int msgKeyPosition) {
        syncProgressbar.setVisibility(View.GONE);
        scrollDown(msgKeyPosition);
    }

    @Override
    public void notifyMultiChatMemberExit(int position) {
        LogHelper.d(TAG, "notifyMultiChatMemberExit = " + position);
    }

    /**
     * Each listed code has its own string resource, and every other code uses the unknown-error
     * text. The code is substituted as a string argument, so 999 shows the unknown text with
     * "999". The upload failure path also calls this, passing the HTTP status.
     */
    @Override
    public void notifyMessageSendFail(int errorCode, String errorDetail) {
        LogHelper.d(TAG, "notifyMessageSendFail = " + errorCode);

        String errStr = "";

        if (errorCode == 501) {
            errStr = getString(R.string.sms_send_error_501);
        } else if (errorCode == 411) {
            errStr = getString(R.string.sms_send_error_411);
        } else if (errorCode == 410) {
            errStr = getString(R.string.sms_send_error_410);
        } else if (errorCode == 409) {
            errStr = getString(R.string.sms_send_error_409);
        } else if (errorCode == 403) {
            errStr = getString(R.string.sms_send_error_403);
        } else if (errorCode == 402) {
            errStr = getString(R.string.sms_send_error_402);
        } else if (errorCode == 401) {
            errStr = getString(R.string.sms_send_error_401);
        } else {
            errStr = getString(R.string.sms_send_error_unknown);
        }

        String resultText = String.format(errStr, String.valueOf(errorCode));

        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(resultText)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    /**
     * An empty or null result shows a toast and hides the reopen button. Otherwise the count text
     * is set, a new adapter is built with searchTxt and the results, and the results drawer opens.
     */
    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchList) {
        if (searchList == null || searchList.size() == 0) {
            LogHelper.d(TAG, "notifySearchChatMsg no search result");
            Toast.makeText(this, R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
            searchOpenBtn.setVisibility(View.GONE);
            return;
        }

        int size = searchList.size();
        LogHelper.d(TAG, "notifySearchChatMsg " + size);

        String searchCntStr = String.format(getString(R.string.chat_search_result_desc), size);
        searchResultDesc.setText(searchCntStr);
        searchOpenBtn.setVisibility(View.VISIBLE);

        mSearchResultArrayList = searchList;
        searchResultListAdapter = new ChatSearchResultListAdapter(this, searchTxt, mSearchResultArrayList);
        searchResultListView.setAdapter(searchResultListAdapter);

        openSearchResultSlideMenu();
    }

    /**
     * Jumps near a search hit and leaves up to three rows above it. For example, position 10
     * selects 7, and positions 2, 3 and 4 all select 1. The selection runs after a 100 ms delay,
     * and then clears stopGetDownMessage so that downward paging can resume.
     */
    @Override
    public void notifyGetUpDownMsg(int msgKeyPosition) {
        LogHelper.d(TAG, "notifyGetUpDownMsg msgKeyPosition = " + msgKeyPosition);
        syncProgressbar.setVisibility(View.GONE);

        messagesListView.clearFocus();
        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((msgKeyPosition - 3) > 0) {
                        messagesListView.setSelection(msgKeyPosition - 3);
                    } else if ((msgKeyPosition - 2) > 0) {
                        messagesListView.setSelection(msgKeyPosition - 2);
                    } else if ((msgKeyPosition - 1) > 0) {
                        messagesListView.setSelection(msgKeyPosition - 1);
                    } else {
                        messagesListView.setSelection(msgKeyPosition);
                    }
                } catch (Exception ex) {
                }

                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * After a down page loads, selects the row saved when the request started plus 2. For example,
     * a saved row of 40 selects row 42. The delayed runnable then clears stopGetDownMessage.
     */
    @Override
    public void notifyGetDownMessage(int msgKeyPosition) {
        LogHelper.d(TAG, "notifyGetDownMessage msgKeyPosition = " + msgKeyPosition);
        syncProgressbar.setVisibility(View.GONE);

        messagesListView.clearFocus();
        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    messagesListView.setSelection(mFirstVisibleItem + 2);
                } catch (Exception ex) {
                }

                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * Swaps the drawer content from the member list to the search results before opening it.
     */
    private void openSearchResultSlideMenu() {
        hideChatInputWindow(searchInputEdit);

        chatMemberLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);
        drawer_layout.openDrawer(right_drawerLayout);
    }

    /**
     * Selects the last row. On an empty list this is -1, and any exception is swallowed.
     */
    private void scrollDown() {
        try {
            messagesListView.setSelection(messagesListView.getCount() - 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Selects the exact list position passed in and swallows any exception.
     */
    private void scrollDown(int searchMode) {
        try {
            messagesListView.setSelection(searchMode);
        } catch (Exception ex) {
        }
    }

    /**
     * Set by getSingleOppUserID when the partner id equals "admin", ignoring case. It hides the
     * input bar and makes the title and member row show the app name.
     */
    private boolean isSMSWithAdmin = false; //관리자 문자 수신 확인
    /**
     * Walks all members and skips the user's own number. When more than one other member exists,
     * the last one wins as singleOppUserID.
     */
    private void getSingleOppUserID() {
        if (chatMembers == null) {
            LogHelper.e(TAG, "getSingleOppUser chatMembers is null");
            return;
        }

        Iterator<ChattingMemberInfo> iter = chatMembers.iterator();
        while (iter.hasNext()) {
            ChattingMemberInfo temp = iter.next();
            if (temp.userid.equalsIgnoreCase(smsDN)) { // myself
                continue;
            }

            singleOppUserID = temp.userid;
            if ("admin".equalsIgnoreCase(singleOppUserID)) {
                isSMSWithAdmin = true;
            }
        }

        LogHelper.e(TAG, "getSingleOppUserID = " + singleOppUserID);
    }


    /**
     * Builds the group title as the label, a space and the recipient count, colouring the text
     * from the last space to the end yellow. For example, with 4 recipients the span covers " 4".
     */
    private void setNewOppMultiChatUserName(int memberCnt) {
        String memberCntStr = getString(R.string.sms_group_send) + " " + memberCnt;

        SpannableString ss = new SpannableString(memberCntStr);
        int memberCntIndexStart = memberCntStr.lastIndexOf(" ");
        ss.setSpan(new ForegroundColorSpan(Color.YELLOW), memberCntIndexStart, memberCntStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        chat_back_text.setText(ss);
    }

    /**
     * Reads roomKey, roomType, the "isRoomCreated" flag (which becomes needCreateRoom, default
     * false) and an optional member list. The member list is only logged here.
     */
    private void getIntentValue() {
        Intent intent = getIntent();

        roomKey = intent.getStringExtra("roomKey");
        LogHelper.d(TAG, "roomKey = " + roomKey);

        roomType = intent.getStringExtra("roomType");
        LogHelper.d(TAG, "roomType = " + roomType);

        needCreateRoom = intent.getBooleanExtra("isRoomCreated", false);
        LogHelper.d(TAG, "needCreateRoom = " + needCreateRoom);

        chatMembers = intent.getParcelableArrayListExtra("chatmembers");
        if (chatMembers == null) {
            LogHelper.e(TAG, "getParcelable chatMembers is null");
        } else {
            Iterator<ChattingMemberInfo> iter = chatMembers.iterator();
            while (iter.hasNext()) {
                ChattingMemberInfo temp1 = iter.next();
                LogHelper.e(TAG, "getParcelable chatMembers  = " + temp1.userid);
            }
        }
    }

    /**
     * Finds every view and wires its listener. It must run before setChatTheme and before either
     * init path, since both dereference these fields.
     */
    private void setContent() {
        drawer_layout = findViewById(R.id.drawer_layout);
        right_drawerLayout = findViewById(R.id.right_drawerLayout);
        belowNotiRect = findViewById(R.id.belowNotiRect);
        belowNotiRect.setOnClickListener(belowNotiAndToEndBtnClickListener);
        notiyText = findViewById(R.id.notiyText);

        toEndChatMsgBtn = findViewById(R.id.toEndChatMsgBtn);
        toEndChatMsgBtn.setOnClickListener(belowNotiAndToEndBtnClickListener);

        chat_menu_wrap = findViewById(R.id.chat_menu_wrap);

        chatMenu = findViewById(R.id.chatMenu);
        chatMenu.setOnClickListener(menuClickListener);


        // The member drawer cannot be opened by swiping. menuClickListener and
        // openSearchResultSlideMenu open it in code, and drawerListener unlocks it only while it
        // is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener);
        nowChatMemberList = findViewById(R.id.nowChatMemberList);
        nowChatMemberList.setOnItemClickListener(chatMemberListClickListener);

        chatMemberLayout = findViewById(R.id.chatMemberLayout);

        exit_chat_room = findViewById(R.id.exit_chat_room);
        exit_chat_room.setOnClickListener(exitRoomClickListener);

        notiyText = findViewById(R.id.notiyText);

        messagesListView = findViewById(R.id.messagesListView);

        chatInputWrap = findViewById(R.id.chatInputWrap);
        editChatInput = findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(sendMsgWatcher);
        editChatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the message field turns any typed number into a recipient chip, and
                // also hides the suggestions and the attach menu.
                if (hasFocus) {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    showAttachLayout(false);
                    checkInputNumberForAotoAdd();
                }
            }
        });

        chat_msg_send_btn = findViewById(R.id.chat_msg_send_btn);
        chat_msg_send_btn.setOnClickListener(sendMsgBtnOnClick);
        // Disabled until text or an attachment exists. sendMsgWatcher and updateSendBtn turn it
        // back on.
        chat_msg_send_btn.setEnabled(false);

        chat_back_text_wrap = findViewById(R.id.chat_back_text_wrap);
        chat_back_text_wrap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The title tap does nothing while the recipient form is showing. Otherwise it
                // marks the room read and finishes.
                if(createNewSmsFormWrap.getVisibility() == View.VISIBLE) {
                    return;
                }

                initUnreadCnt();
                ParseSmsActivity.this.finish();
            }
        });
        chat_back_text = findViewById(R.id.chat_back_text);

        syncProgressbar = findViewById(R.id.syncProgressbar);

        createNewSmsFormWrap = findViewById(R.id.createNewSmsFormWrap);
        addedMemberFlexboxLayout = findViewById(R.id.addedMemberFlexboxLayout);

        inputNumberEdit = findViewById(R.id.inputNumberEdit);
        addContactBtn = findViewById(R.id.addContactBtn);
        addNumberBtn =findViewById(R.id.addNumberBtn);
        contactSearchListViewWrap = findViewById(R.id.contactSearchListViewWrap);
        contactSearchListView = findViewById(R.id.contactSearchListView);
        contactSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a suggestion adds that contact's primary number as a recipient, then
                // clears the input and hides the list. A null item is ignored.
                ContactSearchListAdapter listAdapter = (ContactSearchListAdapter)contactSearchListView.getAdapter();
                McidInfo info = listAdapter.getItem(position);

                if (info != null) {
                    String showNum = info.primary_number;
                    makeNewSmsInfo(showNum);

                    inputNumberEdit.setText("");
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }
        });
        // The formatting watcher inserts separators as the user types. The add-number button and
        // addChatMemberInAddedGroup strip them again with removeExtraStringInPhoneNumber.
        inputNumberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        inputNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence c, int i, int i1, int i2) {
                // intentionally blank
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // With text present, the contact button is swapped for the add-number button and
                // contacts are searched on each change. Clearing the field restores the contact
                // button and hides the suggestions.
                if(s.length() > 0) {
                    addContactBtn.setVisibility(View.INVISIBLE);
                    addNumberBtn.setVisibility(View.VISIBLE);

                    findPhoneNumberInfo(s.toString());
                } else {
                    addContactBtn.setVisibility(View.VISIBLE);
                    addNumberBtn.setVisibility(View.INVISIBLE);
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // intentionally blank
            }
        });
        inputNumberEdit.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                // Back first closes an open suggestion list and consumes the key. Otherwise it
                // returns false so that normal back handling runs.
                if (contactSearchListViewWrap.getVisibility() == View.VISIBLE) {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });
        addContactBtn.setOnClickListener(addContactBtnClick);
        addNumberBtn.setOnClickListener(addContactBtnClick);

        contactContainer = findViewById(R.id.contactContainer);
        mMaxHeightScrollView = findViewById(R.id.addedMemberScrollLayout);

        searchBtn = findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(searchMenuClickListener);
        searcInputWrap = findViewById(R.id.searcInputWrap);
        searchExitArrowBtn = findViewById(R.id.searchExitArrowBtn);
        searchExitArrowBtn.setOnClickListener(searchMenuClickListener);

        searchOpenBtn = findViewById(R.id.searchOpenBtn);
        searchOpenBtn.setOnClickListener(searchMenuClickListener);
        searchInputEdit = findViewById(R.id.searchInputEdit);
        searchInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is handled. A room with no messages shows a toast,
                // and a blank term is ignored. Both return true so the keyboard action is
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        if (messagesListView.getAdapter().getCount() == 0) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(ParseSmsActivity.this, R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        String searchWordTemp = searchInputEdit.getText().toString().trim();
                        if (searchWordTemp.length() == 0) {
                            return true;
                        }

                        // Stored in a field because later jumps to a hit pass the same term to
                        // getMessageBySearchTransactionTime.
                        searchTxt = searchWordTemp;
                        LogHelper.d(TAG, "searchTxt = " + searchTxt);

                        hideChatInputWindow(searchInputEdit);

                        parseSmsRoomManager.searchSmsWord(roomKey, searchTxt);
                        return true;
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "Error onEditorAction " + ex.getMessage());
                    }
                }

                return false;
            }
        });
        searchResultLayout = findViewById(R.id.searchResultLayout);
        searchResultListView = findViewById(R.id.searchResultList);
        searchResultListView.setOnItemClickListener(searchListViewClickListener);
        searchResultDesc = findViewById(R.id.searchResultDesc);

        attachFileLayoutWrap = findViewById(R.id.attachFileLayout);
        attachFileLinearLayout = findViewById(R.id.attachFileLinearLayout);
        addActionTypeWrap = findViewById(R.id.addActionTypeWrap);
        add_photo_menu = findViewById(R.id.add_photo_menu);
        add_photo_menu.setOnClickListener(attachBtnClick);
        add_camera_menu = findViewById(R.id.add_camera_menu);
        add_camera_menu.setOnClickListener(attachBtnClick);
        add_const_msg_menu = findViewById(R.id.add_const_msg_menu);
        add_const_msg_menu.setOnClickListener(attachBtnClick);

        chat_attach_send_btn = findViewById(R.id.chat_attach_send_btn);
        // The attach button appears only when FunctionMenu reports MMS support, so without it no
        // image can be added from the menu.
        if(FunctionMenu.isSupportMMS(this) == true) {
            chat_attach_send_btn.setVisibility(View.VISIBLE);
        } else {
            chat_attach_send_btn.setVisibility(View.GONE);
        }

        chat_attach_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickChatAttachSendBtn();
            }
        });
    }

    /**
     * Hides the keyboard first, then toggles the attach menu according to its current visibility.
     */
    private void clickChatAttachSendBtn() {
        hideChatInputWindow(editChatInput);
        if(addActionTypeWrap.getVisibility() != View.VISIBLE) {
            showAttachLayout(true);
        } else {
            showAttachLayout(false);
        }
    }

    /**
     * 입력된 문자열에 따라서 SMS/MMS 타입 변경
     */
    private void checkSmsOrMms() {
        // Length is counted both in characters and in EUC-KR bytes, where a Hangul syllable takes
        // two bytes and ASCII one. For example, 45 Hangul syllables make 90 bytes and stay SMS,
        // while 46 make 92 and switch to type 1.
        int wordLength = editChatInput.getText().toString().length();

        int byteSize = 0;
        try {
            // If the encoding fails, byteSize stays 0, which classifies the text as SMS.
            byteSize = editChatInput.getText().toString().getBytes( "euc-kr" ).length;
        } catch (Exception ex){
        }

        int beforeType = isInputMsgType;
        String smsState = "MMS";

        LogHelper.e(TAG, "checkSmsOrMms byteSize["+byteSize+"], wordLength["+wordLength+"]");

        // Any attachment forces type 3 whatever the text length. Without attachments, 90 bytes or
        // fewer is type 0 and labelled "SMS", and longer text is type 1. The label is "MMS" in
        // every case except type 0.
        if (byteSize <= 90) { // SMS
            if(mMMSAttachMap.size() > 0) {
                isInputMsgType = 3;
            } else {
                isInputMsgType = 0;
                smsState = "SMS";
            }
        } else {
            if(mMMSAttachMap.size() > 0) {
                isInputMsgType = 3;
            } else {
                isInputMsgType = 1;
            }
        }

        // Over 1950 bytes or at least 1000 characters shows a warning dialog and vibrates. The
        // text is not cut, and because this runs on every text change, each further keystroke past
        // the limit shows the dialog again.
        if (byteSize > 1950 || wordLength >= 1000) {
            CommUtil.vibrateOnce(this);
            AlertDialog dlg = new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.sms_max_bytes_length)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            }).show();
        }

        TextView msgCntInfo = findViewById(R.id.inputMsgCntInfo);
        msgCntInfo.setText(String.format("%s", smsState));

        /**
         * 메시지 타입이 바뀌었을 때 진동 울림
         */
        if (beforeType != isInputMsgType) {
            CommUtil.vibrateOnce(this);
        }
    }

    /**
     * All result launchers are field initializers, because registerForActivityResult must be
     * called before the activity reaches STARTED. This one rebuilds the URI of the temp file named
     * in requestTakePhoto and attaches it. A null URI is ignored.
     */
    ActivityResultLauncher<Intent> launcher_take_picture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        showAttachLayout(false);

                        ArrayList<Uri> selectedImage = new ArrayList<>();

                        Uri takePictureUri = SmsUtil.getTempFileURI(ParseSmsActivity.this, take_photo_fileName);
                        if(takePictureUri != null) {
                            selectedImage.add(takePictureUri);
                            addImageAsync(selectedImage);
                        }
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_select_image_QOS = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        showAttachLayout(false);

                        Intent data = result.getData();
                        ArrayList<Uri> selectedImage = new ArrayList<>();
                        // Multiple picks come back as ClipData and a single pick as getData. Read
                        // access is made persistable for each URI so that it outlasts this result.
                        if (data.getClipData() != null) {

                            int count = data.getClipData().getItemCount();
                            int currentImageCnt = attachFileCnt();
                            // Caps the total at three attachments. For example, with 1 attached
                            // and 4 picked, a toast appears, the counter reaches 2 and 3 for the
                            // first two picks, then 4 breaks the loop, so two images are added.
                            if(currentImageCnt + count > 3) {
                                Toast.makeText(ParseSmsActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                            }
                            for (int i = 0; i < count; i++) {
                                currentImageCnt++;
                                if(currentImageCnt > 3) {
                                    break;
                                }

                                Uri imageUri = data.getClipData().getItemAt(i).getUri();
                                selectedImage.add(imageUri);

                                getContentResolver().takePersistableUriPermission(imageUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            addImageAsync(selectedImage);
                        } else if (data.getData() != null) {
                            Uri imageUri = data.getData();
                            selectedImage.add(imageUri);
                            getContentResolver().takePersistableUriPermission(imageUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            addImageAsync(selectedImage);
                        }
                    }
                }
            });

    /**
     * Expects an ArrayList of URIs under "all_uri" and hands it to addImageAsync without a count
     * check. A null result intent is ignored.
     */
    ActivityResultLauncher<Intent> launcher_select_image = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        showAttachLayout(false);

                        final Intent data = result.getData();
                        showAttachLayout(false);

                        if(data != null) {
                            ArrayList<Uri> uriList = (ArrayList<Uri>) data.getSerializableExtra("all_uri");
                            addImageAsync(uriList);
                        }
                    }
                }
            });

    /**
     * Set by requestTakePhoto just before the camera launches, and read back in
     * launcher_take_picture's callback.
     */
    private String take_photo_fileName = null;

    View.OnClickListener attachBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The photo case passes the remaining slots, but selectImageFiles rechecks the count
            // itself, and the picker callback enforces the cap of three.
            int id = v.getId();
            int cnt = 0;

            switch (id) {
                case R.id.add_photo_menu:
                    int curCnt = attachFileCnt();
                    int maxCnt = 3;

                    selectImageFiles(maxCnt - curCnt);
                    break;

                case R.id.add_camera_menu:

                    cnt = attachFileCnt();
                    // The camera is refused at three attachments. From Android Q onward only
                    // CAMERA permission is requested, and below it WRITE_EXTERNAL_STORAGE is
                    // requested too. requestTakePhoto runs only after the grant.
                    if(3 == cnt) {
                        Toast.makeText(ParseSmsActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                        return;
                    }


                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        CommUtil.permissionCheck(ParseSmsActivity.this, new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                requestTakePhoto();
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                            }
                        }, getString(R.string.login_fail_by_permission3),
                                Manifest.permission.CAMERA);
                    } else {
                        CommUtil.permissionCheck(ParseSmsActivity.this, new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                requestTakePhoto();
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                LogHelper.e(TAG, "onPermissionDenied - CAMERA, WRITE_EXTERNAL_STORAGE");
                            }
                        }, getString(R.string.login_fail_by_permission3),
                                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    break;

                case R.id.add_const_msg_menu:
                    // Opens the saved-message picker for SMS. The chosen text comes back through
                    // launcher_const_msg.
                    Intent goIntent2 = new Intent(ParseSmsActivity.this, ConstantMessageActivity.class);
                    goIntent2.putExtra("m_type", "SMS");
                    launcher_const_msg.launch(goIntent2);
                    break;

            }
        }
    };

    /**
     * Replaces the draft with the returned "message" extra. setText fires sendMsgWatcher, which
     * updates the send button and the SMS/MMS type.
     */
    ActivityResultLauncher<Intent> launcher_const_msg = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        showAttachLayout(false);

                        Intent data = result.getData();
                        if(data != null) {
                            String msg = data.getStringExtra("message");
                            if(msg != null) {
                                editChatInput.setText(msg);
                            }
                        }
                    }
                }
            });

    /**
     * Uses ACTION_OPEN_DOCUMENT because the picker callback takes persistable URI permissions,
     * which only document URIs support. Multiple selection is allowed, and the cap is applied in
     * the callback.
     */
    private void selectImageFiles( int currentAttachCnt) {
        int cnt = attachFileCnt();
        if(3 == cnt) {
            Toast.makeText(this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = null;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        launcher_select_image_QOS.launch(intent);
    }

    /**
     * Creates a unique temp file name from the current time in milliseconds and asks SmsUtil for
     * its URI. It returns early when the URI is null. The camera writes to EXTRA_OUTPUT, and a
     * missing camera app shows a toast.
     */
    private void requestTakePhoto() {
        LogHelper.d(TAG, "requestTakePhoto");

        take_photo_fileName = "tmp_photo_" + System.currentTimeMillis() + ".jpg";

        Uri outputFileUri = SmsUtil.makeTempFileURI(ParseSmsActivity.this, take_photo_fileName);
        if(outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            launcher_take_picture.launch(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compute the max duration by size. The time is picked from a hardcoded array.
     * @param max_size size in bytes
     * @return The maximum duration
     */
    public int getVideoCaptureDurationLimit(long max_size) {
        // Converts a byte budget to seconds with size times 8 divided by the low-quality profile's
        // combined audio and video bit rate. It then rounds down to a table entry. For example,
        // 300000 bytes at 96000 bit/s gives 25 s, which becomes 20. Results above 120 become 120,
        // and a missing profile returns 0.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        if (camcorderProfile == null) {
            return 0;
        }

        long durationInSec =
                (max_size * 8) /
                        (camcorderProfile.audioBitRate + camcorderProfile.videoBitRate);

        // The empty loop body walks idx down until the entry is not above durationInSec. Because
        // the first entry is 0, any non-negative duration stops at an index of 0 or more.
        int idx = sVideoDuration.length;
        while (--idx >= 0 && durationInSec < sVideoDuration[idx]);
        if(idx < 0) {
            durationInSec = 0;
        } else {
            durationInSec = sVideoDuration[idx];
        }

        return (int) durationInSec;
    }

    private void addVideoAsync(Uri videoUri, boolean hasRecordVideo) {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
            }

        }, null, R.string.sms_adding_attachments_title);
    }

    /**
     * Creates the AsyncDialog lazily and reuses it for every later attachment job.
     */
    AsyncDialog getAsyncDialog() {
        if (mAsyncDialog == null) {
            mAsyncDialog = new AsyncDialog(this);
        }
        return mAsyncDialog;
    }

    private AsyncDialog mAsyncDialog;

    /**
     * Processes the URIs through AsyncDialog.runAsync. Toasts and view changes go through
     * runOnUiThread. An image that cannot be parsed stops the remaining URIs, while a resize
     * failure, an oversize result or an exception skips only that one.
     */
    private void addImageAsync(final ArrayList<Uri> uriList) {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
                if(uriList != null) {
                    for(Uri uri : uriList) {
                        WorkingMessage workingMessage = new WorkingMessage();
                        UriImage uriImage = new UriImage(ParseSmsActivity.this, uri);
                        if(uriImage.getImageParsingOk() == false) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.d(TAG, "getImageParsingOk failed..");
                                    Toast.makeText(ParseSmsActivity.this, R.string.sms_cant_attach_image, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }

                        int uriImageWidth = uriImage.getHeight();
                        int uriImageHeight = uriImage.getWidth();

                        byte[] resizedData = null;

                        try {
                            // Resizes to at most 1280 by 1280 and to under
                            // MMSUtil.MAX_MESSAGE_SIZE minus 5000 bytes. The result is what is
                            // shown, size-checked and uploaded.
                            resizedData = uriImage.getResizedImageData(uriImage.getWidth(), uriImage.getHeight(),
                                    1280, 1280, MMSUtil.MAX_MESSAGE_SIZE - 5000);
                            if (resizedData == null || resizedData.length == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogHelper.e(TAG, "error get Image data");
                                        Toast.makeText(ParseSmsActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                continue;
                            }

                            workingMessage.mAttachmentType = 1;
                            workingMessage.imageBytes = resizedData;

                            String src = uriImage.getSrc();
                            String SrcExt = ChatUtils.Extension(src).toLowerCase();
                            // A PNG source name gets a jpg suffix in place of its last "png". For
                            // example, "photo.PNG" becomes "photo.jpg". The name doubles as the
                            // view tag used for preview and delete lookups.
                            if(TextUtils.equals(SrcExt, "png")) {
                                workingMessage.mOriginFileName = src.substring(0, src.toLowerCase().lastIndexOf("png")) + "jpg";
                            } else {
                                workingMessage.mOriginFileName = src;
                            }

                            workingMessage.mUri = uriImage.getUri();

                            // The new image is rejected when it plus the bytes already in
                            // mMMSAttachMap reaches MMSUtil.MAX_MMS_SIZE. The total covers only
                            // images whose UI step has already added them to the list.
                            int currentSize = getCurretnAttachSize();
                            if((workingMessage.imageBytes.length + currentSize) >= MMSUtil.MAX_MMS_SIZE) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogHelper.d(TAG, "MMS max size reached..");
                                        Toast.makeText(ParseSmsActivity.this, R.string.sms_max_mms_size_exceed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                continue;
                            }

                            showMMSAttachFile(workingMessage);
                        } catch (Exception ex) {
                            LogHelper.e(TAG, "error addImageAsync = "+ex.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.e(TAG, "error get Image data");
                                    Toast.makeText(ParseSmsActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }
        }, null, R.string.sms_adding_attachments_title);
    }

    /**
     * Sums the image byte lengths of the attachments already accepted into mMMSAttachMap.
     */
    private int getCurretnAttachSize() {
        int size = 0;
        for(WorkingMessage im : mMMSAttachMap) {
            size += im.imageBytes.length;
        }
        LogHelper.d(TAG, "getCurretnAttachSize = "+size);
        return size;
    }

    /**
     * Builds a thumbnail view tagged with the file name on the UI thread. The list entry and the
     * view are added together, which keeps attachFileCnt and mMMSAttachMap in step. A tap previews
     * the first entry with a matching name, and the delete icon removes by the same tag.
     */
    private void showMMSAttachFile(WorkingMessage workingMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = View.inflate(ParseSmsActivity.this, R.layout.layout_attachment_view, null);
                v.setTag(workingMessage.mOriginFileName);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String)v.getTag();
                        LogHelper.d(TAG, "image click = "+tag);

                        for(int i=0; i<mMMSAttachMap.size(); i++) {
                            WorkingMessage workingMessageTemp = mMMSAttachMap.get(i);
                            if(tag.equalsIgnoreCase(workingMessageTemp.mOriginFileName)) {
                                AvatarViewActivity.viewAvatarImage(ParseSmsActivity.this, workingMessageTemp.mUri);
                                break;
                            }
                        }
                    }
                });
                ImageView attachFileImageView = v.findViewById(R.id.attachFileImageView);
                ImageView attachDeleteBtn = v.findViewById(R.id.attachDeleteBtn);

                // The thumbnail is decoded from the resized bytes and shrunk to the mms_thumb_size
                // integer resource, so it shows exactly what will be sent.
                Bitmap b = BitmapFactory.decodeByteArray(workingMessage.imageBytes, 0, workingMessage.imageBytes.length);
                attachFileImageView.setImageBitmap(CommUtil.resizeBitmapImageForUI(b, ParseSmsActivity.this.getResources().getInteger(R.integer.mms_thumb_size)));
                LogHelper.d(TAG, "bmp.getWidth()" + b.getWidth());
                LogHelper.d(TAG, "bmp.getHeight()" + b.getHeight());

                attachDeleteBtn.setTag(workingMessage.mOriginFileName);
                attachDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        LogHelper.d(TAG, "image delete click = " + tag);
                        removeAttachFileView(tag);
                    }
                });

                mMMSAttachMap.add(workingMessage);
                attachFileLinearLayout.addView(v);

                attachFileLayoutWrap.setVisibility(View.VISIBLE);

                updateSendBtn();
                checkSmsOrMms();
            }
        });
    }

    /**
     * Removes the first child whose tag matches ignoring case, together with its list entry. Once
     * no views remain, the list is cleared and the send button and message type are recomputed.
     */
    private void removeAttachFileView(String filename) {
        for(int i=0; i<attachFileCnt(); i++) {
            View view = attachFileLinearLayout.getChildAt(i);

            if(view.getTag() != null) {
                String tag = (String)view.getTag();
                if(filename.equalsIgnoreCase(tag)) {
                    attachFileLinearLayout.removeViewAt(i);
                    removeAttachInfoInArrayList(filename);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }

        if(attachFileCnt() == 0) {
            attachFileLayoutWrap.setVisibility(View.GONE);
            mMMSAttachMap.clear();
            updateSendBtn();
            checkSmsOrMms();
        }
    }

    /**
     * Removes only the first entry whose name matches ignoring case, which mirrors the single view
     * removal above.
     */
    private void removeAttachInfoInArrayList(String tag) {
        for(int i=0; i<mMMSAttachMap.size(); i++) {
            WorkingMessage workingMessage = mMMSAttachMap.get(i);
            if(tag.equalsIgnoreCase(workingMessage.mOriginFileName)) {
                mMMSAttachMap.remove(i);
                break;
            }
        }
    }

    /**
     * Shows progress and asks the chat manager for messages around the hit's transaction time,
     * passing the current search term.
     */
    private void getMessageBySearchKey(long searchKey) {
        LogHelper.d(TAG, "getMessageBySearchKey " + searchKey);
        syncProgressbar.setVisibility(View.VISIBLE);
        chatManager.getMessageBySearchTransactionTime(searchKey, searchTxt);
    }

    private void hideChatInputWindow(EditText edit) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        edit.clearFocus();
    }

    private void showKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opening hides the header and input bar and focuses the search field with the keyboard.
     * Closing restores them, keeps the input hidden for the admin partner, hides the reopen button
     * and leaves search mode. Both directions clear the field and the stored results.
     */
    private void showSearchInputLayout(boolean show) {
        if (show == true) {
            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            chatInputWrap.setVisibility(View.GONE);

            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);
        } else {
            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            if (!isSMSWithAdmin) {
                chatInputWrap.setVisibility(View.VISIBLE);
            }

            searchOpenBtn.setVisibility(View.GONE);
            chatManager.clearSearchMode();
        }

        searchInputEdit.setText("");
        mSearchResultArrayList = null;
    }

    /**
     * Puts a ContactFragment (mode 4) in the container. executePendingTransactions runs before the
     * container becomes visible, so the fragment is attached when it appears.
     */
    private void showSelectContactFragment() {
        LogHelper.d(TAG, "showSelectContactFragment");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.contactContainer, ContactFragment.newInstance(4), "contactSelect");
        fragmentTransaction.commit();

        getSupportFragmentManager().executePendingTransactions();
        contactContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the container is visible and holds a ContactFragment, and then hides the
     * container. selectDoneContactList calls this after adding recipients.
     */
    public void hideSelectContactFragment() {
        LogHelper.d(TAG, "hideSelectContactFragment");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment =
                getSupportFragmentManager().findFragmentById(R.id.contactContainer);
        if (fragment != null
                && ContactFragment.class.isInstance(fragment)
                && contactContainer.getVisibility() == View.VISIBLE) {
            fragmentTransaction.remove(fragment);
            contactContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Adds each selected contact in order. Skipped entries, which return 0, do not stop the loop,
     * but reaching the cap, which returns -1, ends it. For example, with a cap of 5, 3 chips
     * present and 4 selected, two are added and the third stops the loop.
     */
    public void selectDoneContactList(ArrayList<ContactsInfo> selectedContactListToArrayList) {
        Iterator<ContactsInfo> iter = selectedContactListToArrayList.iterator();
        while(iter.hasNext()) {
            ContactsInfo checkInfo = iter.next();
            int ret = addChatMemberInAddedGroup(checkInfo);

            // 최대 인원 추가 초과시 스톱
            if(ret == -1) {
                break;
            }
        }
        scrollDownSmsAddMember();
        hideSelectContactFragment();
    }


    /**
     * Showing always applies. Hiding changes visibility only when the menu is currently visible.
     */
    private void showAttachLayout(boolean show) {
        if (show == true) {
            addActionTypeWrap.setVisibility(View.VISIBLE);
        } else {
            if (addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the text has no token between spaces and newlines. For example, "  \n " is
     * true and "a" is false. Tabs are not separators, so "\t" counts as a token and gives false.
     */
    private boolean isAllEmptyToken(String input) {
        boolean isEmptyTokenList = true;

        StringTokenizer st = new StringTokenizer(input, " " + "\n");
        int loopCnt = 0;
        while (st.hasMoreElements()) {
            Object obj = st.nextElement();
            loopCnt++;
            break;
        }

        if (loopCnt != 0) {
            isEmptyTokenList = false;
        }

        return isEmptyTokenList;
    }

    /**
     * Enabled whenever the text is non-empty or at least one attachment view exists. This version
     * does not treat whitespace-only text as empty.
     */
    private void updateSendBtn() {
        int len = editChatInput.getText().toString().length();
        int attachCnt = attachFileCnt();
        if (len <= 0 && attachCnt <= 0) {
            chat_msg_send_btn.setEnabled(false);
        } else {
            chat_msg_send_btn.setEnabled(true);
        }
    }

    /**
     * Builds the single-room title. A known name gives "name", a newline and the number. An
     * unknown name gives the formatted number only. A non-empty representative number is prefixed
     * in brackets, for example "[rep] name" followed by the number.
     */
    private void setOppChatUserName() {
        if (isSMSWithAdmin) {
            chat_back_text.setText(R.string.app_name);
            return;
        }

        String repNumber;
        if(thisChatRoom != null) {
            repNumber = thisChatRoom.getRepNumber();
        } else {
            repNumber = "";
        }

        String opp_number = CommUtil.changePhoneNumberFormat(singleOppUserID);
        String opp_username = ManageAllContactInfo.getInstance(this)
                .getNameFromNumberToNameHashMap(singleOppUserID);

        if (opp_username == null || opp_username.isEmpty()) {
            if(repNumber.isEmpty()) {
                chat_back_text.setText(opp_number);
            } else {
                chat_back_text.setText("["+ CommUtil.changePhoneNumberFormat(repNumber)+"] " + opp_number);
            }
            return;
        }

        if(repNumber.isEmpty()) {
            chat_back_text.setText(opp_username + "\n" + opp_number);
        } else {
            chat_back_text.setText("[" + CommUtil.changePhoneNumberFormat(repNumber) + "] " + opp_username + "\n" + opp_number);
        }
    }

    /**
     * Shows the member count minus one, leaving out the user's own entry. Unlike the new-group
     * title, it uses no colour span.
     */
    private void setOppChatMultiUserName() {
        String memberCntStr = getString(R.string.sms_group_send) + " " + (thisChatRoom.getMemberCnt() - 1);
        chat_back_text.setText(memberCntStr);
    }

    /**
     * A new message scrolls to the bottom when the user is already there, and otherwise shows the
     * popup. Room info is then re-read. CHAT_ACTION_ADD_NEED_POPUP always shows the popup.
     */
    @Override
    public void updateChatUIList(ChatUtils.UpdateAction action, Object data) {
        if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD) {
            if (data instanceof ChatMessagesInfo) {
                ChatMessagesInfo msgInfo = (ChatMessagesInfo) data;
                if (lastItemView == false) {
                    showReceiveChatPopup(msgInfo);
                } else {
                    scrollDown();
                }

                LogHelper.d(TAG, "updateChatUIList");
                thisChatRoom = parseSmsRoomManager.getChatRoomInfo(roomKey);
            }
        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_ALL_CHILD) {

        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT) {
            LogHelper.e(TAG, "Single chat opp user exited...");
        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP) {
            if (data instanceof ChatMessagesInfo) {
                ChatMessagesInfo msgInfo = (ChatMessagesInfo) data;
                showReceiveChatPopup(msgInfo);
            }
        }
    }

    /**
     * Shows the latest message text in the popup, overwriting any earlier text. When the popup is
     * INVISIBLE, neither branch applies and nothing changes.
     */
    private void showReceiveChatPopup(ChatMessagesInfo chatData) {
        if (belowNotiRect.getVisibility() == View.GONE) {
            notiyText.setText(chatData.getMessage());
            belowNotiRect.setVisibility(View.VISIBLE);
        } else if (belowNotiRect.getVisibility() == View.VISIBLE) {
            notiyText.setText(chatData.getMessage());
        }
    }

    /**
     * Marks the room read only when a key exists. The new-message form has none until sendMessage
     * or notifyCreatedNewRoom sets it.
     */
    private void initUnreadCnt() {
        if(roomKey != null && !roomKey.isEmpty()) {
            parseSmsRoomManager.confirmMsg(roomKey);
        }
    }

    /**
     * The single branch reads the field roomKey set by sendMessage, not the parameter. The group
     * branch adopts the parameter. Each branch retries every 200 ms through
     * roomCreatedButWaitRoomInfo until room info exists; groups also wait for type "multiple" and
     * a non-zero member count. checkCnt only appears in the log.
     */
    @Override
    public void notifyCreatedNewRoom(boolean isOK, String roomKey) {
        if (isOK) {
            if (roomType.equalsIgnoreCase("single")) {
                thisChatRoom = parseSmsRoomManager.getChatRoomInfo(this.roomKey);

                if(thisChatRoom == null) {
                    LogHelper.d(TAG, "not yet created single sms chat..  so wait = "+checkCnt);
                    roomCreatedButWaitRoomInfo(this.roomKey);
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);

                LogHelper.e(TAG, "notifyCreatedNewRoom Single chat room create success "+this.roomKey);
                chatManager.setMessagesListen(this.roomKey);
                needCreateRoom = false;

                // The draft is sent only once the room is ready, then the input is cleared.
                // sendSingleMessage routes attachments to the upload path.
                sendSingleMessage(editChatInput.getText().toString(), "notifyCreatedNewRoom");
                setOppChatUserName();

                editChatInput.setText("");
            } else {
                LogHelper.e(TAG, "Multi sms chat room create success "+roomKey);
                chatManager.setRoomKey(roomKey);
                // The field takes the server-made key here. The chat manager and the notice
                // service receive it, and the retry call passes it again, so repeated calls set
                // the same values.
                this.roomKey = roomKey;
                roomType = "multiple";
                needCreateRoom = false;
                MessageNoticeService.enterSmsRoom(this, this.roomKey);

                thisChatRoom = parseSmsRoomManager.getChatRoomInfo(this.roomKey);
                if(thisChatRoom == null) {
                    LogHelper.d(TAG, "not yet multi sms chat room created. wait a room value");
                    roomCreatedButWaitRoomInfo(this.roomKey);
                    return;
                } else {
                    if(!"multiple".equals(thisChatRoom.getRoom_type())) {
                        LogHelper.d(TAG, "multi chat room created. but not yet room multi room type");
                        roomCreatedButWaitRoomInfo(this.roomKey);
                        return;
                    }

                    if(thisChatRoom.getMemberCnt() == 0) {
                        LogHelper.d(TAG, "multi chat room created. but not yet member");
                        roomCreatedButWaitRoomInfo(this.roomKey);
                        return;
                    }
                }

                syncProgressbar.setVisibility(View.GONE);

                chatManager.setMessagesListen(this.roomKey);

                sendMultipleMessage(editChatInput.getText().toString());

                editChatInput.setText("");
            }
        } else {
            Toast.makeText(this, R.string.chat_fail_create_room, Toast.LENGTH_SHORT).show();
        }
    }

    private int checkCnt = 0;
    /**
     * Schedules notifyCreatedNewRoom(true, key) on the send button's handler after 200 ms, keeping
     * the progress bar visible while the room info is missing.
     */
    private void roomCreatedButWaitRoomInfo(String roomKey) {

        syncProgressbar.setVisibility(View.VISIBLE);

        chat_msg_send_btn.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyCreatedNewRoom(true, roomKey);
                checkCnt++;
            }
        }, 200);
    }

    /**
     * Commits any typed text as a recipient. addChatMemberInAddedGroup strips separators and
     * checks validity, so invalid input adds nothing.
     */
    private void checkInputNumberForAotoAdd(){
        String inputNumber = inputNumberEdit.getText().toString();
        if(!TextUtils.isEmpty(inputNumber)) {
            makeNewSmsInfo(inputNumber);
            inputNumberEdit.setText("");
            contactSearchListViewWrap.setVisibility(View.GONE);
        }
    }

    /**
     * For a new conversation this sets up a room instead of sending. Any typed number is committed
     * first, and at least one recipient and some content are required. One recipient gets a key
     * built from the number: an existing room loads and sends later through isSendFirstmsg, and a
     * new one is created. Several recipients create a group. Either way the form is hidden and the
     * draft stays until notifyCreatedNewRoom.
     */
    private void sendMessage(String from) {
        String msg = editChatInput.getText().toString();
        LogHelper.d(TAG, "sendMessage START : "+from);

        if (needCreateRoom) {
            // 주소록에서 미처 선택 버튼을 눌러서 해당 인포를 넣지 않았더라도 해당 숫자가 인스턴스로 가지고 있어야 한다
            checkInputNumberForAotoAdd();

            if (mCheckMemberList.size() == 0) {
                Toast.makeText(this, R.string.sms_enter_recipients, Toast.LENGTH_LONG).show();
                inputNumberEdit.requestFocus();
                return;
            }

            if (msg.isEmpty() && attachFileCnt() == 0) {
                Toast.makeText(this, R.string.sms_enter_message, Toast.LENGTH_LONG).show();
                return;
            }

            chat_msg_send_btn.setEnabled(false);
            if (mCheckMemberList.size() == 1) {
                // keyAt(0) is the normalized number stored by addChatMemberInAddedGroup, and it
                // becomes both the room key input and singleOppUserID.
                ChattingMemberInfo chatMemberInfo = new ChattingMemberInfo(mCheckMemberList.keyAt(0), 0L, "", "");
                roomKey = parseSmsRoomManager.makeSmsSingleRoomKey(chatMemberInfo);

                chatManager.setRoomKey(roomKey);
                roomType = "single";
                singleOppUserID = chatMemberInfo.userid;
                needCreateRoom = false;
                MessageNoticeService.enterSmsRoom(this, roomKey);

                boolean isExistedRoom = parseSmsRoomManager.checkExistedSmsRoom(roomKey);
                if (isExistedRoom) {
                    LogHelper.d(TAG, "existed single room = "+roomKey);
                    thisChatRoom = parseSmsRoomManager.getChatRoomInfo(roomKey);

                    isSendFirstmsg = true;
                    initExistedRoom();
                } else {
                    LogHelper.d(TAG, "Create new single room = "+roomKey);
                    setOppChatUserName();
                    parseSmsRoomManager.execCreateSingleSmsRoom(roomKey, chatMemberInfo.userid);
                }
            } else if (mCheckMemberList.size() > 1) {
                // The group member list is every recipient plus the user's own number, so its size
                // is the recipient count plus one, which checkSmsMaxSendCnt relies on.
                chatMembers = new ArrayList<>();

                for(int i=0; i<mCheckMemberList.size(); i++) {
                    ChattingMemberInfo chatMemberInfo = new ChattingMemberInfo();
                    chatMemberInfo.userid = mCheckMemberList.keyAt(i);
                    chatMembers.add(chatMemberInfo);
                }

                ChattingMemberInfo chatMemberInfo = new ChattingMemberInfo();
                chatMemberInfo.userid = smsDN;
                chatMembers.add(chatMemberInfo);

                setNewOppMultiChatUserName(mCheckMemberList.size());
                parseSmsRoomManager.execCreateMultiSmsRoom(chatMembers);
            }

            createNewSmsFormWrap.setVisibility(View.GONE);
            contactSearchListViewWrap.setVisibility(View.GONE);

            return;
        }

        // In an existing room a member list of one or fewer (only the user) or a missing key shows
        // a toast and sends nothing.
        if (chatMembers != null && chatMembers.size() <= 1) {
            Toast.makeText(this, R.string.chat_no_chat_member, Toast.LENGTH_SHORT).show();
            return;
        }

        if (roomKey == null || roomKey.isEmpty()) {
            Toast.makeText(this, "No RoomKey", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables the button before sending. Clearing the input afterwards fires sendMsgWatcher,
        // which recomputes the state from the remaining attachments.
        chat_msg_send_btn.setEnabled(false);

        LogHelper.e(TAG, "send msg = " + msg);
        if (!msg.isEmpty() || attachFileCnt() > 0) {
            if (roomType.equalsIgnoreCase("single")) {
                sendSingleMessage(msg, "sendMessage");
            } else {
                sendMultipleMessage(msg);
            }
        }

        scrollDown();

        editChatInput.setText("");
    }

    /**
     * Back closes layers in a fixed order: the attach menu, then the drawer, then the search bar.
     * Only when none is open does it mark the room read and finish.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if(addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            } else if (drawer_layout.isDrawerOpen(right_drawerLayout)) {
                drawer_layout.closeDrawer(right_drawerLayout);
            } else if(searcInputWrap.getVisibility() == View.VISIBLE) {
                showSearchInputLayout(false);
            } else {
                initUnreadCnt();
                ParseSmsActivity.this.finish();
            }
        }
    };

    /**
     * Only prepaid users get the server count check, and others send at once. A positive count
     * sends. Zero shows the no-credit dialog, and a negative value shows a second, different
     * dialog. The send button is re-enabled in every case after the reply.
     */
    private void requestCheckSmsCount() {
        LogHelper.d(TAG, "requestCheckSmsCount");

        if(!SmsUtil.isPrepaidUser(this)) {
            LogHelper.d(TAG, "no isPrepaidUser");
            sendMessage("requestCheckSmsCount");
            return;
        }

        chat_msg_send_btn.setEnabled(false);

        SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
        params.put("from_user", smsDN);
        params.put("type", "SMS");
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(
                101, params);

        asyncSettingsServerHttp.setRequestGetPrepaidSmsCount(new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
            @Override
            public void notifySmsCount(int smsCount) {
                LogHelper.d(TAG, "notifySmsCount = "+smsCount);
                if (smsCount > 0) {
                    sendMessage("requestCheckSmsCount");
                } else if (smsCount == 0) {
                    new AlertDialog.Builder(ParseSmsActivity.this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.sms_sendable_count_0)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                } else {
                    new AlertDialog.Builder(ParseSmsActivity.this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(getString(R.string.sms_cant_using_a_second))
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                }
                chat_msg_send_btn.setEnabled(true);

            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * Does nothing without text or attachments. Attachments go through the upload path, which
     * sends the text along with the MMS. Plain text is sent directly with the room's
     * representative number.
     */
    private void sendSingleMessage(String msg, String from) {
        LogHelper.d(TAG, "sendSingleMessage from "+from);
        if (msg.isEmpty() && attachFileCnt() == 0) {
            LogHelper.d(TAG, "sendSingleMessage msg is empty");
            return;
        }

        if (attachFileCnt() > 0) {
            uploadAttachFile(msg);
        } else {
            parseSmsRoomManager.sendSmsSingleMessage(roomKey, msg, "text", singleOppUserID, getRepNumber());
        }
    }

    /**
     * Checks the recipient cap before anything else, then sends the attachments through the upload
     * path or the text directly to every member.
     */
    private void sendMultipleMessage(String msg) {
        if(!checkSmsMaxSendCnt()) {
            LogHelper.e(TAG, "sendMultipleMessage - max send cnt");
            return;
        }

        LogHelper.d(TAG, "sendMultipleMessage msg = " + msg);
        if ((msg == null || msg.isEmpty()) && attachFileCnt() == 0) {

            LogHelper.e(TAG, "empty send sms msg");
            return;
        }

        if (attachFileCnt() > 0) {
            uploadAttachFile(msg);
        } else {
            parseSmsRoomManager.sendSmsMultipleMessage(roomKey, msg, "text", chatMembers, getRepNumber());
        }
    }

    /**
     * Clears the pending set, then starts one upload per attachment, passing its index so
     * destination names differ within the batch.
     */
    private void uploadAttachFile(String msg) {

        syncProgressbar.setVisibility(View.VISIBLE);

        uploadCheckMap.clear();

        for(int i=0; i<mMMSAttachMap.size(); i++) {
            WorkingMessage workingMessage = mMMSAttachMap.get(i);
            uploadMMSAttachFile(workingMessage, msg, i);
        }
    }

    private boolean isSendFirstmsg = false;
    /**
     * Sends two posts per image: a thumbnail resized to 210 with a "thumb_" prefix, whose reply is
     * ignored, and the full image. Only the full image is tracked in uploadCheckMap. The MMS
     * record is sent when the returned file_name empties the map, so completion needs the server
     * to echo the name that was sent.
     */
    private void uploadMMSAttachFile(WorkingMessage workingMessage, String msg, int count) {
        LogHelper.d(TAG, "uploadMMSAttachFile");

        String newFileName = ChatUtils.makeDestFileName(this, workingMessage.mOriginFileName, count);

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        RequestParams thumbParams = new RequestParams();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String thumbFileName = "thumb_" + newFileName;
        Bitmap b = BitmapFactory.decodeByteArray(workingMessage.imageBytes, 0, workingMessage.imageBytes.length);
        b = CommUtil.resizeBitmapImageFn(b, 210);
        b.compress(format, 100, bos);
        ByteArrayInputStream thumbInputStream = new ByteArrayInputStream(bos.toByteArray());
        thumbParams.put("uploadFile", thumbInputStream, thumbFileName);
        thumbParams.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        thumbParams.put("uploadFolder", "mms/");
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, thumbParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });

        ByteArrayInputStream inputStream = new ByteArrayInputStream(workingMessage.imageBytes);
        LogHelper.d(TAG, "uploadAttachFile byte = "+workingMessage.imageBytes.length);
        workingMessage.mNewDesFileName = newFileName;

        uploadCheckMap.put(newFileName, newFileName);

        RequestParams params = new RequestParams();
        params.put("uploadFile", inputStream, newFileName);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        params.put("uploadFolder", "mms/");
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String serverResponse = new String(response);
                LogHelper.e(TAG, "uploadAttachFile onSuccess response " + serverResponse);

                try {
                    JSONObject responseObject = new JSONObject(serverResponse);
                    if (responseObject.has("file_name")) {
                        String uploadedfilename = (String) responseObject.get("file_name");

                        uploadCheckMap.remove(uploadedfilename);
                        if (uploadCheckMap.size() == 0) {
                            LogHelper.d(TAG, "All attach file uploaded...");

                            // Runs once per batch. The whole attachment list goes with the send,
                            // and mmsSendSuccess then clears the list and its views together.
                            if (roomType.equalsIgnoreCase("single")) {
                                parseSmsRoomManager.sendMmsSingleMessage(roomKey, msg, "mms",
                                        singleOppUserID, mMMSAttachMap, getRepNumber());
                            } else {
                                parseSmsRoomManager.sendMmsMultipleMessage(roomKey, msg, "mms",
                                        chatMembers, mMMSAttachMap, getRepNumber());
                            }

                            mmsSendSuccess();
                        }
                    }
                } catch (Exception ex) {
                    LogHelper.e(TAG, "Error uploadAttachFile = " + ex.getMessage());
                    syncProgressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                LogHelper.e(TAG, "onFailure uploadAttachFile");
                syncProgressbar.setVisibility(View.GONE);
                if (editChatInput.getText().length() == 0) {
                    editChatInput.setText(msg);
                }
                notifyMessageSendFail(statusCode, null);
            }
        });
    }

    /**
     * Clears the attachment list and views in one step so that attachFileCnt and mMMSAttachMap
     * both read zero, and leaves the send button disabled until new input.
     */
    private void mmsSendSuccess() {
        syncProgressbar.setVisibility(View.GONE);
        chat_msg_send_btn.setEnabled(false);

        mMMSAttachMap.clear();
        attachFileLinearLayout.removeAllViews();
        attachFileLayoutWrap.setVisibility(View.GONE);
    }

    /**
     * Counts thumbnail views, not list entries. showMMSAttachFile and the removal methods keep the
     * two counts equal.
     */
    private int attachFileCnt() {
        return attachFileLinearLayout.getChildCount();
    }

    @Override
    protected void onDestroy() {
        // Closes the chat manager, removes the receivers registered in onCreate and deletes the
        // external cache directory.
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");

        if(chatManager != null)
            chatManager.onClosed();

        unregisterReceiver();
        CommUtil.deleteExternalCacheDir(this);
    }

    private ProgressDialog barProgressDialog;

    /**
     * Creates the progress dialog only when none exists, so repeated progress broadcasts reuse one
     * dialog.
     */
    private void launchDownloadDialog() {
        if (barProgressDialog == null) {
            barProgressDialog = new ProgressDialog(this);
            barProgressDialog.setTitle(R.string.common_now_downloading);
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            barProgressDialog.setProgress(0);
            barProgressDialog.setCancelable(false);
            barProgressDialog.setMax(100);
            barProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field, so the next progress broadcast builds a fresh
     * one.
     */
    private void hideDownloadDialog() {
        if (barProgressDialog != null) {
            barProgressDialog.dismiss();
            barProgressDialog = null;
        }
    }

    private void updateDownloadPercent(int percent) {
        if (barProgressDialog != null) {
            barProgressDialog.setProgress(percent);
        }
    }

    /**
     * Finishes the screen when the deleted room in "PARAM1" matches roomKey, ignoring case.
     */
    private BroadcastReceiver mRoomDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String room = intent.getStringExtra("PARAM1");
            if (roomKey != null && roomKey.equalsIgnoreCase(room)) {
                LogHelper.d(TAG, "mRoomDeleted = " + room);
                ParseSmsActivity.this.finish();
            }
        }
    };

    /**
     * Progress for another room is ignored, and a missing roomKey extra counts as this room.
     * "finish" defaults to true, so a broadcast without it completes at once. On completion, each
     * visible row is rebound through getView with its existing child view, and the dialog is
     * hidden.
     */
    private final BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (messagesListView == null) {
                LogHelper.e(TAG, "messagesListView is null");
                return;
            }

            if (messagesListView.getAdapter() == null) {
                LogHelper.e(TAG, "messagesListView getAdapter is null");
                return;
            }

            if (messagesListView.getAdapter().getCount() == 0) {
                LogHelper.e(TAG, "messagesListView getAdapter getCount is 0");
                return;
            }

            String fileName = intent.getStringExtra("fileName");
            String roomKey = intent.getStringExtra("roomKey");
            String uploadMsgType = intent.getStringExtra("uploadMsgType");
            int percent = intent.getIntExtra("percent", 0);
            boolean finish = intent.getBooleanExtra("finish", true);

            if (roomKey != null && !roomKey.equalsIgnoreCase(ParseSmsActivity.this.roomKey)) {
                LogHelper.d(TAG, "Other room download... so return " + roomKey);
                return;
            }

            launchDownloadDialog();

            LogHelper.d(TAG, "download info = " + roomKey + " " + uploadMsgType + " " + percent + " " + finish + " " + fileName);
            updateDownloadPercent(percent);
            if (percent == 100 || finish) {
                int first = messagesListView.getFirstVisiblePosition();
                int last = messagesListView.getLastVisiblePosition();
                for (int i = first; i <= last; i++) {
                    View view = messagesListView.getChildAt(i - first);
                    messagesListView.getAdapter().getView(i, view, messagesListView);
                    hideDownloadDialog();
                }
            }
        }
    };

    /**
     * After a live-server reconnect, reloads the first page of this room. With an empty key
     * nothing is fetched, and any exception, including a null key, is only logged.
     */
    private BroadcastReceiver mParseLiveServerConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "mParseLiveServerConnected");
            try {
                if (chatManager != null && !roomKey.isEmpty()) {
                    chatManager.getFirstMsgFromParse(roomKey);
                }
            } catch (Exception ex) {
                if (chatManager == null) {
                    LogHelper.e(TAG, "err BroadcastReceiver mParseLiveServerConnected chatManager is null, and room : " + roomKey);
                }
                LogHelper.e(TAG, "err BroadcastReceiver mParseLiveServerConnected " + ex.getMessage());
            }
        }
    };


    View.OnClickListener exitRoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On confirm, sends an exit request holding this room's key in a JSON array, sleeps
            // 100 ms on the UI thread and then finishes.
            new AlertDialog.Builder(ParseSmsActivity.this, R.style.AlertDialogeTheme)
                    .setTitle(R.string.sms_room_exit_title)
                    .setMessage(R.string.sms_room_exit_msg)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JSONArray arr = new JSONArray();
                                    try {
                                        arr.put(roomKey);

                                        parseSmsRoomManager.execExitSmsRoom(arr);
                                    } catch (Exception ex) {
                                    }

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    finish();
                                }
                            }).setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Hides the keyboard, switches the drawer to the member view, rebuilds the rows and
            // opens it.
            hideChatInputWindow(editChatInput);

            searchResultLayout.setVisibility(View.GONE);
            chatMemberLayout.setVisibility(View.VISIBLE);

            reSortChatMenuListAndShow();
            drawer_layout.openDrawer(right_drawerLayout);
        }
    };

    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back arrow closes search, the search button opens the search bar, and the reopen
            // button shows the last results again.
            int id = v.getId();
            switch (id) {
                case R.id.searchExitArrowBtn:

                    showSearchInputLayout(false);
                    break;

                case R.id.searchBtn:
                    showSearchInputLayout(true);
                    break;

                case R.id.searchOpenBtn:
                    openSearchResultSlideMenu();
                    break;

            }
        }
    };

    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        // The drawer is unlocked while open so it can be swiped shut, and locked closed again once
        // it closes.
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, right_drawerLayout);
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };


    View.OnClickListener sendMsgBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendMessage("sendMsgBtnOnClick");
        }
    };

    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Sets stopGetDownMessage before the jump so scroll events during the load do not
            // request down pages. notifyGetUpDownMsg clears it afterwards.
            if (searchResultListAdapter != null) {
                LogHelper.d(TAG, "searchListViewClickListener " + position);
                stopGetDownMessage = true;

                drawer_layout.closeDrawer(right_drawerLayout);

                ChatSearchInfo searchItem = searchResultListAdapter.getItem(position);
                getMessageBySearchKey(searchItem.transaction_time);
            }
        }
    };

    AdapterView.OnItemClickListener chatMemberListClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Tapping a member starts an audio call to that member's id, provided the id is
            // non-empty.
            ChatMenuMemberInfo chatMember = menuMemberListAdapter.getItem(position);
            LogHelper.d(TAG, "Select chat member = " + chatMember.userid);
            if(chatMember != null && chatMember.userid != null && !chatMember.userid.isEmpty()) {
                VOIPService.startActionIDialCall(ParseSmsActivity.this, chatMember.userid, PridaniaRTC.RTCType.AUDIO);
            }
        }
    };

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // At the end when the visible rows reach the total and the manager reports no more
            // messages below. For example, first 20, visible 10 and total 30 reaches the end.
            lastItemView = (firstVisibleItem + visibleItemCount == totalItemCount) && (chatManager.isNoMoreDownMsg());

            // At the end, both the popup and the jump button are hidden. Elsewhere the popup takes
            // priority, and the jump button shows only when no popup is showing.
            if(lastItemView ) {
                if (belowNotiRect.getVisibility() == View.VISIBLE) {
                    belowNotiRect.setVisibility(View.GONE);
                }

                if(toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.GONE);
                }
            } else {
                if (belowNotiRect.getVisibility() == View.VISIBLE) {
                    if(toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.GONE);
                    }
                } else {
                    if(toEndChatMsgBtn.getVisibility() != View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Row 0 requests older messages. The last row requests newer ones unless a request is
            // already in flight, and saves the first visible row for repositioning.
            if (firstVisibleItem == 0) {
                boolean requestOK = chatManager.getUpperMessage(roomKey);
                if (requestOK) {
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (stopGetDownMessage) {
                    LogHelper.d(TAG, ">>>>> onScroll Down... now stopGetDownMessage true");
                    return;
                }

                boolean requestOK = chatManager.getDownMessage(roomKey);
                if (requestOK) {
                    stopGetDownMessage = true;
                    mFirstVisibleItem = firstVisibleItem;
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    View.OnClickListener belowNotiAndToEndBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A value of 2 is AbsListView's fling state, so clicks are ignored while the list is
            // flinging.
            if(mScrollState == 2){
                LogHelper.d(TAG, "now Scrolling..");
                return;
            }

            // When every newer message is loaded, a plain scroll is enough. Otherwise the first
            // page is fetched again with progress shown. Both the popup and the jump button are
            // hidden afterwards.
            if(chatManager.isNoMoreDownMsg()) {
                scrollDown();
            } else {
                LogHelper.d(TAG, "belowNotiRect setOnClickListener get chat message 100");
                syncProgressbar.setVisibility(View.VISIBLE);
                chatManager.getFirstMsgFromParse(roomKey);
            }

            belowNotiRect.setVisibility(View.GONE);
            toEndChatMsgBtn.setVisibility(View.GONE);
        }
    };

    View.OnClickListener addContactBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The contact button opens the contact picker. The number button strips separators
            // from the typed text, adds it as a recipient and clears the field.
            if(v.getId() == R.id.addContactBtn) {
                hideChatInputWindow(inputNumberEdit);
                showSelectContactFragment();
            } else if(v.getId() == R.id.addNumberBtn) {
                String inputNumber = inputNumberEdit.getText().toString();
                LogHelper.d(TAG, "addNumberBtn = "+inputNumber);

                String showNum = CommUtil.removeExtraStringInPhoneNumber(inputNumber);

                makeNewSmsInfo(showNum);

                inputNumberEdit.setText("");
            }
        }
    };

    TextWatcher sendMsgWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text defers to updateSendBtn. Whitespace-only text disables the button only
            // when there are no attachments, and any other text enables it. The message type is
            // recomputed on every change.
            if (s.length() == 0) {
                updateSendBtn();
            } else {
                String inputMsg = String.valueOf(s);
                if (isAllEmptyToken(inputMsg)) {
                    int attachCnt = attachFileCnt();
                    if (attachCnt == 0) {
                        chat_msg_send_btn.setEnabled(false);
                    }
                } else {
                    chat_msg_send_btn.setEnabled(true);
                }
            }

            checkSmsOrMms();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Wraps a bare number as a contact whose only mobile number is also its primary, named from
     * the number map when a match exists. It then adds the chip and scrolls the chip area down.
     */
    private void makeNewSmsInfo(String inputNumber) {
        LogHelper.d(TAG, "makeNewSmsInfo "+inputNumber);

        ContactsInfo info = new ContactsInfo();
        ContactsNumInfo numInfo = new ContactsNumInfo();
        numInfo.nums = inputNumber;
        numInfo.num_type= ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();

        info.number_mobile.add(numInfo);
        info.primary_number = inputNumber;
        info.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        info.username = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(inputNumber);

        addChatMemberInAddedGroup(info);

        scrollDownSmsAddMember();
    }

    private boolean checkSmsMaxSendCnt() {
        // Recipients are compared against the cap with the user's own entry excluded. For example,
        // with a cap of 10 and 12 members (11 recipients) the send is blocked with a toast.
        if(max_send_sms_cnt < (chatMembers.size() - 1)) {  // 내번호 빼고 계산
            showAlertMsgForSmsMaxSendCnt();

            return false;
        }

        return true;
    }

    private void showAlertMsgForSmsMaxSendCnt() {
        LogHelper.d(TAG, "showAlertMsgForSmsMaxSendCnt = "+max_send_sms_cnt);
        Toast.makeText(this, String.format(getString(R.string.sms_max_send_msg), max_send_sms_cnt), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 0 to skip: no number, a duplicate after normalizing, fewer than 3 characters, or a *
     * or #. Returns -1 with a toast when the cap is reached, and 1 when a chip is added. The
     * normalized number is both the map key and the cancel tag.
     */
    private int addChatMemberInAddedGroup(ContactsInfo info) {
        String sendNumber = ContactUtil.findRepresentNumber(info);
        if(sendNumber == null || sendNumber.isEmpty()) {
            LogHelper.d(TAG, "sendNumber error");
            return 0;
        }

        sendNumber = CommUtil.removeExtraStringInPhoneNumber(sendNumber);

        /**
         * 이미 추가된 넘버는 스킵
         */
        if(mCheckMemberList.containsKey(sendNumber)) {
            LogHelper.d(TAG, "Alread existed number "+sendNumber);
            return 0;
        }

        if(sendNumber.length() < 3) {
            LogHelper.d(TAG, "sendNumber size error = "+sendNumber.length());
            return 0;
        }

        if(sendNumber.contains("*") || sendNumber.contains("#")) {
            LogHelper.d(TAG, "sendNumber include * and #,  so return");
            return 0;
        }

        // The cap check comes after the skip checks, so duplicates and invalid numbers never
        // trigger the cap toast.
        if (max_send_sms_cnt <= mCheckMemberList.size()) {
            showAlertMsgForSmsMaxSendCnt();
            return -1;
        }

        View v = View.inflate(this, R.layout.layout_sms_added_number, null);
        TextView addedNumber = v.findViewById(R.id.addedNumber);
        if(info.username != null && !info.username.isEmpty()) {
            addedNumber.setText(info.username+"("+sendNumber+")");
        } else {
            addedNumber.setText(CommUtil.changePhoneNumberFormat(sendNumber));
        }

        ImageView addedNumberCancel = v.findViewById(R.id.addedNumberCancel);
        addedNumberCancel.setTag(sendNumber);
        addedNumberCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String delNumber = (String)v.getTag();
                removeChatMemberInAddedGroup(delNumber);
            }
        });

        mCheckMemberList.put(sendNumber, info);
        addedMemberFlexboxLayout.addView(v);
        addedMemberFlexboxLayout.setVisibility(View.VISIBLE);

        return 1;
    }

    /**
     * Finds the chip whose cancel icon tag matches ignoring case, removes that view and its map
     * entry, and stops at the first match. The chip area is hidden once no chips remain.
     */
    private void removeChatMemberInAddedGroup(String removeNumber) {
        int fixCount = addedMemberFlexboxLayout.getChildCount();
        for(int i=0; i<fixCount; i++) {
            View v = addedMemberFlexboxLayout.getChildAt(i);
            v = v.findViewById(R.id.addedNumberCancel);
            if(v.getTag() != null) {
                String delTargetNumber = (String) v.getTag();
                if(removeNumber.equalsIgnoreCase(delTargetNumber)) {
                    addedMemberFlexboxLayout.removeViewAt(i);
                    mCheckMemberList.remove((String) v.getTag());
                    LogHelper.d(TAG, "remove number "+removeNumber);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }

        if(addedMemberFlexboxLayout.getChildCount() == 0) {
            addedMemberFlexboxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posted to the scroll view's queue so fullScroll runs after the chip just added has been laid
     * out.
     */
    private void scrollDownSmsAddMember() {
        mMaxHeightScrollView.post(new Runnable() {
            @Override
            public void run() {
                mMaxHeightScrollView.fullScroll (View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Builds a new suggestion adapter on each change. It hides the list on a null or empty result,
     * or when the field has been cleared by the time the search returns.
     */
    private void findPhoneNumberInfo(String searchTxt) {
        if(TextUtils.isEmpty(searchTxt)) {
            return;
        }

        ArrayList<McidInfo> mList = ManageAllContactInfo.getInstance(this)
                .getMcidList2(this, searchTxt);

        if (null == mList) {
            contactSearchListViewWrap.setVisibility(View.GONE);
            return;
        }
        if (mList.size() == 0) {
            contactSearchListViewWrap.setVisibility(View.GONE);
            return;
        }

        if(inputNumberEdit.length() == 0) {
            contactSearchListViewWrap.setVisibility(View.GONE);
            return;
        }

        ContactSearchListAdapter adapter = new ContactSearchListAdapter(this, mList, searchTxt);
        contactSearchListView.setAdapter(adapter);

        contactSearchListViewWrap.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the room's representative number. It returns the empty string when there is no key
     * or manager, and any exception, including a missing room, also gives the empty string.
     */
    private String getRepNumber() {
        String ret = "";
        try {
            if(roomKey != null && parseSmsRoomManager != null) {
                RoomListInfo roomInfo = parseSmsRoomManager.getChatRoomInfo(roomKey);
                ret = roomInfo.getRepNumber();
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, "error getRepNumber " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Destination names of the current upload batch that have not yet been confirmed. It is
     * cleared at the start of each batch.
     */
    private HashMap<String, String> uploadCheckMap = new HashMap<>();
    /**
     * Accepted attachments in display order. Each index becomes the count passed to
     * makeDestFileName, and the whole list is sent with the MMS.
     */
    private ArrayList<WorkingMessage> mMMSAttachMap = new ArrayList<>();
    /**
     * The partner number in a single room. It is set by getSingleOppUserID or by sendMessage's
     * single branch.
     */
    private String  singleOppUserID = "";
    /**
     * The user's own SMS number from preferences. It is excluded from member lists and appended to
     * group member lists.
     */
    private String smsDN;

    /**
     * Normalized number mapped to its contact, in insertion order. It is kept in step with the
     * chips in addedMemberFlexboxLayout, and sendMessage reads its size and keys.
     */
    private SimpleArrayMap<String, ContactsInfo> mCheckMemberList = new SimpleArrayMap<>();
}
