/*
 * Shows and edits the signed-in user's account profile inside a settings screen. The user id comes
 * from the local database and is used to fetch that user's organization record from the contact
 * manager, which fills the text fields and the avatar. Saving from the options menu or from a
 * per-field edit dialog sends asynchronous server requests for name, grade and mobile, for email,
 * and for the status message. A successful reply starts a contact-list sync, and its callback
 * reloads myInfo and refreshes the fields. An avatar change passes through gallery or camera, an
 * optional system crop, a Glide preview and an upload, with tempFileUri carrying the image through
 * each step.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.util.List;

import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.ServerSide.AsyncAvatarImageUploadTask;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncOrganizationSeverRequest;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Every view field except smsCountValueTxt is assigned in onCreateView. The menu, dialog and
 * activity-result handlers use those fields directly, so they rely on the view having been created
 * first.
 */
public class AccountSettingFragment extends Fragment {
    private static final String TAG = "AccountSettingFragment";

    private View mView;
    private ProgressBar syncProgressbar;
    private RelativeLayout topBG;
    private CircleImageView chatPhotoAvatar;
    private TextView myIDValueTxt;
    private EditText nameValueTxt;
    private EditText gradeValueTxt;
    private EditText mobileNumber;
    private TextView mobileVoip;
    private TextView mobileWork;
    private EditText emailValueTxt;
    /**
     * Status message field. Only the menu save sends it; the per-field edit dialogs never touch
     * it.
     */
    private EditText edit_description = null;

    /**
     * Assigned only when SMS is supported, so it stays null otherwise. The SMS count callback
     * checks for that before writing to it.
     */
    private TextView smsCountValueTxt;      // SMS 잔여 갯수 표시

    /**
     * The image currently being processed. The camera branch sets it to a fresh temp photo URI,
     * the gallery result replaces it with a FileProvider URI of a cache copy, and Delete clears
     * it. The crop, preview and upload steps read it later, so it must keep its value until their
     * results arrive.
     */
    private Uri tempFileUri;
    /**
     * The last organization record loaded for this user, set in onCreateView and again after every
     * sync. It is null when the contact manager has no entry for the id, and in that case the edit
     * buttons log an error and do nothing.
     */
    private OrgUserInfo myInfo;

    /**
     * Holds the most recent toast so showMyToastMsg can cancel it. One menu save can finish
     * several requests close together, and only the newest message stays on screen.
     */
    private Toast mToastMsg;

    public AccountSettingFragment() {
    }

    /**
     * Attaches an empty arguments bundle; nothing in this class reads values from it.
     */
    public static AccountSettingFragment newInstance() {
        AccountSettingFragment fragment = new AccountSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned bundle is discarded.
        getArguments();
        // Without this call onCreateOptionsMenu is never invoked and the save action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account_setting_menu, menu);
    }

