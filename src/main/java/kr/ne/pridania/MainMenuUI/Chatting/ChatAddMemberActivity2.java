/*
 * Lets the user pick chat members from an embedded OrganizationFragment2 and returns the chosen
 * user IDs along with an optional room title. The intent supplies excluded IDs, preselected IDs, a
 * member cap and whether the title field may appear. existedMemberMap holds the current selection
 * and drives the chip row, the "n/max" action-bar count, the confirm button and the title field.
 * The public getters hand out the live maps, and removing a chip calls the fragment's
 * setCheckedData so its checks follow the selection. A local broadcast closes the screen when the
 * room being edited is deleted.
 */
package kr.ne.pridania.MainMenuUI.Chatting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ChatAddMemberActivity2 extends BaseAppCompatActivity {
    private static final String TAG = ChatAddMemberActivity2.class.getSimpleName();
    /**
     * Intent extra keys for excluded IDs, preselected IDs, the member cap and the title-field
     * switch; the two RESULT keys name the extras of the returned intent.
     */
    public static final String EXISTED_MEMBER = "existed_member";
    public static final String EXCLUDE_MEMBER = "exclude_member";
    public static final String MAX_CHAT_CNT = "max_chat_cnt";
    public static final String RESULT_ADD_MEMBER = "result_add_member";
    public static final String RESULT_CHAT_TITLE = "title";
    public static final String USE_INPUT_TITLE = "ues_title";
    private static final int MAX_CHAT_MEMBER = 100;
    /**
     * Remaining selectable slots: the cap from MAX_CHAT_CNT (default 100) minus the excluded IDs,
     * computed in getIntentData.
     */
    public int mMaxChatMemberCnt = MAX_CHAT_MEMBER;

    private HorizontalScrollView addedMemberScrollLayout;
    private LinearLayout addedMemberLinearLayout;
    private TextView addMemberDesc;

    private ImageView confirm_Add_Chat;
    private TextView back_Add_ChatTxt;
    private LinearLayout back_Add_Chat;
    private ActionBar mActionBar;

    private CustomEditText roomTitle;
    private String roomKey = "";

    private boolean showInputTitleLayout = true;

    private OrganizationFragment2 organizationFragment2;

    /**
     * These maps are used as sets keyed by user ID, with key and value equal; existedMemberMap is
     * the current selection.
     */
    private HashMap<String, String> excludeMemberMap = new HashMap<String, String>();
    private HashMap<String, String> existedMemberMap = new HashMap<>();
    /**
     * Avatar bitmaps by user ID, filled only by successful Glide loads, so later chips for the
     * same ID reuse the bitmap instead of reloading it.
     */
    private HashMap<String, Bitmap> avatarIDHashMap = new HashMap<>();
    private String myID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);


        setContentView(R.layout.layout_add_chat_member2);
        // Unregistered in onDestroy; the receiver finishes this screen when the edited room is
        // deleted.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRoomDeleted, new IntentFilter("local_br_msg_room_delete"));

        // myID must be loaded before getIntentData, which may put it into the exclusion map.
        myID = DBManager.getInstance(this).selectUserInfo().user_id;

        // Views and the action bar must exist before getIntentData, because adding preselected
        // chips calls setAddedMemberTitle, which writes to the action-bar text, the confirm button
        // and the title field.
        setComponent();
        initActionbar();
        getIntentData();

        // Called again here so the counter and the confirm button are correct even when no
        // preselected member produced a chip.
        setAddedMemberTitle();

        showOrgUserFragment();
    }

    private void setComponent() {
        addedMemberScrollLayout = (HorizontalScrollView) findViewById(R.id.addedMemberScrollLayout);
        addedMemberLinearLayout = (LinearLayout) findViewById(R.id.addedMemberLinearLayout);
        addMemberDesc = (TextView) findViewById(R.id.addMemberDesc);

        roomTitle = (CustomEditText) findViewById(R.id.roomTitle);

        // Back pressed in the title field hides the soft keyboard and moves focus off the field to
        // the chip row.
        roomTitle.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                InputMethodManager imm = (InputMethodManager) ChatAddMemberActivity2.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(roomTitle.getWindowToken(), 0);
                addedMemberScrollLayout.requestFocus();
                return true;
            }
        });
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // Null when no roomKey extra is given; with null, setAddedMemberTitle manages the title
        // field and the delete broadcast never matches.
        roomKey = intent.getStringExtra("roomKey");
        showInputTitleLayout = intent.getBooleanExtra(USE_INPUT_TITLE, true);

        ArrayList<String> excludeMemberList = intent.getStringArrayListExtra(EXCLUDE_MEMBER);
        if (excludeMemberList != null) {
            for (String member : excludeMemberList) {
                LogHelper.e(TAG, "exclude ==== " + member);
                excludeMemberMap.put(member, member);
            }
        }

        // Unless include_me is true, the user's own ID is excluded; an ID that is already in the
        // exclusion list is stored only once.
        if (!intent.getBooleanExtra("include_me", false)) {
            excludeMemberMap.put(myID, myID);
        }

        // Excluded IDs count against the cap. Example: with no MAX_CHAT_CNT extra (100), two
        // excluded IDs plus myID give 100 - 3 = 97 selectable members.
        mMaxChatMemberCnt = intent.getIntExtra(MAX_CHAT_CNT, MAX_CHAT_MEMBER) - excludeMemberMap.size();

        ArrayList<String> existedMemberList = intent.getStringArrayListExtra(EXISTED_MEMBER);
        if (existedMemberList != null) {
            for (String member : existedMemberList) {
                LogHelper.e(TAG, "exited ==== " + member);
                // Every preselected ID enters the selection, but a chip appears only when contact
                // info exists for it, so the count can exceed the number of visible chips.
                existedMemberMap.put(member, member);
                OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(this).getOrgUserInfoById(member);
                if (orgUserInfo != null) {
                    addChatMemberInAddedGroup(orgUserInfo);
                }
            }
        }
    }

    private void showOrgUserFragment() {
        LogHelper.d(TAG, "showOrgUserFragment");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putInt("mode", 2);

        organizationFragment2 = new OrganizationFragment2();
        organizationFragment2.setArguments(bundle);

        fragmentTransaction.replace(R.id.container, organizationFragment2, "selectChatUser");
        fragmentTransaction.commit();
        // Runs the commit immediately so the fragment is attached before onCreate returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Returns the live map, not a copy; changes made through it alter this activity's state.
     */
    public HashMap<String, String> getExcludeMemberMap() {
        return excludeMemberMap;
    }

    public HashMap<String, String> getExistedMemberMap() {
        return existedMemberMap;
    }

    /**
     * Returns true and shows a warning dialog when the selection has already reached the cap, e.g.
     * 97 selected with mMaxChatMemberCnt 97. Returns false when another member fits. It never
     * changes the selection itself.
     */
    public boolean checkChatMaxMember() {

        if (mMaxChatMemberCnt <= existedMemberMap.size()) {
            LogHelper.e(TAG, "checkChatMaxMember MAX Chat Members");
            String msg = String.format(getString(R.string.chat_invite_max_cnt), mMaxChatMemberCnt);
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);
            alert.setTitle(R.string.chat_member_exceeded)
                    .setMessage(msg)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        // The button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .show();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only builds the chip; the caller must put entry.userid into existedMemberMap first, because
     * setAddedMemberTitle counts the map.
     */
    public void addChatMemberInAddedGroup(OrgUserInfo entry) {

        View v = View.inflate(ChatAddMemberActivity2.this, R.layout.layout_added_chat_member_item, null);
        // The tag holds the user ID that removeChatMemberInAddedGroup matches on.
        v.setTag(entry.userid);
        TextView memberName = (TextView) v.findViewById(R.id.memberName);
        memberName.setText(entry.username);

        ImageView chatPhoto = (ImageView) v.findViewById(R.id.chatPhoto);
        displayAvatarImage(chatPhoto, entry.userid);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "remove member click");
                // The map entry goes first so that removeChatMemberInAddedGroup sees the new size
                // when deciding whether to show the empty hint.
                existedMemberMap.remove((String) v.getTag());
                removeChatMemberInAddedGroup((String) v.getTag());
                if (organizationFragment2 != null) {
                    organizationFragment2.setCheckedData();
                }
            }
        });

        // Index 0 puts the newest chip at the left of the row.
        addedMemberLinearLayout.addView(v, 0);
        setAddedMemberTitle();
        addMemberDesc.setVisibility(View.GONE);
    }

    /**
     * Removes the first chip whose tag matches id, ignoring case. It leaves existedMemberMap
     * alone, so callers remove the ID from the map beforehand.
     */
    public void removeChatMemberInAddedGroup(String id) {
        int count = addedMemberLinearLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = addedMemberLinearLayout.getChildAt(i);
            if (v.getTag() != null) {
                if (id.equalsIgnoreCase((String) v.getTag())) {
                    addedMemberLinearLayout.removeViewAt(i);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }

        // The hint reappears only when the selection map is empty, not when the chip row is.
        if (existedMemberMap.size() == 0) {
            addMemberDesc.setVisibility(View.VISIBLE);
        }

        setAddedMemberTitle();
    }

    /**
     * Uses a cached bitmap when one exists. Otherwise it loads the contact's thumbnail URL with
     * Glide, skipping the memory cache and showing the generic icon on error. When the contact has
     * no avatar URL it shows the generic icon; that case is not cached, so the lookup repeats.
     */
    private void displayAvatarImage(final ImageView imageView, final String opperID) {
        if (avatarIDHashMap.containsKey(opperID)) {
            Bitmap bm0n = avatarIDHashMap.get(opperID);
            if (bm0n != null) {
                imageView.setImageBitmap(bm0n);
            }
        } else {
            String avatarImage = ManageAllContactInfo.getInstance(this).getAvatarImageUrl(opperID);
            if (avatarImage != null && !avatarImage.isEmpty()) {
                String url = ChatUtils.convertThumbFullPath(avatarImage);
                Glide.with(this)
                        .asBitmap()
                        .load(url).skipMemoryCache(true)
                        .dontAnimate()
                        .error(R.drawable.ic_people_white)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The first loaded bitmap for an ID is kept; later loads only
                                // update their own view.
                                if (!avatarIDHashMap.containsKey(opperID)) {
                                    avatarIDHashMap.put(opperID, resource);
                                }
                                imageView.setImageBitmap(resource);
                            }
                        });
            } else {
                imageView.setImageResource(R.drawable.ic_people_white);
            }
        }
    }

    private void initActionbar() {
        mActionBar = getSupportActionBar();

        /*Sets up the ActionBar to show a custom view instead of the title*/
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        /*Loads the custom ActionBar layout*/
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionbarView = inflater.inflate(R.layout.layout_add_chat_member_action_bar, null);
        mActionBar.setCustomView(actionbarView);

        back_Add_Chat = ((LinearLayout) mActionBar.getCustomView().findViewById(R.id.back_Add_Chat));
        back_Add_Chat.setOnClickListener(onActionBarClickListener);

        back_Add_ChatTxt = ((TextView) mActionBar.getCustomView().findViewById(R.id.back_Add_ChatTxt));

        confirm_Add_Chat = ((ImageView) mActionBar.getCustomView().findViewById(R.id.confirm_Add_Chat));
        confirm_Add_Chat.setOnClickListener(onActionBarClickListener);
        // Hidden until setAddedMemberTitle sees at least one selected member.
        confirm_Add_Chat.setVisibility(View.GONE);
    }

    View.OnClickListener onActionBarClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back_Add_Chat) {
                // Back closes the screen without setting a result.
                finish();
            } else if (id == R.id.confirm_Add_Chat) {
                ArrayList<String> mAddList = new ArrayList<>();
                // The user's own ID is dropped from the result unless it is the only selection.
                // Example: {myID, a, b} returns [a, b], while {myID} returns [myID].
                if (existedMemberMap.size() == 1 && existedMemberMap.containsKey(myID)) {
                    //Do nothing
                } else {
                    existedMemberMap.remove(myID);
                }
                for (String item : existedMemberMap.values()) {
                    mAddList.add(item);
                    LogHelper.e(TAG, "ADD member = " + item);
                }
                // With nothing selected, confirm does nothing and the screen stays open.
                if (mAddList.size() == 0) {
                    LogHelper.e(TAG, "onActionBarClickListener no added member");
                    return;
                }

                Intent intent = new Intent();
                // The title is trimmed and may be empty; it is sent even when the title field is
                // hidden.
                intent.putExtra(RESULT_CHAT_TITLE, roomTitle.getText().toString().trim());
                intent.putStringArrayListExtra(RESULT_ADD_MEMBER, mAddList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    public void setAddedMemberTitle() {
        int cnt = existedMemberMap.size();
        // Example: a label of "Invite" with 3 of 97 gives "Invite 3/97". The last space sits just
        // before the count, so the span colors " 3/97" yellow.
        String title = getString(R.string.chat_invite_chat_member) + " " + cnt + "/" + mMaxChatMemberCnt;
        int colorTextIndex = title.lastIndexOf(" ");

        Spannable sb = new SpannableString(title);
        sb.setSpan(new ForegroundColorSpan(0xffffeb3b), colorTextIndex, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        back_Add_ChatTxt.setText(sb);

        if (cnt > 0) {
            confirm_Add_Chat.setVisibility(View.VISIBLE);
        } else {
            confirm_Add_Chat.setVisibility(View.GONE);
        }

        // The title field is managed only when creating a room (no roomKey); for an existing room
        // it keeps its inflated visibility. It shows when more than one member besides the user is
        // selected: {myID, a} counts 1 and hides it, while {a, b} counts 2 and shows it.
        if ((roomKey == null || roomKey.isEmpty())) {
            if (showInputTitleLayout) {
                if (existedMemberMap.containsKey(myID)) {
                    cnt--;
                }
                if (cnt > 1) {
                    roomTitle.setVisibility(View.VISIBLE);
                } else {
                    roomTitle.setVisibility(View.GONE);
                }
            } else {
                roomTitle.setVisibility(View.GONE);
            }
        }
    }

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            LogHelper.d(TAG, "handleOnBackPressed");
            // The fragment handles back first; the activity closes only when pressBackkey returns
            // false.
            if (!organizationFragment2.pressBackkey()) {
                finish();
            }
        }
    };

    private BroadcastReceiver mRoomDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String chatRoomKey = intent.getStringExtra("PARAM1");
            // Closes only when the deleted room's key (PARAM1) matches this screen's roomKey,
            // ignoring case; a new-room screen with a null key never closes.
            if (roomKey != null && roomKey.equalsIgnoreCase(chatRoomKey)) {
                LogHelper.d(TAG, "BroadcastReceiver mRoomDeleted");
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogHelper.d(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRoomDeleted);
    }
}
