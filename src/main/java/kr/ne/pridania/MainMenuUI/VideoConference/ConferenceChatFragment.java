/*
 * Shows the chat of one video-conference room: a paged message list, an input bar, an in-room text
 * search and a right-hand drawer that lists either the members or the search results. onCreateView
 * reads the room key and voice-only flag from the arguments, binds the views and loads the room's
 * members. It then registers this fragment with ConferenceChatManager and asks for the first page
 * of messages. The manager reports back through the notify* and updateChatUIList methods, which
 * hide the progress bar and reposition the list. Scrolling to the top or bottom edge asks for
 * older or newer pages, and the stopGetDownMessage flag holds back further downward loads until a
 * reposition finishes. The host talks to the fragment through setUICallBack, onBackPressed and the
 * public methods at the end.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatActivityMenuMemberListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatSearchResultListAdapter;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Implements the manager's UI interface so it can be handed to ConferenceChatManager as the
 * receiver of message and search updates. It is registered in onCreateView and onResume and
 * unregistered in onPause, so no updates reach a paused screen.
 */
public class ConferenceChatFragment extends Fragment implements ConferenceChatManager.ChatUIInterface {
    private  final static String TAG = ConferenceChatFragment.class.getSimpleName();

    /**
     * Root of the inflated layout; setContent looks up every child view from it, so it must be set
     * before setContent runs.
     */
    private View view;

    // chatting view
    private RelativeLayout belowNotiRect;
    /**
     * Holds the text of the newest message that arrived while the user was reading older rows.
     */
    private TextView notiyText;
    private RelativeLayout toEndChatMsgBtn;
    private ListView messagesListView;
    private EditText editChatInput;
    private Button chat_msg_send_btn;
    private RelativeLayout chat_menu_wrap;
    private RelativeLayout chatInputWrap;
    /**
     * Shown while a page of messages is being fetched; each notify callback that delivers messages
     * hides it again.
     */
    private ProgressBar syncProgressbar;

    /**
     * Stays null when the chat manager has no info for roomKey. chatMembers then also stays null,
     * and code that checks chatMembers treats that as an unknown member list.
     */
    private RoomListInfo thisChatRoom;
    private ArrayList<ChattingMemberInfo> chatMembers;

    //UI Interface
    private ConferenceUtils.ChatUIInterface chatUICallback;

    private FirebaseChatManager firebaseChatManager;
    private ConferenceChatManager chatManager;

    /**
     * Replaced by the "roomKey" argument in getArgumentValue and becomes null if that argument is
     * missing, which the send handler checks for.
     */
    private String roomKey = "";
    private String myID;

    /**
     * True only when the last row is on screen and the manager reports no newer messages left to
     * load. It is recomputed on every scroll and decides whether an incoming message scrolls the
     * list or only shows the popup.
     */
    private boolean lastItemView = true;

    // for voice chat
    private boolean onlyVoiceChat = false;

    //for find strings
    private RelativeLayout searchBtn;
    private RelativeLayout searchExitArrowBtn;
    private ImageButton searchOpenBtn;
    /**
     * Its visibility tells onBackPressed whether search mode is open.
     */
    private RelativeLayout searcInputWrap;

    private CustomEditText searchInputEdit;
    private RelativeLayout searchResultLayout;
    private ListView searchResultListView;
    private TextView searchResultDesc;
    private ArrayList<ChatSearchInfo> mSearchResultArrayList;
    private ChatSearchResultListAdapter searchResultListAdapter;

    // for Slide menu
    private DrawerLayout drawer_layout;
    private RelativeLayout right_drawerLayout;
    private RelativeLayout chatMenu;
    private RelativeLayout chatMemberLayout;
    private ListView nowChatMemberList;
    /**
     * Null until the member menu is first opened; onCreateView hands this null list to the
     * adapter, and reSortChatMenuListAndShow later swaps in real data with setData.
     */
    private ArrayList<ChatMenuMemberInfo> chatMenuMemberInfoArrayList;
    private ChatActivityMenuMemberListAdapter menuMemberListAdapter;

