/*
 * Runs one SMS or MMS conversation between a chosen rep number and one or more customer numbers,
 * either by loading an existing room or by collecting recipients in a compose form first.
 * ParseMoSmsRoomManager holds rooms and does the sending, while ParseMoSmsChatManager loads and
 * pages messages and reports back through the SMSChatUIInterface callbacks implemented here.
 * roomKey, roomType, mRepNumber and mCustomerNumber are shared by both paths; when a new room is
 * needed, the typed message is sent only after the room callback or the first-message load
 * completes. Up to three images are resized into WorkingMessage entries, shown as thumbnails,
 * uploaded, and then sent as one MMS. A right-hand drawer lists members or search results, and
 * local broadcasts report room deletion, download progress and live-server reconnects.
 */
package kr.ne.pridania.ParseChat.MoSms;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.flexbox.FlexboxLayout;
import com.gun0912.tedpermission.PermissionListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.Component.MaxHeightScrollView;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMenuMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatSearchInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatActivityMenuMemberListAdapter;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAdapter.ChatSearchResultListAdapter;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.Organization.OrgUserDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.MainMenuUI.Sms.MMS.MMSUtil;
import kr.ne.pridania.MainMenuUI.Sms.MMS.UriImage;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.MainMenuUI.Sms.SmsAdapter.ContactSearchListAdapter;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.Chat.ChatThemeColor;
import kr.ne.pridania.ParseChat.Common.ConstantMessageActivity;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.AsyncDialog;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseMoSmsActivity extends BaseAppCompatActivity implements ParseMoSmsChatManager.SMSChatUIInterface {

    private static final String TAG = "ParseMoSmsActivity";

    private RelativeLayout belowNotiRect;
    private TextView notiyText;
    private RelativeLayout toEndChatMsgBtn;

    private ListView messagesListView;

    private DrawerLayout drawer_layout;
    private RelativeLayout chat_menu_wrap;
    private RelativeLayout right_drawerLayout;
    private RelativeLayout chatMenu;
    private ListView nowChatMemberList;
    private ListView nowCustomerList;
    private ImageButton exit_chat_room;

    /** new create sms*/
    private Spinner rep_number_spinner;

    private ProgressBar syncProgressbar;

    private RelativeLayout chatInputWrap;

    private RelativeLayout createNewSmsFormWrap;
    private FlexboxLayout addedMemberFlexboxLayout;
    private CustomEditText inputNumberEdit;
    private ImageView addContactBtn;
    private ImageView addNumberBtn;
    private LinearLayout contactSearchListViewWrap;
    private ListView contactSearchListView;
    private FrameLayout contactContainer;
    private MaxHeightScrollView mMaxHeightScrollView;
    /** new create sms*/

    /******** attach file **********/
    private HorizontalScrollView attachFileLayoutWrap;
    private LinearLayout attachFileLinearLayout;
    private LinearLayout addActionTypeWrap;

    private RelativeLayout add_photo_menu;
    private RelativeLayout add_camera_menu ;
    private RelativeLayout add_const_msg_menu;
    private ImageButton chat_attach_send_btn;

    private EditText editChatInput;
    private Button chat_msg_send_btn;

    /**
     * Message kind chosen by checkSmsOrMms: 0 goes with the "SMS" label, 1 is long text with no
     * attachment, and 3 is any message with an image attached. checkSmsOrMms vibrates only when
     * this value changes.
     */
    private int isInputMsgType = 0;

    private LinearLayout chat_back_text_wrap;
    private TextView chat_back_text;

    private RelativeLayout searchBtn;
    private RelativeLayout searcInputWrap;
    private RelativeLayout searchExitArrowBtn;
    private ImageButton searchOpenBtn;
    private CustomEditText searchInputEdit;
    private ArrayList<ChatSearchInfo> mSearchResultArrayList;
    private ChatSearchResultListAdapter searchResultListAdapter;

    private RelativeLayout searchResultLayout;
    private ListView searchResultListView;
    private TextView searchResultDesc;

    private ParseMoSmsRoomManager parseMoSmsRoomManager;
    private ParseMoSmsChatManager chatManager;

    /**
     * Read from the "isRoomCreated" intent extra. When true, the compose form is shown and
     * sendMessage decides between reusing a room and creating one; it is cleared once that choice
     * is made.
     */
    private boolean needCreateRoom;
    private String smsDN;
    /**
     * Comes from the intent, but sendMessage overwrites it for a new single room as rep number
     * plus "_" plus customer number. For a new multiple room it is replaced by the key that
     * notifyCreatedNewRoom receives.
     */
    private String roomKey = "";
    /**
     * Set from the "roomType" intent extra and overwritten by sendMessage when a room is composed.
     * sendMessage, sendFirstMsg and the upload callback use it to choose between the single and
     * multiple send calls.
     */
    private String roomType = "unknown"; // single, multiple
    private String searchTxt;

    /**
     * Server file names whose upload response has not arrived yet. When the last one is removed,
     * the MMS is sent.
     */
    private HashMap<String, String> uploadCheckMap;

    private ProgressDialog barProgressDialog;
    /**
     * Recipient limit read from FunctionMenu in onCreate. It caps both the compose chips and the
     * comma-separated customer list used for multiple sends.
     */
    private int max_send_sms_cnt;
    private AsyncDialog mAsyncDialog;
    /**
     * Attachments in the order they were added; it is kept in step with the thumbnail views in
     * attachFileLinearLayout. Its bytes count toward the MMS size limit, and the whole list is
     * passed to the MMS send calls.
     */
    private ArrayList<WorkingMessage> mMMSAttachMap;
    /**
     * Creates the upload map and the attachment list before any view exists, so the launchers and
     * receivers never see null collections.
     */
    public ParseMoSmsActivity() {
        uploadCheckMap  = new HashMap<String, String>();
        mMMSAttachMap   = new ArrayList<WorkingMessage>();
        isInputMsgType  = 0;
    }

    /**
     * Blocks onScroll from asking for newer messages while a down-load or a jump to a search hit
     * is in progress. The notifyGetUpDownMsg and notifyGetDownMessage callbacks clear it after
     * their delayed reposition.
     */
    private boolean stopGetDownMessage = false;
    /**
     * First visible row recorded when a down-load starts. notifyGetDownMessage scrolls back near
     * it.
     */
    int mFirstVisibleItem = 0;
    /**
     * Latest scroll state from onScrollStateChanged. The jump-to-bottom listener uses it to ignore
     * taps during a fling.
     */
    int mScrollState = 0;

    private ChatActivityMenuMemberListAdapter menuMemberListAdapter;
    private ArrayList<ChatMenuMemberInfo> chatMenuMemberInfoArrayList = new ArrayList<ChatMenuMemberInfo>();
    private LinearLayout chatMemberLayout;

    private ChatActivityMenuMemberListAdapter menuCustomerListAdapter;
    private ArrayList<ChatMenuMemberInfo> chatMenuCustomerInfoArrayList = new ArrayList<ChatMenuMemberInfo>();

    /**
     * True when the last row is visible and the chat manager has no newer messages to fetch.
     * updateChatUIList then auto-scrolls on a new message; otherwise it shows the notice banner.
     */
    private boolean lastItemView = true;
    private boolean isSMSWithAdmin = false;

    /**
     * Recipients chosen in the compose form, keyed by cleaned phone number so a number can be
     * added only once. Its size chooses between a single room and a multiple room in sendMessage.
     */
    private SimpleArrayMap<String, ContactsInfo> mRecipientList = new SimpleArrayMap<>();
    /** new create sms*/
    private String mRepNumber = "";
    /**
     * A single number for single rooms, or numbers joined by commas for multiple rooms. Code that
     * needs a count or a list splits it on ",".
     */
    private String mCustomerNumber = "";
    /**
     * Set when sendMessage finds that the composed room already exists. notifyGetInitFirstMessage
     * then sends the typed text once the history has loaded, and clears the flag.
     */
    private boolean isSendFirstMsg = false;
    /**
     * Rep numbers returned by the server. updateRepNumberSpinner inserts the placeholder label at
     * index 0, so a spinner position is also a valid index into this list.
     */
    private List<String> rep_number_list = new ArrayList<String>();
    /** new create sms*/

    private Map<String,String> repNumberNameSet = null;

    /**
     * Shared by the new-message banner and the jump-to-end button. If the newest message is
     * already loaded, it scrolls to the bottom; otherwise it reloads the newest page from the
     * server, and notifyGetInitFirstMessage then scrolls down.
     */
    View.OnClickListener belowNotiAndToEndBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps while the list is flinging, because a selection set mid-fling would be
            // overridden by the ongoing scroll.
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                LogHelper.d(TAG, "now Scrolling..");
                return;
            }

            if (chatManager.isNoMoreDownMsg()) {
                // 최신 메시지까지 받은 경우 스크롤 다운
                scrollDown();
            } else {
                // 최신 메시지를 다시 가져온다.
                LogHelper.d(TAG, "belowNotiRect setOnClickListener get chat message 100");
                syncProgressbar.setVisibility(View.VISIBLE);
                chatManager.getFirstMsgFromParse(roomKey);
            }

            // Both controls are hidden whichever branch ran, since the user has asked to go to the
            // end.
            belowNotiRect.setVisibility(View.GONE);
            toEndChatMsgBtn.setVisibility(View.GONE);
        }
    };

    /**
     * Handles the three entries of the attachment menu: gallery, camera and saved phrases. The
     * limit of three images is checked against the thumbnail count.
     */
    View.OnClickListener attachBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id           = v.getId();
            // Counts thumbnail views rather than mMMSAttachMap, because a view is added in the
            // same UI step as its list entry and the views are what the user sees.
            int curCnt       = attachFileCnt();

            switch (id) {
                case R.id.add_photo_menu:
                    selectImageFiles(3-curCnt);
                    break;
                case R.id.add_camera_menu:
                    // The camera adds one image at a time, so it is refused outright once three
                    // are attached.
                    if (3 == curCnt) {
                        Toast.makeText(ParseMoSmsActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // From Android 10 (Q) on, only CAMERA is requested; earlier versions also ask
                    // for WRITE_EXTERNAL_STORAGE before the capture intent is built.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        CommUtil.permissionCheck(ParseMoSmsActivity.this, new PermissionListener() {
                            @Override public void onPermissionGranted() {
                                requestTakePhoto();
                            }

                            @Override public void onPermissionDenied(List<String> deniedPermissions) {
                                LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                            }
                        }, getString(R.string.login_fail_by_permission2), Manifest.permission.CAMERA);
                    } else {
                        CommUtil.permissionCheck(ParseMoSmsActivity.this, new PermissionListener() {
                            @Override public void onPermissionGranted() {
                                requestTakePhoto();
                            }

                            @Override public void onPermissionDenied(List<String> deniedPermissions) {
                                LogHelper.e(TAG, "onPermissionDenied - CAMERA, WRITE_EXTERNAL_STORAGE");
                            }
                        }, getString(R.string.login_fail_by_permission2), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    break;
                // Opens the saved-phrase screen with m_type "MO". The chosen text comes back
                // through launcher_GET_CONST_MSG.
                case R.id.add_const_msg_menu:
                    Intent intent_const_msg_id = new Intent(ParseMoSmsActivity.this, ConstantMessageActivity.class);
                    intent_const_msg_id.putExtra("m_type", "MO");
                    launcher_GET_CONST_MSG.launch(intent_const_msg_id);
                    break;
            }
        }
    };

    /**
     * Result launchers are created as field initializers because AndroidX requires
     * registerForActivityResult before the activity reaches STARTED. This one handles the document
     * picker opened by selectImageFiles.
     */
    ActivityResultLauncher<Intent> launcher_ATTACH_IMAGE_QOS = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK) return;

                showAttachLayout(false);
                Intent data = result.getData();
                ArrayList<Uri> mUris = new ArrayList<Uri>();
                // With several picks the URIs arrive in ClipData; a single pick may arrive in
                // getData instead, so both are checked.
                if (data.getClipData() != null) {
                    // multiple files were selected
                    int count = data.getClipData().getItemCount();
                    int curCnt = attachFileCnt();
                    // Worked example: with 2 images attached and 4 picked, 2+4 > 3 shows the
                    // toast. In the loop, curCnt becomes 3 at i=0, so one URI is kept; it becomes
                    // 4 at i=1, so the loop breaks.
                    if (curCnt+count > 3) {
                        Toast.makeText(ParseMoSmsActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                    }
                    for(int i = 0; i < count; i++) {
                        curCnt++;
                        if (curCnt > 3) {
                            break;
                        }
                        Uri imageUri = data.getClipData().getItemAt(i).getUri();
                        mUris.add(imageUri);
                        // Persists read access so the URI can still be opened later by the async
                        // resize and by the image viewer, after the picker's temporary grant would
                        // lapse.
                        getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    addImageAsync(mUris);
                } else if (data.getData() != null){
                    Uri imageUri = data.getData();
                    mUris.add(imageUri);
                    getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    addImageAsync(mUris);
                }
            });

    /**
     * Expects an ArrayList of URIs in the "all_uri" extra and passes it to addImageAsync. A null
     * list is ignored inside addImageAsync.
     */
    ActivityResultLauncher<Intent> launcher_ATTACH_IMAGE = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK) return;

                showAttachLayout(false);
                Intent data = result.getData();
                ArrayList<Uri> mUris = null;
                if (data != null) {
                    mUris = (ArrayList<Uri>) data.getSerializableExtra("all_uri");
                    addImageAsync(mUris);
                }
            });

    /**
     * The camera writes to the temp file named in requestTakePhoto, so the result is looked up by
     * take_photo_fileName rather than read from the returned intent.
     */
    ActivityResultLauncher<Intent> launcher_TAKE_PICTURE = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK) return;

                showAttachLayout(false);
                ArrayList<Uri> mUris = new ArrayList<Uri>();
                // If the temp file cannot be resolved, nothing is attached and no message is
                // shown.
                Uri real = SmsUtil.getTempFileURI(ParseMoSmsActivity.this,ParseMoSmsActivity.this.take_photo_fileName);
                if (real != null) {
                    mUris.add(real);
                    addImageAsync(mUris);
                }
            });

    /**
     * Written by requestTakePhoto before the camera starts and read in launcher_TAKE_PICTURE. A
     * second capture replaces it.
     */
    private String take_photo_fileName = null;

    /**
     * Prepares a timestamped temp file, for example "tmp_photo_1700000000000.jpg", and asks the
     * camera app to write the full picture there through EXTRA_OUTPUT.
     */
    private void requestTakePhoto() {
        LogHelper.d(TAG, "requestTakePhoto");
        take_photo_fileName = "tmp_photo_"+System.currentTimeMillis() + ".jpg";

        Uri outputFileUri = SmsUtil.makeTempFileURI(ParseMoSmsActivity.this,take_photo_fileName);
        // Without an output URI the camera would have nowhere to write, so the capture is not
        // started.
        if (outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return;
        }

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // From Android 7 (N) on, the URI is passed with a read grant flag on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // A device with no camera app throws ActivityNotFoundException; this is turned into a
        // toast.
        try {
            launcher_TAKE_PICTURE.launch(captureIntent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the saved phrase into the input and replaces any text already there. setText fires
     * sendMsgWatcher, which updates the send button and the SMS/MMS label.
     */
    ActivityResultLauncher<Intent> launcher_GET_CONST_MSG = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK) return;

                showAttachLayout(false);
                Intent data = result.getData();
                if (data != null) {
                    String m = data.getStringExtra("message");
                    if (m != null) {
                        editChatInput.setText(m);
                    }
                }
            });

    /**
     * 동영상 촬영 가능 시간(초) 후보
     */
    private static final int[] sVideoDuration = {
            0, 5, 10, 15, 20, 30, 40, 50, 60, 90, 120
    };

    /**
     * 남은 용량으로 촬영 가능한 최대 시간(초)을 구한다.
     */
    public int getVideoCaptureDurationLimit(long bytesAvailable) {
        CamcorderProfile camcoder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        // CamcorderProfile.get can yield no low-quality profile; in that case no recording time is
        // allowed.
        if (camcoder == null) {
            return 0;
        }
        // Converts bytes to bits and divides by the combined audio and video bit rate. Example:
        // 1,000,000 bytes is 8,000,000 bits; at a combined 100,000 bit/s that gives 80 seconds,
        // and the loop returns 60, the largest candidate not above 80.
        long targetSize = bytesAvailable * 8;
        long bitrate = camcoder.audioBitRate + camcoder.videoBitRate;
        long sec     = targetSize / bitrate;

        // Scans the candidates from longest to shortest so that the first match is the largest one
        // that fits. Fewer than 5 seconds matches the leading 0.
        for (int i = sVideoDuration.length - 1; i >= 0; i--) {
            if (sec >= sVideoDuration[i]) return sVideoDuration[i];
        }
        return 0;
    }

    /**
     * Creates the AsyncDialog on first use and reuses it afterwards.
     */
    AsyncDialog getAsyncDialog() {
        if (mAsyncDialog == null) {
            mAsyncDialog = new AsyncDialog(this);
        }
        return mAsyncDialog;
    }

    private void addVideoAsync(Uri uri, final boolean append) {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
            }
        }, null, R.string.sms_adding_attachments_title);
    }


    /**
     * Turns each URI into a resized JPEG WorkingMessage and hands it to showMMSAttachFile. Toasts
     * and view changes inside the runnable go through runOnUiThread.
     */
    private void addImageAsync(final ArrayList<Uri> uriList) {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
                if (uriList == null) return;

                for (Uri imageUri : uriList) {
                    // Asynchronously fetch the image and resize it
                    WorkingMessage message = new WorkingMessage();

                    UriImage image = new UriImage(ParseMoSmsActivity.this, imageUri);

                    // An image that cannot be parsed stops the whole batch here with return, so
                    // later URIs in the list are not attached.
                    if (!image.getImageParsingOk()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.d(TAG, "getImageParsingOk failed..");
                                Toast.makeText(ParseMoSmsActivity.this, R.string.sms_cant_attach_image, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    image.getHeight();
                    image.getWidth();

                    try {
                        // Scales the image to fit 1280 by 1280 pixels and keeps the byte count
                        // under MMSUtil.MAX_MESSAGE_SIZE minus 5000.
                        byte[] resizedData = image.getResizedImageData(image.getWidth(), image.getHeight(),
                                1280, 1280, MMSUtil.MAX_MESSAGE_SIZE-5000);
                        if ((resizedData != null) && (resizedData.length > 0)) {
                            message.mAttachmentType = 1;
                            message.imageBytes      = resizedData;
                            String imgFileName = image.getSrc();
                            String ext = ChatUtils.Extension(imgFileName).toLowerCase();
                            // The data is treated as JPEG after resizing, so a png name gets a jpg
                            // extension. Example: "pic.png" has ext "png"; substring(0, 7-3) is
                            // "pic.", which gives "pic.jpg".
                            if (TextUtils.equals(ext, "png")) {
                                message.mOriginFileName = imgFileName.substring(0, imgFileName.length() - ext.length()) + "jpg";
                            } else {
                                message.mOriginFileName = imgFileName;
                            }
                            message.mUri            = image.getUri();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.e(TAG, "error get Image data");
                                    Toast.makeText(ParseMoSmsActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // An empty or failed resize skips only this image; continue moves on
                            // to the next URI.
                            continue;
                        }
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "error addImageAsync = " + ex.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.e(TAG, "error get Image data");
                                Toast.makeText(ParseMoSmsActivity.this, R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                            }
                        });
                        continue;
                    }

                    // Accepts the image only while the bytes already attached plus this one stay
                    // under MMSUtil.MAX_MMS_SIZE; otherwise it shows the size-exceeded toast and
                    // drops the image.
                    if ( ( getCurretnAttachSize()+message.imageBytes.length ) < MMSUtil.MAX_MMS_SIZE) {
                        showMMSAttachFile(message);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.d(TAG, "MMS max size reached..");
                                Toast.makeText(ParseMoSmsActivity.this, R.string.sms_max_mms_size_exceed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }, null, R.string.sms_adding_attachments_title);
    }

    /**
     * Sums the resized bytes of every attachment in mMMSAttachMap; an empty list gives 0.
     */
    private int getCurretnAttachSize() {
        int len = 0;
        for (WorkingMessage item : mMMSAttachMap) {
            len += item.imageBytes.length;
        }
        LogHelper.d(TAG, "getCurretnAttachSize = "+len);
        return len;
    }

    /**
     * Builds the thumbnail for one attachment on the UI thread, wiring a tap to open the full
     * image and the delete button to remove it. The list entry and the view are added together so
     * the two stay in step.
     */
    private void showMMSAttachFile(WorkingMessage workingMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = View.inflate(ParseMoSmsActivity.this, R.layout.layout_attachment_view, null);

                // The original file name is the tag that links the view, its delete button and the
                // list entry.
                view.setTag(workingMessage.mOriginFileName);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = ((String)v.getTag());
                        LogHelper.d(TAG, "image click = "+tag);
                        // Finds the first list entry whose name matches the tag, ignoring case,
                        // and opens its URI in the image viewer.
                        for (int i=0; i < mMMSAttachMap.size(); i++) {
                            WorkingMessage item = mMMSAttachMap.get(i);
                            if (tag.equalsIgnoreCase(item.mOriginFileName)) {
                                AvatarViewActivity.viewAvatarImage(ParseMoSmsActivity.this, item.mUri);
                                return;
                            }
                        }
                    }
                });

                ImageView img = view.findViewById(R.id.attachFileImageView);
                ImageView btn = view.findViewById(R.id.attachDeleteBtn);
                // Decodes the stored JPEG bytes and scales them to the mms_thumb_size resource for
                // display only; the bytes to upload stay unchanged.
                Bitmap bmp =  BitmapFactory.decodeByteArray(workingMessage.imageBytes, 0, workingMessage.imageBytes.length);
                int thumbSize = getResources().getInteger(R.integer.mms_thumb_size);
                img.setImageBitmap(CommUtil.resizeBitmapImageForUI(bmp, thumbSize));
                LogHelper.d(TAG, "bmp.getWidth()"+bmp.getWidth());
                LogHelper.d(TAG, "bmp.getHeight()"+bmp.getHeight());
                btn.setTag(workingMessage.mOriginFileName);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = ((String)v.getTag());
                        LogHelper.d(TAG, "image delete click = "+tag);
                        removeAttachFileView(tag);
                    }
                });

                // Adding here, inside the UI runnable, keeps attachFileCnt and mMMSAttachMap the
                // same size.
                mMMSAttachMap.add(workingMessage);
                attachFileLinearLayout.addView(view);
                attachFileLayoutWrap.setVisibility(View.VISIBLE);

                // An attachment can enable sending with no text and forces the MMS label, so both
                // are refreshed.
                updateSendBtn();
                checkSmsOrMms();
            }
        });
    }

    /**
     * Removes the first thumbnail whose tag matches the file name, ignoring case, together with
     * its list entry.
     */
    private void removeAttachFileView(String fileName) {
        int cnt = attachFileCnt();
        for (int i=0; i < cnt; i++ ) {
            View mCheckView  = attachFileLinearLayout.getChildAt(i);
            if (mCheckView.getTag() != null) {
                if (fileName.equalsIgnoreCase((String)mCheckView.getTag())) {
                    // The loop breaks right after removeViewAt, so the shifted child indexes are
                    // never read.
                    attachFileLinearLayout.removeViewAt(i);

                    // remove attachFileInfo in arrayList
                    removeAttachInfoInArrayList(fileName);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }

        int curCnt = attachFileCnt();
        // When the last thumbnail is gone, it hides the strip, empties the list, disables sending
        // if there is no text, and returns the label to SMS or MMS by length.
        if (curCnt == 0) {
            attachFileLayoutWrap.setVisibility(View.GONE);
            mMMSAttachMap.clear();

            updateSendBtn();
            checkSmsOrMms();
        }
    }

    /**
     * Drops only the first entry with a matching name, then stops.
     */
    private void removeAttachInfoInArrayList(String fileName) {
        for (int i =0; i < mMMSAttachMap.size(); i++) {
            WorkingMessage info = mMMSAttachMap.get(i);
            if (fileName.equalsIgnoreCase(info.mOriginFileName)) {
                mMMSAttachMap.remove(i);
                return;
            }
        }
    }

    /** Chat search area */
    private void getMessageBySearchKey(long search_time) {
        LogHelper.d(TAG, "getMessageBySearchKey "+search_time);
        syncProgressbar.setVisibility(View.VISIBLE);
        // Asks the chat manager for messages around the search hit's transaction time; the result
        // comes back through one of the UI callbacks.
        chatManager.getMessageBySearchTransactionTime(search_time,searchTxt) ;
    }

    /**
     * A tap on a staff member in the drawer looks up their organisation record by the stored
     * number and opens the detail screen. If the number is unknown, it only logs.
     */
    AdapterView.OnItemClickListener chatMemberListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ChatMenuMemberInfo info = menuMemberListAdapter.getItem(position);
            LogHelper.d(TAG, "Select chat member = " + info.userid);
            if (info != null ) {
                if (info.userid != null && !info.userid.isEmpty()) {
                    // The member's userid is treated as a phone number for this lookup.
                    OrgUserInfo user = ManageAllContactInfo.getInstance(ParseMoSmsActivity.this).getOrgUserInfoByNumber(info.userid);
                    if (user != null) {
                        OrgUserDetailViewActivity.viewOrgUserDetailInformation(ParseMoSmsActivity.this, user);
                    } else {
                        LogHelper.e(TAG, "no user info in getOrgUserInfoById = " + info.userid);
                    }
                    return;
                }
            }
        }
    };

    /**
     * A tap on a customer in the drawer starts an audio call to that customer's number.
     */
    AdapterView.OnItemClickListener customerMemberListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ChatMenuMemberInfo info = menuCustomerListAdapter.getItem(position);
            LogHelper.d(TAG, "Select chat member = " + info.userid);
            if (info != null ) {
                if (info.userid != null && !info.userid.isEmpty()) {
                    VOIPService.startActionIDialCall(ParseMoSmsActivity.this, info.userid, PridaniaRTC.RTCType.AUDIO);
                    return;
                }
            }
        }
    };

    /**
     * A tap on a search result closes the drawer and loads the conversation around that message's
     * transaction time.
     */
    AdapterView.OnItemClickListener searchListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (searchResultListAdapter != null) {
                LogHelper.d(TAG, "searchListViewClickListener "+position);
                // Set first so that the scroll caused by the jump does not start a down-load.
                stopGetDownMessage = true;
                drawer_layout.closeDrawer(right_drawerLayout);

                ChatSearchInfo info = searchResultListAdapter.getItem(position);
                getMessageBySearchKey(info.transaction_time);
            }
        }
    };

    /**
     * Asks for confirmation, then asks the room manager to leave the room and closes the screen.
     */
    View.OnClickListener exitRoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            new AlertDialog.Builder(ParseMoSmsActivity.this,  R.style.AlertDialogeTheme)
                    .setTitle(R.string.sms_room_exit_title)
                    .setMessage(R.string.sms_room_exit_msg)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // execExitSmsRoom takes a JSON array, so the current key is
                                    // wrapped as a one-item array. Any exception is swallowed and
                                    // the activity still finishes.
                                    JSONArray roomList = new JSONArray();
                                    try {
                                        roomList.put(roomKey);
                                        parseMoSmsRoomManager.execExitSmsRoom(roomList);
                                    } catch (Exception e) {

                                    }

                                    // Pauses 100 ms on the UI thread before finish.
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                            }).setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();

        }
    };

    /********************************************
     * drawer_layout right menu
     * *****************************************/
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The drawer lists need the room's member data, so nothing opens while room info is
            // missing, for example before a new room has been created.
            RoomListInfo chatroominfo = parseMoSmsRoomManager.getChatRoomInfo(roomKey);
            if(chatroominfo ==null)
            {
                LogHelper.e(TAG,"menuClickListener mo sms room is null"+roomKey);
                return;
            }
            // Hides the keyboard, shows the member pane instead of search results, and rebuilds
            // both lists before the drawer slides in.
            hideChatInputWindow(editChatInput);
            searchResultLayout.setVisibility(View.GONE);
            chatMemberLayout.setVisibility(View.VISIBLE);
            reSortChatMenuListAndShow() ;
            drawer_layout.openDrawer(right_drawerLayout);
        }
    } ;

    /**
     * Routes the three search controls: open the search bar, close it, and reopen the result
     * drawer.
     */
    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.searchBtn:
                    showSearchInputLayout(true);
                    break;
                case R.id.searchExitArrowBtn:
                    showSearchInputLayout(false);
                    break;
                case R.id.searchOpenBtn:
                    openSearchResultSlideMenu();
                    break ;
            }
        }
    } ;

    /**
     * Keeps the right drawer swipeable only while it is open.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // Unlocks so the open drawer can be swiped shut.
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, right_drawerLayout);
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            // Locked closed, the drawer cannot be swiped open; only the menu and search paths open
            // it with openDrawer.
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    } ;

    /**
     * Rebuilds the customer and member lists in the drawer from the current numbers and room info,
     * using a placeholder name for unknown numbers.
     */
    private void reSortChatMenuListAndShow() {
        LogHelper.e(TAG, "reSortChatMenuListAndShow");
        // customer
        String[] cList = mCustomerNumber.split(",");
        // mCustomerNumber is split on commas: "0101,0102" gives two rows. An empty string still
        // splits into one empty entry, which gives one row with an empty number.
        chatMenuCustomerInfoArrayList.clear();
        for (String user: cList) {
            String displayName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(user);
            if (displayName == null) {
                displayName = getString(R.string.call_user_unknown);
            }
            ChatMenuMemberInfo memberInfo = new ChatMenuMemberInfo(user, displayName, "");
            chatMenuCustomerInfoArrayList.add(memberInfo);
        }
        // Ordered by ChatMenuMemberInfo's own comparison, then handed to the adapter and redrawn.
        Collections.sort(chatMenuCustomerInfoArrayList);
        menuCustomerListAdapter.setData(chatMenuCustomerInfoArrayList);
        nowCustomerList.invalidateViews();

        // member
        ArrayList<ChattingMemberInfo> members = parseMoSmsRoomManager.getChatRoomInfo(roomKey).getMembers();
        // Members come from the room info in the room manager. menuClickListener has checked
        // beforehand that the room info exists.
        chatMenuMemberInfoArrayList.clear();
        for (ChattingMemberInfo user: members) {
            String displayName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(user.userid);
            if (displayName == null) {
                displayName = getString(R.string.call_user_unknown);
            }
            ChatMenuMemberInfo memberInfo = new ChatMenuMemberInfo(user.userid, displayName, "");
            chatMenuMemberInfoArrayList.add(memberInfo);
        }

        Collections.sort(chatMenuMemberInfoArrayList);
        menuMemberListAdapter.setData(chatMenuMemberInfoArrayList);
        nowChatMemberList.invalidateViews();
    }

    /**
     * Closes this screen when a broadcast reports that this room was deleted; PARAM1 is compared
     * to roomKey ignoring case.
     */
    private BroadcastReceiver mRoomDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String room_key = intent.getStringExtra("PARAM1");
            if (roomKey != null && roomKey.equalsIgnoreCase(room_key)) {
                LogHelper.d(TAG, "mRoomDeleted = " + room_key);
                finish();
            }
        }
    };

    /**
     * Shows attachment download progress for this room and redraws the visible rows when the
     * download ends.
     */
    private final BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (messagesListView == null) {
                LogHelper.e(TAG, "messagesListView is null");
                return;
            }
            if (messagesListView.getAdapter() == null) {
                LogHelper.e(TAG, "messagesListView getAdapter is null");
                return;
            }

            // Progress is ignored until the list has an adapter with at least one message.
            if (messagesListView.getAdapter().getCount() == 0) {
                LogHelper.e(TAG, "messagesListView getAdapter getCount is 0");
                return;
            }

            String fileNm        = intent.getStringExtra("fileName");
            String uploadmsgType = intent.getStringExtra("uploadMsgType");
            String rKey          = intent.getStringExtra("roomKey");

            int percent          = intent.getIntExtra("percent", 0);

            // A missing "finish" extra defaults to true, so such a broadcast is handled as a
            // completed download.
            boolean finish       = intent.getBooleanExtra("finish", true);

            // A broadcast without a roomKey is treated as belonging to this room; only a different
            // key is skipped.
            if (rKey != null && !rKey.equalsIgnoreCase(roomKey)) {
                LogHelper.d(TAG, "Other room download... so return " + rKey);
                return;
            }

            launchDownloadDialog();

            LogHelper.d(TAG, "download info = " + rKey + " " +uploadmsgType +" "+percent + " " + finish + " " + fileNm );
            updateDownloadPercent(percent);

            // Calls getView with each visible child so the adapter rebinds those rows in place,
            // for example to show a file that has just been downloaded.
            if (percent == 100 || finish == true) {
                int first = messagesListView.getFirstVisiblePosition();
                int last  = messagesListView.getLastVisiblePosition();

                for (int i = first; i <= last; i++) {
                    View view = messagesListView.getChildAt(i - first);
                    messagesListView.getAdapter().getView(i, view, messagesListView);
                    hideDownloadDialog();
                }
            }
        }
    };

    /**
     * When the live server reconnects, reloads the newest page so messages missed while
     * disconnected are fetched.
     */
    private BroadcastReceiver mParseLiveServerConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "mParseLiveServerConnected");
            try {
                if (chatManager != null) {
                    // A brand-new compose screen has no room yet, so an empty key skips the
                    // reload.
                    if(!roomKey.isEmpty())
                        chatManager.getFirstMsgFromParse(roomKey);
                }
            } catch (Exception exception) {
                // A null roomKey also lands here, because isEmpty is called on it; the catch only
                // logs.
                if (chatManager == null) {
                    LogHelper.e(TAG, "err BroadcastReceiver mParseLiveServerConnected chatManager is null, and room : " + roomKey);
                }
                LogHelper.e(TAG, "err BroadcastReceiver mParseLiveServerConnected "+exception.getMessage());
            }
        }
    };

    /**
     * Counts the 200 ms retries in roomCreatedButWaitRoomInfo; it is used only in log lines.
     */
    private int checkCnt = 0;

    /**
     * Registers the three local receivers: room deletion, download progress, and live-server
     * reconnect. unregisterReceiver undoes them in onDestroy.
     */
    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mRoomDeleted, new IntentFilter("local_br_msg_room_delete")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mUpdateProgressReceiver, new IntentFilter("chat.progress_update")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mParseLiveServerConnected, new IntentFilter("parse.live.query.connect")
        );
    }

    /**
     * Must match registerReceiver, because LocalBroadcastManager keeps each receiver, and with it
     * this activity, until it is unregistered.
     */
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRoomDeleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mParseLiveServerConnected);
    }

    /**
     * Back closes the top layer first, in this order: attachment menu, drawer, search bar. Only
     * when none is open does it mark the room as read and finish.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override public void handleOnBackPressed() {
            if(addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            } else if (drawer_layout.isDrawerOpen(right_drawerLayout)) {
                drawer_layout.closeDrawer(right_drawerLayout);
            } else if (searcInputWrap.getVisibility() == View.VISIBLE) {
                showSearchInputLayout(false);
            } else {
                initUnreadCnt();
                ParseMoSmsActivity.this.finish();
            }
        }
    };

    /**
     * The order matters: the layout is set before setContent looks up views, the chat manager is
     * created before it is given this UI and the adapter, and the intent is read before the
     * compose or existing-room path is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.e(TAG, "onCreate");
        // Back handling goes through the AndroidX dispatcher, tied to this activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        try {
            setDisplayWidthForImage();

            isSMSWithAdmin = false;
            // Read once here; both recipient-limit checks use this value.
            max_send_sms_cnt = FunctionMenu.getMaxSmsSendCnt(this);
            setContentView(R.layout.activity_mo_sms);
            // Registered before any room work, so a deletion or reconnect that arrives during
            // setup is still seen.
            registerReceiver();

            parseMoSmsRoomManager = ParseUserManager.getInstance().getParseMoSmsRoomManager();
            chatManager = new ParseMoSmsChatManager(this);

            repNumberNameSet = parseMoSmsRoomManager.getrepNumberNameSet();

            smsDN = SharedPreferenceManager.getMySmsDN(ParseMoSmsActivity.this);

            // roomKey, roomType and needCreateRoom must be known before setContent and the branch
            // below.
            getIntentValue();
            setContent();
            setChatTheme();

            chatManager.setChatUIInterface(this);

            // A compose start shows the empty form with no recipient chips yet; an existing room
            // loads its history.
            if (needCreateRoom) {
                createNewSmsFormWrap.setVisibility(View.VISIBLE);
                addedMemberFlexboxLayout.setVisibility(View.GONE);
                initCreateRoom();
            } else {
                createNewSmsFormWrap.setVisibility(View.GONE);
                initExistedRoom();
            }

            // The rep-number list is fetched in both modes, because sending checks the chosen
            // number against it.
            requestGetMyRepNumberList();

            menuMemberListAdapter = new ChatActivityMenuMemberListAdapter(ParseMoSmsActivity.this, chatMenuMemberInfoArrayList);
            menuMemberListAdapter.setMode(ChatActivityMenuMemberListAdapter.CHAT_MODE.MO_SMS);
            menuMemberListAdapter.setEnable(true);
            nowChatMemberList.setAdapter(menuMemberListAdapter);

            menuCustomerListAdapter = new ChatActivityMenuMemberListAdapter(ParseMoSmsActivity.this, chatMenuCustomerInfoArrayList);
            menuCustomerListAdapter.setMode(ChatActivityMenuMemberListAdapter.CHAT_MODE.MO_SMS);
            menuCustomerListAdapter.setEnable(true);
            nowCustomerList.setAdapter(menuCustomerListAdapter);

            // Extras that prefill recipients, images or text apply only to a new conversation.
            if (needCreateRoom) {
                check_CONTACT_SELECT_RESULT_action();
                check_SEND_SMS_REQ_action();
                checkShareAction();
            }

            if (isSMSWithAdmin) {
                chatInputWrap.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Any failure during setup closes the screen with a toast rather than leaving a
            // half-built UI.
            LogHelper.e(TAG, "error ParseSmsActivity " + ex.getMessage());
            Toast.makeText(this, R.string.sms_cant_start, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Applies the stored chat theme to the status bar, list background, header and search bar.
     */
    private void setChatTheme() {
        ChatThemeColor theme = ChatThemeColor.valueOf(SharedPreferenceManager.getChatTheme(this));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, theme.bgColor));
        // THEME_1 turns on the light status-bar flag, so the bar shows dark icons; other themes
        // clear only that flag and keep the other UI flags.
        if (theme == ChatThemeColor.THEME_1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        messagesListView.setBackgroundResource(theme.bgColor);
        chat_menu_wrap.setBackgroundResource(theme.bgColor);
        chat_back_text.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));
        ((ImageView)findViewById(R.id.chat_back_text_icn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));
        ((ImageView)findViewById(R.id.searchIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));
        ((ImageView)findViewById(R.id.chatMenuIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));

        searcInputWrap.setBackgroundResource(theme.bgColor);
        CustomEditText input = findViewById(R.id.searchInputEdit);
        input.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));
        input.setHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));
        input.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));
        ((ImageView)findViewById(R.id.searchExitArrowIcn)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));
    }

    /**
     * Adds recipients from contact indexes in the "contact_selected" extra once the full contact
     * list has loaded.
     */
    private void check_CONTACT_SELECT_RESULT_action() {
        if (getIntent().hasExtra("contact_selected")) {
            ArrayList<String> idxList = getIntent().getStringArrayListExtra("contact_selected");
            // A set gives a fast membership test while the full contact list is scanned.
            final HashSet<String> checkIdxSet = new HashSet<>(idxList.size());
            for (String data: idxList) {
                checkIdxSet.add(data);
            }

            // The contact list arrives through a callback, so recipients appear after onCreate
            // returns. Nothing is added if no index matches.
            ManageAllContactInfo.getInstance(this).getAllContactList(this, false, new ManageAllContactInfo.ContactListRequestInterface() {
                @Override
                public void notifyContactList(ArrayList<ContactsInfo> allContacts) {
                    ArrayList<ContactsInfo> filtered = new ArrayList<>();
                    for (ContactsInfo info: allContacts) {
                        if (checkIdxSet.contains(info.idx)) {
                            filtered.add(info);
                        }
                    }

                    if (filtered.size() > 0) {
                        selectDoneContactList(filtered);
                    }
                }
            }, "ParseMoSmsActivity CONTACT_SELECT_RESULT");
        }
    }

    /**
     * Turns each number in "send_sms_req" into a minimal contact with a looked-up name, which may
     * be null, and adds them as recipients.
     */
    private void check_SEND_SMS_REQ_action() {
        if (getIntent().hasExtra("send_sms_req")) {
            ArrayList<ContactsInfo> list = new ArrayList<>();
            for (String number: getIntent().getStringArrayListExtra("send_sms_req")) {
                String name = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(number);
                ContactsInfo contactsInfo = new ContactsInfo();
                contactsInfo.primary_number = number;
                contactsInfo.username = name;
                list.add(contactsInfo);
            }
            selectDoneContactList(list);
        }
    }

    /**
     * Prefills from a share: images are attached, up to three, or the text goes into the input.
     */
    private void checkShareAction() {
        if (getIntent().hasExtra("shareType")) {
            String shareType = getIntent().getStringExtra("shareType");
            LogHelper.d(TAG, "checkShareAction type = "+shareType);
            if (shareType.equals("image") && getIntent().hasExtra("shareImages")) {
                ArrayList<Uri> imgList = getIntent().getParcelableArrayListExtra("shareImages");
                // Keeps the first three shared images and warns. Example: 5 shared gives items 0
                // to 2 attached and a toast.
                if (imgList.size() > 3) {
                    ArrayList<Uri> mUris = new ArrayList<Uri>();
                    for (int i = 0; i < 3; i++) {
                        mUris.add(imgList.get(i));
                    }
                    addImageAsync(mUris);
                    Toast.makeText(ParseMoSmsActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
                } else {
                    addImageAsync(imgList);
                }
            } else if (shareType.equals("text") && getIntent().hasExtra("shareText")) {
                // Shared text replaces the input, which fires sendMsgWatcher to enable sending.
                String text = getIntent().getStringExtra("shareText");
                editChatInput.setText(text);
            } else {
                LogHelper.e(TAG, "checkShareAction - abnormal action");
            }
        }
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
     * Reattaches this screen to the chat manager, marks the room as read, and tells the notice
     * service which room is on screen so its notifications are cancelled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume");
        if (chatManager != null) {
            chatManager.setChatUIInterface(this);
        }
        initUnreadCnt();
        // For a compose screen, roomKey may still be empty or null at this point.
        MessageNoticeService.enterMoSmsRoom(ParseMoSmsActivity.this, roomKey);
        MessageNoticeService.pushSmsNotiyCancel(ParseMoSmsActivity.this, roomKey);
    }

    /**
     * Detaching the UI stops chat callbacks from touching views while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.e(TAG, "onPause");
        if (chatManager != null) {
            chatManager.setChatUIInterface(null);
        }
        // Passes the literal "onPause" in place of a room key, so the service no longer matches
        // this room as the open one.
        MessageNoticeService.enterMoSmsRoom(ParseMoSmsActivity.this, "onPause");
    }

    /**
     * Both orientations recompute the image width from the new window size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDisplayWidthForImage();
       } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setDisplayWidthForImage();
        }
    }

    /**
     * Limits displayed image width to half the current window width. Example: a 1080-pixel-wide
     * window gives 540.
     */
    private void setDisplayWidthForImage() {
        Point size = CommUtil.getCurrentWindowMetricsSize(this);
        ChatUtils.setDisplayMaxResolution(size.x / 2);
    }

    /**
     * A compose screen attaches the message adapter without a scroll listener, since there is no
     * history to page yet.
     */
    private void initCreateRoom() {
        LogHelper.e(TAG, "create room enter..");
        createNewSmsFormWrap.setVisibility(View.VISIBLE);
        chatManager.setUIAdapter(messagesListView);
    }

    /**
     * Loads a room that already exists: reads its numbers, sets the header, enables paging on
     * scroll, and fetches the newest page. notifyGetInitFirstMessage finishes the setup.
     */
    private void initExistedRoom() {
        syncProgressbar.setVisibility(View.VISIBLE);
        RoomListInfo chatroominfo = parseMoSmsRoomManager.getChatRoomInfo(roomKey);
        // Without room info the numbers for the header and sending are unknown, so the screen
        // closes.
        if(chatroominfo == null)
        {
            LogHelper.e(TAG,"initExistedRoom mo sms room is null, so finish()"+roomKey);
            finish();
            return;
        }
        mRepNumber = chatroominfo.getRepNumber();
        mCustomerNumber = chatroominfo.get_customer_number();
        LogHelper.e(TAG, "existed mo room enter : "+mRepNumber+", "+mCustomerNumber);
        showCustomerInfoInBackBtnLayout();
        // The scroll listener is set only for a loaded room, because it starts upper and lower
        // page loads by roomKey.
        messagesListView.setOnScrollListener(onScrollListener);
        chatManager.setRoomKey(roomKey);
        // The reply comes back through notifyGetInitFirstMessage.
        chatManager.getFirstMsgFromParse(roomKey);
        getCRMUserInfoByNumber(mCustomerNumber);
    }

    /**
     * Drives the jump-to-end controls and paging: reaching the top loads older messages, and
     * reaching the bottom loads newer ones.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: rows 40 to 49 of 50 visible gives firstVisibleItem 40 and visibleItemCount
            // 10, so lastVisible is 50, which equals the total and means the bottom is in view.
            int lastVisible = visibleItemCount + firstVisibleItem;
            // Being at the bottom counts only when nothing newer is still unloaded; otherwise the
            // last loaded row is not the true end.
            lastItemView = lastVisible == totalItemCount && chatManager.isNoMoreDownMsg();
            if (lastItemView) {
                if (belowNotiRect.getVisibility() == View.VISIBLE) {
                    belowNotiRect.setVisibility(View.GONE);
                }
                if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.GONE);
                }
            } else if (belowNotiRect.getVisibility() != View.VISIBLE) {
                // Away from the bottom with no banner showing, the jump-to-end button appears.
                if (toEndChatMsgBtn.getVisibility() != View.VISIBLE) {
                    toEndChatMsgBtn.setVisibility(View.VISIBLE);
                }
            } else if (toEndChatMsgBtn.getVisibility() == View.VISIBLE) {
                // While the new-message banner is showing, the button is hidden so only one of the
                // two is on screen.
                toEndChatMsgBtn.setVisibility(View.GONE);
            }

            // At the top, it asks for older messages and shows the spinner only if the manager
            // starts a request. It returns so a short list does not also start a down-load.
            if (firstVisibleItem == 0) {
                if (chatManager.getUpperMessage(roomKey)) {
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
                return;
            }

            // At the bottom, one down-load at a time is allowed; the flag is cleared by the down
            // callbacks.
            if (lastVisible == totalItemCount) {
                if (stopGetDownMessage) {
                    LogHelper.d(TAG, ">>>>> onScroll Down... now stopGetDownMessage true");
                    return;
                }
                // The first visible row is saved so that notifyGetDownMessage can return the user
                // near it.
                if (chatManager.getDownMessage(roomKey)) {
                    stopGetDownMessage = true;
                    mFirstVisibleItem = firstVisibleItem;
                    syncProgressbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Called when the newest page has loaded: binds the adapter, scrolls to the bottom, and starts
     * live updates for the room.
     */
    @Override
    public void notifyGetInitFirstMessage() {
        LogHelper.e(TAG, "notifyGetInitFirstMessage ok");
        syncProgressbar.setVisibility(View.GONE);

        chatManager.setUIAdapter(messagesListView);
        scrollDown();
        chatManager.setMessagesListen(roomKey);
        // Sends the message typed on the compose screen that led to an existing room.
        if (isSendFirstMsg) {
            sendFirstMsg();
            isSendFirstMsg = false;
        }
    }

    /**
     * Sends the input text and any attachments through the single or multiple path, then clears
     * the input. With no text and no attachments, it does nothing.
     */
    private void sendFirstMsg() {
        String msg = editChatInput.getText().toString();

        if (msg.length() == 0 && attachFileCnt() == 0) {
            LogHelper.d(TAG, "sendFirstMsg msg size 0 return");
            return;
        }

        LogHelper.d(TAG, "sendFirstMsg = "+msg);
       if (roomType == "single") {
            sendSingleMessage(msg, "sendFirstMsg");
        } else {
            sendMultipleMessage(msg, "sendFirstMsg");
        }

        editChatInput.setText("");
    }

    /**
     * Older messages were prepended; the list is moved to the position the chat manager reports.
     */
    @Override
    public void notifyGetUpperMessage(int messagePosition) {
        syncProgressbar.setVisibility(View.GONE);

        scrollDown(messagePosition);
    }

    @Override
    public void notifyMultiChatMemberExit(int memberCount) {
        LogHelper.d(TAG, "notifyMultiChatMemberExit = "+memberCount);
    }

    /**
     * Shows an alert for a send or upload failure. Codes 401, 402, 403, 409, 410, 411 and 501 have
     * their own strings; any other code, such as an HTTP 500 from the upload, uses the
     * unknown-error string.
     */
    @Override
    public void notifyMessageSendFail(int errorCode, String sendErrorMsg) {
        LogHelper.d(TAG, "notifyMessageSendFail = "+errorCode);

        int msgID = R.string.sms_send_error_unknown;

        if (errorCode == 401) msgID = R.string.sms_send_error_401;
        else if (errorCode == 402) msgID = R.string.sms_send_error_402;
        else if (errorCode == 403) msgID = R.string.sms_send_error_403;
        else if (errorCode == 409) msgID = R.string.sms_send_error_409;
        else if (errorCode == 410) msgID = R.string.sms_send_error_410;
        else if (errorCode == 411) msgID = R.string.sms_send_error_411;
        else if (errorCode == 501) msgID = R.string.sms_send_error_501;

        // Each string has a format slot for the code. Example: 404 picks sms_send_error_unknown
        // and inserts "404".
        String msg = String.format(getString(msgID), String.valueOf(errorCode));
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(msg)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    /**
     * Receives search hits: an empty result shows a toast and hides the reopen button; otherwise
     * it fills the result pane and opens the drawer.
     */
    @Override
    public void notifySearchChatMsg(ArrayList<ChatSearchInfo> searchList) {

        if (searchList == null || searchList.size() == 0) {
            LogHelper.d(TAG, "notifySearchChatMsg no search result");
            Toast.makeText(this, R.string.contact_no_search_result, Toast.LENGTH_SHORT).show();
            searchOpenBtn.setVisibility(View.GONE);
            return;
        }

        int resultSize = searchList.size();
        LogHelper.d(TAG, "notifySearchChatMsg "+resultSize);
        String result = String.format(getString(R.string.chat_search_result_desc), resultSize);
        searchResultDesc.setText(result);

        searchOpenBtn.setVisibility(View.VISIBLE);

        mSearchResultArrayList = searchList;
        // A new adapter is made for each search and given the search text along with the results.
        searchResultListAdapter = new ChatSearchResultListAdapter(this, searchTxt, mSearchResultArrayList);
        searchResultListView.setAdapter(searchResultListAdapter);

        openSearchResultSlideMenu();
    }

    /**
     * Positions the list after a jump to a search hit or a two-way load, showing up to three rows
     * above the target, and then allows down-loads again.
     */
    @Override
    public void notifyGetUpDownMsg(int msgPosition) {
        LogHelper.d(TAG, "notifyGetUpDownMsg msgKeyPosition = "+msgPosition);
        syncProgressbar.setVisibility(View.GONE);

        messagesListView.clearFocus();
        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Examples: position 10 selects row 7; position 3 selects row 1, because 3-3
                    // is not above 0; positions 1 and 0 select themselves.
                    if (msgPosition-3 > 0) {
                        messagesListView.setSelection(msgPosition - 3);
                    } else if (msgPosition-2 > 0){
                        messagesListView.setSelection(msgPosition - 2);
                    } else if (msgPosition-1 > 0) {
                        messagesListView.setSelection(msgPosition - 1);
                    } else {
                        messagesListView.setSelection(msgPosition);
                    }
                } catch (Exception ex) {
                }
                // Cleared after the 100 ms delayed selection, so the scroll caused by the jump
                // cannot start a new down-load.
                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * 다운 메시지를 가져온 뒤 보던 위치(mFirstVisibleItem) 근처로 이동한다.
     */
    @Override
    public void notifyGetDownMessage(int messagePosition) {
            LogHelper.d(TAG, "notifyGetDownMessage msgKeyPosition = "+messagePosition);
        syncProgressbar.setVisibility(View.GONE);

        messagesListView.clearFocus();
        messagesListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: if row 20 was first visible when the load began, row 22 is
                    // selected. Errors are ignored, and the flag is still cleared.
                    messagesListView.setSelection(mFirstVisibleItem+2);
                } catch (Exception ex) {
                }
                stopGetDownMessage = false;
            }
        }, 100);
    }

    /**
     * 검색 리스트 슬라이드 메뉴 오픈..
     */
    private void openSearchResultSlideMenu() {
        // Hides the keyboard of the search field and swaps the drawer from the member pane to the
        // result pane.
        hideChatInputWindow(searchInputEdit);
        chatMemberLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);
        drawer_layout.openDrawer(right_drawerLayout);
    }

    /**
     * Selects the last row; exceptions from setSelection are swallowed.
     */
    private void scrollDown() {
        try {
            messagesListView.setSelection(messagesListView.getCount() - 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Selects the given row; exceptions from setSelection are swallowed.
     */
    private void scrollDown(int position) {
        try {
            messagesListView.setSelection(position);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the group-send label followed by the count, and colours the part from the last space
     * onward in yellow. Example: for a label "Group 3", the span covers " 3".
     */
    private void setNewOppMultiChatUserName(int totalFriendCnt) {
        String toString = getString(R.string.sms_group_send) + " " + totalFriendCnt;
        int start = toString.lastIndexOf(" ");
        int end   = toString.length();
        Spannable spannableString = new SpannableString(toString);
        spannableString.setSpan(new ForegroundColorSpan(Color.YELLOW), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chat_back_text.setText(spannableString);
    }

    /**
     * Reads the room key, room type and create flag from the starting intent. Missing string
     * extras come back as null.
     */
    private void getIntentValue() {
        Intent intent = getIntent();

        roomKey = intent.getStringExtra("roomKey");
        LogHelper.d(TAG, "roomKey = "+roomKey);
        roomType = intent.getStringExtra("roomType");
        LogHelper.d(TAG, "roomType = "+roomType);

        // The "isRoomCreated" extra fills needCreateRoom, and true opens the compose form.
        needCreateRoom   = intent.getBooleanExtra("isRoomCreated", false);
        LogHelper.d(TAG, "needCreateRoom = "+needCreateRoom);
    }

    /**
     * Finds every view and attaches its listeners. It must run after setContentView and before any
     * method that touches these fields.
     */
    private void setContent() {

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        right_drawerLayout = (RelativeLayout) findViewById(R.id.right_drawerLayout);
        rep_number_spinner = findViewById(R.id.rep_number_spinner);
        // Position 0 is the placeholder label, which clears the rep number so sendMessage refuses
        // to send. Other positions index rep_number_list directly, because that list also has the
        // placeholder at index 0.
        rep_number_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try
                {
                    if (position == 0) {
                        mRepNumber = "";
                    } else {
                        mRepNumber = rep_number_list.get(position);
                    }
                    LogHelper.d(TAG,"spinner_rep_number : "+mRepNumber);
                }
                catch (Exception ex)
                {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        belowNotiRect = (RelativeLayout) findViewById(R.id.belowNotiRect);
        // The banner and the jump-to-end button share one listener.
        belowNotiRect.setOnClickListener(belowNotiAndToEndBtnClickListener);
        notiyText = (TextView) findViewById(R.id.notiyText);
        toEndChatMsgBtn=(RelativeLayout)findViewById(R.id.toEndChatMsgBtn);
        toEndChatMsgBtn.setOnClickListener(belowNotiAndToEndBtnClickListener);

        /** chat_menu_wrap */
        chat_menu_wrap = (RelativeLayout) findViewById(R.id.chat_menu_wrap);
        chatMenu = (RelativeLayout) findViewById(R.id.chatMenu);
        chatMenu.setOnClickListener(menuClickListener);

        // The drawer starts locked closed and opens only from the menu or search actions.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, right_drawerLayout);
        drawer_layout.setDrawerListener(drawerListener);

        nowChatMemberList = (ListView) findViewById(R.id.nowChatMemberList);
        nowChatMemberList.setOnItemClickListener(chatMemberListClickListener);

        nowCustomerList = (ListView) findViewById(R.id.nowCustomerList);
        nowCustomerList.setOnItemClickListener(customerMemberListClickListener);

        chatMemberLayout = (LinearLayout)findViewById(R.id.chatMemberLayout);

        exit_chat_room = (ImageButton) findViewById(R.id.exit_chat_room) ;
        exit_chat_room.setOnClickListener(exitRoomClickListener);

        notiyText = (TextView) findViewById(R.id.notiyText);

        messagesListView = (ListView) findViewById(R.id.messagesListView);

        /** chat_input_wrap */
        chatInputWrap = (RelativeLayout) findViewById(R.id.chatInputWrap);

        editChatInput = (EditText) findViewById(R.id.editChatInput);
        editChatInput.addTextChangedListener(sendMsgWatcher);
        // Focusing the message box closes the suggestion list and the attachment menu, and turns
        // any typed number into a recipient chip.
        editChatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    showAttachLayout(false);
                    checkInputNumberForAotoAdd();
                }
            }
        });

        chat_msg_send_btn = (Button) findViewById(R.id.chat_msg_send_btn);
        chat_msg_send_btn.setOnClickListener(sendMsgBtnOnClick);
        // Disabled until there is text or an attachment; sendMsgWatcher and updateSendBtn enable
        // it.
        chat_msg_send_btn.setEnabled(false);

        /*******************************************************
         * 백버튼 영역과 채팅 멤버수
         *******************************************************/
        chat_back_text_wrap = (LinearLayout) findViewById(R.id.chat_back_text_wrap);
        // The header's back area does nothing while the compose form is visible; otherwise it
        // marks the room as read and closes.
        chat_back_text_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createNewSmsFormWrap.getVisibility() == View.VISIBLE) {
                    return;
                }
                initUnreadCnt();
                ParseMoSmsActivity.this.finish();
            }
        });
        chat_back_text = (TextView) findViewById(R.id.chat_back_text);
        syncProgressbar = (ProgressBar) findViewById(R.id.syncProgressbar);

        createNewSmsFormWrap = (RelativeLayout) findViewById(R.id.createNewSmsFormWrap);
        addedMemberFlexboxLayout = (FlexboxLayout) findViewById(R.id.addedMemberFlexboxLayout);
        inputNumberEdit = (CustomEditText) findViewById(R.id.inputNumberEdit);
        addContactBtn = (ImageView) findViewById(R.id.addContactBtn);
        addNumberBtn = (ImageView) findViewById(R.id.addNumberBtn);
        contactSearchListViewWrap = (LinearLayout)findViewById(R.id.contactSearchListViewWrap);
        contactSearchListView = (ListView) findViewById(R.id.contactSearchListView);
        // Picking a suggestion adds its primary number as a recipient and clears the number field.
        contactSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactSearchListAdapter adapter = (ContactSearchListAdapter) contactSearchListView.getAdapter();

                McidInfo info = adapter.getItem(position);
                if (info != null) {
                    String number = info.primary_number;
                    makeNewSmsInfo(number);
                    inputNumberEdit.setText("");
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }
        });

        // Two watchers run on the number field: the platform one formats the number as it is
        // typed, and the second updates the buttons and suggestions.
        inputNumberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        inputNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With text present, the add-number button replaces the contact button and
                // matching contacts are searched; an empty field swaps them back and hides
                // suggestions.
                if (s.length() > 0) {
                    addContactBtn.setVisibility(View.INVISIBLE);
                    addNumberBtn.setVisibility(View.VISIBLE);
                    findPhoneNumberInfo(s.toString());
                } else {
                    addContactBtn.setVisibility(View.VISIBLE);
                    addNumberBtn.setVisibility(View.INVISIBLE);
                    contactSearchListViewWrap.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Back first closes the suggestion list and consumes the key by returning true; otherwise
        // it lets the normal back handling run.
        inputNumberEdit.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                if (contactSearchListViewWrap.getVisibility() == View.VISIBLE) {
                    contactSearchListViewWrap.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });

        addContactBtn.setOnClickListener(addContactBtnClick);
        addNumberBtn.setOnClickListener(addContactBtnClick);
        contactContainer = (FrameLayout) findViewById(R.id.contactContainer);
        mMaxHeightScrollView = (MaxHeightScrollView) findViewById(R.id.addedMemberScrollLayout);

        searchBtn = (RelativeLayout) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(searchMenuClickListener);

        searcInputWrap = (RelativeLayout) findViewById(R.id.searcInputWrap);

        searchExitArrowBtn = (RelativeLayout) findViewById(R.id.searchExitArrowBtn);
        searchExitArrowBtn.setOnClickListener(searchMenuClickListener);
        searchOpenBtn = (ImageButton) findViewById(R.id.searchOpenBtn);
        searchOpenBtn.setOnClickListener(searchMenuClickListener);

        searchInputEdit = (CustomEditText) findViewById(R.id.searchInputEdit);
        // Runs a search when the keyboard's search action is pressed, and returns true so the
        // keyboard keeps the event.
        searchInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        // A room with no loaded messages is not searched; a missing adapter throws
                        // and ends in the catch.
                        int dataCount = messagesListView.getAdapter().getCount();
                        if (dataCount == 0) {
                            LogHelper.e(TAG, "onEditorAction no message this room");
                            Toast.makeText(ParseMoSmsActivity.this, R.string.chat_no_msg_in_room, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // The keyword is trimmed, and an empty keyword is ignored.
                        String keyVal = searchInputEdit.getText().toString().trim();
                        if (keyVal.length()==0) {
                            return true;
                        }

                        searchTxt = keyVal;
                        LogHelper.d(TAG, "searchTxt = "+searchTxt);
                        hideChatInputWindow(searchInputEdit);
                        // The room manager performs the search; the hits come back through
                        // notifySearchChatMsg.
                        parseMoSmsRoomManager.searchSmsWord(roomKey, searchTxt);
                        return true;
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "Error onEditorAction " + ex.getMessage());
                    }
                }
                return false;
            }
        });

        searchResultLayout  =(RelativeLayout)findViewById(R.id.searchResultLayout);
        searchResultListView = (ListView) findViewById(R.id.searchResultList) ;
        searchResultListView.setOnItemClickListener(searchListViewClickListener);
        searchResultDesc = (TextView) findViewById(R.id.searchResultDesc);

        /*******************************************************
         * 첨부파일 리스트 뷰
         *******************************************************/
        attachFileLayoutWrap    = (HorizontalScrollView) findViewById(R.id.attachFileLayout);
        attachFileLinearLayout = (LinearLayout) findViewById(R.id.attachFileLinearLayout);

        addActionTypeWrap = (LinearLayout) findViewById(R.id.addActionTypeWrap);

        add_photo_menu = (RelativeLayout) findViewById(R.id.add_photo_menu);
        add_photo_menu.setOnClickListener(attachBtnClick);
        add_camera_menu  = (RelativeLayout) findViewById(R.id.add_camera_menu);
        add_camera_menu.setOnClickListener(attachBtnClick);
        add_const_msg_menu  = (RelativeLayout) findViewById(R.id.add_const_msg_menu);
        add_const_msg_menu.setOnClickListener(attachBtnClick);

        chat_attach_send_btn = (ImageButton) findViewById(R.id.chat_attach_send_btn);
        // The attachment button is shown only when FunctionMenu reports MMS support.
        if (FunctionMenu.isSupportMMS(this)) {
            chat_attach_send_btn.setVisibility(View.VISIBLE);
        } else {
            chat_attach_send_btn.setVisibility(View.GONE);
        }
        chat_attach_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickChatAttachSendBtn();
            }
        });
    }

    /**
     * Toggles the attachment menu after hiding the keyboard.
     */
    private void clickChatAttachSendBtn() {
        hideChatInputWindow(editChatInput);
        if (addActionTypeWrap.getVisibility() != View.VISIBLE) {
            showAttachLayout(true);
        } else {
            showAttachLayout(false);
        }
    }

    /**
     * Labels the input as SMS or MMS from its EUC-KR byte length and attachments, and warns when
     * the text is too long.
     */
    private void checkSmsOrMms() {
        int tLen       = editChatInput.getText().toString().length();
        int wordLength = tLen;
        int byteSize = 0;
        // EUC-KR counts ASCII as 1 byte and Hangul as 2. If encoding fails, byteSize stays 0 and
        // the text is treated as short.
        try { byteSize = editChatInput.getText().toString().getBytes("euc-kr").length; } catch (Exception ex) {}

        int prevType   = isInputMsgType;

        LogHelper.e(TAG, "checkSmsOrMms byteSize["+byteSize+"], wordLength[" + wordLength + "]");
        String desc  = "MMS";
        // Example: 45 Hangul syllables is 90 bytes, which stays SMS; 46 syllables is 92 bytes,
        // which becomes MMS. Any attachment makes it MMS at any length.
        if (byteSize <= 90) {
            if (mMMSAttachMap.size() > 0) {
                isInputMsgType = 3;
            } else {
                isInputMsgType = 0;
                desc = "SMS";
            }
        } else {
            if (mMMSAttachMap.size() > 0) {
                isInputMsgType = 3;
            } else {
                isInputMsgType = 1;
                desc =  "MMS";
            }
        }

        // Over 1950 bytes or at 1000 characters or more, the device vibrates and an alert is
        // shown; the text is not trimmed.
        if (byteSize > 1950 || wordLength >= 1000) {
            // Vibrate the mobile device
            CommUtil.vibrateOnce(this);

            // Notify Error Message
            new AlertDialog.Builder(this, R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.sms_max_bytes_length)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            }).show();
        }

        TextView desText = (TextView) findViewById(R.id.inputMsgCntInfo);
        desText.setText(String.format("%s", desc));

        // A vibration marks each change of message kind, for example when typing crosses 90 bytes.
        if (prevType != isInputMsgType) {
            CommUtil.vibrateOnce(this);
        }
    }

    /**
     * The contact button opens the contact picker; the add-number button turns the typed text into
     * a chip after stripping extra characters.
     */
    View.OnClickListener addContactBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.addContactBtn) {
                hideChatInputWindow(inputNumberEdit);
                showSelectContactFragment();
            } else if (id == R.id.addNumberBtn) {
                String number = inputNumberEdit.getText().toString();
                LogHelper.d(TAG, "addNumberBtn = " + number);
                makeNewSmsInfo(CommUtil.removeExtraStringInPhoneNumber(number));
                inputNumberEdit.setText("");
            }
        }
    };

    /**
     * Opens the system document picker for images with multiple selection; the three-image limit
     * is enforced when the results come back.
     */
    private void selectImageFiles(int allowCnt) {
        if (attachFileCnt() == 3) {
            Toast.makeText(ParseMoSmsActivity.this, R.string.sms_max_mms_send_cnt_3, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) ;
        // Multiple selection returns the URIs in ClipData, which launcher_ATTACH_IMAGE_QOS reads.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        launcher_ATTACH_IMAGE_QOS.launch(intent);
    }

    /**
     * hideChatInputWindow
     */
    private void hideChatInputWindow(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        // Clearing focus also stops editChatInput's focus listener from firing again until the
        // field is touched.
        et.clearFocus();
    }

    private void showKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the search bar in place of the header and the input, or restores them. Either way it
     * empties the search field and drops old results.
     */
    private void showSearchInputLayout(boolean show) {
        if (show) {
            // Show
            chat_menu_wrap.setVisibility(View.GONE);
            searcInputWrap.setVisibility(View.VISIBLE);
            chatInputWrap.setVisibility(View.GONE);
            searchInputEdit.requestFocus();
            showKeyboard(searchInputEdit);
        } else {
            // close
            chat_menu_wrap.setVisibility(View.VISIBLE);
            searcInputWrap.setVisibility(View.GONE);
            if (!isSMSWithAdmin) {
                chatInputWrap.setVisibility(View.VISIBLE);
            }
            searchOpenBtn.setVisibility(View.GONE);
            // Closing search also ends search mode in the chat manager.
            chatManager.clearSearchMode();
        }
        searchInputEdit.setText("");
        mSearchResultArrayList = null;
    }

    /**
     * SelectContactFragment
     */
    private void showSelectContactFragment() {
        LogHelper.d(TAG, "showSelectContactFragment");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Places the contact picker in contactContainer under the tag "contactSelect", replacing
        // any fragment already there.
        ft.replace(R.id.contactContainer, ContactFragment.newInstance(4), "contactSelect");
        ft.commit();
        // Runs the transaction now so the fragment exists before the container is shown.
        getSupportFragmentManager().executePendingTransactions();

        contactContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the container is visible and holds a ContactFragment, then hides the
     * container.
     */
    public void hideSelectContactFragment() {
        LogHelper.d(TAG, "hideSelectContactFragment");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.contactContainer);
        if (fragment != null
                && ContactFragment.class.isInstance(fragment)
                && contactContainer.getVisibility() == View.VISIBLE) {
            ft.remove(fragment);
            contactContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adds picked contacts as recipients until the limit is hit. Skipped entries, which return 0,
     * do not stop the loop; the first -1 does, so the limit toast appears once.
     */
    public void selectDoneContactList(ArrayList<ContactsInfo> list) {
        for (ContactsInfo item : list) {
            if (addChatMemberInAddedGroup(item) == -1) {
                break;
            }
        }
        scrollDownSmsAddMember();
        hideSelectContactFragment();
    }

    private void showAttachLayout(boolean show) {
        if (show) {
            addActionTypeWrap.setVisibility(View.VISIBLE);
        } else {
            if (addActionTypeWrap.getVisibility() == View.VISIBLE) {
                addActionTypeWrap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the input holds only spaces and newlines. Example: "  \n " gives no
     * tokens, so true; " a " gives one, so false. Tabs are not delimiters, so "\t" counts as a
     * token.
     */
    private boolean isAllEmptyToken(String input) {
        boolean rv = false;

        StringTokenizer st = new StringTokenizer(input, " \n");

        int len = 0;
        while (st.hasMoreElements()) {
            String val = (String) st.nextElement();
            len++;
        }

        if (len == 0) rv = true;

        return rv;
    }

    /**
     * Enables sending when there is at least one character, including only spaces, or at least one
     * attachment.
     */
    private void updateSendBtn() {
        /** 체크1. 채팅메시지 길이 */
        int charCnt = editChatInput.getText().toString().length();

        /** 체크2. 첨부파일 카운트 */
        int picCnt  = attachFileCnt();

        if (charCnt <=0 && picCnt <= 0) {
            chat_msg_send_btn.setEnabled(false);
        } else {
            chat_msg_send_btn.setEnabled(true);
        }
    }


    /**
     * chat_back_text <- customer number
     */
    private void showCustomerInfoInBackBtnLayout() {
        // Builds the header title: the rep number, or its nickname if one is known, in brackets,
        // followed by the customer for a single room or the group label with a count for a
        // multiple room.
        if (isSMSWithAdmin) {
            chat_back_text.setText(R.string.app_name);
            return;
        }
        RoomListInfo chatroominfo = parseMoSmsRoomManager.getChatRoomInfo(roomKey);
        if(chatroominfo ==null)
        {
            return;
        }

        // The nickname from repNumberNameSet is used only when it exists and differs from the
        // number itself.
        String rep_number = chatroominfo.getRepNumber();
        String repNumberPrefix = CommUtil.changePhoneNumberFormat(rep_number);
        String name = repNumberNameSet.get(rep_number);
        if(name != null && !TextUtils.equals(name,rep_number)) {
            repNumberPrefix = name;
        }

        // A single customer shows the formatted number, with the contact name on the line above
        // the number when the name is known.
        if (roomType.equalsIgnoreCase("single")) {
            String changeString = CommUtil.changePhoneNumberFormat(mCustomerNumber);
            String dName = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(mCustomerNumber);
            if (dName == null || dName.isEmpty()) {
                chat_back_text.setText("[" + repNumberPrefix + "]" + " " + changeString);
            } else {
                chat_back_text.setText("[" + repNumberPrefix + "]" + " " + dName + "\n" + changeString);
            }
        } else if (roomType.equalsIgnoreCase("multiple")) {
            // The count comes from splitting on commas. Example: "0101,0102,0103" gives 3.
            String[] cList = mCustomerNumber.split(",");

            int customerCnt = cList.length;

            String activityTitle = "[" + repNumberPrefix + "]" + " " + getString(R.string.sms_group_send) + " " + customerCnt;
            chat_back_text.setText(activityTitle);
        }
    }

    /**
     * Reacts to chat changes: a new message either scrolls down, when the user is at the bottom,
     * or shows the banner; a popup request always shows the banner.
     */
    @Override
    public void updateChatUIList(ChatUtils.UpdateAction action, Object target) {
        if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_CHILD) {
            LogHelper.d(TAG, "updateChatUIList CHAT_ACTION_ADD_CHILD");
            if (target instanceof ChatMessagesInfo) {
                ChatMessagesInfo info = (ChatMessagesInfo) target;
                // lastItemView comes from onScroll, so a user reading older messages is not moved.
                if (lastItemView == false){
                    showReceiveChatPopup(info);
                } else {
                    /** last auto scroll down */
                    scrollDown();
                }

                LogHelper.d(TAG, "updateChatUIList");
            }
        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_ALL_CHILD) {

        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_SINGLE_OPP_USER_EXIT) {
            LogHelper.e(TAG, "Single chat opp user exited...");
        } else if (action == ChatUtils.UpdateAction.CHAT_ACTION_ADD_NEED_POPUP) {
            if (target instanceof ChatMessagesInfo) {
                showReceiveChatPopup((ChatMessagesInfo)target);
            }
        }
    }

    /**
     * Puts the message text in the banner and shows it if it was gone. A visible banner only gets
     * its text replaced; an INVISIBLE banner is left unchanged.
     */
    private void showReceiveChatPopup(ChatMessagesInfo info) {
        if (belowNotiRect.getVisibility() == View.GONE) {
            notiyText.setText(info.getMessage());
            belowNotiRect.setVisibility(View.VISIBLE);
        } else if (belowNotiRect.getVisibility() == View.VISIBLE) {
            notiyText.setText(info.getMessage());
        }
    }

    /**
     * Marks the room as read in the room manager and refreshes the unread badge. This is skipped
     * while there is no room key.
     */
    private void initUnreadCnt() {
        if (roomKey != null && !roomKey.isEmpty()) {
            parseMoSmsRoomManager.confirmMsg(roomKey, "");
            parseMoSmsRoomManager.showMyUnreadCntIconBadge();
        }
    }

    /**
     * Finishes creating a room: once the room info is present, it records the numbers, starts
     * listening, and sends the text that was waiting in the input.
     */
    @Override
    public void notifyCreatedNewRoom(boolean success, String room_key) {
        /** create first */
        if (success) {
            if (roomType.equalsIgnoreCase("single")) {
                // For a single room the key was already set in sendMessage as rep number plus "_"
                // plus customer number, so the callback's key is not used here.
                RoomListInfo chatroominfo = parseMoSmsRoomManager.getChatRoomInfo(roomKey);
                if(chatroominfo == null)
                {
                    LogHelper.d(TAG,"not yet created mo sms chat..  so wait = "+checkCnt);
                    // The room info may arrive after the success callback, so it checks again
                    // after 200 ms.
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);
                mRepNumber = chatroominfo.getRepNumber();
                mCustomerNumber = chatroominfo.get_customer_number();
                LogHelper.e(TAG,"notifyCreatedNewRoom single mo sms room create success "+roomKey+", "+mRepNumber+", "+mCustomerNumber);
                showCustomerInfoInBackBtnLayout();
                chatManager.setRoomKey(roomKey);
                chatManager.setMessagesListen(roomKey);
                needCreateRoom = false;
                // The text has waited in the input since the send tap; it is sent now and then
                // cleared.
                sendSingleMessage(editChatInput.getText().toString(), "notifyCreatedNewRoom");
                editChatInput.setText("");
            } else if(roomType.equalsIgnoreCase("multiple")) {
                // A multiple room's key is known only from the callback, so it replaces roomKey
                // before the lookup.
                roomKey = room_key;
                RoomListInfo chatroominfo = parseMoSmsRoomManager.getChatRoomInfo(roomKey);
                if(chatroominfo == null)
                {
                    LogHelper.d(TAG,"not yet created mutiple mo sms chat..  so wait = "+checkCnt);
                    roomCreatedButWaitRoomInfo(roomKey);
                    return;
                }

                syncProgressbar.setVisibility(View.GONE);
                mRepNumber = chatroominfo.getRepNumber();
                mCustomerNumber = chatroominfo.get_customer_number();
                LogHelper.e(TAG,"notifyCreatedNewRoom mutiple mo sms room create success "+roomKey+", "+mRepNumber+", "+mCustomerNumber);
                MessageNoticeService.enterSmsRoom(this, roomKey);
                showCustomerInfoInBackBtnLayout();
                chatManager.setRoomKey(room_key);
                chatManager.setMessagesListen(roomKey);
                needCreateRoom = false;
                sendMultipleMessage(editChatInput.getText().toString(), "notifyCreatedNewRoom");
                editChatInput.setText("");
            }
        } else {
            Toast.makeText(ParseMoSmsActivity.this, R.string.chat_fail_create_room, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retries notifyCreatedNewRoom after 200 ms with the same key, using the send button's handler
     * to post, and keeps the spinner visible meanwhile.
     */
    private void roomCreatedButWaitRoomInfo(String room_key) {
        syncProgressbar.setVisibility(View.VISIBLE);
        chat_msg_send_btn.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyCreatedNewRoom(true, room_key);
                checkCnt++;
            }
        },200);
    }

    /**
     * Updates the send button and the SMS/MMS label on every edit of the message box.
     */
    TextWatcher sendMsgWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
              if (s.length() == 0) {
                updateSendBtn();
            } else if (isAllEmptyToken(String.valueOf(s))) {
                  // Text made only of spaces and newlines disables sending unless an image is
                  // attached.
                  int items = attachFileCnt();
                  if (items == 0) {
                      chat_msg_send_btn.setEnabled(false);
                  }
              } else {
                chat_msg_send_btn.setEnabled(true);
            }

            // Runs for every change, so the label and byte warning follow each keystroke.
            checkSmsOrMms();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * The send button goes straight to sendMessage.
     */
    View.OnClickListener sendMsgBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMessage("sendMsgBtnOnClick");
        }
    };

    /**
     * Turns a number left in the number field into a recipient chip, so a typed but unconfirmed
     * recipient is not lost.
     */
    private void checkInputNumberForAotoAdd() {
        String number = inputNumberEdit.getText().toString();
        if (!TextUtils.isEmpty(number)) {
            makeNewSmsInfo(number);

            /** inputNumberEdit init */
            inputNumberEdit.setText("");
            contactSearchListViewWrap.setVisibility(View.GONE);
        }
    }

    /**
     * On a compose screen, it resolves the recipients into a new or existing room and lets the
     * room callbacks send the text; in an open room, it sends at once by room type.
     */
    private void sendMessage(String from) {
        LogHelper.d(TAG, "sendMessage START : " +from);

        /** create first */
        String msg = editChatInput.getText().toString();

        // An empty text is allowed only with at least one attachment.
        if (msg.isEmpty()) {
            if (attachFileCnt() == 0) {
                Toast.makeText(ParseMoSmsActivity.this, R.string.sms_enter_message,Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (needCreateRoom) {
            // Commits a typed number first, so it counts toward the recipient check below.
            checkInputNumberForAotoAdd();

            if (mRecipientList.size() == 0) {
                Toast.makeText(ParseMoSmsActivity.this, R.string.sms_enter_recipients,Toast.LENGTH_LONG).show();
                inputNumberEdit.requestFocus();
                return;
            }

            if (mRepNumber == null || mRepNumber.isEmpty()) {
                Toast.makeText(ParseMoSmsActivity.this, "대표 번호를 선택하세요.",Toast.LENGTH_LONG).show();
                return;
            }

            // Disabled to prevent a second tap while the room is being created or loaded.
            chat_msg_send_btn.setEnabled(false);

            // One recipient means a single room.
            if (mRecipientList.size() == 1) {
                ChattingMemberInfo customerInfo = new ChattingMemberInfo(mRecipientList.keyAt(0), 0L, "", "");
                mCustomerNumber = customerInfo.userid;
                // Example: rep number "0200" and customer "0101" give the key "0200_0101".
                roomKey = mRepNumber + "_" + mCustomerNumber;
                roomType = "single";
                needCreateRoom = false;
                MessageNoticeService.enterMoSmsRoom(this, roomKey);

                // An existing room is loaded, and isSendFirstMsg makes notifyGetInitFirstMessage
                // send the text; a new room sends from notifyCreatedNewRoom.
                if (parseMoSmsRoomManager.checkExistedSmsRoom(roomKey)) {
                    LogHelper.d(TAG, "already exist mo sms room = " + roomKey);
                    isSendFirstMsg = true;
                    initExistedRoom();
                } else {
                    LogHelper.d(TAG, "Create new mo single sms room = "+roomKey);

                    showCustomerInfoInBackBtnLayout();
                    // The text stays in the input until the room exists.
                    parseMoSmsRoomManager.execCreateSingleSmsRoom(roomKey, mRepNumber, mCustomerNumber);
                }
            } else {
                chat_msg_send_btn.setEnabled(false);
                mCustomerNumber = "";
                roomType = "multiple";
                needCreateRoom = false;


                // Joins the recipient keys with commas and no trailing comma: keys a, b and c give
                // "a,b,c".
                for (int i = 0; i < mRecipientList.size(); i++) {
                    String userid = mRecipientList.keyAt(i);
                    mCustomerNumber += userid;
                    if (i < mRecipientList.size() - 1) {
                        mCustomerNumber += ",";
                        continue;
                    }
                }

                showCustomerInfoInBackBtnLayout();

                // A null result means no matching room, so one is created; otherwise the found key
                // is loaded and the text is sent after the first page arrives.
                String existedRoomKey = parseMoSmsRoomManager.checkExistedMultipleSmsRoom(mRepNumber, mCustomerNumber);
                if (existedRoomKey == null) {
                    parseMoSmsRoomManager.execCreateMultipleSmsRoom(mRepNumber, mCustomerNumber);
                } else {
                    roomKey = existedRoomKey;
                    isSendFirstMsg = true;
                    initExistedRoom();
                }
            }

            // The compose form goes away in both branches once a room is chosen.
            createNewSmsFormWrap.setVisibility(View.GONE);
            contactSearchListViewWrap.setVisibility(View.GONE);

        } else { /** existed room send message - roomKey is not null or Empty */

            // An open room needs a key before anything is sent.
            if (roomKey == null || roomKey.isEmpty()) {
                Toast.makeText(ParseMoSmsActivity.this, "No RoomKey",Toast.LENGTH_SHORT).show();
                return;
            }
            LogHelper.e(TAG, "send msg = " + msg);

            if (roomType.equalsIgnoreCase("single")) {
                sendSingleMessage(msg, "sendMessage");
            } else if(roomType.equalsIgnoreCase("multiple")) {
                sendMultipleMessage(msg, "sendMessage");
            }

            editChatInput.setText("");
            scrollDown();
        }
    }

    /**
     * Non-prepaid users send at once. Prepaid users first ask the server for their remaining
     * count, with the send button disabled until the reply.
     */
    private void requestCheckSmsCount() {
        LogHelper.d(TAG, "requestCheckSmsCount");
        boolean isPrepaid = SmsUtil.isPrepaidUser(this);
        // This path skips the server and the button state.
        if (isPrepaid == false) {
            LogHelper.d(TAG, "no isPrepaidUser");
            sendMessage("requestCheckSmsCount");
            return;
        }

        chat_msg_send_btn.setEnabled(false);

        SimpleArrayMap<String,String> params = new SimpleArrayMap<String,String>();
        params.put("from_user", smsDN);
        params.put("type", "SMS");
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettings = new AsyncSettingsServerHttp(101, params);
        asyncSettings.setRequestGetPrepaidSmsCount(new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
            @Override
            public void notifySmsCount(int count) {
                LogHelper.d(TAG, "notifySmsCount = "+count);
                // A positive count sends; 0 shows the no-remaining alert; a negative value shows
                // the unavailable alert. The button is enabled again afterwards in every case.
                if (count > 0) {
                    sendMessage("requestCheckSmsCount");
                } else if (count == 0) {
                    new AlertDialog.Builder(ParseMoSmsActivity.this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.sms_sendable_count_0)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { }
                                    }).show();
                } else {
                    new AlertDialog.Builder(ParseMoSmsActivity.this, R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(getString(R.string.sms_cant_using_a_second))
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { }
                                    }).show();
                }
                // Re-enabled after the branch so the user can retry.
                chat_msg_send_btn.setEnabled(true);
            }
        });
        asyncSettings.execute();
    }

    /**
     * True when the rep number matches an entry in the list fetched from the server.
     */
    private boolean checkRepNumberInServer(String rep_number) {
        for (String item: rep_number_list) {
            if (rep_number.equals(item)) {
                return true;
            }
        }
        return false;
    }

    private void showAlertNoExistedRepNumberInServer() {
        new AlertDialog.Builder(ParseMoSmsActivity.this, R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage("사용자 정보에 대표번호가 없습니다.\n관리자에게 문의 바랍니다.")
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    /**
     * Checks the text or attachments, the customer number and the rep number, then sends text
     * directly or uploads the attachments first.
     */
    private void sendSingleMessage(String msg, String from) {
        LogHelper.d(TAG, "sendSingleMessage from "+from);
        if (msg.isEmpty() && attachFileCnt() == 0) {
            LogHelper.e(TAG, "sendSingleMessage msg is empty");
            return;
        }

        if (mCustomerNumber == null || mCustomerNumber.isEmpty()) {
            LogHelper.e(TAG, "customer_number is empty");
            return;
        }

        if (mRepNumber == null || mRepNumber.isEmpty()) {
            LogHelper.e(TAG, "mRepNumber is empty");
            return;
        }

        // A rep number that is not in the server's list is rejected with an alert.
        if (!checkRepNumberInServer(mRepNumber)) {
            LogHelper.e(TAG, "mRepNumber no existed in Server");
            showAlertNoExistedRepNumberInServer();
            return;
        }

        int picCnt = attachFileCnt();
        // With attachments, the MMS is sent from the upload callback once every file is on the
        // server.
        if (picCnt > 0) {
            uploadAttachFile(msg);
        } else {
            parseMoSmsRoomManager.sendSmsSingleMessage(roomKey, msg, "text", mCustomerNumber, mRepNumber);
        }
    }

    /**
     * Same as sendSingleMessage, but first checks the recipient count against max_send_sms_cnt and
     * does not require a customer number.
     */
    private void sendMultipleMessage(String msg, String from) {
        LogHelper.d(TAG, "sendMultipleMessage from = "+from);
        // Too many comma-separated recipients shows the limit toast and stops.
        if (!checkSmsMaxSendCnt()) {
            LogHelper.e(TAG, "sendMultipleMessage - max send cnt");
            return;
        }

        if ( (msg == null || msg.isEmpty()) && attachFileCnt() == 0) {
            LogHelper.e(TAG, "empty send sms msg");
            return;
        }

        if (mRepNumber == null || mRepNumber.isEmpty()) {
            LogHelper.e(TAG, "mRepNumber is empty");
            return;
        }

        if (!checkRepNumberInServer(mRepNumber)) {
            LogHelper.e(TAG, "mRepNumber no existed in Server");
            showAlertNoExistedRepNumberInServer();
            return;
        }

        int picCnt  = attachFileCnt();
        if (picCnt > 0) {
            uploadAttachFile(msg);
        } else {
            parseMoSmsRoomManager.sendSmsMultipleMessage(roomKey, msg, "text", mCustomerNumber, mRepNumber);
        }
    }

    /**
     * Starts one upload per attachment and resets the pending map, so only this batch decides when
     * the MMS is sent.
     */
    private void uploadAttachFile(String msg) {
        syncProgressbar.setVisibility(View.VISIBLE);
        uploadCheckMap.clear();
        for (int i = 0; i < mMMSAttachMap.size(); i++) {
            WorkingMessage info = mMMSAttachMap.get(i);
            uploadMMSAttachFile(info,msg,i);
        }
    }

    /**
     * Uploads a thumbnail and the full image for one attachment. The full image's server name is
     * tracked in uploadCheckMap, and the last reply sends the MMS.
     */
    private void uploadMMSAttachFile(WorkingMessage info, String msg, int index) {
        LogHelper.d(TAG, "uploadMMSAttachFile");
        String desFileName = ChatUtils.makeDestFileName(this, info.mOriginFileName,index);

        Bitmap.CompressFormat compressFormat        = Bitmap.CompressFormat.JPEG;

        /********************  MMS 썸네일 이미지 등록 ***********************************/
        RequestParams thumb_params = new RequestParams();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        String thumbFileName = "thumb_"+desFileName;
        // The thumbnail is scaled with CommUtil.resizeBitmapImageFn at size 210 and compressed as
        // JPEG at quality 100; its upload reply is not checked.
        Bitmap thumbBmp            = CommUtil.resizeBitmapImageFn(BitmapFactory.decodeByteArray(info.imageBytes, 0, info.imageBytes.length), 210);
        thumbBmp.compress(compressFormat, 100, bout);
        ByteArrayInputStream binThumb  = new ByteArrayInputStream(bout.toByteArray());
        thumb_params.put("uploadFile",binThumb,thumbFileName);
        thumb_params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        thumb_params.put("uploadFolder", "mms/");
        // The thumbnail name is the main name with a "thumb_" prefix and goes to the same "mms/"
        // folder.
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, thumb_params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
        /********************  MMS 썸네일 이미지 등록 ***********************************/


        /********************  MMS 원본 이미지 등록 ***********************************/
        ByteArrayInputStream bin = new ByteArrayInputStream(info.imageBytes);

        LogHelper.d(TAG, "uploadAttachFile byte = " + info.imageBytes.length);
        // The server name is stored on the attachment, which travels in mMMSAttachMap to the MMS
        // send call.
        info.mNewDesFileName = desFileName;

        // The name is added before its request is posted, so the map holds the whole batch while
        // replies come in.
        uploadCheckMap.put(desFileName, desFileName);

        RequestParams params = new RequestParams();
        params.put("uploadFile",bin,desFileName);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        params.put("uploadFolder", "mms/");

        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String tResult = new String(responseBody);
                LogHelper.e(TAG, "uploadAttachFile onSuccess response " + tResult);

                try {
                    JSONObject json = new JSONObject(tResult);
                    if (json.has("file_name")) {
                        String uploadFileName = (String) json.get("file_name");

                        // The reply's file_name must equal the name sent for the entry to be
                        // removed; the MMS is sent only when the map becomes empty.
                        uploadCheckMap.remove(uploadFileName);
                        // Example: with three images, the first two replies leave one entry; the
                        // third empties the map and sends.
                        if (uploadCheckMap.size() == 0) {
                            LogHelper.d(TAG, "All attach file uploaded... so sendMmsSingleMessage");
                            if (roomType.equalsIgnoreCase("single")) {
                                parseMoSmsRoomManager.sendMmsSingleMessage(roomKey, msg, "mms", mCustomerNumber,mMMSAttachMap, mRepNumber);
                            } else if (roomType.equals("multiple")) {
                                parseMoSmsRoomManager.sendMmsMutipleMessage(roomKey, msg, "mms",mCustomerNumber, mMMSAttachMap, mRepNumber);
                            }
                            mmsSendSuccess();
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG,"Error uploadAttachFile = "+e.getMessage());
                    syncProgressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure hides the spinner, puts the text back into an empty input, and shows the
                // error alert with the HTTP status code.
                LogHelper.e(TAG, "onFailure uploadAttachFile");
                syncProgressbar.setVisibility(View.GONE);
                if (editChatInput.getText().length() == 0) {
                    editChatInput.setText(msg);
                }
                notifyMessageSendFail(statusCode, null);
            }
        });
    }

    /**
     * Resets the attachment state after an MMS send: clears the list, removes the thumbnails, and
     * hides the strip.
     */
    private void mmsSendSuccess() {
        syncProgressbar.setVisibility(View.GONE);
        chat_msg_send_btn.setEnabled(false);

        mMMSAttachMap.clear();

        attachFileLinearLayout.removeAllViews();
        attachFileLayoutWrap.setVisibility(View.GONE);
    }

    /**
     * The thumbnail views are the count used for the three-image limit and for the send-button
     * checks.
     */
    private int attachFileCnt() {
        return attachFileLinearLayout.getChildCount();
    }

    /**
     * Closes the chat manager, drops the local receivers, and deletes the external cache
     * directory.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");

        if (chatManager != null) {
            chatManager.onClosed();
        }
        unregisterReceiver();

        CommUtil.deleteExternalCacheDir(this);
    }

    /**
     * Creates and shows the progress dialog once (0 to 100, not cancellable); later calls reuse
     * it.
     */
    private void launchDownloadDialog() {
        if (barProgressDialog == null) {
            barProgressDialog = new ProgressDialog(ParseMoSmsActivity.this);
            barProgressDialog.setTitle(R.string.common_now_downloading);
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            barProgressDialog.setProgress(0);
            barProgressDialog.setCancelable(false);
            barProgressDialog.setMax(100);
            barProgressDialog.show();
        }
    }

    private void hideDownloadDialog() {
        if (barProgressDialog != null) {
            barProgressDialog.dismiss();
            barProgressDialog = null;
        }
    }

    private void updateDownloadPercent(int percent) {
        if (barProgressDialog != null) {
            barProgressDialog.setProgress(percent);
        }
    }

    /**
     * Wraps a bare number as a mobile contact with a looked-up name, adds it as a recipient chip,
     * and scrolls the chip area down.
     */
    private void makeNewSmsInfo(String number) {
        LogHelper.d(TAG, "makeNewSmsInfo " + number);
        ContactsInfo info = new ContactsInfo();
        ContactsNumInfo numInfo = new ContactsNumInfo();
        numInfo.nums = number;
        numInfo.num_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        info.number_mobile.add(numInfo);
        info.primary_number = number;
        info.primary_number_type = ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType();
        info.username = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(number);
        addChatMemberInAddedGroup(info);
        scrollDownSmsAddMember();
    }

    /**
     * 최대 발송 가능 수(max_send_sms_cnt) 확인
     */
    private boolean checkSmsMaxSendCnt() {
        String[] toList = mCustomerNumber.split(",");
        int selectedCnt = toList.length;
        // Example: with a limit of 5, "a,b,c,d,e,f" splits into 6, which is over 5, so the toast
        // shows and false is returned.
        if( max_send_sms_cnt < selectedCnt ) {
            showAlertMsgForSmsMaxSendCnt();
            return false;
        }
        return true;
    }

    private void showAlertMsgForSmsMaxSendCnt() {
        LogHelper.d(TAG, "showAlertMsgForSmsMaxSendCnt = " + max_send_sms_cnt);
        Toast.makeText(ParseMoSmsActivity.this, String.format(getString(R.string.sms_max_send_msg), max_send_sms_cnt),Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 1 when a chip is added, 0 when the number is skipped, and -1 when the recipient
     * limit is already reached.
     */
    private int addChatMemberInAddedGroup(ContactsInfo info) {
        String number = ContactUtil.findRepresentNumber(info);
        if (number == null || number.isEmpty()) {
            LogHelper.d(TAG, "sendNumber error");
            return 0;
        }

        // The number is cleaned before the duplicate and format checks, so "010-1234" and
        // "0101234" count as the same recipient if cleaning strips the dash.
        number = CommUtil.removeExtraStringInPhoneNumber(number);

        // Duplicates, numbers under 3 characters, and numbers containing "*" or "#" are skipped
        // with 0.
        if (mRecipientList.containsKey(number)) {
            LogHelper.d(TAG, "Alread existed number " + number);
            return 0;
        }

        if (number.length() < 3) {
            LogHelper.d(TAG, "sendNumber size error = " + number.length());
            return 0;
        }

        if (number.contains("*") || number.contains("#")) {
            LogHelper.d(TAG, "sendNumber include * and #,  so return");
            return 0;
        }

        int selectedCnt = mRecipientList.size();
        // Example: with a limit of 3 and 3 chips already added, the toast shows and -1 is
        // returned.
        if (max_send_sms_cnt <= selectedCnt) {
            showAlertMsgForSmsMaxSendCnt();
            return -1;
        }

        View v = View.inflate(this, R.layout.layout_sms_added_number, null);
        TextView name = v.findViewById(R.id.addedNumber);

        // The chip shows "name(number)" when a name is known, otherwise the formatted number.
        if (info.username != null && !info.username.isEmpty()) {
            name.setText(info.username + "(" + number + ")");
        } else {
            name.setText(CommUtil.changePhoneNumberFormat(number));
        }

        ImageView cancelBtn = v.findViewById(R.id.addedNumberCancel);
        // The cancel button carries the cleaned number, which is the key removed from
        // mRecipientList.
        cancelBtn.setTag(number);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChatMemberInAddedGroup(((String) v.getTag()));
            }
        });

        mRecipientList.put(number, info);
        addedMemberFlexboxLayout.addView(v);
        addedMemberFlexboxLayout.setVisibility(View.VISIBLE);

        return 1;
    }

    /**
     * Removes the first chip whose cancel tag matches, ignoring case, together with its recipient
     * entry, and hides the chip area when it becomes empty.
     */
    private void removeChatMemberInAddedGroup(String phoneNumber) {
        int childCnt = addedMemberFlexboxLayout.getChildCount();
        for (int i = 0; i < childCnt; i++) {
            View mCheckView = addedMemberFlexboxLayout.getChildAt(i);
            View cancelView = mCheckView.findViewById(R.id.addedNumberCancel);
            if (cancelView.getTag() != null) {
                if (phoneNumber.equalsIgnoreCase((String) cancelView.getTag())) {
                    addedMemberFlexboxLayout.removeViewAt(i);
                    // The recipient key is taken from the tag, so it is exactly the key used in
                    // addChatMemberInAddedGroup.
                    mRecipientList.remove(((String) cancelView.getTag()));
                    LogHelper.d(TAG, "remove number " + phoneNumber);
                    break;
                }
            } else {
                LogHelper.e(TAG, "TAG IS NULL");
            }
        }

        if (addedMemberFlexboxLayout.getChildCount() == 0) {
            addedMemberFlexboxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posted so the scroll runs after the new chip has been laid out.
     */
    private void scrollDownSmsAddMember() {
        mMaxHeightScrollView.post(new Runnable() {
            @Override
            public void run() {
                mMaxHeightScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Shows contacts matching the typed number, or hides the list when there are none.
     */
    private void findPhoneNumberInfo(String number) {
        ArrayList<McidInfo> searchResultList = ManageAllContactInfo.getInstance(ParseMoSmsActivity.this).getMcidList2(this, number);
        if (searchResultList == null || searchResultList.size() == 0) {
            contactSearchListViewWrap.setVisibility(View.GONE);
        } else {
            // The field is checked again because it may have been cleared while the search ran.
            if (inputNumberEdit.length() == 0) {
                contactSearchListViewWrap.setVisibility(View.GONE);
                return;
            }
            ContactSearchListAdapter adapter = new ContactSearchListAdapter(this, searchResultList, number);
            contactSearchListView.setAdapter(adapter);
            contactSearchListViewWrap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the rep-number spinner on the UI thread, putting the placeholder label first and
     * showing each number with its nickname when one is known.
     */
    private void updateRepNumberSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> tempList = new ArrayList<String>();
                // Labels are built in a separate list, so the displayed text can differ from the
                // numbers kept in rep_number_list.
                tempList.add(0, getString(R.string.mo_select_rep_number));
                for (int i=0; i < rep_number_list.size(); i++) {
                    String repNumber = rep_number_list.get(i);
                    String repNickName = repNumberNameSet.get(repNumber);
                    // A nickname equal to the number shows the number alone; otherwise it shows
                    // "nickname(number)".
                    if(TextUtils.equals(repNumber,repNickName))
                        tempList.add(repNumber);
                    else
                        tempList.add(repNickName+"("+repNumber+")");
                }

                // Keeps rep_number_list aligned with the spinner positions, which the selection
                // listener relies on.
                rep_number_list.add(0, getString(R.string.mo_select_rep_number));
                ArrayAdapter<String> crmData = new ArrayAdapter<String>(ParseMoSmsActivity.this, R.layout.crm_menu_spinner, tempList);
                rep_number_spinner.setAdapter(crmData);

                // A size of 2 means the placeholder plus exactly one number, so that number is
                // selected automatically.
                if (rep_number_list.size() == 2) {
                    rep_number_spinner.setSelection(1);
                }
            }
        });
    }

    /** 대표번호 가져오기*/
    private void requestGetMyRepNumberList() {
        // Fetches this user's rep numbers from the server into rep_number_list, then rebuilds the
        // spinner.
        String user_id = DBManager.getInstance(this).selectUserInfo().user_id;
        String company = SharedPreferenceManager.getMyCompany(this);

        JSONObject params = new JSONObject();
        try {
            params.put("user_id", user_id);
            params.put("company", company);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception ex) {
            return;
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_REP_NUMBER, params);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject reqjson = new JSONObject(result);
                    LogHelper.d(TAG, "requestGetMyRepNumberList " + reqjson.toString(2));
                    // Numbers are added only when the reply code is 200, but the spinner is
                    // rebuilt in any case; a failed reply leaves only the placeholder.
                    if (reqjson.getInt("code") == 200) {
                        JSONArray repNumberArray = reqjson.getJSONArray("rep_number");

                        for (int i = 0; i < repNumberArray.length(); i++) {
                            String repNum = repNumberArray.getString(i);
                            LogHelper.d(TAG, "rep_num " + repNum);
                            rep_number_list.add(repNum);
                        }
                    }

                    updateRepNumberSpinner();
                } catch (Exception exception) {
                    LogHelper.d(TAG, "error execCreateMultiSmsRoom " + exception.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Looks up a name for a customer number on the server when none is known locally, stores it,
     * and refreshes the header and the chat names.
     */
    private void getCRMUserInfoByNumber(String number) {
        String member_type = DBManager.getInstance(this).selectUserInfo().member_type;
        // Only the CRM or CTI member types from CommUtil make this lookup.
        boolean isCrmOrCti = (CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType().equalsIgnoreCase(member_type));
        if (isCrmOrCti == false) {
            isCrmOrCti = (CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType().equalsIgnoreCase(member_type));
        }

        if (isCrmOrCti == false) {
            LogHelper.e(TAG, "getCRMUserInfoByNumber not support, no crm or cti user");
            return;
        }

        String findname = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(number);
        // A known local name skips the server call.
        if (findname != null) {
            return;
        }

        LogHelper.d(TAG, "getCRMUserInfoByNumber = "+number);
        String user_id = DBManager.getInstance(this).selectUserInfo().user_id;
        SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
        // Only the search word and the account fields are filled; the other search filters are
        // sent empty.
        params.put("search_type", "");
        params.put("search_word", number);
        params.put("search_group", "");
        params.put("search_grade", "");
        params.put("search_agent", "");
        params.put("search_gubun", "");
        params.put("search_status", "");
        params.put("userid", user_id);
        params.put("company", SharedPreferenceManager.getMyCompany(this));
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettings = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_USER, params);
        asyncSettings.setCRMUserInfoInterface(new AsyncSettingsServerHttp.GetCRMUserInfoInterface() {
            @Override
            public void notifyCRMUserInfo(ArrayList<CRMUserInfo> list) {
                try {
                    // The first result's name and company are stored for the number, and then the
                    // header and the chat rows are refreshed.
                    if (list.size() > 0) {
                        CRMUserInfo info = list.get(0);
                        ManageAllContactInfo.getInstance(ParseMoSmsActivity.this).setNumberToCRMNameHashMap(number, info.addr_member_name, info.addr_member_company);
                        showCustomerInfoInBackBtnLayout();
                        if (chatManager != null) {
                            chatManager.updateOpperUserNameAndDisplay(number);
                        }
                    }
                } catch (Exception ex) {
                    LogHelper.e(TAG, "error getCRMUserInfoByNumber " + ex.getMessage());
                }
            }
        });
        asyncSettings.execute();
    }
}
