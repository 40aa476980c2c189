/*
 * Shows the private contact list, loading it on a worker thread from ManageAllContactInfo and then
 * filling a ListView on the UI thread, with a side letter index for fast scrolling. The integer
 * mode passed to newInstance decides what a row tap does. Mode 0 opens a detail screen and enables
 * the long-press context menu, modes 1 and 4 toggle row selection, and mode 2 hands the picked
 * contact to a widget setup activity or to the parent. Most follow-up work, such as deleting,
 * favourites and reloading, is passed to the parent when it is a ContactFragment, and a few list
 * changes are reported to a ContactDeleteAndAddBlocklistActivity host. onCreateView sets up the
 * views and starts the load, and two handler messages show and hide a progress bar around it.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.Component.SideSelector;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardUtils;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import xml.SKYRTCContactWidgetConfigureActivity;

public class PrivacyContactListFragment extends Fragment {
    private static final String TAG = PrivacyContactListFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View mView = null;
    private TextView mEmptyText;
    private ListView mContactsListView;
    private ContactListAdapter mContactPrivacyListAdapter;
    private SideSelector sideSelector;
    private TextView mThumbLetter;
    private RelativeLayout mCenterLetterLayout;
    /**
     * Read from the "contactMode" argument in onCreate, so it is fixed before onCreateView. Values
     * 0, 1, 2 and 4 each have a branch in the row-tap listener; any other value makes a tap do
     * nothing.
     */
    private int mCurrentMode = 0;
    /**
     * Both fade animations are shared by every letter-index touch and are configured once by
     * setAnimation; fill-after keeps the letter bubble at the final alpha between touches.
     */
    private final Animation fadeInThumbLetter = new AlphaAnimation(0.0f, 1.0f);
    private final Animation fadeOutThumbLetter = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Buffer that collects the loaded contacts. It is cleared at the start of each load and filled
     * on the UI thread, and it is the list handed to the adapter.
     */
    private ArrayList<ContactsInfo> contactDataList = new ArrayList<ContactsInfo>();

    private ProgressBar syncProgressbar;

    /**
     * Runs on the thread that creates the fragment, the main thread in normal use, so the worker
     * thread can post progress changes here. Message 2048 shows the sync spinner and 2049 hides
     * it; any other code returns false so it falls through to other handling.
     */
    Handler contactHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 2048) {
                syncProgressbar.setVisibility(View.VISIBLE);
            } else if (msg.what == 2049) {
                syncProgressbar.setVisibility(View.GONE);
            } else {
                return false;
            }
            return true;
        }
    });

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the fragment reaches STARTED. It receives the result of the detail screen opened by
     * goDetailView.
     */
    ActivityResultLauncher<Intent> launcher_privacy_detail_view = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        if (result.getData() != null)
                        {
                            // The detail screen reports what it did through the "returnMode"
                            // extra. "edit" asks the parent to reload with both flags true, and
                            // "delete" reloads with the second flag false; any other value or a
                            // canceled result leaves the list alone.
                            String mReturnMode = result.getData().getStringExtra("returnMode");
                            if (mReturnMode.equalsIgnoreCase("edit"))
                            {
                                LogHelper.d(TAG, "launcher_privacy_detail_view modified...");
                                if (ContactFragment.class.isInstance(getParentFragment())) {
                                    ((ContactFragment) getParentFragment()).getReforceAllContactList(true, true);
                                }
                            }else if (mReturnMode.equalsIgnoreCase("delete"))
                            {
                                if (ContactFragment.class.isInstance(getParentFragment())) {
                                    ((ContactFragment) getParentFragment()).getReforceAllContactList(true, false);
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Shared by the call buttons inside each row; the adapter gets it in getNewContactValue.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.contact_list_call_start) {
                // The row position is stored as a tag keyed by the button's own id, then unboxed
                // to int and used as an index into the current adapter.
                int pos =  (int)v.getTag(v.getId());
                requestSendCallByClickEvent(pos, PridaniaRTC.RTCType.AUDIO);
            }else if (v.getId() == R.id.videoCallBtn) {
                int pos =  (int)v.getTag(v.getId());
                requestSendCallByClickEvent(pos, PridaniaRTC.RTCType.VIDEO);
            }
        }
    };

    /**
     * Called by the side letter index while it is touched. It shows the letter for the touched
     * index in a centered bubble.
     */
    SideSelector.UpdateLetterInterface updateLetterInterface = new SideSelector.UpdateLetterInterface() {


        @Override
        public void updateLetter(int index, MotionEvent event) {
            try {
                // An index outside CommUtil.letters throws, and the catch falls back to showing
                // "F" so the bubble never stays stale.
                mThumbLetter.setText(CommUtil.letters[index]);
            } catch (Exception e) {
                LogHelper.e(TAG, "Error updateLetterInterface " + e.getMessage());
                mThumbLetter.setText("F");
            }
            // Only the first touch fades the bubble in. Every later event, including each move,
            // restarts the fade-out, so the bubble fades over one second unless another down event
            // arrives.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mCenterLetterLayout.setVisibility(View.VISIBLE);
                mCenterLetterLayout.startAnimation(fadeInThumbLetter);
            } else {
                mCenterLetterLayout.startAnimation(fadeOutThumbLetter);
            }
        }
    };

    public PrivacyContactListFragment() {
        LogHelper.d(TAG, "PrivacyContactListFragment");
    }

    /**
     * Factory that stores the mode under "contactMode"; onCreate reads it back and defaults to 0
     * when no arguments are set.
     */
    public static PrivacyContactListFragment newInstance(int mode) {
        PrivacyContactListFragment fragment = new PrivacyContactListFragment();
        LogHelper.d(TAG, "PrivacyContactListFragment newInstance mode = " + mode);
        Bundle args = new Bundle();
        args.putInt("contactMode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        Bundle args = getArguments();
        if (args != null) {
            mCurrentMode = args.getInt("contactMode", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        // Order matters. The views must be bound before getNewContactValue touches them, and
        // showing the empty state first covers the gap until the background load delivers a list.
        setComponent();
        getNewContactValue(null);
        requestPriContactValue();
        setEvent();
        setAnimation();
        return mView;
    }

    private void setComponent() {
        mEmptyText = mView.findViewById(R.id.emptyText);
        mContactsListView = mView.findViewById(R.id.contactsListView);
        // Only the default mode gets a long-press menu; the selection and picker modes use taps
        // alone.
        if (mCurrentMode == 0) {
            registerForContextMenu(mContactsListView);
        }
        sideSelector = mView.findViewById(R.id.side_selector);
        mThumbLetter = mView.findViewById(R.id.thumbLetter);
        mCenterLetterLayout = mView.findViewById(R.id.centerLetterLayout);
        // Kept hidden until the first touch on the side letter index.
        mCenterLetterLayout.setVisibility(View.INVISIBLE);
        syncProgressbar = mView.findViewById(R.id.syncProgressbar);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Context menu callbacks can reach every fragment in the activity, so a fragment that is
        // not currently visible builds nothing.
        if(!getUserVisibleHint()){
            return;
        }

        // The menu item order, not its id, carries the action code that onContextItemSelected
        // switches on. Delete is 0, add or remove favourite is 1 or 2 depending on the current
        // state, SMS is 5, consult talk is 7 (or MO SMS 6 when consult talk is off), and copy
        // number is 8. Every item shares the list view's id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        ContactsInfo mContactsInfo = mContactPrivacyListAdapter.getItem(info.position);
        LayoutInflater layoutInflaters = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = layoutInflaters.inflate(R.layout.layout_custom_context_menu_title, null);
        TextView headerText = titleView.findViewById(R.id.chat_context_title);
        headerText.setText(mContactsInfo.username + mContactsInfo.grade);
        menu.setHeaderView(titleView);

        menu.add(Menu.NONE,  v.getId(), 0, R.string.common_delete);
        if (mContactsInfo.isFavoriteContact()) {
            menu.add(Menu.NONE, v.getId(), 2, R.string.favorite_delete_favorite);
        } else {
            menu.add(Menu.NONE, v.getId(), 1, R.string.favorite_add_favorite);
        }

        if (MainMenu2.isSupportSms(getContext()) || MainMenu2.isSupportParseSms(getContext())) {
            menu.add(Menu.NONE, v.getId(), 5, R.string.action_mainmenu_sms);
        }

        if (MainMenu2.isSupportConsultTalk(getContext())) {
            menu.add(Menu.NONE, v.getId(), 7, R.string.action_mainmenu_consult_talk);
        } else if (MainMenu2.isSupportParseMoSms(getContext())) {
            menu.add(Menu.NONE, v.getId(), 6, R.string.action_mainmenu_mo_sms);
        }

        menu.add(Menu.NONE, v.getId(), 8, R.string.call_number_copy);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //CONTEXT 메뉴가 해당 FRAGMENT가 보여지고 있을 때만 동작하도록 추가
        if(!getUserVisibleHint()){
            // Returning false leaves the event free for another fragment's handler.
            return false;
        }

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Looks the contact up by the long-pressed row position in the current adapter. Any
            // failure here or in the actions is logged, and the method still returns true, marking
            // the item as handled.
            ContactsInfo cInfo = mContactPrivacyListAdapter.getItem(info.position);
            // the menu item order identifies the action
            int selectedAction = item.getOrder();
            if (selectedAction == 0) {
                if (ContactFragment.class.isInstance(getParentFragment())) {
                    ((ContactFragment) getParentFragment()).requestDeleteContact(cInfo.idx, 0);
                }
            } else if (selectedAction == 1) {
                if (ContactFragment.class.isInstance(getParentFragment())) {
                    ((ContactFragment) getParentFragment()).requestInsertFavorite(cInfo.idx, 0);
                }
            } else if (selectedAction == 2) {
                if (ContactFragment.class.isInstance(getParentFragment())) {
                    ((ContactFragment) getParentFragment()).requestDeleteFavorite(cInfo.idx, 0);
                }
            } else if(selectedAction == 4){
                //차단하기
                String num = ContactUtil.findRepresentNumber(cInfo);
                BlockListInfo sinfo = DBManager.getInstance(getContext()).getBlockListByNumber(num);
                if(sinfo == null) {
                    BlockListInfo info1 = new BlockListInfo();
                    info1.phone_num = num;
                    info1.reg_time = CommUtil.convertUTCtoLocalTime(CommUtil.currentTime());
                    DBManager.getInstance(getContext()).insertBlockListNumber(info1);
                }
                Toast.makeText(getContext(), R.string.common_registered, Toast.LENGTH_SHORT).show();
            }else if(selectedAction == 3){
                // Sends a name card to the contact's representative number and shows a sent or
                // failed toast depending on the boolean result.
                String num = ContactUtil.findRepresentNumber(cInfo);
                if(NameCardUtils.requestSendNameCard(getContext(), num)){
                    Toast.makeText(getContext(), R.string.settings_namecard_sent, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getContext(), R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
                }
            }else if(selectedAction == 5){
                String num = ContactUtil.findRepresentNumber(cInfo);
                // The SMS, MO SMS and consult-talk screens all take a list of numbers, so the
                // single representative number is wrapped in a one-item list.
                ArrayList<String> tmpList = new ArrayList<String>();
                tmpList.add(num);
                SmsUtil.goSendSMSActivity(getActivity(), tmpList);
            }else if(selectedAction == 6){
                String num = ContactUtil.findRepresentNumber(cInfo);
                ArrayList<String> tmpList = new ArrayList<String>();
                tmpList.add(num);
                SmsUtil.goSendMoSMSActivity(getActivity(), tmpList);
            }else if(selectedAction == 7){
                String num = ContactUtil.findRepresentNumber(cInfo);
                ArrayList<String> tmpList = new ArrayList<String>();
                tmpList.add(num);
                ConsultTalkActivity.startConsultTalkUI(getActivity(), null, true, tmpList);
            }else if (selectedAction == 8) {
                String num = ContactUtil.findRepresentNumber(cInfo);
                CommUtil.copyTextToClipboard(getContext(), num);
                Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            LogHelper.e(TAG, "error onContextItemSelected " + e.getMessage());
        }
        return true;
    }

    private void setAnimation() {
        // Both fades last one second with no delay; fill-after keeps the final alpha.
        fadeInThumbLetter.setDuration(1000);
        fadeInThumbLetter.setStartOffset(0);
        fadeInThumbLetter.setFillAfter(true);
        fadeOutThumbLetter.setDuration(1000);
        fadeOutThumbLetter.setStartOffset(0);
        fadeOutThumbLetter.setFillAfter(true);
    }

    /**
     * Shows the given list or the empty state. A null or empty list hides the ListView and shows
     * the empty text. A non-empty list builds a fresh adapter carrying the current mode and the
     * call-button listener, replacing any earlier one. In both cases the parent, if it is a
     * ContactFragment, is asked to refresh its menu items.
     */
    public void getNewContactValue(ArrayList<ContactsInfo> contactList) {
        LogHelper.d(TAG, "getNewContactValue");
        if (contactList == null || contactList.size() == 0) {
            LogHelper.d(TAG, "getNewContactValue contact list size 0");
            mContactsListView.setVisibility(View.INVISIBLE);
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            LogHelper.d(TAG, "getNewContactValue show privacy contact list "  + contactList.size());
            mContactPrivacyListAdapter = new ContactListAdapter(getContext(), contactList);
            mContactPrivacyListAdapter.setMode(mCurrentMode);
            mContactPrivacyListAdapter.setOnClickListener(onClickListener);
            mContactsListView.setAdapter(mContactPrivacyListAdapter);
            mContactsListView.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        }

        if (ContactFragment.class.isInstance(getParentFragment())) {
            ((ContactFragment) getParentFragment()).showMenuItem();
        }
    }

    /**
     * Loads the private contacts without blocking the UI. It does nothing once the fragment is
     * detached. Otherwise it shows the spinner, clears the buffer and starts a worker thread.
     * While ManageAllContactInfo reports that loading is not finished, the worker sleeps 100 ms
     * and calls this method again. Each retry sends another show-spinner message and starts a new
     * thread, so polling continues until the contacts are ready or the fragment is no longer
     * added.
     */
    public void requestPriContactValue(){
        LogHelper.d(TAG, "requestPriContactValue");
        if(!isAdded()){
            LogHelper.e(TAG, "requestPriContactValue isAdded false.. so return");
            return;
        }

        contactHandler.sendEmptyMessage(2048);
        contactDataList.clear();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(ManageAllContactInfo.getInstance(getContext()).isContactInfoLoadFinish()){
                    ManageAllContactInfo.getInstance(getContext()).getPRIContactList(getContext(), false, new ManageAllContactInfo.ContactListRequestInterface() {
                        @Override
                        public void notifyContactList(ArrayList<ContactsInfo> list) {
                            // The callback can arrive after the fragment has left its activity;
                            // the result is dropped then, and the spinner is not hidden.
                            if (getActivity() == null) {
                                return;
                            }
                            // The list may be delivered on a background thread, and view updates
                            // must happen on the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For a non-null list, the side index is attached to the list
                                    // view and shown even when the list is empty; in that case
                                    // getNewContactValue has already shown the empty view, and
                                    // only its text is changed. A null list means the load failed,
                                    // so the index is hidden and the host's action bar is
                                    // disabled.
                                    if (list != null) {
                                        LogHelper.d(TAG, "notifyContactList requestPriContactValue = " + list.size());
                                        contactDataList.addAll(list);
                                        getNewContactValue(contactDataList);
                                        sideSelector.setListView(mContactsListView, updateLetterInterface);
                                        sideSelector.setVisibility(View.VISIBLE);
                                        if (list.size() == 0) {
                                            mEmptyText.setText(R.string.contact_empty_contact);
                                        }
                                    }else{
                                        getNewContactValue(null);
                                        disableActionBar();
                                        sideSelector.setVisibility(View.GONE);
                                        mEmptyText.setText(R.string.contact_empty_contact);
                                    }
                                    // Sent on both branches so the spinner is always hidden once a
                                    // result reaches the UI thread.
                                    contactHandler.sendEmptyMessage(2049);
                                }
                            });
                        }
                    });
                }else{
                    LogHelper.e(TAG, "requestPriContactValue not yet contact list.. so wait");
                    try {
                        Thread.sleep(100);
                    }catch (InterruptedException e){
                    }
                    requestPriContactValue();
                }
            }
        });
        thread.start();
    }

    private void setEvent() {
        mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the current adapter, so this assumes a non-empty
                // list has been loaded; the list view is hidden otherwise.
                ContactsInfo selected = mContactPrivacyListAdapter.getItem(position);
                LogHelper.d(TAG, "selected = " + selected.username);
                if (mCurrentMode == 0) { //디폴트 모드
                    goDetailView(selected);
                }else if (mCurrentMode == 1) {
                    // Selection mode also updates the host's selected-count display after each
                    // toggle.
                    mContactPrivacyListAdapter.changeSelection(view, position);
                    updateCheckedInfo();
                }else if (mCurrentMode == 2) {
                    //SKYRTC Contact Widget 선택시
                    if (SKYRTCContactWidgetConfigureActivity.class.isInstance(getActivity())) {
                        ((SKYRTCContactWidgetConfigureActivity) getActivity()).notifySelectContactInfo(selected);
                    } else {
                        // A host widget configuration activity takes precedence; only otherwise is
                        // the pick passed to the parent fragment.
                        if (ContactFragment.class.isInstance(getParentFragment())) {
                            ((ContactFragment) getParentFragment()).setContactListClicked(selected);
                        }
                    }
                }else if (mCurrentMode == 4) {
                    // Mode 4 toggles the row and lets the parent react, without the count update
                    // used in mode 1.
                    mContactPrivacyListAdapter.changeSelection(view, position);
                    if (ContactFragment.class.isInstance(getParentFragment())) {
                        ((ContactFragment) getParentFragment()).childFragmentListSelected();
                    }
                }
            }
        });
    }

    /**
     * Only a ContactDeleteAndAddBlocklistActivity host has an action bar to disable; other hosts
     * are left untouched.
     */
    private void disableActionBar() {
        if (ContactDeleteAndAddBlocklistActivity.class.isInstance(getActivity())) {
            ((ContactDeleteAndAddBlocklistActivity) getActivity()).disableActionBar();
        }
    }

    /**
     * Passes the current selection together with the total row count, so the host can show counts
     * such as "3 of 20". It does nothing until an adapter exists or when the host is another
     * activity.
     */
    private void updateCheckedInfo(){
        if (mContactPrivacyListAdapter != null) {
            ArrayList<ContactsInfo> mSelectedList = mContactPrivacyListAdapter.getSelectedAll();
            if (ContactDeleteAndAddBlocklistActivity.class.isInstance(getActivity())) {
                ((ContactDeleteAndAddBlocklistActivity)getActivity()).updateDeleteCountText(mSelectedList, mContactPrivacyListAdapter.getCount());
            }
        }
    }

    /**
     * Returns null, not an empty list, when no non-empty list has been loaded yet.
     */
    public ArrayList<ContactsInfo> getSelectedList(){
        if (mContactPrivacyListAdapter != null) {
           return mContactPrivacyListAdapter.getSelectedAll();
        }
        return null;
    }

    /**
     * Checks or clears every row, then refreshes the host's count.
     */
    public void selectCheckAll(boolean flag) {
        if (mContactPrivacyListAdapter != null) {
            mContactPrivacyListAdapter.setCheckAll(flag);
            updateCheckedInfo();
        }
    }

    /**
     * Marks the row matching the given contact, then refreshes the host's count; the matching
     * itself is done by the adapter.
     */
    public void setCheckFromContactsInfo(ContactsInfo contactsInfo) {
        if (mContactPrivacyListAdapter != null) {
            mContactPrivacyListAdapter.setCheckFromContactsInfo(contactsInfo);
            updateCheckedInfo();
        }
    }

    /**
     * Opens the detail screen through the result launcher, so edits and deletions made there
     * trigger a reload when it returns.
     */
    private void goDetailView(ContactsInfo selected) {
        Intent intent = new Intent(getContext(), ContactDetailViewActivity.class);
        intent.putExtra("selectedContact", selected);
        launcher_privacy_detail_view.launch(intent);
        LogHelper.d(TAG, "view = " + selected.username);
        // The keyboard is hidden only when an EditText, such as a search box, has focus.
        View focus = getActivity().getCurrentFocus();
        if(focus instanceof EditText){
            LogHelper.e(TAG, "focus instanceof EditText... so hide keyboard");
            if (focus != null) {
                hideSoftInputKeyboard();
            }
        }
    }

    public void updateItem(ContactsInfo info) {
        if (mContactPrivacyListAdapter != null) {
            mContactPrivacyListAdapter.updateItem(info);
        }
    }

    /**
     * Resolves the tapped row to its representative number. Audio calls are dialed at once through
     * VOIPService, while video calls go through ContactFragment.checkVideoCallSendAvailable, which
     * decides whether to place the call.
     */
    private void requestSendCallByClickEvent(int index, PridaniaRTC.RTCType rtcType) {
        ContactsInfo selected = mContactPrivacyListAdapter.getItem(index);
        View focus = getActivity().getCurrentFocus();
        if(focus instanceof EditText){
            LogHelper.e(TAG, "focus instanceof EditText... so hide keyboard");
            if (focus != null) {
                hideSoftInputKeyboard();
            }
        }

        String num = ContactUtil.findRepresentNumber(selected);
        LogHelper.d(TAG, "requestSendCallByClickEvent = " + selected.username + " , rtcType = " + rtcType + " , phoneNum = " + num);
        if(rtcType == PridaniaRTC.RTCType.AUDIO){
            VOIPService.startActionIDialCall(getContext(), num, PridaniaRTC.RTCType.AUDIO);
        }else if(rtcType == PridaniaRTC.RTCType.VIDEO){
            ContactFragment.checkVideoCallSendAvailable(getActivity(), num);
        }
    }

    /**
     * Closes the keyboard for the currently focused window, then moves focus to the fragment's
     * root view so the text field loses focus. Callers check for a focused EditText first because
     * the current focus is used without a null check here.
     */
    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        getView().requestFocus();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns 0 until a non-empty list has built an adapter.
     */
    public int getContactListCnt(){
        return mContactPrivacyListAdapter != null ? mContactPrivacyListAdapter.getCount() : 0;
    }

    /**
     * Returns null until an adapter exists; otherwise returns whatever the adapter holds.
     */
    public ArrayList<ContactsInfo> getContactData() {
        return  mContactPrivacyListAdapter != null ? mContactPrivacyListAdapter.getContactData() : null;
    }

    /**
     * Updates the favourite flag of the contact with the given idx in the adapter. Only isAdded is
     * checked, so the adapter must already exist when this is called.
     */
    public void setFavoirteByIdx(String idx, String favor){
        if(isAdded()){
            mContactPrivacyListAdapter.setFavoirteByIdx(idx, favor);
        }
    }
}
