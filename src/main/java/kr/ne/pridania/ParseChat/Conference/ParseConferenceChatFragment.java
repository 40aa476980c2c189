/*
 * Shows the text chat pane of a video conference room and drives it through a
 * ParseConferenceChatManager, which calls back into this fragment through its ChatUIInterface
 * methods. onCreateView reads the room key and voice-only flag from the arguments, binds the
 * views, registers the fragment as the manager's callback and requests the first batch of
 * messages. notifyGetInitFirstMessage then attaches the list adapter and starts live listening.
 * From there, scrolling to either end of the list pages in older or newer messages, and new
 * messages either scroll the list or raise a popup. Search runs through the room manager, and its
 * results share a right-side drawer with the member list; the manager callback is set again in
 * onResume and cleared in onPause.
 */
package kr.ne.pridania.ParseChat.Conference;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatActivityMenuMemberListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatSearchResultListAdapter;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceUtils;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Besides the manager callbacks, the host uses setUICallBack, onBackPressed, onClose,
 * setUserVisible and the member getters; getArguments() must hold "roomKey" before the view is
 * created.
 */
public class ParseConferenceChatFragment extends Fragment implements ParseConferenceChatManager.ChatUIInterface {

    private static final String TAG = ParseConferenceChatFragment.class.getSimpleName();

    /**
     * True only when the last row is on screen and the manager reports nothing newer to load;
     * updateChatUIList uses it to choose between auto-scrolling and the new-message popup. It
     * starts true so messages arriving before any scroll event scroll the list down.
     */
    private boolean lastItemView = true;
    /**
     * Read from the "ONLY_VOICE_CALL" argument, passed to the manager and used in setContent to
     * tint the message list background.
     */
    private boolean onlyVoiceChat = false;

    /** chat room view object */
    private View view;
    private ListView messagesListView;
    private RelativeLayout chatInputWrap;
    private ProgressBar syncProgressbar;
    private EditText editChatInput;
    private Button chat_msg_send_btn;

    /** chat menu view object */
    private RelativeLayout chat_menu_wrap;
    private RelativeLayout searchBtn;

    /** search menu view object */
    private RelativeLayout searcInputWrap;
    private RelativeLayout searchExitArrowBtn;
    private ImageButton searchOpenBtn;
    private CustomEditText searchInputEdit;
    private TextView searchResultDesc;
    private RelativeLayout searchResultLayout;
    private ListView searchResultListView;

    private RelativeLayout toEndChatMsgBtn;
    private RelativeLayout belowNotiRect;
    private TextView notiyText;

    /** chat info data */
    private String roomKey = "";
    /**
     * Loaded from the local database in onCreate; reSortChatMenuListAndShow uses it to leave the
     * user out of the sorted members and put them first.
     */
    private String myID;

    /** ui adapter */
    private ChatActivityMenuMemberListAdapter menuMemberListAdapter;
    private ChatSearchResultListAdapter searchResultListAdapter;

    /** last chat touch position */
    private float lastTouchX;
    private float lastTouchY;
    private float initialTouchX;
    private float initialTouchY;

    /** chat member layout */
    private ListView nowChatMemberList;
    private RelativeLayout chatMemberLayout;

    /** data */
    private RoomListInfo thisChatRoom;
    /**
     * Stays null when the room manager has no info for roomKey; getChatMemberCnt reports 0 in that
     * case.
     */
    private ArrayList<ChattingMemberInfo> chatMembers;
    /**
     * Rebuilt from scratch each time the member menu opens, then pushed into menuMemberListAdapter
     * via setData.
     */
    private ArrayList<ChatMenuMemberInfo> chatMenuMemberInfoArrayList;
    /**
     * Holds the latest non-empty search result; showSearchInputLayout sets it back to null
     * whenever the search bar opens or closes.
     */
    private ArrayList<ChatSearchInfo> mSearchResultArrayList;

    private ParseConferenceRoomManager parseConferenceRoomManager;
    private ParseConferenceChatManager chatManager;
    /**
     * Set only when a non-blank, trimmed search term is submitted; it is passed to the result
     * adapter and to the manager when jumping to a result.
     */
    private String searchTxt;

