/*
 * Runs one chat room screen. It shows the room's messages through ChatManager and sends text,
 * images, videos, files, maps, vCards and web captures through FirebaseChatManager and the
 * background upload tasks. onCreate reads the room from the Intent, binds the views, and then
 * either prepares a newly created room or loads an existing one. ChatManager then calls back
 * through the ChatUIInterface methods to report pages, searches, room creation and member changes.
 * A single room that has no message root yet, or whose partner has left, is created lazily. Each
 * send path first stores its payload and sets a firstSend flag, asks ChatManager to create the
 * room, and sends once notifyCreatedNewRoom reports success. Two local broadcasts, room deletion
 * and upload progress, are listened to from onCreate until onDestroy.
 */
package kr.ne.pridania.MainMenuUI.Chatting;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import kr.ne.pridania.BaseAppCompatActivity;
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
import kr.ne.pridania.FirebaseChat.ChatManager;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatActivityMenuMemberListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatSearchResultListAdapter;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.Organization.OrgUserDetailViewActivity;
import kr.ne.pridania.ParseChat.Chat.ChatFileSendLayoutFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

/**
 * Implements ChatManager.ChatUIInterface, so ChatManager drives the list, the progress bar and the
 * room state through the notify and update callbacks below. onResume and onPause attach and detach
 * it.
 */
public class ChattingActivity extends BaseAppCompatActivity implements ChatManager.ChatUIInterface {
    private static final String TAG = ChattingActivity.class.getSimpleName();

    // 드로어 메뉴
    private DrawerLayout drawer_layout;
    /**
     * The right-hand drawer panel. It holds either the member list or the search results. It stays
     * locked closed and is opened only from code: by the menu button, by a search result, or by
     * the search open button.
     */
    private RelativeLayout right_drawerLayout;

    /**
     * Hosts the ContactFragment used to pick in-app contacts for a vCard. It is visible only
     * between showSelectContactFragment and hideSelectContactFragment.
     */
    private FrameLayout contactContainer;

    /**
     * Shown by the scroll listener whenever the list is away from the real bottom and the
     * new-message bar is not already showing. It shares its click handler with belowNotiRect.
     */
    private RelativeLayout toEndChatMsgBtn; // 최하단 가기 버튼

    private LinearLayout chat_back_text_wrap;

    // 메뉴 레이아웃
    private ListView nowChatMemberList;
    private RelativeLayout chatMemberLayout;
    private LinearLayout addMemberLayout;
    private ImageButton exit_chat_room;
    private RelativeLayout chatMenu;

    private EditText editChatInput;
    private Button chat_msg_send_btn;
    private ListView messagesListView;
    private TextView chat_back_text;
    private RelativeLayout chatInputWrap;
    private RelativeLayout chat_menu_wrap;

    private RelativeLayout plusButtonWrap;
    private ImageView chat_plus_img;

    private LinearLayout addActionTypeWrap;

    /**
     * Visible while any page load, search jump or room creation wait is in progress. Each matching
     * notify callback hides it again.
     */
    private ProgressBar syncProgressbar;
    private RelativeLayout belowNotiRect; // 실시간 수신된 채팅 메시지 메뉴
    private TextView notiyText;

    /**
     * Room data from FirebaseChatManager. It can be null for a room that was just created, so the
     * upload callbacks fetch it again by roomKey before use.
     */
    private RoomListInfo thisChatRoom;
    private ChatManager chatManager;
    private ChatActivityMenuMemberListAdapter menuMemberListAdapter;
    private String myID;
    private String chatTitle;
    /**
     * Replaced in getIntentValue by the "roomKey" extra, which may be null for a group room still
     * being created. notifyCreatedNewRoom then fills it with the key of the created room.
     */
    private String roomKey = "";
    /**
     * Compared case-insensitively with "single" throughout. Any other value is handled as a group
     * room, except in startUploadMap, which needs "multiple" for the group branch.
     */
    private String roomType = "single";
    /**
     * Starts as the "chatmembers" extra. initExistedRoom and notifyMultiChatMemberExit replace it
     * with the members in the room data.
     */
    private ArrayList<ChattingMemberInfo> chatMembers;
    /**
     * Blocks bottom paging while a newer-page fetch or a search jump is running. Otherwise the
     * list growing under the user would hit the bottom again and start another fetch. It is
     * cleared 100 ms after notifyGetUpDownMsg or notifyGetDownMessage.
     */
    private boolean stopGetDownMessage = false;
    /**
     * The first visible row at the moment a newer-page fetch starts. notifyGetDownMessage restores
     * the list to two rows below it.
     */
    int mFirstVisibleItem = 0;
    /**
     * Last scroll state reported by the list. The jump-to-bottom handler ignores taps while it
     * equals SCROLL_STATE_FLING.
     */
    int mScrollState = 0;
    /**
     * The other member's ID in a single room. getSingleOppUserID picks it from chatMembers, and it
     * is the recipient for every single-room send.
     */
    private String singleOppUserID = "";
    /**
     * True only when the last row is visible and ChatManager has no newer pages left.
     * updateChatUIList uses it to choose between scrolling to an incoming message and only showing
     * the new-message bar.
     */
    private boolean lastItemView = true;
    private FirebaseChatManager firebaseChatManager;

    private RelativeLayout searchBtn;
    private CustomEditText searchInputEdit;
    private RelativeLayout searcInputWrap;
    private RelativeLayout searchExitArrowBtn;
    private ImageButton searchOpenBtn;

    private ArrayList<ChatSearchInfo> mSearchResultArrayList;
    private RelativeLayout searchResultLayout;
    private TextView searchResultDesc;
    private ListView searchResultListView;
    private ChatSearchResultListAdapter searchResultListAdapter;
    private String searchTxt;

    private ArrayList<ChatMenuMemberInfo> chatMenuMemberInfoArrayList;

    /**
     * The most recent image upload task. It is kept so onPause can detach its UI callback and
     * onResume can attach it again while the task keeps running.
     */
    private AsyncMakeThumbAndUploadImage syncImage = null;
    /**
     * Pending payloads for the four upload types. They are set before the room check so that
     * delaySendMsg can still send them after a single room has been created.
     */
    private Uri[] tempPath_uri;
    private Uri selectedVideoUri;
    private File selectedUploadExtraFile;
    private String tempMapJsonString;

    /**
     * Set when a send of that type has to wait for single-room creation. delaySendMsg consumes
     * only the first set flag, in the order image, video, extra file, map.
     */
    private boolean firstSendMap = false;
    private boolean firstSendImage = false;
    private boolean firstSendVideo = false;
    private boolean firstSendExtraFile = false;

    /**
     * True for an existing single room. A newly created single room stays false until
     * notifyCreatedNewRoom reports success, and while false every send first requests room
     * creation.
     */
    private boolean isMakedMessageRoot = false; // 메시지가 전송된 적이 있는 룸인지
    private boolean isRoomCreated = false;
    /**
     * Becomes "N" when the single-room partner exits. Like a missing message root, it makes the
     * next send create the room again before sending.
     */
    private String isRoomAcive = "Y";

