/*
 * Loads the biz SMS auto-send settings and message template from the server, lets the user edit
 * them, and saves them back. onCreateView fires two independent requests. One loads the send
 * config (enable flag and repeat interval) and the other loads the message config (title, body and
 * image file name). Each save method returns early until its own load has succeeded, tracked by
 * getSendOptionValue and getMessageSettingValue. A newly picked image is resized on a background
 * thread, uploaded, and the returned server file name is then saved with the title and body. Every
 * successful load or save is also written to SharedPreferenceManager.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.Sms.MMS.MMSUtil;
import kr.ne.pridania.MainMenuUI.Sms.MMS.UriImage;
import kr.ne.pridania.MainMenuUI.Sms.MMS.WorkingMessage;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.AsyncDialog;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BizSmsMissedSettingFragment extends Fragment {
    private static final String TAG = BizSmsMissedSettingFragment.class.getSimpleName();
    private UserInfo userInfo;
    private View mView;
    private Switch send_setting_switch;
    private LinearLayout biz_send_settings;
    /**
     * Either 0 or 1, kept in step with send_setting_switch by the switch listener and by the
     * send-config load, and posted as "bizSmsUseFlag".
     */
    private int bizSmsUseFlag = 0;
    /**
     * Becomes true only after getSendOptonFromServer gets code 200. Until then
     * setSendOptionToServer does nothing, so an unloaded default is never saved over the server
     * value.
     */
    private boolean getSendOptionValue = false;
    /**
     * Becomes true only after getMissedBizSmsMessageFromServer gets code 200. Until then
     * setSendMessageToServer returns early, even when it is reached from a finished image upload.
     */
    private boolean getMessageSettingValue = false;
    /**
     * Holds an entry of R.array.spinner_biz_duplicate_days_values. It is chosen by spinner index,
     * not by the label shown.
     */
    private String bizSmsInterval = "0";
    private Spinner send_dup_day_spinner;
    /**
     * Non-null means the user picked an image that has not been uploaded yet. It is cleared after
     * a successful upload or by the delete button.
     */
    private Uri selectedImageUri;
    private ImageView bizImageView;
    private EditText bizTitle;
    private EditText bizContents;
    private RelativeLayout save_send_option;
    private String bizSmsTitle;
    private String bizSmsBody;
    /**
     * Server-side file name of the image already stored with the message. Null or empty means no
     * image, and it is cleared whenever a new image is picked.
     */
    private String bizSmsImage;
    private RelativeLayout bizImageLayout;
    private LinearLayout biz_add_image_layout;
    private ProgressDialog progressDialog;
    private AsyncDialog mAsyncDialog;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. Launched from onClickSelectPicture.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;
                    Intent data = result.getData();
                    if (data.getData() != null) {
                        selectedImageUri = data.getData();
                        // Because the picker uses ACTION_OPEN_DOCUMENT, this keeps read access to
                        // the chosen document after the picker result, so the URI can still be
                        // read later by addImageAsync.
                        getActivity().getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The old server image is dropped so the next save uploads the new pick
                        // instead of resending the previous file name.
                        bizSmsImage = null;
                        displayBizImage(selectedImageUri, null);
                    }
                }
            }
    );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user_id from this locally stored record is sent with every request this screen
        // makes.
        userInfo = DBManager.getInstance(getContext()).selectUserInfo();

        mView = inflater.inflate(R.layout.fragment_biz_sms_missed_settinig, container, false);
        send_setting_switch = mView.findViewById(R.id.send_setting_switch);
        send_dup_day_spinner = mView.findViewById(R.id.send_dup_day_spinner);
        // Labels come from spinner_biz_duplicate_days, while the values sent to the server come
        // from spinner_biz_duplicate_days_values. The two arrays are matched by index.
        String[] duplicate_days = getResources().getStringArray(R.array.spinner_biz_duplicate_days);
        ArrayAdapter duplicate_days_adapter = new ArrayAdapter(getContext(), R.layout.my_spinner_layput, duplicate_days);
        send_dup_day_spinner.setAdapter(duplicate_days_adapter);
        biz_send_settings = mView.findViewById(R.id.biz_send_settings);
        save_send_option = mView.findViewById(R.id.save_send_option);
        save_send_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSendOptionToServer();
            }
        });
        bizImageLayout = mView.findViewById(R.id.bizImageLayout);
        bizImageView = mView.findViewById(R.id.bizImageView);
        bizTitle = mView.findViewById(R.id.bizTitle);
        bizContents = mView.findViewById(R.id.bizContents);
        biz_add_image_layout = mView.findViewById(R.id.biz_add_image_layout);
        // The image attach section is shown only when FunctionMenu reports MMS support for biz
        // SMS.
        if (FunctionMenu.isSupportBizSmsUseMMS(getContext()))
            biz_add_image_layout.setVisibility(View.VISIBLE);
        else
            biz_add_image_layout.setVisibility(View.GONE);

        mView.findViewById(R.id.imageSearchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSelectPicture();
            }
        });
        // Clears both the pending pick and the stored name, so the next save takes the branch that
        // sends an empty file name.
        mView.findViewById(R.id.imageDeleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bizSmsImage = null;
                selectedImageUri = null;
                bizImageLayout.setVisibility(View.GONE);
            }
        });
        mView.findViewById(R.id.save_biz_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processSaveBizMessage();
            }
        });

        // Both loads run in parallel and complete in any order. The switch and spinner listeners
        // are attached only inside the send-config callback.
        getSendOptonFromServer();
        getMissedBizSmsMessageFromServer();
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is set only when the host is a SettingsDetailViewActivity; other hosts keep
        // their own title.
        if(SettingsDetailViewActivity.class.isInstance(getActivity()))
            ((SettingsDetailViewActivity)getActivity()).setTitleSettings(getString(R.string.settings_biz_missed_settings));
    }

    /**
     * Validates the trimmed title and body, then picks one of three paths. A new pick is uploaded
     * first, an existing server image is resent by name, and with no image an empty name is sent.
     * For example, a title of only spaces trims to "" and shows a toast without saving.
     */
    private void processSaveBizMessage() {
        bizSmsTitle = bizTitle.getText().toString().trim();
        if (bizSmsTitle.isEmpty()) {
            Toast.makeText(getContext(), R.string.common_insert_title, Toast.LENGTH_SHORT).show();
            return;
        }
        bizSmsBody = bizContents.getText().toString().trim();
        if (bizSmsBody.isEmpty()) {
            Toast.makeText(getContext(), R.string.common_insert_contents, Toast.LENGTH_SHORT).show();
            return;
        }

        // The upload path reaches setSendMessageToServer only from the upload's success callback,
        // once the server returns a file name.
        if (selectedImageUri != null)
            addImageAsync();
        else {
            if (bizSmsImage != null)
                setSendMessageToServer(bizSmsImage);
            else
                setSendMessageToServer("");
        }
    }

    /**
     * Created lazily and then reused, so repeated attachments share one AsyncDialog.
     */
    AsyncDialog getAsyncDialog() {
        if(mAsyncDialog == null) {
            mAsyncDialog = new AsyncDialog(getActivity());
        }
        return mAsyncDialog;
    }

    /**
     * Decodes the picked URI off the UI thread through AsyncDialog.runAsync, with
     * R.string.settings_namecard_image_attaching as its message. Every toast is posted back with
     * runOnUiThread. On any failure it only informs the user, and nothing is uploaded or saved.
     */
    private void addImageAsync() {
        getAsyncDialog().runAsync(new Runnable() {
            @Override
            public void run() {
                WorkingMessage work = new WorkingMessage();
                UriImage image = new UriImage(getActivity(), selectedImageUri);
                // Stops when UriImage could not parse the picked content.
                if (!image.getImageParsingOk()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.d(TAG, "getImageParsingOk failed..");
                            Toast.makeText(getContext(), R.string.sms_cant_attach_image, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                image.getHeight();
                image.getWidth();

                try {
                    // Scales the image to fit at most 1280 by 1280 and asks for data no larger
                    // than MMSUtil.MAX_MESSAGE_SIZE minus 5000 bytes.
                    byte[] imgByte = image.getResizedImageData(image.getWidth(), image.getHeight(),
                            1280, 1280, MMSUtil.MAX_MESSAGE_SIZE - 5000);
                    if (imgByte != null && imgByte.length > 0) {
                        work.mAttachmentType = 1;
                        work.imageBytes = imgByte;
                        // The original source name is kept, except for the png-to-jpg rename
                        // below, and ChatUtils.makeDestFileName later derives the upload file name
                        // from it.
                        String source = image.getSrc();
                        String extension = ChatUtils.Extension(source).toLowerCase();
                        // A "png" extension in any case is renamed. The substring cuts at the
                        // last "png" in the path, ignoring case, so "a.png" becomes "a.jpg".
                        if (TextUtils.equals(extension, "png")) {
                            // uploaded images are JPEG-compressed, so swap the extension
                            String modifiedSrc = source.substring(0, source.toLowerCase().lastIndexOf("png")) + "jpg";
                            work.mOriginFileName = modifiedSrc;
                        } else {
                            work.mOriginFileName = source;
                        }
                        work.mUri = image.getUri();

                        // Even after resizing, data at or above MMSUtil.MAX_MMS_SIZE is rejected.
                        // The upload is posted to the UI thread because it opens a ProgressDialog.
                        if (work.imageBytes.length < MMSUtil.MAX_MMS_SIZE) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadMMSAttachFile(work, 0);
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogHelper.d(TAG, "MMS max size reached..");
                                    Toast.makeText(getContext(), R.string.sms_max_mms_size_exceed, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogHelper.e(TAG, "error get Image data");
                                Toast.makeText(getContext(), R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error addImageAsync = " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.e(TAG, "error get Image data");
                            Toast.makeText(getContext(), R.string.sms_image_broken, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, null, R.string.settings_namecard_image_attaching);
    }

    /**
     * Posts two multipart uploads to ServerAddress.UPLOAD_URL in folder "biz_mms/". The first is a
     * JPEG thumbnail named "thumb_" plus the destination name, and its response is not read. The
     * second is the resized image bytes under the destination name. Only the second upload's
     * result drives the save, and idx is passed through to makeDestFileName.
     */
    private void uploadMMSAttachFile(WorkingMessage work, final int idx) {
        LogHelper.d(TAG, "uploadMMSAttachFile");
        showProgress(getString(R.string.sign_up_file_uploading));

        String destFileName = ChatUtils.makeDestFileName(getActivity(), work.mOriginFileName, idx);
        final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

        // thumbnail
        RequestParams thumbRequestParams = new RequestParams();
        ByteArrayOutputStream baos_thumb = new ByteArrayOutputStream();
        // The thumbnail is decoded from the already resized bytes, not from the original URI.
        Bitmap bitmap = BitmapFactory.decodeByteArray(work.imageBytes, 0, work.imageBytes.length);
        // CommUtil.resizeBitmapImageFn is given 210, and the result is compressed as JPEG at
        // quality 100.
        bitmap = CommUtil.resizeBitmapImageFn(bitmap, 210);
        bitmap.compress(compressFormat, 100, baos_thumb);
        byte[] bytes_thumb = baos_thumb.toByteArray();
        ByteArrayInputStream is_thumb = new ByteArrayInputStream(bytes_thumb);
        String desTumbFileName = "thumb_"+destFileName;
        thumbRequestParams.put("uploadFile", is_thumb, desTumbFileName);
        thumbRequestParams.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        thumbRequestParams.put("uploadFolder", "biz_mms/");
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, thumbRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });

        // main image
        ByteArrayInputStream is = new ByteArrayInputStream(work.imageBytes);
        LogHelper.d(TAG, "uploadAttachFile byte = " + work.imageBytes.length);
        // The destination name is also recorded on the WorkingMessage.
        work.mNewDesFileName = destFileName;
        RequestParams rp = new RequestParams();
        rp.put("uploadFile", is, destFileName);
        rp.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        rp.put("uploadFolder", "biz_mms/");
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The response is expected to be a JSON object carrying "file_name".
                String response = new String(bytes);
                LogHelper.e(TAG, "uploadAttachFile onSuccess response " + response);
                try {
                    JSONObject resp_object = new JSONObject(response);
                    // Without "file_name" nothing is saved, but the progress dialog is still
                    // hidden below.
                    if (resp_object.has("file_name")) {
                        String res_fileName = (String)resp_object.get("file_name");
                        LogHelper.e(TAG, "uploadAttachFile  res_fileName " + res_fileName);
                        // Clearing the pick and keeping the returned name means a second save
                        // without a new pick resends this name instead of uploading again.
                        selectedImageUri = null;
                        bizSmsImage = res_fileName;
                        setSendMessageToServer(res_fileName);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error uploadAttachFile = " + e.getMessage());
                }
                // Reached after a save, a missing "file_name", or a parse error, so the dialog
                // shown by showProgress is closed on each success-callback path.
                hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                LogHelper.e(TAG, "onFailure uploadAttachFile");
                hideProgress();
            }
        });
    }

    /**
     * Posts the title, body and file name (possibly "") to
     * REQUEST_SET_BIZ_SMS_MISSED_MESSAGE_CONFIG. It uses bizSmsTitle and bizSmsBody as set by
     * processSaveBizMessage. Only a response with code 200 counts as saved, and only then are the
     * three values mirrored into SharedPreferenceManager.
     */
    private void setSendMessageToServer(String fileName) {
        LogHelper.d(TAG, "setSendMessageToServer fileName = " + fileName);
        // If the message load has not succeeded, the save is dropped with only a log line and no
        // toast.
        if (!getMessageSettingValue) {
            LogHelper.e(TAG, "now yet receive getSendMessageFromServer.. so return");
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userInfo.user_id);
            object.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            object.put("msg_title", bizSmsTitle);
            object.put("msg_body", bizSmsBody);
            object.put("msg_filename", fileName);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_BIZ_SMS_MISSED_MESSAGE_CONFIG, object);

        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                // Responses that arrive after the fragment is detached are ignored, because
                // getContext would be null for the toast and preferences.
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errorCode;
                    // A response without "code" is treated as 0 and so reported as a failed save.
                    if (jsonObject.has("code"))
                        errorCode = jsonObject.getInt("code");
                    else
                        errorCode = 0;

                    if (errorCode == 200) {
                        Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                        SharedPreferenceManager.setBizSmsMissedMessageTitle(getContext(), bizSmsTitle);
                        SharedPreferenceManager.setBizSmsMissedMessageBody(getContext(), bizSmsBody);
                        SharedPreferenceManager.setBizSmsMissedMessageImage(getContext(), fileName);
                    } else {
                        Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error setSendOptionToServer " + e.getMessage());
                    Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Shows the image section for either a local URI or a server file name, and the URI wins when
     * both are given. A server name is appended to ServerAddress.BIZ_MMS_UPLOAD_URL. Disk and
     * memory caching are disabled, so a reused name is fetched again each time. With both
     * arguments null only an error is logged and the section stays as it was.
     */
    private void displayBizImage(Uri uri, String imagePath) {
        if (uri != null) {
            LogHelper.d(TAG, "displayBizImage uri = " + uri.getPath());
            Glide.with(this).load(uri)
                    .error(R.drawable.ic_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .into(bizImageView);
            bizImageLayout.setVisibility(View.VISIBLE);
        } else {
            if (imagePath != null) {
                String imageUrl = ServerAddress.BIZ_MMS_UPLOAD_URL + imagePath;
                Glide.with(this).load(imageUrl)
                        .error(R.drawable.ic_error)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(bizImageView);
                bizImageLayout.setVisibility(View.VISIBLE);
            } else LogHelper.e(TAG, "displayBizImage params all null");

        }
    }

    /**
     * Wires the switch and spinner to the fields that setSendOptionToServer posts. It is called
     * only from the send-config load, so the initial setChecked there happens before this listener
     * exists.
     */
    private void setSendOptionEvent() {
        send_setting_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
                // The settings block under the switch is shown only while sending is enabled.
                if (enable) {
                    bizSmsUseFlag = 1;
                    biz_send_settings.setVisibility(View.VISIBLE);
                } else {
                    bizSmsUseFlag = 0;
                    biz_send_settings.setVisibility(View.GONE);
                }
            }
        });
        send_dup_day_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position i indexes the values array. For example, picking the third
                // label stores values[2] in bizSmsInterval.
                String[] values = getResources().getStringArray(R.array.spinner_biz_duplicate_days_values);
                bizSmsInterval = values[i];
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {   }
        });
    }
    /**
     * Posts the current flag and interval to REQUEST_SET_BIZ_SMS_MISSED_SEND_CONFIG. On code 200
     * it mirrors both into SharedPreferenceManager; any other code or a parse error shows the
     * save-failed toast.
     */
    private void setSendOptionToServer() {
        // Returns without a request until the send config has loaded, so the defaults 0 and "0"
        // are not posted by an early tap.
        if (!getSendOptionValue) {
            LogHelper.e(TAG, "now yet receive SendOptionValue.. so return");
            return;
        }

        LogHelper.d(TAG, "bizSmsUseFlag:" + bizSmsUseFlag + ", bizSmsInterval = " + bizSmsInterval);

        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userInfo.user_id);
            object.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            object.put("bizSmsUseFlag", bizSmsUseFlag);
            object.put("bizSmsInterval", bizSmsInterval);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SET_BIZ_SMS_MISSED_SEND_CONFIG, object);

        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errorCode;
                    if (jsonObject.has("code"))
                        errorCode = jsonObject.getInt("code");
                    else
                        errorCode = 0;

                    if (errorCode == 200) {
                        Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                        SharedPreferenceManager.setBizSmsMissedUseFlag(getContext(), bizSmsUseFlag);
                        SharedPreferenceManager.setBizSmsMissedInterval(getContext(), bizSmsInterval);
                    } else {
                        Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error setSendOptionToServer " + e.getMessage());
                    Toast.makeText(getContext(), R.string.common_save_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Fetches the stored title, body and image name. On code 200 it fills the editors, mirrors the
     * values into SharedPreferenceManager, shows the stored image if one exists, and sets
     * getMessageSettingValue so saving is allowed.
     */
    private void getMissedBizSmsMessageFromServer() {
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userInfo.user_id);
            object.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_BIZ_SMS_MESSAGE_CONFIG, object);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errorCode;
                    if (jsonObject.has("code"))
                        errorCode = jsonObject.getInt("code");
                    else
                        errorCode = 0;

                    if (errorCode == 200) {
                        // With org.json, getString on a JSON null gives the text "null". That text
                        // is turned into "" here and for the body and image, so "null" is never
                        // shown or saved as content.
                        bizSmsTitle = jsonObject.getString("bizSmsTitle_missed");
                        if("null".equals(bizSmsTitle))
                            bizSmsTitle = "";

                        bizSmsBody = jsonObject.getString("bizSmsBody_missed");
                        if("null".equals(bizSmsBody))
                            bizSmsBody = "";

                        bizSmsImage = jsonObject.getString("bizSmsImage_missed");
                        if("null".equals(bizSmsImage))
                            bizSmsImage = "";

                        SharedPreferenceManager.setBizSmsMissedMessageTitle(getContext(), bizSmsTitle);
                        SharedPreferenceManager.setBizSmsMissedMessageBody(getContext(), bizSmsBody);
                        SharedPreferenceManager.setBizSmsMissedMessageImage(getContext(), bizSmsImage);

                        // Saving is enabled before the editors are filled. The fields already hold
                        // the loaded values, so an immediate save would resend them unchanged.
                        getMessageSettingValue = true;
                        bizTitle.setText(bizSmsTitle);
                        bizContents.setText(bizSmsBody);

                        // An empty name from the server leaves the image section as it was in the
                        // layout.
                        if (bizSmsImage != null && !bizSmsImage.isEmpty())
                            displayBizImage(null, bizSmsImage);
                    } else {
                        // A non-200 code leaves getMessageSettingValue false, so saving the
                        // message stays disabled for this view.
                        Toast.makeText(getContext(), "biz sms 정보를 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error getBizSmsMessageFromServer " + e.getMessage());
                    Toast.makeText(getContext(), "biz sms 정보를 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Opens the system document picker for any image type. The result arrives in the launcher
     * callback.
     */
    public void onClickSelectPicture() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launcher.launch(intent);
    }

    /**
     * Fetches the enable flag and interval. Only the exact string "1" for "bizSmsEnable_missed"
     * turns sending on; any other value turns it off. The interval is mapped to a spinner
     * position, both values are mirrored to preferences, and only then are the listeners attached
     * and saving enabled.
     */
    private void getSendOptonFromServer() {
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userInfo.user_id);
            object.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_GET_BIZ_SMS_SEND_CONFIG, object);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errorCode;
                    if (jsonObject.has("code"))
                        errorCode = jsonObject.getInt("code");
                    else
                        errorCode = 0;

                    if (errorCode == 200) {
                        if ("1".equals(jsonObject.getString("bizSmsEnable_missed"))) {
                            bizSmsUseFlag = 1;
                            send_setting_switch.setChecked(true);
                            biz_send_settings.setVisibility(View.VISIBLE);
                        } else {
                            bizSmsUseFlag = 0;
                            send_setting_switch.setChecked(false);
                            biz_send_settings.setVisibility(View.GONE);
                        }
                        SharedPreferenceManager.setBizSmsMissedUseFlag(getContext(), bizSmsUseFlag);

                        String interval = jsonObject.getString("bizSmsInterval_missed");
                        // An interval not found in the values array selects position 0.
                        int position = getDupDayPostion(interval);
                        send_dup_day_spinner.setSelection(position);
                        SharedPreferenceManager.setBizSmsMissedInterval(getContext(), interval);

                        // Listeners are attached before getSendOptionValue is set, so saving is
                        // enabled only once the controls update the fields.
                        setSendOptionEvent();
                        getSendOptionValue = true;
                    } else {
                        // On a non-200 code the listeners are never attached and saving the send
                        // option stays disabled.
                        Toast.makeText(getContext(), "biz sms 정보를 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error getSendOptonFromServer " + e.getMessage());
                    Toast.makeText(getContext(), "biz sms 정보를 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Linear search of spinner_biz_duplicate_days_values for an exact match. For example, if
     * interval equals the second value it returns 1. No match returns 0, the first entry.
     */
    private int getDupDayPostion(String interval) {
        String[] values = getResources().getStringArray(R.array.spinner_biz_duplicate_days_values);
        for (int i = 0; i < values.length; i++) {
            if (interval.equals(values[i]))
                return i;
        }
        return 0;
    }

    /**
     * Creates a new non-cancelable dialog on every call and stores it in progressDialog, which
     * hideProgress later dismisses.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Does nothing if no dialog has been created yet.
     */
    private void setProgressMsg(String message) {
        if (progressDialog != null)
            progressDialog.setMessage(message);
    }

    /**
     * Dismisses the dialog only if one exists and is currently showing.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
