/*
 * Runs one chat room screen backed by Parse. It reads the room key, type and members from the
 * launching intent, then either loads an existing room or waits to create a new one until the
 * first send. User actions go to ParseChatManager and ParseChatRoomManager, which report back
 * through the ChatUIInterface callbacks; those callbacks move the message list and the progress
 * bar. Each send path stores its payload in a field, and if the room is not on the server yet it
 * raises a firstSend flag and creates the room; delaySendMsg uses up that flag once the first
 * messages load. Local broadcasts feed upload progress and room events back into the list.
 */
package kr.ne.pridania.ParseChat.Chat;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.CustomDialog.ChatCameraSelectDialog;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatAddExtraFile.AsyncUploadExtraFile;
import kr.ne.pridania.FirebaseChat.ChatAddExtraImage.AsyncMakeThumbAndUploadImage;
import kr.ne.pridania.FirebaseChat.ChatAddExtraImage.CustomGallery;
import kr.ne.pridania.FirebaseChat.ChatAddExtraVideo.AsyncUploadVideo;
import kr.ne.pridania.FirebaseChat.ChatAddExtraVideo.VideoSendPreViewActivity;
import kr.ne.pridania.FirebaseChat.ChatAddExtraWebCapture.WebViewCaptureActivity;
import kr.ne.pridania.FirebaseChat.ChatAddMap.ChatAddMapActivity;
import kr.ne.pridania.FirebaseChat.ChatContactVCF.ContactVCFListActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatActivityMenuMemberListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatSearchResultListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.Organization.OrgUserDetailViewActivity;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the ChatUIInterface for its own ParseChatManager. The interface is set in onCreate and
 * onResume and set to null in onPause, so the callback methods below run only while this screen is
 * registered.
 */
public class ParseChattingActivity extends BaseAppCompatActivity implements ParseChatManager.ChatUIInterface {
    private static final String TAG = "ParseChattingActivity";
    /**
     * Content types accepted when content is pasted or dropped into the message box; setContent
     * registers them together with onReceiveContentListener.
     */
    public static final String[] MIME_TYPES = new String[]{"image/*"};
    private ParseChatRoomManager parseChatRoomManager;
    /**
     * Key of the self-chat room, built in onCreate as myID + "_" + myID (user abc gives
     * "abc_abc"). Comparing roomKey with it switches the title, the partner lookup and the drawer
     * to self-chat behaviour.
     */
    String meChatKey;
    private String myID;

    private DrawerLayout drawer_layout;
    private RelativeLayout right_drawerLayout;
    private RelativeLayout belowNotiRect;
    private TextView notiyText;
    private RelativeLayout toEndChatMsgBtn;
    private RelativeLayout chat_menu_wrap;

    private RelativeLayout chatMenu;
    private ListView nowChatMemberList;
    private RelativeLayout chatMemberLayout;
    private LinearLayout addMemberLayout;
    private ImageButton exit_chat_room;

    private AppCompatEditText editChatInput;

    private Uri[] tempPath_uri;

    private String tempMapJsonString;

    private ParseChatManager chatManager;

    /**
     * getIntentValue replaces this with the intent extra, which can be null. A multiple room that
     * is not on the server yet keeps null here until notifyCreatedNewRoom supplies the new key,
     * and many branches test for that null.
     */
    private String roomKey = "";
    /**
     * Holds "single" or "multiple" and is replaced by the intent extra; most checks compare it
     * case-insensitively.
     */
    private String roomType = "single";
    private ListView messagesListView;
    private ProgressBar syncProgressbar;

    /**
     * Intent flag meaning the screen was opened to start a new room. Combined with
     * isMakedMessageRoot (single) or roomKey == null (multiple), it decides whether a send must
     * first create the room.
     */
    private boolean isRoomCreated;
    /**
     * Members as known locally: first from the intent, then replaced by the server room's members
     * once room info is read. A pending group is edited here before it is created.
     */
    private ArrayList<ChattingMemberInfo> chatMembers;
    /**
     * Server-side room info from parseChatRoomManager, null until the room exists. The upload
     * callbacks fetch it again when it is missing, and getAllMemberAarrayList falls back to
     * chatMembers without it.
     */
    private RoomListInfo thisChatRoom;
    /**
     * Stops onScroll from requesting newer messages while a down page or a search jump is in
     * flight. onScroll and the search click set it; notifyGetUpDownMsg and notifyGetDownMessage
     * clear it 100 ms after they reposition the list.
     */
    private boolean stopGetDownMessage = false;

    private Button chat_msg_send_btn;

    /**
     * Row that was first visible when a down-page request started; notifyGetDownMessage selects
     * this index plus 2 once the page arrives.
     */
    int mFirstVisibleItem = 0;
    /**
     * Last state from onScrollStateChanged; the banner and the jump button ignore taps while it
     * equals SCROLL_STATE_FLING.
     */
    int mScrollState = 0;
    /**
     * The other participant of a single room, filled by getSingleOppUserID. It equals myID in the
     * self-chat room and stays empty if no other member is found.
     */
    private String singleOppUserID = "";
    /**
     * True while the last row is visible and no newer messages remain to load. It starts true, and
     * updateChatUIList uses it to choose between scrolling to a new message and showing it in the
     * banner.
     */
    private boolean lastItemView = true;

    private RelativeLayout plusButtonWrap;
    private ImageView chat_plus_img;
    private RelativeLayout chatInputWrap;
    private LinearLayout addActionTypeWrap;

    /**
     * Most recent image upload task, kept so onResume and onPause can reattach or clear its UI
     * callback.
     */
    private AsyncMakeThumbAndUploadImage syncImage = null;

    private String chatTitle;
    /**
     * Each flag records which kind of payload was waiting when a room creation started.
     * delaySendMsg clears and sends only the first flag that is set, checking image, video, file,
     * map, then emoticon.
     */
    private boolean firstSendMap = false;
    private boolean firstSendImage = false;
    private boolean firstSendVideo = false;
    private boolean firstSendExtraFile = false;
    private boolean firstSendEmoticon = false;
    /**
     * For single rooms, becomes true once the room exists on the server: in initExistedRoom or
     * after notifyCreatedNewRoom. While isRoomCreated is true and this is false, each send creates
     * the room first.
     */
    private boolean isMakedMessageRoot = false;

    private RelativeLayout emoti_preview_layout;
    private ImageView emoti_imageView;
    private RelativeLayout emoti_close_btn;

    /**
     * Video waiting to be uploaded. The pickers and the capture result set it,
     * goVideoSendPreViewActivity and startUploadVideo read it, and startUploadVideo clears it once
     * the task has started.
     */
    private Uri selectedVideoUri;
    /**
     * Non-null only while an emoticon preview is chosen. Together with the visible preview layout,
     * it enables the send button and makes that button post the emoticon instead of text.
     */
    private String selected_emoti_fileName = null;
    /**
     * Drawable of the chosen emoticon, kept next to its file name; the preview loads from it.
     */
    private int resId_emoticon;

    /**
     * Last search hits given to notifySearchChatMsg; showSearchInputLayout resets it to null in
     * both directions.
     */
    private ArrayList<ChatSearchInfo> mSearchResultArrayList;

    private ChatActivityMenuMemberListAdapter menuMemberListAdapter;
    private ArrayList<ChatMenuMemberInfo> chatMenuMemberInfoArrayList;

    private CustomEditText searchInputEdit;
    private RelativeLayout searchResultLayout;
    private RelativeLayout searchBtn;
    private RelativeLayout searcInputWrap;
    private RelativeLayout searchExitArrowBtn;
    private ImageButton searchOpenBtn;

    private FrameLayout contactContainer;

    private TextView searchResultDesc;
    private ListView searchResultListView;
    private TextView chat_back_text;

    private LinearLayout chat_back_text_wrap;

    /**
     * Single-room activity flag, "Y" or "N". It becomes "N" when the other user leaves, and while
     * it is "N" every send creates the room again first.
     */
    private String isRoomAcive = "Y";

    /**
     * Last search term submitted, passed to the result adapter and to the jump-to-message request.
     */
    private String searchTxt;

    private ChatSearchResultListAdapter searchResultListAdapter;

    /**
     * File waiting for startUploadExtraFile, kept across a room creation.
     */
    private File selectedUploadExtraFile;
    /**
     * Type name of the panel shown in send_container, or null while the attach panel is hidden.
     * onPlusButtonClick chooses its toggle from this value.
     */
    private String currentFileSendTypeFragment = null;

