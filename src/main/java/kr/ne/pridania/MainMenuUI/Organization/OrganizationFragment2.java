/*
 * Shows a company's organization as an expandable tree in a ListView and lets the user search it
 * three ways: by user, by group stepping through the tree, or by group as a flat list. Group paths
 * such as "A|B|C" come from a JSON array stored in the local database. Each path prefix becomes
 * one SavedGroup in groupMap, and the roots are copied into arrTrades, the flat row list that
 * OrgListAdapter draws. Opening a group splices its users and subgroups into arrTrades right after
 * it, and closing removes them again. User rows get live presence, mobile status and description
 * from per-user Firebase value listeners, kept in two maps that are released on sync, when the
 * user search list hides, and in onDestroyView. A tap on a user opens a detail screen, toggles
 * chat membership, or reports the pick to a parent call fragment, depending on the host.
 */
package kr.ne.pridania.MainMenuUI.Organization;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.AudioFirstCallFragment;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.FirebaseChat.ChatStructure.FirebasseListener;
import kr.ne.pridania.FirebaseChat.ChatStructure.UserStatus;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.FirebaseOrgUtil;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.FirebaseOrganization.SavedGroup;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MainActivity routes Back presses here through customBackPressed, which unwinds any open search
 * view before the activity gets the key.
 */
public class OrganizationFragment2 extends Fragment implements MainActivity.BackPressedInterface {
    private final static String TAG = OrganizationFragment2.class.getSimpleName();
    private ProgressDialog asyncDialog = null;
    private FloatingActionButton fab, fab2;
    private String myCompany;
    /**
     * Every group keyed by its full "|"-separated path, in the order it was first met while
     * parsing. Insertion order is kept, so getRootItem and both group searches list groups in that
     * order. Each SavedGroup also carries a child_list of user rows once its users are loaded.
     */
    private LinkedHashMap<String, SavedGroup> groupMap = new LinkedHashMap<>();
    /**
     * Users already placed into a group's child_list, keyed by userid; userEventListener looks a
     * changed user up here to find that user's group.
     */
    private LinkedHashMap<String, OrgUserInfo> mSaveUserLinkedHashMap = new LinkedHashMap<>(100); // 전사정보
    private OrgListAdapter orgListAdapter;
    private ListView org_list;
    private ListView group_search_list;
    /**
     * Rows currently drawn in the tree, top to bottom: the roots plus whatever open groups have
     * spliced in after themselves. Tap handlers read a row index from the view tag and index into
     * this list.
     */
    private ArrayList<SavedGroup> arrTrades = new ArrayList<>(100);  //확장된 리스트아이템을 저장, 삭제를 용이하기 위해 ArrayList를 이용

    /**
     * Depth-0 groups rebuilt by getRootItem; setRootList resets arrTrades to exactly these rows.
     */
    private ArrayList<SavedGroup> root_list = new ArrayList<>();   // root 리스트 아이템을 저장

    //search
    private ListView org_user_search_list;
    private ImageView mSearchImg;
    private CustomEditText mSearchInputTxt;
    private ImageButton mSearchDeleteButton;
    private SearchUserAdapter searchUserAdapter = null;
    private Spinner mSelectModeSpinner;
    /**
     * Status listeners for users shown in search results, keyed by userid so each user is watched
     * at most once; emptied by releaseSearchListenerFromFirebase.
     */
    private HashMap<String, FirebasseListener> mSearchFirebaseListener = new HashMap<>();
    /**
     * Status listeners for tree users, keyed by userid. requestGetGroupUserList treats a key here
     * as "already added to its group", so this map has to be cleared before the group model is
     * rebuilt.
     */
    private HashMap<String, SavedUserListner> mUserFirebaseListener = new HashMap<>(100);

    /**
     * Latest status per userid from the search listeners. Every SearchUserAdapter gets this same
     * map, so values carry over from one search to the next.
     */
    private HashMap<String, UserStatus> mUserStatus = new HashMap<>();

    /**
     * Groups matched by the last group search, in groupMap order; the two FAB buttons step through
     * it using currentFindGroupIndex.
     */
    private ArrayList<SavedGroup> findGroupList = new ArrayList<>(20);
    private int currentFindGroupIndex = 0;
    /**
     * Keyword of the last group search, used for highlighting and by the FAB steps; null until a
     * group search runs.
     */
    private String mSearchText = null;
    /**
     * True while the user search list shows the members of a group tapped in the group result
     * list, so Back returns to that list instead of the tree.
     */
    private boolean isGroupSearchUserList = false;

    /**
     * Number of root groups; setClearTop compares the size of arrTrades with it to tell whether
     * only the roots are showing.
     */
    private int root_cnt = 0;
    /**
     * With MODE_USER_MULTI_SELECT, SearchUserAdapter draws check boxes; the value is also passed
     * on to OrgListAdapter.
     */
    private int mStartMode = MODE_USER_VIEW;

    /**
     * getSelectSearchMode picks one of these from the spinner label: user search over all users,
     * stepping through matching groups inside the tree, or a flat list of matching groups.
     */
    enum SEARCH_MODE {
        SEARCH_USER,
        SEARCH_GROUP_TREE,
        SEARCH_GROUP_LIST
    }

    /**
     * Argument key and its values, read in onCreate; a missing bundle or missing key gives
     * MODE_USER_VIEW.
     */
    public static final String MODE = "mode";
    public static final int MODE_USER_VIEW = 0;
    public static final int MODE_USER_SELECT = 1;
    public static final int MODE_USER_MULTI_SELECT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        // Company id used in the Firebase paths of the tree status listeners.
        myCompany = SharedPreferenceManager.getMyCompany(getContext());

