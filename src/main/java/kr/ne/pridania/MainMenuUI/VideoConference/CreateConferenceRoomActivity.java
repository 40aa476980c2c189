/*
 * Collects a conference room's title, media type, optional resolution and bandwidth, and invited
 * members, then asks FirebaseChatManager to create the room. Members are picked in
 * ChatAddMemberActivity2 through an activity-result launcher; their IDs live in addMembersIDArray,
 * and the chip layout shows them by display name. On create, the IDs and names are joined into
 * comma-separated strings, with the creator's own ID appended. The create callback is registered
 * only while resumed. A returned key starts a 200 ms poll on checkHandler, which opens the
 * conference once the room has all its properties or gives up after 10 checks, and the screen
 * closes with either answer.
 */
package kr.ne.pridania.MainMenuUI.VideoConference;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class CreateConferenceRoomActivity extends BaseAppCompatActivity
{
    private static final String TAG = CreateConferenceRoomActivity.class.getSimpleName();
    private EditText roomTitleEdit;
    private TextView mediaType;
    private TextView addTextDesc;
    private TextView resolutionTxt;
    private TextView bandwidthTxt;

    private LinearLayout mediaTypeWrap;
    private RelativeLayout optionResolution;
    private LinearLayout resolution;
    private RelativeLayout optionBandwidth;
    private LinearLayout bandwidth;

    private FlexboxLayout addedMemberFlexboxLayout;
    private FloatingActionButton addMemberBtn;
    private RelativeLayout cancelRoomBtn;
    private RelativeLayout createRoomBtn;

    /**
     * Position in the resolution dialog list, where 0 is "DEFAULT"; getResolutionString turns it
     * into the string sent to the server.
     */
    private int curResolution = 0;
    /**
     * Position in the bandwidth dialog list, where 0 is "DEFAULT"; getBandwidthString turns it
     * into the string sent to the server.
     */
    private int curBandWidth = 0;
    /**
     * IDs of the picked members, not including the creator. It goes to the picker as
     * "existed_member", is replaced by the picker's result, and is cleared when the media type
     * changes.
     */
    private ArrayList<String> addMembersIDArray = new ArrayList<>();
    /**
     * Also the position in the media-type dialog, so the order of that dialog's entries must stay
     * video, then voice only.
     */
    private int curMediaType = 0; // 0:video, 1:audio

    /**
     * Read from the DB in onCreate and appended to the member list only when the room is
     * requested.
     */
    private String myID = "";
    /**
     * Key returned by notifyCreateRoom; each poll tick of checkHandler checks this room.
     */
    private String mCreatedRoomKey = "";
    /**
     * Poll ticks so far, compared against 10 in checkHandler.
     */
    private int mRoomCreateWaitCnt = 0;
    /**
     * Set once the room is asked for; the screen closes with the answer, so later taps on create
     * are ignored.
     */
    private boolean mRoomCreateRequested = false;

    /**
     * Binds the views, sends every clickable area to the one shared listener, and reads the
     * current user's ID.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        setContentView(R.layout.activity_create_video_chat_room);
        getSupportActionBar().setTitle(R.string.video_conference_create_room);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        roomTitleEdit = (EditText) findViewById(R.id.roomTitle);
        mediaTypeWrap = (LinearLayout) findViewById(R.id.mediaTypeWrap);
        mediaType = (TextView) findViewById(R.id.mediaType);

        addTextDesc = findViewById(R.id.addTextDesc);
        addMemberBtn = findViewById(R.id.addMemberBtn);
        addedMemberFlexboxLayout = findViewById(R.id.addedMemberFlexboxLayout);

        cancelRoomBtn = (RelativeLayout) findViewById(R.id.cancelRoomBtn);
        createRoomBtn = (RelativeLayout) findViewById(R.id.createRoomBtn);

        optionResolution = (RelativeLayout) findViewById(R.id.optionResolution);
        resolution = (LinearLayout) findViewById(R.id.resolution);
        resolutionTxt = (TextView) findViewById(R.id.resolutionTxt);

        bandwidth = (LinearLayout) findViewById(R.id.bandwidth);
        bandwidthTxt = (TextView) findViewById(R.id.bandwidthTxt);
        optionBandwidth = (RelativeLayout) findViewById(R.id.optionBandwidth);

        mediaTypeWrap.setOnClickListener(onClickListener);
        addMemberBtn.setOnClickListener(onClickListener);
        cancelRoomBtn.setOnClickListener(onClickListener);
        createRoomBtn.setOnClickListener(onClickListener);
        resolution.setOnClickListener(onClickListener);
        bandwidth.setOnClickListener(onClickListener);

        myID = DBManager.getInstance(this).selectUserInfo().user_id;
        mCreatedRoomKey = "";
        mRoomCreateWaitCnt = 0;
    }

    /**
     * Dispatches by view ID to the matching action; clicks from any other view are ignored.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            if (id == R.id.addMemberBtn)
            {
                goAddMemberActivity();
            }
            else if (id == R.id.cancelRoomBtn)
            {
                finish();
            }
            else if (id == R.id.createRoomBtn)
            {
                createVideoChatRoom();
            }
            else if (id == R.id.mediaTypeWrap)
            {
                showSelectMediaTypeDlg();
            }
            else if (id == R.id.resolution)
            {
                showSelectResolutionDlg();
            }
            else if (id == R.id.bandwidth)
            {
                showSelectBandwidthDlg();
            }
        }
    };

    /**
     * The Up arrow acts like cancel and closes without creating a room.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers video or voice only, preselecting the current type.
     */
    private void showSelectMediaTypeDlg()
    {
        ArrayList<String> menuList = new ArrayList<>();
        menuList.add(getString(R.string.video_conference_video));
        menuList.add(getString(R.string.video_conference_voice_only));

        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(CreateConferenceRoomActivity.this
                , getString(R.string.video_conference_media_type), menuList, curMediaType);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface()
        {
            @Override
            public void notifySelectedMenu(int position)
            {
                LogHelper.d(TAG, "showSelectMediaTypeDlg = " + position);

                // Choosing the type already selected keeps the picked members.
                if (curMediaType == position)
                    return;

                // A type change drops every picked member and shows the empty hint again. The
                // picker's cap also depends on the type: 8 for video, 16 for voice.
                addMembersIDArray.clear();
                addedMemberFlexboxLayout.removeAllViews();
                addedMemberFlexboxLayout.setVisibility(View.INVISIBLE);
                addTextDesc.setVisibility(View.VISIBLE);

                curMediaType = position;
                mediaType.setText(menuList.get(curMediaType));

                if (curMediaType == 0) //video - video resolution options, band options visible
                {
                    optionResolution.setVisibility(View.VISIBLE);
                    optionBandwidth.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Voice-only rooms hide both options, and createVideoChatRoom sends "0" for
                    // both in that case.
                    optionResolution.setVisibility(View.GONE);
                    optionBandwidth.setVisibility(View.GONE);
                }
            }
        });
        singleChoiceDialog.showDlg();
    }

    /**
     * The list is "DEFAULT" followed by the resource array, so position n above 0 is array entry
     * n-1; getResolutionString relies on this order.
     */
    private void showSelectResolutionDlg()
    {
        ArrayList<String> menuList = new ArrayList<>();
        menuList.add("DEFAULT");
        String[] resolution = getResources().getStringArray(R.array.conference_video_Resolutions);
        for (int index = 0; index < resolution.length; index++)
            menuList.add(resolution[index]);

        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(CreateConferenceRoomActivity.this
                , getString(R.string.video_resolution), menuList, curResolution);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface()
        {
            @Override
            public void notifySelectedMenu(int position)
            {
                LogHelper.d(TAG, "showSelectResolutionDlg = " + position);
                // Only the position is kept; it becomes a string when the room is created.
                curResolution = position;
                resolutionTxt.setText(menuList.get(curResolution));
            }
        });
        singleChoiceDialog.showDlg();
    }

    /**
     * Maps the stored position to a fixed name. For example, position 2 gives "HIGH"; position 0,
     * or any position above 4, gives "0".
     */
    private String getResolutionString()
    {
        String resolutions = "0";
        switch (curResolution)
        {
            case 1 :
                resolutions = "HD";
                break;
            case 2 :
                resolutions = "HIGH";
                break;
            case 3 :
                resolutions = "MEDIUM";
                break;
            case 4 :
                resolutions = "LOW";
                break;
            default:
                resolutions = "0";
                break;
        }
        LogHelper.d(TAG , "getResolutionString = " + resolutions);
        return resolutions;
    }

    /**
     * Built like the resolution dialog: "DEFAULT" first, then the resource array, so
     * getBandwidthString relies on this order.
     */
    private void showSelectBandwidthDlg()
    {
        ArrayList<String> menuList = new ArrayList<>();
        menuList.add("DEFAULT");
        String[] bandwidths = getResources().getStringArray(R.array.conference_video_Bandwidth);
        for (int index = 0; index < bandwidths.length; index++)
            menuList.add(bandwidths[index]);

        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(CreateConferenceRoomActivity.this
                , getString(R.string.video_bandwidth), menuList, curBandWidth);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface()
        {
            @Override
            public void notifySelectedMenu(int position)
            {
                LogHelper.d(TAG, "showSelectBandwidthDlg = " + position);
                curBandWidth = position;
                bandwidthTxt.setText(menuList.get(curBandWidth));
            }
        });
        singleChoiceDialog.showDlg();
    }

    /**
     * Maps the stored position to a numeric string. For example, position 3 gives "512"; position
     * 0, or any position above 5, gives "0".
     */
    private String getBandwidthString()
    {
        String bandwidth = "0";
        switch (curBandWidth)
        {
            case 1:
                bandwidth = "1024";
                break;
            case 2:
                bandwidth = "768";
                break;
            case 3:
                bandwidth = "512";
                break;
            case 4:
                bandwidth = "256";
                break;
            case 5:
                bandwidth = "128";
                break;
            default:
                bandwidth = "0";
                break;
        }
        LogHelper.d(TAG , "getBandwidthString = " + bandwidth);
        return bandwidth;
    }

    /**
     * Checks the input, builds the member and name strings, and sends one create request. The
     * answer arrives later through videoRoomCreateInterface.
     */
    private void createVideoChatRoom()
    {
        // Only one request per screen: the flag is set just before the request and is never
        // cleared.
        if (mRoomCreateRequested)
            return;

        String title = roomTitleEdit.getText().toString().trim();
        // After trim, a title made only of spaces counts as empty and is refused with a toast.
        if (title == null || title.isEmpty())
        {
            Toast.makeText(this, R.string.video_conference_no_room_title, Toast.LENGTH_LONG).show();
            return;
        }

        // Any media type other than 1 is sent as "video".
        String mediaTypeString = "video";
        if (curMediaType == 0) // 0:video, 1:audio
            mediaTypeString = "video";
        else if (curMediaType == 1) // 0:video, 1:audio
            mediaTypeString = "audio";

        // At least one member besides the creator is required.
        if (addMembersIDArray.size() == 0)
        {
            Toast.makeText(this, R.string.video_conference_no_member, Toast.LENGTH_LONG).show();
            return;
        }
        // The creator's own ID is added to a copy, so the chosen members stay as picked.
        ArrayList<String> roomMembersID = new ArrayList<>(addMembersIDArray);
        roomMembersID.add(myID);

        // Names are looked up for each ID, including the creator's, so names and IDs share the
        // same order.
        ArrayList<String> addMembersName = new ArrayList<>();
        for(String id : roomMembersID)
            addMembersName.add(ManageAllContactInfo.getInstance(this).getUserNameByID(id));

        // comma-separated lists without brackets or spaces
        String members = roomMembersID.toString();
        // For example, IDs [a, b, me] print as "[a, b, me]" and become "a,b,me".
        members = members.substring(1, members.length() - 1).replaceAll(" ", "");
        String membersName = addMembersName.toString();
        // Every space is removed, including spaces inside a name, so "Kim Lee" is sent as
        // "KimLee".
        membersName = membersName.substring(1, membersName.length() - 1).replaceAll(" ", "");

        String resolutions = "0";
        String bandwidth = "0";
        // Voice rooms always send "0" for both values, whatever was picked before the type was
        // switched.
        if (curMediaType == 0)
        {
            resolutions = getResolutionString();
            bandwidth = getBandwidthString();
        }

        LogHelper.d(TAG, "createVideoChatRoom");
        mRoomCreateRequested = true;
        FirebaseChatManager.getInstance(this).execCreateVideoRoom(title, members, membersName, mediaTypeString, resolutions, bandwidth);
    }

    /**
     * Opens the member picker with the current picks and a cap of 8 for video or 16 for voice; any
     * other type would get 0.
     */
    private void goAddMemberActivity()
    {
        int max_cnt = 0;
        if (curMediaType == 0) //video
            max_cnt = 8;
        else if (curMediaType == 1) //voice
            max_cnt = 16;

        Intent intent = new Intent(this, ChatAddMemberActivity2.class);
        intent.putStringArrayListExtra("existed_member", addMembersIDArray);
        intent.putExtra("max_chat_cnt", max_cnt);
        intent.putExtra("ues_title", false);
        // The picker's answer is handled by the launcher callback below.
        launcher.launch(intent);
    }

    /**
     * Registered in a field initializer, because the Activity Result API requires registration
     * before the activity is started.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(androidx.activity.result.ActivityResult result)
                {
                    // A cancelled picker, or one that returns no data, leaves the current picks
                    // unchanged.
                    if(result.getResultCode() == RESULT_OK)
                    {
                        Intent intent = result.getData();
                        if(intent != null)
                        {
                            ArrayList<String> members = intent.getStringArrayListExtra("result_add_member");
                            // The picker's list replaces the current picks instead of being merged
                            // with them, because it was started with the existing members.
                            addMembersIDArray.clear();
                            if(members.size() > 0)
                            {
                                addMembersIDArray.addAll(members);
                                LogHelper.d(TAG, "getMembers = "+ members.toString());
                            }
                            updateMemberInFlexLayout();
                        }
                    }
                }
            });

    /**
     * Rebuilds the chips from addMembersIDArray. Each chip shows a display name and carries that
     * name as the tag on its remove button.
     */
    private void updateMemberInFlexLayout()
    {
        // With no members, the chip area is hidden and the hint is shown.
        if(addMembersIDArray.size() == 0)
        {
            addedMemberFlexboxLayout.setVisibility(View.INVISIBLE);
            addTextDesc.setVisibility(View.VISIBLE);
        }
        else
        {
            addedMemberFlexboxLayout.removeAllViews();
            addedMemberFlexboxLayout.setVisibility(View.VISIBLE);
            addTextDesc.setVisibility(View.INVISIBLE);

            ArrayList<String> members = new ArrayList<>();
            for (String id : addMembersIDArray)
            {
                String name = ManageAllContactInfo.getInstance(this).getUserNameByID(id);
                members.add(name);
            }
            // Chips are ordered by display name in plain String order, which is case-sensitive,
            // not by ID order.
            Collections.sort(members);

            for (String contactName : members)
            {
                View newValue = View.inflate(this, R.layout.layout_sms_added_number, null);
                TextView numberTxt = (TextView) newValue.findViewById(R.id.addedNumber);
                numberTxt.setText(contactName);

                ImageView btn_cancel = (ImageView) newValue.findViewById(R.id.addedNumberCancel);
                // removeChatMemberInAddedGroup uses this tag to find both the chip and the ID.
                btn_cancel.setTag(contactName);
                btn_cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        removeChatMemberInAddedGroup((String) v.getTag());
                    }
                });
                addedMemberFlexboxLayout.addView(newValue);
            }
        }
    }

    /**
     * Removes a member by display name, matching case-insensitively. When two members share a
     * name, each click removes the first matching chip and the first ID whose name matches, both
     * in list order.
     */
    private void removeChatMemberInAddedGroup(String value)
    {
        int findindex = -1;
        for (int i = 0; i < addedMemberFlexboxLayout.getChildCount(); i++)
        {
            View addItem = addedMemberFlexboxLayout.getChildAt(i);
            ImageView btn_cancel = (ImageView) addItem.findViewById(R.id.addedNumberCancel);
            Object tag = btn_cancel.getTag();
            if (tag != null)
            {
                if (value.equalsIgnoreCase((String) tag))
                {
                    findindex = i;
                    break;
                }
            }
            else
            {
                // Chips built by updateMemberInFlexLayout always carry a tag, so an untagged chip
                // is only logged.
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }

        if (findindex != -1)
        {
            addedMemberFlexboxLayout.removeViewAt(findindex);
            LogHelper.d(TAG, "remove name " + value);
        }

        for (int i=0; i<addMembersIDArray.size(); i++)
        {
            String id = addMembersIDArray.get(i);
            String name  = ManageAllContactInfo.getInstance(this).getUserNameByID(id);
            if(name.equalsIgnoreCase(value))
            {
                addMembersIDArray.remove(i);
                break;
            }
        }

        // When the last chip is gone, the area is set to GONE and the hint comes back.
        if (addedMemberFlexboxLayout.getChildCount() == 0)
        {
            addedMemberFlexboxLayout.setVisibility(View.GONE);
            addTextDesc.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The create callback is set only while the screen is resumed and is cleared in onPause.
        FirebaseChatManager.getInstance(this).setVideoRoomCreateCallback(videoRoomCreateInterface);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        FirebaseChatManager.getInstance(this).setVideoRoomCreateCallback(null);
    }

    /**
     * The answer is moved to the UI thread before any toast, view change or handler call.
     */
    FirebaseChatManager.VideoRoomCreateInterface videoRoomCreateInterface = new FirebaseChatManager.VideoRoomCreateInterface()
    {
        @Override
        public void notifyCreateRoom(String key)
        {
            CreateConferenceRoomActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null key means creation failed: a toast is shown and the screen closes.
                    if (key == null)
                    {
                        Toast.makeText(CreateConferenceRoomActivity.this, R.string.chat_fail_create_room, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else
                    {
                        mCreatedRoomKey = key;
                        LogHelper.d(TAG, "notifyCreateRoom = " + key);
                        // The first property check runs 200 ms after the key arrives.
                        checkHandler.sendEmptyMessageDelayed(100, 200);
                    }
                }
            });
        }
    };

    // Polls until the created room has all its properties, giving up after 10 tries
    Handler checkHandler = new Handler()
    {
        // The handler is created in a field initializer, so it runs on the main thread. The count
        // is checked before it is incremented, so ticks 0 to 9 each check the room, about 200 ms
        // apart. If none succeeds, tick 10 shows the failure toast and closes the screen.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 100:
                    if(mRoomCreateWaitCnt < 10)
                    {
                        if (FirebaseChatManager.getInstance(CreateConferenceRoomActivity.this).checkAllExistedPropertiesRoom(ChatUtils.ChatRoomType.CONFERENCE, mCreatedRoomKey))
                        {
                            // Once every property exists, the conference screen for the key is
                            // opened and this screen closes; no further tick is scheduled.
                            FirebaseChatManager.getInstance(CreateConferenceRoomActivity.this).chechAndStartExistedConferenceChatActivity(mCreatedRoomKey);
                            finish();
                        }
                        else
                        {
                            checkHandler.sendEmptyMessageDelayed(100, 200);
                        }
                    }
                    else
                    {
                        LogHelper.d(TAG, "checkHandler cant not enter the room = " + mCreatedRoomKey);
                        Toast.makeText(CreateConferenceRoomActivity.this, R.string.chat_fail_create_room, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    // Incremented on every tick, including the final one.
                    mRoomCreateWaitCnt++;
                    break;
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