    /**
     * Shared by the new-message banner and the jump-to-end button: it brings the newest messages
     * into view and hides both controls.
     */
    View.OnClickListener belowNotiAndToEndBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that arrive while the list is flinging are dropped.
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                LogHelper.d(TAG, "now Scrolling..");
                return;
            }

            // When all newer messages are already in the list, scrolling to the end is enough.
            // Otherwise the latest batch is requested from the server with the progress bar shown,
            // and notifyGetInitFirstMessage later scrolls down.
            if (chatManager.isNoMoreDownMsg()) {
                scrollDown();
            } else {
                LogHelper.d(TAG, "belowNotiRect setOnClickListener get chat message 100");
                syncProgressbar.setVisibility(View.VISIBLE);
                chatManager.getFirstMsgFromParse(roomKey, "belowNotiAndToEndBtnClickListener");
            }

            // Both controls hide at once; onScroll shows the jump button again if the list is
            // still away from the bottom.
            belowNotiRect.setVisibility(View.GONE);
            toEndChatMsgBtn.setVisibility(View.GONE);
        }
    };

    // 채팅 리스트 아이템 클릭 - 상대방(single) 또는 멤버(multiple)
    AdapterView.OnItemClickListener chatMemberListClickListener = new AdapterView.OnItemClickListener() {
        // Rows come from reSortChatMenuListAndShow. Depending on the room state, a tap either
        // removes a member from a pending group or opens the member's detail page.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ChatMenuMemberInfo selected = menuMemberListAdapter.getItem(position);
            LogHelper.d(TAG, "Select chat member = " + selected.userid);

            if (selected != null && (selected.userid != null) && !selected.userid.isEmpty()) {
                // Members can be removed only from a multiple room that is still pending (opened
                // to create, no key yet). Any other tap looks the member up in the company
                // directory.
                if(roomKey == null && isRoomCreated && roomType.equalsIgnoreCase("multiple") ) {
                    //multi chat
                    if ( myID.equals(selected.userid)) {
                        // The current user cannot remove themselves from the pending group.
                        return;
                    }

                    // A removal needs at least three members, so a pending group never drops below
                    // two: with three members one removal leaves two, and with two the toast is
                    // shown.
                    if ( chatMembers.size() <= 2 ) {
                        Toast.makeText(ParseChattingActivity.this, R.string.chat_cant_except_member, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String msgNoti = String.format(getString(R.string.chat_confirm_except_member), selected.username);

                    new AlertDialog.Builder(ParseChattingActivity.this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(msgNoti)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The removal changes only the local chatMembers list.
                                            // The drawer is rebuilt and the header count
                                            // refreshed, and createMultipleChatRoom later sends
                                            // this reduced list.
                                            for ( int i = 0; i < chatMembers.size(); i++ ) {
                                                if ( chatMembers.get(i).userid.equals(selected.userid) ) {
                                                    chatMembers.remove(i);
                                                    openRightDrawerMenu();
                                                    setNewOppMultiChatUserName();
                                                    break;
                                                }
                                            }
                                        }
                                    })

                            .setNegativeButton(R.string.common_cancel, null).show();

                } else {
                    // Opens the detail page for an ID found in the company directory; an ID that
                    // is not found is only logged.
                    OrgUserInfo userInfo = ManageAllContactInfo.getInstance(ParseChattingActivity.this).getOrgUserInfoById(selected.userid);
                    if (userInfo !=null) {
                        OrgUserDetailViewActivity.viewOrgUserDetailInformation(ParseChattingActivity.this, userInfo);
                    } else {
                        LogHelper.e(TAG, "no user info in getOrgUserInfoById = " + selected.userid);
                    }
                }
            }
        }
    };

    /**
     * Tapping a search hit closes the drawer and loads the messages around that hit.
     */
    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (searchResultListAdapter !=null ) {
                LogHelper.d(TAG, "searchListViewClickListener " + position);
                // Down-paging stays blocked until notifyGetUpDownMsg has placed the list on the
                // found message.
                stopGetDownMessage = true;
                drawer_layout.closeDrawer(right_drawerLayout);

                ChatSearchInfo searchInfo = searchResultListAdapter.getItem(position);
                // The hit's transaction time identifies the message to jump to; the search term
                // goes with the request.
                getMessageBySearchTransactionTime(searchInfo.transaction_time);
            }
        }
    };

    View.OnClickListener plusButtonWrapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPlusButtonClick();
        }
    };

    /**
     * Confirms, leaves the room on the server, and closes the screen.
     */
    View.OnClickListener exitRoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(ParseChattingActivity.this, R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.chat_room_exit)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The room key goes into a one-element JSON array for the room
                                    // manager. A failure is logged and the screen still closes.
                                    try {
                                        JSONArray jsonArray = new JSONArray();
                                        jsonArray.put(roomKey);
                                        ParseUserManager.getInstance().getParseChatRoomManager().execExitChatRoom(jsonArray);
                                    } catch (Exception e) {
                                        LogHelper.e(TAG, "Error exitChatRoom " + e.getMessage());
                                    }

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                            })

                    .setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();

        }
    };

    /**
     * Opens the invite screen; launcher_add_member handles what comes back.
     */
    View.OnClickListener addMemberLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every current member is passed as exclude_member. Null means there is neither server
            // room info nor an intent member list, so inviting is refused with a toast.
            ArrayList<String> allMembers = getAllMemberAarrayList();
            if (allMembers == null) {
                Toast.makeText(ParseChattingActivity.this, R.string.chat_can_not_invite, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent inIntent = new Intent(ParseChattingActivity.this, ChatAddMemberActivity2.class);
            inIntent.putStringArrayListExtra("exclude_member", allMembers);
            inIntent.putExtra("roomKey", roomKey);
            inIntent.putExtra("ues_title", false);
            launcher_add_member.launch(inIntent);

            drawer_layout.closeDrawer(right_drawerLayout);
        }
    };

    /**
     * Map picker result: the JSON string in map_data goes to preCheckExistedRoomAndUploadMap,
     * which may create the room first.
     */
    ActivityResultLauncher<Intent> launcher_take_map = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK){
                        Intent intent = result.getData();
                        String map_data = intent.getStringExtra("map_data");
                        preCheckExistedRoomAndUploadMap(map_data);
                    }
                }
            });

    /**
     * Phone-contact vCard result: the file path in vcf_file is uploaded as an extra file.
     */
    ActivityResultLauncher<Intent> launcher_contact_vcf = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == RESULT_OK) {
                if (result.getData()!=null ) {
                    String vcf_file = result.getData().getStringExtra("vcf_file" );
                    File select_vcf = new File(vcf_file);
                    preCheckExistedRoomAndUploadExtraFile(select_vcf);
                }
            }
        }
    });

    /**
     * General file picker result, routed by MIME type. Images go to the image upload. Videos are
     * copied into the app's external cache, falling back to the original URI if the copy fails,
     * and uploaded without the preview step. Anything else is copied and uploaded as a file, or
     * dropped if the copy fails.
     */
    ActivityResultLauncher<Intent> launcher_file_select_QOS = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data.getData() !=null) {
                    Uri mImageUri = data.getData();
                    // Takes a persistable read grant so the URI stays readable beyond this
                    // callback; the upload may run only after a room is created.
                    getContentResolver().takePersistableUriPermission(mImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String mimeType = getContentResolver().getType(mImageUri);

                    if (mimeType.startsWith("image")) {
                        Uri[] selected_uri = new Uri[1];
                        selected_uri[0] = mImageUri;
                        preCheckExistedRoomAndUploadImage(selected_uri);
                    } else if (mimeType.startsWith("video")) {
                        File copyFile = CommUtil.copyMyExternalCacheDir(ParseChattingActivity.this, mImageUri);
                        if (copyFile!=null ) {
                            selectedVideoUri = Uri.fromFile(copyFile);
                        } else {
                            selectedVideoUri = mImageUri;
                        }
                        preCheckExistedRoomAndUploadVideo();
                    } else {
                        File copyFile = CommUtil.copyMyExternalCacheDir(ParseChattingActivity.this, mImageUri);
                        if (copyFile!=null) {
                            preCheckExistedRoomAndUploadExtraFile(copyFile);
                        }
                    }
                }
            }
        }
    });

    /**
     * Web capture result: on success the image is read from ChatUtils' temp photo path, the same
     * path the camera flow uses, and sent as a single image.
     */
    ActivityResultLauncher<Intent> launcher_web_capture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == RESULT_OK){
                String tempPhotoPath = ChatUtils.getTempPhotoPath(ParseChattingActivity.this);
                LogHelper.d(TAG, "launcher_web_capture " + tempPhotoPath);
                Uri[] selected_uri = new Uri[1];
                selected_uri[0] = Uri.fromFile(new File(tempPhotoPath));

                preCheckExistedRoomAndUploadImage(selected_uri);
            }
        }
    });

    /**
     * Recorded video: copied into the external cache when possible so the upload reads a file URI,
     * otherwise the returned URI is used. It is uploaded without the preview step.
     */
    ActivityResultLauncher<Intent> launcher_take_video = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();

                selectedVideoUri = data.getData();

                if (selectedVideoUri != null) {
                    LogHelper.d(TAG, "launcher_take_video video saved uri " + data.getData().getPath());

                    File copyFile = CommUtil.copyMyExternalCacheDir(ParseChattingActivity.this, selectedVideoUri);
                    if (copyFile!=null ) {
                        selectedVideoUri = Uri.fromFile(copyFile);
                    }

                    preCheckExistedRoomAndUploadVideo();
                }
            }
        }
    });

    /**
     * The camera was given the URI from ChatUtils.makeTempPhotoURI in click_add_camera_menu. The
     * photo is read back through getTempPhotoPath and sent as one image.
     */
    ActivityResultLauncher<Intent> launcher_take_picture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                String tempPhotoPath = ChatUtils.getTempPhotoPath(ParseChattingActivity.this);
                LogHelper.d(TAG, "launcher_take_picture Pic saved " + tempPhotoPath);

                Uri[] selected_uri = new Uri[1];
                selected_uri[0] = Uri.fromFile(new File(tempPhotoPath));
                preCheckExistedRoomAndUploadImage(selected_uri);
            }
        }
    });

    /**
     * Return from VideoSendPreViewActivity: confirming uploads the video still held in
     * selectedVideoUri.
     */
    ActivityResultLauncher<Intent> launcher_confirm_send_video = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == RESULT_OK){
                preCheckExistedRoomAndUploadVideo();
            }
        }
    });

    /**
     * Picked video. On API 29 and later it is copied into the external cache, and the pick is
     * abandoned with a toast if the copy fails. On older versions the content URI is used
     * directly. In both cases the user confirms in the preview screen before anything is sent.
     */
    ActivityResultLauncher<Intent> launcher_select_video = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == RESULT_OK){
                Intent data = result.getData();
                if (data.getData() !=null ) {
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= 29) {
                        File copyFile = CommUtil.copyMyExternalCacheDir(ParseChattingActivity.this, data.getData());
                        if (copyFile==null ) {
                            Toast.makeText(ParseChattingActivity.this, "파일을 전송 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        selectedVideoUri = Uri.fromFile(copyFile);
                    } else {
                        selectedVideoUri = data.getData();
                    }
                    goVideoSendPreViewActivity();
                }
            }
        }
    });

    /**
     * Custom gallery result: the content URIs in all_list are sent as one image batch in list
     * order.
     */
    ActivityResultLauncher<Intent> launcher_select_picture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data !=null ) {
                    ArrayList<CustomGallery> dataLists = data.getParcelableArrayListExtra("all_list");

                    Uri[] selected_uri = new Uri[dataLists.size()];
                    for (int i = 0; i < dataLists.size(); i++) {
                        selected_uri[i] = dataLists.get(i).contentUri;
                    }

                    preCheckExistedRoomAndUploadImage(selected_uri);
                }
            }
        }
    });

    /**
     * Photo document picker with multiple selection. Several picks arrive as ClipData and a single
     * pick as getData. Each URI gets a persistable read grant before the batch goes to the image
     * upload.
     */
    ActivityResultLauncher<Intent> launcher_select_picture_QOS = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();

                if (data.getClipData() != null)  {
                    int selected_cnt = data.getClipData().getItemCount();

                    Uri[] selected_uri = new Uri[selected_cnt];
                    for (int i=0;  i<selected_cnt; i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        selected_uri[i] = uri;
                    }
                    preCheckExistedRoomAndUploadImage(selected_uri);
                } else if (data.getData() != null) {
                    Uri mImageUri = data.getData();
                    getContentResolver().takePersistableUriPermission(mImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Uri[] selected_uri = new Uri[1];
                    selected_uri[0] = mImageUri;

                    preCheckExistedRoomAndUploadImage(selected_uri);
                }

            }
        }
    });

    /**
     * Handles members chosen on the invite screen. In a single room the choice starts a new
     * multiple room made of the new members plus the current partner, if the partner is still in
     * the company directory. A pending multiple room just gains local members, and an existing
     * multiple room invites them on the server, passing the current member list as well.
     */
    ActivityResultLauncher<Intent> launcher_add_member = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == RESULT_OK){
                Intent data = result.getData();
                if (data !=null ) {
                    ArrayList<String> addMembers = data.getStringArrayListExtra("result_add_member");
                    if(roomType.equalsIgnoreCase("single")) {
                        LogHelper.e(TAG, "launcher_add_member addMembers = " + addMembers.toString());
                        if ( ManageAllContactInfo.getInstance(ParseChattingActivity.this).existedUserInCompany(singleOppUserID) ) {
                            addMembers.add(singleOppUserID);
                        }
                        parseChatRoomManager.goMultipleChatRoom(addMembers, "");
                    } else {
                        if(roomKey == null && isRoomCreated) {
                            for (String ID : addMembers) {
                                LogHelper.e(TAG, "multi >> id " + ID);
                                // Pending members get 0L in the second field and the name and
                                // grade looked up in the company directory.
                                ChattingMemberInfo member = new ChattingMemberInfo(ID,
                                        0L,
                                        ManageAllContactInfo.getInstance(ParseChattingActivity.this).getUserNameByID(ID),
                                        ManageAllContactInfo.getInstance(ParseChattingActivity.this).getUserGradeByID(ID));

                                chatMembers.add(member);
                            }
                            openRightDrawerMenu();
                            setNewOppMultiChatUserName();
                        } else {
                            ArrayList<String> oldMembers = getAllMemberAarrayList();
                            chatManager.execInviteAnother(roomKey, oldMembers, addMembers);
                        }
                    }
                }
            }
        }
    });


    /**
     * Closes the screen when the room-deletion broadcast names this room; keys are compared
     * without case, and other rooms are ignored.
     */
    private BroadcastReceiver mRoomDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deletedRoomKey  = intent.getStringExtra("PARAM1");
            if(roomKey != null && roomKey.equalsIgnoreCase(deletedRoomKey)) {
                LogHelper.d(TAG, "mRoomDeleted = " + deletedRoomKey);
                finish();
            }
        }
    };

    /**
     * When the live query connection comes back, the first message batch for this room is
     * requested again; this is skipped while the room has no key.
     */
    private BroadcastReceiver mParseLiveServerConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "mParseLiveServerConnected");
            if ( chatManager !=null && roomKey != null && !roomKey.isEmpty() ) {
                chatManager.getFirstMsgFromParse(roomKey, "mParseLiveServerConnected");
            }
        }
    };

    // 붙여넣기 등으로 받은 이미지 콘텐츠를 전송하고, URI가 없는 나머지는 기본 처리로 넘긴다
    OnReceiveContentListener onReceiveContentListener = new OnReceiveContentListener() {
        // Items that carry a URI are split off and sent as one image batch. The rest, such as
        // plain text, are returned so the platform's default handling inserts them into the box.
        @Override
        public ContentInfoCompat onReceiveContent(View view, ContentInfoCompat payload) {
            Pair<ContentInfoCompat, ContentInfoCompat> split = payload.partition(item -> item.getUri() != null);
            ContentInfoCompat uriContent = split.first;
            ContentInfoCompat remaining = split.second;
            if (uriContent != null) {
                ClipData clip = uriContent.getClip();
                int itemCount = clip.getItemCount();
                Uri[] selected_uri = new Uri[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    LogHelper.d(TAG, "onReceiveContent uri = " + uri.toString());
                    selected_uri[i] = uri;
                }
                preCheckExistedRoomAndUploadImage(selected_uri);
            }
            return remaining;
        }
    };

    /**
     * Applies chat.progress_update broadcasts from uploads. It finds the message whose text equals
     * the uploaded fileName, stores percent and finish on it, and redraws the matching visible
     * rows. When a video or file has no row yet, it asks the room manager to build a placeholder
     * message for it.
     */
    private final BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing can be updated until the list has an adapter with at least one row.
            if ( messagesListView == null ) {
                LogHelper.e(TAG, "messagesListView is null");
                return;
            }
            if ( messagesListView.getAdapter() == null ) {
                LogHelper.e(TAG, "messagesListView getAdapter is null");
                return;
            }
            if ( messagesListView.getAdapter().getCount() == 0 ) {
                LogHelper.e(TAG, "messagesListView getAdapter getCount is 0");
                return;
            }

            String fileName = intent.getStringExtra("fileName");
            String uploadMsgType = intent.getStringExtra("uploadMsgType");
            String uploadRoomKey = intent.getStringExtra("roomKey");
            String clientKey = intent.getStringExtra("clientKey");
            int percent = intent.getIntExtra("percent", 0);
            // A missing finish extra counts as finished, a missing percent as 0, and a missing
            // size as 0.
            boolean finish = intent.getBooleanExtra("finish", true);
            long uploadFileSize = intent.getLongExtra("fileSize", 0);
            String originFileName = intent.getStringExtra("originFileName");


            // Broadcasts for another room are ignored; one with no roomKey extra is handled as if
            // it were for this room.
            if ( uploadRoomKey !=null && !uploadRoomKey.equalsIgnoreCase(roomKey)) {
                LogHelper.d(TAG, "Other room download... so return " + uploadRoomKey);
                return;
            }

            int index = -1;

            // The search runs from the newest row backwards and stops at the first match, so when
            // names repeat the latest message is updated.
            for ( int i = messagesListView.getAdapter().getCount() - 1; i >= 0; i-- ) {
                ChatMessagesInfo info = (ChatMessagesInfo) messagesListView.getAdapter().getItem(i);
                if ( info.getMessage() !=null && fileName.equalsIgnoreCase(info.getMessage())) {
                    info.setPercent(percent);
                    info.setProgressFinish(finish);
                    index = i;
                    break;
                }
            }

            // 비디오, 파일의 진행 알림이 화면에 UI가 만들어지기 전에 도착한 경우 미리보기 UI를 만든다.

            if ( uploadMsgType.equalsIgnoreCase("video") && index == -1) {
                String thumFullPath = ChatUtils.convertThumbVideoFullPath(fileName);
                LogHelper.e(TAG, " >>>>>>>>>>> NO UI <<<<<<<<<<< thumFullPath = " + thumFullPath);
                String thumbFileName = CommUtil.getFileNameFromURL(thumFullPath);

                byte[] fileBytes = ChatUtils.getTempThumbImageByte(ParseChattingActivity.this, roomKey, thumbFileName);
                if ( fileBytes == null || fileBytes.length == 0) {
                    LogHelper.e(TAG, "Error fileBytes");
                    return;
                }

                LogHelper.e(TAG, "mUpdateProgressReceiver send makePreUIVideo " + thumbFileName + " , fileBytes = " + fileBytes.length);
                if ( roomType.equalsIgnoreCase("single")) {
                    parseChatRoomManager.makePreUIVideo(uploadRoomKey, clientKey, fileName, singleOppUserID, fileBytes);
                } else {
                    String oppMembers = thisChatRoom.getMembersIDToStringExceptMe(myID);
                    parseChatRoomManager.makePreUIVideo(uploadRoomKey, clientKey, fileName, oppMembers, fileBytes);
                }
            } else if ( uploadMsgType.equalsIgnoreCase("file") && index == -1) {

                // File with no row yet: a placeholder is built only when both the size and the
                // name are known.
                if ( (uploadFileSize !=0) && fileName !=null ) {
                    LogHelper.e(TAG, "mUpdateProgressReceiver send makePreUIFile " + fileName + " , uploadFileSize = " + uploadFileSize );
                    if ( roomType.equalsIgnoreCase("single")) {
                        parseChatRoomManager.makePreUIFile(roomKey, clientKey, fileName, singleOppUserID, uploadFileSize, originFileName);
                    } else {
                        try {
                            String oppMembers = thisChatRoom.getMembersIDToStringExceptMe(myID);
                            parseChatRoomManager.makePreUIFile(roomKey, clientKey, fileName, oppMembers, uploadFileSize, originFileName);
                        } catch(Exception e) {

                        }
                    }
                }
            } else {
                // In every other case, each visible row whose message matches is rebound by
                // calling getView with its current child view. This redraws the row in place
                // without notifying the whole adapter.
                int start = messagesListView.getFirstVisiblePosition();
                for (int i = start, j = messagesListView.getLastVisiblePosition(); i <= j; i++) {
                    View itemView = messagesListView.getChildAt(i-start);
                    ChatMessagesInfo data = (ChatMessagesInfo) messagesListView.getAdapter().getItem(i);
                    if ( data.getMessage() !=null && fileName.equalsIgnoreCase(data.getMessage())) {
                        messagesListView.getAdapter().getView(i, itemView, messagesListView);
                    }
                }
            }
        }
    };

    /**
     * Called when ParseChatManager reports the first batch of messages loaded. It attaches the
     * list adapter, jumps to the newest message, starts listening for new messages, and sends
     * whatever was queued while a room was being created. Finally it sends content shared in
     * through the share_bundle extra; an exception there is only logged.
     */
    @Override
    public void notifyGetInitFirstMessage() {
        LogHelper.e(TAG, "notifyGetInitFirstMessage ok");
        syncProgressbar.setVisibility(View.GONE);
        chatManager.setUIAdapter(messagesListView);
        scrollDown();

        chatManager.setMessagesListen(roomKey);

        delaySendMsg();

        try {
            sendShareFileAndText();
        } catch (Exception e) {
            LogHelper.e(TAG, "error sendShareFileAndText = " + e.getMessage());
        }
    }

    /**
     * Sends content shared in from another app through the share_bundle extra: up to 20 images,
     * one video through the preview screen, one file resolved to a path, or text placed in the box
     * and sent by clicking the send button. Unknown types do nothing.
     */
    private void sendShareFileAndText() throws Exception {
        if ( getIntent().hasExtra("share_bundle") ) {
            Bundle shareBundle = getIntent().getBundleExtra("share_bundle");
            String fileType = shareBundle.getString("file_type", "unKnown");
            LogHelper.d(TAG, "sendShareFileAndText = " + fileType);

            ArrayList<Uri> fileUris = shareBundle.getParcelableArrayList("file_uris");

            if ( fileType.equals("image") ) {
                // More than 20 images are cut to the first 20 with a toast, so 25 shared images
                // send 20.
                if ( fileUris.size() > 20 ) {
                    Toast.makeText(ParseChattingActivity.this, R.string.chat_max_send_img_cnt_20, Toast.LENGTH_SHORT).show();
                    ArrayList<Uri> limitedUris = new ArrayList<>();
                    for (int i = 0; i < 20; i++) {
                        limitedUris.add(fileUris.get(i));
                    }
                    sendShareImageFile(limitedUris);
                } else {
                    sendShareImageFile(fileUris);
                }
            } else if ( fileType.equals("video") ) {
                selectedVideoUri = fileUris.get(0);
                goVideoSendPreViewActivity();
            } else if ( fileType.equals("file") ) {
                Uri fileUri = fileUris.get(0);
                String scheme = fileUri.getScheme();
                File shareFile = null;
                // A content URI is resolved to a file path through ChatUtils.getPathFromURI, and a
                // file URI uses its own path. Any other scheme leaves shareFile null, and nothing
                // is sent.
                if ( scheme.equals("content") ) {
                    String contentPath = ChatUtils.getPathFromURI(ParseChattingActivity.this, fileUri);
                    LogHelper.d(TAG, "content path = " + contentPath);
                    shareFile = new File(contentPath);
                } else if ( scheme.equals("file") ) {
                    String filePath = fileUri.getPath();
                    LogHelper.d(TAG, "file path = " + filePath);
                    shareFile = new File(filePath);
                } else {
                    LogHelper.e(TAG, "unKnown uri scheme");
                }
                sendShareNormalFile(shareFile);
            } else if ( fileType.equals("text") ) {
                String shareText = shareBundle.getString("share_text", "");
                editChatInput.setText(shareText);
                // Clicking the button reuses the normal send path, including room creation when
                // the room is new.
                chat_msg_send_btn.performClick();
            }
        }
    }

    /**
     * A null file is ignored.
     */
    private void sendShareNormalFile(File shareFile) {
        if ( shareFile != null ) {
            preCheckExistedRoomAndUploadExtraFile(shareFile);
        }
    }

    /**
     * Copies the list into an array for the image upload path.
     */
    private void sendShareImageFile(ArrayList<Uri> uriList) {
        LogHelper.d(TAG, "sendShareImageFile " + uriList.size());
        Uri[] selected_uri = new Uri[uriList.size()];
        for (int i = 0; i < uriList.size(); i++) {
            selected_uri[i] = uriList.get(i);
        }
        preCheckExistedRoomAndUploadImage(selected_uri);
    }

    /**
     * After an older page loads, the list selects the position the manager reports instead of the
     * newest message.
     */
    @Override
    public void notifyGetUpperMessage(int msgKeyPosition) {
        syncProgressbar.setVisibility(View.GONE);
        scrollDown(msgKeyPosition);
    }

    /**
     * Someone left the group: room info and members are read again, and setOppChatMultiUserName
     * refreshes the title, the count and whether input is shown.
     */
    @Override
    public void notifyMultiChatMemberExit(int remainMemberCnt) {
        LogHelper.d(TAG, "notifyMultiChatMemberExit = " + remainMemberCnt);
        thisChatRoom = parseChatRoomManager.getChatRoomInfo(roomKey);
        chatMembers = thisChatRoom.getMembers();
        setOppChatMultiUserName();

    }

    /**
     * Stores the new title and posts the header update to the UI thread, because the header is a
     * view.
     */
    @Override
    public void noitifyChangedTitle(String changedTitle) {
        this.chatTitle = changedTitle;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setOppChatMultiUserName();
            }
        });
    }

    /**
     * Places the list after a search jump, 100 ms later, up to three rows above the hit: position
     * 10 selects 7; 4, 3, 2 and 1 all select 1; 0 stays 0. Down-paging is then allowed again, and
     * any selection error is ignored.
     */
    @Override
    public void notifyGetUpDownMsg(int msgKeyPosition) {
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
                    } else if (msgKeyPosition - 1 > 0 ) {
                        messagesListView.setSelection(msgKeyPosition - 1);
                    } else {
                        messagesListView.setSelection(msgKeyPosition );
                    }
                } catch(Exception e) {}
                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * After a newer page loads, selects two rows past the row that was first visible when the
     * request started: paging that began with row 40 at the top selects row 42. Down-paging is
     * then allowed again.
     */
    @Override
    public void notifyGetDownMessage(int msgKeyPosition) {
        LogHelper.d(TAG, "notifyGetDownMessage msgKeyPosition = " + msgKeyPosition);
        syncProgressbar.setVisibility(View.GONE);

        messagesListView.clearFocus();

        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    messagesListView.setSelection(mFirstVisibleItem + 2);
                } catch(Exception e) {}
                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * Reacts to list changes from the manager. A new message scrolls the list to the end when the
     * user is at the bottom; otherwise its text appears in the banner. A single partner leaving
     * marks the room inactive so the next send creates it again. ADD_NEED_POPUP always uses the
     * banner.
     */
    @Override
    public void updateChatUIList(ChatUtils.UpdateAction action, Object Data) {
        if ( action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD ) {
            if ( Data instanceof ChatMessagesInfo ) {
                ChatMessagesInfo cmi = (ChatMessagesInfo)Data;
                if ( !lastItemView ) {
                    showReceiveChatPopup(cmi);
                } else {
                    scrollDown();
                }
            }
        } else if ( action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_ALL_CHILD ) {
            // 전체 추가 시에는 별도 처리 없음
        } else if ( action == ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT ) {
            LogHelper.e(TAG, "Single chat opp user exited...");
            isRoomAcive = "N";
        } else if ( action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP ) {
            if ( Data instanceof ChatMessagesInfo ) {
                ChatMessagesInfo cmi = (ChatMessagesInfo)Data;
                showReceiveChatPopup(cmi);
            }
        }
    }

    /**
     * Completes room creation. A single room re-reads its info under the current roomKey and
     * ignores chatRoomKey. A group adopts chatRoomKey and needs info of type "multiple" with at
     * least one member. Until those conditions hold, roomCreatedButWaitRoomInfo retries; after
     * that the first batch is requested, and notifyGetInitFirstMessage sends the queued payload.
     */
    @Override
    public void notifyCreatedNewRoom(boolean success, String chatRoomKey) {
        if (success) {
            if ( roomType.equalsIgnoreCase("single")) {
                thisChatRoom = parseChatRoomManager.getChatRoomInfo(roomKey);
                if ( thisChatRoom == null ) {
                    LogHelper.d(TAG, "not yet created single chat..  so wait = " + checkCnt);
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);
                LogHelper.e(TAG, "Single chat room create success " +roomKey );
                // From here on, sends in this single room go straight through instead of creating
                // the room again.
                isMakedMessageRoot = true;
                isRoomAcive = "Y";
                chatManager.getFirstMsgFromParse(roomKey, "notifyCreatedNewRoom single");
            } else {
                LogHelper.e(TAG, "Multi chat room create success " + chatRoomKey);
                roomKey = chatRoomKey;
                thisChatRoom = parseChatRoomManager.getChatRoomInfo(roomKey);
                if ( thisChatRoom==null ) {
                    LogHelper.d(TAG, "not yet multi chat room created. wait a room value");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                if ( !"multiple".equals(thisChatRoom.getRoom_type()) ) {
                    LogHelper.d(TAG, "multi chat room created. but not yet room multi room type");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                if (  thisChatRoom.getMemberCnt() == 0 ) {
                    LogHelper.d(TAG, "multi chat room created. but not yet member");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);

                // The new group key is reported to MessageNoticeService and handed to chatManager
                // before the first batch is requested.
                MessageNoticeService.enterRoom(ParseChattingActivity.this, roomKey);
                chatManager.setRoomKey (chatRoomKey);
                chatManager.getFirstMsgFromParse(roomKey, "notifyCreatedNewRoom multiple");
                setOppChatMultiUserName();
            }
        } else {
            Toast.makeText(ParseChattingActivity.this, R.string.chat_create_room_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no hits, a toast appears and the button that reopens results hides. Otherwise the count
     * goes into the description, a new adapter is built with the search term, and the drawer opens
     * on the results.
     */
    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchResultArrayList) {
        if ( searchResultArrayList == null || searchResultArrayList.size() == 0) {
            LogHelper.d(TAG, "notifySearchChatMsg no search result");
            Toast.makeText(ParseChattingActivity.this, R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
            searchOpenBtn.setVisibility(View.GONE);
            return;
        }

        int resultCnt = searchResultArrayList.size();
        LogHelper.d(TAG, "notifySearchChatMsg " + resultCnt);

        String desc = String.format(getString(R.string.chat_search_result_desc), resultCnt);
        searchResultDesc.setText(desc);

        searchOpenBtn.setVisibility(View.VISIBLE);

        mSearchResultArrayList =  searchResultArrayList;
        searchResultListAdapter = new ChatSearchResultListAdapter(ParseChattingActivity.this, searchTxt, mSearchResultArrayList);
        searchResultListView.setAdapter(searchResultListAdapter);

        openSearchResultSlideMenu();
    }

    /**
     * Shows the results section in place of the member list inside the same right drawer;
     * searchOpenBtn reopens it later.
     */
    private void openSearchResultSlideMenu() {
        hideChatInputWindow(searchInputEdit);

        chatMemberLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);


        drawer_layout.openDrawer(right_drawerLayout);
    }

    /**
     * Selects the last row; any exception, such as a list that is not set up yet, is ignored.
     */
    private void scrollDown() {
        try {
            messagesListView.setSelection(messagesListView.getCount() - 1);
        } catch(Exception e) {}
    }

    /**
     * Selects the given row and ignores any exception.
     */
    private void scrollDown(int position) {
        try {
            messagesListView.setSelection(position);
        } catch(Exception e) {}
    }

    // set single oppUserID
    private void getSingleOppUserID () {
        // Picks the other participant: the last member whose ID differs from myID without regard
        // to case. In the self-chat room the partner is myID itself. With no member list,
        // singleOppUserID is left unchanged.
        if ( chatMembers == null ) {
            LogHelper.e(TAG, "getSingleOppUser chatMembers is null");
            return;
        }

        for(ChattingMemberInfo info : chatMembers) {
            if ( !info.userid.equalsIgnoreCase(myID) ) {
                singleOppUserID = info.userid;
            }
        }

        if ( TextUtils.equals(roomKey, meChatKey) ) {
            singleOppUserID = myID;
        }

        LogHelper.e(TAG, "singleOppUserID = " + singleOppUserID);
    }

    /**
     * Header for a pending group built from the local list: the group label followed by
     * chatMembers.size().
     */
    private void setNewOppMultiChatUserName() {
        String grp = getString(R.string.chat_group_chat) + " " +  chatMembers.size();
        chat_back_text.setText(grp);
    }

    /**
     * Reads the launch extras: roomKey, roomType, isRoomCreated (false when absent), the
     * chatmembers parcelable list and the title. Only the boolean has a default, so the other
     * values can be null.
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        roomKey = intent.getStringExtra("roomKey");
        LogHelper.d(TAG, "roomKey = " + roomKey);

        roomType = intent.getStringExtra("roomType");
        LogHelper.d(TAG, "roomType = " + roomType);

        isRoomCreated = intent.getBooleanExtra("isRoomCreated", false);
        LogHelper.d(TAG, "isRoomCreated = " + isRoomCreated);

        chatMembers = intent.getParcelableArrayListExtra("chatmembers");

        if ( chatMembers == null ) {
            LogHelper.e(TAG, "getParcelable chatMembers is null");
        } else {
            for(ChattingMemberInfo info : chatMembers) {
                LogHelper.e(TAG, "getParcelable chatMembers  = " + info.userid);
            }
        }

        chatTitle = intent.getStringExtra("title");
        LogHelper.d(TAG, "chatTitle = " + chatTitle);
    }

    /**
     * Looks up the views and wires their listeners. It must run after setContentView and before
     * setChatTheme, which recolours these same views.
     */
    private void setContent () {
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        right_drawerLayout = (RelativeLayout) findViewById(R.id.right_drawerLayout);

        belowNotiRect = (RelativeLayout) findViewById(R.id.belowNotiRect);
        belowNotiRect.setOnClickListener(belowNotiAndToEndBtnClickListener);
        notiyText = (TextView) findViewById(R.id.notiyText);

        toEndChatMsgBtn = (RelativeLayout) findViewById(R.id.toEndChatMsgBtn);
        toEndChatMsgBtn.setOnClickListener(belowNotiAndToEndBtnClickListener);

        chat_menu_wrap = (RelativeLayout) findViewById(R.id.chat_menu_wrap);

        chatMenu = (RelativeLayout) findViewById(R.id.chatMenu);
        chatMenu.setOnClickListener(menuClickListener);

        // The member drawer cannot be swiped open; menuClickListener opens it, and drawerListener
        // unlocks it only while it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener);

        nowChatMemberList = (ListView) findViewById(R.id.nowChatMemberList);
        nowChatMemberList.setOnItemClickListener(chatMemberListClickListener);
        chatMemberLayout = (RelativeLayout) findViewById(R.id.chatMemberLayout);

        addMemberLayout = (LinearLayout) findViewById(R.id.addMemberLayout);
        addMemberLayout.setOnClickListener(addMemberLayoutClickListener);

        exit_chat_room = (ImageButton) findViewById(R.id.exit_chat_room);
        exit_chat_room.setOnClickListener(exitRoomClickListener);

        messagesListView = (ListView) findViewById(R.id.messagesListView);

        chatInputWrap = (RelativeLayout) findViewById(R.id.chatInputWrap);

        chat_plus_img = (ImageView) findViewById(R.id.chat_plus_img);

        editChatInput = (AppCompatEditText) findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(sendMsgWatcher);
        editChatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    // Focusing the message box hides the attach panel.
                    changeViewAddActionTypeWrap(false);
                }
            }
        });
        // Registers paste and drop handling for images on the message box.
        ViewCompat.setOnReceiveContentListener(editChatInput, MIME_TYPES, onReceiveContentListener);

        chat_msg_send_btn = (Button) findViewById(R.id.chat_msg_send_btn);
        chat_msg_send_btn.setOnClickListener(sendMsgBtnOnClick);

        ImageButton insert_emoticon_btn = (ImageButton) findViewById(R.id.insert_emoticon_btn);
        insert_emoticon_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeViewAddActionTypeWrap(ChatUtils.ChatFileSendType.EMOTICON, true);
            }
        });

        chat_back_text_wrap = (LinearLayout) findViewById(R.id.chat_back_text_wrap);
        chat_back_text_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the header clears the unread count first, as the back button
                // does.
                initUnreadCnt();
                finish();
            }
        });
        chat_back_text = (TextView) findViewById(R.id.chat_back_text);

        syncProgressbar = (ProgressBar) findViewById(R.id.syncProgressbar);

        plusButtonWrap = (RelativeLayout) findViewById(R.id.plusButtonWrap);
        plusButtonWrap.setOnClickListener(plusButtonWrapClickListener);
        // The attach button hides when the function menu turns off file sending in chat.
        if (FunctionMenu.isDisableSendFileInChat(ParseChattingActivity.this)) {
            plusButtonWrap.setVisibility(View.GONE);
        }

        addActionTypeWrap = (LinearLayout) findViewById(R.id.addActionTypeWrap);

        searchBtn = (RelativeLayout) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(searchMenuClickListener);
        searcInputWrap = (RelativeLayout) findViewById(R.id.searcInputWrap);
        searchExitArrowBtn = (RelativeLayout) findViewById(R.id.searchExitArrowBtn);
        searchExitArrowBtn.setOnClickListener(searchMenuClickListener);

        searchOpenBtn = (ImageButton) findViewById(R.id.searchOpenBtn);
        searchOpenBtn.setOnClickListener(searchMenuClickListener);


        searchInputEdit = (CustomEditText) findViewById(R.id.searchInputEdit);
        searchInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A search runs only on the keyboard's search action, only when the room has
                // messages, and only for a non-blank trimmed term. If the list has no adapter yet,
                // the exception is logged and false is returned.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        int msgCnt = messagesListView.getAdapter().getCount();

                        if (msgCnt == 0 ) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(ParseChattingActivity.this, R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        String searchTxtEdit = searchInputEdit.getText().toString().trim();

                        if (searchTxtEdit.length() == 0) return true;
                        searchTxt = searchTxtEdit;

                        LogHelper.d(TAG, "searchTxt = " + searchTxt);
                        hideChatInputWindow(searchInputEdit);

                        parseChatRoomManager.searchChatWord(roomKey, searchTxt);
                        return true;
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error onEditorAction " +e.getMessage());
                    }
                }
                return false;
            }
        });

        searchResultLayout = (RelativeLayout) findViewById(R.id.searchResultLayout);
        searchResultListView = (ListView) findViewById(R.id.searchResultList);
        searchResultListView.setOnItemClickListener(searchListViewClickListener);

        searchResultDesc = (TextView) findViewById(R.id.searchResultDesc);

        contactContainer = (FrameLayout) findViewById(R.id.contactContainer);

        emoti_preview_layout = (RelativeLayout) findViewById(R.id.emoti_preview_layout);
        emoti_imageView = (ImageView) findViewById(R.id.emoti_imageView);

        emoti_close_btn = (RelativeLayout) findViewById(R.id.emoti_close_btn);
        emoti_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePreviewEmoticon();
            }
        });
    }

    /**
     * Shows the progress bar and asks chatManager for the messages around the hit;
     * notifyGetUpDownMsg follows.
     */
    private void getMessageBySearchTransactionTime(long searchKey) {
        LogHelper.d(TAG, "getMessageBySearchKey " + searchKey);
        syncProgressbar.setVisibility(View.VISIBLE);
        chatManager.getMessageBySearchTransactionTime(searchKey, searchTxt);
    }

    /**
     * Toggles the attach panel. When hidden it opens the file panel, the file panel closes, and
     * the emoticon panel switches to the file panel. Any emoticon preview is cleared first.
     */
    private void onPlusButtonClick() {
        hidePreviewEmoticon();

        if (currentFileSendTypeFragment == null) {
            changeViewAddActionTypeWrap(true);
        } else {
            if (currentFileSendTypeFragment.equals(ChatUtils.ChatFileSendType.FILE.getTypeName())) {
                // 파일 전송 레이어를 표시하고 있는 경우
                changeViewAddActionTypeWrap(false);

            } else if (currentFileSendTypeFragment.equals(ChatUtils.ChatFileSendType.EMOTICON.getTypeName())) {
                // 이모티콘 레이어를 표시하고 있는 경우
                changeViewAddActionTypeWrap(true);
            } else {
                changeViewAddActionTypeWrap(false);
            }
        }
    }

    /**
     * Keeps the drawer swipe lock in step with the drawer: unlocked while open, locked closed
     * again once closed.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // 드로어가 열려 있는 동안에는 스와이프로 닫을 수 있도록 잠금 해제
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, right_drawerLayout);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };

    /**
     * The menu button opens the drawer on the member list.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openRightDrawerMenu();
        }
    };

    /**
     * One listener for three buttons, chosen by view ID: open the search bar, close it, or reopen
     * the last results.
     */
    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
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
     * Offers two contact sources. Phone contacts open ContactVCFListActivity through
     * launcher_contact_vcf once READ_CONTACTS is granted. The in-app contact picker fragment is
     * shown in contactContainer. A cancel is only logged.
     */
    private void showVCFSelectPopup () {
        LogHelper.d(TAG, "showShareSelectPopup");
        ArrayList<String> menuList = new ArrayList<String>();
        menuList.add(getString(R.string.chat_privacy_contact));
        menuList.add(getString(R.string.chat_rtc_contact));

        SingleChoiceDialog simpleDialog = new SingleChoiceDialog(ParseChattingActivity.this, getString(R.string.contact_select_list_contact), menuList, -1);
        simpleDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int selectMenuIndex) {
                LogHelper.d(TAG , "select = " + menuList.get(selectMenuIndex));

                if (selectMenuIndex == 0) {
                    CommUtil.permissionCheck(ParseChattingActivity.this, new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent inIntent = new Intent(ParseChattingActivity.this, ContactVCFListActivity.class);
                            launcher_contact_vcf.launch(inIntent);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - READ_CONTACTS");
                        }
                    }, getString(R.string.login_fail_by_permission3), android.Manifest.permission.READ_CONTACTS);

                } else if (selectMenuIndex == 1) {
                    showSelectContactFragment();
                }
            }
        });
        simpleDialog.setCancelCallback(new SingleChoiceDialog.SingleChoiceCancelInterface() {
            @Override
            public void notifyCanceled() {
                LogHelper.d(TAG, "showShareSelectPopup notifyCanceled");

            }
        });
        simpleDialog.showDlg();
    }

    /**
     * Places a ContactFragment in contactContainer and runs the transaction at once, so the
     * fragment is attached before the container becomes visible.
     */
    private void showSelectContactFragment() {
        LogHelper.d(TAG, "showSelectContactFragment");

        // 연락처 선택 화면
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ContactFragment contactFragment = ContactFragment.newInstance(4);
        transaction.replace(R.id.contactContainer, contactFragment, "contactSelect");
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();



        contactContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the container holds a ContactFragment and is visible; the container is then
     * hidden.
     */
    public void hideSelectContactFragment () {
        LogHelper.d(TAG, "hideSelectContactFragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contactContainer);
        if (fragment !=null ) {
            if (ContactFragment.class.isInstance(fragment) && contactContainer.getVisibility() == View.VISIBLE) {
                transaction.remove(fragment);
                contactContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the picker and sends the chosen contacts as one vCard file.
     */
    public void selectDoneContactList(ArrayList<ContactsInfo> contactList) {
        hideSelectContactFragment();
        createVCFFile(contactList);
    }

    /**
     * Writes one vCard 3.0 block per contact, lines ending in CRLF, into a newly named file under
     * the app root, then sends it like any other file. A failure inside one contact's fields skips
     * that contact's remaining fields but still writes END:VCARD. A failure opening or writing the
     * file is only logged, and nothing is sent.
     */
    private void createVCFFile(ArrayList<ContactsInfo> contactList) {
        File appRootPath = CommUtil.getAppRootPath(ParseChattingActivity.this);
        String file_name = ChatUtils.createVCFFileName();
        File vcfFile = new File(appRootPath, file_name);

        try {
            FileWriter fw = new FileWriter(vcfFile);

            for (ContactsInfo contact : contactList) {
                fw.write("BEGIN:VCARD\r\n");
                fw.write("VERSION:3.0\r\n");

                try {
                    // Field lines follow a fixed order: name, organisation, email, address, note,
                    // then phone numbers grouped by type.
                    writeVCF_name(fw, contact);
                    writeVCF_company(fw, contact);
                    writeVCF_email(fw, contact);
                    writeVCF_address(fw, contact);
                    writeVCF_comment(fw, contact);
                    writeVCF_number_mobile(fw, contact);
                    writeVCF_number_work(fw, contact);
                    writeVCF_number_home(fw, contact);
                    writeVCF_number_fax(fw, contact);
                    writeVCF_number_other(fw, contact);
                } catch(Exception e) {

                }

                fw.write("END:VCARD\r\n");
            }
            fw.close();

            preCheckExistedRoomAndUploadExtraFile(vcfFile);

        } catch(Exception e) {
            LogHelper.e(TAG, "error createVCFFile " + e.getMessage());
        }
    }

    /**
     * Each text-field writer skips null or empty values; the name goes out whole as the N value.
     */
    private void writeVCF_name(FileWriter fw, ContactsInfo contact)  throws Exception{
        if ( contact.username !=null && !contact.username.isEmpty()) {
            fw.write("N:" + contact.username + "\r\n");
        }
    }

    private void writeVCF_company(FileWriter fw, ContactsInfo contact)  throws Exception{
        if ( contact.company_name !=null && !contact.company_name.isEmpty()) {
            fw.write("ORG:" + contact.company_name + "\r\n");
        }
    }

    /**
     * Email is written with the PREF,INTERNET type.
     */
    private void writeVCF_email(FileWriter fw, ContactsInfo contact)  throws Exception{
        if ( contact.email !=null && !contact.email.isEmpty()) {
            fw.write("EMAIL;TYPE=PREF,INTERNET:" + contact.email + "\r\n");
        }
    }

    /**
     * The address is written as a HOME address in a single ADR value.
     */
    private void writeVCF_address(FileWriter fw, ContactsInfo contact)   throws Exception{
        if ( contact.addr !=null && !contact.addr.isEmpty()) {
            fw.write("ADR;TYPE=HOME:" + contact.addr + "\r\n");
        }
    }

    private void writeVCF_comment(FileWriter fw, ContactsInfo contact)  throws Exception{
        if ( contact.comments !=null && !contact.comments.isEmpty()) {
            fw.write("NOTE:" + contact.comments + "\r\n");
        }
    }

    /**
     * Each phone writer emits one TEL line per non-empty number in its list, tagged with its vCard
     * type: two mobile numbers give two TEL;TYPE=CELL,VOICE lines.
     */
    private void writeVCF_number_mobile(FileWriter fw, ContactsInfo contact)  throws Exception{
        for ( ContactsNumInfo info : contact.number_mobile ) {
            if (!info.nums.isEmpty()) {
                fw.write("TEL;TYPE=CELL,VOICE:" + info.nums + "\r\n");
            }
        }
    }

    private void writeVCF_number_work(FileWriter fw, ContactsInfo contact) throws Exception {
        for ( ContactsNumInfo info : contact.number_work ) {
            if (!info.nums.isEmpty()) {
                fw.write("TEL;TYPE=WORK,VOICE:" + info.nums + "\r\n");
            }
        }
    }

    private void writeVCF_number_home(FileWriter fw, ContactsInfo contact) throws Exception {
        for ( ContactsNumInfo info : contact.number_home ) {
            if (!info.nums.isEmpty()) {
                fw.write("TEL;TYPE=HOME,VOICE:" + info.nums + "\r\n");
            }
        }
    }

    /**
     * Fax numbers are tagged WORK,FAX; other numbers get VOICE only.
     */
    private void writeVCF_number_fax(FileWriter fw, ContactsInfo contact)  throws Exception{
        for ( ContactsNumInfo info : contact.number_fax ) {
            if (!info.nums.isEmpty()) {
                fw.write("TEL;TYPE=WORK,FAX:" + info.nums + "\r\n");
            }
        }
    }

    private void writeVCF_number_other(FileWriter fw, ContactsInfo contact)  throws Exception{
        for ( ContactsNumInfo info : contact.number_other ) {
            if (!info.nums.isEmpty()) {
                fw.write("TEL;TYPE=VOICE:" + info.nums + "\r\n");
            }
        }
    }

    /**
     * Shorthand for the file panel.
     */
    private void changeViewAddActionTypeWrap(boolean show) {
        changeViewAddActionTypeWrap(ChatUtils.ChatFileSendType.FILE, show);
    }

    /**
     * Shows or hides the attach panel and moves the input bar. When shown, the keyboard closes and
     * the input bar is anchored above the panel instead of the bottom edge. When hidden, the input
     * bar returns to the bottom and currentFileSendTypeFragment resets to null. The plus icon
     * becomes cancel for the file panel and add for the emoticon panel.
     */
    private void changeViewAddActionTypeWrap(ChatUtils.ChatFileSendType sendType, boolean show) {
        RelativeLayout.LayoutParams chatParams = (RelativeLayout.LayoutParams)chatInputWrap.getLayoutParams();
        if (show) {
            LogHelper.d(TAG, "plusButtonWrapClickListener show");
            if (sendType == ChatUtils.ChatFileSendType.FILE) {
                chat_plus_img.setBackgroundResource(R.drawable.ic_chat_cancel_white_24);
            } else if (sendType == ChatUtils.ChatFileSendType.EMOTICON) {
                chat_plus_img.setBackgroundResource(R.drawable.ic_chat_add_white_24);
            } else {
                chat_plus_img.setBackgroundResource(R.drawable.ic_chat_cancel_white_24);
            }
            hideChatInputWindow(editChatInput);
            addActionTypeWrap.setVisibility(View.VISIBLE);
            showFileSendTypeLayout(sendType);
            chatParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatParams.addRule(RelativeLayout.ABOVE, addActionTypeWrap.getId());
        } else {
            LogHelper.d(TAG, "plusButtonWrapClickListener hide");
            chat_plus_img.setBackgroundResource(R.drawable.ic_chat_add_white_24);
            addActionTypeWrap.setVisibility(View.GONE);

            chatParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatParams.removeRule(RelativeLayout.ABOVE);
            currentFileSendTypeFragment = null;
        }
    }

    /**
     * Replaces send_container with a new file or emoticon fragment and records its type name,
     * which onPlusButtonClick reads. Other types are logged and nothing changes; the transaction
     * runs at once.
     */
    private void showFileSendTypeLayout(ChatUtils.ChatFileSendType sendType) {
        Fragment fragment = null;

        if (sendType == ChatUtils.ChatFileSendType.FILE) {
            fragment = new ChatFileSendLayoutFragment();
            currentFileSendTypeFragment = ChatUtils.ChatFileSendType.FILE.getTypeName();
        } else if (sendType == ChatUtils.ChatFileSendType.EMOTICON) {
            fragment = new ChatEmotiSendLayoutFragment();
            currentFileSendTypeFragment = ChatUtils.ChatFileSendType.EMOTICON.getTypeName();
        } else {
            LogHelper.e(TAG, "unknown showFileSendTypeLayout sendType");
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.send_container, fragment);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Dispatches attach-menu taps by view ID. The camera entry asks for CAMERA permission first
     * and only logs if it is denied.
     */
    public void selectChatFileSendType(View view) {
        switch (view.getId()) {
            case R.id.add_photo_menu:
                click_add_photo_menu();
                break;

            case R.id.add_video_menu:
                click_add_video_menu();
                break;

            case R.id.add_camera_menu:
                CommUtil.permissionCheck(ParseChattingActivity.this, new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        click_add_camera_menu();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                    }
                }, null, android.Manifest.permission.CAMERA);
                break;

            case R.id.add_web_capture_menu:
                click_add_web_capture_menu();
                break;

            case R.id.add_file_menu:
                click_add_file_menu();
                break;

            case R.id.add_contact_vcf:
                click_add_contact_vcf();
                break;

            case R.id.add_map:
                click_add_map();
                break;
        }
    }

    private void click_add_photo_menu() {
        LogHelper.d(TAG, "click_add_photo_menu");
        openDocumentPicker_photo();
    }

    /**
     * System document picker for images with multiple selection; launcher_select_picture_QOS
     * handles the result.
     */
    private void openDocumentPicker_photo() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        launcher_select_picture_QOS.launch(intent);
    }

    private void click_add_video_menu() {
        openDocumentPicker_video();
    }

    /**
     * Single video pick; launcher_select_video handles the result.
     */
    private void openDocumentPicker_video() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        launcher_select_video.launch(intent);
    }

    /**
     * Entry 0 captures a photo into a temp URI from ChatUtils, and a toast replaces the launch if
     * no camera app can handle it. Entry 1 records video at low quality (EXTRA_VIDEO_QUALITY 0),
     * limited to 1800 seconds and ChatUtils.TAKE_VIDEO_MAX_SIZE bytes.
     */
    private void click_add_camera_menu() {
        new ChatCameraSelectDialog(ParseChattingActivity.this, new ChatCameraSelectDialog.ChatCameraSelectInterface() {
            @Override
            public void selectMenu(int menu) {
                LogHelper.d(TAG, "ChatCameraSelectDialog " + menu);
                if ( menu == 0 ) {
                    Uri tempPhotoURI = ChatUtils.makeTempPhotoURI(ParseChattingActivity.this);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoURI);
                    // From API 24 the capture intent also carries a read grant.
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    try {
                        launcher_take_picture.launch(intent);
                    } catch (Exception e) {
                        Toast.makeText(ParseChattingActivity.this, R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
                    }
                } else if ( menu == 1 ) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1800);
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, ChatUtils.TAKE_VIDEO_MAX_SIZE);
                    launcher_take_video.launch(intent);

                }
            }
        }).show();
    }

    /**
     * launcher_web_capture reads the captured image back from the temp photo path.
     */
    private void click_add_web_capture_menu() {
        Intent intent = new Intent(ParseChattingActivity.this, WebViewCaptureActivity.class);
        launcher_web_capture.launch(intent);
    }

    private void click_add_file_menu() {
        LogHelper.d(TAG, "click_add_file_menu");
        openDocumentPicker_file();
    }

    /**
     * Any file type; launcher_file_select_QOS routes the result by MIME type.
     */
    private void openDocumentPicker_file() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        launcher_file_select_QOS.launch(intent);
    }

    private void click_add_contact_vcf() {
        showVCFSelectPopup();
    }

    /**
     * Maps need Google Play services; without them a toast is shown and the map screen does not
     * open.
     */
    private void click_add_map() {
        if (!CommUtil.checkPlayServices(ParseChattingActivity.this) ) {
            LogHelper.e(TAG, "do not support GCM Service");
            Toast.makeText(ParseChattingActivity.this, R.string.chat_need_google_play_service, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent inIntent = new Intent(ParseChattingActivity.this, ChatAddMapActivity.class);
        launcher_take_map.launch(inIntent);
    }

    /**
     * Maps the tapped emoticon view to its file name and drawable. Each case pairs an enum entry
     * with the drawable of the same number, so a new emoticon needs a view ID, an enum entry and a
     * drawable added together.
     */
    public void selectChatEmotiSendType(View view) {
        String selectedEmotiFileName = null;
        int resId_emoticon = 0;

        switch (view.getId()) {
            case R.id.emoti_skyrtc_simple01:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE01.getEmotiFileName();
                resId_emoticon = R.drawable.simple01;
                break;

            case R.id.emoti_skyrtc_simple02:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE02.getEmotiFileName();
                resId_emoticon = R.drawable.simple02;
                break;

            case R.id.emoti_skyrtc_simple03:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE03.getEmotiFileName();
                resId_emoticon = R.drawable.simple03;
                break;

            case R.id.emoti_skyrtc_simple04:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE04.getEmotiFileName();
                resId_emoticon = R.drawable.simple04;
                break;

            case R.id.emoti_skyrtc_simple05:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE05.getEmotiFileName();
                resId_emoticon = R.drawable.simple05;
                break;

            case R.id.emoti_skyrtc_simple06:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE06.getEmotiFileName();
                resId_emoticon = R.drawable.simple06;
                break;

            case R.id.emoti_skyrtc_simple07:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE07.getEmotiFileName();
                resId_emoticon = R.drawable.simple07;
                break;

            case R.id.emoti_skyrtc_simple08:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE08.getEmotiFileName();
                resId_emoticon = R.drawable.simple08;
                break;

            case R.id.emoti_skyrtc_simple09:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE09.getEmotiFileName();
                resId_emoticon = R.drawable.simple09;
                break;

            case R.id.emoti_skyrtc_simple10:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE10.getEmotiFileName();
                resId_emoticon = R.drawable.simple10;
                break;

            case R.id.emoti_skyrtc_simple11:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE11.getEmotiFileName();
                resId_emoticon = R.drawable.simple11;
                break;

            case R.id.emoti_skyrtc_simple12:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE12.getEmotiFileName();
                resId_emoticon = R.drawable.simple12;
                break;

            case R.id.emoti_skyrtc_simple13:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE13.getEmotiFileName();
                resId_emoticon = R.drawable.simple13;
                break;

            case R.id.emoti_skyrtc_simple14:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE14.getEmotiFileName();
                resId_emoticon = R.drawable.simple14;
                break;

            case R.id.emoti_skyrtc_simple15:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE15.getEmotiFileName();
                resId_emoticon = R.drawable.simple15;
                break;

            case R.id.emoti_skyrtc_simple16:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE16.getEmotiFileName();
                resId_emoticon = R.drawable.simple16;
                break;

            case R.id.emoti_skyrtc_simple17:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE17.getEmotiFileName();
                resId_emoticon = R.drawable.simple17;
                break;

            case R.id.emoti_skyrtc_simple18:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE18.getEmotiFileName();
                resId_emoticon = R.drawable.simple18;
                break;

            case R.id.emoti_skyrtc_simple19:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE19.getEmotiFileName();
                resId_emoticon = R.drawable.simple19;
                break;

            case R.id.emoti_skyrtc_simple20:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_SIMPLE20.getEmotiFileName();
                resId_emoticon = R.drawable.simple20;
                break;

            case R.id.emoti_skyrtc_gulemi01:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI01.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi01;
                break;

            case R.id.emoti_skyrtc_gulemi02:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI02.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi02;
                break;

            case R.id.emoti_skyrtc_gulemi03:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI03.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi03;
                break;

            case R.id.emoti_skyrtc_gulemi04:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI04.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi04;
                break;

            case R.id.emoti_skyrtc_gulemi05:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI05.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi05;
                break;

            case R.id.emoti_skyrtc_gulemi06:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI06.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi06;
                break;

            case R.id.emoti_skyrtc_gulemi07:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI07.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi07;
                break;

            case R.id.emoti_skyrtc_gulemi08:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI08.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi08;
                break;

            case R.id.emoti_skyrtc_gulemi09:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI09.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi09;
                break;

            case R.id.emoti_skyrtc_gulemi10:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI10.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi10;
                break;

            case R.id.emoti_skyrtc_gulemi11:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI11.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi11;
                break;

            case R.id.emoti_skyrtc_gulemi12:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI12.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi12;
                break;

            case R.id.emoti_skyrtc_gulemi13:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI13.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi13;
                break;

            case R.id.emoti_skyrtc_gulemi14:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI14.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi14;
                break;

            case R.id.emoti_skyrtc_gulemi15:
                selectedEmotiFileName = ChatUtils.ChatEmotiSendType.EMOTI_SKYRTC_GULEMI15.getEmotiFileName();
                resId_emoticon = R.drawable.gulemi15;
                break;
        }

        // Views outside the table leave the name null, and nothing is previewed.
        if (selectedEmotiFileName == null) return;
        LogHelper.d(TAG, "selectChatEmotiSendType emotiFileName : " + selectedEmotiFileName);
        showPreviewEmoticon(selectedEmotiFileName, resId_emoticon);
    }

    /**
     * Stores the choice, shows the preview, and re-evaluates the send button so it can be enabled
     * while the text box is empty.
     */
    private void showPreviewEmoticon(String selectedEmotiFileName, int resource_emoti_id) {
        this.selected_emoti_fileName = selectedEmotiFileName;
        this.resId_emoticon = resource_emoti_id;

        emoti_preview_layout.setVisibility(View.VISIBLE);
        updateSendBtnEnable();

        String ext = ChatUtils.Extension(selectedEmotiFileName);

        // GIFs play once at up to DISPLAY_MAX_RESOLUTION, with no disk or memory caching; other
        // images load with the same size limit.
        if (ext != null && ext.equalsIgnoreCase("gif")) {
            Glide.with(this)
                    .asGif()
                    .load(resource_emoti_id)
                    .override(ChatUtils.DISPLAY_MAX_RESOLUTION, ChatUtils.DISPLAY_MAX_RESOLUTION)
                    .fitCenter()
                    .error(R.drawable.no_img)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                            resource.setLoopCount(1);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(emoti_imageView);
        } else {
            Glide.with(this)
                    .load(resource_emoti_id)
                    .override(ChatUtils.DISPLAY_MAX_RESOLUTION, ChatUtils.DISPLAY_MAX_RESOLUTION)
                    .fitCenter()
                    .error(R.drawable.no_img)
                    .into(emoti_imageView);
        }
    }

    /**
     * Clearing the file name matters as much as hiding the layout, since both are checked before
     * an emoticon is sent.
     */
    private void hidePreviewEmoticon() {
        emoti_preview_layout.setVisibility(View.GONE);
        selected_emoti_fileName = null;
        updateSendBtnEnable();
    }

    /**
     * Member IDs come from server room info when it exists, otherwise from the local chatMembers
     * list; the result is null when neither exists.
     */
    private ArrayList<String> getAllMemberAarrayList() {
        ArrayList<String> allMembers = null;

        if ( thisChatRoom !=null ) {
            allMembers = thisChatRoom.getMembersIDToArrayList();
        } else {
            if ( chatMembers == null ) {
                return null;
            }

            allMembers = new ArrayList<String>();
            for ( ChattingMemberInfo info : chatMembers) {
                allMembers.add(info.userid);
            }
        }

        return allMembers;
    }

    /**
     * Passes the chosen URI to the preview screen. Confirming there comes back through
     * launcher_confirm_send_video, which uploads from selectedVideoUri.
     */
    private void goVideoSendPreViewActivity() {
        String choseFile = selectedVideoUri.getPath();

        LogHelper.d(TAG, "goVideoSendPreViewActivity selected video " + choseFile);

        Intent intent = new Intent(this, VideoSendPreViewActivity.class);
        intent.putExtra("selectedVideoUri", selectedVideoUri);
        launcher_confirm_send_video.launch(intent);
    }

    /**
     * Closes the attach panel and stores the map JSON. A single room that is new or inactive, or a
     * pending multiple room, is created first with firstSendMap raised, and delaySendMsg sends
     * later; otherwise the map is uploaded now.
     */
    private void preCheckExistedRoomAndUploadMap(String jsonString) {
        changeViewAddActionTypeWrap(false);
        this.tempMapJsonString = jsonString;
        if ( roomType.equalsIgnoreCase("single")) {
            // Java binds && before ||, so this reads (new and not yet on the server) or inactive:
            // a reopened room whose partner left is created again too.
            if (isRoomCreated && !isMakedMessageRoot || isRoomAcive.equalsIgnoreCase("N")) {
                firstSendMap = true;
                createSingleChatRoom();
                return;
            }
        } else {
            if ( roomKey == null && isRoomCreated ) {
                firstSendMap = true;
                createMultipleChatRoom();
                return;
            }
        }
        startUploadMap();
    }

    /**
     * Same decision as the map path, with the URI array stored in tempPath_uri for
     * startUploadImage.
     */
    private void preCheckExistedRoomAndUploadImage(Uri[] selected_uri) {
        changeViewAddActionTypeWrap(false);
        this.tempPath_uri = selected_uri;

        if ( roomType.equalsIgnoreCase("single")) {
            if (isRoomCreated && !isMakedMessageRoot || isRoomAcive.equalsIgnoreCase("N")) {
                firstSendImage = true;
                createSingleChatRoom();
                return;
            }
        } else {
            if ( roomKey == null && isRoomCreated ) {
                firstSendImage = true;
                createMultipleChatRoom();
                return;
            }
        }
        startUploadImage();
    }

    /**
     * Same decision for the video already held in selectedVideoUri.
     */
    private void preCheckExistedRoomAndUploadVideo() {
        changeViewAddActionTypeWrap(false);
        if ( roomType.equalsIgnoreCase("single")) {
            if (isRoomCreated && !isMakedMessageRoot || isRoomAcive.equalsIgnoreCase("N")) {
                firstSendVideo = true;
                createSingleChatRoom();
                return;
            }
        } else {
            if ( roomKey == null && isRoomCreated ) {
                firstSendVideo = true;
                createMultipleChatRoom();
                return;
            }
        }
        startUploadVideo();
    }

    /**
     * Same decision for a file, kept in selectedUploadExtraFile.
     */
    private void preCheckExistedRoomAndUploadExtraFile(File selectedFile) {
        this.selectedUploadExtraFile = selectedFile;
        changeViewAddActionTypeWrap(false);
        if ( roomType.equalsIgnoreCase("single")) {
            if (isRoomCreated && !isMakedMessageRoot || isRoomAcive.equalsIgnoreCase("N")) {
                firstSendExtraFile = true;
                createSingleChatRoom();
                return;
            }
        } else {
            if ( roomKey == null && isRoomCreated ) {
                firstSendExtraFile = true;
                createMultipleChatRoom();
                return;
            }
        }
        startUploadExtraFile();
    }

    /**
     * Starts the video upload task on the thread pool with the room key, the type, and the partner
     * for single rooms.
     */
    private void startUploadVideo() {
        if ( selectedVideoUri == null ) {
            LogHelper.e(TAG, "startUploadVideo selectedVideoUri is null");
            return;
        }

        AsyncUploadVideo asyncVideo = new AsyncUploadVideo(this, selectedVideoUri);
        asyncVideo.setCallFrom(ChatUtils.ChatMakeCallFromType.PARSE);
        asyncVideo.setUICallback(asyncVideoProcessCallback);
        asyncVideo.setRoomKey(roomKey);
        asyncVideo.setRoomType(roomType);
        if ( roomType.equalsIgnoreCase("single")) {
            asyncVideo.setSingleUser(singleOppUserID);
        }

        asyncVideo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Clearing the URI means a repeated call without a new pick only logs.
        selectedVideoUri = null;
    }

    /**
     * Starts the file upload task on the thread pool; its callback builds the placeholder file
     * message.
     */
    private void startUploadExtraFile() {
        AsyncUploadExtraFile asyncVFile = new AsyncUploadExtraFile(this, selectedUploadExtraFile);
        asyncVFile.setCallFrom(ChatUtils.ChatMakeCallFromType.PARSE);
        asyncVFile.setUICallback(asyncExtraFileProcessCallback);
        asyncVFile.setRoomKey(roomKey);
        asyncVFile.setRoomType(roomType);
        if ( roomType.equalsIgnoreCase("single")) {
            asyncVFile.setSingleUser(singleOppUserID);
        }

        asyncVFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads map_url from the stored JSON and sends a map message with a new client key, passing
     * the full JSON as the last argument. The single and multiple calls take their arguments in
     * different orders. A missing map_url throws inside the try and is only logged.
     */
    private void startUploadMap() {
        if ( tempMapJsonString == null || tempMapJsonString.isEmpty()) {
            LogHelper.e(TAG, "startUploadMap tempMapJsonString is null");
            return;
        }

        LogHelper.d(TAG, "tempMapJsonString " + tempMapJsonString);

        try {
            JSONObject js = new JSONObject(tempMapJsonString);

            String map_url = js.getString("map_url");
            String clientMsgKey = parseChatRoomManager.makeClientMsgKey();

            if(roomType.equalsIgnoreCase("single") && singleOppUserID !=null && map_url !=null ) {
                LogHelper.e(TAG, "send Single sendMapMessage ... " + map_url);
                parseChatRoomManager.execSendChatSingleExtraFile(clientMsgKey, map_url, singleOppUserID, "map", "0", tempMapJsonString);
            } else if (roomType.equalsIgnoreCase("multiple") && map_url !=null ) {
                LogHelper.e(TAG, "send Multiple sendMapMessage ... " + map_url);
                parseChatRoomManager.execSendChatMultipleExtraFile(roomKey, map_url, "map", clientMsgKey, "0", tempMapJsonString);
            } else {
                LogHelper.e(TAG, "Error startUploadMap");
            }
        } catch(Exception e) {
            LogHelper.e(TAG, "error startUploadMap " + e.getMessage());
        }
    }

    /**
     * Builds the thumbnail-and-upload task for the stored URIs and keeps it in syncImage so the
     * lifecycle methods can swap its callback. It runs with execute(), unlike the video and file
     * tasks, which use the thread pool executor.
     */
    private void startUploadImage() {
        syncImage = new AsyncMakeThumbAndUploadImage(this, tempPath_uri);
        if ( roomType.equalsIgnoreCase("single")) {
            syncImage.setSingleType(singleOppUserID);
        }

        syncImage.setCallFrom(ChatUtils.ChatMakeCallFromType.PARSE);
        syncImage.setRoomKey(roomKey);
        syncImage.setRoomType(roomType);
        syncImage.setUICallback(imageProcessCallback);
        syncImage.execute();
    }

    /**
     * Closes the soft keyboard for the given box and clears its focus.
     */
    private void hideChatInputWindow(EditText editView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
        editView.clearFocus();
    }

    /**
     * Shows the member section of the drawer with a freshly built list. The bottom menu is
     * invisible while the room has no key, and the add-member entry hides in the self-chat room.
     */
    private void openRightDrawerMenu() {
        hideChatInputWindow(editChatInput);
        searchResultLayout.setVisibility(View.GONE);
        chatMemberLayout.setVisibility(View.VISIBLE);
        reSortChatMenuListAndShow();

        drawer_layout.openDrawer(right_drawerLayout);

        if ( roomKey == null ) {
            findViewById(R.id.bottomMenu).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.bottomMenu).setVisibility(View.VISIBLE);
        }

        if ( TextUtils.equals(roomKey, meChatKey) ) {
            addMemberLayout.setVisibility(View.GONE);
        }
    }

    private void showKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Swaps the header for the search bar and hides the input bar. While searching, the
     * new-message banner and the jump button are anchored to the bottom edge; afterwards they go
     * back above the input bar. Closing also clears the search mode in chatManager. Both
     * directions empty the search box and drop old results.
     */
    private void showSearchInputLayout(boolean showSearchLayout) {
        RelativeLayout.LayoutParams belowParams = (RelativeLayout.LayoutParams)belowNotiRect.getLayoutParams();
        RelativeLayout.LayoutParams toendParams = (RelativeLayout.LayoutParams)toEndChatMsgBtn.getLayoutParams();

        if ( showSearchLayout ) {
            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            chatInputWrap.setVisibility(View.GONE);

            belowParams.removeRule(RelativeLayout.ABOVE);
            belowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            toendParams.removeRule(RelativeLayout.ABOVE);
            toendParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);

        } else {
            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            chatInputWrap.setVisibility(View.VISIBLE);
            searchOpenBtn.setVisibility(View.GONE);

            belowParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            belowParams.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);

            toendParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toendParams.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);

            chatManager.clearSearchMode();
        }

        belowNotiRect.setLayoutParams(belowParams);
        toEndChatMsgBtn.setLayoutParams(toendParams);

        searchInputEdit.setText("");
        mSearchResultArrayList = null;
    }

    /**
     * Returns true when the text has no tokens after splitting on spaces and newlines: " \n "
     * gives 0 tokens and returns true, while a lone tab is one token and returns false.
     */
    private boolean isAllEmptyToken(String searchExp1) {
        StringTokenizer str = new StringTokenizer(searchExp1, " \n");
        int cnt = 0;
        while (str.hasMoreElements()) {
            String next = (String) str.nextElement();
            cnt++;
        }
        return cnt == 0;
    }

    /**
     * Starts from visible and enabled, hides the button for empty text or text made only of spaces
     * and newlines, then enables it again whenever an emoticon preview is active.
     */
    private void updateSendBtnEnable() {
        String editTxt = editChatInput.getText().toString();
        chat_msg_send_btn.setVisibility(View.VISIBLE);
        chat_msg_send_btn.setEnabled(true);

        if (editTxt.length() == 0) {
            chat_msg_send_btn.setEnabled(false);
            chat_msg_send_btn.setVisibility(View.INVISIBLE);
        } else if ( isAllEmptyToken(editTxt) ) {
            chat_msg_send_btn.setEnabled(false);
            chat_msg_send_btn.setVisibility(View.INVISIBLE);
        }

        if (emoti_preview_layout.getVisibility() == View.VISIBLE && selected_emoti_fileName != null) {
            chat_msg_send_btn.setEnabled(true);
            chat_msg_send_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the stored chat theme: the status bar and backgrounds take its bgColor, and icons
     * and search text take its timeColor. THEME_1 turns on light-status-bar mode (dark icons);
     * other themes clear only that bit from the current flags. ChatThemeColor.valueOf throws if
     * the stored name matches no entry.
     */
    private void setChatTheme() {
        ChatThemeColor chatTheme = ChatThemeColor.valueOf(SharedPreferenceManager.getChatTheme(ParseChattingActivity.this));

        getWindow().setStatusBarColor(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.bgColor));

        if (chatTheme == ChatThemeColor.THEME_1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            View decor = getWindow().getDecorView();
            int bitMask = decor.getSystemUiVisibility();
            bitMask &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(bitMask);
        }

        messagesListView.setBackgroundResource(chatTheme.bgColor);
        chat_menu_wrap.setBackgroundResource(chatTheme.bgColor);
        chat_back_text.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));
        ((ImageView)findViewById(R.id.chat_back_text_icn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));
        ((ImageView)findViewById(R.id.searchIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));
        ((ImageView)findViewById(R.id.chatMenuIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));

        searcInputWrap.setBackgroundResource(chatTheme.bgColor);

        final CustomEditText search_edittext = (CustomEditText)findViewById(R.id.searchInputEdit);
        search_edittext.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));
        search_edittext.setHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));
        search_edittext.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));

        ((ImageView)findViewById(R.id.searchExitArrowIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ParseChattingActivity.this, chatTheme.timeColor)));
    }

    /**
     * Self-chat shows the user's own name with the "me" label. Otherwise the header shows the
     * single partner's name from room info, or the no-member text when that name is empty.
     */
    private void setOppChatUserName() {
        if (TextUtils.equals(roomKey, meChatKey)) {
            String name = chatManager.getUserNameByID(singleOppUserID) + " (" + getString(R.string.chat_me) + ")";
            chat_back_text.setText(name);
            return;
        }

        String oppUserNameRoomTypeSingle = thisChatRoom.getOppUserNameRoomTypeSingle(myID);
        if (oppUserNameRoomTypeSingle.isEmpty() ) {
            oppUserNameRoomTypeSingle = getString(R.string.chat_no_chat_member);
        }

        chat_back_text.setText(oppUserNameRoomTypeSingle);
    }
    /**
     * Placeholder titles ("unknown", "no title" or empty) show the group label and the member
     * count. Longer titles are cut: a 20-character title shows its first 14 characters and "..."
     * before the count, while a 15-character title is kept whole. Exceptions, such as a null
     * thisChatRoom, are logged.
     */
    private void setOppChatMultiUserName() {
        try {
            String chatRoomTitle = thisChatRoom.getChatRoomTitle();
            if (chatRoomTitle.equals("unknown") || chatRoomTitle.isEmpty() || chatRoomTitle.equals("no title")) {
                String grp = getString(R.string.chat_group_chat) + " " +  thisChatRoom.getMemberCnt();
                chat_back_text.setText(grp);
            } else {
                if ( chatRoomTitle.length() > 15) {
                    chatRoomTitle = chatRoomTitle.substring(0, 14) + "...";
                }

                chatRoomTitle = chatRoomTitle + " " +  thisChatRoom.getMemberCnt();
                chat_back_text.setText(chatRoomTitle);
            }


            // The input bar hides when one member or fewer remain, so nobody can send into an
            // empty group.
            if ( thisChatRoom.getMemberCnt() <= 1) {
                chatInputWrap.setVisibility(View.GONE);
            } else {
                chatInputWrap.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
            LogHelper.e(TAG, "error setOppChatMultiUserName " + e.getMessage());
        }
    }

    /**
     * Puts the incoming message text in the banner and shows the banner if it was hidden; a banner
     * that is INVISIBLE is left untouched.
     */
    private void showReceiveChatPopup(ChatMessagesInfo chatMessage) {
        if ( belowNotiRect.getVisibility() == View.GONE ) {
            notiyText.setText(chatMessage.getMessage());
            belowNotiRect.setVisibility(View.VISIBLE);
        } else if ( belowNotiRect.getVisibility() == View.VISIBLE ) {
            notiyText.setText(chatMessage.getMessage());
        }
    }

    /**
     * The unread count is cleared only for a room that has a key.
     */
    private void initUnreadCnt() {
        if (!(roomKey == null || roomKey.isEmpty()) ) {
            chatManager.initUnreadCnt(roomKey);
        }
    }

    /**
     * Sends what was waiting when the room was created, one kind per call, checked in the order
     * image, video, file, map, emoticon.
     */
    private void delaySendMsg() {
        if ( firstSendImage ) {
            firstSendImage = false;
            startUploadImage();
        } else if ( firstSendVideo ) {
            firstSendVideo = false;
            startUploadVideo();
        } else if ( firstSendExtraFile ) {
            firstSendExtraFile = false;
            startUploadExtraFile();
        } else if ( firstSendMap ) {
            firstSendMap = false;
            startUploadMap();
        } else if ( firstSendEmoticon ) {
            firstSendEmoticon = false;
            sendEmoticonMessage();
        } else {
            // With nothing queued, any typed text is sent and the box cleared, which is how text
            // typed before a single room existed goes out. With an empty box, the room's saved
            // draft is restored from DBManager.
            final String temp = editChatInput.getText().toString();

            if ( temp.length() > 0 ) {
                if ( roomType.equals("single")) {
                    chatManager.sendChatSingleMessage(roomKey, temp, "text", singleOppUserID);
                } else {
                    chatManager.sendChatMultipleMessage(roomKey, temp);
                }

                editChatInput.setText("");
            } else {
                String tempSave = DBManager.getInstance(this).getTempMessage(roomKey);
                if ( tempSave !=null && tempSave.length() > 0 ) {
                    editChatInput.setText(tempSave);
                }
            }
        }
    }

    /**
     * Rebuilds the drawer list. A single room lists the user, then the partner unless this is
     * self-chat or no partner is known. A multiple room lists the other members sorted by
     * ChatMenuMemberInfo's natural order, then inserts the user at index 0, and shows the remove
     * option only for a pending room. The adapter must already exist; onCreate creates it before
     * initCreateRoom can reach here.
     */
    private void reSortChatMenuListAndShow() {
        LogHelper.e(TAG, "reSortChatMenuListAndShow");
        chatMenuMemberInfoArrayList = new ArrayList<>();
        if(roomType.equalsIgnoreCase("single")) {
            ChatMenuMemberInfo mine = new ChatMenuMemberInfo(myID, chatManager.getUserNameByID(myID), chatManager.getUserGradeByID(myID));
            chatMenuMemberInfoArrayList.add(mine);

            if ( !TextUtils.equals(roomKey, meChatKey) && !singleOppUserID.isEmpty() ) {
                ChatMenuMemberInfo opp = new ChatMenuMemberInfo(singleOppUserID, chatManager.getUserNameByID(singleOppUserID), chatManager.getUserGradeByID(singleOppUserID));
                chatMenuMemberInfoArrayList.add(opp);
            }
        } else {
            for ( ChattingMemberInfo info : chatMembers) {
                if ( myID.equalsIgnoreCase(info.userid) ) {
                    continue;
                }

                ChatMenuMemberInfo source = new ChatMenuMemberInfo(info.userid, info.username, info.grade);
                chatMenuMemberInfoArrayList.add(source);
            }

            LogHelper.e(TAG, "reSortChatMenuListAndShow");
            Collections.sort(chatMenuMemberInfoArrayList);

            ChatMenuMemberInfo mine = new ChatMenuMemberInfo(myID, chatManager.getUserNameByID(myID), chatManager.getUserGradeByID(myID));
            chatMenuMemberInfoArrayList.add(0, mine);

            if ( roomKey == null && isRoomCreated ) {
                menuMemberListAdapter.setShowDeleteMemberMenu(true);
            } else {
                menuMemberListAdapter.setShowDeleteMemberMenu(false);
            }
        }
        menuMemberListAdapter.setData(chatMenuMemberInfoArrayList);
        nowChatMemberList.invalidateViews();
        nowChatMemberList.setSelection(0);
    }

    /**
     * Sends the chosen emoticon as an image message whose URL is EMOTICON_URL plus the file name,
     * with size "0", then closes the preview. The single and multiple calls place the client key
     * differently. Nothing happens unless a preview is active.
     */
    private void sendEmoticonMessage() {
        if (emoti_preview_layout.getVisibility() == View.VISIBLE && selected_emoti_fileName != null) {
            String clientMsgKey = ParseUserManager.getInstance().getParseChatRoomManager().makeClientMsgKey();

            String url = ServerAddress.EMOTICON_URL + selected_emoti_fileName;
            if (roomType.equalsIgnoreCase("single")) {
                ParseUserManager.getInstance().getParseChatRoomManager().execSendChatSingleExtraFile(clientMsgKey, url, singleOppUserID, "image", "emoticon", Long.toString(0), selected_emoti_fileName);
            } else {
                ParseUserManager.getInstance().getParseChatRoomManager().execSendChatMultipleExtraFile(roomKey, url, "image", "emoticon", clientMsgKey, Long.toString(0), selected_emoti_fileName);
            }

            hidePreviewEmoticon();
        }
    }

    /**
     * Counts wait retries; only the log line in notifyCreatedNewRoom reads it.
     */
    private int checkCnt = 0;
    /**
     * Polls for room info after a create: it shows the progress bar and calls
     * notifyCreatedNewRoom(true, key) again 200 ms later, repeating until that method finds usable
     * info.
     */
    private  void roomCreatedButWaitRoomInfo(String roomKey) {
        LogHelper.d(TAG, "roomCreatedButWaitRoomInfo roomKey = " + roomKey);
        syncProgressbar.setVisibility(View.VISIBLE);
        chat_msg_send_btn.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyCreatedNewRoom(true, roomKey);
                checkCnt++;
            }
        }, 200);
    }

    /**
     * Send button. A single room that is new or inactive is created first, with a chosen emoticon
     * flagged for later and typed text left in the box for delaySendMsg. A group needs more than
     * one member, and a pending group is created the same way. With no key at all, a toast is
     * shown. Otherwise an emoticon preview wins and returns early, leaving typed text in the box;
     * non-empty text is sent, the list scrolls down and the box is cleared.
     */
    View.OnClickListener sendMsgBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String editMsg = editChatInput.getText().toString();

            if ( roomType.equalsIgnoreCase("single") ) {
                if ((isRoomCreated && !isMakedMessageRoot) || isRoomAcive.equalsIgnoreCase("N")) {
                    if (emoti_preview_layout.getVisibility() == View.VISIBLE && selected_emoti_fileName != null) {
                        firstSendEmoticon = true;
                    }

                    createSingleChatRoom();
                    return;
                }
            } else {
                if (chatMembers.size() <= 1) {
                    Toast.makeText(ParseChattingActivity.this, R.string.chat_no_chat_member, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if ( roomKey == null ) {
                if( roomType.equalsIgnoreCase("multiple") && isRoomCreated ) {
                    if (emoti_preview_layout.getVisibility() == View.VISIBLE && selected_emoti_fileName != null) {
                        firstSendEmoticon = true;
                    }

                    createMultipleChatRoom();
                    return;
                } else {
                    Toast.makeText(ParseChattingActivity.this, "No RoomKey", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (emoti_preview_layout.getVisibility() == View.VISIBLE && selected_emoti_fileName != null) {
                sendEmoticonMessage();
                return;
            }

            LogHelper.e(TAG, "send msg = " + editMsg);

            if ( !editMsg.isEmpty() ) {
                if ( roomType.equalsIgnoreCase("single")) {
                    chatManager.sendChatSingleMessage(roomKey, editMsg, "text", singleOppUserID);
                } else {
                    chatManager.sendChatMultipleMessage(roomKey, editMsg);
                }
            }

            scrollDown();
            editChatInput.setText("");
        }
    };

    /**
     * Asks the manager to create the single room under the existing roomKey with the partner and
     * the title; notifyCreatedNewRoom follows.
     */
    private void createSingleChatRoom() {
        if(roomType.equalsIgnoreCase("single")) {
            chatManager.execCreateChatSingleRoom(roomKey, singleOppUserID, chatTitle);
        }
    }

    /**
     * Creates a group only while it has no key and more than one member; the new key arrives in
     * notifyCreatedNewRoom.
     */
    private void createMultipleChatRoom() {
        if(roomKey == null && roomType.equalsIgnoreCase("multiple")) {
            if ( chatManager!=null && chatMembers!=null && chatMembers.size() > 1 ) {
                chatManager.execCreateMultipleChatRoom(chatMembers, chatTitle);
            }
        }
    }

    /**
     * Tracks whether the user sits at the newest message, toggles the banner and the jump button,
     * and pages. Reaching row 0 asks for older messages, and reaching the last row asks for newer
     * ones unless a request is already pending.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // At the bottom means the last row is visible and nothing newer is left to load: first
            // row 40 with 10 visible of 50 is the bottom only if isNoMoreDownMsg is true.
            lastItemView = ((firstVisibleItem + visibleItemCount) == totalItemCount);
            lastItemView = lastItemView && chatManager.isNoMoreDownMsg();

            if (lastItemView) {
                if ( belowNotiRect.getVisibility() == View.VISIBLE) {
                    belowNotiRect.setVisibility(View.GONE);
                }

                if ( toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.GONE);
                }
            } else {
                // Away from the bottom, the jump button shows only while the banner is hidden, so
                // the two never appear together.
                if ( belowNotiRect.getVisibility() != View.VISIBLE) {
                    if ( toEndChatMsgBtn.getVisibility() != View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.GONE);
                    }
                }
            }

            // The manager returns whether it actually started a request; only then does the
            // progress bar show.
            if (firstVisibleItem == 0) {
                boolean isCalled = chatManager.getUpperMessage(roomKey);
                if ( isCalled ) {
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            } else if ( (firstVisibleItem + visibleItemCount) == totalItemCount) {

                // A down request or search jump is already pending, so this scroll does not start
                // another.
                if ( stopGetDownMessage ) {
                    LogHelper.d(TAG, ">>>>> onScroll Down... now stopGetDownMessage true");
                    return;
                }

                boolean isCalled = chatManager.getDownMessage(roomKey);
                if ( isCalled ) {
                    stopGetDownMessage = true;
                    // The first visible row is saved so notifyGetDownMessage can place the list
                    // relative to it.
                    mFirstVisibleItem = firstVisibleItem;
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Re-evaluates the send button on every text change.
     */
    TextWatcher sendMsgWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSendBtnEnable();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Back closes one layer at a time in this order: drawer, emoticon preview, search bar, attach
     * panel. Only when none is open does it clear the unread count and close the screen.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (drawer_layout.isDrawerOpen(right_drawerLayout)) {
                drawer_layout.closeDrawer(right_drawerLayout);
            } else if (emoti_preview_layout.getVisibility() == View.VISIBLE) {
                hidePreviewEmoticon();
            } else if (searcInputWrap.getVisibility() == View.VISIBLE) {
                showSearchInputLayout(false);
            } else if (addActionTypeWrap.getVisibility() == View.VISIBLE) {
                changeViewAddActionTypeWrap(false);
            } else {
                initUnreadCnt();
                finish();
            }
        }
    };

    /**
     * Order matters here. The back callback and image size limits come first, and the receivers
     * are registered before the Parse check so onDestroy can unregister them even after an early
     * finish. The menu adapter is created before initCreateRoom because the group path opens the
     * drawer. Without a Parse room manager the screen closes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        setDisplayWidthForImage();

        setContentView(R.layout.activity_chat);

        registerReceiver();

        if(ParseUserManager.getInstance() == null || ParseUserManager.getInstance().getParseChatRoomManager() == null ) {
            LogHelper.e(TAG, "Parse object is null, so cant start chat activity");
            Toast.makeText(ParseChattingActivity.this, (R.string.chat_now_abnormal_status), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        parseChatRoomManager = ParseUserManager.getInstance().getParseChatRoomManager();
        chatManager = new ParseChatManager(this);

        // The user ID comes from the local database and also forms the self-chat key.
        myID = DBManager.getInstance(this).selectUserInfo().user_id;
        meChatKey = myID + "_" + myID;

        getIntentValue();

        setContent();
        setChatTheme();

        chatManager.setChatUIInterface(this);

        // The adapter starts with chatMenuMemberInfoArrayList still null;
        // reSortChatMenuListAndShow supplies the data through setData.
        menuMemberListAdapter = new ChatActivityMenuMemberListAdapter(ParseChattingActivity.this, chatMenuMemberInfoArrayList);
        nowChatMemberList.setAdapter(menuMemberListAdapter);

        // A new room waits for the first send; an existing room loads its messages now.
        if ( isRoomCreated ) {
            initCreateRoom();
        } else {
            initExistedRoom();
        }
    }

    /**
     * Listens for three local broadcasts: room deletion, upload progress, and live query
     * reconnect.
     */
    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mRoomDeleted,
                new IntentFilter("local_br_msg_room_delete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgressReceiver,
                new IntentFilter("chat.progress_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mParseLiveServerConnected,
                new IntentFilter("parse.live.query.connect"));
    }

    /**
     * Unregisters the same three receivers; onDestroy calls it.
     */
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRoomDeleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mParseLiveServerConnected);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogHelper.e(TAG, "onRestart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.e(TAG, "onNewIntent");
    }

    /**
     * Reattaches this screen as the manager's UI and as the image task's callback, clears the
     * unread count, reports the room to MessageNoticeService.enterRoom, and cancels its chat
     * notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume " + roomKey);
        chatManager.setChatUIInterface(this);
        if (syncImage != null) syncImage.setUICallback(imageProcessCallback);

        initUnreadCnt();

        MessageNoticeService.enterRoom(ParseChattingActivity.this, roomKey);
        MessageNoticeService.pushChatNotiyCancel(ParseChattingActivity.this, roomKey);
    }

    /**
     * Detaches both callbacks and passes the literal "onPause" to enterRoom in place of a room
     * key.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.e(TAG, "onPause " + roomKey);
        chatManager.setChatUIInterface(null);
        if (syncImage != null) syncImage.setUICallback(null);
        MessageNoticeService.enterRoom(ParseChattingActivity.this, "onPause");
    }

    /**
     * Closes the manager if onCreate got that far, unregisters the receivers, saves the trimmed
     * input as the room's draft, and empties the external cache that holds copied uploads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chatManager !=null) {
            chatManager.onClosed();
        }

        unregisterReceiver();

        LogHelper.d(TAG, "onDestroy " + roomKey);

        // Drafts longer than 512 characters are cut to 500: 600 characters save 500, while 510
        // characters save all 510. Rooms without a key save no draft.
        if ( editChatInput !=null && !TextUtils.isEmpty(roomKey)) {
            String editTxt = editChatInput.getText().toString().trim();
            if ( editTxt.length() > 512 ) {
                editTxt = editTxt.substring(0, 500);
            }
            DBManager.getInstance(ParseChattingActivity.this).updateTempMsg(roomKey, editTxt);
        }

        CommUtil.deleteExternalCacheDir(this);
    }

    /**
     * Recomputes the image size limits after a change to portrait or landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            setDisplayWidthForImage();
        } else if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            setDisplayWidthForImage();
        }
    }

    /**
     * Image bubbles are capped at half the window width and emoticons at a quarter, using integer
     * division: a 1080-pixel-wide window gives 540 and 270.
     */
    private void setDisplayWidthForImage() {
        Point screenSize = CommUtil.getCurrentWindowMetricsSize(this);

        ChatUtils.setDisplayMaxResolution(screenSize.x / 2);

        ChatUtils.setDisplayEmoticonResolution(screenSize.x / 4);
    }

    /**
     * Prepares a room that does not exist yet. A single room is marked as not created, gets its
     * key and partner, and shows the partner's name, with the "me" label in self-chat. A group
     * shows the group label with its count and opens the drawer so members can be edited.
     */
    private void initCreateRoom() {
        LogHelper.e(TAG, "create room enter..");
        if ( roomType.equalsIgnoreCase("single")) {
            isMakedMessageRoot = false;

            chatManager.setRoomKey(roomKey);
            getSingleOppUserID();


            String oppName = chatManager.getUserNameByID(singleOppUserID);
            if ( TextUtils.equals(singleOppUserID, myID) ) {
                String name = oppName + " (" + getString(R.string.chat_me) + ")";
                chat_back_text.setText(name);
            } else {
                chat_back_text.setText(oppName);
            }
        } else {
            setNewOppMultiChatUserName();
            openRightDrawerMenu();
        }

        chatManager.setUIAdapter(messagesListView);

        // When content was shared in, the drawer closes and the room is created at once; the
        // shared items go out after the first messages load.
        if ( getIntent().hasExtra("share_bundle") ) {
            drawer_layout.closeDrawer(right_drawerLayout);

            if ( roomType.equalsIgnoreCase("single") ) {
                createSingleChatRoom();
            } else {
                createMultipleChatRoom();
            }
        }
    }

    /**
     * Loads an existing room. If its info is missing, the progress bar stays up and the method
     * returns. Otherwise members come from the room, scrolling is wired, and the first batch is
     * requested.
     */
    private void initExistedRoom() {
        LogHelper.e(TAG, "existed room enter..");
        syncProgressbar.setVisibility(View.VISIBLE);

        thisChatRoom = parseChatRoomManager.getChatRoomInfo(roomKey);
        if ( thisChatRoom == null ) {
            LogHelper.e(TAG, "thisChatRoom is null " + roomKey);
            return;
        }

        chatMembers = thisChatRoom.getMembers();

        LogHelper.e(TAG, "chatMembers cnt = " + chatMembers.size());

        // Single rooms count as already created, take their active flag from the room, and get the
        // partner and header.
        if ( roomType.equalsIgnoreCase("single")) {
            isMakedMessageRoot = true;
            isRoomAcive = thisChatRoom.getRoomActive();
            getSingleOppUserID();
            setOppChatUserName();

            // The input bar hides when the partner is no longer in the company directory.
            if ( !ManageAllContactInfo.getInstance(this).existedUserInCompany(singleOppUserID) ) {
                LogHelper.e(TAG, "HIDE INPUT EDIT..");
                chatInputWrap.setVisibility(View.GONE);
            }
        } else {
            setOppChatMultiUserName();
        }

        messagesListView.setOnScrollListener(onScrollListener);

        chatManager.setRoomKey(roomKey);
        chatManager.getFirstMsgFromParse(roomKey, "initExistedRoom");
    }


    //region extra file
    AsyncUploadExtraFile.AsyncExtraFileProcessCallback asyncExtraFileProcessCallback = new AsyncUploadExtraFile.AsyncExtraFileProcessCallback(){
        // Upload task callback for files: builds a placeholder file message through makePreUIFile.
        // It needs a room key, fetches room info again if missing, and addresses the single
        // partner or all other members.
        @Override
        public void notiyPreMakeExtraFileUI(String serverUrl, String clientKey, long fileSize, String originFileName ) {
            if ( roomKey == null ) {
                LogHelper.e(TAG, "Error asyncExtraFileProcessCallback roomkey null");
                return;
            }

            if ( thisChatRoom == null ) {
                LogHelper.e(TAG, "thisChatRoom null, so re-get the room info" );
                thisChatRoom = parseChatRoomManager.getChatRoomInfo(roomKey);
            }


            if(roomType.equalsIgnoreCase("single")) {
                parseChatRoomManager.makePreUIFile(roomKey, clientKey, serverUrl, singleOppUserID, fileSize, originFileName);
            } else {
                try {
                    String oppMembers = thisChatRoom.getMembersIDToStringExceptMe(myID);
                    parseChatRoomManager.makePreUIFile(roomKey, clientKey, serverUrl, oppMembers, fileSize, originFileName);
                } catch(Exception e) {
                    LogHelper.e(TAG, "error notiyPreMakeExtraFileUI " + e.getMessage());
                }
            }
        }
    };
    //endregion

    //region Video Callback
    AsyncUploadVideo.AsyncVideoProcessCallback asyncVideoProcessCallback = new AsyncUploadVideo.AsyncVideoProcessCallback(){
        // Same as the file callback for video, except the thumbnail bytes must be found in the
        // temp thumb store; otherwise nothing is built.
        @Override
        public void notiyPreMakeVideoUI(String serverUrl, String clientKey, String thumbVideoFullPath) {
            if ( roomKey == null ) {
                LogHelper.e(TAG, "Error asyncVideoProcessCallback roomkey null");
                return;
            }

            if ( thisChatRoom == null ) {
                LogHelper.e(TAG, "thisChatRoom null, so re-get the room info" );
                thisChatRoom = parseChatRoomManager.getChatRoomInfo(roomKey);
            }

            byte[] fileBytes = ChatUtils.getTempThumbImageByte(ParseChattingActivity.this, roomKey, thumbVideoFullPath);
            if ( fileBytes == null || fileBytes.length == 0) {
                LogHelper.e(TAG, "Error fileBytes");
                return;
            }

            LogHelper.e(TAG, "asyncVideoProcessCallback send makePreUIVideo " + thumbVideoFullPath + " , fileBytes = " + fileBytes.length);
            if(roomType.equalsIgnoreCase("single")) {
                parseChatRoomManager.makePreUIVideo(roomKey, clientKey, serverUrl, singleOppUserID, fileBytes);
            } else {
                String oppMembers = thisChatRoom.getMembersIDToStringExceptMe(myID);
                parseChatRoomManager.makePreUIVideo(roomKey, clientKey, serverUrl, oppMembers, fileBytes);
            }
        }
    };
    //endregion

    //region Image Callback
    AsyncMakeThumbAndUploadImage.AsyncImageProcessCallback imageProcessCallback = new AsyncMakeThumbAndUploadImage.AsyncImageProcessCallback() {
        // Same as the video callback for images: the placeholder uses the thumbnail bytes read by
        // thumbFileName and is addressed to the partner or all other members.
        @Override
        public void notiySendImage(String imageFileName, String clientKey, String thumbFileName) {
            if ( roomKey == null ) {
                LogHelper.e(TAG, "Error imageProcessCallback roomkey null");
                return;
            }

            if ( thisChatRoom == null ) {
                LogHelper.e(TAG, "thisChatRoom null, so re-get the room info" );
                thisChatRoom = parseChatRoomManager.getChatRoomInfo(roomKey);
            }

            byte[] fileBytes = ChatUtils.getTempThumbImageByte(ParseChattingActivity.this, roomKey, thumbFileName);
            if ( fileBytes == null || fileBytes.length == 0) {
                LogHelper.e(TAG, "Error fileBytes");
                return;
            }

            LogHelper.e(TAG, "imageProcessCallback send makePreUIImage " + thumbFileName + " , fileBytes = " + fileBytes.length);
            if(roomType.equalsIgnoreCase("single")) {
                parseChatRoomManager.makePreUIImage(roomKey, clientKey, imageFileName, singleOppUserID, fileBytes);
            } else {
                String oppMembers = thisChatRoom.getMembersIDToStringExceptMe(myID);
                parseChatRoomManager.makePreUIImage(roomKey, clientKey, imageFileName, oppMembers, fileBytes);
            }
        }
    };
    //endregion
}