    View.OnClickListener belowNotiAndToEndBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap during a fling is ignored and both buttons stay visible, so the jump does not
            // fight the running scroll.
            if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                LogHelper.d(TAG, "now Scrolling..");
                return;
            }

            // When ChatManager has no newer messages left to load, jumping to the last row is
            // enough. Otherwise the list holds an older window, for example after a search jump,
            // so a fresh page is fetched with the progress bar shown.
            if(chatManager.isNoMoreDownMsg()) {
                // 아래로 더 내려갈 메시지가 없다
                scrollDown();
            } else {
                LogHelper.d(TAG, "belowNotiRect setOnClickListener get chat message 100");
                syncProgressbar.setVisibility(View.VISIBLE);
                chatManager.getFirstMsgFromFirebase(roomKey);
            }

            // Both buttons are hidden on every handled tap, whichever branch ran.
            belowNotiRect.setVisibility(View.GONE);
            toEndChatMsgBtn.setVisibility(View.GONE);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////
    // 검색 관련
    //////////////////////////////////////////////////////////////////////////////////////
    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // 유저가 검색 결과 위를 클릭했다
            if(searchResultListAdapter != null) {
                LogHelper.d(TAG, "searchListViewClickListener " + position);
                stopGetDownMessage = true; // 위로 가기 때문에 아래로 가는 동작은 수행하지 않는다
                drawer_layout.closeDrawer(right_drawerLayout); // 우측 메뉴 닫는다
                // The result's message_id is passed to getMessageBySearchKey, which shows the
                // progress bar and asks ChatManager to load messages around that ID.
                ChatSearchInfo info = searchResultListAdapter.getItem(position);
                getMessageBySearchKey(info.message_id);
            }
        }
    };

    View.OnClickListener plusButtonWrapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles the attachment panel: it opens when hidden and closes when shown.
            changeViewAddActionTypeWrap();
        }
    };

    View.OnClickListener exitRoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ChattingActivity.this, R.style.AlertDialogeTheme);
            builder.setTitle(R.string.common_confirm)
                    .setMessage(R.string.chat_room_exit)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 방 블럭 해준다
                            if(roomType.equalsIgnoreCase("single")) {
                                // Exiting a single room and leaving a group room are separate
                                // FirebaseChatManager calls, both keyed by roomKey.
                                firebaseChatManager.exitSingleChatRoom(roomKey);
                            } else {
                                // 멀티 방 퇴장
                                firebaseChatManager.exitMultipleChatRoom(roomKey);
                            }

                            // 비동기 결과 대기 후 종료
                            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                            // Closes the screen right after the exit request and the short pause.
                            // Results of the request are not awaited beyond that pause.
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    };

    View.OnClickListener addMemberLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Existing member IDs are passed so the picker can leave them out. The list is null
            // only when neither room data nor the Intent member list is known, and then no invite
            // can be made.
            ArrayList<String> exceptIDArrayList = getAllMemberAarrayList();
            if(exceptIDArrayList == null) {
                Toast.makeText(ChattingActivity.this, R.string.chat_can_not_invite, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(ChattingActivity.this, ChatAddMemberActivity2.class);
            intent.putStringArrayListExtra("exclude_member", exceptIDArrayList);
            intent.putExtra("roomKey", roomKey);
            // The picked IDs come back to launcher_add_member, and the drawer is closed right
            // after the launch.
            launcher_add_member.launch(intent);

            drawer_layout.closeDrawer(right_drawerLayout);
        }
    };

    ActivityResultLauncher<Intent> launcher_take_map = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        // The map screen returns its data as one JSON string under "map_data".
                        // startUploadMap later reads its "map_url" field.
                        String mapJsonString = result.getData().getStringExtra("map_data");
                        // 참여자들에게 공유하겠다
                        preCheckExistedRoomAndUploadMap(mapJsonString);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_contact_vcf = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        // The result Intent carries nothing that is read here. The file is located
                        // by the same app root path and ChatUtils.createVCFFileName() naming that
                        // createVCFFile uses for its own output.
                        File rootPath = CommUtil.getAppRootPath(ChattingActivity.this);
                        File vcfFile = new File(rootPath, ChatUtils.createVCFFileName());
                        preCheckExistedRoomAndUploadExtraFile(vcfFile);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_file_select_QOS = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if(data.getData() != null) {
                            Uri uri = data.getData();
                            // A persistable read grant is taken so the URI stays readable after
                            // this callback, while a background task uploads it.
                            getContentResolver().takePersistableUriPermission(
                                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The content resolver's MIME type decides the route: "image" URIs go
                            // to the image uploader as a one-item array, "video" URIs go straight
                            // to upload without the preview screen, and anything else is sent as a
                            // plain file.
                            String mimeType = getContentResolver().getType(uri);
                            if(mimeType.startsWith("image")) {
                                Uri[] uris = new Uri[1];
                                uris[0] = uri;
                                preCheckExistedRoomAndUploadImage(uris);
                            } else if(mimeType.startsWith("video")) {
                                // Copying into the external cache gives a file URI the uploader
                                // can read directly. If the copy returns null, the original
                                // content URI is used unchanged.
                                File videoFile = CommUtil.copyMyExternalCacheDir(ChattingActivity.this, uri);
                                if(videoFile != null) {
                                    selectedVideoUri = Uri.fromFile(videoFile);
                                } else {
                                    selectedVideoUri = uri;
                                }

                                preCheckExistedRoomAndUploadVideo();
                            } else {
                                File extraFile = CommUtil.copyMyExternalCacheDir(ChattingActivity.this, uri);
                                // If the copy fails, the path is resolved from the URI through
                                // ChatUtils.getPathFromURI and wrapped in a File instead.
                                if(extraFile == null) {
                                    // 예외 처리
                                    String realPath = ChatUtils.getPathFromURI(ChattingActivity.this, uri);
                                    extraFile = new File(realPath);
                                }
                                preCheckExistedRoomAndUploadExtraFile(extraFile);
                            }
                        }
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_web_capture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        // The capture screen's output is read from ChatUtils.getTempPhotoPath, the
                        // same temporary photo path the camera result uses, and is sent as a
                        // single image.
                        String tempPath = ChatUtils.getTempPhotoPath(ChattingActivity.this);
                        LogHelper.d(TAG, "launcher_web_capture " + tempPath);
                        Uri[] uris = new Uri[1];
                        uris[0] = Uri.fromFile(new File(tempPath));
                        preCheckExistedRoomAndUploadImage(uris);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_take_video = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // The camera returns the recorded video's URI in the result data. A null
                        // URI ends handling with nothing sent.
                        selectedVideoUri = data.getData();
                        if(selectedVideoUri != null) {
                            LogHelper.d(TAG, "launcher_take_video video saved uri " + data.getData().getPath());
                        } else {
                            return;
                        }

                        // The video is copied into the external cache when possible. Without the
                        // copy the camera URI is kept, and either way it is uploaded without the
                        // preview screen.
                        File videoFile2 = CommUtil.copyMyExternalCacheDir(ChattingActivity.this, selectedVideoUri);
                        if(videoFile2 != null) {
                            selectedVideoUri = Uri.fromFile(videoFile2);
                        }

                        preCheckExistedRoomAndUploadVideo();
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_take_picture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes the photo to the given
                        // URI, so the image is read from ChatUtils.getTempPhotoPath rather than
                        // from the result Intent.
                        String tempPath = ChatUtils.getTempPhotoPath(ChattingActivity.this);
                        LogHelper.d(TAG, "launcher_take_picture Pic saved " + tempPath);
                        Uri[] uris = new Uri[1];
                        uris[0] = Uri.fromFile(new File(tempPath));
                        preCheckExistedRoomAndUploadImage(uris);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_confirm_send_video = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        // The preview screen only confirms the send. The video uploaded is the one
                        // already held in selectedVideoUri, set before goVideoSendPreViewActivity
                        // ran.
                        preCheckExistedRoomAndUploadVideo();
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_select_video = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {

                        Intent data = result.getData();
                        if(data.getData() != null) {
                            getContentResolver().takePersistableUriPermission(
                                    data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // On API 29 and above the picked video is copied into the external
                            // cache, and a failed copy ends with a toast. Older versions keep the
                            // content URI as picked.
                            if(Build.VERSION.SDK_INT>=29) {
                                // Android 10 이상
                                File file = CommUtil.copyMyExternalCacheDir(ChattingActivity.this, data.getData());
                                if(file == null) {
                                    Toast.makeText(ChattingActivity.this, "파일을 전송 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                selectedVideoUri = Uri.fromFile(file);
                            } else {
                                selectedVideoUri = data.getData();
                            }

                            goVideoSendPreViewActivity();
                        }
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_select_picture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Intent i = result.getData();
                        ArrayList<CustomGallery> allArrayLsit = i.getParcelableArrayListExtra("all_list");

                        // Each CustomGallery item in "all_list" gives its contentUri. A list of
                        // three picks becomes a three-element array that is uploaded as one batch.
                        Uri[] uriArray = new Uri[allArrayLsit.size()];
                        for(int a=0;a<allArrayLsit.size();a++) {
                            uriArray[a] = allArrayLsit.get(a).contentUri;
                        }

                        preCheckExistedRoomAndUploadImage(uriArray);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_select_picture_QOS = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // A multi-select pick returns its URIs in ClipData, and a single pick
                        // returns one URI in getData(). Each URI gets a persistable read grant
                        // before the batch is handed to the uploader.
                        if (data.getClipData() != null) {
                            int count = data.getClipData().getItemCount();
                            Uri[] uris = new Uri[count];
                            for(int a=0;a<count;a++) {
                                Uri mImageUri = data.getClipData().getItemAt(a).getUri();
                                getContentResolver().takePersistableUriPermission(
                                        mImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                uris[a] = mImageUri;
                            }

                            preCheckExistedRoomAndUploadImage(uris);

                        } else if (data.getData() != null) {
                            Uri mImageUri = data.getData();
                            getContentResolver().takePersistableUriPermission(
                                    mImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            Uri[] uris = new Uri[1];
                            uris[0] = mImageUri;
                            preCheckExistedRoomAndUploadImage(uris);
                        }
                    }
                }
            });


    ActivityResultLauncher<Intent> launcher_add_member = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if(data != null) {
                            ArrayList<String> addMembers = data.getStringArrayListExtra("result_add_member");

                            // A single room cannot grow, so adding members starts a new group
                            // room. The new room holds the picked IDs plus the former partner, but
                            // only if the partner is still in the company contact data.
                            if(roomType.equalsIgnoreCase("single")) {
                                // 선택된 친구 + 기존 상대 아이디로 신규 룸 만든다
                                LogHelper.e(TAG, "onActivityResult addMembers = " + addMembers.toString());
                                ManageAllContactInfo m = ManageAllContactInfo.getInstance(ChattingActivity.this);
                                if(m.existedUserInCompany(singleOppUserID)) {
                                    addMembers.add(singleOppUserID); // 기존 단방향 친구 아이디 추가
                                }
                                // An empty old room key is passed, so the group room is not tied
                                // to this single room.
                                String oldRoomKey = "";
                                firebaseChatManager.goMultipleChatRoom(addMembers, oldRoomKey);
                            } else {
                                // 기존 교집합 아이디 + 추가 되는 아이디
                                ArrayList<String> gyoUserList = getAllMemberAarrayList();
                                // In a group room the current member IDs and the picked IDs are
                                // sent together to ChatManager to invite into this same room.
                                chatManager.execInviteAnother(roomKey, gyoUserList, addMembers);
                            }
                        }
                    }
                }
            });

    AsyncUploadExtraFile.AsyncExtraFileProcessCallback asyncExtraFileProcessCallback = new AsyncUploadExtraFile.AsyncExtraFileProcessCallback() {
        @Override
        public void notiyPreMakeExtraFileUI(String clientKey, String fullFileName, long fileSize, String originFileName) {
            // The upload task calls this before the upload so that a placeholder message row
            // exists at once. If roomKey is null nothing is built.
            if(roomKey == null) {
                LogHelper.e(TAG, "Error asyncExtraFileProcessCallback roomkey null");
                return;
            }

            if(thisChatRoom == null) {
                LogHelper.e(TAG, "thisChatRoom null, so re-get the room info");
                thisChatRoom = firebaseChatManager.getChatRoomInfo(roomKey);
            }

            // The recipient argument is the partner's ID in a single room. In a group room it is
            // the string of all member IDs except this user, and the try guards against room data
            // that is still missing after the re-fetch.
            if(roomType.equalsIgnoreCase("single")) {
                firebaseChatManager.makePreUIFile(roomKey, fullFileName, clientKey, singleOppUserID, fileSize, originFileName);
            } else {
                try {
                    String oppUserID = thisChatRoom.getMembersIDToStringExceptMe(myID);
                    firebaseChatManager.makePreUIFile(roomKey, fullFileName, clientKey, oppUserID, fileSize, originFileName);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error notiyPreMakeExtraFileUI " + e.getMessage());
                }
            }
        }
    };

    AsyncUploadVideo.AsyncVideoProcessCallback asyncVideoProcessCallback = new AsyncUploadVideo.AsyncVideoProcessCallback() {
        @Override
        public void notiyPreMakeVideoUI(String fullFileName, String clientKey, String fullThumbFileName) {
            if(roomKey == null) {
                LogHelper.e(TAG, "Error asyncVideoProcessCallback roomkey null");
                return;
            }

            if(thisChatRoom == null) {
                LogHelper.e(TAG, "thisChatRoom null, so re-get the room info");
                thisChatRoom = firebaseChatManager.getChatRoomInfo(roomKey);
            }

            // The placeholder needs the thumbnail bytes written to temp storage for this room. If
            // they are missing or empty, no placeholder is made and the row only appears later,
            // through the progress broadcast.
            byte[] fileBytes = ChatUtils.getTempThumbImageByte(ChattingActivity.this, roomKey, fullThumbFileName);
            LogHelper.e(TAG, "asyncVideoProcessCallback send makePreUIVideo " + fullThumbFileName + " , fileBytes = " + (fileBytes != null ? fileBytes.length : 0));
            if(fileBytes == null || fileBytes.length == 0) {
                LogHelper.e(TAG, "Error fileBytes");
                return;
            }

            // makePreUIVideo takes clientKey before the file name, whereas makePreUIImage and
            // makePreUIFile take the file name first.
            if(roomType.equalsIgnoreCase("single")) {
                firebaseChatManager.makePreUIVideo(roomKey, clientKey, fullFileName, singleOppUserID, fileBytes);
            } else {
                String oppUserID = thisChatRoom.getMembersIDToStringExceptMe(myID);
                firebaseChatManager.makePreUIVideo(roomKey, clientKey, fullFileName, oppUserID, fileBytes);
            }
        }
    };

    AsyncMakeThumbAndUploadImage.AsyncImageProcessCallback imageProcessCallback = new AsyncMakeThumbAndUploadImage.AsyncImageProcessCallback() {
        @Override
        public void notiySendImage(String clientKey, String fullFileName, String fullThumbFileName) {
            if(roomKey == null) {
                LogHelper.e(TAG, "Error imageProcessCallback roomkey null");
                return;
            }

            if(thisChatRoom == null) {
                LogHelper.e(TAG, "thisChatRoom null, so re-get the room info");
                thisChatRoom = firebaseChatManager.getChatRoomInfo(roomKey);
            }

            // Same flow as the video callback: the saved thumbnail bytes are required before a
            // placeholder image message can be built.
            byte[] fileBytes = ChatUtils.getTempThumbImageByte(ChattingActivity.this, roomKey, fullThumbFileName);
            LogHelper.e(TAG, "imageProcessCallback send makePreUIImage " + fullThumbFileName + " , fileBytes = " + (fileBytes != null ? fileBytes.length : 0));
            if(fileBytes == null || fileBytes.length == 0) {
                LogHelper.e(TAG, "Error fileBytes");
                return;
            }

            if(roomType.equalsIgnoreCase("single")) {
                // Argument order here is file name, then clientKey, matching makePreUIFile and not
                // makePreUIVideo.
                firebaseChatManager.makePreUIImage(roomKey, fullFileName, clientKey, singleOppUserID, fileBytes);
            } else {
                String oppUserID = thisChatRoom.getMembersIDToStringExceptMe(myID);
                firebaseChatManager.makePreUIImage(roomKey, fullFileName, clientKey, oppUserID, fileBytes);
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////
    // 채팅 진행률
    //////////////////////////////////////////////////////////////////////////////////////
    private final BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        // Handles "chat.progress_update" broadcasts from the upload tasks. It updates progress on
        // the matching message row or, when that row is missing, builds its placeholder message
        // then.
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String uploadMsgType;
            int percent;
            boolean finish;
            String sendRoomKey;
            String clientKey;
            long uploadFileSize;
            String originFileName;

            // Nothing can be matched until the list has an adapter with at least one row, so such
            // broadcasts are dropped.
            if(messagesListView == null) {
                LogHelper.e(TAG, "messagesListView is null");
                return;
            }
            if(messagesListView.getAdapter() == null) {
                LogHelper.e(TAG, "messagesListView getAdapter is null");
                return;
            }
            if(messagesListView.getAdapter().getCount() == 0) {
                LogHelper.e(TAG, "messagesListView getAdapter getCount is 0");
                return;
            }

            // "finish" defaults to true and "percent" to 0 when missing, so a broadcast without
            // them marks the row as finished.
            fileName = intent.getStringExtra("fileName");
            uploadMsgType = intent.getStringExtra("uploadMsgType");
            sendRoomKey = intent.getStringExtra("roomKey");
            clientKey = intent.getStringExtra("clientKey");
            percent = intent.getIntExtra("percent", 0);
            finish = intent.getBooleanExtra("finish", true);
            uploadFileSize = intent.getLongExtra("fileSize", 0);
            originFileName = intent.getStringExtra("originFileName");

            // Broadcasts for another room are ignored. A broadcast with no roomKey is processed as
            // if it were for this room.
            if(sendRoomKey != null) {
                if(sendRoomKey.equalsIgnoreCase(roomKey) == false) {
                    LogHelper.d(TAG, "Other room download... so return " + sendRoomKey);
                    return;
                }
            }

            // 메시지 아이템 위치를 찾자
            int fromServiceItemPosition =  -1;
            // Rows are scanned from the newest backwards, and the first row whose message text
            // equals fileName, ignoring case, gets the percent and finish state. For example, in
            // 50 rows with a match at index 47, rows 49 and 48 are checked first.
            for(int a = messagesListView.getAdapter().getCount() - 1; a >= 0; a--) {
                ChatMessagesInfo info = (ChatMessagesInfo) messagesListView.getAdapter().getItem(a);
                if(info.getMessage() != null) { // local http 처리
                    if(fileName.equalsIgnoreCase(info.getMessage())) {
                        info.setPercent(percent);
                        info.setProgressFinish(finish);
                        fromServiceItemPosition = a;
                        break;
                    }
                }
            }

            // A video upload whose row is not in the list gets its placeholder built here. The
            // thumbnail name comes from ChatUtils.convertThumbVideoFullPath, and sendRoomKey is
            // used as the room key.
            if(uploadMsgType.equalsIgnoreCase("video") && fromServiceItemPosition == -1) {
                // 업로드 비디오 파일인데 UI가 전혀 없을 수 있다
                // 이런 경우 전송완료 된 썸네일 이미지를 뛰워야 한다
                String thumbFileName = ChatUtils.convertThumbVideoFullPath(fileName);
                LogHelper.e(TAG, " >>>>>>>>>>> NO UI <<<<<<<<<<< thumFullPath = " + thumbFileName);
                String fullThumbFileName = CommUtil.getFileNameFromURL(thumbFileName);

                byte[] fileBytes = ChatUtils.getTempThumbImageByte(ChattingActivity.this, roomKey, fullThumbFileName);
                if(fileBytes == null || fileBytes.length == 0) {
                    LogHelper.e(TAG, "Error fileBytes");
                    return;
                }

                LogHelper.e(TAG, "mUpdateProgressReceiver send makePreUIVideo " + fullThumbFileName + " , fileBytes = " + fileBytes.length);
                if(roomType.equalsIgnoreCase("single")) {
                    firebaseChatManager.makePreUIVideo(sendRoomKey, clientKey, fileName, singleOppUserID, fileBytes);
                } else {
                    String oppUserID = thisChatRoom.getMembersIDToStringExceptMe(myID);
                    firebaseChatManager.makePreUIVideo(sendRoomKey, clientKey, fileName, oppUserID, fileBytes);
                }
            } else if(uploadMsgType.equalsIgnoreCase("file") && fromServiceItemPosition == -1) {
                // 기타 일반 파일의 프로그레스만 업데이트 했다
                if(uploadFileSize == 0 || fileName == null) {
                    // A file placeholder cannot be built without a size and a file name, so such
                    // broadcasts are dropped.
                    return;
                }

                LogHelper.e(TAG, "mUpdateProgressReceiver send makePreUIFile " + fileName + " , uploadFileSize = " + uploadFileSize);

                // 백그라운드에서 전송 성공 또는 실패한 메시지의 UI를 뛰운다
                if(roomType.equalsIgnoreCase("single")) {
                    // The fileName and clientKey arguments are in the same order as the call in
                    // asyncExtraFileProcessCallback.
                    firebaseChatManager.makePreUIFile(roomKey, fileName, clientKey, singleOppUserID, uploadFileSize, originFileName);
                } else {
                    // An exception while building the group recipient string, for example when the
                    // room data is not loaded, is swallowed.
                    try {
                        String oppUserID = thisChatRoom.getMembersIDToStringExceptMe(myID);
                        firebaseChatManager.makePreUIFile(roomKey, fileName, clientKey, oppUserID, uploadFileSize, originFileName);
                    } catch (Exception e) {
                    }
                }
            } else {
                // This branch runs whenever a matching row exists, and for other upload types even
                // when none matches. Only rows on screen are redrawn, by calling getView with the
                // existing child view so the row binds again in place.
                int visiblePosition = messagesListView.getFirstVisiblePosition();
                int lastPosition = messagesListView.getLastVisiblePosition();
                for (int position = visiblePosition; position <= lastPosition; position++){

                    // Child views are indexed from the first visible row. With rows 10 to 14
                    // visible, row 12 is child index 2.
                    View view = messagesListView.getChildAt(position - visiblePosition);
                    ChatMessagesInfo info = (ChatMessagesInfo) messagesListView.getAdapter().getItem(position);
                    if(info.getMessage() != null)  { // local http 처리
                        if(fileName.equalsIgnoreCase(info.getMessage())) {
                            messagesListView.getAdapter().getView(position, view, messagesListView);
                        }
                    }
                }
            }
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The member list is rebuilt on every open, so joins, exits and name changes appear
            // without a separate listener.
            hideChatInputWindow(editChatInput); // 채팅 입력창 내린다
            searchResultLayout.setVisibility(View.GONE);
            chatMemberLayout.setVisibility(View.VISIBLE);
            reSortChatMenuListAndShow();
            drawer_layout.openDrawer(right_drawerLayout);
        }
    };

    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.searchBtn:
                    showSearchInputLayout(true);
                    break;
                case R.id.searchExitArrowBtn:
                    showSearchInputLayout(false); // 초기화
                    break;
                case R.id.searchOpenBtn:
                    openSearchResultSlideMenu(); // 검색 결과 메뉴 오픈
                    break;
            }
        }
    };

    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            // The drawer is unlocked while open so it can be swiped shut. onDrawerClosed locks it
            // closed again, so swiping cannot open it.
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, right_drawerLayout);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {}

        @Override
        public void onDrawerClosed(View drawerView) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        }

        @Override
        public void onDrawerStateChanged(int newState) {}
    };

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back closes the topmost layer first, in this order: drawer, search bar, attachment
            // panel. Only when none is showing does it leave the room.
            if(drawer_layout.isDrawerOpen(right_drawerLayout)) {
                drawer_layout.closeDrawer(right_drawerLayout);
            } else if(searcInputWrap.getVisibility() == View.VISIBLE) {
                showSearchInputLayout(false);
            } else if(addActionTypeWrap.getVisibility() == View.VISIBLE) {
                changeViewAddActionTypeWrap();
            } else {
                // 채팅 화면 벗어나기 전 위치를 알려 준다..
                initUnreadCnt();
                // Same exit steps as tapping the title area: clear the unread count, request the
                // chat JSON data, then finish.
                chatManager.requestGetChatJsonData();
                finish();
            }
        }
    };

    /**
     * Order matters here. The views must exist before either room setup runs, and the intent
     * values are read before the room type is checked. The member list adapter is made last from
     * chatMenuMemberInfoArrayList, which stays null until reSortChatMenuListAndShow fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG,"onCreate");

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Sets the image size limit to half the current window width before any message rows are
        // drawn.
        setDisplayWidthForImage();

        setContentView(R.layout.activity_chat);

        // Receivers are registered before the list has an adapter. The progress receiver therefore
        // checks messagesListView and its adapter before use.
        registerReceiver();

        firebaseChatManager = FirebaseChatManager.getInstance(this);
        chatManager = new ChatManager(this);
        // The current user's ID comes from the user row in the local database. It is compared with
        // member IDs to tell this user from the others.
        myID = DBManager.getInstance(this).selectUserInfo().user_id;

        getIntentValue();
        setContent();

        chatManager.setChatUIInterface(this);

        // isRoomCreated tells whether the caller has just created this room rather than opened an
        // existing one.
        if(this.isRoomCreated) {
            initCreateRoom();
        } else {
            initExistedRoom();

            // 지난번 전송 못한 메시지 셋팅
            String tempMsg = DBManager.getInstance(this).getTempMessage(roomKey);
            // A draft saved by onDestroy for this room is put back into the input box only when it
            // is non-empty.
            if(tempMsg != null) {
                if(tempMsg.length() > 0) {
                    editChatInput.setText(tempMsg);
                }
            }
        }

        menuMemberListAdapter = new ChatActivityMenuMemberListAdapter(this, chatMenuMemberInfoArrayList);
        nowChatMemberList.setAdapter(menuMemberListAdapter);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 방 삭제 메시지 수신
    ///////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver mRoomDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The deleted room's key arrives as "PARAM1". The screen closes only if it matches
            // this room's key, ignoring case.
            String term_roomKey = intent.getStringExtra("PARAM1");
            if(ChattingActivity.this.roomKey != null) {
                if(ChattingActivity.this.roomKey.equalsIgnoreCase(term_roomKey)) {
                    LogHelper.d(TAG, "mRoomDeleted = " + term_roomKey);
                    finish();
                }
            }
        }
    };

    private void registerReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent inside this app process. Both
        // receivers are removed again in unregisterReceiver from onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRoomDeleted,
                new IntentFilter("local_br_msg_room_delete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgressReceiver,
                new IntentFilter("chat.progress_update"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(ChattingActivity.this).unregisterReceiver(mRoomDeleted);
        LocalBroadcastManager.getInstance(ChattingActivity.this).unregisterReceiver(mUpdateProgressReceiver);
    }

    private void reSortChatMenuListAndShow() {
        LogHelper.e(TAG, "reSortChatMenuListAndShow");
        // A fresh list is built every time and handed to the adapter with setData, so no old rows
        // remain.
        chatMenuMemberInfoArrayList = new ArrayList<>();

        // A single room always shows this user, then the partner, with names and grades looked up
        // through ChatManager by ID.
        if(roomType.equalsIgnoreCase("single")) {
            ChatMenuMemberInfo myInfo = new ChatMenuMemberInfo(myID, chatManager.getUserNameByID(myID), chatManager.getUserGradeByID(myID));
            chatMenuMemberInfoArrayList.add(myInfo);

            ChatMenuMemberInfo oppInfo = new ChatMenuMemberInfo(singleOppUserID, chatManager.getUserNameByID(singleOppUserID), chatManager.getUserGradeByID(singleOppUserID));
            chatMenuMemberInfoArrayList.add(oppInfo);
        } else {
            // In a group room the other members are sorted by ChatMenuMemberInfo's own ordering,
            // and this user is then inserted at index 0. Members "me", "x" and "y" give "me"
            // followed by "x" and "y" in that ordering.
            for(ChattingMemberInfo temp : chatMembers) {
                if(myID.equalsIgnoreCase(temp.userid)) {
                    continue;
                }
                ChatMenuMemberInfo tempInfo = new ChatMenuMemberInfo(temp.userid, temp.username, temp.grade);
                chatMenuMemberInfoArrayList.add(tempInfo);
            }

            LogHelper.e(TAG, "reSortChatMenuListAndShow");
            Collections.sort(chatMenuMemberInfoArrayList);

            ChatMenuMemberInfo myInfo = new ChatMenuMemberInfo(myID, chatManager.getUserNameByID(myID), chatManager.getUserGradeByID(myID));
            chatMenuMemberInfoArrayList.add(0, myInfo);
        }

        menuMemberListAdapter.setData(chatMenuMemberInfoArrayList);
        nowChatMemberList.invalidateViews();
        // Scrolls the member list back to its top row after each rebuild.
        nowChatMemberList.setSelection(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogHelper.e(TAG,"onRestart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.e(TAG,"onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.e(TAG,"onResume");

        // Reattaches what onPause detached. ChatManager callbacks and any running image upload
        // report to this screen again.
        chatManager.setChatUIInterface(this);
        if(syncImage != null) {
            syncImage.setUICallback(imageProcessCallback);
        }

        // 재 오픈 시 카운트를 클리어 해준다
        initUnreadCnt();

        // 현재 입장한 방을 서비스에 알린다
        MessageNoticeService.enterRoom(this, roomKey);
        // Tells the message service which room is on screen and cancels this room's chat
        // notification.
        MessageNoticeService.pushChatNotiyCancel(this, roomKey); // 안전하게 푸시도 취소
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.e(TAG,"onPause");

        // Detaching means ChatManager callbacks and image upload callbacks that arrive while
        // paused are not delivered to this screen.
        chatManager.setChatUIInterface(null);
        if(syncImage != null) {
            syncImage.setUICallback(null);
        }

        // 기본값 재설정
        MessageNoticeService.enterRoom(this, "onPause");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations recompute the image size limit from the new window size.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDisplayWidthForImage();
        } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setDisplayWidthForImage();
        }
    }

    private void setDisplayWidthForImage() {
        Point mDisplaySize = CommUtil.getCurrentWindowMetricsSize(ChattingActivity.this);
        // The limit is half the window width. A window 1080 px wide gives 540.
        ChatUtils.setDisplayMaxResolution(mDisplaySize.x/2);
    }

    private void initCreateRoom() {
        LogHelper.e(TAG, "create room enter..");

        // A new single room is not yet on the server, so the message root flag stays false and the
        // first send requests creation.
        if(roomType.equalsIgnoreCase("single")) {
            isMakedMessageRoot = false; // 방생성 전이다
            chatManager.setRoomKey(roomKey);
            getSingleOppUserID();

            String userName = chatManager.getUserNameByID(singleOppUserID);
            chat_back_text.setText(userName);

            try {
                // Shared content is sent at once. It passes through the pre-check methods, which
                // trigger creation of the single room.
                sendShareFileAndText();
            } catch (Exception e) {
                LogHelper.e(TAG, "error sendShareFileAndText = " + e.getMessage());
            }
        } else {
            // The title shows the group label and the member count from the Intent list, which is
            // available before the room data exists.
            setNewOppMultiChatUserName();

            // With no room key yet, ChatManager is asked to create the group room. The result
            // comes back through notifyCreatedNewRoom, which adopts the new key.
            if(roomKey == null) {
                LogHelper.e(TAG, "Request make a multi chat room");
                chatManager.execCreateMultipleChatRoom(chatMembers, chatTitle);
            }
        }

        // 리스트 어뎁터 연결 (롬은 아직 없지만 메시지 처리는 모두 리스너와 연결 된다)
        chatManager.setUIAdapter(messagesListView);
    }

    private void initExistedRoom() {
        LogHelper.e(TAG, "existed room enter..");

        // The progress bar stays visible until notifyGetInitFirstMessage hides it. If the room
        // data is missing, this method returns with it still showing and no listeners set.
        syncProgressbar.setVisibility(View.VISIBLE); // 처음 로딩 중

        thisChatRoom = firebaseChatManager.getChatRoomInfo(roomKey);
        if(thisChatRoom == null) {
            LogHelper.e(TAG, "thisChatRoom is null " + roomKey);
            return;
        }

        chatMembers = thisChatRoom.getMembers();
        LogHelper.e(TAG, "chatMembers cnt = " + chatMembers.size());
        // A single room takes its active flag from the room data. It finds the partner, titles the
        // screen with the partner's name, and hides the input bar when the partner is not in the
        // company contact data.
        if(roomType.equalsIgnoreCase("single")) {
            isMakedMessageRoot = true;
            isRoomAcive = thisChatRoom.getRoomActive();
            getSingleOppUserID();
            setOppChatUserName(); // 상대방 이름으로 제목을 셋팅한다
            if(ManageAllContactInfo.getInstance(this).existedUserInCompany(singleOppUserID) == false) {
                // 상대방이 회사에 없으면 입력창을 숨긴다
                LogHelper.e(TAG, "HIDE INPUT EDIT..");
                chatInputWrap.setVisibility(View.GONE);
            }
        } else {
            setOppChatMultiUserName();
        }

        // 화면간 이동 시 적절한 버튼 처리를 위해
        messagesListView.setOnScrollListener(onScrollListener);
        // While the attachment panel is open, the first touch on the list only closes the panel
        // and is consumed. Later touches scroll normally.
        messagesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(addActionTypeWrap.getVisibility() == View.VISIBLE) {
                    // 클릭하면 파일 선택 영역은 사라진다
                    changeViewAddActionTypeWrap();
                    return true;
                }

                return false;
            }
        });

        // The room key must be set on ChatManager before the first page is requested.
        chatManager.setRoomKey(roomKey);
        chatManager.getFirstMessage(roomKey);
    }

    @Override
    public void notifyGetInitFirstMessage() {
        LogHelper.e(TAG, "notifyGetInitFirstMessage ok");
        // The adapter is attached only once the first page has arrived, and then the list jumps to
        // its last row.
        syncProgressbar.setVisibility(View.GONE);

        chatManager.setUIAdapter(messagesListView);
        scrollDown();

        // The live listener for new messages starts only after the first page, and shared content
        // is sent only after that.
        chatManager.setMessagesListen(roomKey);

        try {
            sendShareFileAndText();
        } catch (Exception e) {
            LogHelper.e(TAG, "error sendShareFileAndText = " + e.getMessage());
        }
    }

    private void sendShareFileAndText() throws Exception {
        // Shared content arrives in a "share_bundle" extra. Its "file_type" is "image", "video",
        // "file" or "text", and any other value sends nothing.
        if(getIntent().hasExtra("share_bundle")) {
            Bundle bundle = getIntent().getBundleExtra("share_bundle");
            String fileType = bundle.getString("file_type", "unKnown");
            LogHelper.d(TAG, "sendShareFileAndText = " + fileType);

            ArrayList<Uri> fileUris = bundle.getParcelableArrayList("file_uris");
            if(fileType.equals("image")) {
                // At most 20 images are sent. If 25 are shared, a toast appears and only the first
                // 20 go out as one batch.
                if(fileUris.size() > 20) {
                    Toast.makeText(ChattingActivity.this, R.string.chat_max_send_img_cnt_20, Toast.LENGTH_SHORT).show();
                    ArrayList<Uri> temp = new ArrayList<>();
                    for(int a=0;a<20;a++) {
                        temp.add(fileUris.get(a));
                    }
                    sendShareImageFile(temp);
                } else {
                    sendShareImageFile(fileUris);
                }
            } else if(fileType.equals("video")) {
                // 외부 공유 파일은 반드시 하나 씩 들어온다
                selectedVideoUri = fileUris.get(0);
                // A shared video goes through the preview screen. It is uploaded when
                // launcher_confirm_send_video gets RESULT_OK.
                goVideoSendPreViewActivity();
            } else if(fileType.equals("file")) {
                String filePath = null;
                Uri uri = fileUris.get(0);
                String scheme = uri.getScheme();
                File extraFile = null;
                // A content URI is resolved to a filesystem path and a file URI gives its path
                // directly. Any other scheme leaves extraFile null, so sendShareNormalFile sends
                // nothing.
                if(scheme.equals("content")) {
                    filePath = ChatUtils.getPathFromURI(this, uri);
                    LogHelper.d(TAG, "content path = " + filePath);
                    extraFile = new File(filePath);
                } else if(scheme.equals("file")) {
                    filePath = uri.getPath();
                    LogHelper.d(TAG, "file path = " + filePath);
                    extraFile = new File(filePath);
                } else {
                    LogHelper.e(TAG, "unKnown uri scheme");
                }
                sendShareNormalFile(extraFile);
            } else if(fileType.equals("text")) {
                String shareText = bundle.getString("share_text", "");
                // Shared text is put into the input box and the send button is clicked in code, so
                // it goes through the same checks as a typed message, including single-room
                // creation.
                editChatInput.setText(shareText);
                chat_msg_send_btn.performClick();
            }
        }
    }

    private void sendShareNormalFile(File extraFile) {
        if(extraFile != null) {
            preCheckExistedRoomAndUploadExtraFile(extraFile);
        }
    }

    private void sendShareImageFile(ArrayList<Uri> fileUris) {
        LogHelper.d(TAG, "sendShareImageFile " + fileUris.size());

        // The pre-check method takes an array, so the list is copied in order into one of the same
        // size.
        Uri[] uriArray = new Uri[fileUris.size()];
        for(int a=0;a<fileUris.size();a++) {
            uriArray[a] = fileUris.get(a);
        }

        preCheckExistedRoomAndUploadImage(uriArray);
    }

    @Override
    public void notifyGetUpperMessage(int firstVisiblePosition) {
        // After an older page is added at the top, the list jumps to the position ChatManager
        // passes, so the rows that were on screen stay in view.
        syncProgressbar.setVisibility(View.GONE);
        scrollDown(firstVisiblePosition);
    }

    @Override
    public void notifyMultiChatMemberExit(int exitUserKey) {
        LogHelper.d(TAG, "notifyMultiChatMemberExit = " + exitUserKey);
        // The room data is fetched again after a member leaves, so the member list and the count
        // in the title reflect the departure.
        thisChatRoom = firebaseChatManager.getChatRoomInfo(roomKey);
        chatMembers = thisChatRoom.getMembers();
        setOppChatMultiUserName();
    }

    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> resultArrayList) {
        // 콜백
        if(resultArrayList == null || resultArrayList.size() == 0) {
            // An empty or null result shows a toast and hides the button that opens the result
            // drawer.
            LogHelper.d(TAG, "notifySearchChatMsg no search result");
            Toast.makeText(this, R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
            searchOpenBtn.setVisibility(View.GONE);
            return;
        }

        int cnt = resultArrayList.size();
        LogHelper.d(TAG, "notifySearchChatMsg " + cnt);
        // The result count fills the format string. The adapter also gets searchTxt along with the
        // results, and the drawer opens at once on the result list.
        String searchCnt = String.format(getString(R.string.chat_search_result_desc), cnt);
        searchResultDesc.setText(searchCnt);
        searchOpenBtn.setVisibility(View.VISIBLE);
        mSearchResultArrayList = resultArrayList;
        searchResultListAdapter = new ChatSearchResultListAdapter(this, searchTxt, mSearchResultArrayList);
        searchResultListView.setAdapter(searchResultListAdapter);
        openSearchResultSlideMenu();
    }

    @Override
    public void notifyGetUpDownMsg(int roomLastKeyPosition) {
        // roomKeyPosition으로 지정한다
        LogHelper.d(TAG, "notifyGetUpDownMsg msgKeyPosition = " + roomLastKeyPosition);
        syncProgressbar.setVisibility(View.GONE); // 프로그레스 없애기
        messagesListView.clearFocus();

        // The 100 ms delay lets the list lay out the newly loaded rows before the selection is
        // set.
        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The target row is placed up to three rows down from the top for context. A
                    // position of 10 selects 7, 3 selects 1, and 1 or 0 selects the position
                    // itself.
                    if(roomLastKeyPosition-3>0) {
                        messagesListView.setSelection(roomLastKeyPosition-3);
                    } else if(roomLastKeyPosition-2>0) {
                        messagesListView.setSelection(roomLastKeyPosition-2);
                    } else if(roomLastKeyPosition-1>0) {
                        messagesListView.setSelection(roomLastKeyPosition-1);
                    } else {
                        messagesListView.setSelection(roomLastKeyPosition);
                    }
                } catch (Exception e) {

                }

                // Clearing the flag lets bottom paging run again after the jump.
                stopGetDownMessage = false;
            }
        }, 100);
    }

    @Override
    public void notifyGetDownMessage(int firstVisiblePosition) {
        // 이건 최상위의 firstVisiblePosition을 받자
        LogHelper.d(TAG, "notifyGetDownMessage msgKeyPosition = " + firstVisiblePosition);
        syncProgressbar.setVisibility(View.GONE); // 프로그레스 없애기
        messagesListView.clearFocus();

        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The passed position is only logged. The list returns to the row recorded
                    // when the fetch started plus 2, so 40 selects 42.
                    messagesListView.setSelection(mFirstVisibleItem + 2);
                } catch (Exception e) {

                }

                stopGetDownMessage = false;
            }
        }, 100);
    }

    @Override
    public void noitifyChangedTitle(String title) {
        // The new title is stored in chatTitle, but setOppChatMultiUserName reads its title from
        // thisChatRoom.
        chatTitle = title;
        setOppChatMultiUserName();
    }

    private void openSearchResultSlideMenu() {
        hideChatInputWindow(searchInputEdit); // 채팅 입력창 내린다
        chatMemberLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);
        drawer_layout.openDrawer(right_drawerLayout);
    }

    private void scrollDown() {
        try {
            // On an empty list this selects -1. Exceptions here, such as a missing adapter, are
            // swallowed.
            messagesListView.setSelection(messagesListView.getCount()-1);
        } catch (Exception e) {
        }
    }

    private void scrollDown(int firstVisiblePosition) {
        try {
            messagesListView.setSelection(firstVisiblePosition);
        } catch (Exception e) {
        }
    }

    private void getSingleOppUserID() {
        if(chatMembers == null) {
            LogHelper.e(TAG, "getSingleOppUser chatMembers is null");
            return;
        }

        // Takes the last member whose ID differs from this user's, ignoring case. If every member
        // is this user, the previous value stays.
        for(ChattingMemberInfo t : chatMembers) {
            if(t.userid.equalsIgnoreCase(myID) == false) {
                singleOppUserID = t.userid;
            }
        }
        LogHelper.e(TAG, "singleOppUserID = " + singleOppUserID);
    }

    private void setNewOppMultiChatUserName() {
        // 생성 될 때는 빠르게 보여준다
        String nameMenu = getString(R.string.chat_group_chat) + " " + chatMembers.size();

        Spannable wordtoSpan = null;
        // The span runs from the last space to the end, so only the trailing count is colored. In
        // a label of seven characters ending in " 3", it covers indexes 5 to 7.
        int starIdx = nameMenu.lastIndexOf(" ");
        int endIdx = nameMenu.length();
        wordtoSpan = new SpannableString(nameMenu);
        wordtoSpan.setSpan(
                new ForegroundColorSpan(0xFFFFFF00),
                starIdx,
                endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chat_back_text.setText(wordtoSpan);
    }

    private void getIntentValue() {
        Intent intent = getIntent();

        // Intent extras read here: "roomKey", "roomType", "isRoomCreated" (default false),
        // "chatmembers" and "title". Each replaces the field's default value.
        roomKey = intent.getStringExtra("roomKey");
        LogHelper.d(TAG, "roomKey = " + roomKey);

        roomType = intent.getStringExtra("roomType");
        LogHelper.d(TAG, "roomType = " + roomType);

        isRoomCreated = intent.getBooleanExtra("isRoomCreated", false);
        LogHelper.d(TAG, "isRoomCreated = " + isRoomCreated);

        chatMembers = intent.getParcelableArrayListExtra("chatmembers");
        if(chatMembers == null) {
            LogHelper.e(TAG, "getParcelable chatMembers is null");
        } else {
            for(ChattingMemberInfo t : chatMembers) {
                LogHelper.e(TAG, "getParcelable chatMembers  = " + t.userid);
            }
        }

        chatTitle = intent.getStringExtra("title");
        LogHelper.d(TAG, "chatTitle = " + chatTitle);
    }

    private void setContent() {
        // 레이아웃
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

        // Locked closed from the start, so the drawer opens only from code and swiping cannot open
        // it.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener);

        // 현재 채팅 멤버
        nowChatMemberList = (ListView) findViewById(R.id.nowChatMemberList);
        nowChatMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ChatMenuMemberInfo selected = menuMemberListAdapter.getItem(position);
                LogHelper.d(TAG, "Select chat member = " + selected.userid);
                // 사원 상세 보기로 간다
                if(selected != null && selected.userid != null) {
                    // A member row opens the organization detail screen only when the ID is
                    // non-empty and the contact data has that user. Otherwise the miss is only
                    // logged.
                    if(!selected.userid.isEmpty()) {
                        ManageAllContactInfo m = ManageAllContactInfo.getInstance(ChattingActivity.this);
                        OrgUserInfo userInfo = m.getOrgUserInfoById(selected.userid);
                        if(userInfo != null) {
                            OrgUserDetailViewActivity.viewOrgUserDetailInformation(ChattingActivity.this, userInfo);
                        } else {
                            LogHelper.e(TAG, "no user info in getOrgUserInfoById = " + selected.userid);
                        }
                    }
                }
            }
        });
        chatMemberLayout = (RelativeLayout) findViewById(R.id.chatMemberLayout);
        addMemberLayout = (LinearLayout) findViewById(R.id.addMemberLayout);
        addMemberLayout.setOnClickListener(addMemberLayoutClickListener);

        exit_chat_room = (ImageButton) findViewById(R.id.exit_chat_room);
        exit_chat_room.setOnClickListener(exitRoomClickListener);

        messagesListView = (ListView) findViewById(R.id.messagesListView);

        chatInputWrap = (RelativeLayout) findViewById(R.id.chatInputWrap);
        chat_plus_img = (ImageView) findViewById(R.id.chat_plus_img);
        editChatInput = (EditText) findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(sendMsgWatcher);
        chat_msg_send_btn = (Button) findViewById(R.id.chat_msg_send_btn);
        // Each send goes through sendMsgBtnOnClick, and sendMsgWatcher only switches the button
        // between visible and invisible.
        chat_msg_send_btn.setEnabled(true);
        chat_msg_send_btn.setOnClickListener(sendMsgBtnOnClick);

        chat_back_text_wrap = (LinearLayout) findViewById(R.id.chat_back_text_wrap);
        chat_back_text_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 채팅 화면 벗어나기 전 위치를 알려 준다..
                initUnreadCnt();
                chatManager.requestGetChatJsonData();
                finish();
            }
        });

        chat_back_text = (TextView) findViewById(R.id.chat_back_text);
        syncProgressbar = (ProgressBar) findViewById(R.id.syncProgressbar);

        plusButtonWrap = (RelativeLayout) findViewById(R.id.plusButtonWrap);
        plusButtonWrap.setOnClickListener(plusButtonWrapClickListener);

        // When the app's function settings disable file sending, the plus button is hidden, so the
        // attachment panel cannot be opened from it.
        if(FunctionMenu.isDisableSendFileInChat(ChattingActivity.this)) {
            // 파일 전송 제한 메뉴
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
                // Only the IME search action is handled, and other actions return false. An empty
                // room gives a toast, and a blank query is ignored.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        if(messagesListView.getAdapter().getCount() == 0) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(ChattingActivity.this, R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        String referKeySendInputMsg = searchInputEdit.getText().toString().trim();
                        if(referKeySendInputMsg.length() == 0 ) {
                            return true;
                        }

                        searchTxt = referKeySendInputMsg;
                        LogHelper.d(TAG, "searchTxt = " + searchTxt);
                        hideChatInputWindow(searchInputEdit);
                        // The search covers the room from its creation time, with results returned
                        // through notifySearchChatMsg. An exception, for example a list with no
                        // adapter yet, returns false.
                        long createRoomTime = firebaseChatManager.getRoomCreateTime(roomKey);
                        firebaseChatManager.execGetChatWord(roomKey, createRoomTime, searchTxt);
                        return true;
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error onEditorAction " + e.getMessage());
                        return false;
                    }
                }

                return false;
            }
        });

        searchResultLayout = (RelativeLayout) findViewById(R.id.searchResultLayout);
        searchResultListView = (ListView) findViewById(R.id.searchResultList);
        searchResultListView.setOnItemClickListener(searchListViewClickListener);
        searchResultDesc = (TextView) findViewById(R.id.searchResultDesc);

        // 연락처 선택 대화창
        contactContainer = (FrameLayout) findViewById(R.id.contactContainer);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 검색 관련
    //////////////////////////////////////////////////////////////////////////////////////
    private void getMessageBySearchKey(String messageID) {
        LogHelper.d(TAG, "getMessageBySearchKey " + messageID);
        syncProgressbar.setVisibility(View.VISIBLE);
        // The search text goes along with the message ID to ChatManager.
        chatManager.getMessageBySearchKey(messageID, searchTxt);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 연락처 파일 전송
    //////////////////////////////////////////////////////////////////////////////////////
    private void showVCFSelectPopup() {
        LogHelper.d(TAG, "showShareSelectPopup");

        ArrayList<String> menuList = new ArrayList<>();
        menuList.add(getString(R.string.chat_privacy_contact));
        menuList.add(getString(R.string.chat_rtc_contact));

        // The dialog starts with no item selected (-1). Position 0 is the device's contacts, which
        // needs READ_CONTACTS, and position 1 is the in-app contact picker.
        SingleChoiceDialog dlg = new SingleChoiceDialog(
                this, getString(R.string.contact_select_list_contact), menuList, -1);

        dlg.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int pos) {
                // 팝업에서 0번 부터 선택
                LogHelper.d(TAG, "select = " + menuList.get(pos));
                if(pos == 0) {
                    // 내 연락처
                    CommUtil.permissionCheck(ChattingActivity.this, new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent(ChattingActivity.this, ContactVCFListActivity.class);
                            launcher_contact_vcf.launch(intent);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - READ_CONTACTS");
                        }
                    }, null, Manifest.permission.READ_CONTACTS);
                } else if(pos == 1) {
                    // RTC 연락처
                    showSelectContactFragment();
                }
            }
        });

        // Cancelling only logs.
        dlg.setCancelCallback(new SingleChoiceDialog.SingleChoiceCancelInterface() {
            @Override
            public void notifyCanceled() {
                LogHelper.d(TAG, "showShareSelectPopup notifyCanceled");
                // Cancelling the contact-type popup closes only the popup, not the chat screen.
            }
        });

        dlg.showDlg();
    }

    private void showSelectContactFragment() {
        LogHelper.d(TAG, "showSelectContactFragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ContactFragment newFragment = ContactFragment.newInstance(4);
        transaction.replace(R.id.contactContainer, newFragment, "contactSelect");
        transaction.commit();
        // Running the pending transaction at once attaches the fragment before its container is
        // made visible.
        getSupportFragmentManager().executePendingTransactions();

        contactContainer.setVisibility(View.VISIBLE);
    }

    public void hideSelectContactFragment() {
        LogHelper.d(TAG, "hideSelectContactFragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.contactContainer);
        // The fragment is removed only when it is a ContactFragment and the container is still
        // visible, so a second call does nothing.
        if(f != null && ContactFragment.class.isInstance(f)) {
            if(contactContainer.getVisibility() == View.VISIBLE) {
                transaction.remove(f);
                transaction.commit();

                contactContainer.setVisibility(View.GONE);
            }
        }
    }

    public void selectDoneContactList(ArrayList<ContactsInfo> selectList) {
        // Public entry point for the finished contact selection: it hides the picker, writes the
        // selected contacts to a vCard file and sends it.
        hideSelectContactFragment();
        createVCFFile(selectList);
    }

    private void createVCFFile(final ArrayList<ContactsInfo> selectList) {
        File rootPath = CommUtil.getAppRootPath(ChattingActivity.this);
        // The file name comes from ChatUtils.createVCFFileName() under the app root path.
        // launcher_contact_vcf builds its path the same way.
        File vcfFile = new File(rootPath, ChatUtils.createVCFFileName());
        try {
            FileWriter fw = new FileWriter(vcfFile);
            for (ContactsInfo t : selectList) {
                // Each contact becomes one vCard 3.0 block with CRLF line ends. A contact with
                // only a name and one mobile number yields five lines: BEGIN, VERSION, N, TEL and
                // END.
                fw.write("BEGIN:VCARD" + "\r\n");
                fw.write("VERSION:3.0" + "\r\n");
                // If one field writer throws, for example on a null number list, the remaining
                // fields of that contact are skipped. The card still gets its END line.
                try {
                    // 이름
                    writeVCF_name(fw, t);
                    // 회사
                    writeVCF_company(fw, t);
                    // 이메일
                    writeVCF_email(fw, t);
                    // 주소
                    writeVCF_address(fw, t);
                    // 메모
                    writeVCF_comment(fw, t);
                    // 핸드폰
                    writeVCF_number_mobile(fw, t);
                    // 사무실
                    writeVCF_number_work(fw, t);
                    // 집
                    writeVCF_number_home(fw, t);
                    // 팩스
                    writeVCF_number_fax(fw, t);
                    // 기타 전화
                    writeVCF_number_other(fw, t);
                }  catch (Exception exception) {
                }

                fw.write("END:VCARD" + "\r\n");
            }
            fw.close();

            // The file is sent only after it has been closed. Any earlier exception, such as a
            // file that cannot be opened, is logged and nothing is sent.
            preCheckExistedRoomAndUploadExtraFile(vcfFile);
        } catch (Exception e) {
            LogHelper.e(TAG, "error createVCFFile " + e.getMessage());
        }
    }
    private void writeVCF_name(FileWriter fw, ContactsInfo t) throws Exception {
        // Each text field is written only when it is non-null and non-empty.
        if (t.username != null) {
            if (!t.username.isEmpty())
                fw.write("N:" + t.username + "\r\n");
        }
    }

    private void writeVCF_company(FileWriter fw, ContactsInfo t) throws Exception {
        if (t.company_name != null) {
            if (!t.company_name.isEmpty())
                fw.write("ORG:" + t.company_name + "\r\n");
        }
    }

    private void writeVCF_email(FileWriter fw, ContactsInfo t) throws Exception {
        if (t.email != null) {
            if (!t.email.isEmpty())
                fw.write("EMAIL;TYPE=PREF,INTERNET:" + t.email + "\r\n");
        }

    }

    private void writeVCF_address(FileWriter fw, ContactsInfo t) throws Exception {
        if ( t.addr!= null) {
            if (!t.addr.isEmpty())
                fw.write("ADR;TYPE=HOME:" + t.addr + "\r\n");
        }

    }

    private void writeVCF_comment(FileWriter fw, ContactsInfo t) throws Exception {
        if (t.comments != null) {
            if (!t.comments.isEmpty())
                fw.write("NOTE:" + t.comments + "\r\n");
        }
    }

    private void writeVCF_number_mobile(FileWriter fw, ContactsInfo t) throws Exception {
        // Every entry with a non-empty number becomes its own TEL line, so two mobile numbers give
        // two CELL lines.
        for (ContactsNumInfo info : t.number_mobile) {
            if (!info.nums.isEmpty())
                fw.write("TEL;TYPE=CELL,VOICE:" + info.nums + "\r\n");
        }
    }

    private void writeVCF_number_work(FileWriter fw, ContactsInfo t) throws Exception {
        for (ContactsNumInfo info : t.number_work) {
            if (!info.nums.isEmpty())
                fw.write("TEL;TYPE=WORK,VOICE:" + info.nums + "\r\n");
        }
    }

    private void writeVCF_number_home(FileWriter fw, ContactsInfo t) throws Exception {
        for (ContactsNumInfo info : t.number_home) {
            if (!info.nums.isEmpty())
                fw.write("TEL;TYPE=HOME,VOICE:" + info.nums + "\r\n");
        }
    }

    private void writeVCF_number_fax(FileWriter fw, ContactsInfo t) throws Exception {
        for (ContactsNumInfo info : t.number_fax) {
            if (!info.nums.isEmpty())
                fw.write("TEL;TYPE=WORK,FAX:" + info.nums + "\r\n");
        }
    }

    private void writeVCF_number_other(FileWriter fw, ContactsInfo t) throws Exception {
        for (ContactsNumInfo info : t.number_other) {
            if (!info.nums.isEmpty())
                fw.write("TEL;TYPE=VOICE:" + info.nums + "\r\n");
        }
    }

    private void changeViewAddActionTypeWrap() {
        // 그냥 파일 선택 창이면 파일 보여준다
        changeViewAddActionTypeWrap(ChatUtils.ChatFileSendType.FILE);
    }

    /**
     * Toggles the panel from its current visibility. Showing it swaps the plus icon for a cancel
     * icon, hides the keyboard, loads the panel content, and moves the input bar from the bottom
     * edge to just above the panel. Hiding it reverses each step.
     */
    private void changeViewAddActionTypeWrap(ChatUtils.ChatFileSendType sendType) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatInputWrap.getLayoutParams();

        if(addActionTypeWrap.getVisibility() == View.GONE) {
            LogHelper.d(TAG, "plusButtonWrapClickListener show");
            chat_plus_img.setBackgroundResource(R.drawable.ic_chat_cancel_white_24);
            hideChatInputWindow(editChatInput);

            // 여기 업로드 파일 종류 레이아웃을 보여 준다
            addActionTypeWrap.setVisibility(View.VISIBLE);

            // 파일 보내기 화면을 셋팅한다
            showFileSendTypeLayout(sendType);

            // The input bar's layout params are changed in place: ALIGN_PARENT_BOTTOM and ABOVE
            // are swapped so the bar sits on top of the panel.
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, addActionTypeWrap.getId());
        } else {
            LogHelper.d(TAG, "plusButtonWrapClickListener hide");
            chat_plus_img.setBackgroundResource(R.drawable.ic_chat_add_white_24);

            // 업로드 파일 종류 레이아웃을 숨긴다
            addActionTypeWrap.setVisibility(View.GONE);

            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.removeRule(RelativeLayout.ABOVE);
        }
    }

    private void showFileSendTypeLayout(ChatUtils.ChatFileSendType sendType) {
        ChatFileSendLayoutFragment chatFileSendLayoutFragment;
        // The FILE type gets a new ChatFileSendLayoutFragment placed into send_container. Any type
        // not listed is only logged.
        if(sendType == ChatUtils.ChatFileSendType.FILE) {
            // 파일 (기본)
            chatFileSendLayoutFragment = new ChatFileSendLayoutFragment();
        } else if(sendType == ChatUtils.ChatFileSendType.EMOTICON) {
            // 이모티콘
            chatFileSendLayoutFragment = null;
        } else {
            LogHelper.e(TAG, "unknown showFileSendTypeLayout sendType");
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.send_container, chatFileSendLayoutFragment);
        transaction.commit();
        // Runs the transaction at once, so the panel's menu views exist as soon as it is shown.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Dispatches by the clicked view's ID to the attachment action of each menu item.
     */
    public void selectChatFileSendType(View view) {
        // 파일 전송 리스너 클릭처리
        switch(view.getId()) {
            case R.id.add_photo_menu:
                click_add_photo_menu();
                break;
            case R.id.add_video_menu:
                click_add_video_menu();
                break;
            // The camera chooser opens only after CAMERA permission is granted. A denial is only
            // logged.
            case R.id.add_camera_menu:
                // 카메라 권한을 먼저 확인한다
                CommUtil.permissionCheck(ChattingActivity.this, new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        click_add_camera_menu();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                    }
                }, null, Manifest.permission.CAMERA);
                break;
            case R.id.add_map:
                click_add_map();
                break;
            case R.id.add_contact_vcf:
                click_add_contact_vcf();
                break;
            case R.id.add_file_menu:
                click_add_file_menu();
                break;
            case R.id.add_web_capture_menu:
                click_add_web_capture_menu();
                break;
        }
    }

    private void click_add_photo_menu() {
        openDocumentPicker_photo();
    }

    private void openDocumentPicker_photo() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns URIs for which the result handler
        // can take persistable read grants. EXTRA_ALLOW_MULTIPLE allows several images.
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

    private void openDocumentPicker_video() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launcher_select_video.launch(intent);
    }

    private void click_add_camera_menu() {
        ChatCameraSelectDialog selectDialog = new ChatCameraSelectDialog(ChattingActivity.this, new ChatCameraSelectDialog.ChatCameraSelectInterface() {
            @Override
            public void selectMenu(int pos) {
                // 0번 : 사진촬영, 1번 : 비디오 촬영
                LogHelper.d(TAG, "ChatCameraSelectDialog " + pos);
                if(pos == 0) {
                    // The photo is written to the temporary URI from ChatUtils.makeTempPhotoURI.
                    // On API 24 and above the read grant flag is added, and a failed launch shows
                    // a toast.
                    Uri uri = ChatUtils.makeTempPhotoURI(ChattingActivity.this);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    if(Build.VERSION.SDK_INT >= 24) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    try {
                        launcher_take_picture.launch(intent);
                    } catch (Exception e) {
                        Toast.makeText(ChattingActivity.this, R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
                    }
                } else if(pos == 1) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); //화질 설정 ( 0: 저화질, 1: 고화질 )
                    // EXTRA_DURATION_LIMIT is in seconds, so 30 * 60 allows recordings of up to
                    // 1800 seconds, or 30 minutes. The size cap is ChatUtils.TAKE_VIDEO_MAX_SIZE.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30 * 60);
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, ChatUtils.TAKE_VIDEO_MAX_SIZE);
                    launcher_take_video.launch(intent);
                }
            }
        });

        selectDialog.show();
    }

    private void click_add_web_capture_menu() {
        Intent intent = new Intent(this, WebViewCaptureActivity.class);
        launcher_web_capture.launch(intent);
    }

    private void click_add_file_menu() {
        openDocumentPicker_file();
    }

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

    private void click_add_map() {
        // The map screen needs Google Play services. Without them a toast is shown and nothing is
        // launched.
        if (CommUtil.checkPlayServices(this) == false) {
            LogHelper.e(TAG,"do not support GCM Service");
            Toast.makeText(this, R.string.chat_need_google_play_service, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, ChatAddMapActivity.class);
        launcher_take_map.launch(intent);
    }

    private ArrayList<String> getAllMemberAarrayList() {
        // 이미 초대 된 멤버인지 필터링 해야 한다
        ArrayList<String> excludeMember;
        // Room data is preferred. Without it the IDs come from the Intent member list, and null is
        // returned when both are missing.
        if(thisChatRoom != null) {
            excludeMember = thisChatRoom.getMembersIDToArrayList();
        } else {
            if(chatMembers == null) {
                return null;
            }

            excludeMember = new ArrayList<>();
            for(ChattingMemberInfo t : chatMembers) {
                excludeMember.add(t.userid);
            }
        }

        return excludeMember;
    }


    private void goVideoSendPreViewActivity() {
        // selectedVideoUri must already be set. The preview gets the same URI, and
        // launcher_confirm_send_video uploads that field after confirmation.
        String selectedVideoPath = selectedVideoUri.getPath();
        LogHelper.d(TAG, "goVideoSendPreViewActivity selected video " + selectedVideoPath);

        // 동영상 선택 프리뷰 화면으로 이동
        Intent intent = new Intent(this, VideoSendPreViewActivity.class);
        intent.putExtra("selectedVideoUri", selectedVideoUri);
        launcher_confirm_send_video.launch(intent);
    }

    private void preCheckExistedRoomAndUploadMap(String mapJsonString) {
        changeViewAddActionTypeWrap();
        // The payload is stored before the room check so that delaySendMsg can still send it after
        // the room is created.
        this.tempMapJsonString = mapJsonString;
        if(roomType.equalsIgnoreCase("single")) {
            // A single room needs creating first when it was just made and has no message root, or
            // when its partner has left. A room opened from the list after the partner exited has
            // isRoomAcive "N" and takes this path.
            if((isRoomCreated && isMakedMessageRoot == false) || isRoomAcive.equalsIgnoreCase("N")) {
                // 방만 생성 됐지 한번도 메시지를 보내지 못했다면??
                // 우선 방을 먼저 생성하고 메시지를 보내도 보내게 함 (Request a make room..)
                firstSendMap = true;
                chatManager.execCreateChatSingleRoom(roomKey, singleOppUserID, chatTitle);
                return;
            }
        }

        // Group rooms and ready single rooms send at once. Every pre-check call also toggles the
        // attachment panel first.
        startUploadMap();
    }

    private void preCheckExistedRoomAndUploadImage(Uri[] path_uri) {
        changeViewAddActionTypeWrap();
        // The URIs are held in tempPath_uri, which startUploadImage reads, possibly later from
        // delaySendMsg.
        this.tempPath_uri = path_uri;
        if(roomType.equalsIgnoreCase("single")) {
            if((isRoomCreated && isMakedMessageRoot == false) || isRoomAcive.equalsIgnoreCase("N")) {
                // 방만 생성 됐지 한번도 메시지를 보내지 못했다면??
                // 우선 방을 먼저 생성하고 메시지를 보내도 보내게 함 (Request a make room..)
                firstSendImage = true;
                chatManager.execCreateChatSingleRoom(roomKey, singleOppUserID, chatTitle);
                return;
            }
        }

        startUploadImage();
    }

    private void preCheckExistedRoomAndUploadVideo() {
        changeViewAddActionTypeWrap();
        if(roomType.equalsIgnoreCase("single")) {
            if((isRoomCreated && isMakedMessageRoot == false) || isRoomAcive.equalsIgnoreCase("N")) {
                // 방만 생성 됐지 한번도 메시지를 보내지 못했다면??
                // 우선 방을 먼저 생성하고 메시지를 보내도 보내게 함 (Request a make room..)
                firstSendVideo = true;
                chatManager.execCreateChatSingleRoom(roomKey, singleOppUserID, chatTitle);
                return;
            }
        }

        startUploadVideo();
    }

    private void preCheckExistedRoomAndUploadExtraFile(File extraFile) {
        // The file is stored before the panel toggle and the room check, so startUploadExtraFile
        // can read it later.
        this.selectedUploadExtraFile = extraFile;

        changeViewAddActionTypeWrap();
        if(roomType.equalsIgnoreCase("single")) {
            if((isRoomCreated && isMakedMessageRoot == false) || isRoomAcive.equalsIgnoreCase("N")) {
                // 방만 생성 됐지 한번도 메시지를 보내지 못했다면??
                // 우선 방을 먼저 생성하고 메시지를 보내도 보내게 함 (Request a make room..)
                firstSendExtraFile = true;
                chatManager.execCreateChatSingleRoom(roomKey, singleOppUserID, chatTitle);
                return;
            }
        }

        startUploadExtraFile();
    }

    private void startUploadVideo() {
        // Nothing is uploaded without a selected video.
        if(selectedVideoUri == null) {
            return;
        }

        AsyncUploadVideo uploadTask = new AsyncUploadVideo(this, selectedVideoUri);
        uploadTask.setCallFrom(ChatUtils.ChatMakeCallFromType.FIREBASE);
        uploadTask.setUICallback(asyncVideoProcessCallback);
        uploadTask.setRoomKey(roomKey);
        uploadTask.setRoomType(roomType);
        if(roomType.equalsIgnoreCase("single")) {
            // 단일 아이디만 넣어 준다
            uploadTask.setSingleUser(singleOppUserID);
        }

        // THREAD_POOL_EXECUTOR lets this upload run alongside other uploads instead of queuing
        // behind them.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The field is cleared once the task has started, so a repeated call sends nothing until a
        // new video is chosen.
        selectedVideoUri = null;
    }

    private void startUploadExtraFile() {
        // The task gets the current roomKey and roomType. In a single room it also gets the
        // partner's ID.
        AsyncUploadExtraFile uploadTask = new AsyncUploadExtraFile(this, selectedUploadExtraFile);
        uploadTask.setCallFrom(ChatUtils.ChatMakeCallFromType.FIREBASE);
        uploadTask.setUICallback(asyncExtraFileProcessCallback);
        uploadTask.setRoomKey(roomKey);
        uploadTask.setRoomType(roomType);
        if(roomType.equalsIgnoreCase("single")) {
            // 단일 아이디만 넣어 준다
            uploadTask.setSingleUser(singleOppUserID);
        }

        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startUploadMap() {
        if(tempMapJsonString == null || tempMapJsonString.isEmpty()) {
            LogHelper.e(TAG, "startUploadMap tempMapJsonString is null");
            return;
        }

        LogHelper.d(TAG, "tempMapJsonString " + tempMapJsonString);

        try {
            // Only "map_url" is read from the JSON. The whole JSON string is also sent along with
            // the message.
            JSONObject jsonObject = new JSONObject(tempMapJsonString);
            String urlFullPath = jsonObject.getString("map_url");
            String clientMsgKey = FirebaseChatManager.getInstance(this).makeClientMsgKey();

            // A single room needs a partner ID and a group room needs roomType "multiple".
            // Anything else is only logged.
            if(roomType.equalsIgnoreCase("single") && singleOppUserID != null && urlFullPath != null) {
                LogHelper.e(TAG, "send Single sendMapMessage ... " + urlFullPath);
                // The single-room call takes the client key first, while the group call takes
                // roomKey first and the client key fourth.
                FirebaseChatManager.getInstance(this).execSendChatSingleExtraFile(
                        clientMsgKey,
                        urlFullPath,
                        singleOppUserID,
                        "map",
                        "0", tempMapJsonString);
            } else if(roomType.equalsIgnoreCase("multiple") && urlFullPath != null) {
                LogHelper.e(TAG, "send Multiple sendMapMessage ... " + urlFullPath);
                FirebaseChatManager.getInstance(this).execSendChatMultipleExtraFile(
                        roomKey,
                        urlFullPath,
                        "map",
                        clientMsgKey,
                        "0", tempMapJsonString);
            } else {
                LogHelper.e(TAG, "Error startUploadMap");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error startUploadMap " + e.getMessage());
        }
    }

    private void startUploadImage() {
        // The task is kept in syncImage so onPause and onResume can move its UI callback.
        syncImage = new AsyncMakeThumbAndUploadImage(this, tempPath_uri);
        if(roomType.equalsIgnoreCase("single")) {
            syncImage.setSingleType(singleOppUserID);
        }
        syncImage.setCallFrom(ChatUtils.ChatMakeCallFromType.FIREBASE);
        syncImage.setRoomKey(roomKey);
        syncImage.setRoomType(roomType);
        syncImage.setUICallback(imageProcessCallback);
        // execute() uses AsyncTask's default serial executor, so image batches queue behind each
        // other. The video and file tasks use THREAD_POOL_EXECUTOR instead.
        syncImage.execute();
    }

    private void hideChatInputWindow(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Clearing focus after hiding the keyboard stops the field from bringing it back.
        editText.clearFocus();
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showSearchInputLayout(boolean b) {
        // Both the new-message bar and the jump-to-bottom button are anchored above the input bar.
        // Search mode hides that bar, so both move to the bottom edge, and leaving search mode
        // anchors them above chatInputWrap again.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) belowNotiRect.getLayoutParams();
        RelativeLayout.LayoutParams toEndParams = (RelativeLayout.LayoutParams) toEndChatMsgBtn.getLayoutParams();
        if(b) {
            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            chatInputWrap.setVisibility(View.GONE);
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toEndParams.removeRule(RelativeLayout.ABOVE);
            toEndParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);
        } else {
            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            chatInputWrap.setVisibility(View.VISIBLE);
            searchOpenBtn.setVisibility(View.GONE);

            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);
            toEndParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toEndParams.addRule(RelativeLayout.ABOVE, R.id.chatInputWrap);

            // Leaving search mode also clears ChatManager's search state and hides the button that
            // opens the result drawer.
            chatManager.clearSearchMode();
        }
        belowNotiRect.setLayoutParams(params);
        toEndChatMsgBtn.setLayoutParams(toEndParams);

        // 검색어 제거
        searchInputEdit.setText("");

        mSearchResultArrayList = null;
    }

    TextWatcher sendMsgWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button is INVISIBLE rather than GONE, so it keeps its space. It shows only when
            // the text has something other than spaces and newlines.
            if(s.length() == 0) {
                chat_msg_send_btn.setVisibility(View.INVISIBLE);
            } else {
                String w = String.valueOf(s);
                if(isAllEmptyToken(w)) {
                    chat_msg_send_btn.setVisibility(View.INVISIBLE);
                } else {
                    if(chat_msg_send_btn.isShown() == false) {
                        chat_msg_send_btn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private boolean isAllEmptyToken(String t) {
        // Splits on spaces and newlines only, so "  \n " has no tokens and counts as empty. A tab
        // character counts as a token.
        StringTokenizer tokens = new StringTokenizer(t, " \n");
        int cnt = 0;
        while(tokens.hasMoreElements()) {
            String v = (String) tokens.nextElement();
            cnt++;
        }

        return (cnt == 0) ? true : false;
    }

    private void setOppChatUserName() {
        // Needs thisChatRoom to be non-null. The name comes from the room data's lookup for the
        // member other than this user.
        String oppUserName = thisChatRoom.getOppUserNameRoomTypeSingle(myID);
        chat_back_text.setText(oppUserName);
    }

    private void setOppChatMultiUserName() {
        try {
            String roomTitle = thisChatRoom.getChatRoomTitle();
            String nameMenu;
            // The titles "unknown", "no title" and the empty string fall back to the group label
            // plus the member count.
            if(roomTitle.equals("unknown") || roomTitle.isEmpty() || roomTitle.equals("no title")) {
                nameMenu = getString(R.string.chat_group_chat) + " " + thisChatRoom.getMemberCnt();
            } else {
                // Titles longer than 15 characters keep their first 14 plus "...". A 20-character
                // title becomes 17 characters before the count is added.
                if(roomTitle.length() > 15) {
                    String subTitle = roomTitle.substring(0, 14) + "...";
                    roomTitle = subTitle;
                }
                nameMenu = roomTitle + " " + thisChatRoom.getMemberCnt();
            }

            Spannable wordtoSpan = null;
            // The count is appended last, so the last space always comes before it even when the
            // title has spaces of its own.
            int starIdx = nameMenu.lastIndexOf(" ");
            int endIdx = nameMenu.length();
            wordtoSpan = new SpannableString(nameMenu);
            wordtoSpan.setSpan(
                    new ForegroundColorSpan(0xFFFFFF00),
                    starIdx,
                    endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            chat_back_text.setText(wordtoSpan);

            // With one member or fewer, that is, only this user left, the input bar is hidden.
            if(thisChatRoom.getMemberCnt() <= 1) {
                chatInputWrap.setVisibility(View.GONE);
            } else {
                chatInputWrap.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error setOppChatMultiUserName " + e.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 채팅 UI 인터페이스 (ChatManager에서 사용되는 콜백을 구현한다)
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void updateChatUIList(ChatUtils.UpdateAction updateAction, Object object) {
        // A new message either scrolls the list to the bottom, when the user is already there, or
        // only updates the new-message bar, so a user reading older messages is not pulled down.
        if(updateAction == ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD) {
            if(object instanceof ChatMessagesInfo) {
                ChatMessagesInfo info = (ChatMessagesInfo) object;
                if(!lastItemView) { // 하단 리스트가 아니면 팝업만 띄워주고 끝난다
                    showReceiveChatPopup(info);
                    return;
                }

                scrollDown();
            }
        } else if(updateAction == ChatUtils.UpdateAction.CHAT_ACTION_ADD_ALL_CHILD) {
            // no process
        } else if(updateAction == ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT) {
            LogHelper.e(TAG, "Single chat opp user exited...");
            // The next send in this single room creates the room again before sending.
            isRoomAcive = "N"; // 보내기 버튼 누를 시 다시 방을 생성하도록 한다
        } else if(updateAction == ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP) {
            if(object instanceof ChatMessagesInfo) {
                ChatMessagesInfo messagesInfo = (ChatMessagesInfo) object;
                showReceiveChatPopup(messagesInfo);
            }
        }
    }

    private void showReceiveChatPopup(ChatMessagesInfo info) {
        // The bar shows the latest incoming message text. If it is hidden it is also shown, and in
        // any other state only the text changes.
        if(belowNotiRect.getVisibility() == View.GONE) {
            notiyText.setText(info.getMessage());
            belowNotiRect.setVisibility(View.VISIBLE);
        } else if(belowNotiRect.getVisibility() == View.VISIBLE) {
            // 메시지만 업데이트하고
            notiyText.setText(info.getMessage());
        }
    }

    private void initUnreadCnt() {
        // Skipped while no room key exists, for example before a group room has been created.
        if(roomKey == null || roomKey.isEmpty())  {
            return;
        }

        chatManager.initUnreadCnt(roomKey);
    }

    @Override
    public void notifyCreatedNewRoom(boolean isSuccess, String createdRoomKey) {
        if(isSuccess) {
            if(roomType.equalsIgnoreCase("single")) {
                // A single room is ready only once FirebaseChatManager reports a non-zero creation
                // time for roomKey. Until then the check runs again every 200 ms, and the
                // createdRoomKey argument is not used here.
                long creatRoomTime = firebaseChatManager.getRoomCreateTime(roomKey);
                if(creatRoomTime == 0) {
                    LogHelper.d(TAG, "single chat room create time is 0.. so wait = " + checkCnt);
                    // 방 정보가 올라올 때 까지 기다린다
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);

                LogHelper.e(TAG, "Single chat room create success " + roomKey);
                // Marks the room as having a message root and as active, so later sends go out
                // without asking for creation again.
                isMakedMessageRoot = true; // 단일 채팅방의 메시지 상태를 업데이트 함
                isRoomAcive = "Y";
                // The live listener starts from the creation time, and only when ChatManager has
                // no message reference yet.
                if(chatManager.hasMessageRef() == false) {
                    // 서버 메시지 생성 시간을 알아야 한다
                    chatManager.setFirstChatListen(roomKey, creatRoomTime);
                }
                // Sends whatever triggered creation: a pending upload, or the typed text.
                delaySendMsg();
            } else {
                LogHelper.e(TAG, "Multi chat room create success " + createdRoomKey);
                // A group room takes the created key. It is ready only when its data exists, its
                // type is "multiple" and it has at least one member, and each failed check waits
                // 200 ms and runs this method again.
                roomKey = createdRoomKey;

                // 그룹 채팅방은 방 정보가 준비될 때 까지 기다린다
                thisChatRoom = firebaseChatManager.getChatRoomInfo(roomKey);
                if(thisChatRoom == null) {
                    LogHelper.d(TAG, "multi chat room created. wait a room value");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                if("multiple".equals(thisChatRoom.getRoom_type()) == false) {
                    LogHelper.d(TAG, "multi chat room created. but not yet room multi room type");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                if(thisChatRoom.getMemberCnt() == 0) {
                    LogHelper.d(TAG, "multi chat room created. but not yet member");
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);

                // Only now is the room key known, so the service is told which room is on screen
                // and listening starts from time 0.
                MessageNoticeService.enterRoom(this, roomKey);
                chatManager.setRoomKey(roomKey);
                chatManager.setFirstChatListen(roomKey, 0);

                // Shared content for a new group room is sent here, once the room exists.
                try {
                    sendShareFileAndText();
                } catch (Exception e) {
                    LogHelper.e(TAG, "error sendShareFileAndText = " + e.getMessage());
                }
            }
        } else {
            // On failure only a toast is shown, and any pending firstSend flag stays set.
            Toast.makeText(this, R.string.chat_create_room_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void delaySendMsg() {
        // Only one pending item is sent per creation, in the order image, video, extra file, map.
        // Without any flag the typed text is sent.
        if(firstSendImage) {
            firstSendImage = false;
            startUploadImage();
        } else if(firstSendVideo) {
            firstSendVideo = false;
            startUploadVideo();
        } else if(firstSendExtraFile) {
            firstSendExtraFile = false;
            startUploadExtraFile();
        } else if(firstSendMap) {
            firstSendMap = false;
            startUploadMap();
        } else {
            String chatInputMsg = editChatInput.getText().toString();
            if(!chatInputMsg.isEmpty()) {
                chatManager.sendChatSingleMessage(roomKey, chatInputMsg, "text", singleOppUserID);
            }

            // The input box is cleared even when there was nothing to send.
            editChatInput.setText("");
        }
    }

    /**
     * Counts retry runs and appears only in the log message.
     */
    private int checkCnt = 0;
    private void roomCreatedButWaitRoomInfo(final String checkKey) {
        // 정보가 올라 올 때 까지 기다려야 한다
        syncProgressbar.setVisibility(View.VISIBLE);
        // Posting on the send button's view runs the retry on the main thread after 200 ms. Each
        // run calls notifyCreatedNewRoom as a success with the same key.
        chat_msg_send_btn.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyCreatedNewRoom(true, checkKey);
                checkCnt++;
            }
        }, 200);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 메시지 전송
    //////////////////////////////////////////////////////////////////////////////////////
    View.OnClickListener sendMsgBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String chatInputMsg = editChatInput.getText().toString();
            if(roomType.equalsIgnoreCase("single")){
                // When the single room must be created first, the text stays in the box.
                // delaySendMsg sends it once the room exists.
                if((isRoomCreated && !isMakedMessageRoot) || isRoomAcive.equalsIgnoreCase("N")) {
                    // 방만 생성 됐지 한번도 메시지를 보내지 못했다면??
                    // 우선 방을 먼저 생성하고 메시지를 보내도 보내게 함 (Request a make room..)
                    chatManager.execCreateChatSingleRoom(roomKey, singleOppUserID, chatTitle);
                    return;
                }
            } else {
                // A group room with one member or fewer, only this user, cannot receive messages,
                // so a toast is shown.
                if(chatMembers.size() <= 1) {
                    Toast.makeText(ChattingActivity.this, R.string.chat_no_chat_member, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // A group room still being created has no key yet.
            if(roomKey == null) {
                Toast.makeText(ChattingActivity.this, "No RoomKey", Toast.LENGTH_SHORT).show();
                return;
            }

            LogHelper.e(TAG, "send msg = " + chatInputMsg);
            // Empty text sends nothing, but the list still scrolls down and the box is cleared.
            if(!chatInputMsg.isEmpty()) {
                if(roomType.equalsIgnoreCase("single")) {
                    chatManager.sendChatSingleMessage(roomKey, chatInputMsg, "text", singleOppUserID);
                } else {
                    chatManager.sendChatMultipleMessage(roomKey, chatInputMsg);
                }
            }

            scrollDown();
            editChatInput.setText("");
        }
    };

    // 리스트 스크롤 리스너
    // 상 하단 스크롤 시 데이터 읽기 위해
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            // Only the state is stored here. The jump-to-bottom handler reads it to ignore taps
            // during a fling.
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // At the real bottom both the last row must be visible and no newer pages may remain.
            // For example, with first row 20, 10 visible and 30 total, the last row is visible.
            lastItemView = firstVisibleItem+visibleItemCount == totalItemCount && chatManager.isNoMoreDownMsg();
            if(lastItemView) {
                if(belowNotiRect.getVisibility() == View.VISIBLE) {
                    belowNotiRect.setVisibility(View.GONE);
                }

                if(toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.GONE);
                }
            } else {
                // Away from the bottom, the jump button shows only while the new-message bar is
                // hidden, so the two never show together.
                if(belowNotiRect.getVisibility() != View.VISIBLE) {
                    if(toEndChatMsgBtn.getVisibility() != View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 보이는 상태에서는 하단 이동 버튼을 가린다
                    if(toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                        toEndChatMsgBtn.setVisibility(View.GONE);
                    }
                }
            }

            // Reaching the top row asks for an older page. The progress bar shows only when
            // getUpperMessage returns true.
            if(firstVisibleItem == 0) {
                // 맨 위에 도달
                if(chatManager.getUpperMessage(roomKey)) {
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            } else if(firstVisibleItem+visibleItemCount == totalItemCount) {
                // 맨 아래에 도달
                if(stopGetDownMessage) {
                    // A fetch or search jump is already running, so no newer page is requested.
                    LogHelper.d(TAG, ">>>>> onScroll Down... now stopGetDownMessage true");
                    return;
                }

                if(chatManager.getDownMessage(roomKey)) {
                    // The row is recorded so notifyGetDownMessage can restore the position after
                    // the fetch.
                    stopGetDownMessage = true; // 아래로는 이동 불가 (여기서 메시지가 큰 폭으로 늘어나며 셋팅되면서 또 발생할 수 있다)
                    mFirstVisibleItem = firstVisibleItem;
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes ChatManager before the receivers are removed and the draft is saved.
        chatManager.onClosed();
        unregisterReceiver();
        LogHelper.d(TAG, "onDestroy");

        // 현재 채팅방에 남아 있는 임시 메시지 저장
        String inputMsg = editChatInput.getText().toString().trim();
        // Drafts longer than the cut-off are truncated to 500 characters before saving, so a
        // 600-character draft keeps its first 500.
        int dbMsgMaxLen = 500; // max text id is 512
        String saveMsg;
        if(inputMsg.length() > 512) {
            saveMsg = inputMsg.substring(0, dbMsgMaxLen);
        } else {
            saveMsg = inputMsg;
        }

        // The draft is stored per room, and onCreate restores it when an existing room is opened
        // again.
        DBManager.getInstance(this).updateTempMsg(roomKey, saveMsg);

        // 캐시 디렉토리 파일 전부 삭제
        CommUtil.deleteExternalCacheDir(this);
    }
}