    // for search
    private String searchTxt;

    // for list view click detection
    private float initialTouchY;
    /**
     * Touch coordinates from ACTION_DOWN and ACTION_UP, compared to tell a tap from a drag.
     */
    private float initialTouchX;
    private float lastTouchY;
    private float lastTouchX;

    /**
     * Set while a downward page load or a jump to a search hit is in progress, so onScroll does
     * not start another downward load. It is cleared by the delayed runnables in
     * notifyGetDownMessage and notifyGetUpDownMsg.
     */
    private boolean stopGetDownMessage = false;

    /**
     * First visible row at the moment a downward load was requested; notifyGetDownMessage uses it
     * to restore the view.
     */
    int mFirstVisibleItem = 0;
    /**
     * Last scroll state from the scroll listener; the popup click handler ignores taps while it
     * equals SCROLL_STATE_FLING.
     */
    int mScrollState = 0;

    /**
     * Runs before onCreateView, so both managers and myID exist by the time the views are bound
     * and the messages are requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseChatManager = FirebaseChatManager.getInstance(getContext());
        chatManager = new ConferenceChatManager(getContext());
        myID = DBManager.getInstance(getContext()).selectUserInfo().user_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        view = inflater.inflate(R.layout.fragment_video_chat, container, false);

        // Must come before setContent, because setContent reads onlyVoiceChat to tint the list
        // background.
        getArgumentValue();
        setContent();

        thisChatRoom = firebaseChatManager.video_getChatRoomInfo(roomKey);
        if (thisChatRoom != null) {
            chatMembers = thisChatRoom.getMembers();
            LogHelper.e(TAG, "chatMembers cnt = " + chatMembers.size());
        }

        // The UI interface is set before getFirstMessages so the first-page callback has a
        // receiver.
        messagesListView.setOnScrollListener(onScrollListener);
        chatManager.setOnlyVoiceChatMode(onlyVoiceChat);
        chatManager.setChatUIInterface(this);
        chatManager.setRoomKey(roomKey);
        chatManager.getFirstMessages(roomKey);
        // The member list is still null here; it is filled when the user opens the member drawer.
        menuMemberListAdapter = new ChatActivityMenuMemberListAdapter(getContext(), chatMenuMemberInfoArrayList);
        nowChatMemberList.setAdapter(menuMemberListAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView has set thisChatRoom, so the input bar gets hidden for a room
        // with one member or none.
        checkInputWrap();
    }

    /**
     * Returns true when the back press was used to close the drawer or leave search mode, and
     * false when nothing here handled it. The drawer is checked first, so one press closes only
     * one of the two.
     */
    public boolean onBackPressed() {
        boolean handle_it = false;
        if (drawer_layout.isDrawerOpen(right_drawerLayout)) {
            drawer_layout.closeDrawer(right_drawerLayout);
            handle_it = true;
        } else if (searcInputWrap.getVisibility() == View.VISIBLE){
            showSearchInputLayout(false);
            handle_it = true;
        }
        return handle_it;
    }

    /**
     * Shows the progress bar; the manager then loads messages around the given message key, and
     * the result comes back through notifyGetUpDownMsg.
     */
    private void getMessageBySearchKey(String messageKey) {
        LogHelper.d(TAG, "getMessageBySearchKey " + messageKey);
        syncProgressbar.setVisibility(View.VISIBLE);
        chatManager.getMessageBySearchKey(messageKey, searchTxt);
    }

    public void setUICallBack(ConferenceUtils.ChatUIInterface callback) {
        chatUICallback = callback;
    }