    /**
     * Validates the on-screen fields and then saves all of them at once. A failed check shows a
     * toast and returns false. Every other path returns true, including item ids other than
     * action_save, which do nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            String name = nameValueTxt.getText().toString().trim();
            String grade = gradeValueTxt.getText().toString().trim();
            String mobile = mobileNumber.getText().toString().trim();
            String email = emailValueTxt.getText().toString().trim();
            // An empty email passes this check, and a non-empty one must match the email format.
            // For example, "" goes through and is later sent as an empty email, while "abc" is
            // rejected with the format toast. Grade and mobile are not checked here, although the
            // edit dialog rejects empty values for them.
            if (email.length() > 0 && false == CommUtil.isEmailValid(email)) {   // 이메일이 입력되어 있는데  이메일 형식이 맞지 않으면
                Toast.makeText(getContext(), R.string.sign_up_email_format_error, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getContext(), R.string.contact_alert_dialog_input_name, Toast.LENGTH_SHORT).show();
                return false;
            }

            // Three independent requests go out without waiting for one another. Each success
            // callback shows a toast and starts its own sync, so a single save can run up to three
            // syncs and three setUserInfo refreshes.
            requestUpdateAccountInfo(name, grade, mobile);
            requestUpdateEamilInfo(email);

            updateUserDescription(edit_description.getText().toString().trim());

            // The keyboard is hidden only when some view holds focus, because
            // hideSoftInputFromWindow needs that view's window token.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocusView = getActivity().getCurrentFocus();
            if (currentFocusView != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        // Builds the screen in this order: inflate and bind the views, hide rows by login type,
        // configure the SMS rows, then load the user record and the avatar.
        mView = inflater.inflate(R.layout.fragment_settings_privacy, container, false);
        topBG = mView.findViewById(R.id.topBG);
        // Tapping the top background opens the avatar source menu (gallery, camera or delete).
        topBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choiceDisplayMenu();
            }
        });
        chatPhotoAvatar = mView.findViewById(R.id.chatPhotoAvatar);

        View chatPhoto = mView.findViewById(R.id.chatPhoto);
        // Focus goes to the photo view at start, so no edit field holds it when the screen opens.
        chatPhoto.requestFocus();

        myIDValueTxt = mView.findViewById(R.id.myIDValueTxt);
        nameValueTxt = mView.findViewById(R.id.nameValueTxt);
        gradeValueTxt = mView.findViewById(R.id.gradeValueTxt);
        mobileNumber = mView.findViewById(R.id.mobileNumber);
        mobileVoip = mView.findViewById(R.id.mobileVoip);
        mobileWork = mView.findViewById(R.id.mobileWork);
        emailValueTxt = mView.findViewById(R.id.emailValueTxt);
        edit_description = mView.findViewById(R.id.edit_description);

        RelativeLayout descLayout = mView.findViewById(R.id.descWrap);
        RelativeLayout smsLayout = mView.findViewById(R.id.smsLayoutWrap);
        RelativeLayout smsCountLayout = mView.findViewById(R.id.smsCountLayoutWrap);
        RelativeLayout workLayout = mView.findViewById(R.id.workLayoutWrap);
        RelativeLayout mobileLayout = mView.findViewById(R.id.mobileLayoutWrap);
        RelativeLayout voipLayout = mView.findViewById(R.id.voipLayoutWrap);
        RelativeLayout gradeLayout = mView.findViewById(R.id.gradeLayoutWrap);

        ImageButton editNameBtn = mView.findViewById(R.id.editNameBtn);
        // All four edit buttons share one listener, which branches on the clicked view's id.
        editNameBtn.setOnClickListener(editBtnClickListener);

        ImageButton editMobileBtn = mView.findViewById(R.id.editMobileBtn);
        editMobileBtn.setOnClickListener(editBtnClickListener);

        ImageButton editGradeBtn = mView.findViewById(R.id.editGradeBtn);
        editGradeBtn.setOnClickListener(editBtnClickListener);

        ImageButton editEmailBtn = mView.findViewById(R.id.editEmailBtn);
        editEmailBtn.setOnClickListener(editBtnClickListener);

        // For normal-login users the description, work, mobile, VoIP and grade rows are hidden.
        // The name, id and email rows stay visible.
        boolean isNormalUser = CommUtil.isNormalLoginUser(getContext());
        if (isNormalUser) {
            descLayout.setVisibility(View.GONE);
            workLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);
            voipLayout.setVisibility(View.GONE);
            gradeLayout.setVisibility(View.GONE);
        }

        // For normal users the SMS row is relabeled as the user number. For other users it is
        // hidden, although its value is still filled below. The count row shows only when the
        // stored payment_type equals "1" ignoring case, and then a server request fills it.
        if (MainMenu2.isSupportSms(getContext()) || MainMenu2.isSupportParseSms(getContext())) {
            if (isNormalUser) {
                TextView smsTxt = mView.findViewById(R.id.smsTxt);
                smsTxt.setText(R.string.settings_account_user_number);
            } else {
                smsLayout.setVisibility(View.GONE);
            }
            TextView smsValueTxt = mView.findViewById(R.id.smsValueTxt);
            String smsDN = SharedPreferenceManager.getMySmsDN(getContext());
            // The stored SMS number is reformatted for display before it is shown.
            String phonenumber = CommUtil.changePhoneNumberFormat(smsDN);
            smsValueTxt.setText(phonenumber);

            smsCountValueTxt = mView.findViewById(R.id.smsCountValueTxt);
            String savePaymentType = DBManager.getInstance(getContext()).selectUserInfo().payment_type;
            if ("1".equalsIgnoreCase(savePaymentType)) {
                requestCheckSmsCount();
            } else {
                smsCountLayout.setVisibility(View.GONE);
            }
        } else {
            smsLayout.setVisibility(View.GONE);
            smsCountLayout.setVisibility(View.GONE);
        }

        // The local user id is the key into the contact manager. If no record matches, accountInfo
        // and myInfo are null, setUserInfo does nothing, and the fields stay empty.
        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        String user_id = userInfo.user_id;

        ManageAllContactInfo manageAllContactInfo = ManageAllContactInfo.getInstance(getContext());
        OrgUserInfo accountInfo = manageAllContactInfo.getOrgUserInfoById(user_id);
        myInfo = accountInfo;
        setUserInfo(accountInfo);

        // The progress bar is used only while an avatar upload runs.
        syncProgressbar = mView.findViewById(R.id.syncProgressbar);
        displayMyImage();

        return mView;
    }

    /**
     * Sends the status message together with the company, the user id and the access token. On
     * success it shows a toast and starts a sync; on failure it shows the failure toast.
     */
    private void updateUserDescription(String description) {     // 회원 상태 메시지 변경
        String user_id = DBManager.getInstance(getContext()).selectUserInfo().user_id;
        String myCompany = SharedPreferenceManager.getMyCompany(getContext());

        SimpleArrayMap<String, String> simpleArrayMap = new SimpleArrayMap<String, String>();
        simpleArrayMap.put("description", description);
        simpleArrayMap.put("company", myCompany);
        simpleArrayMap.put("userid", user_id);
        String ACCESS_TOKEN = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        simpleArrayMap.put("oauth_token", ACCESS_TOKEN);

        AsyncOrganizationSeverRequest task = new AsyncOrganizationSeverRequest(AsyncOrganizationSeverRequest.REQUEST_UPDATE_DESCRIPTION, simpleArrayMap);
        AsyncOrganizationSeverRequest.UpdateUserDescriptionInterface uicallback = new AsyncOrganizationSeverRequest.UpdateUserDescriptionInterface() {
            @Override
            public void notifyUpdateDescription(boolean result) {
                // The reply can arrive after the fragment is detached, when getContext returns
                // null, so the callback stops there.
                if (isAdded() == false) return;
                if (result) {
                    showMyToastMsg(R.string.settings_push_change_mode_success);
                    syncNewUserList();
                } else {
                    showMyToastMsg(R.string.settings_push_change_mode_fail);
                }
            }
        };
        task.setUpdateUserDescriptionInterface(uicallback);
        task.execute();
    }

