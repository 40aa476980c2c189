/*
 * Shows a contact list inside a parent ContactFragment or a host activity, and reacts to taps,
 * long presses and call buttons according to a mode number fixed when the fragment is created. On
 * view creation it installs an empty adapter, then a worker thread waits until
 * ManageAllContactInfo reports its load finished, fetches the public contact list and hands it
 * back on the UI thread. There getNewContactValue rebuilds the adapter and the side letter
 * selector is attached to the list, while a Handler shows and hides a progress bar around the
 * load. Edits and deletes made on the detail screen return through an activity-result launcher
 * that asks the parent fragment to reload. Public methods let the parent or host read counts and
 * selections and push favorite or check changes into whichever adapter is current.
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
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import xml.SKYRTCContactWidgetConfigureActivity;

public class UnionContactListFragment extends Fragment {
    private static final String TAG = UnionContactListFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Root of the inflated layout; setComponent looks up every view from it, so it must be
     * assigned before setComponent runs.
     */
    private View mView = null;
    private TextView mEmptyText;
    private ListView mContactsListView;
    private ContactListAdapter mContactUnionListAdapter;
    private SideSelector sideSelector;
    private TextView mThumbLetter;
    private RelativeLayout mCenterLetterLayout;

    // 0: normal, 1: selection (delete / block list), 2: widget info, 4: list select
    private int mCurrentMode = 0;
    /**
     * Filled only in mode 1, with the loaded contacts whose userid matches the signed-in user, and
     * then handed to getNewContactValue as the list to display.
     */
    public ArrayList<ContactsInfo> mPubList = new ArrayList<ContactsInfo>();

    /**
     * Both animations are created once and reused for every side-selector touch; their duration
     * and fill behaviour are set later in setAnimation.
     */
    private final Animation fadeInThumbLetter = new AlphaAnimation(0.0f, 1.0f);
    private final Animation fadeOutThumbLetter = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Collects the list delivered by ManageAllContactInfo; it is cleared each time
     * requestPubContactValue gets past its isAdded check, so a reload does not append to old
     * entries.
     */
    private ArrayList<ContactsInfo> contactDataList = new ArrayList<ContactsInfo>();

    private ProgressBar syncProgressbar;
    // 3048: show sync progress, 3049: hide sync progress
    Handler contactHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 3048) {
                syncProgressbar.setVisibility(View.VISIBLE);
                return true;
            } else if (msg.what == 3049) {
                syncProgressbar.setVisibility(View.GONE);
                return true;
            }
            // Any other message code is left unhandled.
            return false;
        }
    });

    /**
     * Registered as a field initializer so it exists before the fragment is created, which
     * registerForActivityResult requires; goDetailView launches through it and the result lands
     * here.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Intent data = result.getData();

            if (result.getResultCode() == Activity.RESULT_OK) {
                if (data != null) {
                    // Only a RESULT_OK result carrying data is examined; "edit" and "delete" are
                    // matched ignoring case, and any other value does nothing.
                    String returnMode = data.getStringExtra("returnMode");
                    if (returnMode.equalsIgnoreCase("edit")) {
                        LogHelper.d(TAG, "launcher modified...");
                        // Both branches ask the parent to reload; edit passes true as the first
                        // flag and delete passes false, and the reload only happens when the
                        // parent is a ContactFragment.
                        if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
                            ((ContactFragment) UnionContactListFragment.this.getParentFragment()).getReforceAllContactList(true, true);
                        }
                    } else if (returnMode.equalsIgnoreCase("delete")) {
                        if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
                            ((ContactFragment) UnionContactListFragment.this.getParentFragment()).getReforceAllContactList(false, true);
                        }
                    }
                }
            }
        }
    });

    /**
     * Shared by the audio-call and video-call buttons of every row; the row position is read from
     * the button's tag stored under its own id, and the cast expects that tag to hold an Integer.
     */
    View.OnClickListener onClickListener = view -> {
        if (view.getId() == R.id.contact_list_call_start) {
            int listPositon = (int) view.getTag(R.id.contact_list_call_start);
            requestSendCallByClickEvent(listPositon, PridaniaRTC.RTCType.AUDIO);
        } else if (view.getId() == R.id.videoCallBtn) {
            int listPositon = (int) view.getTag(R.id.videoCallBtn);
            requestSendCallByClickEvent(listPositon, PridaniaRTC.RTCType.VIDEO);
        }
    };

    /**
     * Called by SideSelector while the user drags on it; position indexes CommUtil.letters to fill
     * the centre popup letter.
     */
    SideSelector.UpdateLetterInterface updateLetterInterface = new SideSelector.UpdateLetterInterface() {
        @Override
        public void updateLetter(int position, MotionEvent event) {
            try {
                mThumbLetter.setText(CommUtil.letters[position]);
            } catch (Exception e) {
                LogHelper.e(TAG, "Error updateLetterInterface " + e.getMessage());
                // If position falls outside CommUtil.letters or the lookup throws, the popup shows
                // a fixed letter instead of failing the touch.
                mThumbLetter.setText("F");
            }

            // ACTION_DOWN makes the popup visible and fades it in; every other action fades it
            // out, and because fillAfter is set the layout stays at zero alpha while still marked
            // VISIBLE.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mCenterLetterLayout.setVisibility(View.VISIBLE);
                mCenterLetterLayout.startAnimation(fadeInThumbLetter);
            } else {
                mCenterLetterLayout.startAnimation(fadeOutThumbLetter);
            }
        }
    };

    public UnionContactListFragment() {
        LogHelper.d(TAG, "UnionContactListFragment");
    }

    /**
     * The mode is stored under "contactMode" in the arguments, so it survives the fragment being
     * recreated by the system.
     */
    public static UnionContactListFragment newInstance(int mode) {
        UnionContactListFragment fragment = new UnionContactListFragment();
        LogHelper.d(TAG, "UnionContactListFragment newInstance mode = " + mode);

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
            // A fragment created without arguments, or without this key, stays in mode 0.
            mCurrentMode = args.getInt("contactMode", 0);
            LogHelper.d(TAG, "mCurrentMode = " + mCurrentMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_contact_list, container, false);

        // setComponent must come first because the later steps use its views;
        // getNewContactValue(null) installs an empty adapter so the list accessors work before
        // loading, and requestPubContactValue then starts the asynchronous load.
        setComponent();
        getNewContactValue(null);
        requestPubContactValue();
        setEvent();
        setAnimation();

        return mView;
    }

    private void setComponent() {
        mEmptyText = (TextView)mView.findViewById(R.id.emptyText);
        mContactsListView = (ListView) mView.findViewById(R.id.contactsListView);
        // Long-press menus are registered only in normal mode, so the selection, widget and
        // list-select modes never reach onCreateContextMenu.
        if (mCurrentMode == 0) {
            registerForContextMenu(mContactsListView);
        }

        //썸네일 길게 누를때 이니셜 팝업
        sideSelector = (SideSelector) mView.findViewById(R.id.side_selector);
        mThumbLetter = (TextView) mView.findViewById(R.id.thumbLetter);
        mCenterLetterLayout = (RelativeLayout) mView.findViewById(R.id.centerLetterLayout);
        // Kept hidden until the first ACTION_DOWN on the side selector.
        mCenterLetterLayout.setVisibility(View.INVISIBLE);

        syncProgressbar = (ProgressBar) mView.findViewById(R.id.syncProgressbar);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);
        // Returns without adding items when this fragment is not the one the user sees, so a
        // hidden sibling fragment does not build the menu.
        if (!UnionContactListFragment.this.getUserVisibleHint()) {
            return;
        }

        // 롱클릭한 뷰를 추출한다.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // info.position is the long-pressed row index and is used directly as the adapter index.
        ContactsInfo contactsInfo = mContactUnionListAdapter.getItem(info.position);
        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View renameTitle = inflater.inflate(R.layout.layout_custom_context_menu_title, null);
        TextView textTitle = (TextView) renameTitle.findViewById(R.id.chat_context_title);
        // Username and grade are joined without a separator.
        textTitle.setText(contactsInfo.username + contactsInfo.grade);
        menu.setHeaderView(renameTitle);

        // Delete is offered only for contacts whose userid matches the signed-in user's user_id,
        // ignoring case.
        if (contactsInfo.userid.equalsIgnoreCase(userInfo.user_id)) {
            menu.add(0, v.getId(), 0, R.string.common_delete);//groupId, itemId, order, title
        }

        // Exactly one favourite item is added: order 2 removes an existing favourite, order 1 adds
        // one.
        if (contactsInfo.isFavoriteContact()) {
            menu.add(0, v.getId(), 2, R.string.favorite_delete_favorite);
        } else {
            menu.add(0, v.getId(), 1, R.string.favorite_add_favorite);
        }

        if (MainMenu2.isSupportSms(getContext())
        || MainMenu2.isSupportParseSms(getContext())) {
            menu.add(0, v.getId(), 5, R.string.action_mainmenu_sms);
        }

        // Consult talk takes priority; the MO SMS item at order 6 is added only when consult talk
        // is not supported.
        if (MainMenu2.isSupportConsultTalk(getContext())) {
            menu.add(0, v.getId(), 7, R.string.action_mainmenu_consult_talk);
        } else if (MainMenu2.isSupportParseMoSms(getContext())) {
            menu.add(0, v.getId(), 6, R.string.action_mainmenu_mo_sms);
        }

        // Copy-number is added for every contact, whatever the feature checks return.
        menu.add(0, v.getId(), 8, R.string.call_number_copy);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context item clicks are offered to each fragment in turn; returning false while hidden
        // lets the visible fragment handle the click.
        if (!getUserVisibleHint()) {
            return false;
        }

        // 롱클릭한 뷰 정보를 추출한다.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ContactsInfo contactsInfo = mContactUnionListAdapter.getItem(info.position);

        // item의 order 값을 통해 해당 항목을 구분한다.
        switch (item.getOrder()) {
            case 0: {//0:delete
                if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
                    ((ContactFragment) UnionContactListFragment.this.getParentFragment()).requestDeleteContact(contactsInfo.idx, 1);
                }
                break;
            }
            case 1: {//1:favorite
                if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
                    ((ContactFragment) UnionContactListFragment.this.getParentFragment()).requestInsertFavorite(contactsInfo.idx, 1);
                }
                break;
            }
            case 2: {//2:delete favorite
                if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
                    ((ContactFragment) UnionContactListFragment.this.getParentFragment()).requestDeleteFavorite(contactsInfo.idx, 1);
                }
                break;
            }
            // A block entry is inserted only when no entry exists for the contact's representative
            // number, yet the "registered" toast appears in both cases.
            case 4: {//4:block list
                String representNumber = ContactUtil.findRepresentNumber(contactsInfo);
                BlockListInfo blockInfoByNumInfo = DBManager.getInstance(getContext()).getBlockListByNumber(representNumber);
                if (blockInfoByNumInfo == null) {
                    BlockListInfo info1 = new BlockListInfo();
                    info1.phone_num = representNumber;
                    info1.reg_time = CommUtil.convertUTCtoLocalTime(CommUtil.currentTime());
                    DBManager.getInstance(getContext()).insertBlockListNumber(info1);
                }
                Toast.makeText(getContext(), R.string.common_registered, Toast.LENGTH_SHORT).show();

                break;
            }
            // The toast reports whether NameCardUtils said the card was sent for the
            // representative number.
            case 3: {//3:namecard
                String representNumber = ContactUtil.findRepresentNumber(contactsInfo);
                if (NameCardUtils.requestSendNameCard(getContext(), representNumber) == true) {
                    Toast.makeText(getContext(), R.string.settings_namecard_sent, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // The SMS, MO SMS and consult-talk cases each wrap the single representative number in
            // a one-element list before opening their screen.
            case 5: {//5:sms
                String representNumber = ContactUtil.findRepresentNumber(contactsInfo);
                ArrayList<String> selectPhoneList = new ArrayList<String>();
                selectPhoneList.add(representNumber);
                SmsUtil.goSendSMSActivity(getActivity(), selectPhoneList);
                break;
            }
            case 6: {//6:mo_sms
                String representNumber = ContactUtil.findRepresentNumber(contactsInfo);
                ArrayList<String> selectPhoneList = new ArrayList<String>();
                selectPhoneList.add(representNumber);
                SmsUtil.goSendMoSMSActivity(getActivity(), selectPhoneList);
                break;
            }
            case 7: {//7:consult_talk
                String representNumber = ContactUtil.findRepresentNumber(contactsInfo);
                ArrayList<String> selectPhoneList = new ArrayList<String>();
                selectPhoneList.add(representNumber);
                ConsultTalkActivity.startConsultTalkUI(getActivity(), null, true, selectPhoneList);
                break;
            }
            case 8: {//8:copy
                String representNumber = ContactUtil.findRepresentNumber(contactsInfo);
                CommUtil.copyTextToClipboard(getContext(), representNumber);
                Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
                break;
            }
        }
        // Returns true for every order, including ones with no matching case, so the click is not
        // passed on.
        return true;
    }

    private void setAnimation() {
        // Each fade takes 1000 ms with no delay; fillAfter keeps the final alpha, so the popup
        // remains faded out after it ends.
        fadeInThumbLetter.setDuration(1000);
        fadeInThumbLetter.setStartOffset(0);
        fadeInThumbLetter.setFillAfter(true);

        fadeOutThumbLetter.setDuration(1000);
        fadeOutThumbLetter.setStartOffset(0);
        fadeOutThumbLetter.setFillAfter(true);
    }

    public void getNewContactValue(ArrayList<ContactsInfo> newContactDataList) {
        LogHelper.d(TAG, "getNewContactValue");
        // A new adapter is built on every call, replacing the previous one together with any
        // selection it held; the mode and button listener must be set again on it each time.
        mContactUnionListAdapter = new ContactListAdapter(getContext(), newContactDataList);
        mContactUnionListAdapter.setMode(mCurrentMode);
        mContactUnionListAdapter.setOnClickListener(onClickListener);
        mContactsListView.setAdapter(mContactUnionListAdapter);

        // A null or empty list hides the ListView and shows the empty text instead.
        if (newContactDataList == null || newContactDataList.size() == 0) {
            LogHelper.d(TAG, "no union contact list");
            mContactsListView.setVisibility(View.INVISIBLE);
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mContactsListView.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        }

        // The parent menu is refreshed after each rebuild so it can match the new list.
        if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
            ((ContactFragment) UnionContactListFragment.this.getParentFragment()).showMenuItem();
        }
    }

    public void requestPubContactValue() {
        LogHelper.d(TAG, "requestPubContactValue");
        // getContext and getActivity are unusable once the fragment is detached, so the load is
        // skipped entirely.
        if (UnionContactListFragment.this.isAdded() == false) {
            LogHelper.e(TAG, "requestPriContactValue isAdded false.. so return");
            return;
        }

        // The progress bar appears before any work starts; 3049 is sent from the UI callback only
        // after the list has been applied.
        contactHandler.sendEmptyMessage(3048);
        contactDataList.clear();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the contact store: if it has not finished loading, this worker sleeps 100
                // ms and calls requestPubContactValue again, which re-checks isAdded, re-shows the
                // progress bar, clears the list and starts a fresh thread while this one ends. If
                // loading finishes 350 ms after the first check, the checks at about 0, 100, 200
                // and 300 ms fail and the fifth thread fetches.
                if (ManageAllContactInfo.getInstance(getContext()).isContactInfoLoadFinish()) {
                    ManageAllContactInfo.getInstance(getContext()).getPUBContactList(getContext(), false, new ManageAllContactInfo.ContactListRequestInterface() {
                        @Override
                        public void notifyContactList(ArrayList<ContactsInfo> list) {
                            // The result is dropped when the fragment no longer has an activity.
                            if (getActivity() == null) {
                                return;
                            }

                            // The list is applied on the UI thread because the steps that follow
                            // change views and adapters.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (list != null) {
                                        LogHelper.d(TAG, "notifyContactList requestPubContactValue = " + list.size());
                                        contactDataList.addAll(list);
                                        // Mode 1 keeps only contacts whose userid equals the
                                        // signed-in user's id, ignoring case; for example, 5
                                        // loaded contacts with 2 owned by the user leave mPubList
                                        // with 2 rows.
                                        if (mCurrentMode == 1) {
                                            // only the contacts registered by the current user
                                            String userId = DBManager.getInstance(getContext()).selectUserInfo().user_id;
                                            mPubList.clear();
                                            for (ContactsInfo info : contactDataList) {
                                                if (info.userid.equalsIgnoreCase(userId)) {
                                                    // Entries are appended to mPubList, which is
                                                    // cleared before each refill.
                                                    mPubList.add(info);
                                                }
                                            }

                                            getNewContactValue(mPubList);
                                            if (mPubList != null && mPubList.size() != 0) {
                                                sideSelector.setListView(mContactsListView, updateLetterInterface);
                                                sideSelector.setVisibility(View.VISIBLE);
                                            } else {
                                                // When the user owns none of the contacts, the
                                                // host's action bar is disabled, the side selector
                                                // is hidden and the empty message is shown.
                                                disableActionBar();
                                                sideSelector.setVisibility(View.GONE);
                                                mEmptyText.setText(R.string.contact_empty_contact);
                                            }
                                        } else {
                                            // Other modes show the whole list; the side selector
                                            // stays visible even for an empty non-null list, where
                                            // only the empty-text message changes.
                                            getNewContactValue(contactDataList);
                                            sideSelector.setListView(mContactsListView, updateLetterInterface);
                                            sideSelector.setVisibility(View.VISIBLE);
                                            if (list.size() == 0) {
                                                mEmptyText.setText(R.string.contact_empty_contact);
                                            }
                                        }
                                    } else {
                                        // A null list is treated like no contacts: an empty
                                        // adapter, no side selector, and the empty message.
                                        getNewContactValue(null);
                                        sideSelector.setVisibility(View.GONE);
                                        mEmptyText.setText(R.string.contact_empty_contact);
                                    }

                                    contactHandler.sendEmptyMessage(3049);
                                }
                            });
                        }
                    });
                } else {
                    LogHelper.e(TAG, "requestPubContactValue not yet contact list.. so wait");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}

                    requestPubContactValue();
                }
            }
        });
        thread.start();
    }

    private void setEvent() {
        mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the ListView and is used directly as the adapter index.
                ContactsInfo selected = mContactUnionListAdapter.getItem(position);
                LogHelper.d(TAG, "selected = " + selected.username);

                // Mode 0 opens the detail screen, mode 1 toggles a checkbox and refreshes the
                // host's count, mode 2 reports the chosen contact, mode 4 toggles and notifies the
                // parent, and any other mode ignores the tap.
                if (mCurrentMode == 0) {
                    goDetailView(selected);
                } else if (mCurrentMode == 1) {
                    mContactUnionListAdapter.changeSelection(view, position);
                    updateCheckedInfo();
                } else if (mCurrentMode == 2) {
                    // In mode 2 a widget configuration host takes precedence; otherwise the choice
                    // goes to a parent ContactFragment, and with neither the tap has no effect.
                    if (SKYRTCContactWidgetConfigureActivity.class.isInstance(getActivity())) {
                        ((SKYRTCContactWidgetConfigureActivity) getActivity()).notifySelectContactInfo(selected);
                    } else if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
                        ((ContactFragment) UnionContactListFragment.this.getParentFragment()).setContactListClicked(selected);
                    }
                } else if (mCurrentMode == 4) {
                    mContactUnionListAdapter.changeSelection(view, position);
                    if (ContactFragment.class.isInstance(UnionContactListFragment.this.getParentFragment())) {
                        ((ContactFragment) UnionContactListFragment.this.getParentFragment()).childFragmentListSelected();
                    }
                }
            }
        });
    }



    /**
     * Acts only when the host is ContactDeleteAndAddBlocklistActivity; other hosts are left
     * unchanged.
     */
    private void disableActionBar() {
        if (ContactDeleteAndAddBlocklistActivity.class.isInstance(getActivity())) {
            ((ContactDeleteAndAddBlocklistActivity)getActivity()).disableActionBar();
        }
    }

    /**
     * Sends the current selection and the adapter's total row count to a
     * ContactDeleteAndAddBlocklistActivity host so it can update its counter text.
     */
    private void updateCheckedInfo() {
        if (mContactUnionListAdapter != null) {
            ArrayList<ContactsInfo> inviteList = mContactUnionListAdapter.getSelectedAll();
            if (ContactDeleteAndAddBlocklistActivity.class.isInstance(getActivity())) {
                ((ContactDeleteAndAddBlocklistActivity) getActivity()).updateDeleteCountText(inviteList, mContactUnionListAdapter.getCount());
            }
        }
    }

    /**
     * Returns null only before the first adapter is installed in onCreateView.
     */
    public ArrayList<ContactsInfo> getSelectedList() {
        if (mContactUnionListAdapter != null) {
            return mContactUnionListAdapter.getSelectedAll();
        }
        return null;
    }

    /**
     * Checks or unchecks every row, then reports the new selection to the host.
     */
    public void selectCheckAll(boolean isAll) {
        if (mContactUnionListAdapter != null) {
            mContactUnionListAdapter.setCheckAll(isAll);
            updateCheckedInfo();
        }
    }

    /**
     * Marks the row matching the given contact through the adapter, then reports the new selection
     * to the host.
     */
    public void setCheckFromContactsInfo(ContactsInfo checkedInfo) {
        if (mContactUnionListAdapter != null) {
            mContactUnionListAdapter.setCheckFromContactsInfo(checkedInfo);
            updateCheckedInfo();
        }
    }

    /**
     * The detail screen is started through launcher so its edit or delete result triggers a
     * reload; the soft keyboard is hidden if an EditText holds focus.
     */
    private void goDetailView(ContactsInfo selected) {
        Intent intent = new Intent(getContext(), ContactDetailViewActivity.class);
        intent.putExtra("selectedContact", selected);
        launcher.launch(intent);
        LogHelper.d(TAG, "view = " + selected.username);
        View currentView = getActivity().getCurrentFocus();
        if (currentView instanceof EditText) {
            LogHelper.e(TAG, "focus instanceof EditText... so hide keyboard");
            if (currentView != null) {
                hideSoftInputKeyboard();
            }
        }
    }

    /**
     * Has no effect until an adapter exists.
     */
    public void updateItem(ContactsInfo info){
        if (mContactUnionListAdapter != null) {
            mContactUnionListAdapter.updateItem(info);
        }
    }


    /**
     * Hides the keyboard first if an EditText has focus, then dials the contact's representative
     * number.
     */
    private void requestSendCallByClickEvent(int listPositon, PridaniaRTC.RTCType callType) {
        ContactsInfo selectContactsInfo = mContactUnionListAdapter.getItem(listPositon);
        View currentView = getActivity().getCurrentFocus();
        if (currentView instanceof EditText) {
            LogHelper.e(TAG, "focus instanceof EditText... so hide keyboard");
            if (currentView != null) {
                hideSoftInputKeyboard();
            }
        }

        String phoneNum = ContactUtil.findRepresentNumber(selectContactsInfo);
        LogHelper.d(TAG, "requestSendCallByClickEvent = " + selectContactsInfo.username + " , rtcType = " + callType + " , phoneNum = " + phoneNum);
        // Audio calls go straight to VOIPService, while video calls first pass through
        // ContactFragment.checkVideoCallSendAvailable.
        if (callType == PridaniaRTC.RTCType.AUDIO) {
            VOIPService.startActionIDialCall(getContext(), phoneNum, PridaniaRTC.RTCType.AUDIO);
        } else if (callType == PridaniaRTC.RTCType.VIDEO) {
            ContactFragment.checkVideoCallSendAvailable(getActivity(), phoneNum);
        }
    }

    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the focused view; both callers first check that focus is an
        // EditText, so a focused view exists here.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        // Moves focus to the fragment root so the EditText does not keep focus after the keyboard
        // closes.
        getView().requestFocus();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Counts rows owned by the signed-in user as determined by the adapter; it is 0 before an
     * adapter exists.
     */
    public int getMyContactListCnt() {
        int sameIdCnt = 0;
        if (mContactUnionListAdapter != null) {
            String userId = DBManager.getInstance(getContext()).selectUserInfo().user_id;
            sameIdCnt = mContactUnionListAdapter.getFindUserPubListCnt(userId);
        }
        return sameIdCnt;
    }

    /**
     * Counts the rows currently displayed, which in mode 1 is only the user's own contacts.
     */
    public int getContactListCnt() {
        if (mContactUnionListAdapter != null) {
            return mContactUnionListAdapter.getCount();
        }
        return 0;
    }

    public ArrayList<ContactsInfo> getContactData() {
        if (mContactUnionListAdapter != null) {
            return mContactUnionListAdapter.getContactData();
        }
        return null;
    }

    public void setFavoirteByIdx(String idx, String favorite) {
        // Ignored while the fragment is not attached.
        if (UnionContactListFragment.this.isAdded()) {
            mContactUnionListAdapter.setFavoirteByIdx(idx, favorite);
        }
    }
}
