/*
 * Shows the consultation-talk room list: a main list fed by a shared ConsultTalkRoomManager, plus
 * a separate list of pinned rooms, with search filters, paging and per-room long-press actions.
 * onCreateView builds the views and adapters, registers one callback on the manager, and then
 * starts the first load. The manager answers through that callback with a first page, further
 * pages, search pages, single-room updates and full refreshes, and each answer rewrites the
 * adapters, the progress bar and the result text. Search state is split between the manager
 * (nowConsultRoomSearchScreen, isMoreRoom) and the g_search_* fields, which paging reuses so later
 * pages match the last search. onDestroyView detaches the callback and resets the manager values.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.PermissionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactInputManualActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Chat.ChatThemeSettingActivity;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FileDownloadHelper;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * Implements MainActivity.BackPressedInterface so that a back press on the search screen resets
 * the search instead of leaving the screen (see customBackPressed).
 */
public class ConsultTalkRoomFragment extends Fragment implements MainActivity.BackPressedInterface {
    private static final String TAG = "ConsultTalkRoomFragment";

    /**
     * Constants 0 to 5 are menu item order values for rows of the pinned list.
     * onContextItemSelected treats any order from 0 to 9 as coming from the pinned adapter and 10
     * to 19 as coming from the main adapter, so a new constant must stay inside its list's range.
     * The menu item id is always the RecyclerView id, so the action is carried only by the order.
     */
    private static final int TOP_FIXED_CONTEXT_MENU_UNSET_TOP_FIXED_ROOM = 0;
    private static final int TOP_FIXED_CONTEXT_MENU_SET_BLOCK_USER = 1;
    private static final int TOP_FIXED_CONTEXT_MENU_UNSET_BLOCK_USER = 2;
    private static final int TOP_FIXED_CONTEXT_MENU_BACKUP = 3;
    private static final int TOP_FIXED_CONTEXT_MENU_NUMBER_COPY = 4;
    private static final int TOP_FIXED_CONTEXT_MENU_ADD_CONTACT = 5;

    /**
     * Main-list counterparts of the pinned constants, kept in the 10 to 19 range. Only this range
     * has a set-pin action, because the pinned list offers only unpinning.
     */
    private static final int CONTEXT_MENU_SET_TOP_FIXED_ROOM = 10;
    private static final int CONTEXT_MENU_UNSET_TOP_FIXED_ROOM = 11;
    private static final int CONTEXT_MENU_SET_BLOCK_USER = 12;
    private static final int CONTEXT_MENU_UNSET_BLOCK_USER = 13;
    private static final int CONTEXT_MENU_BACKUP = 14;
    private static final int CONTEXT_MENU_NUMBER_COPY = 15;
    private static final int CONTEXT_MENU_ADD_CONTACT = 16;

    /**
     * Taken from the ParseUserManager singleton, so the same manager outlives this fragment. Its
     * room callback points at this fragment only from onCreateView until onDestroyView.
     */
    private ConsultTalkRoomManager consultTalkRoomManager;
    private TextView guide_fixed_chat_room_list;
    private RecyclerView topFixedConsultRoomRecyclerView;
    private ConsultTalkRoomListAdapter topFixedConsultTalkRoomListAdapter;
    private TextView guide_chat_room_list;
    private RecyclerView consultRoomRecyclerView;
    private TextView result_txt;
    private ConsultTalkRoomListAdapter consultTalkRoomListAdapter;
    private ProgressBar syncProgressbar;



    private Spinner search_service_type, search_main_type, search_consult_status;
    /**
     * The g_search_* values hold the parameters of the last submitted search. onClick_searchBtn
     * writes them and getMoreConsultTalkRoomList reads them back, so paging a search keeps its
     * filters even if the spinners were changed in between. The initial values apply only until
     * the first search.
     */
    private String g_search_service_type = "all";
    private String g_search_main_type = "status_type";
    private String g_search_consult_status = "0";
    private String g_search_startDay = "2022-02-01";
    private String g_search_endDay = "2022-08-31";
    private String g_search_txt = "";
    private CustomEditText searchInput;
    private ImageView searchBtn;
    private ImageView search_refresh_btn;



    /**
     * Attached only to the main list. It runs on every scroll event and asks for more rooms once
     * the last fully visible position reaches the final item; with 100 items, position 99 >= 99
     * triggers it. It can fire repeatedly while the list rests at the bottom, so
     * getMoreConsultTalkRoomList gates the request on the manager's isMoreRoom flag.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener(){
        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The cast relies on the main list being given a LinearLayoutManager in onCreateView;
            // any other layout manager would make the cast throw.
            LinearLayoutManager layoutManager = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
            int totalItemCount = layoutManager.getItemCount();
            if (layoutManager.findLastCompletelyVisibleItemPosition() >= totalItemCount - 1) {
                LogHelper.d(TAG, "ConsultTalk Room lastVisibled");
                getMoreConsultTalkRoomList();
            }
        }
    };

    /**
     * Registered as a field initializer, so it exists during construction; the AndroidX result API
     * rejects registration once the fragment has started. onClick_addNewContactInsert launches the
     * contact entry screen through it.
     */
    ActivityResultLauncher<Intent> launcher_addContact = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            // A cancelled or failed contact entry ends here without reloading contacts or rooms.
            if(result.getResultCode() != Activity.RESULT_OK){
                return;
            }

