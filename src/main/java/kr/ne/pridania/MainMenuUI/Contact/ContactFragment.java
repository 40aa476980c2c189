/*
 * Hosts the contacts screen: a pager with a privacy-contact page and, unless
 * CommUtil.isNormalLoginUser is true, a union-contact page, plus a search box whose results
 * replace the pager with a separate list. The "contactMode" argument picks the behaviour: mode 0
 * browses with a detail screen and a long-press menu, mode 2 hands one picked contact to its host,
 * and mode 4 lets the user check contacts across both pages and the search list. Pages are reached
 * by position through mPageFragment. Add, delete, group and detail screens return through result
 * launchers that force a contact reload and refresh the affected page.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kr.ne.pridania.CallUI.AudioFirstCallFragment;
import kr.ne.pridania.CallUI.WebRtcVideo.ContactChoiceTempActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.SideSelector;
import kr.ne.pridania.Component.SideSelector.UpdateLetterInterface;
import kr.ne.pridania.CustomDialog.ContactPrivacySelectDialog;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.Favorite.FavoriteAddActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardUtils;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.MainMenuUI.Sms.SmsActivity;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import xml.SKYRTCContactWidgetConfigureActivity;

public class ContactFragment extends Fragment {
    private static final String TAG = "ContactFragment";

    /**
     * Intent extra key that carries the current page index (0 privacy, 1 union) to the delete and
     * block-list screen.
     */
    public static final String WHICH_PAGE = "whereFrom";
    public static final int MENU_PRIVACY_CONTACT = 0;
    public static final int MENU_UNION_CONTACT = 1;

    private View mView 	= null;
    private RelativeLayout mTmpTitleArea;
    private ImageButton mDoneSelect;
    private ImageButton mBackArrow;
    private CheckBox mSelectedCountCheckBox;
    private TextView mSelectContactTxt;
    private ImageView mGroupBtn;
    private LinearLayout mTabMenu = null;
    private LinearLayout mUnionTab = null;
    private LinearLayout mPrivacyTab = null;
    private ImageView mUnionTabImage = null;
    private ImageView mPrivacyTabImage = null;
    private TextView mUnionTabTxt = null;
    private TextView mPrivacyTabTxt = null;
    private ViewPager mViewPager = null;
    /**
     * Page classes in page order: index 0 is always the privacy list, and index 1 is the union
     * list only when union contacts are shown, so the size is 1 or 2.
     */
    private ArrayList<Class<? extends Fragment>> mFragmentList = null;
    private ContactPagerAdapter mContactPagerAdapter = null;
    /**
     * Set in onCreateOptionsMenu; until then it is null and showMenuItem returns without touching
     * any item.
     */
    private Menu mMenu = null;
    /**
     * Index of the page the pager shows, updated in onPageSelected; it chooses the delete
     * launcher, the "inputType" sent to the add screens, and which page's contacts the search
     * filters.
     */
    private int mCurrentPage = 0;
    /**
     * Live page instances filled by setPageFragment from the pager adapter, index 0 privacy and
     * index 1 union; a slot holds null until the pager has built that page.
     */
    ArrayList<Fragment> mPageFragment = new ArrayList<Fragment>();

    /**
     * Copied from the "contactMode" argument in onCreate, default 0; the code branches on 0, 2 and
     * 4.
     */
    private int mStartMode = 0;
    private ListView mSearchListView;

    private TextView noResultTxt;

    private CustomEditText mCustomEditText;

    /**
     * Non-null only while search results are on screen; hideSearchViewAndClearSearchInput sets it
     * back to null, so click, context-menu and favorite handlers check it first.
     */
    private ContactListAdapter mContactSearchListAdapter;

    private SideSelector sideSelector;

    private TextView mThumbLetter;
    private RelativeLayout mCenterLetterLayout;
    /**
     * Shared by every touch on the side selector; setAnimation gives both a one-second duration
     * before the view is first used.
     */
    private final Animation fadeInThumbLetter  = new AlphaAnimation(0.0f, 1.0f);
    private final Animation fadeOutThumbLetter = new AlphaAnimation(1.0f, 0.0f);

    /**
     * True for normal-login users; then only the privacy page is created, the tab menu stays
     * hidden, and every access to page index 1 is skipped.
     */
    private boolean hidePubContct = false;

    /**
     * Stores the mode under "contactMode", the same key onCreate reads back and the pager adapter
     * passes on to each page.
     */
    public static ContactFragment newInstance(int mode){
        ContactFragment contactFragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt("contactMode", mode);
        contactFragment.setArguments(args);
        return contactFragment;
    }
    public ContactFragment(){
        LogHelper.d(TAG, "ContactFragment");
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called and mMenu stays null.
        setHasOptionsMenu(true);

        // With no arguments the mode stays 0, the browsing mode.
        if(getArguments()!=null){
            mStartMode = getArguments().getInt("contactMode", 0);
            LogHelper.d(TAG, "mStartMode = " + mStartMode );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        LogHelper.d(TAG, "onCreateView");
        // Read before setComponent and createSubFragment, because both decide from it whether the
        // union tab and page exist.
        hidePubContct = CommUtil.isNormalLoginUser(getContext());

        mView = inflater.inflate(R.layout.fragment_contact, container, false);

        // Order matters: setComponent looks up the views that setEvent attaches listeners to, and
        // createSubFragment needs mUnionTab and mViewPager already found.
        setComponent();
        setAnimation();
        setEvent();

        createSubFragment();
        // A recreated view starts on the privacy page with no search results, matching the pager's
        // first page and the hidden search list.
        mCurrentPage = 0;
        mContactSearchListAdapter = null;

        return mView;
    }

    /**
     * Non-cancelable progress dialog shown during a manual sync; hideSyncProgress dismisses it and
     * nulls the field, so calling it when no dialog is shown does nothing.
     */
    private ProgressDialog asyncDialog = null;
    private void showSyncProgress(){
        asyncDialog = new ProgressDialog(getContext());
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(getString(R.string.common_in_sync));
        asyncDialog.show();
    }
    private void hideSyncProgress(){
        if(asyncDialog != null) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    }

    /**
     * Asks ManageAllContactInfo for the full list with its flag set to true, then in the callback
     * tells each flagged page to reload its own list and closes the sync dialog. For example a
     * privacy-tab delete calls (true, false), so only page 0 reloads; requestNewPubContactList
     * itself returns early when union contacts are hidden.
     */
    public void getReforceAllContactList(boolean a_reFreshPRI, boolean a_reFreshPUB){
        ManageAllContactInfo.getInstance(getContext()).getAllContactList(getContext(), true,
                new ManageAllContactInfo.ContactListRequestInterface() {
                    @Override
                    public void notifyContactList(ArrayList<ContactsInfo> allContactList) {
                        if(a_reFreshPRI)
                            requestNewPriContactList();
                        if(a_reFreshPUB)
                            requestNewPubContactList();

                        hideSyncProgress();
                    }
                }, TAG + " getReforceAllContactList");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // The root must be focusable and focused for its key listener to receive the back key at
        // all.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        LogHelper.e(TAG, "ContactFragment KeyEvent.KEYCODE_BACK");
                        // Back first closes an open search and consumes the key; otherwise
                        // pressBackkey decides, and a false result leaves back handling to the
                        // host.
                        if(mSearchListView.getVisibility() == View.VISIBLE){
                            hideSearchViewAndClearSearchInput();
                            return true;
                        }else{
                            return pressBackkey();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Only modes 2 and 4 handle back here: the host activity, or for a call screen the parent
     * fragment, is checked in a fixed order and the first match is told to close the picker. Mode
     * 0 returns false so the host's normal back behaviour runs.
     */
    public boolean pressBackkey(){
        if(mStartMode == 2 ||
                mStartMode == 4){
            if(SmsActivity.class.isInstance(getActivity())) {
                ((SmsActivity) getActivity()).hideSelectContactFragment();
                return true;
            }else if(ParseSmsActivity.class.isInstance(getActivity())) {
                ((ParseSmsActivity) getActivity()).hideSelectContactFragment();
                return true;
            }else if(ParseMoSmsActivity.class.isInstance(getActivity())) {
                ((ParseMoSmsActivity) getActivity()).hideSelectContactFragment();
                return true;
            }else if(ConsultTalkActivity.class.isInstance(getActivity())) {
                ((ConsultTalkActivity) getActivity()).hideSelectContactFragment();
                return true;
            }else if(SKYRTCContactWidgetConfigureActivity.class.isInstance(getActivity())){
                ((SKYRTCContactWidgetConfigureActivity) getActivity()).hideSelectContactFragment();
                return true;
            }else if(FavoriteAddActivity.class.isInstance(getActivity())){
                ((FavoriteAddActivity) getActivity()).hideSelectContactFragment(true);
                return true;
            }else if(ChattingActivity.class.isInstance(getActivity())){
                ((ChattingActivity) getActivity()).hideSelectContactFragment();
                return true;
            }else if(ParseChattingActivity.class.isInstance(getActivity())){
                ((ParseChattingActivity) getActivity()).hideSelectContactFragment();
                return true;
            }else if(AudioFirstCallFragment.class.isInstance(getParentFragment())){

                ((AudioFirstCallFragment) getParentFragment()).notifySelectContactInfo(null);
                return true;
            }else if(ContactChoiceTempActivity.class.isInstance(getActivity())){
                ((ContactChoiceTempActivity) getActivity()).selectDoneContactList(null);
            }
        }else{
            return false;
        }

        return false;
    }

    @Override
    public void onResume(){
        super.onResume();
        LogHelper.d(TAG, "onResume");
        // Re-runs the menu visibility rules, since the page contact counts may have changed while
        // the fragment was paused.
        showMenuItem();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        LogHelper.d(TAG, "onPrepareOptionsMenu");
        showMenuItem();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LogHelper.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.contact_fragment_menu, menu);
        mMenu = menu;
        // Delete and block-list start hidden; showMenuItem reveals them only when the current page
        // has contacts.
        mMenu.findItem(R.id.menu_delete).setVisible(false);
        mMenu.findItem(R.id.menu_add_block_list).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Delete opens the delete/block-list screen in mode 0 for the current page, and the
        // launcher is picked by page so the result reloads only that page's list.
        if (item.getItemId() == R.id.menu_delete){

            Intent intent_group_list_view = new Intent(getContext(), ContactDeleteAndAddBlocklistActivity.class);
            intent_group_list_view.putExtra(WHICH_PAGE, mCurrentPage);
            intent_group_list_view.putExtra("mode", 0);
            if(mCurrentPage == 0){
                launcher_delete_privacy.launch(intent_group_list_view);
            }else if(mCurrentPage == 1){
                launcher_delete_union.launch(intent_group_list_view);
            }

            // The search list is closed because its rows would no longer match the reloaded pages.
            if (mSearchListView.getVisibility() == View.VISIBLE){
                hideSearchViewAndClearSearchInput();
            }

            return true;

        }else if(item.getItemId() == R.id.menu_add){
            // The dialog offers two ways to add: choice 0 is manual entry, choice 1 picks from the
            // device address book; page 0 sends inputType "PRI", page 1 "PUB".
            ContactPrivacySelectDialog settingBackupDialog = new ContactPrivacySelectDialog(getContext(), mCurrentPage,
                    new ContactPrivacySelectDialog.SelectInterface() {
                        @Override
                        public void selectMenu(int which) {
                            if (which == 0){
                                LogHelper.d(TAG, "input manaual");
                                Intent intent = new Intent(getContext(), ContactInputManualActivity.class);
                                intent.putExtra("mode", 0);
                                if(mCurrentPage == 0){
                                    intent.putExtra("inputType", "PRI");
                                }else if(mCurrentPage == 1){
                                    intent.putExtra("inputType", "PUB");
                                }
                                launcher_add_member_input.launch(intent);

                                if (mSearchListView.getVisibility() == View.VISIBLE){
                                    hideSearchViewAndClearSearchInput();
                                }

                            }else if (which == 1){
                                LogHelper.d(TAG, "choice list");
                                // READ_CONTACTS is requested before the picker opens; if it is
                                // denied the method only logs and nothing opens.
                                CommUtil.permissionCheck(getActivity(), new PermissionListener(){

                                    @Override
                                    public void onPermissionGranted() {

                                        Intent intent = new Intent(getContext(), ContactInputSelectListActivity.class);
                                        if(mCurrentPage == 0){
                                            intent.putExtra("inputType", "PRI");
                                        }else if(mCurrentPage == 1){
                                            intent.putExtra("inputType", "PUB");
                                        }
                                        launcher_add_list_input.launch(intent);

                                        if (mSearchListView.getVisibility() == View.VISIBLE){
                                            hideSearchViewAndClearSearchInput();
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        LogHelper.e(TAG, "onPermissionDenied - READ_CONTACTS");
                                    }
                                }, null, Manifest.permission.READ_CONTACTS);


                            }
                        }
                    });
            settingBackupDialog.show();

            return true;
        }else if(item.getItemId() == R.id.menu_add_block_list){
            // Block-list mode 1 is started without a result launcher, so no list reload follows
            // when that screen closes.
            Intent intent_group_list_view = new Intent(getContext(), ContactDeleteAndAddBlocklistActivity.class);
            intent_group_list_view.putExtra(WHICH_PAGE, mCurrentPage);
            intent_group_list_view.putExtra("mode", 1);
            startActivity(intent_group_list_view);

            if (mSearchListView.getVisibility() == View.VISIBLE){
                hideSearchViewAndClearSearchInput();
            }

            return true;

        }else if(item.getItemId() == R.id.menu_sync){
            // Keyboard and search are dismissed before the progress dialog, which
            // getReforceAllContactList's callback closes after reloading both pages.
            hideSoftInputKeyboard();
            hideSearchViewAndClearSearchInput();
            showSyncProgress();
            getReforceAllContactList(true, true);
        }

        // Sync does not return early, so its result comes from the superclass; the other handled
        // items return true.
        return super.onOptionsItemSelected(item);
    }


    /**
     * In mode 4 inside one of the listed hosts, adds up the selected contacts of both pages, shows
     * the done button only when at least one is selected, and ticks the select-all checkbox when
     * every contact is selected. Example: 3 of 3 privacy and 2 of 5 union selected gives 5 against
     * 8 contacts, so the box is unticked.
     */
    public void childFragmentListSelected() {
        if (mStartMode == 4 &&
                (SmsActivity.class.isInstance(getActivity()) ||
                        ParseSmsActivity.class.isInstance(getActivity()) ||
                        ParseMoSmsActivity.class.isInstance(getActivity()) ||
                        ConsultTalkActivity.class.isInstance(getActivity()) ||
                        FavoriteAddActivity.class.isInstance(getActivity())  ||
                        ChattingActivity.class.isInstance(getActivity()) ||
                        ParseChattingActivity.class.isInstance(getActivity()) ||
                        ContactChoiceTempActivity.class.isInstance(getActivity())
                )) {

            // Page 0 is expected to be the privacy list; the type check guards against a slot
            // still holding null.
            Fragment fragment = mPageFragment.get(0);

            int privacyListCnt = 0;
            ArrayList<ContactsInfo> selectedPriList = null;
            if (fragment != null && PrivacyContactListFragment.class.isInstance(fragment)) {
                selectedPriList = ((PrivacyContactListFragment) fragment).getSelectedList();
                privacyListCnt = ((PrivacyContactListFragment) fragment).getContactListCnt();
            }

            ArrayList<ContactsInfo> selectedPubList = null;
            int unionListCnt = 0;
            if(!hidePubContct) {
                fragment = mPageFragment.get(1);
                if (fragment != null && UnionContactListFragment.class.isInstance(fragment)) {
                    selectedPubList = ((UnionContactListFragment) fragment).getSelectedList();
                    unionListCnt = ((UnionContactListFragment) fragment).getContactListCnt();
                }
            }

            int totalSelectCnt = 0;
            totalSelectCnt += (selectedPriList != null) ? selectedPriList.size() : 0;
            totalSelectCnt += (selectedPubList != null) ? selectedPubList.size() : 0;

            if (totalSelectCnt > 0) {
                mDoneSelect.setVisibility(View.VISIBLE);
            } else {
                mDoneSelect.setVisibility(View.INVISIBLE);
            }

            String selectString = String.format(getString(R.string.common_select_count), totalSelectCnt);
            mSelectedCountCheckBox.setText(selectString);

            // The comparison also holds when both pages are empty, since 0 selected equals 0
            // contacts.
            if (totalSelectCnt == privacyListCnt + unionListCnt) {
                mSelectedCountCheckBox.setChecked(true);
            } else {
                mSelectedCountCheckBox.setChecked(false);
            }


        }

    }

    /**
     * Passes a favorite flag for one contact idx to the privacy page; the favorite requests below
     * call it with "Y" after an insert and "N" after a delete.
     */
    public void requestUpdatePRIFavoiret(String a_idx, String an_favoriteStatus){
        Fragment fragment = mPageFragment.get(0);

        if (fragment != null && PrivacyContactListFragment.class.isInstance(fragment)) {
            ((PrivacyContactListFragment) fragment).setFavoirteByIdx(a_idx, an_favoriteStatus);
        }
    }

    public void requestUpdatePUBFavoiret(String a_idx, String an_favoriteStatus){
        Fragment fragment = mPageFragment.get(1);

        if (fragment != null && UnionContactListFragment.class.isInstance(fragment)) {
            ((UnionContactListFragment)fragment).setFavoirteByIdx(a_idx, an_favoriteStatus);
        }
    }

    public void requestNewPriContactList() {

        Fragment fragment = mPageFragment.get(0);

        if (fragment != null && PrivacyContactListFragment.class.isInstance(fragment)) {
            ((PrivacyContactListFragment) fragment).requestPriContactValue();
        }
    }

    public void requestNewPubContactList() {
        // No union page exists when union contacts are hidden, so there is nothing to reload.
        if(hidePubContct) return;

        Fragment fragment = mPageFragment.get(1);

        if (fragment != null && UnionContactListFragment.class.isInstance(fragment)) {
            ((UnionContactListFragment) fragment).requestPubContactValue();
        }

    }

    /**
     * Acts only while search is visible: restores the pager and tabs and clears the text. Clearing
     * the text fires the text watcher, whose filter reports count -1 and calls this again, but by
     * then the list is gone so the second call does nothing.
     */
    private void hideSearchViewAndClearSearchInput(){
        if(mSearchListView.getVisibility() == View.VISIBLE){
            mSearchListView.setVisibility(View.GONE);
            mContactSearchListAdapter = null;
            mViewPager.setVisibility(View.VISIBLE);
            mCustomEditText.setText("");
            sideSelector.setVisibility(View.GONE);
            noResultTxt.setVisibility(View.GONE);

            displayTabMenu(true);
        }
    }

    /**
     * When union contacts are hidden the tab bar is always hidden, whatever display asks for.
     */
    private void displayTabMenu(boolean display) {
        if(hidePubContct){
            mTabMenu.setVisibility(View.GONE);
            return;
        }

        if(display){
            mTabMenu.setVisibility(View.VISIBLE);
        }else{
            mTabMenu.setVisibility(View.GONE);
        }
    }

    private void setComponent() {

        mTabMenu = mView.findViewById(R.id.tabMenu);
        mPrivacyTab = mView.findViewById(R.id.privacyTab);
        mUnionTab = mView.findViewById(R.id.unionTab);

        mPrivacyTabTxt = mView.findViewById(R.id.privacyTabTxt);
        mUnionTabTxt = mView.findViewById(R.id.unionTabTxt);

        mViewPager = mView.findViewById(R.id.pager);
        mUnionTabImage = mView.findViewById(R.id.unionTabImage);
        mPrivacyTabImage = mView.findViewById(R.id.privacyTabImage);

        mSearchListView = mView.findViewById(R.id.searchListView);

        // The long-press menu exists only in browsing mode and only on the search result list.
        if(mStartMode == 0)
            registerForContextMenu(mSearchListView);

        noResultTxt = mView.findViewById(R.id.noResultTxt);


        // The edit text lives inside an included search layout, so it is found through that
        // include's view.
        mCustomEditText = mView.findViewById(R.id.searchInputInclude).findViewById(R.id.searchEditInput);

        mTmpTitleArea = (RelativeLayout)mView.findViewById(R.id.tmpTitleArea);
        mDoneSelect = (ImageButton)mView.findViewById(R.id.doneSelect);
        mBackArrow = (ImageButton)mView.findViewById(R.id.backArrow);
        mSelectedCountCheckBox = (CheckBox)mView.findViewById(R.id.selectedCountCheckBox);
        mSelectContactTxt = (TextView)mView.findViewById(R.id.selectContactTxt);

        // Mode 2 shows the title bar with the "select contact" text, mode 4 shows it with the
        // count checkbox, and any other mode hides the bar.
        if(mStartMode == 2){
            mTmpTitleArea.setVisibility(View.VISIBLE);
            mSelectedCountCheckBox.setVisibility(View.GONE);
            mSelectContactTxt.setVisibility(View.VISIBLE);
        }else   if(mStartMode == 4){
            mTmpTitleArea.setVisibility(View.VISIBLE);
            mSelectedCountCheckBox.setVisibility(View.VISIBLE);
            mSelectContactTxt.setVisibility(View.GONE);
        }else{
            mTmpTitleArea.setVisibility(View.GONE);
        }

        mGroupBtn = mView.findViewById(R.id.groupBtn);
        sideSelector = mView.findViewById(R.id.side_selector);

        mThumbLetter = mView.findViewById(R.id.thumbLetter);
        mCenterLetterLayout = mView.findViewById(R.id.centerLetterLayout);
        // Invisible until the first touch on the side selector, when updateLetterInterface shows
        // it and starts the fade-in.
        mCenterLetterLayout.setVisibility(View.INVISIBLE);


    }

    /**
     * fillAfter keeps the final alpha, so after the fade-out the letter layout stays fully
     * transparent while still VISIBLE.
     */
    private void setAnimation() {
        fadeInThumbLetter.setDuration(1000);
        fadeInThumbLetter.setStartOffset(0);
        fadeInThumbLetter.setFillAfter(true);

        fadeOutThumbLetter.setDuration(1000);
        fadeOutThumbLetter.setStartOffset(0);
        fadeOutThumbLetter.setFillAfter(true);
    }


    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){

        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is built only for rows of the search list; without its adapter there is no
        // contact to show.
        if(mContactSearchListAdapter == null) return;

        ContactsInfo contactsInfo = mContactSearchListAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

        // The logged-in user's record decides below whether delete is offered.
        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customContextView = inflater.inflate(R.layout.layout_custom_context_menu_title, null);
        TextView titleTv2 = (TextView) customContextView.findViewById(R.id.chat_context_title);
        titleTv2.setText(contactsInfo.username+contactsInfo.grade);
        menu.setHeaderView(customContextView);

        // Delete is offered only when the contact's userid matches the current user's id, ignoring
        // case.
        if(contactsInfo.userid.equalsIgnoreCase(userInfo.user_id))
            menu.add(Menu.NONE, v.getId(), 0, R.string.common_delete);
        // The order argument doubles as the action code that onContextItemSelected reads back with
        // getOrder: 0 delete, 1 add favorite, 2 remove favorite, 5 SMS, 6 MO SMS, 7 consult talk.
        if(contactsInfo.isFavoriteContact()){
            menu.add(Menu.NONE, v.getId(), 2, R.string.favorite_delete_favorite);
        }else{
            menu.add(Menu.NONE, v.getId(), 1, R.string.favorite_add_favorite);
        }
        if(MainMenu2.isSupportSms(getContext()) || MainMenu2.isSupportParseSms(getContext())) {
            menu.add(Menu.NONE, v.getId(), 5, R.string.action_mainmenu_sms);
        }

        // Consult talk and MO SMS are alternatives: when consult talk is supported the MO SMS item
        // is not added.
        if(MainMenu2.isSupportConsultTalk(getContext())) {
            menu.add(Menu.NONE, v.getId(), 7, R.string.action_mainmenu_consult_talk);
        }else   if(MainMenu2.isSupportParseMoSms(getContext())) {
            menu.add(Menu.NONE, v.getId(), 6, R.string.action_mainmenu_mo_sms);

        }



    }
    @Override
    public boolean onContextItemSelected(MenuItem item){

        if(mContactSearchListAdapter == null) return false;
        AdapterView.AdapterContextMenuInfo info =  (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ContactsInfo contactsInfo = mContactSearchListAdapter.getItem(info.position);
        int groupId = item.getOrder();
        int insertPage = 0;

        if(contactsInfo.types.equalsIgnoreCase("PRI")){
            insertPage = 0;

        }else if(contactsInfo.types.equalsIgnoreCase("PUB")){
            insertPage = 1;
        }

        if(groupId == 0){

            requestDeleteContact(contactsInfo.idx, insertPage);

        }else if(groupId == 1){

            requestInsertFavorite(contactsInfo.idx, insertPage);

        }else if(groupId == 2){

            requestDeleteFavorite(contactsInfo.idx, insertPage);

        }else if(groupId == 4){

            // The contact's representative number is inserted into the local block list only if
            // not already there; the toast shows in both cases.
            String idx = ContactUtil.findRepresentNumber(contactsInfo);

            BlockListInfo found_blocknum = DBManager.getInstance(getContext()).getBlockListByNumber(idx);

            if(found_blocknum == null){

                BlockListInfo mBlockInfo = new BlockListInfo();
                mBlockInfo.phone_num = idx;
                long date = CommUtil.currentTime();
                mBlockInfo.reg_time 		= CommUtil.convertUTCtoLocalTime(date);;
                DBManager.getInstance(getContext()).insertBlockListNumber(mBlockInfo);

            }

            Toast.makeText(getContext(), R.string.common_registered, Toast.LENGTH_SHORT).show();


        }else if(groupId == 3) {

            // Sends a name card to the representative number and reports success or failure with a
            // toast.
            String idx = ContactUtil.findRepresentNumber(contactsInfo);
            boolean result = NameCardUtils.requestSendNameCard(getContext(), idx);
            if (result) {
                Toast.makeText(getContext(), R.string.settings_namecard_sent, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
            }

        }else if(groupId == 5) {
            // Each messaging action opens its screen with a one-element recipient list holding the
            // representative number.
            String phoneNum = ContactUtil.findRepresentNumber(contactsInfo);

            ArrayList<String> to_veField = new ArrayList<>();
            to_veField.add(phoneNum);

            SmsUtil.goSendSMSActivity(getActivity(), to_veField);

        }else if(groupId == 6) {
            String phoneNum = ContactUtil.findRepresentNumber(contactsInfo);

            ArrayList<String> to_veField = new ArrayList<>();
            to_veField.add(phoneNum);

            SmsUtil.goSendMoSMSActivity(getActivity(), to_veField);

        }else if(groupId == 7) {

            String phoneNum = ContactUtil.findRepresentNumber(contactsInfo);

            ArrayList<String> to_veField = new ArrayList<>();
            to_veField.add(phoneNum);

            ConsultTalkActivity.startConsultTalkUI(getActivity(), null, true, to_veField);

        }

        return true;
    }

    /**
     * In modes 2 and 4 add, delete and block-list are all hidden. Otherwise delete is shown when
     * the current page has contacts, using getContactListCnt on the privacy page and
     * getMyContactListCnt on the union page, and block-list follows only on the privacy page.
     */
    public void showMenuItem() {
        if(mMenu == null) return;

        MenuItem menu_add = mMenu.findItem(R.id.menu_add);
        MenuItem menu_delete = mMenu.findItem(R.id.menu_delete);
        MenuItem menu_add_block_list = mMenu.findItem(R.id.menu_add_block_list);

        if(mStartMode == 2 ||
                mStartMode == 4){
            if(menu_add != null)
                menu_add.setVisible(false);
            if(menu_delete != null)
                menu_delete.setVisible(false);
            if(menu_add_block_list != null)
                menu_add_block_list.setVisible(false);
            return;
        }


        // Before the pager has built any page there is no count to read, so visibility stays as it
        // was.
        if(mPageFragment == null || mPageFragment.size() == 0) return;

        if(mCurrentPage == 0) {
            if(PrivacyContactListFragment.class.isInstance(mPageFragment.get(0))&& menu_delete != null){
                PrivacyContactListFragment fragment = (PrivacyContactListFragment) mPageFragment.get(0);
                int getContactCnt = fragment.getContactListCnt();

                if (getContactCnt > 0) {
                    menu_delete.setVisible(true);
                    setNameCardBlockListMenu(true);
                } else {
                    menu_delete.setVisible(false);
                    setNameCardBlockListMenu(false);
                }
            }
        }else if(mCurrentPage == 1){
            if(UnionContactListFragment.class.isInstance(mPageFragment.get(1)) && menu_delete != null){
                UnionContactListFragment fragment = (UnionContactListFragment) mPageFragment.get(1);
                int getContactCnt = fragment.getMyContactListCnt();

                if (getContactCnt > 0) {
                    menu_delete.setVisible(true);
                } else {
                    menu_delete.setVisible(false);
                }
            }
            // On the union page the block-list item is always hidden.
            setNameCardBlockListMenu(false);
        }
    }

    /**
     * Shows the block-list item as asked when the company supports the MMS name card; without
     * name card support it stays hidden.
     */
    private void setNameCardBlockListMenu(boolean visibility){
        MenuItem menu_add_block_list = mMenu.findItem(R.id.menu_add_block_list);
        if(menu_add_block_list == null) return;

        // Any exception from the feature check is logged and leaves the item's visibility
        // unchanged.
        try {
            if(FunctionMenu.isSupportMMSNameCard(getContext())) {
                menu_add_block_list.setVisible(visibility);
            }else{
                menu_add_block_list.setVisible(false);
            }
        }catch (Exception ex){
            LogHelper.e(TAG, "setNameCardBlockListMenu "+ ex.getMessage());
        }
    }
    private void setEvent() {

        mPrivacyTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                LogHelper.d(TAG, "onClick mPrivacyTab");
                // Tab clicks only move the pager; onPageSelected then updates mCurrentPage and the
                // tab colours.
                mViewPager.setCurrentItem(0);

            }
        });

        mUnionTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                LogHelper.d(TAG, "onClick mUnionTab = ");
                mViewPager.setCurrentItem(1);


            }
        });

        mViewPager.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {	}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {	}

            @Override
            public void onPageSelected(int page) {
                LogHelper.d(TAG, "onPageSelected "+page);

                // Because mCurrentPage changes only here, search, add and delete always act on the
                // page being shown.
                mCurrentPage = page;
                // The selected tab gets a white background with black text and the other tab the
                // theme colour with white text.
                if(page == 1){
                    LogHelper.d(TAG, "onPageSelected UnionContactListFragment");
                    mPrivacyTab.setBackgroundColor(getResources().getColor(R.color.theme_color));
                    mPrivacyTabTxt.setTextColor(getResources().getColor(R.color.white));


                    mUnionTab.setBackgroundColor(getResources().getColor(R.color.white));
                    mUnionTabTxt.setTextColor(getResources().getColor(R.color.black));


                }else if(page == 0){
                    LogHelper.d(TAG, "onPageSelected PrivacyContactListFragment");
                    mPrivacyTab.setBackgroundColor(getResources().getColor(R.color.white));
                    mPrivacyTabTxt.setTextColor(getResources().getColor(R.color.black));
                    mUnionTab.setBackgroundColor(getResources().getColor(R.color.theme_color));
                    mUnionTabTxt.setTextColor(getResources().getColor(R.color.white));
                }

                // Delete and block-list visibility depend on which page is current, so they are
                // recomputed on each page change.
                showMenuItem();
            }
        });


        mCustomEditText.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {

                // Back inside the search box only hides the keyboard and consumes the event,
                // leaving the search open; hideSoftInputKeyboard returns focus to the root so the
                // next back reaches the fragment's key listener, which closes the search.
                hideSoftInputKeyboard();

                return true;
            }
        });

        mCustomEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The search action with non-blank text only hides the keyboard, because filtering
                // already runs on every keystroke.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().toString().trim().length() > 0) {

                    hideSoftInputKeyboard();
                    return true;
                }
                else return false;
            }

        });


        mCustomEditText.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {	}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change builds a new Filter; Android runs performFiltering on a worker
                // thread and publishResults on the UI thread.
                Filter filter = getFilter();
                filter.filter(s.toString());
            }
        });

        mSearchListView.setOnItemClickListener(new OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
                // Rows are read from the search adapter by position, so a closed search ignores
                // late clicks.
                if(mContactSearchListAdapter == null) return;
                ContactsInfo selectedContactInfo = mContactSearchListAdapter.getItem(position);

                LogHelper.d(TAG, "search selected = " + selectedContactInfo.username);

                // Mode 2 hands the single tapped contact to the first matching host;
                // ContactChoiceTempActivity receives it wrapped in a one-element list.
                if(mStartMode == 2){
                    if(SKYRTCContactWidgetConfigureActivity.class.isInstance(getActivity())){
                        ((SKYRTCContactWidgetConfigureActivity) getActivity()).notifySelectContactInfo(selectedContactInfo);
                    }else if(AudioFirstCallFragment.class.isInstance(getParentFragment())){
                        ((AudioFirstCallFragment) getParentFragment()).notifySelectContactInfo(selectedContactInfo);
                    }else if(ContactChoiceTempActivity.class.isInstance(getActivity())){
                        ArrayList<ContactsInfo> selectedPriList = new ArrayList<>();
                        selectedPriList.add(selectedContactInfo);
                        ((ContactChoiceTempActivity) getActivity()).selectDoneContactList(selectedPriList);
                    }

                }else if(mStartMode == 4){
                    // Mode 4 toggles the row in the search list and mirrors the check onto the
                    // page that owns the contact by its types, because selection counts and the
                    // final list are read from the pages.
                    mContactSearchListAdapter.changeSelection(view, position);

                    ContactsInfo item = mContactSearchListAdapter.getItem(position);

                    if(item.types.equalsIgnoreCase("PRI")){
                        try {
                            Fragment fragment = mPageFragment.get(0);
                            if (PrivacyContactListFragment.class.isInstance(fragment)) {
                                ((PrivacyContactListFragment) fragment).setCheckFromContactsInfo(item);
                            }
                        }catch (Exception ex) {
                            LogHelper.e(TAG, "Error " + ex.getMessage());
                        }

                    }else if(item.types.equalsIgnoreCase("PUB")){
                        try {
                            Fragment fragment = mPageFragment.get(1);
                            if (UnionContactListFragment.class.isInstance(fragment)) {
                                ((UnionContactListFragment) fragment).setCheckFromContactsInfo(item);
                            }
                        }catch (Exception ex) {
                            LogHelper.e(TAG, "Error " + ex.getMessage());
                        }
                    }

                    // Recomputes the selected count, done button and select-all box after the
                    // toggle.
                    childFragmentListSelected();
                }else{

                    goDetailView(selectedContactInfo);
                }

            }
        });

        mDoneSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMultiContact();
            }
        });

        mBackArrow.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                pressBackkey();
            }
        });

        mSelectedCountCheckBox.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when the click arrives, so its new state is
                // applied to both pages and to the search list before the counts are refreshed.
                boolean isChecked = mSelectedCountCheckBox.isChecked();
                LogHelper.d(TAG, "isChecked ===> " + isChecked);

                Fragment fragment = mPageFragment.get(0);
                if (fragment != null && PrivacyContactListFragment.class.isInstance(fragment)) {
                    ((PrivacyContactListFragment) fragment).selectCheckAll(isChecked);
                }

                if(!hidePubContct){
                    try {
                        fragment = mPageFragment.get(1);
                        if (fragment != null && UnionContactListFragment.class.isInstance(fragment)) {
                            ((UnionContactListFragment) fragment).selectCheckAll(isChecked);
                        }
                    }catch (Exception ex) {
                        LogHelper.e(TAG, "Error " + ex.getMessage());
                    }
                }

                if(mContactSearchListAdapter != null)
                    mContactSearchListAdapter.setCheckAll(isChecked);

                childFragmentListSelected();
            }
        });

        mGroupBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The search is closed before opening the group screen, and the mode is forwarded
                // so that screen can return a pick in modes 2 and 4.
                if(mSearchListView.getVisibility() == View.VISIBLE){
                    hideSearchViewAndClearSearchInput();
                }

                Intent intent_group_list_view = new Intent(getContext(), ContactGroupListViewActivity.class);
                intent_group_list_view.putExtra("contactMode", mStartMode);

                launcher_group_list_view.launch(intent_group_list_view);

            }
        });
    }

    /**
     * Gathers the checked contacts, privacy page first then union page; for example 2 privacy and
     * 1 union selection give a list of 3 in that order. An empty list shows a toast and returns;
     * otherwise the list goes to the first matching host activity.
     */
    private void selectMultiContact() {
        ArrayList<ContactsInfo> selectedList = new ArrayList<>();

        Fragment fragment = mPageFragment.get(0);

        if (fragment != null && PrivacyContactListFragment.class.isInstance(fragment)) {
            ArrayList<ContactsInfo> selectedPriList = ((PrivacyContactListFragment) fragment).getSelectedList();
            if(selectedPriList != null && selectedPriList.size() > 0){
                for(ContactsInfo selected : selectedPriList){
                    selectedList.add(selected);
                }
            }
        }

        if(!hidePubContct){
            try {
                fragment = mPageFragment.get(1);
                if (fragment != null && UnionContactListFragment.class.isInstance(fragment)) {

                    ArrayList<ContactsInfo> selectedPubList = ((UnionContactListFragment) fragment).getSelectedList();
                    if (selectedPubList != null && selectedPubList.size() > 0) {
                        for (ContactsInfo selected : selectedPubList) {
                            selectedList.add(selected);
                        }
                    }
                }
            }catch (Exception ex){
                LogHelper.e(TAG, "Error "+ ex.getMessage());
            }
        }

        if(selectedList.size() == 0){
            Toast.makeText(getContext(), R.string.contact_no_selected_contact, Toast.LENGTH_SHORT).show();
            return;
        }


        if(SmsActivity.class.isInstance(getActivity())) {
            ((SmsActivity) getActivity()).selectDoneContactList(selectedList);
        }else if(ParseSmsActivity.class.isInstance(getActivity())){
            ((ParseSmsActivity) getActivity()).selectDoneContactList(selectedList);
        }else if(ParseMoSmsActivity.class.isInstance(getActivity())){
            ((ParseMoSmsActivity) getActivity()).selectDoneContactList(selectedList);
        }else if(ConsultTalkActivity.class.isInstance(getActivity())){
            ((ConsultTalkActivity) getActivity()).selectDoneContactList(selectedList);
        }else  if(FavoriteAddActivity.class.isInstance(getActivity())){
            ((FavoriteAddActivity) getActivity()).selectDoneContactList(selectedList);
        }else  if(ChattingActivity.class.isInstance(getActivity())){
            ((ChattingActivity) getActivity()).selectDoneContactList(selectedList);
        }

        else  if(ParseChattingActivity.class.isInstance(getActivity())){
            ((ParseChattingActivity) getActivity()).selectDoneContactList(selectedList);

        }else if(ContactChoiceTempActivity.class.isInstance(getActivity())){
            ((ContactChoiceTempActivity) getActivity()).selectDoneContactList(selectedList);
        }
    }

    /**
     * Passes the contact as the "selectedContact" extra; the detail screen's edit or delete result
     * is handled by launcher_detail_view.
     */
    private void goDetailView(ContactsInfo view){

        Intent intent = new Intent(getContext(), ContactDetailViewActivity.class);
        intent.putExtra("selectedContact", view);
        launcher_detail_view.launch(intent);

        LogHelper.d(TAG, "goDetailView view = " + view.username);
    }

    /**
     * The launchers are field initializers so they are registered while the fragment is
     * constructed, as AndroidX requires registration before the fragment is started.
     */
    ActivityResultLauncher<Intent> launcher_group_list_view = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {

                        Intent returnIntent = result.getData();

                        // In browsing mode a group-screen result forces a reload of both pages.
                        if(mStartMode == 0) {
                            LogHelper.d(TAG, "launcher_group_list_view - CONTACT_MODE_NORMAL");
                            getReforceAllContactList(true, true);

                        }else if(mStartMode == 4) {
                            LogHelper.d(TAG, "launcher_group_list_view - CONTACT_MODE_MULTI_SELECT");

                            // In mode 4 the returned idx strings go into a set and are matched
                            // against the full contact list; for example returned "12" and "40"
                            // yield those two contacts, in list order, for the host.
                            if(returnIntent != null) {
                                ArrayList<String> selectedList = returnIntent.getStringArrayListExtra("contact_selected");

                                final HashSet<String> checkIdxSet = new HashSet<>(selectedList.size());
                                for(String str : selectedList){
                                    checkIdxSet.add(str);
                                }

                                // Called with false, unlike the true that getReforceAllContactList
                                // passes.
                                ManageAllContactInfo.getInstance(getContext()).getAllContactList(getContext(), false, new ManageAllContactInfo.ContactListRequestInterface() {
                                    @Override
                                    public void notifyContactList(ArrayList<ContactsInfo> list) {
                                        ArrayList<ContactsInfo> selectedList = new ArrayList<>();

                                        for (ContactsInfo allContact : list) {
                                            if(checkIdxSet.contains(allContact.idx)){
                                                selectedList.add(allContact);
                                            }

                                        }

                                        if(SmsActivity.class.isInstance(getActivity())) {
                                            ((SmsActivity) getActivity()).selectDoneContactList(selectedList);
                                        }else if(ParseSmsActivity.class.isInstance(getActivity())){
                                            ((ParseSmsActivity) getActivity()).selectDoneContactList(selectedList);
                                        }else if(ParseMoSmsActivity.class.isInstance(getActivity())){
                                            ((ParseMoSmsActivity) getActivity()).selectDoneContactList(selectedList);
                                        }else if(ConsultTalkActivity.class.isInstance(getActivity())) {
                                            ((ConsultTalkActivity) getActivity()).selectDoneContactList(selectedList);
                                        }else  if(FavoriteAddActivity.class.isInstance(getActivity())){
                                            ((FavoriteAddActivity) getActivity()).selectDoneContactList(selectedList);
                                        }else  if(ChattingActivity.class.isInstance(getActivity())){
                                            ((ChattingActivity) getActivity()).selectDoneContactList(selectedList);
                                        }else  if(ParseChattingActivity.class.isInstance(getActivity())){
                                            ((ParseChattingActivity) getActivity()).selectDoneContactList(selectedList);
                                        }else  if(ContactChoiceTempActivity.class.isInstance(getActivity())){
                                            ((ContactChoiceTempActivity) getActivity()).selectDoneContactList(selectedList);
                                        }
                                    }
                                },TAG + " onActivityResult");

                            }
                        }else if(mStartMode == 2) {
                            LogHelper.d(TAG, "launcher_group_list_view - CONTACT_MODE_DIAL_SELECT");

                            if(returnIntent != null){
                                // In mode 2 the group screen returns one contact as a parcel,
                                // handed on like a tap in the search list.
                                ContactsInfo selectedContactInfo = returnIntent.getParcelableExtra("contact_selected");
                                if(selectedContactInfo != null){
                                    if( SKYRTCContactWidgetConfigureActivity.class.isInstance(getActivity())){
                                        ((SKYRTCContactWidgetConfigureActivity) getActivity()).notifySelectContactInfo(selectedContactInfo);
                                    }else if(AudioFirstCallFragment.class.isInstance(getParentFragment())){
                                        ((AudioFirstCallFragment) getParentFragment()).notifySelectContactInfo(selectedContactInfo);
                                    }else if(ContactChoiceTempActivity.class.isInstance(getActivity())){
                                        ArrayList<ContactsInfo> selectedPriList = new ArrayList<>();
                                        selectedPriList.add(selectedContactInfo);
                                        ((ContactChoiceTempActivity) getActivity()).selectDoneContactList(selectedPriList);
                                    }
                                }
                            }
                        }
                    }
                }
            });

    /**
     * A manual add reports its "types" extra: "PRI" reloads only the privacy page, "PUB" only the
     * union page, and a missing extra reloads nothing.
     */
    ActivityResultLauncher<Intent> launcher_add_member_input = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {

                        LogHelper.d(TAG, "launcher_add_member_input");
                        String intertType = null;

                        Intent returnIntent = result.getData();
                        if(returnIntent != null) {
                            if(returnIntent.hasExtra("types")){
                                intertType = returnIntent.getStringExtra("types");
                                LogHelper.d(TAG, "insert = " + intertType);
                            }
                        }

                        if(intertType != null && intertType.equalsIgnoreCase("PRI")){
                            getReforceAllContactList(true, false);
                        }else if(intertType != null && intertType.equalsIgnoreCase("PUB")){
                            getReforceAllContactList(false, true);
                        }

                    }
                }
            });

    /**
     * A list import can add to either list, so both pages are reloaded.
     */
    ActivityResultLauncher<Intent> launcher_add_list_input = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher_add_list_input");

                        getReforceAllContactList(true, true);
                    }
                }
            });


    /**
     * A delete screen opened from the privacy tab reloads only the privacy list.
     */
    ActivityResultLauncher<Intent> launcher_delete_privacy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher_delete_privacy");

                        getReforceAllContactList(true, false);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_delete_union = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher_delete_union");

                        // This reloads the union list, the tab the delete screen was opened from.
                        getReforceAllContactList(false, true);
                    }
                }
            });

    /**
     * An "edit" result updates the row in the search list and reloads both pages; a "delete"
     * result closes the search and reloads the page named by the returned "types".
     */
    ActivityResultLauncher<Intent> launcher_detail_view = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    Intent returnIntent = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && returnIntent != null) {
                        String returnMode = returnIntent.getStringExtra("returnMode");

                        if (returnMode.equalsIgnoreCase("edit")) {
                            LogHelper.d(TAG, "launcher_detail_view RETURN_MODE_EDIT");

                            ContactsInfo returnContactInfo = returnIntent.getParcelableExtra("ContactsInfo");

                            mContactSearchListAdapter.updateItem(returnContactInfo);
                            getReforceAllContactList(true, true);

                        } else if (returnMode.equalsIgnoreCase("delete")) {

                            hideSearchViewAndClearSearchInput();

                            String contactType = returnIntent.getStringExtra("types");
                            LogHelper.d(TAG, "launcher_detail_view RETURN_MODE_DELETE = "+contactType);

                            if (contactType.equalsIgnoreCase("PRI")) {
                                getReforceAllContactList(true, false);
                            } else if (contactType.equalsIgnoreCase("PUB")) {
                                getReforceAllContactList(false, true);
                            }
                        }
                    }
                }
            });
    /**
     * Pager adapter that builds each tab page from mFragmentList by reflection and records every
     * created or restored page in mPageFragment at its position, so index 0 is the privacy list
     * and index 1 the union list.
     */
    public class ContactPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The pages are child fragments of this fragment, so their manager comes from
         * getChildFragmentManager in createSubFragment.
         */
        public ContactPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            try {
                LogHelper.d(TAG, "ContactPagerAdapter getItem " + position);
                // Each page class is instantiated by reflection with a no-argument constructor and
                // given the same "contactMode" as this fragment; on failure the error is logged
                // and null is returned.
                fragment = mFragmentList.get(position).newInstance();
                Bundle args = new Bundle();
                args.putInt("contactMode", mStartMode);
                fragment.setArguments(args);

                // Pages are stored by position, so a recreated page replaces the old instance.
                setPageFragment(position, fragment);
            }catch (Exception ex){
                LogHelper.e(TAG, "Error getItem "+ ex.getMessage());
            }
            return fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After a state restore the adapter returns saved fragments without calling getItem,
            // so this records them too and mPageFragment keeps pointing at the live pages.
            Object item = super.instantiateItem(container, position);
            if (item instanceof Fragment) {
                setPageFragment(position, (Fragment) item);
            }
            return item;
        }
        @Override
        public int getCount() {
            // Zero pages until createSubFragment has filled mFragmentList.
            return mFragmentList != null ? mFragmentList.size() : 0;
        }
    }

    /**
     * Pads the list with nulls up to the position before setting it; for example an empty list and
     * position 1 gives [null, fragment].
     */
    private void setPageFragment(int position, Fragment fragment) {
        while (mPageFragment.size() <= position) {
            mPageFragment.add(null);
        }
        mPageFragment.set(position, fragment);
    }

    /**
     * The privacy page is always added first, so it sits at index 0; the union page is added at
     * index 1 only when union contacts are shown, otherwise the union tab and tab bar are hidden.
     */
    private void createSubFragment() {
        mFragmentList = new ArrayList<>();

        mFragmentList.add(PrivacyContactListFragment.class);

        if(hidePubContct){
            mUnionTab.setVisibility(View.GONE);

            displayTabMenu(false);
        }else{
            mFragmentList.add(UnionContactListFragment.class);
        }
        mContactPagerAdapter = new ContactPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(mContactPagerAdapter);
    }

    /**
     * Takes the contact at the clicked search-row position, hides the keyboard if an edit text has
     * focus, and dials the representative number: audio starts the VOIP service directly, video
     * first goes through checkVideoCallSendAvailable.
     */
    private void requestSendCallByClickEvent(int position, PridaniaRTC.RTCType rtcType ) {
        ContactsInfo contactInfo = mContactSearchListAdapter.getItem(position);

        View focus = getActivity().getCurrentFocus();

        if(focus instanceof EditText){
            LogHelper.e(TAG, "focus instanceof EditText... so hide keyboard");
            if(focus != null) {
                hideSoftInputKeyboard();
            }
        }

        String phoneNum = ContactUtil.findRepresentNumber(contactInfo);

        LogHelper.d(TAG, "requestSendCallByClickEvent = " + contactInfo.username + " , rtcType = " + rtcType+" , phoneNum = "+phoneNum);

        if(rtcType == PridaniaRTC.RTCType.AUDIO){

            VOIPService.startActionIDialCall(getContext(), phoneNum, PridaniaRTC.RTCType.AUDIO);

        }else if(rtcType == PridaniaRTC.RTCType.VIDEO){
            checkVideoCallSendAvailable(getActivity(), phoneNum);
        }
    }

    /**
     * After hiding the keyboard, focus returns to the fragment root so its key listener receives
     * the next back press.
     */
    private void hideSoftInputKeyboard() {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if(view != null) {
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);

            getView().requestFocus();

        }
    }

    /**
     * Sends a delete request with the contact idx, user id, company and access token. On success
     * the page named by insertPage reloads, and if the search list is showing and the fragment is
     * still added, the row is removed and an emptied search is closed.
     */
    public void requestDeleteContact(String idx, int insertPage){
        LogHelper.d(TAG, "requestDeleteContact");

        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        String furureCompanyID = SharedPreferenceManager.getMyCompany(getContext());

        SimpleArrayMap<String, String> param  = new SimpleArrayMap<>();
        param.put("idx", idx);
        param.put("userid", 	userInfo.user_id);
        param.put("company", furureCompanyID);
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp contactDeleteTask = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_DELETE, param);
        contactDeleteTask.setRequestContactDeleteCallback(new AsyncContactServerHttp.DeleteRequestInterface(){

            @Override
            public void notifyContactDelete(boolean isSuccess) {
                LogHelper.d(TAG, "notifyContactDelete " +isSuccess);

                if (isSuccess){
                    Toast.makeText(getContext(), R.string.contact_toast_delete_contact_success, Toast.LENGTH_SHORT).show();

                    if(insertPage == 0){
                        getReforceAllContactList(true, false);
                    }else if(insertPage == 1){
                        getReforceAllContactList(false, true);
                    }


                    if(mSearchListView != null && mSearchListView.getVisibility() == View.VISIBLE && ContactFragment.this.isAdded()) {
                        mContactSearchListAdapter.deleteItemByIdx(idx);
                        if(mContactSearchListAdapter.getCount() == 0){
                            hideSearchViewAndClearSearchInput();
                        }
                    }

                }else{
                    Toast.makeText(getContext(), R.string.contact_toast_delete_contact_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        contactDeleteTask.execute();
    }


    /**
     * Adds the contact to favorites with types "ADDRESS"; on success the owning page and any open
     * search list mark the idx "Y", and a failure changes nothing.
     */
    public void requestInsertFavorite(String idx, int insertPage){
        LogHelper.d(TAG, "requestFavoriteValue");

        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();

        String type = "ADDRESS";

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();

        param.put("userid", userInfo.user_id);
        param.put("idx", idx);
        param.put("types", type);
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp favoriteServerTask = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_INSERT, param);

        favoriteServerTask.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface(){

            @Override
            public void notifyUpdateFavorite(boolean isSuccess) {
                LogHelper.d(TAG, "requestInsertFavorite "+isSuccess);

                if (isSuccess) {

                    Toast.makeText(getContext(), R.string.favorite_added_in_favorite, Toast.LENGTH_SHORT).show();

                    if(insertPage == 0){
                        requestUpdatePRIFavoiret(idx, "Y");
                    }else if(insertPage == 1){
                        requestUpdatePUBFavoiret(idx, "Y");
                    }

                    if(mContactSearchListAdapter != null) {
                        mContactSearchListAdapter.setFavoirteByIdx(idx, "Y");
                    }
                }
            }
        });

        favoriteServerTask.execute();
    }

    /**
     * Removes a favorite; this request sends the idx under "p_idx" rather than "idx", and success
     * marks the page and search row "N".
     */
    public void requestDeleteFavorite(String idx, int insertPage){
        LogHelper.d(TAG, "requestDeleteFavorite");

        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();

        String type = "ADDRESS";

        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();

        param.put("userid", userInfo.user_id);
        param.put("p_idx", 	idx);
        param.put("types", 	type);

        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncContactServerHttp favoriteServerTask = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_DELETE, param);

        favoriteServerTask.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface(){

            @Override
            public void notifyUpdateFavorite(boolean isSuccess) {
                LogHelper.d(TAG, "requestDeleteFavorite "+isSuccess);

                if (isSuccess) {

                    Toast.makeText(getContext(), R.string.favorite_toast_delete_favorite, Toast.LENGTH_SHORT).show();

                    if(insertPage == 0){
                        requestUpdatePRIFavoiret(idx, "N");
                    }else if(insertPage == 1){
                        requestUpdatePUBFavoiret(idx, "N");
                    }

                    if(mContactSearchListAdapter != null) {
                        mContactSearchListAdapter.setFavoirteByIdx(idx, "N");
                    }

                }
            }
        });

        favoriteServerTask.execute();

    }

    /**
     * Static so it needs only an activity: after the CAMERA permission is granted the server is
     * asked whether the number accepts video calls, starting a video call if it does and otherwise
     * offering an audio call in a dialog.
     */
    public static void checkVideoCallSendAvailable(Activity activity, String num){

        LogHelper.d(TAG, "checkVideoCallSendAvailable = "+num);

        CommUtil.permissionCheck(activity, new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                SimpleArrayMap<String, String> param  = new SimpleArrayMap<>();

                param.put("num", 	num);
                param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());


                AsyncCallSeverRequest serverVideoCallAvailable = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CHECK_VIDEO_CALL_AVAILABLE, param );
                serverVideoCallAvailable.setCheckVideoCallSendAvailableCallBack(new AsyncCallSeverRequest.CheckVideoCallSendAvailableInterface() {
                    @Override
                    public void notifyVideoCallAvailable(boolean callAvailable) {
                        LogHelper.d(TAG, "notifyVideoCallAvailable = " + callAvailable);
                        if(callAvailable){
                            VOIPService.startActionIDialCall(activity, num, PridaniaRTC.RTCType.VIDEO);
                        }else{
                            // Posted with runOnUiThread so the dialog is built on the UI thread
                            // whichever thread delivers the server callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(activity, R.style.AlertDialogeTheme)
                                            .setTitle(R.string.common_confirm)
                                            .setMessage(R.string.call_video_call_do_not_support_number)
                                            .setIcon(R.drawable.ic_alram_yellow_36)
                                            .setCancelable(true)
                                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {


                                                    // Confirming the dialog falls back to an audio call
                                                    // to the same number; cancel only logs.
                                                    VOIPService.startActionIDialCall(activity, num, PridaniaRTC.RTCType.AUDIO);
                                                }
                                            })
                                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    LogHelper.d(TAG, "setNegativeButton");
                                                }
                                            })
                                            .show();
                                }
                            });

                        }
                    }
                });
                serverVideoCallAvailable.execute();


            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                LogHelper.e(TAG, "onPermissionDenied - CAMERA");
            }
        }, null, Manifest.permission.CAMERA);
    }

    /**
     * Empty input yields count -1, which makes publishResults close the search. Otherwise each
     * contact of the current page is kept if its name or number contains the keyword, or else its
     * company does; the continue keeps any contact from being added twice.
     */
    public Filter getFilter() {
        return  new Filter(){

            @Override
            protected void publishResults( CharSequence constraint, FilterResults results) {


                if(results.count == -1){

                    hideSearchViewAndClearSearchInput();

                }else{

                    ArrayList<ContactsInfo> resultItemList = (ArrayList<ContactsInfo>)results.values;
                    searchResultContactList(resultItemList);

                }

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<ContactsInfo> resultItemList = new ArrayList<>();
                if(constraint != null && constraint.length() != 0){


                    // Only the page being shown is searched: page 0 gives the privacy contacts and
                    // page 1 the union contacts.
                    ArrayList<ContactsInfo> allContactList =  getContactListFromFragment();
                    String keyword = String.valueOf(constraint);
                    if(allContactList != null) {

                        for (int i = 0; i < allContactList.size(); i++) {
                            ContactsInfo item = allContactList.get(i);

                            if(ContactUtil.hasContainNameOrNumber(item, keyword)){
                                resultItemList.add(item);
                                continue;
                            }
                            if(ContactUtil.hasContainCompany(item, keyword)){
                                resultItemList.add(item);
                                continue;
                            }
                        }
                    }

                    filterResults.count = resultItemList.size();
                    filterResults.values = resultItemList;
                }
                else{

                    // -1 marks cleared input, which closes the search, apart from 0 matches, which
                    // shows the no-result text.
                    filterResults.count = -1;
                }


                return filterResults;
            }

        };
    }

    /**
     * Returns null when the current page has not been built or is of neither list type, and the
     * filter then returns no matches.
     */
    private ArrayList<ContactsInfo> getContactListFromFragment() {
        ArrayList<ContactsInfo> allContactList = null;
        Fragment mPagerFragment = null;

        if(mCurrentPage == 0){
            mPagerFragment = mPageFragment.get(0);
        }else if(mCurrentPage == 1){
            mPagerFragment = mPageFragment.get(1);
        }

        if (mPagerFragment != null && mPagerFragment instanceof PrivacyContactListFragment) {
            allContactList =  ((PrivacyContactListFragment) mPagerFragment).getContactData();

        }else if (mPagerFragment != null && mPagerFragment instanceof UnionContactListFragment) {
            allContactList =  ((UnionContactListFragment) mPagerFragment).getContactData();

        }

        return allContactList;
    }

    /**
     * Builds a fresh adapter for each result. In mode 4 contacts already checked on either page
     * are pre-checked so both views agree; the list then replaces the pager and tabs, with the
     * no-result text for zero matches or the side selector otherwise.
     */
    public void searchResultContactList(ArrayList<ContactsInfo> searchResult_contactlist){

        if(searchResult_contactlist != null) {

            LogHelper.d(TAG, "searchResultContactList = " + searchResult_contactlist.size());

            mContactSearchListAdapter = new ContactListAdapter(getContext(), searchResult_contactlist);

            mContactSearchListAdapter.setMode(mStartMode);
            mContactSearchListAdapter.setOnClickListener(onClickListener);


            if(mStartMode == 4) {

                Fragment fragment = mPageFragment.get(0);
                if (fragment != null && PrivacyContactListFragment.class.isInstance(fragment)) {
                    ArrayList<ContactsInfo> selectedPriList = ((PrivacyContactListFragment) fragment).getSelectedList();
                    if (selectedPriList != null && selectedPriList.size() > 0) {
                        for (ContactsInfo selected : selectedPriList) {
                            mContactSearchListAdapter.setCheckFromContactsInfo(selected);
                        }
                    }
                }

                if(!hidePubContct) {

                    try {
                        fragment = mPageFragment.get(1);
                        if (fragment != null && UnionContactListFragment.class.isInstance(fragment)) {

                            ArrayList<ContactsInfo> selectedPubList = ((UnionContactListFragment) fragment).getSelectedList();

                            if (selectedPubList != null && selectedPubList.size() > 0) {
                                for (ContactsInfo selected : selectedPubList) {
                                    mContactSearchListAdapter.setCheckFromContactsInfo(selected);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "Error " + ex.getMessage());
                    }
                }
            }

            mSearchListView.setAdapter(mContactSearchListAdapter);

            mSearchListView.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.GONE);

            displayTabMenu(false);


            if(searchResult_contactlist.size() == 0) {
                noResultTxt.setVisibility(View.VISIBLE);
                sideSelector.setVisibility(View.GONE);
            } else {
                noResultTxt.setVisibility(View.GONE);
                sideSelector.setListView(mSearchListView, updateLetterInterface);
                sideSelector.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Shows the letter at idx of CommUtil.letters in the centre overlay, falling back to "F" when
     * the lookup throws; a touch-down fades the overlay in and any other action fades it out.
     */
    UpdateLetterInterface updateLetterInterface = new UpdateLetterInterface() {

        @Override
        public void updateLetter(int idx, MotionEvent me) {
            try {
                mThumbLetter.setText(CommUtil.letters[idx]);
            }catch (Exception ex){
                LogHelper.e(TAG, "Error updateLetterInterface "+ ex.getMessage());
                mThumbLetter.setText("F");
            }

            if(me.getAction()==MotionEvent.ACTION_DOWN ){
                mCenterLetterLayout.setVisibility(View.VISIBLE);
                mCenterLetterLayout.startAnimation(fadeInThumbLetter);
            }else{
                mCenterLetterLayout.startAnimation(fadeOutThumbLetter);
            }
        }
    };

    /**
     * Entry point for a single-contact tap: the call parent fragment gets the contact itself,
     * ContactChoiceTempActivity gets a one-element list, and other hosts are ignored.
     */
    public void setContactListClicked(ContactsInfo item){
        if(AudioFirstCallFragment.class.isInstance(getParentFragment())){

            ((AudioFirstCallFragment) getParentFragment()).notifySelectContactInfo(item);

        }else if(getActivity() instanceof ContactChoiceTempActivity) {
            ArrayList<ContactsInfo> selectedPriList = new ArrayList<>();
            selectedPriList.add(item);
            ((ContactChoiceTempActivity) getActivity()).selectDoneContactList(selectedPriList);

        }
    }


    /**
     * Row buttons carry their row position as a tag stored under their own view id; the call
     * button starts an audio call and the video button a video call for that row.
     */
    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mContactSearchListAdapter == null) {
                LogHelper.d(TAG, "onClick mContactSearchListAdapter is null");
                return;
            }

            if(v.getId() == R.id.contact_list_call_start) {
                int clickPosition = (Integer) v.getTag(R.id.contact_list_call_start);

                requestSendCallByClickEvent(clickPosition, PridaniaRTC.RTCType.AUDIO);

            }else if(v.getId() == R.id.videoCallBtn){
                int clickPosition = (Integer) v.getTag(R.id.videoCallBtn);

                requestSendCallByClickEvent(clickPosition, PridaniaRTC.RTCType.VIDEO);

            }

        }
    };
}