    /**
     * Copies the record into the views, with mobile, VoIP and extension passed through the
     * phone-number formatter. A null record leaves the views unchanged. Both onCreateView and the
     * sync callback call it, so a finished sync overwrites any unsaved text in the fields.
     */
    private void setUserInfo(OrgUserInfo userInfo) {
        if (userInfo != null) {
            myIDValueTxt.setText(userInfo.userid);
            nameValueTxt.setText(userInfo.username);
            gradeValueTxt.setText(userInfo.grade);
            String mobile = CommUtil.changePhoneNumberFormat(userInfo.mobile);
            mobileNumber.setText(mobile);
            String voip = CommUtil.changePhoneNumberFormat(userInfo.voip);
            mobileVoip.setText(voip);
            String work = CommUtil.changePhoneNumberFormat(userInfo.ext);
            mobileWork.setText(work);
            emailValueTxt.setText(userInfo.email);
            edit_description.setText(userInfo.description); // 상태메시지
            try {
                // The VoIP row is hidden when the VoIP number equals the extension ignoring case;
                // for example, both "1234" means only the work row is shown. Any exception in this
                // check is swallowed, and the row stays as it was.
                if (userInfo.voip != null && userInfo.ext != null && userInfo.voip.equalsIgnoreCase(userInfo.ext)) {
                    RelativeLayout voipLayout = mView.findViewById(R.id.voipLayoutWrap);
                    voipLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            // Dumps the loaded profile fields to the log at error level.
            LogHelper.e(TAG, "userInfo.userid = " + userInfo.userid);
            LogHelper.e(TAG, "userInfo.username = " + userInfo.username);
            LogHelper.e(TAG, "userInfo.mobile = " + userInfo.mobile);
            LogHelper.e(TAG, "userInfo.voip = " + userInfo.voip);
            LogHelper.e(TAG, "userInfo.ext = " + userInfo.ext);

            LogHelper.e(TAG, "userInfo.description = " + userInfo.description);
            LogHelper.e(TAG, "userInfo.email = " + userInfo.email);
        }
    }

    /**
     * Sends the user id, the stored password and the new email. The menu save calls this even when
     * the email is blank, so an empty email is sent in that case. On success the callback syncs
     * before it shows the toast.
     */
    private void requestUpdateEamilInfo(String email) {
        LogHelper.d(TAG, "requestUpdateEamilInfo");
        UserInfo userinfo = DBManager.getInstance(getContext()).selectUserInfo();

        SimpleArrayMap<String, String> simpleArrayMap = new SimpleArrayMap<String, String>();
        simpleArrayMap.put("user_id", userinfo.user_id);
        simpleArrayMap.put("password", userinfo.user_pswd);
        simpleArrayMap.put("email", email);

        AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_UPDATE_EMAIL, simpleArrayMap);
        AsyncSettingsServerHttp.UpdateEmailInterface uicallback = new AsyncSettingsServerHttp.UpdateEmailInterface() {
            @Override
            public void notifyUpdateEmail(boolean result) {
                // Any exception in the callback is logged and dropped rather than thrown.
                try {
                    if (isAdded() == false) {
                        LogHelper.d(TAG, "notifyUpdateEmail isAdded false");
                        return;
                    }
                    if (result) {
                        syncNewUserList();   // 갱신
                        showMyToastMsg(R.string.settings_push_change_mode_success);
                    } else {
                        showMyToastMsg(R.string.settings_push_change_mode_fail);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error setUpdateEmailInterface " + e.getMessage());
                }
            }
        };
        task.setUpdateEmailInterface(uicallback);
        task.execute();
    }

    /**
     * Name, grade and mobile are always sent together. Callers that change one field must
     * therefore pass the current values of the other two, as the edit dialog does with myInfo.
     */
    private void requestUpdateAccountInfo(String username, String grade, String mobile) {
        LogHelper.d(TAG, "requestUpdateAccountInfo");
        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        String user_id = userInfo.user_id;

        SimpleArrayMap<String, String> simpleArrayMap = new SimpleArrayMap<String, String>();
        simpleArrayMap.put("userid", user_id);
        simpleArrayMap.put("username", username);
        simpleArrayMap.put("grade", grade);
        simpleArrayMap.put("mobile", mobile);
        String ACCESS_TOKEN = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        simpleArrayMap.put("oauth_token", ACCESS_TOKEN);

        AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHANGE_USER_ACCOUNT_INFO, simpleArrayMap);
        AsyncSettingsServerHttp.ChangeAccountInfoInterface uicallback = new AsyncSettingsServerHttp.ChangeAccountInfoInterface() {
            @Override
            public void notifyResult(boolean result) {
                // Unlike the other callbacks, there is no isAdded check here. Any exception raised
                // by the toast or the sync is caught and logged.
                try {
                    if (result) {
                        showMyToastMsg(R.string.settings_push_change_mode_success);
                        syncNewUserList();
                    } else {
                        showMyToastMsg(R.string.settings_push_change_mode_fail);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestUpdateAccountInfo " + e.getMessage());
                }
            }
        };
        task.setChangeAccountInfoCallback(uicallback);
        task.execute();
    }

    /**
     * Asks the contact manager for a fresh organization list. When it reports back, the user's
     * record is looked up by the local user id again, stored in myInfo, and pushed into the
     * fields.
     */
    private void syncNewUserList() {
        ManageAllContactInfo manageAllContactInfo = ManageAllContactInfo.getInstance(getContext());
        ManageAllContactInfo.GetOrgGroupListInterface listCallback = new ManageAllContactInfo.GetOrgGroupListInterface() {
            @Override
            public void notifyGetOrgGroupList() {
                UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
                String user_id = userInfo.user_id;

                ManageAllContactInfo manageAllContactInfo = ManageAllContactInfo.getInstance(getContext());
                OrgUserInfo accountInfo = manageAllContactInfo.getOrgUserInfoById(user_id);
                myInfo = accountInfo;
                setUserInfo(accountInfo);
            }
        };
        manageAllContactInfo.getNewOrgUserListForSync(getContext(), listCallback);
    }

    /**
     * Shows the progress bar and uploads the image at tempFileUri; the task also receives the
     * avatar view. The result callback checks for an attached activity and then switches to the UI
     * thread before it touches any views.
     */
    private void requestUploadAvatar() {
        LogHelper.d(TAG, "requestUploadAvatar");
        syncProgressbar.setVisibility(View.VISIBLE);

        AsyncAvatarImageUploadTask task = new AsyncAvatarImageUploadTask(getContext(), tempFileUri, chatPhotoAvatar);
        AsyncAvatarImageUploadTask.AvatarUploadInterface uicallback = new AsyncAvatarImageUploadTask.AvatarUploadInterface() {
            @Override
            public void notifyUploadResult(boolean result, int resultCode, String path) {
                if (getActivity() == null) {
                    LogHelper.e(TAG, "getActivity()  is null");
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the returned path becomes the avatar URL recorded on the
                        // server. The progress bar is hidden on both success and failure.
                        if (result) {
                            LogHelper.d(TAG, "notifyUploadResult " + path);
                            requestUploadAvatarToDB(path);
                        } else {
                            Toast.makeText(getContext(), R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
                            LogHelper.d(TAG, "notifyUploadResult fail = " + resultCode);
                        }
                        syncProgressbar.setVisibility(View.GONE);
                    }
                });
            }
        };
        task.setUICallback(uicallback);
        task.execute();
    }

    /**
     * Records the avatar URL for the user on the server; Delete passes an empty string. On success
     * the contact manager's stored URL is updated to the same value, and a toast reports the
     * outcome.
     */
    private void requestUploadAvatarToDB(String avatar_url) {
        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        String user_id = userInfo.user_id;

        SimpleArrayMap<String, String> simpleArrayMap = new SimpleArrayMap<String, String>();
        simpleArrayMap.put("userid", user_id);
        simpleArrayMap.put("avatar_url", avatar_url);
        String ACCESS_TOKEN = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        simpleArrayMap.put("oauth_token", ACCESS_TOKEN);

        AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_AVATAR, simpleArrayMap);
        AsyncSettingsServerHttp.UploadAvatarImageInterface uicallback = new AsyncSettingsServerHttp.UploadAvatarImageInterface() {
            @Override
            public void notifyResult(boolean result) {
                LogHelper.e(TAG, "requestUploadAvatarToDB notifyResult " + result);
                // Stops when the fragment is detached, because the toasts below need a context.
                if (isAdded() == false) return;
                if (result) {
                    ManageAllContactInfo manageAllContactInfo = ManageAllContactInfo.getInstance(AccountSettingFragment.this.getContext());
                    manageAllContactInfo.changeMyAvatarImageUrl(AccountSettingFragment.this.getContext(), avatar_url);

                    Toast.makeText(AccountSettingFragment.this.getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AccountSettingFragment.this.getContext(), R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.setUploadAvatarImageCallback(uicallback);
        task.execute();
    }

    /**
     * Builds a cancelable dialog from the avatar_select_menu array. Index 0 opens the gallery, 1
     * the camera and 2 deletes the avatar, and any other index does nothing.
     */
    private void choiceDisplayMenu() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        builder.setCancelable(true);
        builder.setTitle(R.string.sign_up_select_photo);
        builder.setItems(R.array.avatar_select_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { // gallery
                    try {
                        // Opens the document picker for openable images. The picked image is
                        // handled by launcher_pick_photo_for_avatar.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        launcher_pick_photo_for_avatar.launch(intent);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error choiceDisplayMenu gallery " + e.getMessage());
                    }
                } else if (which == 1) {/// Camera
                    // The camera opens only after the CAMERA permission is granted. The temp URI
                    // is created first and passed as EXTRA_OUTPUT, so the camera writes the photo
                    // there and the result handler reads it from tempFileUri. If launching fails,
                    // for example when no camera app exists, a toast appears instead.
                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            try {
                                tempFileUri = ChatUtils.makeTempPhotoURI(getContext());
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                                // On API 24 and above the camera app receives read access to the
                                // content URI.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                launcher_take_picture_for_avatar.launch(takePictureIntent);
                            } catch (Exception e) {
                                Toast.makeText(getContext(), R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            // When permission is denied, the denial is only logged and no photo is
                            // taken.
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                        }
                    };
                    CommUtil.permissionCheck(getActivity(), permissionListener, null, Manifest.permission.CAMERA);
                } else if (which == 2) {/// Delete
                    // Delete sends an empty URL to the server and clears the local URL right away,
                    // without waiting for the reply. The local change makes displayMyImage hide
                    // the avatar view at once.
                    tempFileUri = null;
                    requestUploadAvatarToDB("");   // 삭제 서버에 요청
                    ManageAllContactInfo manageAllContactInfo = ManageAllContactInfo.getInstance(AccountSettingFragment.this.getContext());
                    manageAllContactInfo.changeMyAvatarImageUrl(AccountSettingFragment.this.getContext(), "");
                    displayMyImage();    // 화면 표시
                }
            }
        });
        builder.create().show();
    }

    /**
     * Looks up the stored avatar URL for the user and hides the view when the URL is null or
     * empty. Otherwise it loads the thumbnail form of the URL with Glide and skips the memory
     * cache, so a freshly changed image is not served from an older in-memory copy.
     */
    private void displayMyImage() {
        String user_id = DBManager.getInstance(getContext()).selectUserInfo().user_id;
        ManageAllContactInfo manageAllContactInfo = ManageAllContactInfo.getInstance(getContext());
        String avatarImageUrl = manageAllContactInfo.getAvatarImageUrl(user_id);
        if (avatarImageUrl == null || avatarImageUrl.isEmpty()) {
            LogHelper.d(TAG, "displayMyImage no avatar image");
            chatPhotoAvatar.setVisibility(View.GONE);
            return;
        }
        LogHelper.d(TAG, "displayMyImage = " + avatarImageUrl);
        chatPhotoAvatar.setVisibility(View.VISIBLE);

        avatarImageUrl = ChatUtils.convertThumbFullPath(avatarImageUrl);
        Glide.with(getContext()).load(avatarImageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed load hides the view. Returning false still lets Glide apply its
                        // normal failure handling to the target.
                        chatPhotoAvatar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .skipMemoryCache(true)
                .into(chatPhotoAvatar);
    }

    /**
     * Previews the local image, bypassing both the disk and memory caches, because the same temp
     * URI can hold a different picture each time. The upload starts only once the preview has
     * loaded, so a load failure hides the view and uploads nothing.
     */
    private void displayAndUploadAvatarImage(Uri uri) {
        chatPhotoAvatar.setVisibility(View.VISIBLE);
        Glide.with(getContext()).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Posting through a view runs the upload on the main thread 500 ms after
                        // the image is ready.
                        myIDValueTxt.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestUploadAvatar();
                            }
                        }, 500);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        chatPhotoAvatar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .skipMemoryCache(true)
                .into(chatPhotoAvatar);
    }

    /**
     * The crop activity writes its output back into tempFileUri, since performCrop passes that
     * same URI as EXTRA_OUTPUT. On RESULT_OK the same URI is previewed and uploaded, and a
     * cancelled crop leaves the avatar untouched. Like the other launchers, it is registered as a
     * field initializer, which meets the library rule that registration happens before the
     * fragment is created.
     */
    ActivityResultLauncher<Intent> launcher_crop_for_avatar = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        displayAndUploadAvatarImage(tempFileUri);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_take_picture_for_avatar = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A result other than RESULT_OK, or a cleared tempFileUri, ends the flow with
                    // no preview or upload.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (tempFileUri != null) {
                            // When no crop activity exists, the photo is previewed and uploaded as
                            // taken.
                            boolean cropped = performCrop(tempFileUri);
                            if (cropped == false) {   // 크롭 불가능 하면.. 바로 화면에 표시
                                displayAndUploadAvatarImage(tempFileUri);
                            }
                        }
                    }
                }
            });

    /**
     * Handles the gallery pick. The picked URI is copied into the external cache directory, and
     * tempFileUri is replaced with a FileProvider URI for that copy, so the crop step reads and
     * overwrites the copy instead of the user's document. A null result intent is ignored.
     */
    ActivityResultLauncher<Intent> launcher_pick_photo_for_avatar = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            tempFileUri = intent.getData();
                            // The picker used ACTION_OPEN_DOCUMENT, which is what allows a
                            // persistable read permission to be taken here.
                            getActivity().getContentResolver().takePersistableUriPermission(tempFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            File derivedFile = CommUtil.copyMyExternalCacheDir(getContext(), tempFileUri);
                            tempFileUri = CommUtil.getUriFromFileProvider(getContext(), derivedFile);
                            LogHelper.d(TAG, "launcher_pick_photo_for_avatar = " + tempFileUri.toString());
                            boolean cropped = performCrop(tempFileUri);
                            if (cropped == false) {   // 크롭 불가능 하면.. 바로 화면에 표시
                                displayAndUploadAvatarImage(tempFileUri);
                            }
                        }
                    }
                }
            });

    /**
     * Launches the system crop action with a 1:1 aspect ratio and JPEG output written back to
     * picUri. It returns false only when launch throws ActivityNotFoundException, and then callers
     * show the image uncropped. True means the crop activity was started and
     * launcher_crop_for_avatar will receive the result. Other exceptions are not caught.
     */
    private boolean performCrop(Uri picUri) {
        boolean result = true;
        try {
            final Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(picUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

            // On API 24 and above the crop app receives both read and write grants, since it reads
            // from and writes to the same URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            launcher_crop_for_avatar.launch(intent);
        } catch (ActivityNotFoundException anfe) {
            LogHelper.e(TAG, "Error performCrop this device do not support the the crop action");
            result = false;
        }
        return result;
    }

    /**
     * Asks the server for the prepaid SMS count for the user's SMS number, with type fixed to
     * "SMS" and the access token.
     */
    private void requestCheckSmsCount() {
        LogHelper.d(TAG, "requestCheckSmsCount");
        SimpleArrayMap<String, String> simpleArrayMap = new SimpleArrayMap<String, String>();
        String sms_dn = SharedPreferenceManager.getMySmsDN(getContext());
        simpleArrayMap.put("from_user", sms_dn);
        simpleArrayMap.put("type", "SMS");   // 고정 값
        String ACCESS_TOKEN = FirebaseTokenManager.getInstance().getACCESS_TOKEN();
        simpleArrayMap.put("oauth_token", ACCESS_TOKEN);
        AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(101, simpleArrayMap);
        AsyncSettingsServerHttp.GetPrepaidSmsCount uicallback = new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
            @Override
            public void notifySmsCount(int count) {
                LogHelper.d(TAG, "notifySmsCount = " + count);
                // Writes the count only while the text view exists and the fragment is attached.
                if (smsCountValueTxt != null && isAdded()) {
                    // A negative count shows fixed placeholder text instead of a number. Otherwise
                    // the count is placed into the sms_usable_duration format, so 42 fills its
                    // slot as "42".
                    if (count < 0) {
                        smsCountValueTxt.setText("확인 중");
                    } else {
                        String countStr = String.format(getString(R.string.sms_usable_duration), String.valueOf(count));
                        smsCountValueTxt.setText(countStr);
                    }
                    smsCountValueTxt.setVisibility(View.VISIBLE);
                }
            }
        };
        task.setRequestGetPrepaidSmsCount(uicallback);
        task.execute();
    }

    /**
     * Sets the screen title only when the host is a SettingsDetailViewActivity; any other host
     * keeps its own title.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
            SettingsDetailViewActivity activity = (SettingsDetailViewActivity) getActivity();
            activity.setTitleSettings(getString(R.string.settings_account_information));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
    }

    /**
     * Opens a one-field dialog for the clicked button, prefilled from myInfo with the cursor at
     * the end. The dialog reads and updates myInfo, not the on-screen EditTexts, so unsaved text
     * in those fields is neither used nor changed.
     */
    View.OnClickListener editBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (myInfo == null) {
                LogHelper.e(TAG, "Error editBtnClickListener myInfo is null");
                return;
            }

            final int id = view.getId();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layoutView = inflater.inflate(R.layout.layout_edit_input, null);
            TextView title = (TextView) layoutView.findViewById(R.id.title);
            final EditText editText = (EditText) layoutView.findViewById(R.id.editText);
            Button cancelBtn = (Button) layoutView.findViewById(R.id.cancelBtn);
            Button confirmBtn = (Button) layoutView.findViewById(R.id.confirmBtn);
            switch (id) {
                case R.id.editNameBtn:
                    title.setText(R.string.settings_user_name);
                    if (myInfo.username != null && !myInfo.username.isEmpty()) {
                        editText.setText(myInfo.username);
                        try {
                            editText.setSelection(myInfo.username.length());
                        } catch (Exception e) {
                        }
                    }
                    break;
                case R.id.editMobileBtn:
                    title.setText(R.string.org_mobile_number);
                    if (myInfo.mobile != null && !myInfo.mobile.isEmpty()) {
                        // The phone input type is applied only when a mobile value already exists;
                        // with an empty value the field keeps its default input type.
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        editText.setText(myInfo.mobile);
                        try {
                            editText.setSelection(myInfo.mobile.length());
                        } catch (Exception e) {
                        }
                    }
                    break;
                case R.id.editGradeBtn:
                    title.setText(R.string.settings_user_grade);
                    if (myInfo.grade != null && !myInfo.grade.isEmpty()) {
                        editText.setText(myInfo.grade);
                        try {
                            editText.setSelection(myInfo.grade.length());
                        } catch (Exception e) {
                        }
                    }
                    break;
                case R.id.editEmailBtn:
                    title.setText(R.string.contact_email);
                    // The email input type is set whether or not a current value exists.
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                    if (myInfo.email != null && !myInfo.email.isEmpty()) {
                        editText.setText(myInfo.email);
                        try {
                            editText.setSelection(myInfo.email.length());
                        } catch (Exception e) {
                        }
                    }
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
            builder.setCancelable(true);
            builder.setView(layoutView);
            final AlertDialog alert = builder.create();
            alert.show();

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input is rejected with a field-specific message, and the name hint is
                    // the default.
                    if (editText.getText().toString().trim().length() == 0) {
                        int msgId = R.string.common_search_hint_input_name;
                        if (id == R.id.editNameBtn) {
                            msgId = R.string.common_search_hint_input_name;
                        } else if (id == R.id.editMobileBtn) {
                            msgId = R.string.contact_alert_dialog_input_mobile;
                        } else if (id == R.id.editGradeBtn) {
                            msgId = R.string.settings_account_empty_grade;
                        } else if (id == R.id.editEmailBtn) {
                            msgId = R.string.sign_up_email_empty;
                        }

                        Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the email field gets a format check beyond the empty check.
                    if (id == R.id.editEmailBtn && false == CommUtil.isEmailValid(editText.getText().toString().trim())) {
                        Toast.makeText(getContext(), R.string.sign_up_email_format_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Starts from the current myInfo values, so editing one field resends the
                    // others unchanged. For example, editing grade sends myInfo.username, the new
                    // grade and myInfo.mobile.
                    String name = myInfo.username;
                    String grade = myInfo.grade;
                    String mobile = myInfo.mobile;

                    if (id == R.id.editNameBtn) {
                        name = editText.getText().toString().trim();
                        requestUpdateAccountInfo(name, grade, mobile);
                    } else if (id == R.id.editMobileBtn) {
                        mobile = editText.getText().toString().trim();
                        requestUpdateAccountInfo(name, grade, mobile);
                    } else if (id == R.id.editGradeBtn) {
                        grade = editText.getText().toString().trim();
                        requestUpdateAccountInfo(name, grade, mobile);
                    } else if (id == R.id.editEmailBtn) {
                        String email = editText.getText().toString().trim();
                        requestUpdateEamilInfo(email);
                    }

                    // The dialog closes as soon as the request is sent; the result arrives later
                    // as a toast and a sync.
                    alert.dismiss();
                }
            });
        }
    };

    /**
     * Cancels any toast still showing before it shows the new one, so replies that arrive close
     * together do not queue their messages.
     */
    private void showMyToastMsg(int resId) {
        if (mToastMsg != null) {
            mToastMsg.cancel();
            mToastMsg = null;
        }

        mToastMsg = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
        mToastMsg.show();
    }

}
