/*
 * Runs the chat screen for one consultation room, whose service type is either "mo" (outgoing text
 * messages sent from a representative number) or a messenger type such as "kakao" or "facebook".
 * It either opens an existing room or, for "mo" only, first shows a recipient form and creates the
 * room on the first send. onCreate builds the views, registers a ConsultTalkRoomManager callback
 * and then enters or creates the room. Messages reach the RecyclerView adapter through that
 * callback on the UI thread. Sends go through the manager, and pending attachments are uploaded
 * first. A CRM or address-book lookup, chosen by member type, fills the customer lists that decide
 * which context-menu items appear.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.MaxHeightScrollView;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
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
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.AsyncDialog;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FileDownloadHelper;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

public class ConsultTalkActivity extends BaseAppCompatActivity {
    private static final String TAG = ConsultTalkActivity.class.getSimpleName();

    /**
     * Intent extra keys. startConsultTalkUI writes all three. onCreate reads ROOM_INFO and
     * NEED_CREATE_MO_ROOM, and showNewMoSmsRecipientInputLayout reads MO_RECIPIENT when it
     * pre-fills recipients.
     */
    public static final String ROOM_INFO = "roomInfo";
    public static final String NEED_CREATE_MO_ROOM = "needCreateRoom";
    public static final String MO_RECIPIENT = "mo_recipiet";

    /**
     * Context-menu ids are stored as the menu item order, not the item id, because
     * onCreateContextMenu passes the clicked view's id as the item id. onContextItemSelected
     * switches on getOrder(), and the picker callbacks compare selectedContextMenu with the same
     * values written as literals 0, 1 and 2.
     */
    private static final int CONTEXT_MENU_CUSTOMER_INFO = 0;
    private static final int CONTEXT_MENU_COUNSEL_HISTORY = 1;
    private static final int CONTEXT_MENU_MEMO_HISTORY = 2;
    private static final int CONTEXT_MENU_BACKUP = 3;
    private static final int CONTEXT_MENU_SEND_CALL = 4;

    private ConsultTalkRoomManager consultTalkRoomManager;
    /**
     * Set to "mo" whenever a new room must be created, otherwise copied from the room info. Most
     * branches compare it with "mo", "kakao" or "facebook", so it must be set before setContent
     * runs.
     */
    private String g_service_type = null;
    private RoomListInfo g_roomInfo = null;
    private boolean g_needCreateRoom = false;
    /**
     * Guards processCreateMOSMS against a second room-creation request while one is in flight.
     * notifyMOSMSRoomCreated and notifyErrorHandler both clear it.
     */
    private boolean g_requestProcess = false;
    /**
     * Set after a new MO room is created, so the text typed before creation is sent once the
     * room's first messages arrive in notifyGetFirstConsultTalkMsg.
     */
    private boolean g_delaySendMsg = false;
    /**
     * Kept current by the RecyclerView scroll listener. notifyAddNewMsg reads it to choose between
     * scrolling to an incoming message and showing the popup bar.
     */
    private boolean g_isShowingLastMsg = true;
    /**
     * The last submitted search word. The search adapter and chatAdapter.showSearchText use it to
     * highlight matches, and showSearchInputLayout clears it.
     */
    private String g_before_search_txt = null;
    /**
     * Key of a search result not yet loaded into the adapter. While it is set, notifyMoreMsg keeps
     * paging older messages and retries the jump.
     */
    private String g_go_searchMsgKey = null;
    /**
     * Recipient numbers after normalisation, kept in step with the chip views in
     * addedMemberFlexboxLayout. A number is added to both in addMoSmsRecepientNumber and removed
     * from both in removeMoSmsRecepientNumber.
     */
    private Set<String> g_recipient_set = new HashSet<>();
    private UserInfo userInfo;

    /**
     * Chosen CRM customer, picked from g_crmUserInfoList either automatically when there is one
     * match or through the picker dialog when there are several.
     */
    private CRMUserInfo g_crmUserInfo = null;
    private List<CRMUserInfo> g_crmUserInfoList = new ArrayList<>();
    private ConsultTalkCRMSelectDialogFragment crmSelectDialogFragment;
    /**
     * Becomes true once a customer lookup callback has run. Until then the context menu offers
     * only backup and call items.
     */
    private boolean isGetCustomerUserInfo = false;
    private List<ContactsInfo> g_customerAddressList = new ArrayList<>();
    private ConsultTalkAddressSelectDialogFragment addressSelectDialogFragment;
    private ContactsInfo g_customerContactInfo = null;
    private int max_send_sms_cnt;
    /**
     * 0 while the text is labelled SMS and 2 once checkSmsOrMms labels it MMS. The previous value
     * is kept so the device vibrates only when the label changes.
     */
    private int isInputMsgType = 0;
    /**
     * Representative numbers in the same order as the spinner entries. Index 0 holds the
     * placeholder prompt, so a real choice is at position 1 or later.
     */
    private List<String> rep_number_list = new ArrayList<>();
    /**
     * Order value of the last chosen context-menu item. The picker dialog callbacks read it to
     * resume the action that opened the picker.
     */
    private int selectedContextMenu;
    /**
     * Pending attachments in the same order as the thumbnail views in attachFileLinearLayout.
     * removeAttachFileView depends on that order, because it walks both by index.
     */
    private ArrayList<WorkingMessage> mMMSAttachMap = new ArrayList<>();
    /**
     * Set by requestTakePhoto before the camera starts. launcher_TAKE_PICTURE reads it to rebuild
     * the URI of the captured image.
     */
    private String take_photo_fileName = null;
    private boolean isKeyboardViewOpen = false;
    /**
     * Set when a lookup caches a name the contact cache did not have yet, or when a CRM or contact
     * screen reports a change. It makes the lookup callback redraw the header and refresh the room
     * list once, then resets it.
     */
    private boolean refreshRoom = false;

    private DrawerLayout drawer_layout;
    private RelativeLayout right_drawerLayout;
    private RelativeLayout belowNotiRect;
    private TextView notiyText;

    // chat top layout
    private RelativeLayout chat_menu_wrap;
    private LinearLayout chat_back_text_wrap;
    private TextView chat_customer_name_txt;
    private TextView chat_customer_key_txt;
    private Spinner chat_change_counsel_status;
    private RelativeLayout chatMenu;

    // create new mo sms
    private RelativeLayout createNewSmsFormWrap;
    private CustomEditText inputNumberEdit;
    private Spinner rep_number_spinner;
    private MaxHeightScrollView addedMemberScrollLayout;
    private FlexboxLayout addedMemberFlexboxLayout;
    private ImageView addContactBtn;
    private ImageView addNumberBtn;
    private LinearLayout contactSearchListViewWrap;
    private ListView contactSearchListView;
    private FrameLayout contactContainer;

    // chat input layout explain
    private LinearLayout inputLayout;
    private RelativeLayout chatInputWrap;
    private EditText editChatInput;
    private TextView inputMsgCntInfo;
    private Button chat_msg_send_btn;
    private LinearLayout addActionTypeWrap;
    private ImageButton chat_attach_send_btn;
    private HorizontalScrollView attachFileLayoutWrap;
    private LinearLayout attachFileLinearLayout;
    private LinearLayout add_photo_menu;
    private LinearLayout add_camera_menu;
    private LinearLayout add_const_msg_menu;
    private LinearLayout add_file_menu;

    // search layout
    private RelativeLayout searcInputWrap;
    private ImageButton searchOpenBtn;
    private CustomEditText searchInputEdit;
    private RelativeLayout searchResultLayout;
    private ListView searchResultListView;
    private ConsultTalkSearchResultListAdapter searchAdapter;
    private TextView searchResultDesc;

    // chat list
    private ProgressBar loadingProgressbar;
    private RelativeLayout toEndChatMsgBtn;
    private RecyclerView messagesRecyclerView;
    private ConsultTalkChatAdapter chatAdapter;

    // dialog
    private AsyncDialog mAsyncDialog;

    /**
     * Static entry point used by other screens. Any exception while building or starting the
     * intent is logged and swallowed, so the caller never crashes. mo_recipient may be null, and
     * the recipient form then starts empty.
     */
    public static void startConsultTalkUI(Context context, RoomListInfo room_info,
                                          boolean needCreateRoom, ArrayList<String> mo_recipient) {
        try {
            Intent intent = new Intent(context, ConsultTalkActivity.class);
            intent.putExtra(NEED_CREATE_MO_ROOM, needCreateRoom);
            intent.putStringArrayListExtra(MO_RECIPIENT, mo_recipient);
            intent.putExtra(ROOM_INFO, room_info);
            context.startActivity(intent);
        } catch (Exception e) {
            LogHelper.e(TAG, "error startConsultTalkUI = " + e.getMessage());
        }
    }

    /**
     * The order of steps matters. g_service_type must be known before setContent, which reads it
     * to show the file menu. setChatTheme and initConsultTalkChatValue touch views that setContent
     * binds. The chat callback is registered before checkNewOrExistRoom so the first-page result
     * has a receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        g_roomInfo = getIntent().getParcelableExtra(ROOM_INFO);
        g_needCreateRoom = getIntent().getBooleanExtra(NEED_CREATE_MO_ROOM, false);

        // finish() does not stop onCreate, so each early exit also returns before any view or
        // manager is used.
        if (ParseUserManager.getInstance() == null) {
            LogHelper.e(TAG, "ParseUserManager instance is null");
            finish();
            return;
        }

        consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();
        if (consultTalkRoomManager == null) {
            LogHelper.e(TAG, "consultTalkRoomManager instance is null");
            finish();
            return;
        }

        max_send_sms_cnt = FunctionMenu.getMaxSmsSendCnt(this);
        userInfo = DBManager.getInstance(this).selectUserInfo();

        // A new room is always an "mo" room and needs no room info. An existing room without room
        // info cannot be shown, so the screen closes with a toast.
        if (g_needCreateRoom) {
            g_service_type = "mo";
            LogHelper.d(TAG, "[ConsultTalkActivity] onCreate g_needCreateRoom[true], g_service_typec[" + g_service_type + "]");
        } else {
            if (g_roomInfo == null) {
                LogHelper.e(TAG, "no existed room info");
                Toast.makeText(this, "NO ROOM INFO", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            g_service_type = g_roomInfo.service_type;
            LogHelper.d(TAG, "[ConsultTalkActivity] onCreate g_needCreateRoom[false], g_service_type[" + g_service_type + "], roomKey=[" + g_roomInfo.room_key + "]");
        }

        setContentView(R.layout.activity_consult_talk2);
        setContent();

        setChatTheme();

        initConsultTalkChatValue();
        initConsultTalkChatUI();
        setNotifyChatCallback();
        checkNewOrExistRoom();
    }

    private void setContent() {
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Treats the soft keyboard as open when the window's visible frame is more than a quarter
        // shorter than the root view. For example, with a 2000 px root and a 1200 px visible
        // frame, 800 > 500, so it counts as open. The scroll-change listener reads this flag.
        drawer_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                drawer_layout.getWindowVisibleDisplayFrame(r);
                int screenHeight = drawer_layout.getRootView().getHeight();

                int keypadHeight = screenHeight - r.height();

                if (keypadHeight > screenHeight * 0.25) {
                    isKeyboardViewOpen = true;
                } else {
                    isKeyboardViewOpen = false;
                }
            }
        });

        // chat top info layout
        chat_menu_wrap = (RelativeLayout) findViewById(R.id.chat_menu_wrap);

        chat_back_text_wrap = (LinearLayout) findViewById(R.id.chat_back_text_wrap);
        chat_back_text_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        chat_customer_name_txt = (TextView) findViewById(R.id.chat_customer_name_txt);
        chat_customer_key_txt = (TextView) findViewById(R.id.chat_customer_key_txt);

        chat_change_counsel_status = (Spinner) findViewById(R.id.chat_change_counsel_status);
        chat_change_counsel_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Both guards stop a request when nothing would change. This matters because
            // showChatTopInfoLayout calls setSelection with the stored status, and that call fires
            // this listener again.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (g_roomInfo == null) return;
                if (g_roomInfo.counseling_status == position) return;

                onChange_counselSelect(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // chat top menu
        chatMenu = (RelativeLayout) findViewById(R.id.chatMenu);
        chatMenu.setOnClickListener(menuClickListener);

        // create new sms
        createNewSmsFormWrap = (RelativeLayout) findViewById(R.id.createNewSmsFormWrap);
        inputNumberEdit = (CustomEditText) findViewById(R.id.inputNumberEdit);
        // The formatting watcher runs before the search watcher, so the search receives the
        // formatted text. addMoSmsRecepientNumber later strips that formatting.
        inputNumberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        inputNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing swaps the contact-picker button for the add-number button and searches
                // contacts for suggestions. Clearing the field restores the picker button and
                // hides the suggestion list.
                if (s.length() > 0) {
                    addContactBtn.setVisibility(View.INVISIBLE);
                    addNumberBtn.setVisibility(View.VISIBLE);
                    // find full name and match key and number
                    findPhoneNumberInfo(s.toString());
                } else {
                    addContactBtn.setVisibility(View.VISIBLE);
                    addNumberBtn.setVisibility(View.INVISIBLE);
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The first back press only closes an open suggestion list. Returning true consumes the
        // event, so the activity does not close.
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

        rep_number_spinner = (Spinner) findViewById(R.id.rep_number_spinner);
        addedMemberScrollLayout = (MaxHeightScrollView) findViewById(R.id.addedMemberScrollLayout);
        addedMemberFlexboxLayout = (FlexboxLayout) findViewById(R.id.addedMemberFlexboxLayout);
        addContactBtn = (ImageView) findViewById(R.id.addContactBtn);
        addContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChatInputWindow(inputNumberEdit);
                showSelectContactFragment();
            }
        });
        addNumberBtn = (ImageView) findViewById(R.id.addNumberBtn);
        addNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the raw field text as a recipient, then clears the field. That clearing
                // makes the text watcher hide the suggestions and restore the contact button.
                String inputNumber = inputNumberEdit.getText().toString();
                LogHelper.d(TAG, "addNumberBtn = " + inputNumber);
                makeNewSmsInfo(inputNumber);
                inputNumberEdit.setText("");
            }
        });
        contactSearchListViewWrap = (LinearLayout) findViewById(R.id.contactSearchListViewWrap);
        contactSearchListView = (ListView) findViewById(R.id.contactSearchListView);
        contactSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped suggestion adds the contact's primary number, not the partial text that
                // was typed.
                ContactSearchListAdapter ca = (ContactSearchListAdapter) contactSearchListView.getAdapter();
                McidInfo contact = ca.getItem(position);

                if (contact != null) {
                    String number = contact.primary_number;
                    makeNewSmsInfo(number);

                    inputNumberEdit.setText("");
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }
        });
        contactContainer = (FrameLayout) findViewById(R.id.contactContainer);

        // chat input layout
        inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
        chatInputWrap = (RelativeLayout) findViewById(R.id.chatInputWrap);
        editChatInput = (EditText) findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the message text re-evaluates whether send is allowed and, for
                // "mo" rooms, the SMS/MMS label and the length warning.
                updateSendBtn();
                checkSmsOrMms();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editChatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Moving focus to the message box commits any number still typed in the recipient
                // field as a recipient and closes the suggestion list and the attachment menu.
                if (hasFocus) {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    showAttachLayout(false);
                    checkInputNumberForAotoAdd();
                }
            }
        });
        inputMsgCntInfo = (TextView) findViewById(R.id.inputMsgCntInfo);
        chat_msg_send_btn = (Button) findViewById(R.id.chat_msg_send_btn);
        // Stays disabled until updateSendBtn sees text or at least one attachment.
        chat_msg_send_btn.setEnabled(false);
        chat_msg_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_sendMessageBtn("btn");
            }
        });

        addActionTypeWrap = (LinearLayout) findViewById(R.id.addActionTypeWrap);
        chat_attach_send_btn = (ImageButton) findViewById(R.id.chat_attach_send_btn);
        if (FunctionMenu.isSupportMMS(ConsultTalkActivity.this)) {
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

        add_photo_menu = (LinearLayout) findViewById(R.id.add_photo_menu);
        add_photo_menu.setOnClickListener(attachBtnClick);
        add_camera_menu = (LinearLayout) findViewById(R.id.add_camera_menu);
        add_camera_menu.setOnClickListener(attachBtnClick);
        add_const_msg_menu = (LinearLayout) findViewById(R.id.add_const_msg_menu);
        add_const_msg_menu.setOnClickListener(attachBtnClick);
        add_file_menu = (LinearLayout) findViewById(R.id.add_file_menu);
        add_file_menu.setOnClickListener(attachBtnClick);

        // Only these two service types get a generic file menu. click_add_file_menu repeats the
        // same check.
        if (TextUtils.equals(g_service_type, "kakao") || TextUtils.equals(g_service_type, "facebook")) {
            add_file_menu.setVisibility(View.VISIBLE);
        }

        attachFileLayoutWrap = (HorizontalScrollView) findViewById(R.id.attachFileLayout);
        attachFileLinearLayout = (LinearLayout) findViewById(R.id.attachFileLinearLayout);


        // slide search result menu
        right_drawerLayout = (RelativeLayout) findViewById(R.id.right_drawerLayout);
        // Locked closed, so the search-result drawer cannot be opened by swiping. drawerListener
        // unlocks it only while openSearchResultSlideMenu has it open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener);
        searchResultLayout = (RelativeLayout) findViewById(R.id.searchResultLayout);
        searchResultListView = (ListView) findViewById(R.id.searchResultList);
        searchResultListView.setOnItemClickListener(searchListViewClickListener);

        // chat list
        loadingProgressbar = (ProgressBar) findViewById(R.id.loadingProgressbar);
        toEndChatMsgBtn = (RelativeLayout) findViewById(R.id.toEndChatMsgBtn);
        toEndChatMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goScrollLastMessage();
                toEndChatMsgBtn.setVisibility(View.GONE);
            }

        });

        belowNotiRect = (RelativeLayout) findViewById(R.id.belowNotiRect);
        belowNotiRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goScrollLastMessage();
                belowNotiRect.setVisibility(View.GONE);
            }
        });

        notiyText = (TextView) findViewById(R.id.notiyText);

        // The adapter starts empty. notifyGetFirstConsultTalkMsg fills it once the room's first
        // page arrives.
        chatAdapter = new ConsultTalkChatAdapter(this, new ArrayList<>());
        messagesRecyclerView = (RecyclerView) findViewById(R.id.messagesRecyclerView);

        messagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        messagesRecyclerView.setAdapter(chatAdapter);

        // Keeps the newest messages in view when the list shrinks, for example when the keyboard
        // opens. The scroll-change listener removes it once the list stacks from the end.
        messagesRecyclerView.addOnLayoutChangeListener(layoutChangeListener);

        messagesRecyclerView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Once the content is taller than the list and the keyboard is closed, the list
                // switches to stacking from the end and the manual bottom-anchoring listener is no
                // longer needed. Repeating the removal on later scrolls has no effect.
                if (isScrollable() && !isKeyboardViewOpen) {
                    setStackFromEnd();

                    messagesRecyclerView.removeOnLayoutChangeListener(layoutChangeListener);
                }
            }
        });

        messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

                // findFirst/LastCompletelyVisibleItemPosition return -1 when no item is fully
                // visible, and the position checks below would then give wrong answers.
                if (firstVisible == -1 || lastVisible == -1) return;

                // Counts the list as showing the latest message when the last fully visible item
                // is within two of the end. With 50 items, lastVisible 48 gives 50 >= 50, so true;
                // lastVisible 47 gives 49, so false and the jump-to-end button appears.
                boolean visibleLastMessage = (lastVisible + 2 >= totalItemCount);
                if (visibleLastMessage) {
                    g_isShowingLastMsg = true;
                    toEndChatMsgBtn.setVisibility(View.GONE);
                    showReceiveConsultTalkChatPopup(false, null);
                } else {
                    g_isShowingLastMsg = false;
                    toEndChatMsgBtn.setVisibility(View.VISIBLE);
                }

                // Reaching the top asks the manager for an older page. The spinner is shown only
                // when the manager reports that a request started, and notifyMoreMsg hides it
                // again.
                boolean visibleFirstMessage = (firstVisible == 0);
                if (visibleFirstMessage) {
                    LogHelper.d(TAG, "ConsultTalk first message visibled");
                    if (consultTalkRoomManager.getMoreConsultTalkMsg(g_roomInfo.room_key)) {
                        showChatLodingProgress(true);
                    }
                }
            }
        });

        // search layout
        searcInputWrap = (RelativeLayout) findViewById(R.id.searcInputWrap);
        findViewById(R.id.searchBtn).setOnClickListener(searchMenuClickListener);
        findViewById(R.id.searchExitArrowBtn).setOnClickListener(searchMenuClickListener);
        searchOpenBtn = (ImageButton) findViewById(R.id.searchOpenBtn);
        searchOpenBtn.setOnClickListener(searchMenuClickListener);
        searchInputEdit = (CustomEditText) findViewById(R.id.searchInputEdit);
        searchInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search. An empty room or a blank
                // trimmed word consumes the action without a request.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        if (chatAdapter.getItemCount() == 0) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(ConsultTalkActivity.this, R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        String searchWord = searchInputEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(searchWord)) {
                            return true;
                        }
                        hideChatInputWindow(searchInputEdit);
                        g_before_search_txt = searchWord;

                        // The result comes back through the callback. An empty list hides the
                        // button that reopens results, and a non-empty list replaces the search
                        // adapter and opens the result drawer.
                        consultTalkRoomManager.requestSearchConsultTalkWord(g_roomInfo.room_key, searchWord, new ConsultTalkRoomManager.ConsultTalkMessageSearchCallback() {
                            @Override
                            public void notifyResult(String err_msg, List<ConsultTalkSearchResult> searchList) {
                                if (!TextUtils.isEmpty(err_msg)) {
                                    Toast.makeText(ConsultTalkActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (searchList == null || searchList.size() == 0) {
                                        LogHelper.d(TAG, "notifySearchChatMsg no search result");
                                        Toast.makeText(ConsultTalkActivity.this, R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
                                        searchOpenBtn.setVisibility(View.GONE);
                                        return;
                                    }

                                    int total_cnt = searchList.size();
                                    LogHelper.d(TAG, "searchList " + total_cnt);
                                    String result_desc = String.format(getString(R.string.chat_search_result_desc), total_cnt);
                                    searchResultDesc.setText(result_desc);
                                    searchOpenBtn.setVisibility(View.VISIBLE);

                                    if (searchAdapter != null) {
                                        searchAdapter = null;
                                    }
                                    searchAdapter = new ConsultTalkSearchResultListAdapter(ConsultTalkActivity.this, g_before_search_txt, searchList);
                                    searchResultListView.setAdapter(searchAdapter);
                                    openSearchResultSlideMenu();
                                }
                            }
                        });
                        return true;
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error onEditorAction " + e.getMessage());
                    }
                }

                return false;
            }
        });
        searchResultDesc = (TextView) findViewById(R.id.searchResultDesc);
    }

    /**
     * Reads the theme name stored in preferences and maps it to a ChatThemeColor. The theme gives
     * the status bar, header and search bar their background color and tints their icons and text
     * with the theme's timeColor.
     */
    private void setChatTheme() {
        ChatThemeColor themeColor = ChatThemeColor.valueOf(SharedPreferenceManager.getChatTheme(ConsultTalkActivity.this));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, themeColor.bgColor));

        //정보 아이콘 색상변경
        if (themeColor == ChatThemeColor.THEME_1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            View decorView = getWindow().getDecorView();
            int wSystemUiVisibility = decorView.getSystemUiVisibility();
            wSystemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(wSystemUiVisibility);
        }

        messagesRecyclerView.setBackgroundResource(themeColor.bgColor);
        chat_menu_wrap.setBackgroundResource(themeColor.bgColor);
        chat_customer_name_txt.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
        chat_customer_key_txt.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
        ((ImageView) findViewById(R.id.chat_back_text_icn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
        ((ImageView) findViewById(R.id.searchIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
        ((ImageView) findViewById(R.id.chatMenuIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));

        searcInputWrap.setBackgroundResource(themeColor.bgColor);
        CustomEditText searchInputEdit = (CustomEditText) findViewById(R.id.searchInputEdit);
        searchInputEdit.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
        searchInputEdit.setHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
        searchInputEdit.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
        ((ImageView) findViewById(R.id.searchExitArrowIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ConsultTalkActivity.this, themeColor.timeColor)));
    }

    /**
     * Resets per-room screen state and the manager's cached message state before a room is
     * entered. It calls editChatInput, so it must run after setContent.
     */
    private void initConsultTalkChatValue() {
        g_requestProcess = false;
        g_delaySendMsg = false;
        g_isShowingLastMsg = true;
        g_before_search_txt = null;
        g_go_searchMsgKey = null;
        editChatInput.setText("");

        consultTalkRoomManager.initConsultTalkMessageValue();
    }

    /**
     * Also runs after a new MO room is created, to drop attachment views and reset the input area.
     * It hides the header and the recipient form; showChatTopInfoLayout later shows the header for
     * an existing room.
     */
    private void initConsultTalkChatUI() {
        attachFileLayoutWrap.setVisibility(View.GONE);
        attachFileLinearLayout.removeAllViews();

        if (g_service_type.equals("mo")) {
            checkSmsOrMms();
            inputMsgCntInfo.setVisibility(View.VISIBLE);
        } else {
            inputMsgCntInfo.setVisibility(View.GONE);
        }

        chatInputWrap.setVisibility(View.VISIBLE);
        chat_menu_wrap.setVisibility(View.GONE);
        createNewSmsFormWrap.setVisibility(View.GONE);
    }

    /**
     * Starts the customer lookup and then enters or creates the room. notifyMOSMSRoomCreated calls
     * it again, and by then g_needCreateRoom is false, so the existing-room path runs. With no
     * room info yet, both lookups return early.
     */
    private void checkNewOrExistRoom() {
        getCustomerInfoFromServer();

        if (g_needCreateRoom) {
            startCreateConsultTalkRoom();
        } else {
            startExistConsultTalkRoom();
        }
    }

    /**
     * If the searched message is not loaded yet, its key is remembered and an older page is
     * requested. notifyMoreMsg calls back here after each page until the key is found or no more
     * messages arrive. Once found, the key is cleared and the message is highlighted.
     */
    private void onClick_searchMessageItem(String messageKey) {
        int index = chatAdapter.indexOfKeyInUI(messageKey);
        LogHelper.d(TAG, "onClick_searchMessageItem messageKey[" + messageKey + "], pos[" + index + "]");

        if (index == -1) {
            this.g_go_searchMsgKey = messageKey;
            showChatLodingProgress(true);
            consultTalkRoomManager.getMoreConsultTalkMsg(g_roomInfo.getRoom_key());
        } else {
            showChatLodingProgress(false);
            goAndSetHighLightMessage(messageKey, index);
            this.g_go_searchMsgKey = null;
        }
    }

    private void goAndSetHighLightMessage(String messageKey, int index) {
        // Highlights the search word inside the target message, then scrolls it to mid-screen.
        chatAdapter.showSearchText(messageKey, g_before_search_txt);
        goSearchScrollMessage(index);
    }

    /**
     * Items carry the clicked view's id as their id and a CONTEXT_MENU_* value as their order. CRM
     * members see customer info, counsel history (when a CRM user matched) and memo history, but
     * only after the lookup finished. Other members see the customer-info item as "add contact"
     * when no address matched. Backup is always listed. Call is listed for "mo" rooms, or when a
     * CRM user or address matched.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (TextUtils.equals(userInfo.member_type, CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())) {
            if (isGetCustomerUserInfo) {
                menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_CUSTOMER_INFO, R.string.mo_customer_info);
                if (g_crmUserInfoList.size() > 0) {
                    menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_COUNSEL_HISTORY, R.string.counsel_info);
                }
                menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_MEMO_HISTORY, R.string.memo_history);
            }
        } else {
            if (isGetCustomerUserInfo) {
                if (g_customerAddressList.size() > 0) {
                    menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_CUSTOMER_INFO, R.string.mo_customer_info);
                } else {
                    menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_CUSTOMER_INFO, R.string.contact_add_new);
                }
                menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_MEMO_HISTORY, R.string.memo_history);
            }
        }

        menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_BACKUP, R.string.common_message_backup);

        if (TextUtils.equals(g_service_type, "mo")) {
            menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SEND_CALL, R.string.call_send_call);
        } else {
            if (TextUtils.equals(userInfo.member_type, CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())) {
                if (g_crmUserInfoList.size() > 0)
                    menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SEND_CALL, R.string.call_send_call);
            } else {
                if (g_customerAddressList.size() > 0)
                    menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SEND_CALL, R.string.call_send_call);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The order, not the item id, identifies the action. It is stored because a picker dialog
        // may interrupt the action and resume it later.
        selectedContextMenu = item.getOrder();
        switch (selectedContextMenu) {
            case CONTEXT_MENU_CUSTOMER_INFO: // mo_customer info
                onClick_CustomerInfo();
                break;
            case CONTEXT_MENU_COUNSEL_HISTORY: // counsel history
                onClick_Counsel();
                break;
            case CONTEXT_MENU_MEMO_HISTORY: // memo history
                onClick_memoHistory();
                break;
            case CONTEXT_MENU_BACKUP: // backup message
                onClick_consultTalkBackup();
                break;
            case CONTEXT_MENU_SEND_CALL: // send call
                onClick_sendCall();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Picks the number to dial. "mo" rooms use the room's customer number. CRM members use the
     * first matched CRM user's mobile, then tel, tel1 and tel2, taking the first non-empty one.
     * Other members use the first matched contact's primary number. If none is found, no call
     * starts.
     */
    private void onClick_sendCall() {
        LogHelper.d(TAG, "onClick_sendCall");
        String phone_number = null;

        if (TextUtils.equals(g_service_type, "mo")) {
            phone_number = g_roomInfo.customer_number;
        } else {
            if (TextUtils.equals(userInfo.member_type, CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())) {
                if (g_crmUserInfoList.size() > 0) {
                    CRMUserInfo crmUserInfo = g_crmUserInfoList.get(0);
                    if (!TextUtils.isEmpty(crmUserInfo.addr_mobile)) {
                        phone_number = crmUserInfo.addr_mobile;
                    } else if (!TextUtils.isEmpty(crmUserInfo.addr_tel)) {
                        phone_number = crmUserInfo.addr_tel;
                    } else if (!TextUtils.isEmpty(crmUserInfo.addr_tel1)) {
                        phone_number = crmUserInfo.addr_tel1;
                    } else if (!TextUtils.isEmpty(crmUserInfo.addr_tel2)) {
                        phone_number = crmUserInfo.addr_tel2;
                    }
                }
            } else {
                if (g_customerAddressList.size() > 0) {
                    ContactsInfo contactsInfo = g_customerAddressList.get(0);
                    if (!TextUtils.isEmpty(contactsInfo.primary_number)) {
                        phone_number = contactsInfo.primary_number;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(phone_number)) {
            VOIPService.startActionIDialCall(this, phone_number, PridaniaRTC.RTCType.AUDIO);
        }
    }

    /**
     * Asks the manager to build a backup of this single room. On success it downloads the named
     * file from the upload server with its own progress hidden. The blocking progress dialog is
     * dismissed on every outcome: download success, download failure and a failed backup request.
     */
    private void onClick_consultTalkBackup() {
        LogHelper.d(TAG, "onClick_consultTalkBackup");
        showProgress(getString(R.string.common_message_backup_ing));
        consultTalkRoomManager.requestConsultTalkBackupRoom(false, new String[]{g_roomInfo.room_key}, new ConsultTalkRoomManager.BackupResultCallback() {
            @Override
            public void notifyResult(boolean success, String requestDownloadFileName) {
                if (success) {
                    String url = ServerAddress.UPLOAD_URL;
                    FileDownloadHelper helper = new FileDownloadHelper(ConsultTalkActivity.this, url, requestDownloadFileName);
                    helper.setShowProgress(false);
                    helper.setDownloadCompleatedCallback(new FileDownloadHelper.DownloadCompleatedCallback() {
                        @Override
                        public void downloadCompleated(boolean success) {
                            hideProgress();
                            if (success) {
                                String result_msg = requestDownloadFileName + " " + getString(R.string.common_saved_in_download_folder);
                                Toast.makeText(ConsultTalkActivity.this, result_msg, Toast.LENGTH_SHORT).show();
                            } else {
                                LogHelper.d(TAG, "downloadCompleated fail");
                                Toast.makeText(ConsultTalkActivity.this, R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    helper.requestDownload();
                } else {
                    LogHelper.d(TAG, "requestSMSBackup 200 ok but no success");
                    Toast.makeText(ConsultTalkActivity.this, R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        });
    }

    /**
     * When several customers match and none was chosen yet, a picker is shown and its callback
     * finishes the action. Otherwise the single match, or none, is used directly. CRM members go
     * to the CRM view, others to contact details or a new-contact form.
     */
    private void onClick_CustomerInfo() {
        LogHelper.d(TAG, "onClick_CustomerInfo");
        if (TextUtils.equals(userInfo.member_type, CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())) {
            if (checkSelectMultiCRMUserPopup()) {
                showSelectCRMUserPopup();
            } else {
                goCRMViewActivity();
            }
        } else {
            if (checkSelectMultiAddressUserPopup()) {
                showSelectAddressUserPopup();
            } else {
                goContactDetailView();
            }
        }
    }

    /**
     * Counsel history exists only for CRM members, so other members get no action here.
     */
    private void onClick_Counsel() {
        LogHelper.d(TAG, "onClick_Counsel");
        if (TextUtils.equals(userInfo.member_type, CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())) {
            if (checkSelectMultiCRMUserPopup()) {
                showSelectCRMUserPopup();
            } else {
                goCounuselViewActivity();
            }
        }
    }

    /**
     * Uses the same picker rules as customer info, then opens memo history with whichever CRM user
     * or contact is selected, which may be null.
     */
    private void onClick_memoHistory() {
        LogHelper.d(TAG, "onClick_memoHistory");
        if (TextUtils.equals(userInfo.member_type, CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())) {
            if (checkSelectMultiCRMUserPopup()) {
                showSelectCRMUserPopup();
            } else {
                goMemoHistoryActivity();
            }
        } else {
            if (checkSelectMultiAddressUserPopup()) {
                showSelectAddressUserPopup();
            } else {
                goMemoHistoryActivity();
            }
        }
    }

    /**
     * A known contact opens its detail view. Otherwise a manual-entry form opens in mode 0,
     * pre-filled with the room's customer number as a mobile entry and the customer key, with
     * types "PUB". Both go through launcher_ADDRESS_VIEW so a saved change refreshes the lookup.
     */
    private void goContactDetailView() {
        LogHelper.d(TAG, "goContactDetailView");
        Intent intent = null;
        if (g_customerContactInfo != null) {
            intent = new Intent(ConsultTalkActivity.this, ContactDetailViewActivity.class);
            intent.putExtra("selectedContact", g_customerContactInfo);
        } else {
            intent = new Intent(this, ContactInputManualActivity.class);
            ContactsNumInfo contactsNumberInfo = new ContactsNumInfo();
            contactsNumberInfo.nums = g_roomInfo.customer_number;
            contactsNumberInfo.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();

            ContactsInfo contactsInfo = new ContactsInfo();
            contactsInfo.number_mobile.add(contactsNumberInfo);
            contactsInfo.customer_key = g_roomInfo.customer_key;
            contactsInfo.types = "PUB";

            intent.putExtra("mode", 0);
            intent.putExtra("ContactsInfo", contactsInfo);
        }
        launcher_ADDRESS_VIEW.launch(intent);
    }

    private void goMemoHistoryActivity() {
        LogHelper.d(TAG, "goMemoHistoryActivity");
        Intent intent = new Intent(ConsultTalkActivity.this, ConsultTalkMemoHistoryActivity.class);
        intent.putExtra("roomKey", g_roomInfo.room_key);
        intent.putExtra("crmUserInfo", g_crmUserInfo);
        intent.putExtra("customerContactInfo", g_customerContactInfo);
        startActivity(intent);
    }

    private void goCounuselViewActivity() {
        LogHelper.d(TAG, "goCounuselViewActivity");
        Intent intent = new Intent(ConsultTalkActivity.this, ConsultTalkCounselViewActivity.class);
        intent.putExtra("roomKey", g_roomInfo.room_key);
        intent.putExtra("crmUserInfo", g_crmUserInfo);
        startActivity(intent);
    }

    private void goCRMViewActivity() {
        LogHelper.d(TAG, "goCRMViewActivity");
        Intent intent = new Intent(ConsultTalkActivity.this, ConsultTalkCRMViewActivity.class);
        intent.putExtra("roomKey", g_roomInfo.room_key);
        intent.putExtra("crmUserInfo", g_crmUserInfo);
        launcher_CRM_USER_VIEW.launch(intent);
    }

    /**
     * Returns true only when several CRM users matched and none is selected yet. With no match the
     * selection is cleared, and with exactly one match it is chosen automatically.
     * getFirstCRMUserInfo clears the selection on every lookup, so a new lookup asks again.
     */
    private boolean checkSelectMultiCRMUserPopup() {
        boolean needConfirm = false;

        if (g_crmUserInfoList.size() == 0) {
            g_crmUserInfo = null;
        } else if (g_crmUserInfoList.size() == 1) {
            g_crmUserInfo = g_crmUserInfoList.get(0);
        } else {
            if (g_crmUserInfo == null) {
                needConfirm = true;
            }
        }

        return needConfirm;
    }

    /**
     * Same rule as checkSelectMultiCRMUserPopup, applied to the address-book matches and
     * g_customerContactInfo.
     */
    private boolean checkSelectMultiAddressUserPopup() {
        boolean needConfirm = false;

        if (g_customerAddressList.size() == 0) {
            g_customerContactInfo = null;
        } else if (g_customerAddressList.size() == 1) {
            g_customerContactInfo = g_customerAddressList.get(0);
        } else {
            if (g_customerContactInfo == null) {
                needConfirm = true;
            }
        }

        return needConfirm;
    }

    /**
     * The cast works because g_crmUserInfoList is created as an ArrayList. The dialog receives the
     * customer number as its search key for "mo" rooms and the customer key otherwise.
     */
    private void showSelectCRMUserPopup() {
        LogHelper.d(TAG, "showSelectCRMUserPopup");
        crmSelectDialogFragment = new ConsultTalkCRMSelectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("crmUserList", (ArrayList<? extends Parcelable>) g_crmUserInfoList);
        args.putString("searchKey", g_roomInfo.service_type.equals("mo") ? g_roomInfo.customer_number : g_roomInfo.customer_key);
        crmSelectDialogFragment.setArguments(args);
        crmSelectDialogFragment.show(getSupportFragmentManager(), "showSelectCRMUserPopup");
    }

    private void showSelectAddressUserPopup() {
        LogHelper.d(TAG, "showSelectAddressUserPopup");
        addressSelectDialogFragment = new ConsultTalkAddressSelectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("addressList", (ArrayList<? extends Parcelable>) g_customerAddressList);
        args.putString("searchKey", g_roomInfo.service_type.equals("mo") ? g_roomInfo.customer_number : g_roomInfo.customer_key);
        addressSelectDialogFragment.setArguments(args);
        addressSelectDialogFragment.show(getSupportFragmentManager(), "showSelectAddressUserPopup");
    }

    /**
     * Called by the CRM picker dialog with the chosen member number. A number that matches no
     * entry leaves the previous selection, which may be null. The literal values match
     * CONTEXT_MENU_CUSTOMER_INFO, CONTEXT_MENU_COUNSEL_HISTORY and CONTEXT_MENU_MEMO_HISTORY.
     */
    public void onClick_crmMultiUserSelect(String memberNo) {
        LogHelper.d(TAG, "onClick_crmMultiUserSelect = " + memberNo);

        if (crmSelectDialogFragment != null)
            crmSelectDialogFragment.dismiss();

        for (int i = 0; i < g_crmUserInfoList.size(); i++) {
            if (TextUtils.equals(memberNo, g_crmUserInfoList.get(i).addr_member_no)) {
                g_crmUserInfo = g_crmUserInfoList.get(i);
                break;
            }
        }

        // open the view for the selected context menu
        if (selectedContextMenu == 0) { // mo_customer
            goCRMViewActivity();
        } else if (selectedContextMenu == 1) { // counsel
            goCounuselViewActivity();
        } else if (selectedContextMenu == 2) { // memo
            goMemoHistoryActivity();
        }
    }

    /**
     * Called by the address picker with the chosen contact idx. Only customer info and memo
     * history are routed, because the counsel item is offered to CRM members only.
     */
    public void onClick_multiUserAddress(String idx) {
        LogHelper.d(TAG, "onClick_multiUserAddress = " + idx);
        if (addressSelectDialogFragment != null)
            addressSelectDialogFragment.dismiss();

        for (int i = 0; i < g_customerAddressList.size(); i++) {
            if (TextUtils.equals(idx, g_customerAddressList.get(i).idx)) {
                g_customerContactInfo = g_customerAddressList.get(i);
                break;
            }
        }

        if (selectedContextMenu == 0) { // mo_customer
            goContactDetailView();
        } else if (selectedContextMenu == 2) { // memo
            goMemoHistoryActivity();
        }
    }

    /**
     * A saved change in the CRM view re-runs the lookup. refreshRoom is forced so the header and
     * room list redraw even when no new name was cached.
     */
    ActivityResultLauncher<Intent> launcher_CRM_USER_VIEW = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    LogHelper.d(TAG, "launcher_CRM_USER_VIEW RESULT_OK");
                    // update
                    refreshRoom = true;
                    getCustomerInfoFromServer();
                }
            });

    /**
     * Checks the untrimmed text, so a whitespace-only message enables the button.
     * onClick_sendMessageBtn trims the text and ignores such a send when there is no attachment.
     */
    private void updateSendBtn() {
        String s = editChatInput.getText().toString();
        int n = attachFileCnt();

        if (TextUtils.isEmpty(s) && (n <= 0)) {
            chat_msg_send_btn.setEnabled(false);
        } else {
            chat_msg_send_btn.setEnabled(true);
        }
    }

    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.searchBtn:
                    showSearchInputLayout(true);
                    break;
                case R.id.searchExitArrowBtn:
                    showSearchInputLayout(false);
                    break;
                case R.id.searchOpenBtn:
                    openSearchResultSlideMenu();
                    break;
            }
        }
    };

    /**
     * Hides the keyboard, then opens the right drawer. drawerListener unlocks the drawer once it
     * is open, so it can be swiped closed.
     */
    private void openSearchResultSlideMenu() {
        LogHelper.d(TAG, "openSearchResultSlideMenu");
        hideChatInputWindow(searchInputEdit);
        searchResultLayout.setVisibility(View.VISIBLE);
        drawer_layout.openDrawer(right_drawerLayout);
    }

    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long num) {
            // Closes the drawer and jumps to the tapped result's message, loading older pages
            // first if needed.
            if (searchAdapter != null) {
                drawer_layout.closeDrawer(right_drawerLayout);
                ConsultTalkSearchResult searchResult = searchAdapter.getItem(i);
                onClick_searchMessageItem(searchResult._id);
            }
        }
    };

    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // Unlocked while open so the user can swipe it shut, then locked closed again so a
            // swipe cannot open it.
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

    /**
     * Refuses to open the picker once three attachments are pending. Only "mo" rooms allow picking
     * several images; other services send each image on its own.
     */
    private void selectImageFiles(int imageCountLimit) {
        if (attachFileCnt() == 3) {
            Toast.makeText(ConsultTalkActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (TextUtils.equals(g_service_type, "mo")) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else { //only send one image other service type
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }

        launcher_ATTACH_IMAGE.launch(intent);
    }

    ActivityResultLauncher<Intent> launcher_ATTACH_IMAGE = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Multiple picks (ClipData) are handled only for "mo" rooms, and only up to
                    // three attachments in total. Example: with 1 pending and 4 picked, the toast
                    // shows, items 0 and 1 bring the count to 2 and 3 and are added, and items 2
                    // and 3 are skipped. Persistable read permission is taken so each URI stays
                    // readable after the picker closes.
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    showAttachLayout(false);
                    Intent data = result.getData();
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    if (data.getClipData() != null) {
                        if (TextUtils.equals(g_service_type, "mo")) {
                            int uriCount = data.getClipData().getItemCount();
                            int imageCount = attachFileCnt();

                            if (imageCount + uriCount > 3) {
                                Toast.makeText(ConsultTalkActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                            }

                            for (int i = 0; i < uriCount; i++) {
                                imageCount++;
                                if (imageCount <= 3) {
                                    Uri imageUri = data.getClipData().getItemAt(i).getUri();
                                    uriList.add(imageUri);
                                    getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                            }
                            addImageAsync(uriList);
                        }
                    } else if (data.getData() != null) {
                        Uri imageUri = data.getData();
                        uriList.add(imageUri);
                        getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        addImageAsync(uriList);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_TAKE_PICTURE = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The camera writes to a URI built from take_photo_fileName. The same name is
                    // resolved again here, so the field must not change between launch and result.
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    showAttachLayout(false);
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    Uri outputFileUri = SmsUtil.getTempFileURI(ConsultTalkActivity.this, take_photo_fileName);
                    if (outputFileUri != null) {
                        uriList.add(outputFileUri);
                        addImageAsync(uriList);
                    }
                }
            });

    /**
     * Created on first use and reused for every later background image job.
     */
    AsyncDialog getAsyncDialog() {
        if (mAsyncDialog == null) {
            mAsyncDialog = new AsyncDialog(this);
        }
        return mAsyncDialog;
    }

    /**
     * Runs on the AsyncDialog's background task with its progress title. Each image is checked,
     * then resized to at most 1280 x 1280 and to a byte limit of MMSUtil.MAX_MESSAGE_SIZE minus
     * 5000. "mo" rooms show it as a pending thumbnail; other services send it at once. Toasts and
     * view changes are posted back with runOnUiThread.
     */
    private void addImageAsync(final ArrayList<Uri> uriList) {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
                if (uriList != null) {
                    for (Uri uri : uriList) {
                        WorkingMessage workingMessage = new WorkingMessage();
                        UriImage image = new UriImage(ConsultTalkActivity.this, uri);
                        // An image that cannot be parsed stops the loop, so any later URIs in the
                        // same batch are not added.
                        if (!image.getImageParsingOk()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.d(TAG, "getImageParsingOk failed..");
                                    Toast.makeText(ConsultTalkActivity.this, R.string.sms_cant_attach_image, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }

                        try {
                            byte[] fdata = image.getResizedImageData(image.getWidth(), image.getHeight(),
                                    1280, 1280, (MMSUtil.MAX_MESSAGE_SIZE - 5000));
                            if (fdata != null && fdata.length > 0) {
                                workingMessage.mAttachmentType = 1;
                                workingMessage.imageBytes = fdata;
                                String imageSrc = image.getSrc();
                                // The resized data is stored under a .jpg name when the source
                                // ends in png, compared without regard to case. For example
                                // "dir/photo.PNG" becomes "dir/photo.jpg", because the cut is made
                                // at the last "png" of the lowercased name.
                                if (TextUtils.equals(ChatUtils.Extension(imageSrc).toLowerCase(), "png")) {
                                    workingMessage.mOriginFileName = imageSrc.substring(0, imageSrc.toLowerCase().lastIndexOf("png")) + "jpg";
                                } else {
                                    workingMessage.mOriginFileName = imageSrc;
                                }

                                workingMessage.mUri = image.getUri();
                                workingMessage.fileSize = workingMessage.imageBytes.length;

                                // The new image is accepted only while all pending image bytes
                                // plus its own stay below MMSUtil.MAX_MMS_SIZE. Otherwise it is
                                // dropped with a size toast.
                                if (getCurretnAttachSize() + workingMessage.imageBytes.length < MMSUtil.MAX_MMS_SIZE) {
                                    if (TextUtils.equals(g_service_type, "mo")) {
                                        showMMSAttachFile(workingMessage);
                                    } else {
                                        sendMMSAttachFile(workingMessage);
                                    }
                                } else { // over mms max size
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogHelper.d(TAG, "MMS max size reached..");
                                            Toast.makeText(ConsultTalkActivity.this, R.string.sms_max_mms_size_exceed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogHelper.e(TAG, "error get Image data");
                                        Toast.makeText(ConsultTalkActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LogHelper.e(TAG, "error addImageAsync = " + e.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.e(TAG, "error get Image data");
                                    Toast.makeText(ConsultTalkActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }
        }, null, R.string.sms_adding_attachments_title);
    }

    /**
     * Sums the imageBytes of the pending attachments. Every WorkingMessage in the list is expected
     * to carry image bytes.
     */
    private int getCurretnAttachSize() {
        int size = 0;
        for (WorkingMessage wm : mMMSAttachMap) {
            size += wm.imageBytes.length;
        }

        LogHelper.d(TAG, "getCurretnAttachSize = " + size);
        return size;
    }

    /**
     * The argument is used only in the log. A new room is created first, and only for "mo"; the
     * message is then sent by the deferred-send path. Existing rooms route to the MO sender or the
     * messenger sender. An expired kakao session blocks the send with a toast.
     */
    private void onClick_sendMessageBtn(String from) {
        LogHelper.d(TAG, "onClick_sendMessageBtn from = " + from);
        String message = editChatInput.getText().toString().trim();
        int attach_cnt = attachFileCnt();

        if (message.isEmpty() && (attach_cnt == 0)) {
            LogHelper.d(TAG, "onClick_sendMessageBtn - no message or file");
            return;
        }

        if (g_needCreateRoom) {
            LogHelper.d(TAG, "onClick_sendMessageBtn - need create room");
            if (!g_service_type.equals("mo")) {
                LogHelper.d(TAG, "onClick_sendMessageBtn - current, do not support create service");
                return;
            }

            processCreateMOSMS();
        } else {
            if (g_roomInfo == null) {
                LogHelper.e(TAG, "startExistConsultTalkRoom - No Room Key");
                return;
            }

            if (g_service_type.equals("mo")) {
                processSendMOSMSMessage();
            } else {
                if (g_service_type.equals("kakao") && g_roomInfo.expired_session) {
                    Toast.makeText(ConsultTalkActivity.this, "고객이 채팅방을 나가 메시지를 전송 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                processSendConsultTalkMessage();
            }
        }
    }

    /**
     * Runs only after a send succeeds, emptying the text, attachment views and list together so
     * the send button state and the attachment list stay in step.
     */
    private void clearSendData() {
        editChatInput.setText("");
        attachFileLinearLayout.removeAllViews();
        attachFileLayoutWrap.setVisibility(View.GONE);
        mMMSAttachMap.clear();

        chat_msg_send_btn.setEnabled(false);
    }

    /**
     * The trimmed text is captured before any upload, so edits made during the upload are not part
     * of this send. Attachments are uploaded first, and their returned file infos go out with the
     * text. An upload error shows a toast; a send error goes to notifyErrorHandler. On failure the
     * input is kept so the user can retry.
     */
    private void processSendConsultTalkMessage() {
        String message = editChatInput.getText().toString().trim();

        if (attachFileCnt() > 0) {
            showChatLodingProgress(true);
            ConsultTalkRoomManager.uploadAttachFileForMMS(ConsultTalkActivity.this, mMMSAttachMap, new ConsultTalkRoomManager.AttachFileUploadCallback() {
                @Override
                public void notifyResult(String errMsg, List<ChatMessagesInfo.MMSAttachInfo> chatFiles) {
                    showChatLodingProgress(false);
                    if (!TextUtils.isEmpty(errMsg)) {
                        Toast.makeText(ConsultTalkActivity.this, R.string.can_not_file_upload, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    consultTalkRoomManager.sendConsultTalkMessage(g_service_type, g_roomInfo.room_key, g_roomInfo.ch_id,
                            g_roomInfo.customer_key, message, chatFiles, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
                                @Override
                                public void notifyResult(boolean success, String errMsg, int errCode) {
                                    if (success) {
                                        clearSendData();
                                    } else {
                                        notifyErrorHandler(errCode, errMsg);
                                    }
                                }
                            });
                }
            });
        } else {
            consultTalkRoomManager.sendConsultTalkMessage(g_service_type, g_roomInfo.room_key, g_roomInfo.ch_id,
                    g_roomInfo.customer_key, message, null, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
                        @Override
                        public void notifyResult(boolean success, String errMsg, int errCode) {
                            if (success) {
                                clearSendData();
                            } else {
                                notifyErrorHandler(errCode, errMsg);
                            }
                        }
                    });
        }
    }

    /**
     * Same flow as processSendConsultTalkMessage, but sent from the room's representative number
     * to the customer number. The message type is "mms" when attachments are pending and "text"
     * otherwise.
     */
    private void processSendMOSMSMessage() {
        String message = editChatInput.getText().toString().trim();

        if (attachFileCnt() > 0) {
            showChatLodingProgress(true);
            ConsultTalkRoomManager.uploadAttachFileForMMS(ConsultTalkActivity.this, mMMSAttachMap, new ConsultTalkRoomManager.AttachFileUploadCallback() {
                @Override
                public void notifyResult(String errMsg, List<ChatMessagesInfo.MMSAttachInfo> chatFiles) {
                    showChatLodingProgress(false);
                    if (!TextUtils.isEmpty(errMsg)) {
                        Toast.makeText(ConsultTalkActivity.this, R.string.can_not_file_upload, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    consultTalkRoomManager.sendConsultTalkMOSMSMessage(g_roomInfo.getRoom_type(), g_roomInfo.room_key, g_roomInfo.customer_number,
                            "mms", message, g_roomInfo.getRepNumber(), chatFiles, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
                                @Override
                                public void notifyResult(boolean success, String errMsg, int errCode) {
                                    if (success) {
                                        clearSendData();
                                    } else {
                                        notifyErrorHandler(errCode, errMsg);
                                    }
                                }
                            });
                }
            });
        } else {
            consultTalkRoomManager.sendConsultTalkMOSMSMessage(g_roomInfo.getRoom_type(), g_roomInfo.room_key, g_roomInfo.customer_number,
                    "text", message, g_roomInfo.getRepNumber(), null, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
                        @Override
                        public void notifyResult(boolean success, String errMsg, int errCode) {
                            if (success) {
                                clearSendData();
                            } else {
                                notifyErrorHandler(errCode, errMsg);
                            }
                        }
                    });
        }
    }

    /**
     * The checks run in order: at least one recipient, a real representative number (spinner
     * position 0 is the prompt), assignment info for that number, and no request already in
     * flight. One recipient builds a room key from the representative number and the recipient,
     * for example "1234_5678". Several recipients send no key, the group flag and a comma-joined
     * number list.
     */
    private void processCreateMOSMS() {
        List<String> recipient_list = new ArrayList<>(g_recipient_set);
        if (recipient_list.size() == 0) {
            Toast.makeText(ConsultTalkActivity.this, R.string.sms_enter_recipients, Toast.LENGTH_SHORT).show();
            return;
        }

        String recipient_str = CommUtil.joinStr(",", recipient_list);
        int select_pos = rep_number_spinner.getSelectedItemPosition();
        if (select_pos == 0) {
            Toast.makeText(ConsultTalkActivity.this, R.string.mo_select_rep_number, Toast.LENGTH_SHORT).show();
            return;
        }

        String repNumber = rep_number_list.get(select_pos);
        LogHelper.d(TAG, "processCreateMOSMS - repNumber = " + repNumber);
        ConsultTalkServiceInfo consultTalkServiceInfo = consultTalkRoomManager.getConsultTalkAssignInfo("mo", repNumber);
        if (consultTalkServiceInfo == null) {
            LogHelper.d(TAG, "processCreateMOSMS - no rep number assign info");
            Toast.makeText(ConsultTalkActivity.this, String.format(getString(R.string.no_repnumber_manager), repNumber), Toast.LENGTH_SHORT).show();
            return;
        }

        if (g_requestProcess) {
            LogHelper.d(TAG, "already request processCreateMOSMS");
            return;
        }

        g_requestProcess = true;
        showChatLodingProgress(true);
        if (recipient_list.size() == 1) { // single mo sms people
            String mo_room_key = repNumber + "_" + recipient_str;
            LogHelper.d(TAG, "processCreateMOSMS - Create new single mo sms room : " + mo_room_key);
            consultTalkRoomManager.requestCreateMOSMSRoom(mo_room_key, false, repNumber, recipient_str, new ConsultTalkRoomManager.RequestCreateMOSMSRoomCallback() {
                @Override
                public void notifyResult(Integer errCode, RoomListInfo roomInfo) {
                    if (errCode != null) {
                        notifyErrorHandler(errCode, null);
                    } else {
                        notifyMOSMSRoomCreated(roomInfo);
                    }
                }
            });
        } else { // multi mo sms people
            LogHelper.d(TAG, "processCreateMOSMS - Create new multiple mo sms");
            consultTalkRoomManager.requestCreateMOSMSRoom(null, true, repNumber, recipient_str, new ConsultTalkRoomManager.RequestCreateMOSMSRoomCallback() {
                @Override
                public void notifyResult(Integer errCode, RoomListInfo roomInfo) {
                    if (errCode != null) {
                        notifyErrorHandler(errCode, null);
                    } else {
                        notifyMOSMSRoomCreated(roomInfo);
                    }
                }
            });
        }
    }

    /**
     * Switches the screen to existing-room mode with the new room, resets the input area and
     * re-enters through checkNewOrExistRoom. g_delaySendMsg makes the first-page callback send the
     * text that was typed before creation.
     */
    private void notifyMOSMSRoomCreated(RoomListInfo room_info) {
        LogHelper.d(TAG, "notifyMOSMSRoomCreated = " + room_info.room_key);
        g_requestProcess = false;
        g_needCreateRoom = false;
        g_roomInfo = room_info;
        initConsultTalkChatUI();

        g_delaySendMsg = true;
        checkNewOrExistRoom();
    }

    /**
     * Always clears the in-flight flag and the spinner, then shows a modal dialog. Known HTTP-like
     * codes map to fixed texts, -7 shows the server's own message, and any other code keeps the
     * generic text.
     */
    private void notifyErrorHandler(int errCode, String errMsg) {
        LogHelper.d(TAG, "notifyErrorHandler code = " + errCode);
        g_requestProcess = false;
        showChatLodingProgress(false);

        String errText = getString(R.string.sms_cant_using_a_second);;
        switch (errCode) {
            case 400:
                errText = "BAD REQUEST";
                break;
            case 402:
                errText = getString(R.string.sms_sendable_count_0);
                break;
            case 403:
                errText = getString(R.string.toast_no_user_information);
                break;
            case 410:
                errText = getString(R.string.sms_send_error_410);
                break;
            case 411:
                errText = getString(R.string.sms_send_error_411);
                break;
            case -7:
                errText = errMsg;
                break;
            default:
                break;
        }
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(errText)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(false)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Used for non-"mo" rooms. It is called from the background image task and from the file
     * picker, so it hops to the UI thread. It replaces the pending list with this single item and
     * sends at once, together with any typed text.
     */
    private void sendMMSAttachFile(WorkingMessage workingMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHelper.d(TAG, "sendMMSAttachFile " + workingMessage.mOriginFileName);
                mMMSAttachMap.clear();
                mMMSAttachMap.add(workingMessage);

                onClick_sendMessageBtn("sendMMSAttachFile");
            }
        });
    }

    /**
     * Builds a thumbnail chip tagged with the attachment's file name. The tag identifies the
     * attachment for preview and deletion, and matching stops at the first entry whose name equals
     * it, ignoring case. The list entry and the view are added together so their indexes stay
     * paired.
     */
    private void showMMSAttachFile(WorkingMessage workingMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = View.inflate(ConsultTalkActivity.this, R.layout.layout_attachment_view, null);
                view.setTag(workingMessage.mOriginFileName);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        LogHelper.d(TAG, "image click = " + tag);
                        for (int i = 0; i < mMMSAttachMap.size(); i++) {
                            WorkingMessage wm = mMMSAttachMap.get(i);
                            if (tag.equalsIgnoreCase(wm.mOriginFileName)) {
                                AvatarViewActivity.viewAvatarImage(ConsultTalkActivity.this, wm.mUri);
                                break;
                            }
                        }
                    }
                });

                ImageView img = (ImageView) view.findViewById(R.id.attachFileImageView);
                ImageView attach_delete = (ImageView) view.findViewById(R.id.attachDeleteBtn);

                Bitmap bmp = BitmapFactory.decodeByteArray(workingMessage.imageBytes, 0, workingMessage.imageBytes.length);
                img.setImageBitmap(CommUtil.resizeBitmapImageForUI(bmp, getResources().getInteger(R.integer.mms_thumb_size)));

                LogHelper.d(TAG, "bmp.getWidth()" + bmp.getWidth());
                LogHelper.d(TAG, "bmp.getHeight()" + bmp.getHeight());

                attach_delete.setTag(workingMessage.mOriginFileName);
                attach_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        LogHelper.d(TAG, "image delete click = " + tag);

                        removeAttachFileView(tag);
                    }
                });
                mMMSAttachMap.add(workingMessage);
                attachFileLinearLayout.addView(view);
                attachFileLayoutWrap.setVisibility(View.VISIBLE);

                updateSendBtn();
                checkSmsOrMms();
            }
        });
    }

    private int attachFileCnt() {
        return mMMSAttachMap.size();
    }

    /**
     * Walks the thumbnail views by index, relying on them being in the same order as
     * mMMSAttachMap. When the last attachment is removed, the strip is hidden and the send button
     * and SMS/MMS label are recomputed.
     */
    private void removeAttachFileView(String org_file_name) {
        for (int i = 0; i < attachFileCnt(); i++) {
            View view = attachFileLinearLayout.getChildAt(i);
            if (view.getTag() != null) {
                String tag = (String) view.getTag();
                if (org_file_name.equalsIgnoreCase(tag)) {
                    attachFileLinearLayout.removeViewAt(i);
                    removeAttachInfoInArrayList(org_file_name);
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

    private void removeAttachInfoInArrayList(String org_file_name) {
        for (int i = 0; i < mMMSAttachMap.size(); i++) {
            WorkingMessage wm = mMMSAttachMap.get(i);
            if (org_file_name.equalsIgnoreCase(wm.mOriginFileName)) {
                mMMSAttachMap.remove(i);
                break;
            }
        }
    }

    /**
     * The chosen template replaces the whole text of the message box, not just the cursor
     * position.
     */
    ActivityResultLauncher<Intent> launcher_GET_CONST_MSG = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    showAttachLayout(false);
                    Intent data = result.getData();
                    if (data != null) {
                        String message = data.getStringExtra("message");
                        if (message != null) {
                            editChatInput.setText(message);
                        }
                    }
                }
            });

    /**
     * A saved contact change re-runs the customer lookup with a forced header refresh, then
     * reloads the full contact cache.
     */
    ActivityResultLauncher<Intent> launcher_ADDRESS_VIEW = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    // address update
                    refreshRoom = true;
                    getCustomerInfoFromServer();
                    ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getAllContactList(ConsultTalkActivity.this, true, null, "ConsulTalkActivity");
                }
            });

    /**
     * Opens the system document picker for any single file. Other service types only log, because
     * the menu item is shown only for kakao and facebook.
     */
    private void click_add_file_menu() {
        if (g_service_type.equals("kakao") || g_service_type.equals("facebook")) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

            launcher_FILE_SELECT.launch(intent);
        } else {
            LogHelper.d(TAG, "only kakao can send a file");
        }

    }

    ActivityResultLauncher<Intent> launcher_FILE_SELECT = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The file's display name and size come from the provider's OpenableColumns.
                    // Files over 1024 * 1024 * 10 = 10,485,760 bytes are refused. Images go
                    // through the resize path in addImageAsync. Other files are copied into the
                    // external cache directory, which onDestroy deletes, and sent at once as
                    // attachment type 4.
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    Intent data = result.getData();
                    if (data.getData() != null) {
                        Uri atturi = data.getData();
                        getContentResolver().takePersistableUriPermission(atturi, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        String type = getContentResolver().getType(atturi);

                        Cursor returnCursor = getContentResolver().query(atturi, null, null, null, null);
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                        returnCursor.moveToFirst();
                        String fileName = returnCursor.getString(nameIndex);
                        long fileSize = returnCursor.getLong(sizeIndex);
                        LogHelper.d(TAG, "launcher_FILE_SELECT fileName = " + fileName);
                        LogHelper.d(TAG, "launcher_FILE_SELECT fileSize = " + fileSize);
                        if (fileSize > (1024 * 1024 * 10)) { // 10 MB
                            Toast.makeText(ConsultTalkActivity.this, R.string.max_send_size_10_mb, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            if (type.startsWith("image")) {
                                ArrayList<Uri> uriList = new ArrayList<Uri>();
                                uriList.add(atturi);
                                addImageAsync(uriList);
                            } else {
                                File cacheFile = CommUtil.copyMyExternalCacheDir(ConsultTalkActivity.this, atturi);
                                WorkingMessage workingMessage = new WorkingMessage();
                                workingMessage.fileSize = (int) fileSize;
                                workingMessage.mOriginFileName = fileName;
                                workingMessage.mUri = Uri.fromFile(cacheFile);
                                workingMessage.mAttachmentType = 4;
                                sendMMSAttachFile(workingMessage);
                            }
                        }
                    }
                }
            });

    View.OnClickListener attachBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The photo picker receives the remaining slot count. The camera path checks the
            // three-attachment limit itself before asking for permission.
            int viewId = view.getId();
            int attach_cnt = attachFileCnt();
            LogHelper.d(TAG, "click attachBtnClick");

            switch (viewId) {
                case R.id.add_photo_menu:
                    selectImageFiles(3 - attach_cnt);
                    break;
                case R.id.add_camera_menu:
                    if (3 == attach_cnt) {
                        Toast.makeText(ConsultTalkActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // From API 29 only the camera permission is requested. Older releases also
                    // need write access to external storage for the temporary photo file.
                    if (Build.VERSION.SDK_INT >= 29) {
                        CommUtil.permissionCheck(ConsultTalkActivity.this, new PermissionListener() {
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
                        CommUtil.permissionCheck(ConsultTalkActivity.this, new PermissionListener() {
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
                    break;
                case R.id.add_const_msg_menu:
                    Intent intent = new Intent(ConsultTalkActivity.this, ConstantMessageActivity.class);
                    intent.putExtra("m_type", "SMS");
                    launcher_GET_CONST_MSG.launch(intent);
                    break;
                case R.id.add_file_menu:
                    click_add_file_menu();
                    break;
            }
        }
    };

    /**
     * Uses a timestamped file name so each capture gets its own temporary file, and keeps it for
     * the result callback. A device without a camera app gets a toast instead of a crash.
     */
    private void requestTakePhoto() {
        LogHelper.d(TAG, "requestTakePhoto");
        take_photo_fileName = "tmp_photo_" + System.currentTimeMillis() + ".jpg";
        Uri outputFileUri = SmsUtil.makeTempFileURI(ConsultTalkActivity.this, take_photo_fileName);
        if (outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            launcher_TAKE_PICTURE.launch(takePictureIntent);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(ConsultTalkActivity.this, R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the keyboard first, then toggles the attachment menu.
     */
    private void clickChatAttachSendBtn() {
        LogHelper.d(TAG, "clickChatAttachSendBtn");
        hideChatInputWindow(editChatInput);
        if (addActionTypeWrap.getVisibility() != View.VISIBLE) {
            showAttachLayout(true);
        } else {
            showAttachLayout(false);
        }
    }

    /**
     * executePendingTransactions attaches the contact picker at once, before its container becomes
     * visible.
     */
    private void showSelectContactFragment() {
        LogHelper.d(TAG, "showSelectContactFragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = ContactFragment.newInstance(4);
        transaction.replace(R.id.contactContainer, fragment, "contactSelect");
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
        contactContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Public so the contact picker can close itself. Hides the container only when a
     * ContactFragment sits in it and the container is visible.
     */
    public void hideSelectContactFragment() {
        LogHelper.d(TAG, "hideSelectContactFragment");
        FragmentTransaction expireTransaction = getSupportFragmentManager().beginTransaction();
        Fragment hideFragment = getSupportFragmentManager().findFragmentById(R.id.contactContainer);
        if (hideFragment != null && ContactFragment.class.isInstance(hideFragment)) {
            if (contactContainer.getVisibility() == View.VISIBLE) {
                expireTransaction.remove(hideFragment);
                contactContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the contact picker with the chosen contacts. Each contact contributes its
     * representative number. A -1 result means the recipient limit was reached, so the remaining
     * contacts are skipped.
     */
    public void selectDoneContactList(ArrayList<ContactsInfo> contactList) {
        Iterator<ContactsInfo> iter = contactList.iterator();
        while (iter.hasNext()) {
            ContactsInfo contact = iter.next();
            String number = ContactUtil.findRepresentNumber(contact);

            int ret = addMoSmsRecepientNumber(number);
            if (ret == -1)
                break;
        }

        scrollDownSmsAddMember();
        hideSelectContactFragment();
    }

    private void hideChatInputWindow(EditText focusEdit) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focusEdit.getWindowToken(), 0);
        focusEdit.clearFocus();
    }

    /**
     * Commits half-typed recipient text, so the user need not press the add button before writing
     * the message.
     */
    private void checkInputNumberForAotoAdd() {
        String inputNumber = inputNumberEdit.getText().toString();
        if (!TextUtils.isEmpty(inputNumber)) {
            makeNewSmsInfo(inputNumber);

            inputNumberEdit.setText("");
            contactSearchListViewWrap.setVisibility(View.GONE);
        }
    }

    private void showAttachLayout(boolean show) {
        if (show) {
            addActionTypeWrap.setVisibility(View.VISIBLE);
        } else {
            if (addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Suggests contacts whose numbers match the typed digits. The list is shown only when matches
     * exist and the field is still non-empty.
     */
    private void findPhoneNumberInfo(String number) {
        ArrayList<McidInfo> mcidList = ManageAllContactInfo.getInstance(this).getMcidList2(this, number);
        if (mcidList != null && mcidList.size() != 0) {
            if (inputNumberEdit.length() == 0) {
                contactSearchListViewWrap.setVisibility(View.GONE);
                return;
            }
            ContactSearchListAdapter adapter = new ContactSearchListAdapter(this, mcidList, number);
            contactSearchListView.setAdapter(adapter);
            contactSearchListViewWrap.setVisibility(View.VISIBLE);
        } else {
            contactSearchListViewWrap.setVisibility(View.GONE);
        }
    }

    private void makeNewSmsInfo(String sendNumber) {
        addMoSmsRecepientNumber(sendNumber);
        scrollDownSmsAddMember();
    }

    /**
     * Posted so the scroll runs after the new chip has been laid out and the content height
     * includes it.
     */
    private void scrollDownSmsAddMember() {
        addedMemberScrollLayout.post(new Runnable() {
            @Override
            public void run() {
                addedMemberScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Returns 1 when added, 0 when skipped (a duplicate, fewer than 3 characters, or a number
     * containing * or #), and -1 when the set already holds max_send_sms_cnt numbers. For example,
     * with a limit of 2 and two numbers added, a third returns -1 after a toast. The chip shows
     * "name(number)" when the number has a cached name, otherwise the formatted number.
     */
    private int addMoSmsRecepientNumber(String sendNumber) {
        sendNumber = CommUtil.removeExtraStringInPhoneNumber(sendNumber);

        if (g_recipient_set.contains(sendNumber)) {
            return 0;
        } else {
            if (sendNumber.length() < 3) {
                LogHelper.d(TAG, "sendNumber size < 3 : " + sendNumber);
                return 0;
            }

            if (sendNumber.contains("*") || sendNumber.contains("#")) {
                LogHelper.d(TAG, "number include * and #,  so return : " + sendNumber);
                return 0;
            }

            // limit recipients to the max send count
            if (max_send_sms_cnt <= g_recipient_set.size()) {
                showAlertMsgForSmsMaxSendCnt();
                return -1;
            }
        }

        View view = View.inflate(this, R.layout.layout_sms_added_number, null);

        TextView addedNumber = (TextView) view.findViewById(R.id.addedNumber);

        String number_name = ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNameFromNumberToNameHashMap2(sendNumber);
        if (TextUtils.isEmpty(number_name)) {
            addedNumber.setText(CommUtil.changePhoneNumberFormat(sendNumber));
        } else {
            addedNumber.setText(number_name + "(" + sendNumber + ")");
        }

        ImageView addedNumberCancel = (ImageView) view.findViewById(R.id.addedNumberCancel);
        addedNumberCancel.setTag(sendNumber);
        addedNumberCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeMoSmsRecepientNumber((String) view.getTag());
            }
        });

        g_recipient_set.add(sendNumber);

        addedMemberFlexboxLayout.addView(view);

        addedMemberFlexboxLayout.setVisibility(View.VISIBLE);
        addedMemberScrollLayout.setVisibility(View.VISIBLE);
        return 1;
    }

    /**
     * Matches chips by the number stored on their cancel button, removes the first match from both
     * the layout and the set, then hides the chip area when no chips remain.
     */
    private void removeMoSmsRecepientNumber(String phoneNumber) {
        int count = addedMemberFlexboxLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = addedMemberFlexboxLayout.getChildAt(i);
            ImageView number_cancel = (ImageView) view.findViewById(R.id.addedNumberCancel);
            if (number_cancel.getTag() != null) {
                String tag = (String) number_cancel.getTag();
                if (phoneNumber.equals(tag)) {
                    addedMemberFlexboxLayout.removeViewAt(i);
                    g_recipient_set.remove(phoneNumber);
                    LogHelper.d(TAG, "removeMoSmsRecepientNumber number removed" + phoneNumber);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }

        count = addedMemberFlexboxLayout.getChildCount();
        if (count == 0) {
            addedMemberFlexboxLayout.setVisibility(View.GONE);
            addedMemberScrollLayout.setVisibility(View.GONE);
        }
    }

    private void showAlertMsgForSmsMaxSendCnt() {
        LogHelper.d(TAG, "showAlertMsgForSmsMaxSendCnt = " + max_send_sms_cnt);
        Toast.makeText(this, String.format(getString(R.string.sms_max_send_msg), max_send_sms_cnt), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills two parallel lists from the "mo" assignments: display labels for the spinner and bare
     * service ids for processCreateMOSMS. A label reads "name(id)" only when the name differs from
     * the id. With exactly one assignment the lists hold two entries, so that number is
     * preselected.
     */
    private void showRepNumberSelect() {
        List<ConsultTalkServiceInfo> serviceInfoList = consultTalkRoomManager.getConsultTalkAssignList("mo");
        List<String> rep_number_select_list = new ArrayList<>();
        rep_number_select_list.add(0, getString(R.string.mo_select_rep_number));
        rep_number_list.clear();
        rep_number_list.add(0, getString(R.string.mo_select_rep_number));

        for (ConsultTalkServiceInfo talkServiceInfo : serviceInfoList) {
            String assign_name = talkServiceInfo.service_id;
            if (!TextUtils.equals(talkServiceInfo.service_id, talkServiceInfo.service_name)) {
                assign_name = String.format("%s(%s)", talkServiceInfo.service_name, talkServiceInfo.service_id);
            }

            rep_number_select_list.add(assign_name);
            rep_number_list.add(talkServiceInfo.service_id);
        }

        ArrayAdapter<String> rep_number_adapter = new ArrayAdapter<>(this,
                R.layout.crm_menu_spinner, rep_number_select_list);

        rep_number_spinner.setAdapter(rep_number_adapter);
        if (rep_number_list.size() == 2) { // only one rep number, select it
            rep_number_spinner.setSelection(1);
        }
    }

    /**
     * Only for "mo" rooms. The length is measured in EUC-KR bytes, where Hangul takes 2 bytes, and
     * text above 90 bytes is labelled MMS. For example, 46 Hangul characters are 92 bytes, so MMS.
     * Over 3950 bytes or at least 4000 characters shows a warning dialog. If encoding fails, the
     * size stays 0 and the label stays SMS.
     */
    private void checkSmsOrMms() {
        if (!g_service_type.equals("mo")) return;

        String message = editChatInput.getText().toString().trim();

        int length = message.length();
        int byte_size = 0;
        try {
            byte_size = message.getBytes("euc-kr").length;
        } catch (Exception e) {
        }

        int before = isInputMsgType;
        String type = "SMS";
        isInputMsgType = 0;
        if (byte_size > 90) {
            type = "MMS";
            isInputMsgType = 2;
        }

        if ((byte_size > 3950) || (length >= 4000)) {
            CommUtil.vibrateOnce(this);
            new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.sms_max_bytes_length)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        inputMsgCntInfo.setText(type);
        // The device vibrates only when the label flips between SMS and MMS, not on every
        // keystroke.
        if (before != isInputMsgType) {
            CommUtil.vibrateOnce(this);
        }
    }

    private void showKeyboard(EditText focusText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True when the list can scroll in either direction, meaning its content is taller than the
     * view.
     */
    private boolean isScrollable() {
        return (messagesRecyclerView.canScrollVertically(1) || messagesRecyclerView.canScrollVertically(-1));
    }

    /**
     * With stackFromEnd set, a short list sits at the bottom and new items keep the bottom
     * anchored.
     */
    private void setStackFromEnd() {
        RecyclerView.LayoutManager layoutManager = messagesRecyclerView.getLayoutManager();
        ((LinearLayoutManager) layoutManager).setStackFromEnd(true);
    }

    View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // When the list's bottom edge moves up, it scrolls by the same amount so the messages
            // near the bottom stay visible. For example, a bottom going from 1800 to 1100 scrolls
            // the list by 700 px.
            if (bottom < oldBottom) {
                messagesRecyclerView.scrollBy(0, oldBottom - bottom);
            }
        }
    };

    private void showChatLodingProgress(boolean show) {
        if (show) {
            loadingProgressbar.setVisibility(View.VISIBLE);
        } else {
            loadingProgressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Both directions drop the previous search word, the highlight, the typed query and the result
     * adapter. Closing also hides the button that reopens results.
     */
    private void showSearchInputLayout(boolean show) {
        LogHelper.d(TAG, "showSearchInputLayout = " + show);
        if (show) {
            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);
        } else {
            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);
            searchOpenBtn.setVisibility(View.GONE);
        }

        g_before_search_txt = null;
        chatAdapter.showSearchText(null, null);
        searchInputEdit.setText("");
        searchAdapter = null;
    }

    /**
     * The status is sent as the spinner position in text form. "mo" rooms identify themselves by
     * representative number and other services by channel id. The local status is set to the new
     * position whether or not the request succeeded, so the spinner listener will not resend it.
     */
    private void onChange_counselSelect(int position) {
        LogHelper.d(TAG, "onChange_counselSelect position = " + position);
        if (g_roomInfo == null) return;

        String number = g_roomInfo.service_type.equals("mo") ? g_roomInfo.rep_number : g_roomInfo.ch_id;
        String counsel = String.valueOf(position);

        consultTalkRoomManager.requestChangeConsultTalkCounselStatus(g_roomInfo.room_key, counsel, number, new ConsultTalkRoomManager.CommonResultNotifyCallback() {
            @Override
            public void notifyResult(boolean success, String errMsg, int errCode) {
                String message = getString(R.string.common_error_happend);
                if (success) {
                    message = getString(R.string.settings_push_change_mode_success);
                } else {
                    message = errMsg;
                }

                Toast.makeText(ConsultTalkActivity.this, message, Toast.LENGTH_SHORT).show();
                g_roomInfo.counseling_status = position;
            }
        });
    }

    /**
     * CRM members are matched against the CRM server; all others against the address book.
     */
    private void getCustomerInfoFromServer() {
        if (TextUtils.equals(userInfo.member_type, CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())) {
            getFirstCRMUserInfo();
        } else {
            getFirstCustomerAddressInfo();
        }

    }

    /**
     * Marks this room as the one on screen, asks for its first page of messages (delivered to
     * notifyGetFirstConsultTalkMsg), and confirms the room as read with no specific message keys.
     * The spinner stays up until the first page arrives.
     */
    private void startExistConsultTalkRoom() {
        if (g_roomInfo == null) {
            LogHelper.e(TAG, "startExistConsultTalkRoom - No Room Key");
            finish();
            return;
        }

        LogHelper.d(TAG, "startExistConsultTalkRoom = " + g_roomInfo.room_key);
        showChatTopInfoLayout();

        consultTalkRoomManager.enterConsultTalkRoom(this, g_roomInfo.room_key);
        consultTalkRoomManager.getFirstConsultTalkMsg(g_roomInfo.room_key);

        consultTalkRoomManager.requestConfirmMyConsultTalkMsg(g_roomInfo.room_key, null);

        showChatLodingProgress(true);
    }

    /**
     * Builds the two header lines. With a customer key, the name comes from the contact cache or
     * falls back to the key, and the title is the service name in brackets. With customer numbers,
     * the title is a cached name; for several comma-separated numbers such as "a,b,c" it becomes
     * the group label with "(3)" and the second line is hidden. For "mo" the representative's name
     * or number is put in front.
     */
    private void showChatTopInfoLayout() {
        LogHelper.d(TAG, "showChatTopInfoLayout");
        if (g_roomInfo == null) return;

        String last_node = getString(R.string.customer);
        String name = "";

        if (!TextUtils.isEmpty(g_roomInfo.customer_key)) {
            name = ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNameFromNumberToNameHashMap(g_roomInfo.customer_key);
            if (name == null) {
                name = g_roomInfo.customer_key;
            }

            ConsultTalkServiceInfo consultTalkServiceInfo = consultTalkRoomManager.getConsultTalkAssignInfo(g_roomInfo.service_type, g_roomInfo.ch_id);
            if (consultTalkServiceInfo != null)
                last_node = String.format("[%s]", consultTalkServiceInfo.service_name);
        } else if (!TextUtils.isEmpty(g_roomInfo.customer_number)) {
            String find_name = ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNameFromNumberToNameHashMap(g_roomInfo.customer_number);
            if (find_name != null) {
                last_node = find_name;
            }

            String[] receiver_numbers = g_roomInfo.customer_number.split(",");
            if (receiver_numbers.length > 1) {
                last_node = getString(R.string.sms_group_send) + String.format("(%d)", receiver_numbers.length);
                chat_customer_key_txt.setVisibility(View.GONE);
            }
            name = CommUtil.changePhoneNumberFormat(g_roomInfo.customer_number);

            if (g_service_type.equals("mo")) {
                ConsultTalkServiceInfo consultTalkServiceInfo = consultTalkRoomManager.getConsultTalkAssignInfo("mo", g_roomInfo.rep_number);
                if (consultTalkServiceInfo != null) {
                    String repNumber = CommUtil.changePhoneNumberFormat(consultTalkServiceInfo.service_id);
                    String repName = !TextUtils.equals(consultTalkServiceInfo.service_id, consultTalkServiceInfo.service_name) ? consultTalkServiceInfo.service_name : repNumber;
                    last_node = String.format("[%s] %s", repName, last_node);
                }
            }
        }
        chat_change_counsel_status.setSelection(g_roomInfo.counseling_status);
        chat_customer_name_txt.setText(last_node);
        chat_customer_key_txt.setText(name);
        chat_menu_wrap.setVisibility(View.VISIBLE);
    }

    /**
     * Passing null tells the manager that no room is currently shown. Only "mo" rooms can be
     * created, so any other type closes the screen.
     */
    private void startCreateConsultTalkRoom() {
        consultTalkRoomManager.enterConsultTalkRoom(this, null);
        if (g_service_type.equals("mo")) {
            showNewMoSmsRecipientInputLayout();
        } else {
            LogHelper.e(TAG, "startCreateConsultTalkRoom - current, do not support create service :" + g_service_type);
            finish();
        }
    }

    /**
     * Prepares a fresh recipient form: clears earlier recipients, fills the representative-number
     * spinner and adds any numbers passed by the caller through addMoSmsRecepientNumber, so the
     * same filtering and limit apply.
     */
    private void showNewMoSmsRecipientInputLayout() {
        g_recipient_set.clear();
        inputNumberEdit.setText("");
        showRepNumberSelect();
        ArrayList<String> numbers = getIntent().getStringArrayListExtra(MO_RECIPIENT);
        if (numbers != null) {
            Iterator<String> iter = numbers.iterator();

            while (iter.hasNext()) {
                String number = iter.next();
                addMoSmsRecepientNumber(number);
            }
        }
        createNewSmsFormWrap.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the previous result first, so a repeat lookup starts fresh. "mo" rooms search by
     * customer number and others by customer key. A returned user counts as a match when its tel2,
     * tel1, tel, mobile or customer key equals the search key. Each match's name and company are
     * cached and saved to the database under the search key.
     */
    private void getFirstCRMUserInfo() {
        LogHelper.d(TAG, "getFirstCRMUserInfo");
        g_crmUserInfo = null;
        g_crmUserInfoList.clear();

        if (g_roomInfo == null) return;

        String search_key;
        boolean isMO = false;
        if (g_roomInfo.service_type.equals("mo")) {
            search_key = g_roomInfo.customer_number;
            isMO = true;
        } else {
            search_key = g_roomInfo.customer_key;
        }

        ConsultTalkRoomManager.requestGetCRMUser(ConsultTalkActivity.this, isMO, search_key, new AsyncSettingsServerHttp.GetCRMUserInfoInterface() {
            @Override
            public void notifyCRMUserInfo(ArrayList<CRMUserInfo> crmUserList) {
                LogHelper.d(TAG, "getFirstCRMUserInfo crmUserList cnt = " + crmUserList.size());
                isGetCustomerUserInfo = true;

                for (int i = 0; i < crmUserList.size(); i++) {
                    CRMUserInfo crmUserInfo = crmUserList.get(i);
                    boolean find_user = false;
                    if (TextUtils.equals(crmUserInfo.addr_tel2, search_key)) {
                        find_user = true;
                    }

                    if (TextUtils.equals(crmUserInfo.addr_tel1, search_key)) {
                        find_user = true;
                    }

                    if (TextUtils.equals(crmUserInfo.addr_tel, search_key)) {
                        find_user = true;
                    }

                    if (TextUtils.equals(crmUserInfo.addr_mobile, search_key)) {
                        find_user = true;
                    }

                    if (TextUtils.equals(crmUserInfo.customer_key, search_key)) {
                        find_user = true;
                    }

                    if (find_user) {
                        // A name not yet cached for this key means the header and room list show
                        // stale text, so a refresh is scheduled.
                        if (ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNumberToCRMNameHashMap(search_key) == null) {
                            // add in the name to crm
                            refreshRoom = true;
                        }
                        String company = "";
                        if (!TextUtils.isEmpty(crmUserInfo.addr_member_company))
                            company = crmUserInfo.addr_member_company;

                        ManageAllContactInfo.getInstance(ConsultTalkActivity.this).setNumberToCRMNameHashMap(search_key, crmUserInfo.addr_member_name, company);
                        DBManager.getInstance(ConsultTalkActivity.this).insertOrUpdateUserName(search_key, crmUserInfo.addr_member_name, company, "crm");
                        g_crmUserInfoList.add(crmUserInfo);
                    }
                }

                if (refreshRoom) {
                    refreshRoom = false;
                    showChatTopInfoLayout();
                    consultTalkRoomManager.refreshConsultTalkRoomUI();
                }
            }
        });
    }

    /**
     * Non-"mo" rooms keep only the first returned contact whose customer key equals the search
     * key. "mo" rooms keep every contact that has the customer number in any number category. Each
     * matched contact's numbers, and its customer key, are then cached against that contact, and
     * any name new to the cache triggers a single header and room-list refresh.
     */
    private void getFirstCustomerAddressInfo() {
        LogHelper.d(TAG, "getFirstCustomerAddressInfo");

        g_customerContactInfo = null;
        g_customerAddressList.clear();
        if (g_roomInfo == null) return;

        String search_key = null;
        if (g_roomInfo.service_type.equals("mo")) {
            search_key = g_roomInfo.customer_number;
        } else {
            search_key = g_roomInfo.customer_key;
        }

        if (search_key == null) {
            LogHelper.e(TAG, "getFirstCustomerAddressInfo searchKey is null, abnormal value");
            return;
        }

        // A final copy of the key so the anonymous callback can read it.
        String search_key_f = search_key;
        consultTalkRoomManager.requestSearchUserAddress(search_key, new ConsultTalkRoomManager.ContactListCallback() {
            @Override
            public void notifyResult(List<ContactsInfo> contactsDataList) {
                if (!g_roomInfo.service_type.equals("mo")) {
                    for (int i = 0; i < contactsDataList.size(); i++) {
                        if (TextUtils.equals(contactsDataList.get(i).customer_key, search_key_f)) {
                            g_customerAddressList.add(contactsDataList.get(i));
                            break;
                        }
                    }
                } else {
                    Iterator<ContactsInfo> iter = contactsDataList.iterator();
                    while (iter.hasNext()) {
                        ContactsInfo si = iter.next();
                        for (int i = 0; i < si.number_mobile.size(); i++) {
                            if (TextUtils.equals(si.number_mobile.get(i).nums, search_key_f)) {
                                g_customerAddressList.add(si);
                                break;
                            }
                        }

                        for (int i = 0; i < si.number_work.size(); i++) {
                            if (TextUtils.equals(si.number_work.get(i).nums, search_key_f)) {
                                g_customerAddressList.add(si);
                                break;
                            }
                        }

                        for (int i = 0; i < si.number_home.size(); i++) {
                            if (TextUtils.equals(si.number_home.get(i).nums, search_key_f)) {
                                g_customerAddressList.add(si);
                                break;
                            }
                        }

                        for (int i = 0; i < si.number_fax.size(); i++) {
                            if (TextUtils.equals(si.number_fax.get(i).nums, search_key_f)) {
                                g_customerAddressList.add(si);
                                break;
                            }
                        }

                        for (int i = 0; i < si.number_other.size(); i++) {
                            if (TextUtils.equals(si.number_other.get(i).nums, search_key_f)) {
                                g_customerAddressList.add(si);
                                break;
                            }
                        }
                    }
                }

                isGetCustomerUserInfo = true;

                if (g_customerAddressList.size() > 0) { // found user info
                    for (int k = 0; k < g_customerAddressList.size(); k++) {
                        ContactsInfo contactsInfo = g_customerAddressList.get(k);
                        LogHelper.d(TAG, "contactsInfo idx[" + contactsInfo.idx + "], name[" + contactsInfo.username + "]");

                        for (int i = 0; i < contactsInfo.number_other.size(); i++) {
                            ContactsNumInfo contactsNumberInfo = contactsInfo.number_other.get(i);
                            if (ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNumberToNameHashMap(contactsNumberInfo.nums) == null) {
                                // add in the name to contact
                                refreshRoom = true;
                            }

                            ManageAllContactInfo.getInstance(ConsultTalkActivity.this).setNumberToNameHashMap(contactsNumberInfo.nums, contactsInfo);
                        }

                        for (int i = 0; i < contactsInfo.number_fax.size(); i++) {
                            ContactsNumInfo contactsNumberInfo = contactsInfo.number_fax.get(i);
                            if (ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNumberToNameHashMap(contactsNumberInfo.nums) == null) {
                                // add in the name to contact
                                refreshRoom = true;
                            }

                            ManageAllContactInfo.getInstance(ConsultTalkActivity.this).setNumberToNameHashMap(contactsNumberInfo.nums, contactsInfo);
                        }

                        for (int i = 0; i < contactsInfo.number_home.size(); i++) {
                            ContactsNumInfo contactsNumberInfo = contactsInfo.number_home.get(i);
                            if (ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNumberToNameHashMap(contactsNumberInfo.nums) == null) {
                                // add in the name to contact
                                refreshRoom = true;
                            }

                            ManageAllContactInfo.getInstance(ConsultTalkActivity.this).setNumberToNameHashMap(contactsNumberInfo.nums, contactsInfo);
                        }

                        for (int i = 0; i < contactsInfo.number_work.size(); i++) {
                            ContactsNumInfo contactsNumberInfo = contactsInfo.number_work.get(i);
                            if (ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNumberToNameHashMap(contactsNumberInfo.nums) == null) {
                                // add in the name to contact
                                refreshRoom = true;
                            }

                            ManageAllContactInfo.getInstance(ConsultTalkActivity.this).setNumberToNameHashMap(contactsNumberInfo.nums, contactsInfo);
                        }

                        for (int i = 0; i < contactsInfo.number_mobile.size(); i++) {
                            ContactsNumInfo contactsNumberInfo = contactsInfo.number_mobile.get(i);
                            if (ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNumberToNameHashMap(contactsNumberInfo.nums) == null) {
                                // add in the name to contact
                                refreshRoom = true;
                            }

                            ManageAllContactInfo.getInstance(ConsultTalkActivity.this).setNumberToNameHashMap(contactsNumberInfo.nums, contactsInfo);
                        }

                        if (!TextUtils.isEmpty(contactsInfo.customer_key)) {
                            if (ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNumberToNameHashMap(contactsInfo.customer_key) == null) {
                                // add in the name to contact
                                ManageAllContactInfo.getInstance(ConsultTalkActivity.this).setNumberToNameHashMap(contactsInfo.customer_key, contactsInfo);
                                refreshRoom = true;
                            }
                        }
                    }
                }

                if (refreshRoom) {
                    refreshRoom = false;
                    showChatTopInfoLayout();
                    consultTalkRoomManager.refreshConsultTalkRoomUI();
                }
            }
        });
    }

    /**
     * Jumps to the last adapter position without animation.
     */
    private void goScrollLastMessage() {
        messagesRecyclerView.scrollToPosition(messagesRecyclerView.getAdapter().getItemCount() - 1);
    }

    /**
     * Places the target message's top half the list height below the list's top. For example, in a
     * 1600 px list it sits 800 px down, roughly mid-screen.
     */
    private void goSearchScrollMessage(int position) {
        int heightLattice = messagesRecyclerView.getHeight() / 2;
        LinearLayoutManager layoutManager = LinearLayoutManager.class.cast(messagesRecyclerView.getLayoutManager());
        layoutManager.scrollToPositionWithOffset(position, heightLattice);
    }

    /**
     * The bar is shown with the given text only for incoming messages that arrive while the user
     * is scrolled away from the end, and hidden once the end is reached or the bar is tapped.
     */
    private void showReceiveConsultTalkChatPopup(boolean receive, String noti_message) {
        if (receive) {
            belowNotiRect.setVisibility(View.VISIBLE);
            notiyText.setText(noti_message);
        } else {
            belowNotiRect.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the room as being on screen again and cancels its pending notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        if (g_roomInfo != null) {
            consultTalkRoomManager.enterConsultTalkRoom(this, g_roomInfo.room_key);
            MessageNoticeService.pushConsultTalkNotiyCancel(this, g_roomInfo.room_key);
        }
    }

    /**
     * Tells the manager that no room is on screen while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
        consultTalkRoomManager.enterConsultTalkRoom(this, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogHelper.d(TAG, "onStop");
    }

    /**
     * Detaches the screen from the manager and clears its message state so no callback reaches a
     * destroyed activity. It also deletes the external cache directory that holds copied
     * attachment files.
     */
    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        if (consultTalkRoomManager != null) {
            consultTalkRoomManager.enterConsultTalkRoom(this, null);
            consultTalkRoomManager.setConsultTalkChatCallback(null);
            consultTalkRoomManager.initConsultTalkMessageValue();
        }
        CommUtil.deleteExternalCacheDir(this);
        super.onDestroy();
    }

    /**
     * Back closes layers in order: the attachment menu, then the search drawer, then the search
     * bar. Only when none is open does it finish the screen.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            } else if (drawer_layout.isDrawerOpen(right_drawerLayout)) {
                drawer_layout.closeDrawer(right_drawerLayout);
            } else {
                if (searcInputWrap.getVisibility() == View.VISIBLE) {
                    showSearchInputLayout(false);
                } else {
                    finish();
                }
            }
        }
    };

    private void setNotifyChatCallback() {
        // Manager callbacks may arrive off the main thread, so each one posts its UI work through
        // runOnUiThread.
        consultTalkRoomManager.setConsultTalkChatCallback(new ConsultTalkRoomManager.ConsultTalkChatCallback() {
            @Override
            public void notifyGetFirstConsultTalkMsg(List<ChatMessagesInfo> chatListInfoList) {
                LogHelper.d(TAG, "notifyGetFirstConsultTalkMessage chatListInfoList cnt = " + chatListInfoList.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts listening for live messages only after the first page has been
                        // delivered, then fills the list and scrolls to the end. A deferred send
                        // from room creation runs here, once, and is then cleared.
                        consultTalkRoomManager.consultTalkSetMessagesListen(g_roomInfo.room_key);
                        chatAdapter.setData(chatListInfoList);
                        goScrollLastMessage();
                        showChatLodingProgress(false);

                        if (g_delaySendMsg) {
                            onClick_sendMessageBtn("g_delaySendMsg");
                            g_delaySendMsg = false;
                        }
                    }
                });
            }

            @Override
            public void notifyAddNewMsg(ChatMessagesInfo newMsgInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.d(TAG, "notifyAddNewMsg = " + newMsgInfo.getMessage_key());
                        // The adapter takes the manager's whole message list, not just the new
                        // item. Own messages always scroll to the end. Messages from others scroll
                        // only when the latest message was already showing; otherwise a popup
                        // names the sender, falling back to "customer" or the room's consultant.
                        // Each new message is then confirmed as read.
                        chatAdapter.updateMessageList(consultTalkRoomManager.chatListInfoList);
                        if (newMsgInfo.is_me == 1) { // my message
                            goScrollLastMessage();
                        } else {
                            if (g_isShowingLastMsg) { // visible end scroll
                                goScrollLastMessage();
                            } else {
                                String name = "";
                                if (newMsgInfo.from_customer) { // notify customer
                                    name = ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNameFromNumberToNameHashMap2(newMsgInfo.chat_sender);
                                    if (name == null)
                                        name = getString(R.string.customer);
                                } else { // notify consultant
                                    name = ManageAllContactInfo.getInstance(ConsultTalkActivity.this).getNameFromNumberToNameHashMap2(newMsgInfo.chat_sender);
                                    if (name == null)
                                        name = g_roomInfo.consultant;
                                }
                                String noti_message = String.format("[%s] %s", name, newMsgInfo.getMessage());
                                showReceiveConsultTalkChatPopup(true, noti_message);
                            }
                        }

                        List<String> messageKeyList = new ArrayList<>();
                        messageKeyList.add(newMsgInfo.getMessage_key());
                        consultTalkRoomManager.requestConfirmMyConsultTalkMsg(g_roomInfo.room_key, messageKeyList);
                    }
                });
            }

            @Override
            public void notifyUpdateMsg(ChatMessagesInfo updateMsgInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.d(TAG, "notifyUpdateMsg = " + updateMsgInfo.getMessage_key());
                        chatAdapter.updateMessage(updateMsgInfo);
                    }
                });
            }

            @Override
            public void notifyMoreMsg(int cnt) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.d(TAG, "notifyMoreMsg cnt = " + cnt);
                        // A non-empty page updates the list and, if a search jump is pending,
                        // retries it, which may request another page. An empty page means no older
                        // messages remain, so the pending jump is dropped and the spinner hidden.
                        if (cnt > 0) {
                            chatAdapter.updateMessageList(consultTalkRoomManager.chatListInfoList);
                            if (g_go_searchMsgKey != null) {
                                onClick_searchMessageItem(g_go_searchMsgKey);
                            } else {
                                showChatLodingProgress(false);
                            }
                        } else {
                            g_go_searchMsgKey = null;
                            showChatLodingProgress(false);
                        }
                    }
                });
            }

            @Override
            public void notifyUpdateMyPreSendMsg(ChatMessagesInfo preMsgInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.d(TAG, "notifyUpdateMyPreSendMsg preMsgInfo = " + preMsgInfo.getClient_key());
                        // Replaces the locally shown preview of a message this user sent with the
                        // confirmed version, matched by client key.
                        chatAdapter.replacePreViewMessage(preMsgInfo);
                    }
                });
            }
        });
    }

    /**
     * The context menu is registered only while it opens and is then unregistered, so a long press
     * on the menu view does not open it.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideChatInputWindow(editChatInput);
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    };

    private ProgressDialog progressDlg = null;

    /**
     * Shows a non-cancelable dialog that blocks input until hideProgress dismisses it, as the
     * backup flow does on every outcome.
     */
    private void showProgress(final String message) {
        progressDlg = new ProgressDialog(ConsultTalkActivity.this);
        progressDlg.setCancelable(false);
        progressDlg.setMessage(message);
        progressDlg.show();
    }

    private void hideProgress() {
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }
}