    /** sliding menu */
    private DrawerLayout drawer_layout;
    private RelativeLayout right_drawerLayout;
    private RelativeLayout chatMenu;

    /** listener */
    private ConferenceUtils.ChatUIInterface chatUICallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers and the user id are fetched here, before any view exists, because
        // onCreateView relies on all three.
        parseConferenceRoomManager = ParseUserManager.getInstance().getParseConferenceRoomManager();
        chatManager = new ParseConferenceChatManager(getActivity());
        myID = DBManager.getInstance(getContext()).selectUserInfo().user_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        view = inflater.inflate(R.layout.fragment_video_chat, container, false);
        // getArgumentValue must come before setContent, since setContent reads onlyVoiceChat to
        // pick the list background.
        getArgumentValue();
        setContent();

        // The room info can be missing, in which case chatMembers stays null and checkInputWrap
        // keeps the input visible.
        thisChatRoom = parseConferenceRoomManager.getChatRoomInfo(roomKey);
        if (thisChatRoom != null) {
            chatMembers = thisChatRoom.getMembers();
            LogHelper.e(TAG, "chatMembers cnt = " + chatMembers.size());
        }

        messagesListView.setOnScrollListener(onScrollListener);

        // Mode, callback and room key are set before getFirstMsgFromParse so the manager's
        // notifyGetInitFirstMessage reaches this fragment with the right room.
        chatManager.setOnlyVoiceChatMode(onlyVoiceChat);
        chatManager.setChatUIInterface(ParseConferenceChatFragment.this);
        chatManager.setRoomKey(roomKey);
        chatManager.getFirstMsgFromParse(roomKey);

        // The adapter starts from the current member menu list; reSortChatMenuListAndShow later
        // swaps in fresh data through setData.
        menuMemberListAdapter = new ChatActivityMenuMemberListAdapter(getContext(), chatMenuMemberInfoArrayList);
        nowChatMemberList.setAdapter(menuMemberListAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start so the input hides when the room has one member or fewer.
        checkInputWrap();
    }

    /**
     * Returns true when the press was consumed: an open drawer closes first, then an open search
     * bar; otherwise false leaves the press to the host.
     */
    public boolean onBackPressed() {
        if (drawer_layout.isDrawerOpen(right_drawerLayout)){
            drawer_layout.closeDrawer(right_drawerLayout);
            return true;
        }
        else if (searcInputWrap.getVisibility() == View.VISIBLE) {
            showSearchInputLayout(false);
            return true;
        }
        return false;
    }

    // 검색 결과 대화 클릭 시
    private void getMessageBySearchTransactionTime(long trasaction_time) {
        LogHelper.d(TAG, "getMessageBySearchKey " + trasaction_time);
        syncProgressbar.setVisibility(View.VISIBLE);
        chatManager.getMessageBySearchTransactionTime(trasaction_time, searchTxt);
    }

    public void setUICallBack(ConferenceUtils.ChatUIInterface chatUICallback) {
        this.chatUICallback = chatUICallback;
    }

