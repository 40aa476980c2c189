/*
 * Runs one SMS conversation screen: it either shows an existing room's messages or a compose form
 * for picking recipients and creating a room. Room data, sending, exiting and search go through
 * FirebaseChatManager. Message paging, list binding and live listening go through SMSChatManager,
 * which reports back through the SMSChatUIInterface callbacks implemented here. The interface is
 * attached in onCreate and onResume and cleared in onPause, so callbacks reach the screen only
 * while it is in front. Image attachments are resized on a worker thread, shown as tiles, and
 * uploaded over HTTP before the MMS message is sent. Local broadcasts close the screen when its
 * room is deleted and show download progress.
 */
package kr.ne.pridania.MainMenuUI.Sms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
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
import java.util.List;
import java.util.StringTokenizer;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.MaxHeightScrollView;
import kr.ne.pridania.FirebaseChat.ChatAddExtraImage.CustomGalleryActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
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
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Sms.MMS.MMSUtil;
import kr.ne.pridania.MainMenuUI.Sms.MMS.UriImage;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.ContactSearchListAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.AsyncDialog;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

/**
 * Activity behind both the compose flow and an open room; SMSChatManager calls back into it for
 * list loads, search results, send failures and room creation.
 */
public class SmsActivity extends BaseAppCompatActivity
        implements SMSChatManager.SMSChatUIInterface {

    /**
     * The same temp name goes to SmsUtil.makeTempFileURI before the camera starts and to
     * getTempFileURI when it returns, so both sides refer to one file.
     */
    public static final String TMP_PHOTO = "tmp_photo.jpg";
    private static final String TAG = "SmsActivity";

    /**
     * True only when the last row is on screen and chatManager has no newer page to load;
     * updateChatUIList uses it to choose between auto-scrolling to a new message and showing the
     * banner. It starts true, so messages that arrive before any scroll event scroll the list
     * down.
     */
    private boolean lastItemView = true;

    private SMSChatManager chatManager;
    /**
     * Room snapshot from sms_getChatRoomInfo. It stays null until the room exists, and it is
     * refreshed on every added message so the representative number and member count stay current.
     */
    private RoomListInfo thisChatRoom;
    /**
     * Replaced by the intent's "roomKey" extra, which can be null, and later by the key of a room
     * created here; initUnreadCnt skips null or empty keys.
     */
    private String roomKey = "";
    /**
     * Compared case-insensitively against "single", "multiple" and "unknown"; getIntentValue
     * replaces it with the intent's "roomType" extra.
     */
    private String roomType = "unknown";
    /**
     * Number of the other party in a single room, taken from the member list or from the one
     * chosen recipient when a room is created.
     */
    private String singleOppUserID = "";
    /**
     * Taken from the "isRoomCreated" extra; while true the send button runs the room-creation
     * path, and it is cleared once a room key has been settled.
     */
    private boolean needCreateRoom = false;
    /**
     * Member list from the "chatmembers" extra, replaced by the room's members in initExistedRoom.
     * In a multi-room send it is rebuilt from the chosen recipients, and the user's own number is
     * not added.
     */
    private ArrayList<ChattingMemberInfo> chatMembers;
    /**
     * The user's own SMS number; it is skipped when the drawer member list is built, rejected as a
     * recipient, and used to pick the opposing member.
     */
    private String smsDN;

    // MMS
    private HashMap<String, String> uploadCheckMap = new HashMap<>();
    /**
     * Accepted attachments in the order they were shown. Entries are added only on the UI thread
     * by showMMSAttachFile, and their byte total is the starting point of the MMS size check.
     */
    private ArrayList<WorkingMessage> mMMSAttachMap = new ArrayList<>();
    /**
     * Created lazily by getAsyncDialog and reused for every image batch.
     */
    private AsyncDialog mAsyncDialog;
    /**
     * Non-null only while the download progress dialog is on screen; hideDownloadDialog resets it
     * so the next download builds a new one.
     */
    private ProgressDialog barProgressDialog;

    private ArrayList<ChatSearchInfo> mSearchResultArrayList;

    /**
     * First visible row recorded when a page of newer messages starts loading;
     * notifyGetDownMessage moves the selection back near this row.
     */
    int mFirstVisibleItem = 0;
    /**
     * Latest scroll state from onScrollStateChanged; the banner and go-to-end clicks are ignored
     * while it is a fling.
     */
    int mScrollState = 0;

    // UI
    private FirebaseChatManager firebaseChatManager;
    /**
     * Set by getSingleOppUserID when the other member's id is "admin" in any case; the title then
     * shows the app name and the input bar stays hidden.
     */
    private boolean isSMSWithAdmin = false;
    /**
     * Set when a recipient's single room already exists, so the typed text is sent only after that
     * room's first messages load in notifyGetInitFirstMessage.
     */
    private boolean isSendFirstmsg = false;

    // 0: SMS, 1: 장문, 3: 첨부파일 포함
    private int isInputMsgType = 0;

    private DrawerLayout drawer_layout;
    private RelativeLayout right_drawerLayout;

    private RelativeLayout chatMemberLayout;
    private RelativeLayout chatInputWrap, chatMenu, chat_menu_wrap;
    private RelativeLayout belowNotiRect, toEndChatMsgBtn;

    private EditText editChatInput;
    private Button chat_msg_send_btn;
    private LinearLayout chat_back_text_wrap;
    private TextView chat_back_text;

    private ImageButton exit_chat_room;
    private TextView notiyText;
    private ListView messagesListView, nowChatMemberList, searchResultListView;

    private ChatActivityMenuMemberListAdapter menuMemberListAdapter;
    private ChatSearchResultListAdapter searchResultListAdapter;
    private ArrayList<ChatMenuMemberInfo> chatMenuMemberInfoArrayList;
    private MaxHeightScrollView mMaxHeightScrollView;

    // 검색 결과 slide menu
    private RelativeLayout searchBtn, searchExitArrowBtn, searchResultLayout;
    private RelativeLayout searcInputWrap;
    private CustomEditText searchInputEdit;
    private ImageButton searchOpenBtn;
    private TextView searchResultDesc;

    // 새로운 메시지 전송시
    private CustomEditText inputNumberEdit;
    private ProgressBar syncProgressbar;
    private ImageView addContactBtn, addNumberBtn;
    private LinearLayout contactSearchListViewWrap;
    private ListView contactSearchListView;
    private RelativeLayout createNewSmsFormWrap;
    private FlexboxLayout addedMemberFlexboxLayout;
    private FrameLayout contactContainer;

    // 첨부파일
    private HorizontalScrollView attachFileLayoutWrap;
    private LinearLayout attachFileLinearLayout;
    private LinearLayout addActionTypeWrap;
    private RelativeLayout add_photo_menu, add_camera_menu;
    private ImageButton chat_attach_send_btn;

    /**
     * Recipients chosen in the compose form, keyed by the cleaned number so the same number cannot
     * be added twice; keyAt(0) gives the recipient of a single room.
     */
    private SimpleArrayMap<String, ContactsInfo> mCheckMemberList = new SimpleArrayMap<>();

    /**
     * Last keyword submitted in the search bar; it is handed to the result adapter and to
     * chatManager when jumping to a hit.
     */
    private String searchTxt;
    /**
     * Recipient cap read from FunctionMenu in onCreate; it limits both the compose form and each
     * multi-room send.
     */
    private int max_send_sms_cnt;

    //    Broadcast Receiver
    private final BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without bound message rows there is nothing to refresh, so events that arrive before
            // the list is populated are dropped.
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
            int percent;
            boolean finish;
            String fileName = intent.getStringExtra("fileName");
            String keyMsgType = intent.getStringExtra("uploadMsgType");
            String destRoomStr = intent.getStringExtra("roomKey");
            percent = intent.getIntExtra("percent", 0);
            // "finish" defaults to true when the extra is absent, so an event carrying no flags is
            // treated as a completed download.
            finish = intent.getBooleanExtra("finish", true);
            // A broadcast with no room key is handled as belonging to this room; only a non-null
            // key for a different room is ignored.
            if (destRoomStr != null && !destRoomStr.equalsIgnoreCase(roomKey)) {
                LogHelper.d(TAG, "Other room download... so return " + destRoomStr);
                return;
            }
            // launchDownloadDialog builds the dialog only when none is showing, so repeated events
            // only update its percentage.
            launchDownloadDialog();
            LogHelper.d(TAG, "download info = " + destRoomStr + " " + keyMsgType + " " + percent + " " + finish + " " + fileName);
            updateDownloadPercent(percent);
            // On completion each visible row is rebound by passing its existing child view back to
            // the adapter, so it shows the downloaded file without a full refresh that would move
            // the scroll. Child index is position minus first visible, e.g. positions 10 to 14 map
            // to children 0 to 4.
            if (percent == 100 || finish) {
                int start = messagesListView.getFirstVisiblePosition();
                int end = messagesListView.getLastVisiblePosition();
                for (int i = start; i <= end; i++) {
                    View view = messagesListView.getChildAt(i - start);
                    messagesListView.getAdapter().getView(i, view, messagesListView);
                    hideDownloadDialog();
                }
            }
        }
    };

    /**
     * Listens for "local_br_msg_room_delete"; PARAM1 carries the deleted room's key, and the
     * screen closes only when that key matches its own room.
     */
    private BroadcastReceiver mRoomDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String destRoomStr = intent.getStringExtra("PARAM1");
            if (roomKey != null && roomKey.equalsIgnoreCase(destRoomStr)) {
                LogHelper.d(TAG, "mRoomDeleted = " + destRoomStr);
                finish();
            }
        }
    };

    /**
     * Shared by the new-message banner and the go-to-end button. If chatManager already holds the
     * newest messages, it just scrolls. Otherwise it reloads the latest messages from Firebase,
     * and the progress bar stays visible until notifyGetInitFirstMessage or another callback hides
     * it. Both buttons are hidden either way.
     */
    View.OnClickListener belowNotiAndToEndBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                LogHelper.d(TAG, "now Scrolling..");
                return;
            }
            if (chatManager.isNoMoreDownMsg()) {
                scrollDown();
            } else {
                LogHelper.d(TAG, "belowNotiRect setOnClickListener get chat message 100");
                syncProgressbar.setVisibility(View.VISIBLE);
                chatManager.getFirstMsgFromFirebase(roomKey);
            }
            belowNotiRect.setVisibility(View.GONE);
            toEndChatMsgBtn.setVisibility(View.GONE);
        }
    };

    /**
     * Both receivers are registered in onCreate and removed in onDestroy, so they stay active
     * while the activity is paused.
     */
    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mRoomDeleted,
                new IntentFilter("local_br_msg_room_delete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgressReceiver,
                new IntentFilter("chat.progress_update"));

    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRoomDeleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgressReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");
        // Back presses go through onBackPressedCallback, which closes open panels before it leaves
        // the room.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // util init
        setDisplayWidthForImage();

        isSMSWithAdmin = false;
        // Read once; a later change to the setting is not seen until the activity is recreated.
        max_send_sms_cnt = FunctionMenu.getMaxSmsSendCnt(this);

        setContentView(R.layout.activity_sms2);

        registerReceiver();
        firebaseChatManager = FirebaseChatManager.getInstance(this);
        // chatManager is built before getIntentValue and setContent, but the UI interface is
        // attached only after the views exist, because its callbacks touch them.
        chatManager = new SMSChatManager(this);
        smsDN = SharedPreferenceManager.getMySmsDN(this);
        // setup data & UI
        getIntentValue();
        setContent();
        chatManager.setChatUIInterface(this);

        // Compose mode shows the recipient form with an empty chip area; otherwise the existing
        // room starts loading its messages.
        if (needCreateRoom) {
            createNewSmsFormWrap.setVisibility(View.VISIBLE);
            addedMemberFlexboxLayout.setVisibility(View.GONE);
            initCreateRoom();
        } else {
            createNewSmsFormWrap.setVisibility(View.GONE);
            initExistedRoom();
        }
        // The member adapter is shown only for display; reSortChatMenuListAndShow replaces its
        // data each time the drawer opens.
        menuMemberListAdapter = new ChatActivityMenuMemberListAdapter(this, chatMenuMemberInfoArrayList);
        menuMemberListAdapter.setMode(ChatActivityMenuMemberListAdapter.CHAT_MODE.SMS);
        menuMemberListAdapter.setEnable(false);  // UI 표시만 되고 클릭 이벤트 안됨
        nowChatMemberList.setAdapter(menuMemberListAdapter);

        // "contact_selected" carries contact idx values. The full contact list is fetched
        // asynchronously, and the contacts whose idx is in the set become recipients; the set
        // gives constant-time lookups per contact.
        if (getIntent().hasExtra("contact_selected")) {
            ArrayList<String> mcidArray = getIntent().getStringArrayListExtra("contact_selected");
            final HashSet<String> checkIdxSet = new HashSet<>(mcidArray.size());
            for (String idx : mcidArray) {
                checkIdxSet.add(idx);
            }
            ManageAllContactInfo.getInstance(this).getAllContactList(this, false, new ManageAllContactInfo.ContactListRequestInterface() {
                @Override
                public void notifyContactList(ArrayList<ContactsInfo> mContactArrayList) {
                    ArrayList<ContactsInfo> selectDummyContact = new ArrayList<>();
                    for (ContactsInfo info : mContactArrayList) {
                        if (checkIdxSet.contains(info.idx)) {
                            selectDummyContact.add(info);
                        }
                    }
                    if (selectDummyContact.size() > 0)
                        selectDoneContactList(selectDummyContact);
                }
            }, "SmsActivity CONTACT_SELECT_RESULT");

        }
        // "send_sms_req" carries raw phone numbers; each is wrapped in a minimal ContactsInfo with
        // its name looked up, and the list then goes through the same recipient checks as picked
        // contacts.
        if (getIntent().hasExtra("send_sms_req")) {
            ArrayList<String> smsReceivers = getIntent().getStringArrayListExtra("send_sms_req");
            ContactsInfo info;
            ArrayList<ContactsInfo> infoArrayList = new ArrayList<>();
            for (String toNum : smsReceivers) {
                String userName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(toNum);
                info = new ContactsInfo();
                info.primary_number = toNum;
                info.username = userName;
                infoArrayList.add(info);
            }
            selectDoneContactList(infoArrayList);
        }
        // Shared images or text are applied only in compose mode, after any preset recipients have
        // been added.
        if (needCreateRoom) {
            checkShareAction();
        }
        // The input bar is hidden for a room with the admin account and whenever SMS parsing is
        // supported; showInputLayout(false) always hides it.
        if (isSMSWithAdmin) {
            showInputLayout(false);
        }
        if (MainMenu2.isSupportParseSms(this)) {
            showInputLayout(false);
        }
    }

    /**
     * The input bar appears only when showing is requested and SMS parsing is not supported; every
     * other combination hides it. It returns early if called before setContent has bound the view.
     */
    private void showInputLayout(boolean show) {
        if (chatInputWrap == null) return;
        boolean isSuppriedOn = !MainMenu2.isSupportParseSms(this);
        if (isSuppriedOn && show) {
            chatInputWrap.setVisibility(View.VISIBLE);
        } else {
            chatInputWrap.setVisibility(View.GONE);
        }
    }

    /**
     * An image share is cut to its first three URIs, with a toast about the limit, before the
     * images are decoded; a text share fills the message box. Any other share type is only logged.
     */
    private void checkShareAction() {
        if (getIntent().hasExtra("shareType")) {
            String shareType = getIntent().getStringExtra("shareType");
            LogHelper.d(TAG, "checkShareAction type = " + shareType);
            if (shareType.equals("image") && getIntent().hasExtra("shareImages")) {
                ArrayList<Uri> arrUri = getIntent().getParcelableArrayListExtra("shareImages");
                if (arrUri.size() > 3) {
                    ArrayList<Uri> mArrUri = new ArrayList<>();
                    for (int idx = 0; idx < 3; idx++) {
                        mArrUri.add(arrUri.get(idx));
                    }
                    addImageAsync(mArrUri);
                    Toast.makeText(this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                } else {
                    addImageAsync(arrUri);
                }
            } else if (shareType.equals("text") && getIntent().hasExtra("shareText")) {
                String text = getIntent().getStringExtra("shareText");
                editChatInput.setText(text);
            } else {
                LogHelper.e(TAG, "checkShareAction - abnormal action");
            }
        }
    }

    /**
     * 채팅방 실제 멤버 목록 표시
     */
    private void reSortChatMenuListAndShow() {
        // Builds the drawer's member list. For a single room this is the user's own entry followed
        // by the other party. For a multi room it is the other members sorted by
        // ChatMenuMemberInfo's natural order, with the user's own entry inserted at index 0. The
        // user's name comes from the organisation directory and falls back to the SMS number;
        // names that cannot be resolved show the unknown-user string.
        LogHelper.e(TAG, "reSortChatMenuListAndShow");
        chatMenuMemberInfoArrayList = new ArrayList<>();

        ManageAllContactInfo contactInfo = ManageAllContactInfo.getInstance(this);
        String myId = DBManager.getInstance(this).selectUserInfo().user_id;
        OrgUserInfo info = contactInfo.getOrgUserInfoById(myId);
        String myName;
        String userName;
        if (info != null && info.username != null) {
            myName = info.username;
        } else {
            myName = smsDN;
        }

        if (roomType.equalsIgnoreCase("single")) {
            ChatMenuMemberInfo myInfo = new ChatMenuMemberInfo(smsDN, myName, "");
            chatMenuMemberInfoArrayList.add(myInfo);
            if (isSMSWithAdmin) {
                userName = getString(R.string.app_name);
            } else {
                userName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(singleOppUserID);
            }
            if (userName == null) {
                userName = getString(R.string.call_user_unknown);
            }
            ChatMenuMemberInfo oppInfo = new ChatMenuMemberInfo(singleOppUserID, userName, "");
            chatMenuMemberInfoArrayList.add(oppInfo);
        } else {
            if (chatMembers == null) {
                LogHelper.e(TAG, "Error reSortChatMenuListAndShow chatMembers is null");
                // Without members the adapter is left unchanged and the drawer shows its previous
                // contents.
                return;
            }
            for (ChattingMemberInfo memberInfo : chatMembers) {
                if (smsDN.equalsIgnoreCase(memberInfo.userid)) {
//                    chatMenuMemberInfoArrayList 에서 내정보는 뺀다.
                    continue;
                }
                userName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(memberInfo.userid);
                if (userName == null) {
                    userName = getString(R.string.call_user_unknown);
                }
                ChatMenuMemberInfo menuInfo = new ChatMenuMemberInfo(memberInfo.userid, userName, "");
                chatMenuMemberInfoArrayList.add(menuInfo);
            }
            LogHelper.e(TAG, "reSortChatMenuListAndShow");
            Collections.sort(chatMenuMemberInfoArrayList);
            ChatMenuMemberInfo myInfo = new ChatMenuMemberInfo(smsDN, myName, "");
            chatMenuMemberInfoArrayList.add(0, myInfo);
        }
        menuMemberListAdapter.setData(chatMenuMemberInfoArrayList);
        nowChatMemberList.invalidateViews();
        // setSelection failures are ignored because positioning the drawer is not required.
        try {
            nowChatMemberList.setSelection(0);
        } catch (Exception e) {
        }
    }

    /**
     * Before jumping to a search hit, stopGetDownMessage is set so the scroll listener does not
     * start a newer-page load while the list is repositioned; notifyGetUpDownMsg clears it.
     */
    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            if (searchResultListAdapter != null) {
                LogHelper.d(TAG, "searchListViewClickListener " + position);
                stopGetDownMessage = true;
                drawer_layout.closeDrawer(right_drawerLayout);
                ChatSearchInfo info = searchResultListAdapter.getItem(position);
                getMessageBySearchKey(info.message_id);
            }
        }
    };

    /**
     * After confirmation it calls the single or multi exit routine for the room, blocks the UI
     * thread for 100 ms, and then closes the screen.
     */
    View.OnClickListener exitRoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(SmsActivity.this, R.style.AlertDialogeTheme)
                    .setTitle(R.string.sms_room_exit_title)
                    .setMessage(R.string.sms_room_exit_msg)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (roomType.equalsIgnoreCase("single")) {
                                firebaseChatManager.execExitSingleSmsRoom(roomKey);
                            } else {
                                firebaseChatManager.execExitMultipleSmsRoom(roomKey);
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();

        }
    };

    /**
     * Opens the right drawer on the member list; the keyboard is hidden first and the search
     * results panel is swapped out.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideChatInputWindow(editChatInput);
            searchResultLayout.setVisibility(View.GONE);
            chatMemberLayout.setVisibility(View.VISIBLE);
            reSortChatMenuListAndShow();
            drawer_layout.openDrawer(right_drawerLayout);
        }
    };

    /**
     * One handler for three controls: the search button opens the search bar, the arrow closes it,
     * and the result button reopens the results drawer.
     */
    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.searchBtn) {
                showSearchInputLayout(true);
            } else if (id == R.id.searchExitArrowBtn) {
                showSearchInputLayout(false);
            } else if (id == R.id.searchOpenBtn) {
                openSearchResultSlideMenu();
            }
        }
    };

    /**
     * The drawer is locked closed except while it is open, so it can only be opened through the
     * menu or search controls; unlocking it when open lets the user swipe it shut.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View view, float v) {
        }

        @Override
        public void onDrawerOpened(View view) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, right_drawerLayout);
        }

        @Override
        public void onDrawerClosed(View view) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);

        }

        @Override
        public void onDrawerStateChanged(int i) {

        }
    };

    /**
     * The contact button opens the contact picker fragment. The number button adds the typed
     * number after stripping extra characters, and that number then goes through the same checks
     * as a picked contact.
     */
    View.OnClickListener addContactBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.addContactBtn) {
                hideChatInputWindow(inputNumberEdit);
                showSelectContactFragment();
            } else if (view.getId() == R.id.addNumberBtn) {
                String addedNums = inputNumberEdit.getText().toString();
                LogHelper.d(TAG, "addNumberBtn = " + addedNums);
                makeNewSmsInfo(CommUtil.removeExtraStringInPhoneNumber(addedNums));
                inputNumberEdit.setText("");
            }
        }
    };

    /**
     * Back presses close things in order: the attach menu, the drawer, the search bar; only when
     * none is open does it reset the unread count and leave.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            } else if (drawer_layout.isDrawerOpen(right_drawerLayout)) {
                drawer_layout.closeDrawer(right_drawerLayout);
            } else if (searcInputWrap.getVisibility() == View.VISIBLE) {
                showSearchInputLayout(false);
            } else {
                // 채팅방을 나갈 때 메시지 카운트를 초기화 한다.
                initUnreadCnt();
                finish();
            }
        }
    };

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

    /**
     * The interface is attached again here because onPause clears it. Marking the room as entered
     * and cancelling its pushed notifications stops alerts for a conversation that is on screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume");
        chatManager.setChatUIInterface(this);
        initUnreadCnt();
        MessageNoticeService.enterSmsRoom(this, roomKey);
        MessageNoticeService.pushSmsNotiyCancel(this, roomKey);
    }

    /**
     * Detaching the interface stops chatManager callbacks from reaching a paused screen; the
     * entered-room marker is replaced with the literal "onPause".
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.e(TAG, "onPause");
        chatManager.setChatUIInterface(null);
        MessageNoticeService.enterSmsRoom(this, "onPause");
    }

    /**
     * Both orientations recompute the image width limit from the new window size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDisplayWidthForImage();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setDisplayWidthForImage();
        }
    }

    /**
     * The chat image resolution limit is half the current window width, e.g. 540 for a window 1080
     * pixels wide.
     */
    private void setDisplayWidthForImage() {
        Point displaySize = CommUtil.getCurrentWindowMetricsSize(this);
        ChatUtils.setDisplayMaxResolution(displaySize.x / 2);
    }

    /**
     * With roomType "unknown" the adapter is attached without a room key, so the list starts empty
     * until a room is created.
     */
    private void initCreateRoom() {
        LogHelper.e(TAG, "create room enter..");
        if (roomType.equalsIgnoreCase("unknown")) {
            LogHelper.d(TAG, "initCreateRoom ROOM_TYPE_UNKNOWN");
            createNewSmsFormWrap.setVisibility(View.VISIBLE);
            chatManager.setUIAdapter(messagesListView);
        }
    }

    /**
     * The progress bar stays visible until notifyGetInitFirstMessage arrives. If the room info is
     * not cached it returns early, with the progress bar still showing and no scroll listener
     * attached. Loading starts from the local DB and continues in the callback.
     */
    private void initExistedRoom() {
        LogHelper.e(TAG, "existed room enter..");

        syncProgressbar.setVisibility(View.VISIBLE);
        thisChatRoom = firebaseChatManager.sms_getChatRoomInfo(roomKey);
        if (thisChatRoom == null) {
            LogHelper.e(TAG, "thisChatRoom is null " + roomKey);
            return;
        }
        chatMembers = thisChatRoom.getMembers();
        LogHelper.e(TAG, "chatMembers cnt = " + chatMembers.size());
        if (roomType.equalsIgnoreCase("single")) {
            getSingleOppUserID();
            setOppChatUserName();
        } else {
            setOppChatMultiUserName();
        }
        messagesListView.setOnScrollListener(onScrollListener);
        chatManager.setRoomKey(roomKey);
        chatManager.getFirstMessageFromDB(roomKey);
    }

    /**
     * Runs after the DB load: the adapter is attached, the list scrolls to the newest message, and
     * live listening starts; a first message deferred by the compose flow is sent last.
     */
    @Override
    public void notifyGetInitFirstMessage() {
        LogHelper.e(TAG, "notifyGetInitFirstMessage ok");
        syncProgressbar.setVisibility(View.GONE);

        chatManager.setUIAdapter(messagesListView);
        scrollDown();
        // 채팅방에 대한 변화를 모니터링 한다..
        chatManager.setMessagesListen(roomKey);

        if (isSendFirstmsg) {
            sendFirstMsg();
            isSendFirstmsg = false;
        }
    }

    /**
     * Sends text typed in compose mode once an existing single room has loaded; an empty text with
     * no attachments is dropped.
     */
    private void sendFirstMsg() {
        String msg = editChatInput.getText().toString();
        if (msg.length() == 0 && attachFileCnt() == 0) {
            LogHelper.d(TAG, "sendFirstMsg msg size 0 return");
            return;
        }

        LogHelper.d(TAG, "sendFirstMsg = " + msg);
        if (roomType == "single") {
            sendSingleMessage(msg);
        }
        editChatInput.setText("");
    }

    /**
     * Keeps the reader's place after older messages are prepended by selecting the position
     * chatManager reports.
     */
    @Override
    public void notifyGetUpperMessage(final int last_position_in_list) {
        syncProgressbar.setVisibility(View.GONE);
        scrollDown(last_position_in_list);
    }

    @Override
    public void notifyMultiChatMemberExit(int position) {
        // 상대방이 채팅방을 나간 경우
        LogHelper.d(TAG, "notifyMultiChatMemberExit = " + position);
    }

    /**
     * The code is formatted into the error string for that code, and unknown codes use a generic
     * one. For 403 a non-empty server reason replaces the text, e.g. 403 with "blocked" shows
     * "blocked", while 402 shows sms_send_error_402 formatted with "402".
     */
    @Override
    public void notifyMessageSendFail(int errorCode, String reason) {
        String alertTitle = getString(R.string.common_confirm);
        String alertDes = "";
        LogHelper.d(TAG, "notifyMessageSendFail = " + errorCode);
        boolean showInputReason = false;
        if (errorCode == 501) {
            alertDes = getString(R.string.sms_send_error_501);
        } else if (errorCode == 403) {
            showInputReason = true;
            alertDes = getString(R.string.sms_send_error_403);
        } else if (errorCode == 402) {
            alertDes = getString(R.string.sms_send_error_402);
        } else if (errorCode == 401) {
            alertDes = getString(R.string.sms_send_error_401);
        } else {
            alertDes = getString(R.string.sms_send_error_unknown);
        }
        if (showInputReason) {
            if (reason == null || reason.isEmpty())
                alertDes = String.format(alertDes, String.valueOf(errorCode));
            else
                alertDes = reason;
        } else {
            alertDes = String.format(alertDes, String.valueOf(errorCode));
        }
        String finalAlertDes = alertDes;
        new AlertDialog.Builder(SmsActivity.this, R.style.AlertDialogeTheme)
                .setTitle(alertTitle)
                .setMessage(finalAlertDes)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * An empty or null result shows a toast and hides the result button. Otherwise the count goes
     * into the description, a new adapter is built with the keyword, and the drawer opens on the
     * results.
     */
    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> search_array_list) {
        if (search_array_list == null || search_array_list.size() == 0) {
            LogHelper.d(TAG, "notifySearchChatMsg no search result");
            Toast.makeText(this, R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
            searchOpenBtn.setVisibility(View.GONE);
            return;
        }
        int cnt = search_array_list.size();
        LogHelper.d(TAG, "notifySearchChatMsg " + cnt);
        String search_result_desc = String.format(getString(R.string.chat_search_result_desc), cnt);
        searchResultDesc.setText(search_result_desc);
        searchOpenBtn.setVisibility(View.VISIBLE);
        this.mSearchResultArrayList = search_array_list;
        searchResultListAdapter = new ChatSearchResultListAdapter(this, searchTxt, mSearchResultArrayList);
        searchResultListView.setAdapter(searchResultListAdapter);
        openSearchResultSlideMenu();
    }

    /**
     * Called after a search jump. The hit is selected with up to three rows above it so it does
     * not sit on the top edge: position 10 selects 7, 3 selects 1, and 1 or 0 selects itself. The
     * 100 ms delay lets the new rows lay out first.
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
                    if (msgKeyPosition - 3 > 0) {
                        messagesListView.setSelection(msgKeyPosition - 3);
                    } else if (msgKeyPosition - 2 > 0) {
                        messagesListView.setSelection(msgKeyPosition - 2);
                    } else if (msgKeyPosition - 1 > 0) {
                        messagesListView.setSelection(msgKeyPosition - 1);
                    } else {
                        messagesListView.setSelection(msgKeyPosition);
                    }
                } catch (Exception e) {
                }
                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * After newer messages are appended, the list goes back to the row recorded when loading
     * started plus two, e.g. 40 becomes 42; this also clears the guard against repeated down-page
     * loads.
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
                } catch (Exception e) {
                }
                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * Shows the results panel in place of the member list and opens the drawer, hiding the search
     * keyboard first.
     */
    private void openSearchResultSlideMenu() {
        hideChatInputWindow(searchInputEdit);
        chatMemberLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);
        drawer_layout.openDrawer(right_drawerLayout);
    }

    /**
     * Selects the last row; an empty list gives -1, and any exception from that is ignored.
     */
    private void scrollDown() {
        try {
            messagesListView.setSelection(messagesListView.getCount() - 1);
        } catch (Exception e) {
        }
    }

    /**
     * Selects the given row and ignores out-of-range failures.
     */
    private void scrollDown(int i) {
        try {
            messagesListView.setSelection(i);
        } catch (Exception e) {
        }
    }

    /**
     * Every member whose id differs from smsDN overwrites singleOppUserID, so with several such
     * members the last one wins; a matching "admin" id turns on admin mode.
     */
    private void getSingleOppUserID() {
        if (chatMembers == null) {
            LogHelper.e(TAG, "getSingleOppUser chatMembers is null");
            return;
        }
        for (ChattingMemberInfo memberInfo : chatMembers) {
            if (!memberInfo.userid.equalsIgnoreCase(smsDN)) {
                singleOppUserID = memberInfo.userid;
                if ("admin".equalsIgnoreCase(singleOppUserID)) {
                    isSMSWithAdmin = true;
                }
            }
        }
        LogHelper.e(TAG, "getSingleOppUserID = " + singleOppUserID);
    }

    /**
     * Title for a new multi room: the group label, a space and the count, with the span running
     * from the last space to the end so the count shows in yellow. For "label 4" the span covers "
     * 4".
     */
    private void setNewOppMultiChatUserName(int cnt) {
        String oppUserName = "";
        String preStr = getString(R.string.sms_group_send);
        oppUserName = preStr + " " + cnt;
        int last_space_pos = oppUserName.lastIndexOf(" ");
        // 색상 부여를 한다.
        Spannable spannable = new SpannableString(oppUserName);
        spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), last_space_pos, oppUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chat_back_text.setText(spannable);
    }

    /**
     * Any missing extra leaves roomKey or roomType null and needCreateRoom false.
     */
    private void getIntentValue() {
        Intent parent = getIntent();
        roomKey = parent.getStringExtra("roomKey");
        LogHelper.d(TAG, "roomKey = " + roomKey);
        roomType = parent.getStringExtra("roomType");
        LogHelper.d(TAG, "roomType = " + roomType);
        needCreateRoom = parent.getBooleanExtra("isRoomCreated", false);
        LogHelper.d(TAG, "needCreateRoom = " + needCreateRoom);
        chatMembers = parent.getParcelableArrayListExtra("chatmembers");
        if (chatMembers == null) {
            LogHelper.e(TAG, "getParcelable chatMembers is null");
        } else {
            for (ChattingMemberInfo memberInfo : chatMembers) {
                LogHelper.e(TAG, "getParcelable chatMembers  = " + memberInfo.userid);
            }
        }
    }

    /**
     * Binds every view and listener; it must run before any code that touches these fields, and
     * the drawer starts locked closed.
     */
    private void setContent() {
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        right_drawerLayout = (RelativeLayout) findViewById(R.id.right_drawerLayout);
        belowNotiRect = (RelativeLayout) findViewById(R.id.belowNotiRect);
        belowNotiRect.setOnClickListener(belowNotiAndToEndBtnClickListener);
        notiyText = (TextView) findViewById(R.id.notiyText);
        toEndChatMsgBtn = (RelativeLayout) findViewById(R.id.toEndChatMsgBtn);
        toEndChatMsgBtn.setOnClickListener(belowNotiAndToEndBtnClickListener);

        chat_menu_wrap = (RelativeLayout) findViewById(R.id.chat_menu_wrap);
        chatMenu = (RelativeLayout) findViewById(R.id.chatMenu);
        chatMenu.setOnClickListener(menuClickListener);
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener);

        nowChatMemberList = findViewById(R.id.nowChatMemberList);
        chatMemberLayout = findViewById(R.id.chatMemberLayout);

        exit_chat_room = (ImageButton) findViewById(R.id.exit_chat_room);
        exit_chat_room.setOnClickListener(exitRoomClickListener);

        notiyText = (TextView) findViewById(R.id.notiyText);

        messagesListView = (ListView) findViewById(R.id.messagesListView);
        chatInputWrap = (RelativeLayout) findViewById(R.id.chatInputWrap);
        editChatInput = (EditText) findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(sendMsgWatcher);
        // Focusing the message box hides the contact suggestions and the attach menu so they do
        // not cover the input.
        editChatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    showAttachLayout(false);
                }
            }
        });
        chat_msg_send_btn = (Button) findViewById(R.id.chat_msg_send_btn);
        chat_msg_send_btn.setOnClickListener(sendMsgBtnOnClick);
        // The send button starts disabled; the text watcher and attachment changes enable it.
        chat_msg_send_btn.setEnabled(false);

        chat_back_text_wrap = (LinearLayout) findViewById(R.id.chat_back_text_wrap);
        chat_back_text_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initUnreadCnt();
                finish();
            }
        });
        chat_back_text = (TextView) findViewById(R.id.chat_back_text);
        syncProgressbar = (ProgressBar) findViewById(R.id.syncProgressbar);

        createNewSmsFormWrap = (RelativeLayout) findViewById(R.id.createNewSmsFormWrap);
        addedMemberFlexboxLayout = (FlexboxLayout) findViewById(R.id.addedMemberFlexboxLayout);
        inputNumberEdit = (CustomEditText) findViewById(R.id.inputNumberEdit);
        addContactBtn = (ImageView) findViewById(R.id.addContactBtn);
        addNumberBtn = (ImageView) findViewById(R.id.addNumberBtn);
        contactSearchListViewWrap = (LinearLayout) findViewById(R.id.contactSearchListViewWrap);
        contactSearchListView = (ListView) findViewById(R.id.contactSearchListView);
        // Picking a suggestion adds its primary number as a recipient, clears the field and hides
        // the list.
        contactSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                McidInfo info = ((ContactSearchListAdapter) contactSearchListView.getAdapter()).getItem(i);
                if (info != null) {
                    String addedNums = info.primary_number;
                    makeNewSmsInfo(addedNums);
                    inputNumberEdit.setText("");
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }
        });
        // inputNumberEdit 에 전화번호 포맷을 자동으로 부여한다.
        inputNumberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // While text is present, the number button replaces the contact button and suggestions are
        // searched on every change; clearing the field swaps the buttons back and hides the
        // suggestions.
        inputNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence searchNum, int i, int i1, int i2) {
                if (searchNum.length() > 0) {
                    addContactBtn.setVisibility(View.INVISIBLE);
                    addNumberBtn.setVisibility(View.VISIBLE);
                    findPhoneNumberInfo(searchNum.toString());
                } else {
                    addContactBtn.setVisibility(View.VISIBLE);
                    addNumberBtn.setVisibility(View.INVISIBLE);
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // In the number field, the first back press only closes open suggestions; returning true
        // consumes the press.
        inputNumberEdit.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                if (contactSearchListViewWrap.getVisibility() == View.VISIBLE) {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });

        addContactBtn.setOnClickListener(addContactBtnClick);
        addNumberBtn.setOnClickListener(addContactBtnClick);
        contactContainer = (FrameLayout) findViewById(R.id.contactContainer);
        mMaxHeightScrollView = (MaxHeightScrollView) findViewById(R.id.addedMemberScrollLayout);

        searchBtn = (RelativeLayout) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(searchMenuClickListener);
        searcInputWrap = (RelativeLayout) findViewById(R.id.searcInputWrap);
        searchExitArrowBtn = (RelativeLayout) findViewById(R.id.searchExitArrowBtn);
        searchExitArrowBtn.setOnClickListener(searchMenuClickListener);
        searchOpenBtn = (ImageButton) findViewById(R.id.searchOpenBtn);
        searchOpenBtn.setOnClickListener(searchMenuClickListener);
        searchInputEdit = (CustomEditText) findViewById(R.id.searchInputEdit);
        // The search key needs messages in the room and a non-blank keyword. The search covers the
        // room from its creation time, and results come back through notifySearchChatMsg. Any
        // exception is logged and the action is left to the system.
        searchInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        if (messagesListView.getAdapter().getCount() == 0) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(SmsActivity.this, R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        String searchKeyWord = searchInputEdit.getText().toString().trim();
                        if (searchKeyWord.length() == 0) return true;
                        searchTxt = searchKeyWord;
                        LogHelper.d(TAG, "searchTxt = " + searchTxt);
                        hideChatInputWindow(searchInputEdit);
                        long roomCreateTime = firebaseChatManager.sms_getRoomCreateTime(roomKey);
                        firebaseChatManager.execGetSmsChatWord(roomKey, roomCreateTime, searchTxt);
                        return true;
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error onEditorAction " + e.getMessage());
                        return false;
                    }
                }
                return false;
            }
        });
        searchResultLayout = (RelativeLayout) findViewById(R.id.searchResultLayout);
        searchResultListView = (ListView) findViewById(R.id.searchResultList);
        searchResultListView.setOnItemClickListener(searchListViewClickListener);
        searchResultDesc = (TextView) findViewById(R.id.searchResultDesc);
        // 첨부파일 layout
        attachFileLayoutWrap = (HorizontalScrollView) findViewById(R.id.attachFileLayout);
        attachFileLinearLayout = (LinearLayout) findViewById(R.id.attachFileLinearLayout);
        addActionTypeWrap = (LinearLayout) findViewById(R.id.addActionTypeWrap);

        add_photo_menu = (RelativeLayout) findViewById(R.id.add_photo_menu);
        add_photo_menu.setOnClickListener(attachBtnClick);
        add_camera_menu = (RelativeLayout) findViewById(R.id.add_camera_menu);
        add_camera_menu.setOnClickListener(attachBtnClick);
        chat_attach_send_btn = (ImageButton) findViewById(R.id.chat_attach_send_btn);
        // The attach button appears only where MMS is enabled.
        if (FunctionMenu.isSupportMMS(this)) {
            chat_attach_send_btn.setVisibility(View.VISIBLE);
        } else {
            chat_attach_send_btn.setVisibility(View.GONE);
        }
        chat_attach_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickChatAttachSendBtn();
            }
        });
    }

    /**
     * Toggles the photo and camera menu, hiding the keyboard first.
     */
    private void clickChatAttachSendBtn() {
        hideChatInputWindow(editChatInput);
        if (addActionTypeWrap.getVisibility() != View.VISIBLE) {
            showAttachLayout(true);
        } else {
            showAttachLayout(false);
        }
    }

    /**
     * Camera capture is refused once three tiles exist. From Android Q only the camera permission
     * is requested; older versions also request external storage write. The gallery asks for the
     * remaining slots, e.g. one tile leaves 2.
     */
    View.OnClickListener attachBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.add_camera_menu) {
                int attachCnt = attachFileCnt();
                // 첨부파일은 최대 3개까지
                if (3 == attachCnt) {
                    Toast.makeText(SmsActivity.this, R.string.sms_can_not_more_attach_file, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CommUtil.permissionCheck(SmsActivity.this, new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                        }
                    }, getString(R.string.login_fail_by_permission3), android.Manifest.permission.CAMERA);
                } else {
                    CommUtil.permissionCheck(SmsActivity.this, new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA, WRITE_EXTERNAL_STORAGE");
                        }
                    }, getString(R.string.login_fail_by_permission3), android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else if (id == R.id.add_photo_menu) {
                int attachCnt = attachFileCnt();
                selectImageFiles(3 - attachCnt);
            }
        }
    };

    // 남은 개수만큼 이미지를 여러 개 선택할 수 있다.
    private void selectImageFiles(int multipick) {
        // CustomGalleryActivity receives the number of images it may return and the JPG type
        // filter.
        Intent intent = new Intent(this, CustomGalleryActivity.class);
        intent.putExtra("selectPhotoCnt", multipick);
        intent.putExtra("all", CustomGalleryActivity.TYPE_IMAGE.JPG);
        launcher_select_image.launch(intent);
    }

    /**
     * The picked URIs come back as a serializable list under "all_uri"; cancelled picks are
     * ignored and the attach menu is closed.
     */
    ActivityResultLauncher<Intent> launcher_select_image = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }
            Intent data = result.getData();
            showAttachLayout(false);
            if (null != data) {
                ArrayList<Uri> uriArrayList = (ArrayList<Uri>) data.getSerializableExtra("all_uri");
                addImageAsync(uriArrayList);
            }
        }
    });

    private void requestTakePhoto() {
        LogHelper.d(TAG, "requestTakePhoto");
        // A null URI means the temp file could not be prepared, so the camera is not opened.
        Uri outputFileUri = SmsUtil.makeTempFileURI(SmsActivity.this, TMP_PHOTO);
        if (outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return;
        }

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //permission을 일시적으로 부여함.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }

        try {
            // When no camera app can handle the intent the launch fails, and a toast reports that
            // the camera is not supported.
            launcher_take_picture.launch(intent);
        } catch (final Exception e) {
            Toast.makeText(SmsActivity.this, R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the photo is read back from the same temp file name and goes through the normal
     * resize and size checks.
     */
    ActivityResultLauncher<Intent> launcher_take_picture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }
            showAttachLayout(false);
            ArrayList<Uri> arrayList = new ArrayList<>();
            Uri outputFileUri = SmsUtil.getTempFileURI(SmsActivity.this, TMP_PHOTO);
            if (outputFileUri != null) {
                arrayList.add(outputFileUri);
                addImageAsync(arrayList);
            }
        }
    });

    /**
     * Allowed capture lengths in seconds, in ascending order; the lookup below walks them from the
     * end.
     */
    private static final int[] sVideoDuration = new int[]{0, 5, 10, 15, 20, 30, 40, 50, 60, 90, 120};

    /**
     * Estimates how many seconds of low-quality video fit in the given bytes: bits divided by the
     * combined audio and video bit rate, rounded down to a table entry. For 1,000,000 bytes at
     * 200,000 bps this gives 40 seconds, and 35 seconds would round down to 30. It returns 0 when
     * no profile exists.
     */
    public int getVideoCaptureDurationLimit(long bytesAvailable) {
        CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        if (camcorder == null) {
            return 0;
        }
        int approxAvBitRate = camcorder.audioBitRate + camcorder.videoBitRate;
        long videoDuration = bytesAvailable * 8 / approxAvBitRate;
        for (int i = sVideoDuration.length - 1; i >= 0; i--) {
            int duration = sVideoDuration[i];
            if (videoDuration >= duration) {
                return duration;
            }
        }
        return 0;
    }

    /**
     * Created on first use so every attachment batch shares one dialog.
     */
    AsyncDialog getAsyncDialog() {
        if (mAsyncDialog == null) {
            mAsyncDialog = new AsyncDialog(this);
        }
        return mAsyncDialog;
    }

    private void addVideoAsync(final Uri uri, final boolean append) {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
            }
        }, null, R.string.sms_adding_attachments_title);
    }

    /**
     * Runs under the AsyncDialog worker. Each URI is decoded and resized to fit 1280 by 1280 and
     * MMSUtil.MAX_MESSAGE_SIZE minus 5000 bytes, then posted to the UI through showMMSAttachFile.
     * A parse failure stops the rest of the batch, while broken data, size overflow or an
     * exception only skips that image.
     */
    private void addImageAsync(final ArrayList<Uri> uriArrayList) {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
                if (uriArrayList == null) return;
                // Read once on the worker thread. showMMSAttachFile adds to the list later on the
                // UI thread, so images from this batch are counted in addedSize instead.
                final int startSize = getCurretnAttachSize();
                int addedSize = 0;
                for (Uri uri : uriArrayList) {
                    WorkingMessage workingMessage = new WorkingMessage();
                    UriImage uriImage = new UriImage(SmsActivity.this, uri);
                    if (!uriImage.getImageParsingOk()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.d(TAG, "getImageParsingOk failed..");
                                Toast.makeText(SmsActivity.this, R.string.sms_cant_attach_image, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Returning here drops every remaining URI in the batch, not only the one
                        // that failed.
                        return;
                    }
                    int h = uriImage.getHeight();
                    int w = uriImage.getWidth();
                    try {
                        byte[] imgBytes = uriImage.getResizedImageData(uriImage.getWidth(), uriImage.getHeight(), 1280, 1280, MMSUtil.MAX_MESSAGE_SIZE - 5000);
                        if (imgBytes == null || imgBytes.length <= 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.e(TAG, "error get Image data");
                                    Toast.makeText(SmsActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                                }
                            });
                            continue;
                        } else {
                            // Type 1 marks an image attachment.
                            workingMessage.mAttachmentType = 1;
                        }
                        workingMessage.imageBytes = imgBytes;
                        // The source name becomes the tile tag and the key used to find, view and
                        // delete the attachment.
                        workingMessage.mOriginFileName = uriImage.getSrc();
                        workingMessage.mUri = uriImage.getUri();

                        // The running total of every attachment already shown, plus the images
                        // accepted earlier in this batch, decides whether this
                        // image still fits under MMSUtil.MAX_MMS_SIZE. The comparison is strict,
                        // so a total exactly at the limit is rejected.
                        int curSize = startSize + addedSize;
                        if (curSize + workingMessage.imageBytes.length < MMSUtil.MAX_MMS_SIZE) {
                            addedSize += workingMessage.imageBytes.length;
                            showMMSAttachFile(workingMessage);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.d(TAG, "MMS max size reached..");
                                    Toast.makeText(SmsActivity.this, R.string.sms_max_mms_size_exceed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error addImageAsync = " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.e(TAG, "error get Image data");
                                Toast.makeText(SmsActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }, null, R.string.sms_adding_attachments_title);
    }

    /**
     * Byte total of accepted attachments, counted from the resized data and not the source files.
     */
    private int getCurretnAttachSize() {
        int cnt = 0;
        for (WorkingMessage message : mMMSAttachMap) {
            cnt += message.imageBytes.length;
        }
        LogHelper.d(TAG, "getCurretnAttachSize = " + cnt);
        return cnt;
    }

    /**
     * Builds the tile on the UI thread with a thumbnail scaled to the mms_thumb_size resource.
     * Tapping it opens the full image and its delete button removes it, both matched by source
     * name, so of two attachments with the same name the first one matches. The list and the
     * layout gain an entry together so attachFileCnt and the list stay the same length, then the
     * send button and message type are refreshed.
     */
    private void showMMSAttachFile(final WorkingMessage workingMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View attachLayoutView = View.inflate(SmsActivity.this, R.layout.layout_attachment_view, null);
                attachLayoutView.setTag(workingMessage.mOriginFileName);
                attachLayoutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String strTag = (String) view.getTag();
                        LogHelper.d(TAG, "image click = " + strTag);
                        for (int idx = 0; idx < mMMSAttachMap.size(); idx++) {
                            WorkingMessage image = mMMSAttachMap.get(idx);
                            if (strTag.equalsIgnoreCase(image.mOriginFileName)) {
                                AvatarViewActivity.viewAvatarImage(SmsActivity.this, image.mUri);
                                break;
                            }
                        }
                    }
                });
                ImageView ginueImage = (ImageView) attachLayoutView.findViewById(R.id.attachFileImageView);
                ImageView deleteBtn = (ImageView) attachLayoutView.findViewById(R.id.attachDeleteBtn);
                Bitmap bmp = BitmapFactory.decodeByteArray(workingMessage.imageBytes, 0, workingMessage.imageBytes.length);
                int imgMaxSize = getResources().getInteger(R.integer.mms_thumb_size);
                ginueImage.setImageBitmap(CommUtil.resizeBitmapImageForUI(bmp, imgMaxSize));
                LogHelper.d(TAG, "bmp.getWidth()" + bmp.getWidth());
                LogHelper.d(TAG, "bmp.getHeight()" + bmp.getHeight());
                deleteBtn.setTag(workingMessage.mOriginFileName);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String strTag = (String) view.getTag();
                        LogHelper.d(TAG, "image delete click = " + strTag);
                        removeAttachFileView(strTag);
                    }
                });
                mMMSAttachMap.add(workingMessage);
                attachFileLinearLayout.addView(attachLayoutView);
                attachFileLayoutWrap.setVisibility(View.VISIBLE);
                updateSendBtn();
                checkSmsOrMms();
            }
        });
    }

    /**
     * Counts the text in EUC-KR bytes. Up to 90 bytes with no attachment is SMS (0); longer text
     * with no attachment is long message type 1; any attachment makes it type 3. The label says
     * MMS for both 1 and 3, e.g. 120 bytes without images shows "120 byte/MMS". A change of type
     * vibrates once. If encoding fails the count stays 0.
     */
    private void checkSmsOrMms() {
        int charCount = 0;
        try {
            charCount = editChatInput.getText().toString().getBytes("euc-kr").length;
        } catch (Exception e) {
        }
        int oldType = isInputMsgType;
        String msgTypeStr = "MMS";
        LogHelper.e(TAG, "oldType " + oldType);
        if (charCount <= 90) {
            if (mMMSAttachMap.size() > 0) {
                isInputMsgType = 3;
            } else {
                isInputMsgType = 0;
                msgTypeStr = "SMS";
            }
        } else {
            if (mMMSAttachMap.size() > 0) {
                isInputMsgType = 3;
            } else {
                isInputMsgType = 1;
            }
        }
        ((TextView) findViewById(R.id.inputMsgCntInfo)).setText(String.format("%d byte/%s", charCount, msgTypeStr));
        if (oldType != isInputMsgType) {
            CommUtil.vibrateOnce(this);
        }
    }

    /**
     * Removes the first tile whose tag matches and its list entry. When the last tile is gone, the
     * strip is hidden, the list is cleared and the send button and message type are refreshed.
     */
    private void removeAttachFileView(String strTag) {
        int removePos = -1;
        for (int idx = 0; idx < attachFileCnt(); idx++) {
            View attachLayoutView = attachFileLinearLayout.getChildAt(idx);
            if (attachLayoutView.getTag() != null) {
                String getTag = (String) attachLayoutView.getTag();
                if (strTag.equalsIgnoreCase(getTag)) {
                    removePos = idx;
                    attachFileLinearLayout.removeViewAt(removePos);
                    removeAttachInfoInArrayList(strTag);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }

        }
        if (attachFileCnt() == 0) {
            attachFileLayoutWrap.setVisibility(View.GONE);
            mMMSAttachMap.clear();

            updateSendBtn();
            checkSmsOrMms();
        }
    }

    /**
     * Removes only the first entry with a matching name, mirroring the tile removal.
     */
    private void removeAttachInfoInArrayList(String fileName) {
        for (int idx = 0; idx < mMMSAttachMap.size(); idx++) {
            String mImageName = mMMSAttachMap.get(idx).mOriginFileName;
            if (fileName.equalsIgnoreCase(mImageName)) {
                mMMSAttachMap.remove(idx);
                break;
            }
        }
    }

    /**
     * Shows progress until notifyGetUpDownMsg arrives with the position of the hit.
     */
    private void getMessageBySearchKey(String message_id) {
        LogHelper.d(TAG, "getMessageBySearchKey " + message_id);
        syncProgressbar.setVisibility(View.VISIBLE);
        chatManager.getMessageBySearchKey(message_id, searchTxt);
    }


    /**
     * chat input window 를 keyboard로 부터 가린다.
     *
     * @param editText EditText
     */
    private void hideChatInputWindow(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // Clearing focus also stops the focus listener from reopening panels tied to this field.
        editText.clearFocus();
    }

    /**
     * keyboard를 보여 준다.
     *
     * @param editText EditText
     */
    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT lets the system decline if the keyboard was not requested by the user.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opening hides the menu bar and input bar and focuses the search field with the keyboard.
     * Closing restores the menu bar, shows the input bar unless admin mode or SMS parsing prevents
     * it, hides the result button and leaves chatManager's search mode. Both paths clear the
     * keyword and results.
     */
    private void showSearchInputLayout(boolean bOn) {
        if (bOn) {
            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            showInputLayout(false);
            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);
        } else {
            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            if (!isSMSWithAdmin)
                showInputLayout(true);
            searchOpenBtn.setVisibility(View.GONE);
            chatManager.clearSearchMode();
        }
        searchInputEdit.setText("");
        mSearchResultArrayList = null;
    }

    private void showSelectContactFragment() {
        LogHelper.d(TAG, "showSelectContactFragment");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Argument 4 is passed to ContactFragment as it stands.
        Fragment contact = ContactFragment.newInstance(4);
        ft.replace(R.id.contactContainer, contact, "contactSelect");

        ft.commit();
        // Executing at once attaches the fragment before the container becomes visible.
        fm.executePendingTransactions();

        contactContainer.setVisibility(View.VISIBLE);
    }

    public void hideSelectContactFragment() {
        LogHelper.d(TAG, "hideSelectContactFragment");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment contact = fm.findFragmentById(R.id.contactContainer);
        // Acts only when the container is visible and holds a ContactFragment.
        if (contact != null && ContactFragment.class.isInstance(contact) && contactContainer.getVisibility() == View.VISIBLE) {
            ft.remove(contact);
            contactContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adds contacts in order and stops at the first one refused for hitting the recipient cap;
     * entries refused for other reasons are skipped and the loop continues. The chip area then
     * scrolls to its end.
     */
    public void selectDoneContactList(ArrayList<ContactsInfo> selectContactList) {
        for (ContactsInfo contactsInfo : selectContactList) {
            if (addChatMemberInAddedGroup(contactsInfo) == -1) {
                // 최고 발송 회수 초과 일때
                break;
            }
        }
        scrollDownSmsAddMember();
        hideSelectContactFragment();
    }

    /**
     * Hiding checks visibility first, so it has no effect when the menu is already closed.
     */
    private void showAttachLayout(boolean bOn) {
        if (bOn) {
            addActionTypeWrap.setVisibility(View.VISIBLE);
        } else {
            if(addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            }
        }
    }


    /*
     * message가 space & enter 로만 되어 있으면 true를 return
     * message가 그외의 글자가 있으면 false
     */
    private boolean isAllEmptyToken(String msg) {
        // Splits on spaces and newlines only, so "  \n " has no tokens and returns true, while a
        // tab-only text counts as content.
        StringTokenizer token = new StringTokenizer(msg, " \n");
        int emptyTokenCnt = 0;
        while (token.hasMoreElements()) {
            String getToken = (String) token.nextElement();
            emptyTokenCnt++;
        }
        if (emptyTokenCnt == 0) {
            return true;
        }
        return false;
    }

    /**
     * In compose mode, recipients and content are checked first. One recipient gives a single room
     * whose key is derived from the number: an existing room is loaded and the send deferred,
     * while a new room is created and the message sent at once. Several recipients create a multi
     * room, and its first message is sent in notifyCreatedNewRoom. In an open room the message
     * goes to the single or multi sender, the list scrolls down and the box is cleared.
     */
    View.OnClickListener sendMsgBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String msg = editChatInput.getText().toString();
            if (needCreateRoom) {
                if (mCheckMemberList.size() == 0) {
                    Toast.makeText(SmsActivity.this, R.string.sms_enter_recipients, Toast.LENGTH_LONG).show();
                    inputNumberEdit.requestFocus();
                    return;
                }
                if (msg.isEmpty() && attachFileCnt() == 0) {
                    Toast.makeText(SmsActivity.this, R.string.sms_enter_message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (mCheckMemberList.size() == 1) {
                    // With one recipient, keyAt(0) is the only key in the map.
                    ChattingMemberInfo oppInfo = new ChattingMemberInfo(mCheckMemberList.keyAt(0), 0L, "", "");
                    roomKey = firebaseChatManager.makeSmsSingleRoomKey(oppInfo);
                    chatManager.setRoomKey(roomKey);
                    roomType = "single";
                    singleOppUserID = oppInfo.userid;
                    needCreateRoom = false;

                    // 채팅방에 입장하는 것을 알려야 노티가 안온다.
                    MessageNoticeService.enterSmsRoom(SmsActivity.this, roomKey);
                    // Whether the room already exists decides between loading its history and
                    // creating it.
                    if (firebaseChatManager.checkExistedSmsRoom(roomKey)) {
                        // 기존에 방이 만들어져 있으면..
                        LogHelper.d(TAG, "existed single room = " + roomKey);

                        thisChatRoom = firebaseChatManager.sms_getChatRoomInfo(roomKey);
                        isSendFirstmsg = true;
                        initExistedRoom();
                    } else {
                        LogHelper.d(TAG, "Create new single room = " + roomKey);
                        firebaseChatManager.execCreateSingleSmsRoom(roomKey, oppInfo.userid);
                        sendSingleMessage(msg);

                        setOppChatUserName();
                        editChatInput.setText("");
                    }
                } else if (mCheckMemberList.size() > 1) {
                    chatMembers = new ArrayList<>();
                    for (int idx = 0; idx < mCheckMemberList.size(); idx++) {
                        ChattingMemberInfo oppInfo = new ChattingMemberInfo();
                        oppInfo.userid = mCheckMemberList.keyAt(idx);
                        chatMembers.add(oppInfo);
                    }
                    // The count includes the user, so three recipients show 4.
                    setNewOppMultiChatUserName(mCheckMemberList.size() + 1);
                    firebaseChatManager.execCreateMultiSmsRoom(chatMembers);
                }
                createNewSmsFormWrap.setVisibility(View.GONE);
                contactSearchListViewWrap.setVisibility(View.GONE);
            } else {
                // A member list with one entry or none is refused; a null list is not checked
                // here.
                if (chatMembers != null && chatMembers.size() <= 1) {
                    Toast.makeText(SmsActivity.this,R.string.chat_no_chat_member, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (roomKey == null) {
                    Toast.makeText(SmsActivity.this, "No RoomKey", Toast.LENGTH_SHORT).show();
                    return;
                }
                LogHelper.e(TAG, "send msg = " + msg);
                if (!msg.isEmpty() || attachFileCnt() > 0) {
                    if (roomType.equalsIgnoreCase("single")) {
                        sendSingleMessage(msg);
                    } else {
                        sendMultipleMessage(msg);
                    }
                }
                // 채팅 목록을 아래로 scroll
                scrollDown();
                editChatInput.setText("");
            }
        }
    };

    /**
     * Counts retries of the wait for room info; it is used only in log output and sets no limit.
     */
    private int checkCnt = 0;

    /*
     * room 정보가 획득될때 까지 잠시 기다린다.
     */
    private void roomCreatedButWaitRoomInfo(String room_key) {
        syncProgressbar.setVisibility(View.VISIBLE);
        chat_msg_send_btn.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyCreatedNewRoom(true, room_key);
                checkCnt++;
            }
        }, 200);
    }

    /**
     * For a single room it waits until the room has a creation time, then starts listening from
     * that time unless a listener already exists. For a multi room it adopts the new key, marks it
     * entered, and waits until the room info exists with type "multiple" and at least one member,
     * then listens from 0 and sends the typed text. A failure shows a toast.
     */
    @Override
    public void notifyCreatedNewRoom(boolean success, String room_key) {
        if (success) {
            if (roomType.equalsIgnoreCase("single")) {
                // room 생성 시간이 아직 없으면 room 정보를 기다린다.
                long createTime = firebaseChatManager.sms_getRoomCreateTime(roomKey);
                // A creation time of 0 means the room data has not arrived yet.
                if (createTime == 0) {
                    LogHelper.d(TAG, "not yet created single sms chat..  so wait = " + checkCnt);
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }
                syncProgressbar.setVisibility(View.GONE);
                LogHelper.e(TAG, "notifyCreatedNewRoom Single chat room create success " + roomKey);
                if (!chatManager.hasMessageRef()) {
                    chatManager.setFirstChatListen(roomKey, createTime);
                }
                needCreateRoom = false;
            } else {
                LogHelper.e(TAG, "Multi chat room create success " + room_key);
                chatManager.setRoomKey(room_key);
                roomKey = room_key;
                roomType = "multiple";
                needCreateRoom = false;
                MessageNoticeService.enterSmsRoom(this, room_key);
                thisChatRoom = firebaseChatManager.sms_getChatRoomInfo(roomKey);
                if (thisChatRoom == null) {
                    LogHelper.d(TAG, "not yet multi sms chat room created. wait a room value");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                } else if (!"multiple".equals(thisChatRoom.getRoom_type())) {
                    LogHelper.d(TAG, "multi chat room created. but not yet room multi room type");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                } else if (thisChatRoom.getMemberCnt() == 0) {
                    LogHelper.d(TAG, "multi chat room created. but not yet member");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }
                syncProgressbar.setVisibility(View.GONE);
                // Listening starts from time 0 so the first message sent just after this is
                // included.
                chatManager.setFirstChatListen(roomKey, 0L);
                sendMultipleMessage(editChatInput.getText().toString());
                editChatInput.setText("");
            }
        } else {
            Toast.makeText(SmsActivity.this, R.string.chat_fail_create_room, Toast.LENGTH_SHORT).show();
        }

    }

    private void sendSingleMessage(String msg) {
        // An empty text returns early only when there are no attachments, so a single-room
        // message with attachments but no text is still sent.
        if (msg.isEmpty() && attachFileCnt() == 0) return;
        // With attachments, the text travels with the uploads and is sent only after every file is
        // on the server.
        if (attachFileCnt() > 0) {
            uploadAttachFile(msg);
        } else
            firebaseChatManager.sendSmsSingleMessage(roomKey, msg, "text", singleOppUserID);
    }

    /**
     * The recipient cap is checked before sending; past it only the alert is shown and nothing is
     * sent.
     */
    private void sendMultipleMessage(String msg) {
        if (!checkSmsMaxSendCnt()) {
            LogHelper.e(TAG, "sendMultipleMessage - max send cnt");
            return;
        }
        if (attachFileCnt() > 0) {
            uploadAttachFile(msg);
        } else
            firebaseChatManager.sendSmsMultipleMessage(roomKey, msg, "text", chatMembers);
    }

    /**
     * The pending map is cleared and then one upload started per attachment, with the list index
     * feeding the destination file name.
     */
    private void uploadAttachFile(final String msg) {
        syncProgressbar.setVisibility(View.VISIBLE);
        uploadCheckMap.clear();
        for (int idx = 0; idx < mMMSAttachMap.size(); idx++) {
            uploadMMSAttachFile(mMMSAttachMap.get(idx), msg, idx);
        }
    }

    // 썸네일을 먼저 업로드하고, 원본 이미지를 업로드한 뒤 모두 완료되면 MMS를 전송한다.
    private void uploadMMSAttachFile(final WorkingMessage workingMessage, final String msg, int pos) {
        LogHelper.d(TAG, "uploadMMSAttachFile");
        String os_uri = workingMessage.mOriginFileName;
        final String newFileName = ChatUtils.makeDestFileName(this, os_uri, pos);
        Bitmap.CompressFormat comperssFormat = Bitmap.CompressFormat.JPEG;

        // A 210-pixel JPEG thumbnail at quality 100 is uploaded under a "thumb_" prefix; its
        // response is not waited on, and only the full-size uploads are tracked before sending.
        int thumbSize = 210;
        RequestParams params = new RequestParams();
        ByteArrayOutputStream thumbOut = new ByteArrayOutputStream();
        String uploadNumberFileName = "thumb_" + newFileName;
        Bitmap bmp = BitmapFactory.decodeByteArray(workingMessage.imageBytes, 0, workingMessage.imageBytes.length);
        bmp = CommUtil.resizeBitmapImageFn(bmp, thumbSize);
        bmp.compress(comperssFormat, 100, thumbOut);
        params.put("uploadFile", new ByteArrayInputStream(thumbOut.toByteArray()), uploadNumberFileName);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        params.put("uploadFolder", "mms/");

        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

        ByteArrayInputStream fis = new ByteArrayInputStream(workingMessage.imageBytes);
        LogHelper.d(TAG, "uploadAttachFile byte = " + workingMessage.imageBytes.length);

        // The destination name is stored on the attachment so the MMS sent later can refer to the
        // uploaded file.
        workingMessage.mNewDesFileName = newFileName;
        // Recorded before the request starts so the success handler can remove it by the name the
        // server returns.
        uploadCheckMap.put(newFileName, newFileName);


        params = new RequestParams();
        params.put("uploadFile", fis, newFileName);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        params.put("uploadFolder", "mms/");
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The reply must be JSON whose "file_name" equals the submitted name, or the entry
                // stays pending. When the last entry clears, the MMS is sent with every attachment
                // and mmsSendSuccess resets the strip. A parse error only hides the progress bar.
                String res = new String(bytes);
                LogHelper.e(TAG, "uploadAttachFile onSuccess response " + res);

                try {
                    JSONObject jsonObject = new JSONObject(res);
                    if (jsonObject.has("file_name")) {
                        String getFileName = (String) jsonObject.get("file_name");
                        uploadCheckMap.remove(getFileName);
                        if (uploadCheckMap.size() == 0) {
                            LogHelper.d(TAG, "All attach file uploaded...");
                            if (roomType.equalsIgnoreCase("single")) {
                                firebaseChatManager.sendMmsSingleMessage(roomKey, msg, "mms", singleOppUserID, mMMSAttachMap);
                            } else {
                                firebaseChatManager.sendMmsMultipleMessage(roomKey, msg, "mms", chatMembers, mMMSAttachMap);
                            }
                            mmsSendSuccess();
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error uploadAttachFile = " + e.getMessage());
                    syncProgressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The HTTP status is passed as the error code, so, for example, 401 shows the
                // matching message and unlisted codes show the generic one.
                LogHelper.e(TAG, "onFailure uploadAttachFile");
                // The attachments stay in place for another try, with the typed text put back.
                syncProgressbar.setVisibility(View.GONE);
                if (editChatInput.getText().length() == 0) {
                    editChatInput.setText(msg);
                }
                notifyMessageSendFail(i, null);
            }
        });
    }

    /**
     * Resets the attachment state after a send; the caller has already cleared the text, so the
     * send button is disabled.
     */
    private void mmsSendSuccess() {
        syncProgressbar.setVisibility(View.GONE);
        chat_msg_send_btn.setEnabled(false);
        mMMSAttachMap.clear();
        attachFileLinearLayout.removeAllViews();
        attachFileLayoutWrap.setVisibility(View.GONE);
    }

    /**
     * The attachment count is the number of tiles in the layout, not the list size.
     */
    private int attachFileCnt() {
        return attachFileLinearLayout.getChildCount();
    }

    /**
     * Any text, whitespace included, or any tile enables sending here; the text watcher applies
     * the whitespace-only rule.
     */
    private void updateSendBtn() {
        boolean enableSend = true;
        int msgSize = editChatInput.getText().toString().length();
        int attachCnt = attachFileCnt();
        if (msgSize > 0 || attachCnt > 0) {
            enableSend = true;
        } else {
            enableSend = false;
        }

        if (enableSend) {
            chat_msg_send_btn.setEnabled(true);
        } else {
            chat_msg_send_btn.setEnabled(false);
        }
    }

    /**
     * Title for a single room: the contact name over the formatted number, or just the number when
     * the name is unknown, prefixed with the bracketed representative number when the room has
     * one, e.g. "[rep] name" then a newline and the number. Admin rooms show the app name instead.
     */
    private void setOppChatUserName() {
        if (isSMSWithAdmin) {
            chat_back_text.setText(R.string.app_name);
            return;
        }
        String repNumber = "";
        if (thisChatRoom != null) {
            repNumber = thisChatRoom.getRepNumber();
        }
        String userName = "";
        String signUserNumber = "";
        String oppUserName = "";
        signUserNumber = singleOppUserID;
        signUserNumber = CommUtil.changePhoneNumberFormat(signUserNumber);
        userName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(singleOppUserID);
        if (userName != null && !userName.isEmpty()) {
            if (repNumber.isEmpty()) {
                oppUserName = userName + "\n" + signUserNumber;
            } else {
                oppUserName = "[" + CommUtil.changePhoneNumberFormat(repNumber) + "] " + userName + "\n" + signUserNumber;
            }
            chat_back_text.setText(oppUserName);
        } else {
            if (repNumber.isEmpty()) {
                oppUserName = signUserNumber;
            } else {
                oppUserName = "[" + CommUtil.changePhoneNumberFormat(repNumber) + "] " + signUserNumber;
            }
            chat_back_text.setText(oppUserName);
        }
    }

    /**
     * Same yellow count styling as for a new multi room, but the count comes from the room's
     * member count, so thisChatRoom must already be loaded.
     */
    private void setOppChatMultiUserName() {
        String oppUserName = "";
        String preStr = getString(R.string.sms_group_send);
        oppUserName = preStr + " " + thisChatRoom.getMemberCnt();
        int last_space_pos = oppUserName.lastIndexOf(" ");
        // 색상 부여를 한다.
        Spannable spannable = new SpannableString(oppUserName);
        spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), last_space_pos, oppUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chat_back_text.setText(spannable);
    }

    // SMSChatUIInterface implementation
    @Override
    public void updateChatUIList(ChatUtils.UpdateAction type, Object msg) {
        if (type == ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD) {
            if (msg instanceof ChatMessagesInfo) {
                ChatMessagesInfo info = (ChatMessagesInfo) msg;
                if (!lastItemView) {
                    showReceiveChatPopup(info);
                } else {
                    scrollDown();
                }
                LogHelper.d(TAG, "updateChatUIList");
                thisChatRoom = firebaseChatManager.sms_getChatRoomInfo(roomKey);
            }
        } else if (type == ChatUtils.UpdateAction.CHAT_ACTION_ADD_ALL_CHILD) {
        } else if (type == ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT) {
            LogHelper.e(TAG, "Single chat opp user exited...");
        } else if (type == ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP) {
            if (msg instanceof ChatMessagesInfo) {
                ChatMessagesInfo info = (ChatMessagesInfo) msg;
                showReceiveChatPopup(info);
            }
        }
    }

    /**
     * The banner holds only the latest message text; a second message replaces the first.
     */
    private void showReceiveChatPopup(ChatMessagesInfo messagesInfo) {
        if (belowNotiRect.getVisibility() == View.GONE) {
            notiyText.setText(messagesInfo.getMessage());
            belowNotiRect.setVisibility(View.VISIBLE);
        } else if (belowNotiRect.getVisibility() == View.VISIBLE) {
            // 팝업에 보여지는 메시지의 내용만 업데이트를 한다.
            notiyText.setText(messagesInfo.getMessage());
        }
    }

    /**
     * Guards against repeated newer-page requests while one is loading; it is set when a load
     * starts or a search jump begins and cleared by the two load callbacks.
     */
    private boolean stopGetDownMessage = false;

    /**
     * Bottom detection: first visible plus visible count equals total, e.g. 20 + 10 = 30 of 30
     * with no newer page means the reader is at the end. At the end both banner and button hide;
     * elsewhere only one of them shows. Reaching row 0 asks for older messages, and reaching the
     * bottom asks once for newer ones.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView absListView, int first_visible_child_index, int visible_child_index, int totalChildNum) {
            int last_visible_item_position_in_list = first_visible_child_index + visible_child_index;
            lastItemView = (last_visible_item_position_in_list == totalChildNum) && chatManager.isNoMoreDownMsg();
            if (lastItemView) {
                if (belowNotiRect.getVisibility() == View.VISIBLE) {
                    belowNotiRect.setVisibility(View.GONE);
                }
                if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.GONE);
                }
            } else {
                if (belowNotiRect.getVisibility() == View.VISIBLE) {
                    if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.GONE);
                    }
                } else {
                    if (toEndChatMsgBtn.getVisibility() != View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (first_visible_child_index == 0) {
                if (chatManager.getUpperMessage(roomKey)) {
                    // getUpperMessage returning true means a load started, so progress is shown
                    // until notifyGetUpperMessage.
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            } else if (last_visible_item_position_in_list == totalChildNum) {
                // 아래 메시지를 불러오는 중에 다시 scroll 이 발생해서 반복 요청되는 것을 막는다.
                if (stopGetDownMessage) {
                    LogHelper.d(TAG, ">>>>> onScroll Down... now stopGetDownMessage true");
                    return;
                }
                if (chatManager.getDownMessage(roomKey)) {
                    stopGetDownMessage = true;
                    // The current first row is saved so notifyGetDownMessage can restore the view
                    // near it.
                    mFirstVisibleItem = first_visible_child_index;
                    syncProgressbar.setVisibility(View.VISIBLE);

                }
            }

        }
    };

    /**
     * Resets the room's unread counter in Firebase; skipped when no room key exists yet.
     */
    private void initUnreadCnt() {
        if (roomKey == null) return;
        if (roomKey.isEmpty()) return;
        firebaseChatManager.initConfirmSmsMsgCnt(roomKey);
    }

    // chat message 전송 부분
    TextWatcher sendMsgWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0) {
                updateSendBtn();
            } else if (isAllEmptyToken(String.valueOf(s))) {
                if (attachFileCnt() == 0) {
                    chat_msg_send_btn.setEnabled(false);
                }
            } else {
                chat_msg_send_btn.setEnabled(true);
            }
            checkSmsOrMms();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Created once per download with a 0 to 100 horizontal bar that cannot be cancelled.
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

    @Override
    public void noitifyChangedTitle(String title) {

    }

    /**
     * Closes chatManager's listeners and removes both receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatManager.onClosed();
        unregisterReceiver();
        LogHelper.d(TAG, "onDestroy");
    }

    // 새로운 SMS 메시지 발송 시 멤버 추가 기능
    private void makeNewSmsInfo(String addedNums) {
        LogHelper.d(TAG, "makeNewSmsInfo " + addedNums);
        ContactsInfo tmpAdd = new ContactsInfo();

        ContactsNumInfo numInfo = new ContactsNumInfo();
        numInfo.nums = addedNums;
        numInfo.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        tmpAdd.number_mobile.add(numInfo);

        tmpAdd.primary_number = addedNums;
        tmpAdd.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        tmpAdd.username = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(addedNums);
        addChatMemberInAddedGroup(tmpAdd);
        scrollDownSmsAddMember();
    }

    /**
     * Blocks a multi send when the member count is above the cap, e.g. 101 members with a cap of
     * 100 shows the alert and returns false.
     */
    private boolean checkSmsMaxSendCnt() {
        if (max_send_sms_cnt < chatMembers.size()) {
            showAlertMsgForSmsMaxSendCnt();
            return false;
        }
        return true;
    }

    private void showAlertMsgForSmsMaxSendCnt() {
        LogHelper.d(TAG, "showAlertMsgForSmsMaxSendCnt = " + max_send_sms_cnt);
        String toastMessage = String.format(getString(R.string.sms_max_send_msg), max_send_sms_cnt);
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 1 when a chip is added, 0 when skipped and -1 when the cap is reached. Numbers are
     * cleaned first, then refused if blank, duplicate, under three characters, equal to the user's
     * own number, or containing * or #. Chips show the name, or the formatted number when no name
     * is known.
     */
    private int addChatMemberInAddedGroup(ContactsInfo contactsInfo) {
        String sendNumber = ContactUtil.findRepresentNumber(contactsInfo);
        if (sendNumber == null || sendNumber.isEmpty()) {
            LogHelper.d(TAG, "sendNumber error");
            return 0;
        }
        sendNumber = CommUtil.removeExtraStringInPhoneNumber(sendNumber);
        if (mCheckMemberList.containsKey(sendNumber)) {
            LogHelper.d(TAG, "Alread existed number " + sendNumber);
            return 0;
        }
        if (sendNumber.length() < 3) {
            LogHelper.d(TAG, "sendNumber size error = " + sendNumber.length());
            return 0;
        }
        if (sendNumber.equalsIgnoreCase(smsDN)) {
            LogHelper.d(TAG, "sendNumber is my smsDN.. so return");
            return 0;
        }

        if (sendNumber.contains("*") || sendNumber.contains("#")) {
            LogHelper.d(TAG, "sendNumber include * and #,  so return");
            return 0;
        }

        // Checked after the other rules, so only a valid new number can hit the cap, e.g. a fifth
        // entry with a cap of 5 and five chips already returns -1.
        if (max_send_sms_cnt <= mCheckMemberList.size()) {
            showAlertMsgForSmsMaxSendCnt();
            return -1;
        }

        View addedView = View.inflate(this, R.layout.layout_sms_added_number, null);
        TextView addedNumberTxt = (TextView) addedView.findViewById(R.id.addedNumber);
        String sendName = contactsInfo.username;
        if (sendName == null || sendName.isEmpty()) {
            addedNumberTxt.setText(CommUtil.changePhoneNumberFormat(sendNumber));
        } else {
            addedNumberTxt.setText(sendName);
        }

        ImageView addedNumberCancel = (ImageView) addedView.findViewById(R.id.addedNumberCancel);
        // The cleaned number tags the cancel icon so removal finds both the chip and the map
        // entry.
        addedNumberCancel.setTag(sendNumber);
        addedNumberCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChatMemberInAddedGroup((String) v.getTag());
            }
        });
        mCheckMemberList.put(sendNumber, contactsInfo);
        addedMemberFlexboxLayout.addView(addedView);
        addedMemberFlexboxLayout.setVisibility(View.VISIBLE);
        return 1;
    }

    /**
     * Removes the first chip whose cancel tag matches and its map entry; the chip area hides once
     * empty.
     */
    private void removeChatMemberInAddedGroup(String number) {
        int childCnt = addedMemberFlexboxLayout.getChildCount();
        for (int i = 0; i < childCnt; i++) {
            View view = addedMemberFlexboxLayout.getChildAt(i);
            ImageView addedNumberCancel = (ImageView) view.findViewById(R.id.addedNumberCancel);
            if (addedNumberCancel.getTag() != null) {
                String getTag = (String) addedNumberCancel.getTag();
                if (number.equalsIgnoreCase(getTag)) {
                    addedMemberFlexboxLayout.removeViewAt(i);
                    mCheckMemberList.remove((String) addedNumberCancel.getTag());
                    LogHelper.d(TAG, "remove number " + number);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }
        if (addedMemberFlexboxLayout.getChildCount() == 0) {
            addedMemberFlexboxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posting waits for the new chip to be laid out so the scroll reaches the true bottom.
     */
    private void scrollDownSmsAddMember() {
        mMaxHeightScrollView.post(new Runnable() {
            @Override
            public void run() {
                mMaxHeightScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

    }

    /**
     * No search runs for fewer than two digits or for exactly "01" or "010"; "0101" does search.
     * Results are dropped if the field was cleared meanwhile, otherwise they are shown with the
     * typed digits.
     */
    private void findPhoneNumberInfo(String searchNum) {
        searchNum = CommUtil.removeExtraStringInPhoneNumber(searchNum);
        if (searchNum.length() < 2) {
            contactSearchListViewWrap.setVisibility(View.GONE);
            return;
        } else if ("01".equalsIgnoreCase(searchNum) || "010".equalsIgnoreCase(searchNum)) {
            contactSearchListViewWrap.setVisibility(View.GONE);
            return;
        }
        ManageAllContactInfo allContactInfo = ManageAllContactInfo.getInstance(this);
        ArrayList<McidInfo> searchResult = allContactInfo.getMcidList(this, CommUtil.removeExtraStringInPhoneNumber(searchNum));
        if (searchResult == null || searchResult.size() == 0) {
            contactSearchListViewWrap.setVisibility(View.GONE);
            return;
        }
        // 입력창이 이미 비워졌으면 결과를 보여주지 않는다.
        if (inputNumberEdit.length() == 0) {
            contactSearchListViewWrap.setVisibility(View.GONE);
            return;
        }
        ContactSearchListAdapter adapter = new ContactSearchListAdapter(this, searchResult, searchNum);
        contactSearchListView.setAdapter(adapter);
        contactSearchListViewWrap.setVisibility(View.VISIBLE);
    }

}