    /**
     * Expects arguments to be present. A missing "roomKey" gives null and a missing
     * "ONLY_VOICE_CALL" gives false.
     */
    private void getArgumentValue() {
        Bundle args = getArguments();
        roomKey = args.getString("roomKey");
        onlyVoiceChat = args.getBoolean("ONLY_VOICE_CALL", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume");
        // Registers again because onPause clears the interface.
        chatManager.setChatUIInterface(this);
        MessageNoticeService.enterVideoRoom(getContext(), roomKey);
        MessageNoticeService.pushVideoNotiyCancel(getContext(), roomKey);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.e(TAG, "onPause");
        chatManager.setChatUIInterface(null);
        // Passes the literal "onPause" where onResume passes the room key.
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
    public void notifyGetUpperMessage(int messageAddCnt) {
        syncProgressbar.setVisibility(View.GONE);
        scrollDown(messageAddCnt);
    }

    @Override
    public void notifyMultiChatMemberExit(int new_member_cnt) {
        LogHelper.d(TAG, "notifyMultiChatMemberExit = " + new_member_cnt);
        thisChatRoom = firebaseChatManager.video_getChatRoomInfo(roomKey);
        chatMembers = thisChatRoom.getMembers();
        checkInputWrap();
    }

    @Override
    public void noitifyChangedTitle(String newRoomTitle) {
    }

    @Override
    public void notifyCheckChangedMyUnreadMsgCnt() {
        chatUICallback.onChangedMyUnreadCnt();
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchResult) {
        if (searchResult == null || searchResult.size() == 0) {
            LogHelper.d(TAG, "notifySearchChatMsg no search result");
            Toast.makeText(getContext(), R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
            searchOpenBtn.setVisibility(View.GONE);
            return;
        }

        int resultCnt = searchResult.size();
        LogHelper.d(TAG, "notifySearchChatMsg " + resultCnt);
        String desc = String.format(getString(R.string.chat_search_result_desc), resultCnt);
        searchResultDesc.setText(desc);
        searchOpenBtn.setVisibility(View.VISIBLE);

        mSearchResultArrayList = searchResult;
        searchResultListAdapter = new ChatSearchResultListAdapter(getContext(), searchTxt, mSearchResultArrayList);
        searchResultListView.setAdapter(searchResultListAdapter);
        openSearchResultSlideMenu();
    }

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
                        messagesListView.setSelection(msgKeyPosition - 3);
                    } else if (msgKeyPosition - 2 > 0) {
                        messagesListView.setSelection(msgKeyPosition - 2);
                    } else if (msgKeyPosition - 1 > 0) {
                        messagesListView.setSelection(msgKeyPosition - 1);
                    } else {
                        messagesListView.setSelection(msgKeyPosition);
                    }
                } catch (Exception e) {}
                stopGetDownMessage = false;
            }
        }, 100);
    }

    @Override
    public void notifyGetDownMessage(final int msgKeyPosition) {
        LogHelper.d(TAG, "notifyGetDownMessage msgKeyPosition = " + msgKeyPosition);
        syncProgressbar.setVisibility(View.GONE);
        messagesListView.clearFocus();
        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    messagesListView.setSelection(mFirstVisibleItem+2);
                } catch (Exception e) {}
                stopGetDownMessage = false;
            }
        }, 100);
    }

    private void openSearchResultSlideMenu() {
        // Hides the keyboard and shows the result panel instead of the member panel inside the
        // same drawer.
        hideChatInputWindow(searchInputEdit);
        chatMemberLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);
        drawer_layout.openDrawer(right_drawerLayout);
    }

    public void checkInputWrap() {
        // The input bar is hidden when the room has one member or none, since there is nobody to
        // send to. thisChatRoom is assigned in onCreateView. While it is unknown the bar is left
        // as it is.
        if (thisChatRoom == null) {
            return;
        }
        if (thisChatRoom.getMemberCnt() <= 1) {
            chatInputWrap.setVisibility(View.GONE);
        } else {
            chatInputWrap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the last row. Any exception from setSelection is caught and ignored.
     */
    public void scrollDown() {
        try {
            messagesListView.setSelection(messagesListView.getCount() - 1);
        } catch (Exception e) {}
    }

    /**
     * Treats the count as a row index and selects it; exceptions are caught and ignored.
     */
    private void scrollDown(int messageAddCnt) {
        try {
            messagesListView.setSelection(messageAddCnt);
        } catch (Exception e) {}
    }

    /**
     * Binds views from the inflated layout and attaches listeners; it needs view and onlyVoiceChat
     * to be set already.
     */
    private void setContent() {
        // bottom new chat noti popup
        belowNotiRect = (RelativeLayout) view.findViewById(R.id.belowNotiRect);
        belowNotiRect.setOnClickListener(belowNotiAndToEndBtnClickListener);
        notiyText = (TextView) view.findViewById(R.id.notiyText);
        toEndChatMsgBtn = (RelativeLayout) view.findViewById(R.id.toEndChatMsgBtn);
        toEndChatMsgBtn.setOnClickListener(belowNotiAndToEndBtnClickListener);

        // chatting view setting
        messagesListView = (ListView) view.findViewById(R.id.messagesListView);
        messagesListView.setOnTouchListener(listViewTouchListener);

        if (onlyVoiceChat) {
            messagesListView.setBackgroundColor(getContext().getResources().getColor(R.color.video_chat_voice_only_chat_bg_color));
        }

        editChatInput = (EditText) view.findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(sendMsgWatcher);
        chat_msg_send_btn = (Button) view.findViewById(R.id.chat_msg_send_btn);
        chat_msg_send_btn.setOnClickListener(sendMsgBtnOnClick);
        chatInputWrap = (RelativeLayout) view.findViewById(R.id.chatInputWrap);
        syncProgressbar = (ProgressBar) view.findViewById(R.id.syncProgressbar);
        chat_menu_wrap = (RelativeLayout) view.findViewById(R.id.chat_menu_wrap);

        // find string setting
        searchBtn = (RelativeLayout) view.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(searchMenuClickListener);
        // search layout
        searcInputWrap = (RelativeLayout) view.findViewById(R.id.searcInputWrap);
        searchExitArrowBtn = (RelativeLayout) view.findViewById(R.id.searchExitArrowBtn);
        searchExitArrowBtn.setOnClickListener(searchMenuClickListener);

        searchOpenBtn = (ImageButton) view.findViewById(R.id.searchOpenBtn);
        searchOpenBtn.setOnClickListener(searchMenuClickListener);
        searchInputEdit = (CustomEditText) view.findViewById(R.id.searchInputEdit);
        // Only the keyboard's search action is handled, and it returns true whenever it has dealt
        // with the search, even when it stops early. If no adapter is attached yet, getAdapter
        // returns null, the exception is caught and false is returned.
        searchInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    try {
                        if (messagesListView.getAdapter().getCount() == 0) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(getContext(), R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        String searchStr = searchInputEdit.getText().toString().trim();
                        // Text that trims to empty is ignored silently and no search is sent.
                        if(searchStr.length() == 0) {
                            return true;
                        }

                        searchTxt = searchStr;
                        LogHelper.d(TAG, "searchTxt = " + searchTxt);

                        hideChatInputWindow(searchInputEdit);
                        // The search request is sent with the room's creation time along with the
                        // room key and the term.
                        long room_create_time = firebaseChatManager.video_getRoomCreateTime(roomKey);
                        firebaseChatManager.execGetConferenceChatWord(roomKey, room_create_time, searchTxt);
                        return true;
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error onEditorAction " + e.getMessage());
                        return false;
                    }
                }

                return false;
            }
        });
        searchResultLayout = (RelativeLayout) view.findViewById(R.id.searchResultLayout);
        searchResultListView = (ListView) view.findViewById(R.id.searchResultList);
        searchResultListView.setOnItemClickListener(searchListViewClickListener);
        searchResultDesc = (TextView) view.findViewById(R.id.searchResultDesc);

        // slide menu
        drawer_layout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        right_drawerLayout = (RelativeLayout) view.findViewById(R.id.right_drawerLayout);
        chatMenu = (RelativeLayout) view.findViewById(R.id.chatMenu);
        chatMenu.setOnClickListener(menuClickListener);
        // Locked closed so the drawer cannot be swiped open and only opens from code. The listener
        // unlocks it while it is open so it can be swiped shut, then locks it again on close.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener) ;
        nowChatMemberList = (ListView) view.findViewById(R.id.nowChatMemberList);
        chatMemberLayout = (RelativeLayout) view.findViewById(R.id.chatMemberLayout);
    }

    /**
     * Builds the member menu from chatMembers, which must be non-null. The user's own id is
     * skipped (case-insensitive), the rest are sorted by ChatMenuMemberInfo's natural order, and
     * the user's own entry is placed first. A new list is built on each call, so repeated opens
     * never duplicate entries.
     */
    private void reSortChatMenuListAndShow() {
        LogHelper.e(TAG, "reSortChatMenuListAndShow");
        chatMenuMemberInfoArrayList = new ArrayList<ChatMenuMemberInfo>();
        for(ChattingMemberInfo member : chatMembers) {
            if (myID.equalsIgnoreCase(member.userid)) {
                continue;
            }
            ChatMenuMemberInfo new_item = new ChatMenuMemberInfo(member.userid, member.username, member.grade);
            chatMenuMemberInfoArrayList.add(new_item);
        }

        LogHelper.e(TAG,"reSortChatMenuListAndShow");
        Collections.sort(chatMenuMemberInfoArrayList);
        // set my profile head
        ChatMenuMemberInfo myProfile = new ChatMenuMemberInfo(myID, chatManager.getUserNameByID(myID), chatManager.getUserGradeByID(myID));
        chatMenuMemberInfoArrayList.add(0, myProfile);

        menuMemberListAdapter.setData(chatMenuMemberInfoArrayList);
        nowChatMemberList.invalidateViews();

        try {
            nowChatMemberList.setSelection(0);
        } catch (Exception e) {}
    }

    //--- search menu click listener
    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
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

    //--- search list view item click
    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (searchResultListAdapter != null) {
                LogHelper.d(TAG, "searchListViewClickListener " + position);
                stopGetDownMessage = true;
                drawer_layout.closeDrawer(right_drawerLayout);
                ChatSearchInfo searchItem =  searchResultListAdapter.getItem(position);
                getMessageBySearchKey(searchItem.message_id);
            }
        }
    };

    //--- chat slide menu click listener
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideChatInputWindow(editChatInput);
            searchResultLayout.setVisibility(View.GONE);
            chatMemberLayout.setVisibility(View.VISIBLE);
            reSortChatMenuListAndShow();
            drawer_layout.openDrawer(right_drawerLayout);
        }
    };

    //--- slide menu listener
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View view, float v) {}

        @Override
        public void onDrawerOpened(View view) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, right_drawerLayout);
        }

        @Override
        public void onDrawerClosed(View view) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        }

        @Override
        public void onDrawerStateChanged(int i) {}
    };

    //--- below bottom popup
    View.OnClickListener belowNotiAndToEndBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                LogHelper.d(TAG, "now Scrolling..");
                return;
            }

            if (chatManager.isNoMoreDownMsg()) {
                scrollDown();
            } else {
                LogHelper.d(TAG, "belowNotiRect setOnClickListener get chat message 100");
                syncProgressbar.setVisibility(View.VISIBLE);
                chatManager.getFirstMessages(roomKey);
            }
            belowNotiRect.setVisibility(View.GONE);
            toEndChatMsgBtn.setVisibility(View.GONE);
        }
    };

    //--- message list scroll listener
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Both conditions are needed: the bottom row can be visible while the manager still
            // has newer messages to load.
            lastItemView = (firstVisibleItem + visibleItemCount) == totalItemCount && chatManager.isNoMoreDownMsg();
            if (lastItemView){
                if (belowNotiRect.getVisibility() == View.VISIBLE) {
                    belowNotiRect.setVisibility(View.GONE);
                }
                if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.GONE);
                }
            } else if (belowNotiRect.getVisibility() != View.VISIBLE) {
                if (toEndChatMsgBtn.getVisibility() != View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.VISIBLE);
                }
            } else if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                toEndChatMsgBtn.setVisibility(View.GONE);
            }

            // getUpperMessage and getDownMessage return true when they start a load; only then is
            // the progress bar shown.
            if (firstVisibleItem == 0) {
                if (chatManager.getUpperMessage(roomKey)) {
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            } else if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                // Stops here while a downward load or a jump is still running, so one bottom edge
                // cannot fire several requests.
                if (stopGetDownMessage) {
                    LogHelper.d(TAG, ">>>>> onScroll Down... now stopGetDownMessage true");
                    return;
                }

                if (chatManager.getDownMessage(roomKey)) {
                    stopGetDownMessage =  true;
                    mFirstVisibleItem = firstVisibleItem;
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    //--- message send btn
    TextWatcher sendMsgWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0) {
                chat_msg_send_btn.setVisibility(View.INVISIBLE);
            } else if (isAllEmptyToken(String.valueOf(s))){
                chat_msg_send_btn.setVisibility(View.INVISIBLE);
            } else {
                // isShown also checks the parents' visibility, so setVisibility may run even when
                // the button itself is already VISIBLE.
                if (!chat_msg_send_btn.isShown()) {
                    chat_msg_send_btn.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Blocks sending only when the member list is known and has at most one member; a null list
     * lets the message through. An empty message is not sent, but the list still scrolls down and
     * the input is cleared.
     */
    View.OnClickListener sendMsgBtnOnClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = editChatInput.getText().toString();
            if (chatMembers != null && chatMembers.size() <= 1) {
                Toast.makeText(getContext(), R.string.chat_no_chat_member, Toast.LENGTH_SHORT).show();
                return;
            }

            if (roomKey == null) {
                Toast.makeText(getContext(), "No RoomKey", Toast.LENGTH_SHORT).show();
                return;
            }
            LogHelper.e(TAG, "send msg = " + message);

            if (!message.isEmpty()){
                firebaseChatManager.execSendVideoChatMsg(roomKey, message);
            }
            scrollDown();
            editChatInput.setText("");
        }
    };

    /**
     * Counts as a tap only when the up event lands at exactly the same coordinates as the down
     * event, so any movement counts as a drag. It returns false so the list keeps its own
     * scrolling and clicks.
     */
    View.OnTouchListener listViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                initialTouchX = motionEvent.getX();
                initialTouchY = motionEvent.getY();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                boolean isClick = lastTouchX == initialTouchX && initialTouchY == lastTouchY;
                if (isClick && (chatUICallback != null)) {
                    LogHelper.d(TAG, "setOnTouchListener onClick");
                    chatUICallback.onClickListView();
                }
            }
            return false;
        }
    };

    /**
     * In search mode the input bar is hidden, so the popup and jump button are re-anchored to the
     * parent's bottom. Leaving search mode anchors them above chatInputWrap again and clears the
     * manager's search mode. Both paths clear the search field and drop the stored results.
     */
    private void showSearchInputLayout(boolean isShow) {
        RelativeLayout.LayoutParams belowNotiRectParams = (RelativeLayout.LayoutParams) belowNotiRect.getLayoutParams();
        RelativeLayout.LayoutParams endBtnParams = (RelativeLayout.LayoutParams) toEndChatMsgBtn.getLayoutParams();

        if (isShow) {
            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            chatInputWrap.setVisibility(View.GONE);

            belowNotiRectParams.removeRule(RelativeLayout.ABOVE);
            belowNotiRectParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            endBtnParams.removeRule(RelativeLayout.ABOVE);
            endBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);
        } else {
            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            chatInputWrap.setVisibility(View.VISIBLE);
            searchOpenBtn.setVisibility(View.GONE);

            belowNotiRectParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            belowNotiRectParams.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);

            endBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            endBtnParams.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);

            chatManager.clearSearchMode();
        }

        // The changed rules take effect only once the params are set back on the views.
        belowNotiRect.setLayoutParams(belowNotiRectParams);
        toEndChatMsgBtn.setLayoutParams(endBtnParams);
        searchInputEdit.setText("");
        mSearchResultArrayList = null;
    }

    private void showKeyboard(EditText editView) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Also clears the view's focus, so the keyboard is not shown again for it.
     */
    private void hideChatInputWindow(EditText editView) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
        editView.clearFocus();
    }

    /**
     * Splits on spaces and newlines and reports true when no token remains. For example, "  \n "
     * gives 0 tokens and returns true, while "a b" gives 2 and returns false.
     */
    private boolean isAllEmptyToken (String source) {
        boolean isAllEmpty = false;
        StringTokenizer st = new StringTokenizer(source, " \n");

        int token_cnt = 0;
        while(st.hasMoreElements()) {
            String token =  (String) st.nextElement();
            token_cnt++;
        }
        if (token_cnt == 0) {
            isAllEmpty = true;
        }
        return isAllEmpty;
    }

    @Override
    public void updateChatUIList(ChatUtils.UpdateAction action, Object data) {
        if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD) {
            if (data instanceof ChatMessagesInfo) {
                ChatMessagesInfo msgItem = (ChatMessagesInfo) data;
                if (!lastItemView) {
                    showReceiveChatPopup(msgItem);
                } else {
                    scrollDown();
                }

                if (chatUICallback != null) {
                    chatUICallback.onChatMsgReceived(msgItem.getChat_sender_full_name(), msgItem.getMessage());
                }
            }
        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_ALL_CHILD) {
        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT) {
            LogHelper.e(TAG, "Single chat opp user exited...");
        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP) {
            if (data instanceof  ChatMessagesInfo) {
                showReceiveChatPopup((ChatMessagesInfo) data);
            }
        }
    }

    /**
     * Updates the text and shows the popup if it was GONE. If the popup is INVISIBLE, neither
     * branch runs and nothing changes.
     */
    private void showReceiveChatPopup(ChatMessagesInfo msgItem) {
        if (belowNotiRect.getVisibility() == View.GONE) {
            notiyText.setText(msgItem.getMessage());
            belowNotiRect.setVisibility(View.VISIBLE);
        } else if (belowNotiRect.getVisibility() == View.VISIBLE) {
            notiyText.setText(msgItem.getMessage());
        }
    }

    /**
     * Skips a null or empty room key, so no reset is sent without a room.
     */
    private void initUnreadCnt() {
        if (roomKey != null && !roomKey.isEmpty()) {
            chatManager.initUnreadCnt(roomKey);
        }
    }

    //--- extern methods
    public int getChatMemberCnt() {
        // Returns 0 while the member list is unknown.
        int member_cnt = 0;
        if (chatMembers != null) {
            member_cnt = chatMembers.size();
        }
        return member_cnt;
    }

    /**
     * Returns the fragment's own list reference, which may be null when the room info was not
     * found.
     */
    public ArrayList<ChattingMemberInfo> getAllChatMembers() {
        return chatMembers;
    }

    /**
     * Lets the host tell the chat manager that the conference chat is closing.
     */
    public void onClose() {
        LogHelper.d(TAG, "onClose");
        chatManager.onClosed();
    }

    /**
     * When the chat becomes visible it scrolls to the newest message; when hidden it hides the
     * keyboard. Either way it resets the room's unread count.
     */
    public void setUserVisible(boolean isVisible) {
        if (isVisible) {
            LogHelper.d(TAG, "setUserVisible " + isVisible);
            scrollDown();
        } else {
            hideChatInputWindow(editChatInput);
        }
        initUnreadCnt();
    }

}