    private void getArgumentValue() {
        // Requires non-null arguments; a missing "ONLY_VOICE_CALL" defaults to false.
        Bundle bundle = getArguments();
        roomKey = bundle.getString("roomKey");
        LogHelper.d(TAG, "roomKey = " + roomKey);
        onlyVoiceChat = bundle.getBoolean("ONLY_VOICE_CALL", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume");
        // Registered again here because onPause clears it; without this, callbacks after a
        // pause/resume cycle would not reach the fragment.
        chatManager.setChatUIInterface(ParseConferenceChatFragment.this);
        /** 방진입으로 인한 노티 처리 */
        MessageNoticeService.enterVideoRoom(getContext(), roomKey);
        MessageNoticeService.pushVideoNotiyCancel(getContext() , roomKey);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.e(TAG, "onPause");
        // Cleared so the manager stops touching views while the fragment is paused.
        chatManager.setChatUIInterface(null);
        // Passes the literal "onPause" in place of a room key, replacing the entered-room value
        // set in onResume.
        MessageNoticeService.enterVideoRoom(getContext(), "onPause");
    }

    @Override
    public void notifyGetInitFirstMessage() {
        LogHelper.e(TAG, "notifyGetInitFirstMessage ok");
        syncProgressbar.setVisibility(View.GONE);
        chatManager.setUIAdapter(messagesListView);
        scrollDown();
        chatManager.setMessagesListen(roomKey);
    }

    @Override
    public void notifyGetUpperMessage(int previousMsgCnt) {
        // 이전 메시지 가져왔을 때 ( 윗쪽 )
        syncProgressbar.setVisibility(View.GONE);
        scrollDown(previousMsgCnt);
    }

    @Override
    public void notifyMultiChatMemberExit(int leaveCnt) {
        // Room info is looked up again because members left, then the input visibility is
        // rechecked against the new count.
        LogHelper.d(TAG, "notifyMultiChatMemberExit = " + leaveCnt);
        thisChatRoom = parseConferenceRoomManager.getChatRoomInfo(roomKey);
        chatMembers = thisChatRoom.getMembers();
        checkInputWrap();
    }

    @Override
    public void notifyCheckChangedMyUnreadMsgCnt() {

        // Forwards the unread-count change to the host callback set through setUICallBack.
        chatUICallback.onChangedMyUnreadCnt();
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> mSearchResultArrayList) {

        // On no results, the earlier result list and adapter are kept, but the button that reopens
        // them is hidden.
        if (mSearchResultArrayList == null || mSearchResultArrayList.size() == 0) {
            LogHelper.d(TAG, "notifySearchChatMsg no search result");
            Toast.makeText(getContext(), R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
            searchOpenBtn.setVisibility(View.GONE);
            return;
        }
        int search_cnt = mSearchResultArrayList.size();
        LogHelper.d(TAG, "notifySearchChatMsg " + search_cnt);
        // The result count fills the format placeholder in the description string.
        String desc_string = String.format(getString(R.string.chat_search_result_desc), search_cnt);
        searchResultDesc.setText(desc_string);

        searchOpenBtn.setVisibility(View.VISIBLE);

        // A new adapter is built for each result set so it carries the current searchTxt.
        this.mSearchResultArrayList = mSearchResultArrayList;
        searchResultListAdapter = new ChatSearchResultListAdapter(getContext(), searchTxt, this.mSearchResultArrayList);
        searchResultListView.setAdapter(searchResultListAdapter);

        openSearchResultSlideMenu();
    }

    /**
     * The drawer holds both the member list and the search results, so this shows the results
     * panel, hides the member panel, and opens the drawer from code because it is normally locked
     * closed.
     */
    private void openSearchResultSlideMenu() {

        hideChatInputWindow(searchInputEdit);

        chatMemberLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);

        drawer_layout.openDrawer(right_drawerLayout);
    }

    /**
     * Recorded when a newer-message page is requested; notifyGetDownMessage scrolls back near it
     * once the page arrives.
     */
    int mFirstVisibleItem = 0;
    /**
     * Kept current by onScrollStateChanged so the popup and end buttons can ignore taps during a
     * fling.
     */
    int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Set when a newer-page request is accepted or a search jump starts, and cleared in the
     * delayed runnables of notifyGetUpDownMsg and notifyGetDownMessage; while set, repeated
     * onScroll calls at the bottom issue no further requests.
     */
    private boolean stopGetDownMessage = false;
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Both conditions are needed: after a search jump the bottom row can be visible while
            // newer messages are still unloaded, and then the list is not at its true end.
            lastItemView = firstVisibleItem + visibleItemCount == totalItemCount &&
                    chatManager.isNoMoreDownMsg();

            // At the true end, the new-message popup and the jump-to-end button are both hidden.
            if (lastItemView) {
                if (belowNotiRect.getVisibility() == View.VISIBLE) {
                    belowNotiRect.setVisibility(View.GONE);
                }

                /** 리스트 맨 끝이면 이전 대화보기 버튼 사라지게 */
                if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.GONE);
                }

            } else {
                /** 채팅 리스트 아래미 데이터가 있으면 리스트 맨 끝으로 가는 버튼이 나오도록 처리 */
                if (belowNotiRect.getVisibility() != View.VISIBLE) {

                    if (toEndChatMsgBtn.getVisibility() != View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.VISIBLE);
                    }

                } else {

                    /** 아래에 새로운 메시지 팝업이 오른경우 리스트 맨 끝으로 가는 버튼은 사라져야 함 */
                    if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.GONE);
                    }
                }
            }

            // The manager's boolean result decides whether a request actually started; the
            // progress bar is shown only then, so frequent onScroll calls at row 0 do not flash
            // it.
            if (firstVisibleItem == 0) {
                if (chatManager.getUpperMessage(roomKey)) {
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            } else if(firstVisibleItem + visibleItemCount == totalItemCount) {

                if (stopGetDownMessage) {
                    LogHelper.d(TAG, ">>>>> onScroll Down... now stopGetDownMessage true");
                    return;
                }

                // mFirstVisibleItem is saved only when the request starts, so the restore in
                // notifyGetDownMessage uses the position from that moment.
                if (chatManager.getDownMessage(roomKey)) {
                    stopGetDownMessage = true;
                    mFirstVisibleItem = firstVisibleItem;
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void notifyGetUpDownMsg(final int msgKeyPosition) {

        LogHelper.d(TAG, "notifyGetUpDownMsg msgKeyPosition = " + msgKeyPosition);

        syncProgressbar.setVisibility(View.GONE);
        messagesListView.clearFocus();
        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (msgKeyPosition - 3 > 0) {
                        messagesListView.setSelection(msgKeyPosition-3);
                    } else if (msgKeyPosition - 2 > 0) {
                        messagesListView.setSelection(msgKeyPosition-2);
                    } else if(msgKeyPosition - 1 > 0) {
                        messagesListView.setSelection(msgKeyPosition-1);
                    } else {
                        messagesListView.setSelection(msgKeyPosition);
                    }
                } catch (Exception e) {

                }
                // Cleared after the selection, so bottom paging resumes only once the list has
                // settled at the target.
                stopGetDownMessage = false;
            }
        }, 100);
    }

    @Override
    public void notifyGetDownMessage(final int msgKeyPosition) {

        LogHelper.d(TAG, "notifyGetDownMessage msgKeyPosition = " + msgKeyPosition );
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

    public void checkInputWrap() {
        // A room with one member or fewer hides the input; unknown room info keeps it visible.
        if (thisChatRoom != null && thisChatRoom.getMemberCnt() <= 1) {
            chatInputWrap.setVisibility(View.GONE);
        } else {
            chatInputWrap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On an empty list getCount() - 1 is -1; any exception from setSelection is swallowed.
     */
    public void scrollDown() {
        try {
            messagesListView.setSelection(messagesListView.getCount() - 1);
        } catch (Exception e) {

        }
    }

    /**
     * Used after older messages are prepended to keep the previous first row in view.
     */
    private void scrollDown(int targetPosition) {
        try {
            messagesListView.setSelection(targetPosition);
        } catch (Exception e) {

        }
    }

    /**
     * Must run after the layout is inflated into view; it binds every widget field and wires all
     * click, text, editor and drawer listeners.
     */
    private void setContent() {

        /** 새로운 메시지 왔을 대 알림 팝업 */
        belowNotiRect = (RelativeLayout)view.findViewById(R.id.belowNotiRect);
        belowNotiRect.setOnClickListener(belowNotiAndToEndBtnClickListener);
        notiyText = (TextView)view.findViewById(R.id.notiyText);

        /** 채팅 리스트 맨 끝으로 가는 버튼 */
        toEndChatMsgBtn = (RelativeLayout)view.findViewById(R.id.toEndChatMsgBtn);
        toEndChatMsgBtn.setOnClickListener(belowNotiAndToEndBtnClickListener);

        /** chat listview */
        messagesListView = (ListView) view.findViewById(R.id.messagesListView);

        if (onlyVoiceChat) {
            // Only the voice-only mode changes the list background; otherwise the layout default
            // stays.
            messagesListView.setBackgroundColor(getContext().getResources().getColor(R.color.video_chat_voice_only_chat_bg_color));
        }

        /** chat input */
        editChatInput = (EditText) view.findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(sendMsgWatcher);

        /** chat input send btn */
        chat_msg_send_btn = (Button) view.findViewById(R.id.chat_msg_send_btn);
        chat_msg_send_btn.setOnClickListener(sendMsgBtnOnClick);

        /** chat input wrap layout */
        chatInputWrap = (RelativeLayout) view.findViewById(R.id.chatInputWrap);

        /** progressbar */
        syncProgressbar = (ProgressBar)view.findViewById(R.id.syncProgressbar);

        /** chat bottom menu */
        chat_menu_wrap = (RelativeLayout) view.findViewById(R.id.chat_menu_wrap);

        /** search menu */
        searchBtn = (RelativeLayout) view.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(searchMenuClickListener);
        searcInputWrap = (RelativeLayout) view.findViewById(R.id.searcInputWrap);
        searchExitArrowBtn = (RelativeLayout) view.findViewById(R.id.searchExitArrowBtn);
        searchExitArrowBtn.setOnClickListener(searchMenuClickListener);
        searchOpenBtn = (ImageButton) view.findViewById(R.id.searchOpenBtn);
        searchOpenBtn.setOnClickListener(searchMenuClickListener);
        searchInputEdit = (CustomEditText) view.findViewById(R.id.searchInputEdit);
        // On the keyboard search action: an empty room shows a toast, a blank term is ignored, and
        // a real term hides the keyboard and starts the room manager search. Before the manager
        // attaches an adapter, getAdapter() returns null, the catch logs it, and false is
        // returned.
        searchInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        if (messagesListView.getAdapter().getCount() == 0) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(getContext(), R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        String search_term = searchInputEdit.getText().toString().trim();
                        if(search_term.length() == 0) {
                            return true;
                        }
                        searchTxt = search_term;
                        LogHelper.d(TAG, "searchTxt = " + searchTxt);
                        hideChatInputWindow(searchInputEdit);
                        parseConferenceRoomManager.searchChatWord(roomKey, searchTxt);
                        return true;
                    } catch (Exception error) {
                        LogHelper.e(TAG , "Error onEditorAction " + error.getMessage());
                        return false;
                    }
                }
                return false;
            }
        });

        /** 검색결과 리스트 */
        searchResultLayout = (RelativeLayout)view.findViewById(R.id.searchResultLayout);
        searchResultListView = (ListView)view.findViewById(R.id.searchResultList);
        searchResultListView.setOnItemClickListener(searchListViewClickListener);

        searchResultDesc = (TextView) view.findViewById(R.id.searchResultDesc);

        /** chat menu slide */
        drawer_layout = (DrawerLayout)view.findViewById(R.id.drawer_layout);
        right_drawerLayout = (RelativeLayout)view.findViewById(R.id.right_drawerLayout);
        chatMenu = (RelativeLayout) view.findViewById(R.id.chatMenu);
        chatMenu.setOnClickListener(menuClickListener);
        // Locked closed so the drawer cannot be swiped open; only the menu button and search
        // results open it, and drawerListener changes the lock while it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener);

        /** chat member */
        nowChatMemberList = (ListView)view.findViewById(R.id.nowChatMemberList);
        chatMemberLayout = (RelativeLayout)view.findViewById(R.id.chatMemberLayout);
    }

    /**
     * Builds the member menu from chatMembers, skipping the user's own id case-insensitively,
     * sorts the rest by ChatMenuMemberInfo's natural order, and then inserts the user at index 0
     * with name and grade from the manager. For example, three members including the user give the
     * user first, then the other two in sorted order.
     */
    private void reSortChatMenuListAndShow() {

        LogHelper.e(TAG, "reSortChatMenuListAndShow");

        chatMenuMemberInfoArrayList = new ArrayList<>();

        // A null member list gives a menu containing only the user.
        for (ChattingMemberInfo chattingMemberInfo : (chatMembers != null ? chatMembers : new ArrayList<ChattingMemberInfo>())) {
            if (myID.equalsIgnoreCase(chattingMemberInfo.userid))
                continue;

            ChatMenuMemberInfo mCMember = new ChatMenuMemberInfo(
                    chattingMemberInfo.userid,
                    chattingMemberInfo.username,
                    chattingMemberInfo.grade
            );

            chatMenuMemberInfoArrayList.add(mCMember);
        }

        LogHelper.e(TAG, "reSortChatMenuListAndShow");
        Collections.sort(chatMenuMemberInfoArrayList);

        ChatMenuMemberInfo mCCTemp = new ChatMenuMemberInfo(
                myID,
                chatManager.getUserNameByID(myID),
                chatManager.getUserGradeByID(myID)
        );

        chatMenuMemberInfoArrayList.add(0, mCCTemp);
        menuMemberListAdapter.setData(chatMenuMemberInfoArrayList);
        nowChatMemberList.invalidateViews();

        try {
            nowChatMemberList.setSelection(0);
        } catch (Exception e) {

        }
    }

    /**
     * Hides the keyboard, switches the drawer to the member panel, refreshes the member list, and
     * then opens the drawer.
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
     * Unlocks the drawer while it is open so it can be swiped shut, then locks it closed again
     * once it closes.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            //drawer is open
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED , right_drawerLayout);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            //drawer is close
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Hides the send button when the text is empty or holds only spaces and newlines. For example,
     * "  \n " has zero tokens and hides it, while a tab alone counts as a token and shows it.
     */
    TextWatcher sendMsgWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            if (charSequence.length() == 0) {
                chat_msg_send_btn.setVisibility(View.INVISIBLE);
            } else {
                String msg = String.valueOf(charSequence);
                if (isAllEmptyToken(msg)) {
                    chat_msg_send_btn.setVisibility(View.INVISIBLE);
                } else {
                    if (!chat_msg_send_btn.isShown()) {
                        chat_msg_send_btn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Refuses when the known member list has one entry or fewer, or when roomKey is null;
     * otherwise it scrolls to the bottom and clears the input.
     */
    View.OnClickListener sendMsgBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String messageString = editChatInput.getText().toString();
            if (chatMembers != null && (chatMembers.size() <= 1)) {
                Toast.makeText(getContext(), R.string.chat_no_chat_member , Toast.LENGTH_SHORT).show();
                return;
            }
            if (roomKey == null) {
                Toast.makeText(getContext(), "No RoomKey", Toast.LENGTH_SHORT).show();
                return;
            }
            LogHelper.e(TAG, "send msg = " + messageString);
            if (messageString.isEmpty()) {
            }
            scrollDown();
            editChatInput.setText("");
        }
    };

    /**
     * Opening hides the bottom menu and chat input, shows the search bar and keyboard, and moves
     * the popup and end button from above the input to the parent bottom, since the input is gone.
     * Closing reverses this, hides the result button and ends the manager's search mode. In both
     * cases the search text and results are cleared.
     */
    private void showSearchInputLayout(boolean isOpen) {

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) belowNotiRect.getLayoutParams();
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) toEndChatMsgBtn.getLayoutParams();

        if (isOpen) {

            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            chatInputWrap.setVisibility(View.GONE);

            lp1.removeRule(RelativeLayout.ABOVE);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            lp2.removeRule(RelativeLayout.ABOVE);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);

        } else {

            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            chatInputWrap.setVisibility(View.VISIBLE);

            searchOpenBtn.setVisibility(View.GONE);

            lp1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp1.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);

            lp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp2.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);

            chatManager.clearSearchMode();
        }

        // The changed rules take effect only once the params are set back on the views.
        belowNotiRect.setLayoutParams(lp1);
        toEndChatMsgBtn.setLayoutParams(lp2);

        searchInputEdit.setText("");
        mSearchResultArrayList = null;
    }

    /**
     * stopGetDownMessage is set before the jump so bottom paging stays off while the list is
     * replaced around the chosen message.
     */
    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            if (searchResultListAdapter == null)
                return;

            LogHelper.d(TAG, "searchListViewClickListener " + i);
            stopGetDownMessage = true;
            drawer_layout.closeDrawer(right_drawerLayout);
            ChatSearchInfo mCSInfo = searchResultListAdapter.getItem(i);
            getMessageBySearchTransactionTime(mCSInfo.transaction_time);
        }
    };

    /**
     * Ignored during a fling. When nothing newer is pending, it just scrolls to the end; otherwise
     * it reloads the first batch, and notifyGetInitFirstMessage then scrolls to the bottom. Both
     * buttons hide either way.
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
                chatManager.getFirstMsgFromParse(roomKey);
            }

            /** 맨 아래 메시지 팝업 버튼 숨김 */
            belowNotiRect.setVisibility(View.GONE);
            toEndChatMsgBtn.setVisibility(View.GONE);
        }
    };

    /**
     * Shared by the search button, the exit arrow and the reopen-results button; dispatch is by
     * view id.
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

    private void showKeyboard(EditText editText) {
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideChatInputWindow(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Also clears focus so the field does not keep the cursor after the keyboard hides.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    /**
     * Splits on spaces and newlines only and returns true when no token remains.
     */
    private boolean isAllEmptyToken(String msg) {
        StringTokenizer tokenizer = new StringTokenizer(msg, " \n");
        int size = 0;
        while (tokenizer.hasMoreElements()) {
            String token = (String) tokenizer.nextElement();
            size++;
        }
        if (size == 0) return true;
        return false;
    }

    @Override
    public void updateChatUIList(ChatUtils.UpdateAction updateAction , Object data) {
        if (updateAction == ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD) {
            if (data instanceof ChatMessagesInfo) {
                ChatMessagesInfo mmI = (ChatMessagesInfo) data;
                if (!lastItemView) {
                    showReceiveChatPopup(mmI);
                } else {
                    scrollDown();
                }

                if (chatUICallback != null) {
                    chatUICallback.onChatMsgReceived(mmI.getChat_sender_full_name(), mmI.getMessage());
                }
            }

        } else if (updateAction == ChatUtils.UpdateAction.CHAT_ACTION_ADD_ALL_CHILD) {
        } else if (updateAction == ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT) {
            LogHelper.e(TAG, "Single chat opp user exited...");
        } else if (updateAction == ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP) {
            if (data instanceof ChatMessagesInfo) {
                ChatMessagesInfo mmI = (ChatMessagesInfo) data;
                showReceiveChatPopup(mmI);
            }
        }
    }

    /**
     * Shows the newest message text, updating the text when the popup is already up; a popup in
     * the INVISIBLE state is left unchanged.
     */
    private void showReceiveChatPopup(ChatMessagesInfo mmI) {
        if (belowNotiRect.getVisibility() == View.GONE) {
            notiyText.setText(mmI.getMessage());
            belowNotiRect.setVisibility(View.VISIBLE);
        } else if (belowNotiRect.getVisibility() == View.VISIBLE) {
            notiyText.setText(mmI.getMessage());
        }
    }

    public int getChatMemberCnt() {
        return (chatMembers == null) ? 0 : chatMembers.size();
    }

    /**
     * Returns the fragment's own list reference, which can be null.
     */
    public ArrayList<ChattingMemberInfo> getAllChatMembers() {
        return chatMembers;
    }

    /**
     * Skipped for a null or empty room key, so the manager is never asked to reset an unknown
     * room.
     */
    private void initUnreadCnt() {
        if (roomKey == null || roomKey.isEmpty()) {
            return;
        }
        chatManager.initUnreadCnt(roomKey);
    }

    public void onClose() {
        LogHelper.d(TAG, "onClose");
        chatManager.onClosed();
    }

    /**
     * Becoming visible scrolls to the newest message, and becoming hidden closes the keyboard;
     * both cases reset the room's unread count.
     */
    public void setUserVisible(boolean isUserVisible) {
        if (isUserVisible) {
            LogHelper.d(TAG, "setUserVisible " + isUserVisible);
            scrollDown();
        } else {
            hideChatInputWindow(editChatInput);
        }
        initUnreadCnt();
    }
}