        Bundle bundle = getArguments();
        if (bundle == null) {
            mStartMode = MODE_USER_VIEW;
        } else {
            // The same default applies when the bundle exists but has no MODE entry.
            mStartMode = bundle.getInt(MODE, MODE_USER_VIEW);
        }
        LogHelper.d(TAG, "mStartMode " + mStartMode);
    }

    /**
     * Builds the view and wires the FAB pair and the search bar; the tree data itself is loaded in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LogHelper.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_organization, container, false);
        org_list = view.findViewById(R.id.org_list);
        org_user_search_list = view.findViewById(R.id.org_user_search_list);
        group_search_list = view.findViewById(R.id.group_search_list);

        // 검색된 정보를 트리구조를 보여주기위한 FAB.
        fab = view.findViewById(R.id.fab);
        // Tree search only: steps back through findGroupList, wrapping from the first match to the
        // last.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prevGroupSearch();
            }
        });

        fab2 = view.findViewById(R.id.fab2);
        // Tree search only: steps forward through findGroupList, wrapping from the last match to
        // the first.
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextGroupSearch();
            }
        });

        initSearchView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.d(TAG, "onViewCreated");
        // Drawing the stored copy first gives a tree at once; the sync below redraws it through
        // its callback. getOrgGroupList reads json_string from this same entry, so it is reached
        // here only when that string exists and is not empty.
        ManageAllContactInfo.JsonDBInputData inputData = DBManager.getInstance(getContext()).getOrgGroupListInfoFromDB();
        if (inputData != null && inputData.json_string != null && !inputData.json_string.isEmpty()) {
            LogHelper.d(TAG, "onViewCreated json data existed.. show db data");
            displayOrgznization();
        }

        getNewOrgGroupSync();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
        // Both listener maps are dropped with the view, so Firebase callbacks stop reaching lists
        // and adapters that are no longer shown.
        releaseSearchListenerFromFirebase();
        releaseUserListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogHelper.d(TAG, "onDetach");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.org_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void getNewOrgGroupSync() {
        LogHelper.d(TAG, "getNewOrgGroupSync");
        // Runs the sync through ManageAllContactInfo. The callback releases the tree listeners
        // first because requestGetGroupUserList skips any user that still has one. It then
        // collapses the tree to its roots and rebuilds everything from the database.
        ManageAllContactInfo.getInstance(getContext()).getNewOrgGroupListForSync(getContext(), new ManageAllContactInfo.GetOrgGroupListInterface() {
            @Override
            public void notifyGetOrgGroupList() {
                releaseUserListener();
                setClearTop();
                displayOrgznization();
            }
        });
    }

    /**
     * Shows a progress dialog that cannot be cancelled by the user; hideSyncProgress dismisses it.
     */
    private void showSyncProgress() {
        asyncDialog = new ProgressDialog(getContext());
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(getString(R.string.common_in_sync));
        asyncDialog.show();
    }

    private void hideSyncProgress() {
        // The field is nulled after dismiss, so a second hide does nothing.
        if (asyncDialog != null) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    }

    /**
     * Hides the keyboard using the search field's window token.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInputTxt.getWindowToken(), 0);
    }

    /**
     * Empties the field and hides the clear button, since onTextChanged sets that button from the
     * text length.
     */
    private void clearSearchInput() {
        mSearchInputTxt.setText("");
        mSearchDeleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hiding the user search list also drops its status listeners, so results no longer visible
     * stop receiving updates.
     */
    private void showUserSearchLayout(boolean show) {
        if (show) {
            org_user_search_list.setVisibility(View.VISIBLE);
        } else {
            org_user_search_list.setVisibility(View.GONE);
            releaseSearchListenerFromFirebase();
        }
    }

    private void showGroupSearchTreeLayout(boolean show) {
        if (show) {
            fab.setVisibility(View.VISIBLE);
            fab2.setVisibility(View.VISIBLE);
        } else {
            // Acts only while the FAB pair is showing, so clearGroupSearchTree, which uses
            // orgListAdapter, runs only after a tree search has shown them.
            if (fab.getVisibility() == View.VISIBLE) {
                fab.setVisibility(View.GONE);
                fab2.setVisibility(View.GONE);
                clearGroupSearchTree();
            }
        }
    }

    /**
     * Removes the search highlight and redraws the current rows; groups opened by the search stay
     * open.
     */
    private void clearGroupSearchTree() {
        orgListAdapter.setSearchTxt(null, null);
        orgListAdapter.setData(arrTrades);
    }

    private void showGroupSearchListLayout(boolean show) {
        if (show) {
            group_search_list.setVisibility(View.VISIBLE);
        } else {
            group_search_list.setVisibility(View.GONE);
            // Leaving the group result list also ends the group-members view, so Back no longer
            // treats the user list as opened from here.
            setGroupSearchUserList(false);
        }
    }

    private void showOrgListLayout(boolean show) {
        if (show) {
            org_list.setVisibility(View.VISIBLE);
        } else {
            org_list.setVisibility(View.GONE);
        }
    }

    private void setGroupSearchUserList(boolean shown) {
        isGroupSearchUserList = shown;
    }

    /**
     * Return value tells MainActivity whether this fragment consumed Back.
     */
    @Override
    public boolean customBackPressed() {
        return pressBackkey();
    }

    /**
     * Handles Back in layers and returns true when it consumed the key. From a group's member list
     * it goes back to the group result list. Otherwise it closes whichever search view is up,
     * checking the group list, then tree search, then user search, and shows the tree. With
     * nothing to close it tells an AudioFirstCallFragment parent that no user was picked and
     * returns false, so the host handles Back.
     */
    public boolean pressBackkey() {
        LogHelper.d(TAG, "pressBackkey");
        if (isGroupSearchUserList) {
            // The group result list stays visible underneath, so only the user list is hidden
            // here.
            showUserSearchLayout(false);
            setGroupSearchUserList(false);
        } else {
            if (group_search_list.getVisibility() == View.VISIBLE) {
                clearSearchInput();
                showGroupSearchListLayout(false);
                showOrgListLayout(true);
            } else if (fab.getVisibility() == View.VISIBLE) {
                clearSearchInput();
                showGroupSearchTreeLayout(false);
                showOrgListLayout(true);
            } else if (org_user_search_list.getVisibility() == View.VISIBLE) {
                clearSearchInput();
                showUserSearchLayout(false);
                showOrgListLayout(true);
            } else {
                if (AudioFirstCallFragment.class.isInstance(getParentFragment())) {
                    ((AudioFirstCallFragment) getParentFragment()).notifySelectOrgUserInfo(null);
                }
                return false;
            }
            return true;
        }
        return true;
    }

    private void initSearchView(View view) {
        mSearchImg = view.findViewById(R.id.searchImg);
        mSearchInputTxt = view.findViewById(R.id.searchEditInput);
        mSearchDeleteButton = view.findViewById(R.id.searchDeleteButton);
        mSelectModeSpinner = view.findViewById(R.id.select_mode);

        // Back while typing hides the keyboard and moves focus from the field to the search icon;
        // returning true marks the press as handled.
        mSearchInputTxt.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchInputTxt.getWindowToken(), 0);
                mSearchInputTxt.clearFocus();
                mSearchImg.requestFocus();

                return true;
            }
        });

        mSearchInputTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button shows only while the field holds text.
                if (charSequence.length() > 0) {
                    mSearchDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    mSearchDeleteButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Only the IME search action is handled. It runs the search chosen by the spinner and
        // switches to that view, or shows a toast when nothing matched. An empty keyword runs no
        // search but still drops focus and the keyboard.
        mSearchInputTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchKeyword = mSearchInputTxt.getText().toString();
                    SEARCH_MODE mode = getSelectSearchMode();
                    if (!TextUtils.isEmpty(searchKeyword)) {
                        if (mode == SEARCH_MODE.SEARCH_USER) {
                            // The adapter and status listeners are already set up by the time the
                            // count comes back, so only the layouts change here.
                            int cnt = requestSearchUserList(searchKeyword); // 전사 조직사용자 검색

                            if (cnt > 0) {
                                showGroupSearchTreeLayout(false);
                                showGroupSearchListLayout(false);
                                showOrgListLayout(false);
                                showUserSearchLayout(true);
                            } else {
                                Toast.makeText(getContext(), R.string.org_no_search_member, Toast.LENGTH_SHORT).show();
                            }
                        } else if (mode == SEARCH_MODE.SEARCH_GROUP_TREE) {
                            int cnt = searchGroup(searchKeyword); //조직트리에서의 검색하기 위함.
                            if (cnt > 0) {
                                showUserSearchLayout(false);
                                showGroupSearchListLayout(false);
                                showGroupSearchTreeLayout(true);
                                // Tree search shows its result inside the tree itself, so the tree
                                // stays visible next to the FAB pair.
                                showOrgListLayout(true);

                                // Starts at the first match; goSearchGroup opens each of its
                                // ancestors, highlights it and scrolls to it.
                                currentFindGroupIndex = 0;
                                goSearchGroup(findGroupList.get(currentFindGroupIndex).groupName, searchKeyword);
                            } else {
                                showGroupSearchTreeLayout(false);
                                Toast.makeText(getContext(), R.string.org_no_search_group, Toast.LENGTH_SHORT).show();
                            }
                        } else if (mode == SEARCH_MODE.SEARCH_GROUP_LIST) {
                            //검색된 list를 보여준다.
                            int cnt = searchGroupList(searchKeyword);
                            if (cnt > 0) {
                                showUserSearchLayout(false);
                                showGroupSearchTreeLayout(false);
                                showOrgListLayout(false);
                                showGroupSearchListLayout(true);
                            } else {
                                Toast.makeText(getContext(), R.string.org_no_search_group, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    view.clearFocus();
                    hideSoftKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        mSearchDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearchInput();
            }
        });
    }

    /**
     * Reads the label at the spinner's position from spinner_search_ogr_name and compares it with
     * the three search label strings. A label that matches none falls back to SEARCH_USER.
     */
    private SEARCH_MODE getSelectSearchMode() {
        int position = mSelectModeSpinner.getSelectedItemPosition();
        String viewString = getResources().getStringArray(R.array.spinner_search_ogr_name)[position];
        SEARCH_MODE mode = SEARCH_MODE.SEARCH_USER;
        if (TextUtils.equals(viewString, getString(R.string.org_search_1))) {
            mode = SEARCH_MODE.SEARCH_USER;
        } else if (TextUtils.equals(viewString, getString(R.string.org_search_2))) {
            mode = SEARCH_MODE.SEARCH_GROUP_TREE;
        } else if (TextUtils.equals(viewString, getString(R.string.org_search_3))) {
            mode = SEARCH_MODE.SEARCH_GROUP_LIST;
        }
        return mode;
    }

    /**
     * Watches one search result user's node under URI_FIREBASE_USERS, using the user's own company
     * rather than myCompany. A userid already in mSearchFirebaseListener is skipped, so repeated
     * searches do not stack listeners. Each change is stored in mUserStatus and pushed to the
     * current searchUserAdapter.
     */
    private void setStatusListenerFromFirebase(OrgUserInfo user) {
        if (user == null) {
            LogHelper.e(TAG, "Error setStatusListenFromFirebase user null");
            return;
        }

        if (!mSearchFirebaseListener.containsKey(user.userid)) {
            FirebasseListener firebasseListener = new FirebasseListener();
            firebasseListener.refFirebase = new Firebase(FirebaseAddressUtil.URI_FIREBASE_USERS + user.company + "/" + user.userid);
            firebasseListener.valueEventListener = firebasseListener.refFirebase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    String userID = snapshot.getKey();
                    LogHelper.d(TAG, "userID " + userID + " status changed.");
                    UserStatus status = getDataSnapshot(snapshot);
                    // A null status comes from getDataSnapshot catching an error; the previous
                    // value is kept.
                    if (status != null) {
                        mUserStatus.put(userID, status);
                        // searchUserAdapter is whichever result adapter was built last;
                        // setUserStatus makes it redraw.
                        searchUserAdapter.setUserStatus(mUserStatus);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
            LogHelper.e(TAG, "start listene user." + "userid = " + user.userid);
            mSearchFirebaseListener.put(user.userid, firebasseListener);
        }
    }

    /**
     * Copies description, mobile_status and presence when the snapshot has them; missing children
     * keep the UserStatus defaults. mobile_status and presence become strings through + "", so
     * numeric values work too. description is cast, so a value that is not a String throws
     * ClassCastException, which is caught and yields null.
     */
    private UserStatus getDataSnapshot (DataSnapshot snapsot_data){
        UserStatus status = new UserStatus();
        try {
            if (snapsot_data.hasChild("description")) {
                status.description = (String)snapsot_data.child("description").getValue();
            }

            if (snapsot_data.hasChild("mobile_status")) {
                status.mobile_status = snapsot_data.child("mobile_status").getValue() + "";
            }

            if (snapsot_data.hasChild("presence")) {
                status.presence = snapsot_data.child("presence").getValue() + "";
            }

            return status;
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getDataSnapshot = " + e.getMessage());
        }

        return null;
    }

    /**
     * Detaches every search listener and empties the map, so the same users can be watched again
     * on the next search.
     */
    private void releaseSearchListenerFromFirebase() {
        LogHelper.d(TAG, "releaseSearchListenerFromFirebase");
        for (Map.Entry<String, FirebasseListener> entry : mSearchFirebaseListener.entrySet()) {
            FirebasseListener listener = entry.getValue();
            listener.refFirebase.removeEventListener(listener.valueEventListener);
        }
        mSearchFirebaseListener.clear();
    }

    /**
     * Gets matches from ManageAllContactInfo, builds a new result adapter, starts a status
     * listener for each user, and hands over mUserStatus so users seen in earlier searches show
     * their last status at once. Returns the number of matches, or 0 for a null or empty result.
     */
    private int requestSearchUserList(String searchKeyWord) {
        ArrayList<OrgUserInfo> userList = ManageAllContactInfo.getInstance(getContext()).requestSearchUserList(searchKeyWord);
        if (userList == null || userList.size() == 0) {
            LogHelper.e(TAG, searchKeyWord + " not found..");
            return 0;
        } else {
            searchUserAdapter = new SearchUserAdapter(userList);
            for (OrgUserInfo user : userList) {
                LogHelper.e(TAG, "search = " + user.username);
                setStatusListenerFromFirebase(user);
            }
            searchUserAdapter.setUserStatus(mUserStatus); // 현재 상태 정보
            org_user_search_list.setAdapter(searchUserAdapter);
            return userList.size();
        }
    }

    // show organization
    private void displayOrgznization() {
        // Rebuilds the tree from the stored group list; each call replaces the group model and
        // creates a new adapter.
        getOrgGroupList();
    }

    // get organization group list
    private void getOrgGroupList() {
        LogHelper.d(TAG, "getOrgGroupList");
        ManageAllContactInfo.JsonDBInputData inputData = DBManager.getInstance(getContext()).getOrgGroupListInfoFromDB();
        // json_string is passed on without a check here; onViewCreated tests it before its own
        // call.
        getGroupListFromJson(inputData.json_string);
    }

    /**
     * Rebuilds the tree model from the stored JSON array. Each object's organ_name path is split
     * into groups, roots are found, users are attached to the roots, arrTrades is reset to the
     * roots and a new OrgListAdapter is built. Objects without organ_name are skipped, and a parse
     * error keeps the names read before it. If no name is read, groupMap and arrTrades stay empty
     * and no adapter is built.
     */
    private void getGroupListFromJson(String json_string) {
        ArrayList<String> group_list = new ArrayList<>();
        // New SavedGroup objects replace the old ones, so child_list entries and open states from
        // a previous load are not carried over.
        groupMap.clear();
        arrTrades.clear();

        try {
            JSONArray jsonArray = new JSONArray(json_string);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                if (json.has("organ_name")) {
                    group_list.add(json.getString("organ_name"));
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getGroupListFromJson " + e.getMessage());
        }

        if (group_list.size() > 0) {
            LogHelper.d(TAG, "getGroupListFromJson groupList = " + group_list.size());
            for (String organPath : group_list) {
                parsingGroupList(organPath);
            }

            //View에 뿌리기 위한 트리구조 노드의 root부분을 전역으로 root_list 담음
            getRootItem();
            // Cached so setClearTop can compare row counts without recounting.
            root_cnt = root_list.size();

            // Users are loaded only for the roots here; deeper groups get theirs when their parent
            // is opened in openGroupList.
            for (int i = 0; i < root_cnt; i++) {
                requestGetGroupUserList(root_list.get(i).getGroupName());
            }

            setRootList();
            createAdapter();
        }
    }

    /**
     * Attaches every user whose groups field equals this exact path to that group, as SavedGroup
     * rows with the group's depth and the path as parent, and starts a status listener for each. A
     * user that already has a tree listener is not added again, which keeps repeated calls for the
     * same group from adding its rows twice. Exceptions, for example a path missing from groupMap,
     * are logged per user and the loop goes on.
     */
    private void requestGetGroupUserList(String groupPath) {
        LogHelper.d(TAG, "requestGetGroupUserList = " + groupPath);
        for (Map.Entry<String, OrgUserInfo> entry : ManageAllContactInfo.getInstance(getContext()).getOrgAllUserList().entrySet()) {
            OrgUserInfo orgUserInfo = entry.getValue();
            try {
                if (orgUserInfo.groups != null && orgUserInfo.groups.equals(groupPath)) {
                    // Recorded even when the user is skipped below, so userEventListener can
                    // always map the userid to its group.
                    mSaveUserLinkedHashMap.put(orgUserInfo.userid, orgUserInfo);
                    SavedGroup group = groupMap.get(orgUserInfo.groups);
                    if (group.child_list == null) {
                        group.child_list = new ArrayList<>();
                    }

                    if (!mUserFirebaseListener.containsKey(orgUserInfo.userid)) {
                        SavedGroup newItem = new SavedGroup();
                        newItem.user_info = orgUserInfo;
                        newItem.depth = group.depth;
                        newItem.parent = orgUserInfo.groups;

                        // childlistd에 사용자 정보 추가
                        group.child_list.add(newItem);

                        // 상태정보를 받기 위한 리스너
                        setUserStatusListener(orgUserInfo);
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error requestGetGroupUserList " + e.getMessage());
            }
        }
    }

    /**
     * Watches the user's node under URI_FIREBASE_USERS for myCompany with the shared
     * userEventListener. The reference and the returned listener are kept together so
     * releaseUserListener can detach them.
     */
    private void setUserStatusListener(OrgUserInfo userInfo) {
        // 사용자 정보가 없을때만 파이어베이스 리스너를 등록함.
        if (!mUserFirebaseListener.containsKey(userInfo.userid)) {
            Firebase databaseReference = new Firebase(FirebaseAddressUtil.URI_FIREBASE_USERS + myCompany + "/" + userInfo.userid);
            ValueEventListener valueEventListener = databaseReference.addValueEventListener(userEventListener);
            SavedUserListner saveUserListner = new SavedUserListner();
            saveUserListner.firebase = databaseReference;
            saveUserListner.valueEventListener = valueEventListener;
            mUserFirebaseListener.put(userInfo.userid, saveUserListner);
        }
    }

    /**
     * Detaches every tree listener and clears the map, which lets requestGetGroupUserList add
     * those users again.
     */
    private void releaseUserListener() {
        LogHelper.d(TAG, "releaseUserListener");
        for (SavedUserListner userListner : mUserFirebaseListener.values()) {
            userListner.firebase.removeEventListener(userListner.valueEventListener);
        }
        mUserFirebaseListener.clear();
    }

    //현재 status 정보 업데이트 리스너에 대해
    ValueEventListener userEventListener = new ValueEventListener() {
        // Shared by every tree status listener; the snapshot key is the userid, and missing
        // children default to "0". It writes the new values into the user's row in its group's
        // child_list, then into the first matching user row in arrTrades, and redraws only when
        // such a row is visible. Rows inserted by openGroupList are the same objects as in
        // child_list, so both writes can land on one object; the first keeps rows of closed groups
        // current for when they open.
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String userID = dataSnapshot.getKey();
            String userPresence = "0";
            String userMobileStatus = "0";
            String userDescription = "0";
            if (dataSnapshot.hasChild("presence")) {
                userPresence = dataSnapshot.child("presence").getValue() + "";
            }

            if (dataSnapshot.hasChild("mobile_status")) {
                userMobileStatus = dataSnapshot.child("mobile_status").getValue() + "";
            }

            if (dataSnapshot.hasChild("description")) {
                userDescription = (String) dataSnapshot.child("description").getValue();
            }

            // mSaveUserLinkedHashMap is filled by requestGetGroupUserList for every user of a
            // loaded group.
            OrgUserInfo saveUser = mSaveUserLinkedHashMap.get(userID);

            //해당 아이템의 정보를 update
            SavedGroup group = groupMap.get(saveUser.groups);
            if (group != null && group.child_list != null && group.child_list.size() != 0) {
                for (int i = 0; i < group.child_list.size(); i++) {
                    // Userids are matched ignoring case, here and in the visible-row pass below.
                    if (group.child_list.get(i).user_info.userid.equalsIgnoreCase(userID)) {
                        group.child_list.get(i).user_info.presence = userPresence;
                        group.child_list.get(i).user_info.mobile_status = userMobileStatus;
                        group.child_list.get(i).user_info.description = userDescription;
                        break;
                    }
                }
            }

            if (arrTrades != null) {
                for (int i = 0; i < arrTrades.size(); i++) {
                    SavedGroup base_group = arrTrades.get(i);
                    if (base_group != null && !base_group.isNode) {
                        if (base_group.user_info != null && base_group.user_info.userid.equalsIgnoreCase(userID)) {
                            base_group.user_info.presence = userPresence;
                            base_group.user_info.mobile_status = userMobileStatus;
                            base_group.user_info.description = userDescription;
                            // invalidateViews redraws visible rows without changing the adapter
                            // data; returning stops at the first matching row.
                            org_list.invalidateViews();  //뷰를 업데이트
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };

    // create organization adapter
    private void createAdapter() {
        // Row taps come back through onGroupClickListener and onUserClickListener with an index
        // into arrTrades.
        orgListAdapter = new OrgListAdapter(getContext(), arrTrades, onGroupClickListener, onUserClickListener);
        orgListAdapter.setStartMode(mStartMode);

        // Inside ChatAddMemberActivity2 the adapter gets the members that cannot be picked and
        // those already picked, so their rows can show disabled or checked boxes.
        if (ChatAddMemberActivity2.class.isInstance(getActivity())) {
            HashMap<String, String> excludeMemberMap = ((ChatAddMemberActivity2) getActivity()).getExcludeMemberMap();
            orgListAdapter.setExcludeData(excludeMemberMap);
            HashMap<String, String> existedMemberMap = ((ChatAddMemberActivity2) getActivity()).getExistedMemberMap();
            orgListAdapter.setCheckData(existedMemberMap);
        }
        org_list.setAdapter(orgListAdapter);
    }

    /**
     * Lets the host push its current picked-member map and redraw the tree after it changes
     * membership itself.
     */
    public void setCheckedData() {
        if (ChatAddMemberActivity2.class.isInstance(getActivity())) {
            HashMap<String, String> existedMemberMap = ((ChatAddMemberActivity2) getActivity()).getExistedMemberMap();
            orgListAdapter.setCheckData(existedMemberMap);
        }
        orgListAdapter.notifyDataSetChanged();
    }

    /**
     * Resets arrTrades to the roots in root_list order and pushes it to the adapter if one exists.
     * With no roots it returns and leaves arrTrades unchanged.
     */
    private void setRootList() {
        if (root_cnt == 0) {
            LogHelper.e(TAG, "setRootList root cnt 0 so return");
            return;
        }

        arrTrades.clear();
        try {

            for (int i = 0; i < root_cnt; i++) {
                arrTrades.add(root_list.get(i));
            }

            if (orgListAdapter != null) {
                orgListAdapter.setData(arrTrades);
            }
            LogHelper.e(TAG, "setRootList ok set root list");
        } catch (Exception e) {
            LogHelper.d("setRootList Exception", "" + e.getMessage());
        }
    }

    /**
     * Splits a path on "|" and registers every prefix as a group. For "A|B|C" it adds "A" at depth
     * 0 with tempName "", "A|B" at depth 1 with "A", and "A|B|C" at depth 2 with "A|B". tempName
     * lags one level behind because it is taken after the "|" is appended, with that "|" cut off.
     * StringTokenizer skips empty tokens, so "A||B" behaves like "A|B".
     */
    private void parsingGroupList(String organInfo) {
        StringTokenizer token = new StringTokenizer(organInfo, "|");
        String structName = "";
        int depth = 0;
        String tempName = "";
        while (token.hasMoreElements()) {
            String subLevel = (String) token.nextElement();
            structName += subLevel;
            addGroup(depth, structName, tempName);
            depth++;
            structName += "|";
            tempName = structName.substring(0, structName.length() - 1);
        }
    }

    /**
     * The first registration of a path wins, so "A|B" and "A|C" share one "A" group. An empty path
     * is ignored.
     */
    private void addGroup(int depth, String str, String tempName) {
        if (str == null || str.isEmpty()) {
            return;
        }
        if (!groupMap.containsKey(str)) {
            SavedGroup savedGroup = new SavedGroup(depth, str, tempName);
            groupMap.put(str, savedGroup);
        }
    }

    //조직이름을 이용해서 자식들을 찾아줌.
    public ArrayList<SavedGroup> getChildGroup(String groupName) {
        // Returns the groups whose parent equals the given path exactly, in groupMap order. User
        // rows are never in groupMap, so only subgroups come back. Each call scans the whole map.
        ArrayList<SavedGroup> childGroup = new ArrayList<SavedGroup>(20);
        int cnt = 0;
        for (Map.Entry<String, SavedGroup> entry : groupMap.entrySet()) {
            SavedGroup faGroup = entry.getValue();
            if (faGroup.parent.equals(groupName)) {
                cnt++;
                childGroup.add(faGroup);
            }
        }

        LogHelper.e(TAG, groupName + " have " + cnt + " sub groups");
        return childGroup;
    }

    //최상위 조직들만을 리스트로 만들어 반환해줌
    private ArrayList<SavedGroup> getRootItem() {

        // Collects the depth-0 groups of groupMap, in order, into the shared root_list after
        // clearing it, and returns that same list.
        root_list.clear();
        int cnt = 0;
        for (Map.Entry<String, SavedGroup> entry : groupMap.entrySet()) {
            SavedGroup findGroup = entry.getValue();
            if (findGroup.depth == 0) {
                cnt++;
                root_list.add(findGroup);
            }
        }

        LogHelper.e(TAG, "root " + cnt + " counts");
        return root_list;
    }

    /**
     * Steps forward through findGroupList with wrap-around: with 3 matches, index 2 becomes 3 and
     * is reset to 0. The new match is opened with the last keyword; groups opened for earlier
     * matches stay open.
     */
    private void nextGroupSearch() {
        if (findGroupList.size() == 0) {
            return;
        }

        currentFindGroupIndex++;
        if (currentFindGroupIndex >= findGroupList.size()) {
            currentFindGroupIndex = 0;
        }

        goSearchGroup(findGroupList.get(currentFindGroupIndex).groupName, mSearchText);
    }

    /**
     * Steps backward with wrap-around: index 0 becomes -1 and is reset to size - 1, which is 2 for
     * 3 matches.
     */
    private void prevGroupSearch() {
        if (findGroupList.size() == 0) {
            return;
        }

        currentFindGroupIndex--;
        if (currentFindGroupIndex < 0) {
            currentFindGroupIndex = findGroupList.size() - 1;
        }

        goSearchGroup(findGroupList.get(currentFindGroupIndex).groupName, mSearchText);
    }

    /**
     * True when the last segment of the path contains name, case-sensitive. For "HQ|Sales|Team1",
     * "Sale" gives false because only "Team1" is checked, while "Team" gives true. Matching only
     * the last segment lists each matching group once, not again for each of its descendants.
     */
    private boolean hasGroupNameInLastField(String name, String groupPath) {
        List<String> groupList = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(groupPath, "|");
        while (st.hasMoreElements()) {
            groupList.add((String) st.nextElement());
        }
        // 마지막조직(동)의 조직이름에 포함되었는지를 판단
        String lastGroup = groupList.get(groupList.size() - 1);
        if (lastGroup.contains(name)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the groups for each prefix of the path, from the root down: for "A|B|C" the groups
     * for "A", "A|B" and "A|B|C". A prefix missing from groupMap gives a null entry.
     */
    private List<SavedGroup> getGroupListFromParent(String groupPath) {
        StringTokenizer st = new StringTokenizer(groupPath, "|");
        List<SavedGroup> goSearchGroupList = new ArrayList<>();
        String st_name = "";
        while (st.hasMoreElements()) {
            String tempName = (String) st.nextElement();
            st_name = st_name + tempName;
            goSearchGroupList.add(groupMap.get(st_name));
            st_name = st_name + "|";
        }
        return goSearchGroupList;
    }

    /**
     * Linear scan of the visible rows for the first one whose groupName equals the group's path;
     * -1 when it is not shown.
     */
    private int findGroupIndexFromUIList(SavedGroup findSavedGroup) {
        int findIndex = -1;
        for (int i = 0; i < arrTrades.size(); i++) {
            SavedGroup uiGroup = arrTrades.get(i);
            if (uiGroup.groupName.equals(findSavedGroup.groupName)) {
                findIndex = i;
                break;
            }
        }
        return findIndex;
    }

    /**
     * Opens each ancestor of the match from the root down without redrawing. Opening a group
     * splices its subgroups into arrTrades, which is what makes the next level findable, and
     * findIndex ends at the deepest group's row. It then highlights the keyword for that group,
     * redraws once, scrolls and shows the group's last name in a toast. If a level cannot be found
     * it stops before highlighting or redrawing.
     */
    private void goSearchGroup(String searchName, String userName) {
        List<SavedGroup> goSearchGroupList = getGroupListFromParent(searchName);
        int findIndex = -1;
        for (int i = 0; i < goSearchGroupList.size(); i++) {
            findIndex = findGroupIndexFromUIList(goSearchGroupList.get(i));
            if (findIndex == -1) {
                LogHelper.d(TAG, "findIndex == -1, can not find group : " + searchName);
                return;
            }
            // Already open ancestors are left as they are, since openGroupList returns early for
            // them.
            openGroupList(findIndex, false);
        }

        orgListAdapter.setSearchTxt(userName, goSearchGroupList.get(goSearchGroupList.size() - 1)); //마지막 조직에대해 show사용자 정보를 보여주기 위함.
        orgListAdapter.setData(arrTrades);

        //보기좋은 위치로 이동시켜 줌.
        try {
            // Scrolls so that up to three rows above the match stay in view: index 10 selects 7,
            // index 3 or 2 selects 1, and index 1 or 0 selects itself.
            if (findIndex - 3 > 0) {
                org_list.setSelection(findIndex - 3);
            } else if (findIndex - 2 > 0) {
                org_list.setSelection(findIndex - 2);
            } else if (findIndex - 1 > 0) {
                org_list.setSelection(findIndex - 1);
            } else {
                org_list.setSelection(findIndex);
            }
        } catch (Exception ignored) {
        }

        // 검색된 마지막 조직 이름을 보여줌.
        String myGroupName = OrgListAdapter.getLastGroupName(searchName);
        String message = myGroupName;
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same matching as requestGetGroupUserList but adds a row for every matching user on
     * each call, without checking for an existing listener; setUserStatusListener still starts at
     * most one listener per user.
     */
    private void getGroupUserList(String groupPath) {
        LogHelper.d(TAG, "getGroupUserList = " + groupPath);
        for (Map.Entry<String, OrgUserInfo> entry : ManageAllContactInfo.getInstance(getContext()).getOrgAllUserList().entrySet()) {
            OrgUserInfo orgUserInfo = entry.getValue();
            try {
                if (orgUserInfo.groups != null && orgUserInfo.groups.equals(groupPath)) {
                    mSaveUserLinkedHashMap.put(orgUserInfo.userid, orgUserInfo);
                    SavedGroup group = groupMap.get(orgUserInfo.groups);
                    if (group.child_list == null) {
                        group.child_list = new ArrayList<>();
                    }

                    SavedGroup newItem = new SavedGroup();
                    newItem.user_info = orgUserInfo;
                    newItem.depth = group.depth;
                    newItem.parent = orgUserInfo.groups;

                    // childlistd에 사용자 정보 추가
                    group.child_list.add(newItem);

                    // 상태정보를 받기 위한 리스너
                    setUserStatusListener(orgUserInfo);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error requestGetGroupUserList " + e.getMessage());
            }
        }
    }

    /**
     * Collects every group whose last path segment contains the text, loads its users through
     * requestGetGroupUserList so member counts are filled, and shows them in a new
     * SearchGroupListAdapter. The adapter copies the list, so clearing findGroupList later does
     * not change rows already shown. Returns the count; an empty text returns 0 before anything is
     * cleared.
     */
    private int searchGroupList(String searchText) {
        if (TextUtils.isEmpty(searchText)) return 0;
        findGroupList.clear();
        mSearchText = searchText;
        for (Map.Entry<String, SavedGroup> entry : groupMap.entrySet()) {
            SavedGroup group = entry.getValue();
            if (hasGroupNameInLastField(searchText, group.groupName)) {

                // 사용자 정보글 얻어와서..
                requestGetGroupUserList(group.groupName);

                findGroupList.add(group);
            }
        }

        // 검색된 조직 목록을 보여줌.
        if (findGroupList.size() > 0) {
            SearchGroupListAdapter searchGroupListAdapter = new SearchGroupListAdapter(findGroupList);
            group_search_list.setAdapter(searchGroupListAdapter);
        }

        return findGroupList.size();
    }

    /**
     * Same matching as searchGroupList but without loading users or building an adapter; it also
     * resets currentFindGroupIndex. Tree search then walks findGroupList with goSearchGroup.
     */
    private int searchGroup(String searchText) {
        if (TextUtils.isEmpty(searchText)) return 0;
        findGroupList.clear();
        currentFindGroupIndex = 0;
        mSearchText = searchText;
        for (Map.Entry<String, SavedGroup> entry : groupMap.entrySet()) {
            SavedGroup group = entry.getValue();
            if (hasGroupNameInLastField(searchText, group.groupName)) {
                findGroupList.add(group);
            }
        }

        return findGroupList.size();
    }

    /**
     * Group row taps toggle the group at the row index stored under R.id.addChatWrap.
     */
    View.OnClickListener onGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag(R.id.addChatWrap);
            LogHelper.e(TAG, "index = " + index);
            if (!arrTrades.get(index).isOpened) { //open 상태가 아니라면 child_data를 펼침

                openGroupList(index, true);
            } else {  //open을 close하는 루틴
                closeGroupList(index);
            }
        }
    };

    /**
     * User row taps act by host: in MainActivity open the detail screen, in ChatAddMemberActivity2
     * toggle membership, under an AudioFirstCallFragment parent report the pick. Any exception,
     * such as an index past the end of arrTrades, is logged and the tap ignored.
     */
    View.OnClickListener onUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int index = (int) v.getTag(R.id.addChatWrap);
                SavedGroup savedGroup = arrTrades.get(index);
                LogHelper.e(TAG, "Click User = " + index);
                if (MainActivity.class.isInstance(getActivity())) {
                    showUserInfo(savedGroup.user_info);
                } else if (ChatAddMemberActivity2.class.isInstance(getActivity())) {
                    multiSelectAction(savedGroup.user_info);
                } else if (AudioFirstCallFragment.class.isInstance(getParentFragment())) {
                    ((AudioFirstCallFragment) getParentFragment()).notifySelectOrgUserInfo(savedGroup.user_info);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "Error onUserClickListener");
            }
        }
    };

    //원하는 조직아이템을 선택하면 하위조직 및 하위사용자들을 펼침
    private void openGroupList(int index, boolean notify) {
        // Splices the group's children into arrTrades right after it: first its user rows, then,
        // for a node, its direct subgroups, each in order. An already open group is left alone.
        // Each inserted subgroup without loaded users gets them now, so they are ready when it
        // opens. With notify false the caller redraws later, which lets goSearchGroup open several
        // levels and redraw once.
        LogHelper.e(TAG, "openGroupList index = " + index);
        int loc = index + 1;  // 하위 조직 및 사용자를 링크드리스트로 추가
        SavedGroup item = arrTrades.get(index);
        if (arrTrades.get(index).isOpened) { //만약 open되어 있으면 아무것도 안함
            return;
        }

        arrTrades.get(index).isOpened = true;

        // 펼치고 find 한 사용자도 다시 넣음.
        if (item.child_list != null) {
            LogHelper.e(TAG, "OPEN " + item.getGroupName() + " child = " + item.child_list.size());
            for (SavedGroup child : item.child_list) {
                // Listeners may have been released by a sync, so they are started again for users
                // shown again.
                if (!mUserFirebaseListener.containsKey(child.user_info.userid)) {
                    setUserStatusListener(child.user_info);
                }

                arrTrades.add(loc++, child);
            }
        }

        if (item.isNode) {
            ArrayList<SavedGroup> childGroup = getChildGroup(item.getGroupName());
            for (SavedGroup x : childGroup) {
                arrTrades.add(loc++, x);
                if (groupMap.containsKey(x.getGroupName())) {
                    LogHelper.e(TAG, ">>>> " + x.getGroupName());
                    SavedGroup nodeItem = groupMap.get(x.getGroupName());
                    if (nodeItem.child_list == null) {
                        LogHelper.e(TAG, ">>>> (1) " + x.getGroupName());
                        requestGetGroupUserList(x.getGroupName());
                    }
                }
            }
        }

        if (notify) {
            orgListAdapter.setData(arrTrades);
        }
    }

    //원하는 조직아이템을 선택하면 하위조직 및 하위사용자들을 접음
    private void closeGroupList(int index) {
        // Marks the group closed, removes the rows below it that belong to it and redraws; a group
        // that is already closed is left alone.
        LogHelper.e(TAG, "closeGroupList index = " + index);
        int loc = index + 1;
        SavedGroup orgItem = arrTrades.get(index);
        if (!arrTrades.get(index).isOpened) { //만약 닫혀 있으면, 아무것도 안함
            return;
        }

        arrTrades.get(index).isOpened = false;
        String thisName = orgItem.getGroupName();

        removeChilds(loc, thisName);
        orgListAdapter.setData(arrTrades);
    }

    // 하위 아이템을 모아 한번에 삭제
    public void removeChilds(int start, String thisName) {
        // Removes the run of rows after start whose parent path begins with thisName, stopping at
        // the first row that does not. Example: closing "A" with rows "A|B" (parent "A"), a user
        // of "A|B" (parent "A|B") and then "C" (parent "") removes two rows and stops at "C". Open
        // subgroups in the run are marked closed, so opening them later splices their children in
        // again instead of being skipped as already open.
        LogHelper.e(TAG, "removeChilds start = " + start + " , " + thisName + " arrTrades.size() = " + arrTrades.size());
        // The size is only an initial capacity; the list grows as needed.
        final List<SavedGroup> arrTradesWillBeRemoved = new ArrayList<>(arrTrades.size() - start + 10);
        long startTime = System.currentTimeMillis();
        int loc = start;
        int i = 0;
        while (loc < arrTrades.size()) {
            SavedGroup child = arrTrades.get(loc);
            if (child.parent.startsWith(thisName) == false) {  //parent : 부모 그룹의 이름
                LogHelper.e(TAG, "break... different parent name " + child.getGroupName());
                break;
            }

            arrTradesWillBeRemoved.add(i, child);

            if (child.isNode) { //하위 조직은 닫힌 상태로 되돌림
                child.isOpened = false;
            }
            loc++;
            i++;
        }

        // Gathered first and removed in one removeAll call instead of one remove per row.
        arrTrades.removeAll(arrTradesWillBeRemoved);
        long endTime = System.currentTimeMillis();
        LogHelper.e(TAG, "removeChilds delete cnt " + arrTradesWillBeRemoved.size() + " and delete time " + (endTime - startTime));
    }

    /**
     * Collapses the tree to its roots: every row in arrTrades is marked closed, then setRootList
     * resets the rows. When the row count already equals root_cnt it returns early, treating the
     * tree as collapsed.
     */
    public void setClearTop() {
        LogHelper.d(TAG, "setClearTop");
        if (arrTrades == null) {
            LogHelper.e(TAG, "Erro setClearTop arrTrades is null return");
            return;
        }

        if (arrTrades.size() == root_cnt) {
            LogHelper.e(TAG, "now show just root tree");
            return;
        }

        Iterator iterator = arrTrades.iterator();
        while (iterator.hasNext()) {
            SavedGroup orgItem = (SavedGroup) iterator.next();
            orgItem.isOpened = false;
        }

        setRootList();
    }

    /**
     * Looks the user up again by id in ManageAllContactInfo and opens OrgUserDetailViewActivity
     * with that record; an unknown id is only logged.
     */
    public void showUserInfo(OrgUserInfo user) {
        LogHelper.e(TAG, "[showUserInfo] " + user.userid);
        OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(getContext()).getOrgUserInfoById(user.userid);
        if (orgUserInfo != null) {
            OrgUserDetailViewActivity.viewOrgUserDetailInformation(getActivity(), orgUserInfo);
        } else {
            LogHelper.e(TAG, "no user info in getOrgUserInfoById = " + user.userid);
        }
    }

    /**
     * Toggles a user in the map returned by getExistedMemberMap. Excluded users are ignored,
     * picked users are removed, and others are added unless checkChatMaxMember returns true. The
     * map is changed in place, the host is told through its add and remove calls, and the tree
     * adapter then redraws with the updated map.
     */
    private void multiSelectAction(OrgUserInfo userInfo) {
        if (ChatAddMemberActivity2.class.isInstance(getActivity())) {
            HashMap<String, String> excludeMemberMap = ((ChatAddMemberActivity2) getActivity()).getExcludeMemberMap();
            if (excludeMemberMap.containsKey(userInfo.userid)) {
                return;
            }
            HashMap<String, String> existedMemberMap = ((ChatAddMemberActivity2) getActivity()).getExistedMemberMap();
            if (existedMemberMap.containsKey(userInfo.userid)) {
                existedMemberMap.remove(userInfo.userid);
                ((ChatAddMemberActivity2) getActivity()).removeChatMemberInAddedGroup(userInfo.userid);
            } else {
                if (((ChatAddMemberActivity2) getActivity()).checkChatMaxMember()) {
                    return;
                }
                existedMemberMap.put(userInfo.userid, userInfo.userid);
                ((ChatAddMemberActivity2) getActivity()).addChatMemberInAddedGroup(userInfo);
            }
            orgListAdapter.setCheckData(existedMemberMap);
            orgListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Colors every case-insensitive occurrence of word inside the text, then sets the result on
     * the view. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    private void setSearchWordColor(TextView searchContent, CharSequence charSequence, String word) {
        Spannable pieceText = new SpannableString(charSequence);
        String search = word;
        // 검색어는 정규식이 아닌 문자 그대로 비교
        Pattern pattern = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(charSequence);

        while (matcher.find()) {
            try {
                pieceText.setSpan(new ForegroundColorSpan(0xFFFF6A11), matcher.start(), matcher.end(), 33);
            } catch (Exception e) {
                LogHelper.d(TAG, "error setSearchWordColor " + e.getMessage());
            }
        }
        searchContent.setText(pieceText);
    }

    /**
     * Pairs the reference and the listener that setUserStatusListener registered, so both can be
     * passed to removeEventListener.
     */
    class SavedUserListner {
        Firebase firebase;
        ValueEventListener valueEventListener;
    }

    /**
     * Flat list of users, used both for user search results and for the members of a tapped group.
     * Rows reuse layout_member_item with the group parts hidden. Status text and icon come from
     * the shared status map, and avatars from a bitmap cache that lives as long as the adapter.
     */
    class SearchUserAdapter extends BaseAdapter {
        private ArrayList<OrgUserInfo> searchList = null;
        private HashMap<String, UserStatus> userStatusMap;
        private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();

        public SearchUserAdapter(ArrayList<OrgUserInfo> list) {
            searchList = list;
        }

        /**
         * The map is kept by reference, so values put into mUserStatus later show up on the next
         * redraw.
         */
        public void setUserStatus(HashMap<String, UserStatus> userStatus) {
            userStatusMap = userStatus;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.searchList != null ? this.searchList.size() : 0;
        }

        @Override
        public OrgUserInfo getItem(int i) {
            return this.searchList != null ? this.searchList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.layout_member_item, null);
                holder = new ViewHolder();
                holder.addChatWrap = convertView.findViewById(R.id.addChatWrap);
                holder.groupLayout = convertView.findViewById(R.id.groupLayout);
                holder.childuserCheck = convertView.findViewById(R.id.childuserCheck);
                holder.childuserNameText = convertView.findViewById(R.id.childuserNameText);
                holder.childuserDescText = convertView.findViewById(R.id.childuserDescText);
                holder.childUserStatus = convertView.findViewById(R.id.userStatus);
                holder.childarrow = convertView.findViewById(R.id.childarrow);

                holder.chatPhoto = convertView.findViewById(R.id.chatPhoto);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.groupLayout.setVisibility(View.GONE);
            holder.childuserCheck.setVisibility(View.GONE);
            holder.childarrow.setVisibility(View.GONE);
            // The row position is stored on the view and read back on tap, so a recycled view acts
            // on the position it was last bound to.
            holder.addChatWrap.setTag(R.id.addChatWrap, i);

            holder.addChatWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag(R.id.addChatWrap);
                    OrgUserInfo userInfo = getItem(index);
                    if (MainActivity.class.isInstance(getActivity())) {
                        showUserInfo(userInfo);
                    } else if (ChatAddMemberActivity2.class.isInstance(getActivity())) {
                        multiSelectAction(userInfo);
                        // multiSelectAction redraws only the tree adapter, so this list is redrawn
                        // here to update its check boxes.
                        notifyDataSetChanged();
                    } else if (AudioFirstCallFragment.class.isInstance(getParentFragment())) {
                        ((AudioFirstCallFragment) getParentFragment()).notifySelectOrgUserInfo(userInfo);
                    }
                }
            });

            final OrgUserInfo item = getItem(i);
            // Excluded users get a disabled box, picked users a checked box, and others an empty
            // one. The maps are read from the host on every bind, so a toggle shows after the next
            // redraw.
            if (mStartMode == MODE_USER_MULTI_SELECT) {
                holder.childuserCheck.setVisibility(View.GONE);
                HashMap<String, String> excludeMemberMap = null;
                HashMap<String, String> existedMemberMap = null;
                if (ChatAddMemberActivity2.class.isInstance(getActivity())) {
                    excludeMemberMap = ((ChatAddMemberActivity2) getActivity()).getExcludeMemberMap();
                    existedMemberMap = ((ChatAddMemberActivity2) getActivity()).getExistedMemberMap();
                }

                if (excludeMemberMap != null && excludeMemberMap.containsKey(item.userid)) {
                    holder.childuserCheck.setBackgroundResource(R.drawable.ic_check_box_disabled_24);
                } else {
                    holder.childuserCheck.setEnabled(true);
                    if (existedMemberMap != null && existedMemberMap.containsKey(item.userid)) {
                        holder.childuserCheck.setBackgroundResource(R.drawable.ic_check_box_24);
                    } else {
                        holder.childuserCheck.setBackgroundResource(R.drawable.ic_check_box_outline_24);
                    }
                }

                holder.childuserCheck.setVisibility(View.VISIBLE);
            }
            // Name, grade and voip value are joined as one line, for example "name" + "grade" + "
            // (voip)".
            holder.childuserNameText.setText(item.username + item.grade + " (" + item.voip + ")");
            // Description and status icon are set only when a status for this user is known.
            if (userStatusMap != null && userStatusMap.containsKey(item.userid)) {
                UserStatus userStatus = userStatusMap.get(item.userid);
                holder.childuserDescText.setText(userStatus.description);
                FirebaseOrgUtil.setStatus(holder.childUserStatus, userStatus);
            }
            displayAvatarImage(holder.chatPhoto, item.userid);

            return convertView;
        }

        /**
         * The tag records which user the view shows, so a bitmap that arrives after the view was
         * rebound to another user is not drawn there. A cached user is drawn from avatarIDHashMap,
         * where a null entry draws nothing. Otherwise the thumbnail address derived from the
         * avatar URL is loaded with Glide as a bitmap, skipping Glide's memory cache. A user
         * without an avatar URL gets no load.
         */
        private void displayAvatarImage(final ImageView avatarImg, final String opperID) {
            avatarImg.setTag(R.id.chatPhoto, opperID);
            if (avatarIDHashMap.containsKey(opperID)) {
                Bitmap bitmap = avatarIDHashMap.get(opperID);
                if (bitmap != null) {
                    avatarImg.setImageBitmap(bitmap);
                }
            } else {
                final String avartarUrl = ManageAllContactInfo.getInstance(getContext()).getAvatarImageUrl(opperID);
                if (avartarUrl != null && !avartarUrl.isEmpty()) {
                    String thumbAddr = ChatUtils.convertThumbFullPath(avartarUrl);
                    Glide.with(getContext())
                            .asBitmap()
                            .load(thumbAddr)
                            .skipMemoryCache(true)
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    // The first bitmap that arrives is kept. A slower duplicate
                                    // load still draws its image, if the row still shows that
                                    // user, but does not replace the cached one.
                                    if (!avatarIDHashMap.containsKey(opperID)) {
                                        avatarIDHashMap.put(opperID, resource);
                                    }
                                    if (opperID.equals(avatarImg.getTag(R.id.chatPhoto)))
                                        avatarImg.setImageBitmap(resource);
                                }
                            });
                }
            }
        }

        class ViewHolder {
            LinearLayout addChatWrap;
            ImageView chatPhoto;
            LinearLayout groupLayout;
            ImageView childuserCheck;
            TextView childuserNameText;
            TextView childuserDescText;
            ImageView childUserStatus;
            ImageView childarrow;
        }
    }

    // 검색 결과.. 조직 list..
    class SearchGroupListAdapter extends BaseAdapter {
        /**
         * A copy of the matched groups, taken when the adapter is built.
         */
        List<SavedGroup> groupList;

        public SearchGroupListAdapter(List<SavedGroup> list) {
            groupList = new ArrayList<>();
            groupList.addAll(list);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public SavedGroup getItem(int i) {
            return groupList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.layout_org_list_search_item, null);
                holder = new ViewHolder();
                holder.group_str = convertView.findViewById(R.id.group_str);
                holder.userCnt = convertView.findViewById(R.id.userCnt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final SavedGroup item = getItem(i);
            // Tapping a group whose users are loaded shows them in the user search list, starts
            // status listeners for them and sets the flag so Back returns here. A group whose
            // child_list is null or empty does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (item.child_list != null) {

                        if (item.child_list.size() == 0) {
                            return;
                        }

                        ArrayList<OrgUserInfo> list = new ArrayList<>();
                        for (SavedGroup c : item.child_list) {
                            setStatusListenerFromFirebase(c.user_info);
                            list.add(c.user_info);
                        }

                        searchUserAdapter = new SearchUserAdapter(list);
                        // The shared status map lets members already seen in an earlier search
                        // show their last status at once.
                        searchUserAdapter.setUserStatus(mUserStatus);
                        org_user_search_list.setAdapter(searchUserAdapter);
                        showUserSearchLayout(true);
                        setGroupSearchUserList(true);
                    }
                }
            });

            // The path is shown as its segments joined by CommUtil.joinStr with " - ", and the
            // last group search keyword is highlighted in it.
            List<String> group_list = new ArrayList<>();
            StringTokenizer st = new StringTokenizer(item.groupName, "|");
            while (st.hasMoreElements()) {
                group_list.add((String) st.nextElement());
            }

            setSearchWordColor(holder.group_str, CommUtil.joinStr(" - ", group_list), mSearchText);

            // 멤버 맴버수.....
            int cnt = 0;
            // Counts only the user rows in this group's own child_list; subgroups and their users
            // are not included.
            if (item.child_list != null) {
                cnt = item.child_list.size();
            }

            holder.userCnt.setText(String.format("(%d)", cnt));
            return convertView;
        }

        class ViewHolder {
            TextView group_str;
            TextView userCnt;
        }
    }
}