            // On success, reloads the full contact list and then asks the manager to refresh the
            // room UI. The contact callback may arrive off the main thread, which is why the
            // refresh is posted to the UI thread.
            ManageAllContactInfo.getInstance(getContext()).getAllContactList(getContext(), true, new ManageAllContactInfo.ContactListRequestInterface()
            {
                @Override
                public void notifyContactList(ArrayList<ContactsInfo> contactList) {
                    getActivity().runOnUiThread(new Runnable(){
                        @Override public void run() { ////UI 갱신은 UI 스레드에서 실행
                            consultTalkRoomManager.refreshConsultTalkRoomUI();
                        }
                    });
                }
            }, "ConsultTalkRoomFragment onActivityResult");
        }
    });

    /**
     * Order matters here: the manager is fetched before any listener needs it, and the room
     * callback is registered before startConsultTalkRoomUI asks for the first page, so that result
     * has a receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();

        View view = inflater.inflate(R.layout.fragment_consult_talk_room_list, container, false);

        search_service_type = view.findViewById(R.id.search_service_type);
        search_main_type = view.findViewById(R.id.search_main_type);
        search_consult_status = view.findViewById(R.id.search_consult_status);

        searchBtn = view.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_searchBtn();
            }
        });

        searchInput = view.findViewById(R.id.searchInput);
        // The keyboard's search action runs the same validation and request as the search icon.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onClick_searchBtn();
                }
                // Returns true for every editor action, so actions other than search are consumed
                // and do nothing.
                return true;
            }
        });

        search_refresh_btn = view.findViewById(R.id.search_refresh_btn);
        search_refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_searchInit();
            }
        });

        guide_fixed_chat_room_list = view.findViewById(R.id.guide_fixed_chat_room_list);
        guide_chat_room_list = view.findViewById(R.id.guide_chat_room_list);

        syncProgressbar = view.findViewById(R.id.syncProgressbar);
        result_txt = view.findViewById(R.id.result_txt);

        // Starts empty; rows arrive only through the manager callbacks. The null check on getItem
        // keeps a click on a position that no longer maps to a row from opening anything.
        consultTalkRoomListAdapter = new ConsultTalkRoomListAdapter(getContext(), new ArrayList<RoomListInfo>(), new ConsultTalkRoomListAdapter.OnItemClickEventListener() {
            public void onItemClick(int pos) {
                RoomListInfo selectItem = consultTalkRoomListAdapter.getItem(pos);
                if(selectItem == null) return;

                LogHelper.d(TAG, "click consultTalkRoomListAdapter selectItem = " + selectItem.room_key);
                onClickConsultTalkRoom(selectItem);
            }
        });
        consultRoomRecyclerView = view.findViewById(R.id.consultRoomRecyclerView);
        consultRoomRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        consultRoomRecyclerView.setAdapter(consultTalkRoomListAdapter);
        consultRoomRecyclerView.addOnScrollListener(onScrollListener);
        // A long press on a row opens onCreateContextMenu with the RecyclerView itself as the
        // view; the adapter's getSelectedItem supplies which row it was.
        registerForContextMenu(consultRoomRecyclerView);


        // Pinned rooms use a second adapter of the same type. Its contents come only from the
        // manager's savedConsultTopFixedRoomList through createTopFixedConsultTalkRoomList.
        topFixedConsultTalkRoomListAdapter = new ConsultTalkRoomListAdapter(getContext(), new ArrayList<RoomListInfo>(), new ConsultTalkRoomListAdapter.OnItemClickEventListener() {
            public void onItemClick(int pos) {
                RoomListInfo selectItem = topFixedConsultTalkRoomListAdapter.getItem(pos);
                if(selectItem == null) return;

                LogHelper.d(TAG, "click topFixedConsultTalkRoomListAdapter selectItem = " + selectItem.room_key);
                onClickConsultTalkRoom(selectItem);
            }
        });
        // No scroll listener is attached here, so the pinned list never triggers paging.
        topFixedConsultRoomRecyclerView = view.findViewById(R.id.topFixedConsultRoomRecyclerView);
        topFixedConsultRoomRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        topFixedConsultRoomRecyclerView.setAdapter(topFixedConsultTalkRoomListAdapter);
        registerForContextMenu(topFixedConsultRoomRecyclerView);


        // Opens ConsultTalkActivity with no room and the flag set to true, which is the opposite
        // of opening an existing room in onClickConsultTalkRoom.
        View btn_newConsultInput = view.findViewById(R.id.newMoSMSBtn);
        btn_newConsultInput.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ConsultTalkActivity.startConsultTalkUI(getActivity(), null, true, null);
            }
        });

        // Registering the callback must come before startConsultTalkRoomUI so that
        // notifyFirst100Room has a receiver.
        setNotifyRoomCallback();
        startConsultTalkRoomUI();
        return view;
    }

    /**
     * Shared by both adapters' click handlers, so a pinned row and a main row open the same way,
     * with the flag set to false.
     */
    private void onClickConsultTalkRoom(RoomListInfo roomInfo) {
        ConsultTalkActivity.startConsultTalkUI(getContext(), roomInfo, false, null);
    }

    /**
     * Full reset to the unfiltered list. It restores the spinners from saved preferences, resets
     * the manager's room values, enters the room list, shows the progress bar and asks for the
     * first page. It runs from onCreateView and again from onClick_searchInit.
     */
    private void startConsultTalkRoomUI(){
        initConsultTalkRoomSearchValue();

        consultTalkRoomManager.initConsultTalkRoomValue();
        consultTalkRoomManager.enterConsultTalkRoom(getContext(), null);
        showRoomListLodingProgress(true);
        // Passing false requests the first page; its answer arrives in notifyFirst100Room, which
        // hides the progress bar again.
        consultTalkRoomManager.get_100_ConsultTalkRoomList(false);
    }

    private void setNotifyRoomCallback(){
        // One callback object handles every manager answer, and each method decides how the main
        // list, the pinned list and the result text change.
        consultTalkRoomManager.setConsultTalkRoomCallback(new ConsultTalkRoomManager.ConsultTalkRoomCallback()
        {
            @Override
            public void notifyNewRoom(List<RoomListInfo> roomInfoList) {
                //노티용
                LogHelper.d(TAG, "notifyNewRoom");
                getActivity().runOnUiThread(new Runnable(){
                    @Override public void run() { ////UI 갱신은 UI 스레드에서 실행
                        // Replaces the main list with the list the manager passes and clears any
                        // empty or no-result message.
                        consultTalkRoomListAdapter.setData(roomInfoList);
                        hideRoomResultTxt();
                    }
                });
            }

            @Override
            public void notifyFirst100Room(List<RoomListInfo> roomInfoList) {
                //처음 100개 리턴
                LogHelper.d(TAG, "notifyFirst100Room cnt = " + roomInfoList.size());
                getActivity().runOnUiThread(new Runnable(){
                    @Override public void run() { ////UI 갱신은 UI 스레드에서 실행
                        // An empty first page shows the empty-list message and leaves the pinned
                        // list as it was. A non-empty page rebuilds the pinned list and then the
                        // main list. Either way the progress bar shown in startConsultTalkRoomUI
                        // is hidden.
                        if(roomInfoList.size() == 0) {
                            showEmptyRoomListTxt();
                        } else {
                            hideRoomResultTxt();
                            createTopFixedConsultTalkRoomList();
                            consultTalkRoomListAdapter.setData(roomInfoList);
                        }
                        showRoomListLodingProgress(false);
                    }
                });
            }

            @Override
            public void notifyMore100Room(List<RoomListInfo> roomInfoList) {
                LogHelper.d(TAG, "notifyMore100Room cnt = " + roomInfoList.size());
                // Replaces the adapter contents with whatever list the manager passes for the next
                // page and hides the progress bar shown in getMoreConsultTalkRoomList.
                consultTalkRoomListAdapter.setData(roomInfoList);
                showRoomListLodingProgress(false);
            }


            @Override
            public void notifyUpdateRoom(RoomListInfo updateRoomInfo, List<RoomListInfo> roomInfoList) {
                LogHelper.d(TAG, "notifyUpdateRoom room = " + updateRoomInfo.room_key);
                getActivity().runOnUiThread(new Runnable(){
                    @Override public void run() { ////UI 갱신은 UI 스레드에서 실행
                        // Three cases. On the search screen the pinned views stay hidden and the
                        // main list is replaced. If the updated room is pinned, only the pinned
                        // list is rebuilt and the main list is left alone. Otherwise only the main
                        // list is replaced.
                        if(consultTalkRoomManager.nowConsultRoomSearchScreen){
                            hideTopFixedView();

                            consultTalkRoomListAdapter.setData(roomInfoList);
                        } else if(consultTalkRoomManager.isFixedTopConsultTalkRoom(updateRoomInfo.room_key)) {
                            createTopFixedConsultTalkRoomList();
                        } else {
                            consultTalkRoomListAdapter.setData(roomInfoList);
                        }
                    }
                });
            }

            @Override
            public void notifyDeleteRoom() {
            }

            @Override
            public void notifySearch100Room(List<RoomListInfo> roomInfoList, boolean isMore) {
                //검색결과용
                LogHelper.d(TAG, "notifySearch100Room cnt = " + roomInfoList.size());
                // Every search answer hides the progress bar, tints the refresh button to mark an
                // active search, and hides the pinned views, so the pinned rooms never mix with
                // search results.
                showRoomListLodingProgress(false);
                updateSearchRefreshBtn(true);
                hideTopFixedView();

                // The no-result message appears only when a first search page (isMore false) comes
                // back empty. A further page is always handed to the adapter.
                if(isMore || roomInfoList.size() > 0) {
                    hideRoomResultTxt();
                    consultTalkRoomListAdapter.setData(roomInfoList);
                } else {
                    showNoSearchRoomListTxt();
                }
            }

            @Override
            public void notifyRefreshRoom(List<RoomListInfo> roomInfoList) {
                //전체 초기화용
                LogHelper.d(TAG, "notifyRefreshRoom cnt = " + roomInfoList.size());

                // Whether the pinned views come back depends on the manager's search-screen flag,
                // so a refresh during a search keeps them hidden.
                if(consultTalkRoomManager.nowConsultRoomSearchScreen) {
                    hideTopFixedView();
                } else {
                    createTopFixedConsultTalkRoomList();
                }
                consultTalkRoomListAdapter.setData(roomInfoList);
            }
        });
    }

    /**
     * The pinned list and both guide labels appear together only when the manager holds at least
     * one pinned room. With no pinned rooms, the main list shows without its heading, since the
     * heading only separates it from the pinned rooms.
     */
    private void createTopFixedConsultTalkRoomList(){
        topFixedConsultTalkRoomListAdapter.setData(consultTalkRoomManager.savedConsultTopFixedRoomList);
        if(consultTalkRoomManager.savedConsultTopFixedRoomList.size() > 0) {
            topFixedConsultRoomRecyclerView.setVisibility(View.VISIBLE);
            guide_fixed_chat_room_list.setVisibility(View.VISIBLE);
            guide_chat_room_list.setVisibility(View.VISIBLE);
        } else {
            topFixedConsultRoomRecyclerView.setVisibility(View.GONE);
            guide_fixed_chat_room_list.setVisibility(View.GONE);
            guide_chat_room_list.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the same three views that createTopFixedConsultTalkRoomList shows, without touching
     * the pinned adapter's data.
     */
    private void hideTopFixedView(){
        topFixedConsultRoomRecyclerView.setVisibility(View.GONE);
        guide_fixed_chat_room_list.setVisibility(View.GONE);
        guide_chat_room_list.setVisibility(View.GONE);
    }


    /**
     * For each spinner, restores the saved value as a selection and then attaches a listener that
     * saves every later selection back to SharedPreferences. The selection is set before the
     * listener is attached, and each call replaces the previous listeners. It ends by resetting
     * the refresh button to its no-search tint.
     */
    private void initConsultTalkRoomSearchValue(){
        String lastSearchValue_serviceType = SharedPreferenceManager.getConsultTalkSearchServiceType(getContext());
        search_service_type.setSelection(getSearchServiceTypePosition(lastSearchValue_serviceType));
        search_service_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                String searchVal = getSearchServiceTypeValue(position);
                SharedPreferenceManager.setConsultTalkSearchServiceType(getContext(), searchVal);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        String lastSearchValue_mainType = SharedPreferenceManager.getConsultTalkSearchMainType(getContext());
        search_main_type.setSelection(getSearchMainTypePosition(lastSearchValue_mainType));
        search_main_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                String searchVal = getSearchMainTypeValue(position);
                SharedPreferenceManager.setConsultTalkSearchMainType(getContext(), searchVal);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        String lastSearchValue_ConsultStatus = SharedPreferenceManager.getConsultTalkSearchConsultStatus(getContext());
        search_consult_status.setSelection(getSearchConsultStatusPosition(lastSearchValue_ConsultStatus));
        search_consult_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                String searchVal = getSearchConsultStatusValue(position);
                SharedPreferenceManager.setConsultTalkSearchConsultStatus(getContext(), searchVal);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // A white tint means no search is applied; notifySearch100Room switches it to the badge
        // color.
        updateSearchRefreshBtn(false);
    }


    // 서비스 유형 ////////////////////////////////////////////////////////////////////////////////////////////////////
    private int getSearchServiceTypePosition(String lastSearchValue)
    {
        // Linear match against the values array; a null or unknown saved value falls back to
        // position 0. For example, a saved value equal to the third entry returns 2.
        String[] serviceTypeValues = getResources().getStringArray(R.array.spinner_consult_service_type_values);
        for(int i = 0 ; i < serviceTypeValues.length ; i++)
        {
            if(TextUtils.equals(lastSearchValue, serviceTypeValues[i]))
                return i;
        }
        return 0;
    }
    /**
     * Maps a spinner position back to its value. An index outside the array, such as the -1 that
     * Spinner.getSelectedItemPosition returns when nothing is selected, throws inside the try and
     * leaves the fallback "all".
     */
    private String getSearchServiceTypeValue(int spinnerIdx)
    {
        String searchVal = "all";
        try
        {
            String[] serviceTypeValues = getResources().getStringArray(R.array.spinner_consult_service_type_values);
            searchVal = serviceTypeValues[spinnerIdx];
        }
        catch(Exception e){}

        return searchVal;
    }
    // 서비스 유형 ////////////////////////////////////////////////////////////////////////////////////////////////////

    // 기준 유형 ////////////////////////////////////////////////////////////////////////////////////////////////////
    private int getSearchMainTypePosition(String lastSearchValue)
    {
        // Same lookup as the service type, against the main type values array; an unmatched value
        // selects position 0.
        String[] mainTypeValues = getResources().getStringArray(R.array.spinner_consult_main_type_values);
        for(int i = 0 ; i < mainTypeValues.length ; i++)
        {
            if(TextUtils.equals(lastSearchValue, mainTypeValues[i]))
                return i;
        }
        return 0;
    }
    /**
     * The fallback here is also "all", which only applies when the index lookup or resource access
     * throws.
     */
    private String getSearchMainTypeValue(int spinnerIdx)
    {
        String searchVal = "all";
        try
        {
            String[] mainTypeValues = getResources().getStringArray(R.array.spinner_consult_main_type_values);
            searchVal = mainTypeValues[spinnerIdx];
        }
        catch(Exception e){}

        return searchVal;
    }
    // 기준 유형 ////////////////////////////////////////////////////////////////////////////////////////////////////

    // 상담 상태 ////////////////////////////////////////////////////////////////////////////////////////////////////
    private int getSearchConsultStatusPosition(String lastSearchValue)
    {
        // Same lookup for the consult status values; an unmatched or null saved value selects
        // position 0.
        String[] consultStatusValues = getResources().getStringArray(R.array.spinner_consult_consult_status_values);
        for(int i = 0 ; i < consultStatusValues.length ; i++)
        {
            if(TextUtils.equals(lastSearchValue, consultStatusValues[i]))
                return i;
        }
        return 0;
    }
    /**
     * Falls back to "all" on any exception from the resource or index lookup, like the other two
     * value getters.
     */
    private String getSearchConsultStatusValue(int spinnerIdx)
    {
        String searchVal = "all";
        try
        {
            String[] consultStatusValues = getResources().getStringArray(R.array.spinner_consult_consult_status_values);
            searchVal = consultStatusValues[spinnerIdx];
        }
        catch(Exception e){}

        return searchVal;
    }
    // 상담 상태 ////////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateSearchRefreshBtn(boolean isSearchAdded){
        // The tint marks whether a search is applied: the badge color after search results arrive,
        // and white after initConsultTalkRoomSearchValue.
        if(isSearchAdded){
            search_refresh_btn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.badgeColor)));
        } else {
            search_refresh_btn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        }
    }


    /**
     * The one progress bar is shared by the first load, paging and search; each matching callback
     * turns it off.
     */
    private void showRoomListLodingProgress(boolean showProgress){
        if(showProgress) {
            syncProgressbar.setVisibility(View.VISIBLE);
        } else {
            syncProgressbar.setVisibility(View.GONE);
        }
    }

    /**
     * result_txt is shared by the empty-list message and the no-search-result message, so each
     * show method sets the text before making it visible.
     */
    private void showEmptyRoomListTxt(){
        result_txt.setText(R.string.chat_no_room_in_conversation);
        result_txt.setVisibility(View.VISIBLE);
    }
    private void hideRoomResultTxt(){
        result_txt.setVisibility(View.GONE);
    }
    private void showNoSearchRoomListTxt(){
        result_txt.setText(R.string.contact_no_search_result);
        result_txt.setVisibility(View.VISIBLE);
    }


    /**
     * Clears the search text and reloads everything through startConsultTalkRoomUI. It serves both
     * the refresh button and back presses on the search screen.
     */
    private void onClick_searchInit(){
        LogHelper.d(TAG, "onClick_searchInit");
        hideKeyboard();
        searchInput.setText("");

        startConsultTalkRoomUI();
    }

    private void onClick_searchBtn()
    {
        hideKeyboard();

        // The search window always ends today and starts six calendar months earlier, formatted as
        // yyyy-MM-dd in the device time zone. Calendar.add clamps the day of the month, so on the
        // 31st the start falls on the last day of a shorter month.
        SimpleDateFormat yyyymmdd_format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar todayCal = Calendar.getInstance();
        Date todayDate = new Date(todayCal.getTimeInMillis());
        g_search_endDay = yyyymmdd_format.format(todayDate);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -6); //6개월 뺀다.
        Date agoDate = new Date(calendar.getTimeInMillis());
        g_search_startDay = yyyymmdd_format.format(agoDate);



        // The filters are read from the spinners' current positions at submit time, not from the
        // saved preferences.
        g_search_service_type = getSearchServiceTypeValue(search_service_type.getSelectedItemPosition());
        g_search_main_type = getSearchMainTypeValue(search_main_type.getSelectedItemPosition());
        g_search_consult_status = getSearchConsultStatusValue(search_consult_status.getSelectedItemPosition());

        //이름/전화번호 검색
        g_search_txt = searchInput.getText().toString().trim();




        LogHelper.d(TAG, "onClick_searchBtn " +
                "search_startDay[" + g_search_startDay + "], " +
                "search_endDay[" + g_search_endDay + "], " +
                "search_service_type[" + g_search_service_type + "], " +
                "search_main_type[" + g_search_main_type + "], " +
                "search_consult_status[" + g_search_consult_status + "], " +
                "search_txt[" + g_search_txt + "]");

        // Minimum text length depends on the main type, measured after trimming. status_type
        // accepts any text, including none. customer_number and rep_num need at least 4
        // characters, so "010" is rejected. customer_name needs at least 2. Any other type needs
        // at least 1. A rejected search shows a toast and sends no request.
        if(TextUtils.equals(g_search_main_type, "status_type")) { //기준유형이 상태이면 글자수 체크 안함
        } else if(g_search_main_type.equals("customer_number") || g_search_main_type.equals("rep_num")) { //기준유형이 (고객번호,대표번호)이면 4자이상
            if(g_search_txt.length() < 4) {
                Toast.makeText(getContext(), R.string.input_min_4, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if(g_search_main_type.equals("customer_name")) { //기준유형이 고객명이면 2자이상
            if(g_search_txt.length() < 2) {
                Toast.makeText(getContext(), R.string.input_min_2_w, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if(g_search_txt.length() == 0) {
                Toast.makeText(getContext(), R.string.please_input_search_txt, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Passing false asks for the first search page; notifySearch100Room hides the progress bar
        // again.
        showRoomListLodingProgress(true);
        consultTalkRoomManager.getSearch_100_ConsultTalkRoomList(
                g_search_service_type, g_search_main_type, g_search_consult_status, g_search_startDay, g_search_endDay, g_search_txt,false);
    }

    private void hideKeyboard() {
        // Uses the search field's window token, so the keyboard is hidden for the window holding
        // that field.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }


    /**
     * Runs only when the manager says more rooms exist, and then picks search paging or plain
     * paging from the manager's search-screen flag. Search paging resends the stored g_search_*
     * values with isMore true, so the next page matches the submitted search.
     */
    private void getMoreConsultTalkRoomList()
    {
        //리스트 맨 하단까지 스크롤했고 더 가져올 대화방이 있는 경우
        if(consultTalkRoomManager.isMoreRoom)
        {
            showRoomListLodingProgress(true);
            if(consultTalkRoomManager.nowConsultRoomSearchScreen) {
                consultTalkRoomManager.getSearch_100_ConsultTalkRoomList(
                        g_search_service_type, g_search_main_type, g_search_consult_status, g_search_startDay, g_search_endDay, g_search_txt,true);
            } else {
                consultTalkRoomManager.get_100_ConsultTalkRoomList(true);
            }
        }
    }

    /**
     * Builds the long-press menu for whichever list was pressed. Each item is added with the
     * RecyclerView id as its id and an action constant as its order. The block state is looked up
     * by customer_key, or by customer_number when the key is empty; with both empty, the user
     * counts as not blocked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        RoomListInfo selectItem = null;
        int listType = 0;  //0: consultTalkRoomListAdapter, 1: topFixedConsultTalkRoomListAdapter
        if (v.getId() == R.id.consultRoomRecyclerView) {
            selectItem = consultTalkRoomListAdapter.getSelectedItem();
            listType = 0;
        } else if (v.getId() == R.id.topFixedConsultRoomRecyclerView) {
            selectItem = topFixedConsultTalkRoomListAdapter.getSelectedItem();
            listType = 1;
        } else {
            LogHelper.e(TAG, "unknown recycleVew");
            return;
        }

        if (selectItem == null) return;
        LogHelper.d(TAG, "onContextItemSelected = " + selectItem.room_key);

        boolean isBlockUser = false;
        if(!TextUtils.isEmpty(selectItem.customer_key)){
            isBlockUser = consultTalkRoomManager.isConsultTalkBlockUser(selectItem.customer_key);
        } else if(!TextUtils.isEmpty(selectItem.customer_number)){
            isBlockUser = consultTalkRoomManager.isConsultTalkBlockUser(selectItem.customer_number);
        }

        // 메뉴 order 값으로 어느 목록의 어떤 항목인지 구분한다 (0~9: 상단고정 목록, 10~19: 일반 목록)
        if(listType == 1) { //상단고정
            // A pinned row always offers unpinning, without checking the manager.
            menu.add(0, v.getId(), TOP_FIXED_CONTEXT_MENU_UNSET_TOP_FIXED_ROOM, "고정해제"); //상단고정 해제
        } else {
            // A main-list row may belong to a pinned room, so the manager decides whether to offer
            // pinning or unpinning.
            if(consultTalkRoomManager.isFixedTopConsultTalkRoom(selectItem.room_key)) {
                menu.add(0, v.getId(), CONTEXT_MENU_UNSET_TOP_FIXED_ROOM, "고정해제"); //상단고정 해제
            } else {
                menu.add(0, v.getId(), CONTEXT_MENU_SET_TOP_FIXED_ROOM, "상단고정"); //상단고정 설정
            }
        }

        // Rooms of type "multiple" get no block or unblock item; every other room type gets the
        // one that matches its current block state.
        if(!selectItem.getRoom_type().equals("multiple")) { //멀티채팅방아닐때만 처리
            if(listType == 1) { //상단고정
                if(isBlockUser) {
                    menu.add(0, v.getId(), TOP_FIXED_CONTEXT_MENU_UNSET_BLOCK_USER, R.string.set_block_off); //차단해제
                } else {
                    menu.add(0, v.getId(), TOP_FIXED_CONTEXT_MENU_SET_BLOCK_USER, R.string.set_block_on); //스팸(차단)
                }
            } else {
                if(isBlockUser) {
                    menu.add(0, v.getId(), CONTEXT_MENU_UNSET_BLOCK_USER, R.string.set_block_off); //차단해제
                } else {
                    menu.add(0, v.getId(), CONTEXT_MENU_SET_BLOCK_USER, R.string.set_block_on); //스팸(차단)
                }
            }
        }

        if(listType == 1) { //상단고정
            // Backup is offered for every room in both lists.
            menu.add(0, v.getId(), TOP_FIXED_CONTEXT_MENU_BACKUP, R.string.common_message_backup); //백업
        } else {
            menu.add(0, v.getId(), CONTEXT_MENU_BACKUP, R.string.common_message_backup); //백업
        }

        // Copying the number and adding a contact are offered only when service_type is "mo";
        // TextUtils.equals also treats a null service type as no match.
        if(TextUtils.equals(selectItem.service_type, "mo"))
        {
            if(listType == 1) { //상단고정
                menu.add(0, v.getId(), TOP_FIXED_CONTEXT_MENU_NUMBER_COPY, R.string.mo_copy_number); //번호복사
            } else {
                menu.add(0, v.getId(), CONTEXT_MENU_NUMBER_COPY, R.string.mo_copy_number); //번호복사
            }


            if(listType == 1) { //상단고정
                menu.add(0, v.getId(), TOP_FIXED_CONTEXT_MENU_ADD_CONTACT, R.string.contact_add_new); //주소록 등록
            } else {
                menu.add(0, v.getId(), CONTEXT_MENU_ADD_CONTACT, R.string.contact_add_new); //주소록 등록
            }
        }

    }

    /**
     * The order range picks which adapter's selected row to act on. For example, order 13 reads
     * the main adapter and unblocks, and order 3 reads the pinned adapter and backs up. An order
     * outside 0 to 19, or a null selected row, falls through to super without acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        RoomListInfo selectItem = null;
        int menuOrder = item.getOrder();

        if(menuOrder >= TOP_FIXED_CONTEXT_MENU_UNSET_TOP_FIXED_ROOM && menuOrder < CONTEXT_MENU_SET_TOP_FIXED_ROOM) {
            selectItem = topFixedConsultTalkRoomListAdapter.getSelectedItem();
        } else if(menuOrder >= CONTEXT_MENU_SET_TOP_FIXED_ROOM && menuOrder < 20) {
            selectItem = consultTalkRoomListAdapter.getSelectedItem();
        } else {
            LogHelper.e(TAG, "unknown order");
            return super.onContextItemSelected(item);
        }

        if(selectItem == null) return super.onContextItemSelected(item);
        LogHelper.d(TAG, "onContextItemSelected order = " + menuOrder + ", room_key =" + selectItem.room_key);

        switch(menuOrder)
        {
            case TOP_FIXED_CONTEXT_MENU_UNSET_TOP_FIXED_ROOM: case CONTEXT_MENU_UNSET_TOP_FIXED_ROOM: {
                onClick_setFixedTopRoom(selectItem, false);
            } break;


            // Only a main-list constant exists here because the pinned list never offers pinning.
            case CONTEXT_MENU_SET_TOP_FIXED_ROOM: {
                onClick_setFixedTopRoom(selectItem, true);
            } break;


            case TOP_FIXED_CONTEXT_MENU_SET_BLOCK_USER: case CONTEXT_MENU_SET_BLOCK_USER: {
                onClick_setBlockUser(selectItem);
            } break;


            case TOP_FIXED_CONTEXT_MENU_UNSET_BLOCK_USER: case CONTEXT_MENU_UNSET_BLOCK_USER: {
                onClick_UnSetBlockUser(selectItem);
            } break;


            case TOP_FIXED_CONTEXT_MENU_BACKUP: case CONTEXT_MENU_BACKUP: {
                onClick_consultTalkBackupOne(selectItem);
            } break;


            case TOP_FIXED_CONTEXT_MENU_NUMBER_COPY: case CONTEXT_MENU_NUMBER_COPY: {
                onClick_copyNumber(selectItem);
            } break;


            case TOP_FIXED_CONTEXT_MENU_ADD_CONTACT: case CONTEXT_MENU_ADD_CONTACT: {
                onClick_addNewContactInsert(selectItem);
            } break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Strips the customer number with CommUtil.removeExtraStringInPhoneNumber and stops if nothing
     * remains. Otherwise it prefills a new contact with that one number as a mobile entry and
     * opens the contact entry screen in mode 0. It launches through launcher_addContact so a saved
     * contact reloads contacts and rooms.
     */
    void onClick_addNewContactInsert(RoomListInfo roomInfo)
    {
        String customerNumber = CommUtil.removeExtraStringInPhoneNumber(roomInfo.get_customer_number());
        if (TextUtils.isEmpty(customerNumber)) {
            LogHelper.d(TAG, "onClick_addNewContactInsert - no customer number");
            return;
        }

        ContactsInfo contactsInfo = new ContactsInfo();
        ContactsNumInfo contactsNumInfo = new ContactsNumInfo();
        contactsNumInfo.nums = customerNumber;
        contactsNumInfo.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        contactsInfo.number_mobile.add(contactsNumInfo);

        Intent contact_new_intent = new Intent(getContext(), ContactInputManualActivity.class);
        contact_new_intent.putExtra("mode", 0);
        contact_new_intent.putExtra("ContactsInfo", contactsInfo);
        launcher_addContact.launch(contact_new_intent);
    }


    /**
     * Copies the number exactly as get_customer_number returns it, without the cleanup done before
     * adding a contact.
     */
    void onClick_copyNumber(RoomListInfo roomInfo) {
        CommUtil.copyTextToClipboard(getContext(), roomInfo.get_customer_number());
        Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only one backup may run at a time, and the manager's isNowBackup flag blocks a second one.
     * Below API 29, the WRITE_EXTERNAL_STORAGE permission is requested first and the backup starts
     * only if it is granted; a denial only logs. From API 29 on, the backup starts directly.
     */
    void onClick_consultTalkBackupOne(RoomListInfo roomInfo)
    {
        LogHelper.d(TAG, "onClick_consultTalkBackupOne");
        if(consultTalkRoomManager.isNowBackup)
        {
            Toast.makeText(getContext(), R.string.in_process_backup, Toast.LENGTH_SHORT).show();
            return;
        }

        if(Build.VERSION.SDK_INT < 29) {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    requestConsultTalkBackup(false, new String[]{roomInfo.room_key});
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                }
            };

            CommUtil.permissionCheck(getActivity(), permissionlistener, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            requestConsultTalkBackup(false, new String[]{roomInfo.room_key});
        }
    }

    /**
     * Shows a modal progress dialog and asks the manager to build the backup; backupAll false
     * limits it to the given room keys. On success, the named file is downloaded from
     * ServerAddress.UPLOAD_URL with the helper's own progress turned off, and the dialog closes in
     * the download callback. On failure the dialog closes at once with an error toast.
     */
    private void requestConsultTalkBackup(boolean backupAll, String[] selectRoomKeys) {
        showProgress(getString(R.string.common_message_backup_ing));
        consultTalkRoomManager.requestConsultTalkBackupRoom(backupAll, selectRoomKeys, new ConsultTalkRoomManager.BackupResultCallback() {
            @Override
            public void notifyResult(boolean isSuccess, String backupFileName) {
                if(isSuccess) {
                    String downloadUrl = ServerAddress.UPLOAD_URL;
                    FileDownloadHelper fileDownloadHelper = new FileDownloadHelper(getActivity(), downloadUrl, backupFileName);
                    fileDownloadHelper.setShowProgress(false);
                    fileDownloadHelper.setDownloadCompleatedCallback(new FileDownloadHelper.DownloadCompleatedCallback() {
                        @Override
                        public void downloadCompleated(boolean isSuccess) {
                            hideProgress();
                            if(isSuccess) {
                                String downloadComplatedMsg = backupFileName + " " + getString(R.string.common_saved_in_download_folder);
                                Toast.makeText(getContext(), downloadComplatedMsg, Toast.LENGTH_SHORT).show();
                            } else {
                                LogHelper.d(TAG, "downloadCompleated fail");
                                Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    fileDownloadHelper.requestDownload();
                } else {
                    LogHelper.d(TAG, "requestSMSBackup 200 ok but no success");
                    Toast.makeText(getContext(), R.string.common_cannot_backup, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        });
    }


    /**
     * The block key is customer_key, or customer_number when the key is empty, matching the lookup
     * in onCreateContextMenu. With neither present it logs and sends nothing. Only result code 200
     * counts as success and triggers a room refresh; any other code shows a generic error.
     */
    void onClick_setBlockUser(RoomListInfo roomInfo)
    {
        LogHelper.d(TAG, "onClick_setBlockUser");
        String blockUID = null;
        if(!TextUtils.isEmpty(roomInfo.customer_key)) {
            blockUID = roomInfo.customer_key;
        } else if(!TextUtils.isEmpty(roomInfo.customer_number)) {
            blockUID = roomInfo.customer_number; //customer_key 가 없을때는 customer_number 이 비교키값이다. 아래 onClick_UnSetBlockUser 이 함수와 같다.
        }

        if(blockUID == null) {
            LogHelper.e(TAG, "onClick_setBlockUser customer_key is empty");
            return;
        }

        consultTalkRoomManager.requestConsultTalkSetBlockUser(blockUID, new ConsultTalkRoomManager.SetBlockUserResultCallback() {
            @Override
            public void notifyResult(int resultCode) {
                if (resultCode == 200) {
                    Toast.makeText(getContext(), R.string.do_set_block_on, Toast.LENGTH_SHORT).show();
                    consultTalkRoomManager.refreshConsultTalkRoomUI();
                } else {
                    Toast.makeText(getContext(), R.string.common_error_happend, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same key choice as blocking; the key is sent as a one-element array. Success again means
     * code 200 exactly.
     */
    void onClick_UnSetBlockUser(RoomListInfo roomInfo) {
        LogHelper.d(TAG, "onClick_UnSetBlockUser");
        String blockUID = null;
        if(!TextUtils.isEmpty(roomInfo.customer_key)) {
            blockUID = roomInfo.customer_key;
        } else if(!TextUtils.isEmpty(roomInfo.customer_number)) {
            blockUID = roomInfo.customer_number;
        }

        if(blockUID == null) {
            LogHelper.e(TAG, "onClick_UnSetBlockUser customer_key is empty");
            return;
        }

        consultTalkRoomManager.requestConsultTalkDeleteBlockUser(new String[]{blockUID}, new ConsultTalkRoomManager.SetBlockUserResultCallback() {
            @Override
            public void notifyResult(int resultCode) {
                if (resultCode == 200 ) {
                    Toast.makeText(getContext(), R.string.do_set_block_off, Toast.LENGTH_SHORT).show();
                    consultTalkRoomManager.refreshConsultTalkRoomUI();
                } else {
                    Toast.makeText(getContext(), R.string.common_error_happend, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adding is capped at three pinned rooms. With three already saved, it shows a toast and
     * returns before the refresh. Unpinning has no check. After either change, the manager is
     * asked to refresh the room UI.
     */
    void onClick_setFixedTopRoom(RoomListInfo roomInfo, boolean doSet) {
        LogHelper.d(TAG, "onClick_setFixedTopRoom set = " + doSet);

        if(doSet) {
            if(consultTalkRoomManager.savedConsultTopFixedRoomList.size() >= 3){
                Toast.makeText(getContext(), R.string.top_fixed_max_reg, Toast.LENGTH_SHORT).show();
                return;
            }

            consultTalkRoomManager.addFixedTopConsultTalkRoom(roomInfo);
            Toast.makeText(getContext(), R.string.top_fixed_reg_complete, Toast.LENGTH_SHORT).show();

        } else {
            consultTalkRoomManager.removeFixedTopConsultTalkRoom(roomInfo.room_key);
            Toast.makeText(getContext(), R.string.top_fixed_unreg_complete, Toast.LENGTH_SHORT).show();

        }

        //리프레시
        consultTalkRoomManager.refreshConsultTalkRoomUI();
    }



    /**
     * Holds at most one dialog reference. showProgress replaces it without closing an earlier one,
     * and hideProgress clears it only if it is still showing.
     */
    private ProgressDialog progressDlg = null;
    private void showProgress(String title)
    {
        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setCancelable(false);
        progressDlg.setMessage(title);
        progressDlg.show();
    }

    private void hideProgress()
    {
        if(progressDlg != null && progressDlg.isShowing())
        {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }



    /**
     * Returning true consumes the back press on the search screen and resets to the full list;
     * false lets MainActivity handle it normally.
     */
    @Override
    public boolean customBackPressed() {
        if(consultTalkRoomManager.nowConsultRoomSearchScreen){
            onClick_searchInit();
            return true;
        } else {
            return false;
        }
    }


    /**
     * The callback is cleared before the views go away so later manager answers no longer reach
     * this fragment's views. The manager values are then reset because the manager outlives this
     * fragment.
     */
    @Override
    public void onDestroyView() {
        LogHelper.d(TAG, "onDestroyView");
        consultTalkRoomManager.setConsultTalkRoomCallback(null);
        consultTalkRoomManager.initConsultTalkRoomValue();

        super.onDestroyView();
    }


    /**
     * A failed login only shows a toast; entering the room list still proceeds. On first creation,
     * enterConsultTalkRoom runs twice: once from startConsultTalkRoomUI in onCreateView and again
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");

        // 로그인 안 된 상태면 안내만 하고 계속 진행
        if(!ParseUserManager.getInstance().isParseLoginSuccess()) {
            Toast.makeText(getContext(), R.string.can_not_start_consult_talk, Toast.LENGTH_SHORT).show();
        }

        consultTalkRoomManager.enterConsultTalkRoom(getContext(), null);
    }

    /**
     * Adds this fragment's items from consult_talk_room_fragment_menu to the activity's options
     * menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.consult_talk_room_fragment_menu, menu);
    }

    /**
     * The theme item returns true at once. The push-setting and read-all items fall through to
     * super's result. Read-all only acts after the user confirms in the dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_paint) {
            startActivity(new Intent(getContext(), ChatThemeSettingActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_push_setting)
        {
            onClick_showPushManagePopup();
        } else if (item.getItemId() == R.id.menu_all_view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
            builder.setTitle(R.string.common_confirm)
                    .setMessage(R.string.set_read_all_consult_talk_room)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onClick_setReadAllConsultRoom();
                        }
                    }).setNegativeButton(R.string.common_cancel, null).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the push management dialog on the activity's fragment manager, so it is not tied to
     * this fragment's child manager.
     */
    private void onClick_showPushManagePopup(){
        LogHelper.d(TAG, "onClick_showPushManagePopup");
        DialogFragment popupFragment = new ConsulTalkPushManageDialogFragment();
        popupFragment.show(getActivity().getSupportFragmentManager(), "showSelectCRMUserPopup");
    }

    /**
     * On success, the manager is asked to refresh the room UI. On failure, the manager's message
     * is shown as a toast. The unread count passed back is not read here.
     */
    private void onClick_setReadAllConsultRoom(){
        LogHelper.d(TAG, "onClick_setReadAllConsultRoom");
        consultTalkRoomManager.requestSetAllReadConsultTalkRoom(new ConsultTalkRoomManager.CommonResultNotifyCallback()
        {
            @Override
            public void notifyResult(boolean isSuccess, String msg, int roomUnreadCount)
            {
                if (isSuccess)
                {
                    consultTalkRoomManager.refreshConsultTalkRoomUI();
                }
                else
                {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
