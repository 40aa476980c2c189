/*
 * Lets the user photograph their own face with the camera app, preview it, and then upload the
 * collected photos and send the sign-up request. The capture button checks permissions and calls
 * requestTakePhoto2, which names a temp file and launches the camera through launcher. The
 * launcher's callback shows the picture, stores its path in savedPhotoUrl and enables the next
 * button. On next, the path is handed to the host SignUpActivity2, then requestUploadFile checks
 * the host's CustomerInfo and uploads the ID photo and self photos. When the upload succeeds,
 * requestSignup sends the form and moves the host to the following page.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.AsyncUploadImage;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.CustomerInfo;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/*
    TakePhoto2Fragment : 안면 자동인식 2번째 단계 , 고객이 본인얼굴을 직접 촬영함.
*/
public class TakePhoto2Fragment extends Fragment {
    private static final String TAG = TakePhoto2Fragment.class.getSimpleName();
    /**
     * This page's position, read from the "signUpPage" argument; it is used for the page
     * indicator, and after a successful sign-up page fragmentIndex + 1 is shown.
     */
    private int fragmentIndex = 0;
    /**
     * Read from "stepTotalCnt" and used only to draw the page indicator.
     */
    private int totalStepCnt = 0;

    /**
     * Created in showProgress for each upload and cleared in hideProgress once dismissed.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout nextBtn;
    private ImageView takephoto_2;
    /**
     * Holds a file name, not a URL, made fresh for each capture; it survives recreation through
     * onSaveInstanceState and is set back to null when a capture is cancelled.
     */
    private String tempTakePhotoUrl;
    /**
     * Set only after a capture returns RESULT_OK; while it is empty the next button's click and
     * the preview tap do nothing.
     */
    private String savedPhotoUrl;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Arguments must be present; either key falls back to 0 when it is missing.
        fragmentIndex   = getArguments().getInt("signUpPage", 0);
        totalStepCnt    = getArguments().getInt("stepTotalCnt", 0);
        // Restores the pending file name so that, if the fragment is rebuilt while the camera is
        // open, the result callback can still find the file the camera wrote.
        if(savedInstanceState != null) {
            tempTakePhotoUrl = savedInstanceState.getString("tempTakePhotoUrl");
        }

        View v = inflater.inflate(R.layout.fragment_signup_take_photo_2, container, false);
        LinearLayout page_info_layout = v.findViewById(R.id.page_info_layout);
        SignUpActivity2.createPageInfoView(page_info_layout, fragmentIndex, totalStepCnt);
        v.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);
        //다음단계
        nextBtn = v.findViewById(R.id.nextBtn);
        // Kept disabled until the first successful capture enables it in the launcher callback.
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(onClickListener);
        //설명1
        TextView desc_text_1 = v.findViewById(R.id.desc_text_1);
        desc_text_1.setText(Html.fromHtml(getString(R.string.signup_photo2_desc1)));
        //촬영버튼
        v.findViewById(R.id.takePhotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android Q only CAMERA is requested; older versions also ask for
                // WRITE_EXTERNAL_STORAGE. In both cases a denial is only logged and no capture
                // starts.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //Permission 체크
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto2();
                        }
                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                        }
                    }, "\uc778\uc99d\ud558\uae30 \uc704\ud574\uc11c\ub294 \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.", Manifest.permission.CAMERA);
                } else {
                    //Permission 체크
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto2();
                        }
                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA, WRITE_EXTERNAL_STORAGE");
                        }
                    }, "\uc778\uc99d\ud558\uae30 \uc704\ud574\uc11c\ub294 \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.", Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });
        //사진
        takephoto_2 = v.findViewById(R.id.takephoto_2);
        // Tapping the preview opens the full image viewer, but only once a photo has been saved.
        takephoto_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(savedPhotoUrl)) {
                    AvatarViewActivity.viewAvatarImage(getActivity(), savedPhotoUrl);
                }
            }
        });
        return v;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the pending capture name that is restored in onCreateView.
        outState.putString("tempTakePhotoUrl", tempTakePhotoUrl);
    }

    private void requestTakePhoto2() {
        LogHelper.d(TAG, "requestTakePhoto2");
        // A millisecond timestamp gives each capture or retake its own name, for example
        // self_photo_<millis>.jpg, so a retake does not reuse an earlier file name.
        tempTakePhotoUrl = "self_photo_" + System.currentTimeMillis() + ".jpg";
        Uri outputFileUri = SmsUtil.makeTempFileURI(getActivity(), tempTakePhotoUrl);
        // Without an output URI the camera is not launched; tempTakePhotoUrl keeps the new name
        // and savedPhotoUrl is unchanged.
        if(outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return ;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to this URI, so the callback rebuilds
        // the URI from tempTakePhotoUrl instead of reading the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the camera app is granted read access to the output URI.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            launcher.launch(takePictureIntent);
        } catch (ActivityNotFoundException e) {
            LogHelper.e(TAG, "do not support activity for ACTION_IMAGE_CAPTURE");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
            builder.setTitle(R.string.common_confirm).setMessage(R.string.sign_up_no_support_camera)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Registered in a field initializer because registerForActivityResult has to be called during
     * fragment setup, before the fragment is started, and not from a click handler.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any result other than RESULT_OK only clears the pending name, so
                    // savedPhotoUrl and the enabled state left by an earlier successful capture
                    // stay as they were.
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher");
                        //촬영버튼 문구를 재촬영으로 변경.
                        TextView takePhotoBtnTxt = getView().findViewById(R.id.takePhotoBtnTxt);
                        takePhotoBtnTxt.setText(R.string.sign_up_take_photo_again);
                        //사진 response data.
                        Uri resultUri = SmsUtil.getTempFileURI(getActivity(), tempTakePhotoUrl);
                        nextBtn.setEnabled(true);

                        // The file path, not the URI, is what is later passed to savePhoto2 and to
                        // the viewer.
                        savedPhotoUrl = SmsUtil.getTempFilePath(getActivity(), tempTakePhotoUrl);
                        // Disk and memory caching are both skipped so the preview is always loaded
                        // from the newly written file and never from an earlier cached image.
                        Glide.with(getContext())
                                .load(resultUri)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(takephoto_2);
                        // Sets the preview back to full opacity once a real photo is shown.
                        takephoto_2.setAlpha(1.0f);
                    } else {
                        tempTakePhotoUrl = null;
                    }
                }
            });

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.prevBtn) {
                // The back button leaves navigation to the host activity, and only when that host
                // is SignUpActivity2.
                if(getActivity() instanceof SignUpActivity2) {
                    ((SignUpActivity2)getActivity()).customOnBackPress();
                }
            } else if (id == R.id.nextBtn) {
                // savePhoto2 receives the path first; requestUploadFile then reads CustomerInfo
                // from the same activity, so the two calls run in this order.
                if(getActivity() instanceof SignUpActivity2) {
                    //uri 정보가 없는경우 리턴.
                    if(TextUtils.isEmpty(savedPhotoUrl))
                        return;
                    ((SignUpActivity2)getActivity()).savePhoto2(savedPhotoUrl);
                    requestUploadFile();
                }
            }
        }
    };

    private void showProgress() {
        // A new non-cancellable dialog is made on each upload, so the user cannot dismiss it while
        // the upload is running.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sign_up_file_uploading));
        progressDialog.show();
    }

    private void hideProgress() {
        // Does nothing when no dialog exists or it is not showing; the field is cleared only after
        // a dismiss.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private void requestUploadFile() {
        // The checks run in this order (id, password, name, phone, ID photo path, email,
        // self-photo list), and the first empty field shows a toast and stops before any progress
        // dialog or upload starts.
        CustomerInfo customerInfo = ((SignUpActivity2)getActivity()).getmCustomerInfo();
        if(customerInfo == null) {
            LogHelper.e(TAG, "requestUploadFile is null");
            Toast.makeText(getContext(), "no user infomation",Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(customerInfo.id)) {
            Toast.makeText(getContext(), "no user id", Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(customerInfo.password)) {
            Toast.makeText(getContext(), "no user password", Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(customerInfo.name)) {
            Toast.makeText(getContext(), "no user name", Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(customerInfo.phone)) {
            Toast.makeText(getContext(), "no user phone", Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(customerInfo.path_id_photo)) {
            Toast.makeText(getContext(), "no user id-photo", Toast.LENGTH_SHORT).show();
            return ;
        }
        if(TextUtils.isEmpty(customerInfo.email)) {
            Toast.makeText(getContext(), "no user email", Toast.LENGTH_SHORT).show();
            return ;
        }
        // The self-photo list must hold at least one path.
        if(customerInfo.path_self_photo_list.isEmpty()) {
            Toast.makeText(getContext(), "no user self-photo", Toast.LENGTH_SHORT).show();
            return ;
        }
        showProgress();
        // Declared final because the upload callback passes these same names on to requestSignup.
        final ArrayList<String> uploadFileName = new ArrayList<>();
        String user_id = customerInfo.id;
        ArrayList<String> uploadFileUrl = new ArrayList<String>();
        // The ID photo is always number 1 and the self photos follow from 2. For example, id
        // user01 with a.jpg and two png self photos gives user01_1.jpg, user01_2.png and
        // user01_3.png, each extension coming from ChatUtils.Extension.
        int   index = 1;
        uploadFileUrl.add(customerInfo.path_id_photo);
        uploadFileName.add(user_id + "_" + index + "." + ChatUtils.Extension(customerInfo.path_id_photo));
        index++;
        for(String imgPath : customerInfo.path_self_photo_list) {
            uploadFileUrl.add(imgPath);
            uploadFileName.add(user_id + "_" + index + "." + ChatUtils.Extension(imgPath));
            index++;
        }
        // Paths and names are parallel lists, so entry i of uploadFileName is the upload name for
        // entry i of uploadFileUrl.
        AsyncUploadImage asyncUploadImage = new AsyncUploadImage(getContext(), uploadFileUrl, uploadFileName);
        asyncUploadImage.setResultCallback(new AsyncUploadImage.UploadFinishInterface() {
            @Override
            public void notifyUploadFinish(int result) {
                //result == 1 이면 업로드 성공.
                LogHelper.d(TAG, "notifyUploadFinish " + result);
                // The progress dialog is closed before either outcome is handled.
                hideProgress();
                // Any result other than 1 shows the failure toast, and only while the fragment
                // still has a context.
                if(result == 1) {
                    // The generated upload names, not the local paths, are what the sign-up
                    // request refers to.
                    requestSignup(uploadFileName);
                } else if(getContext() != null) {
                    Toast.makeText(getContext(), R.string.sign_up_file_send_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        asyncUploadImage.execute();
        LogHelper.d(TAG, "requestUploadFile");
    }
    private void requestSignup(ArrayList<String> listPath) {
        LogHelper.d(TAG, "requestSignup");
        CustomerInfo customerInfo = ((SignUpActivity2)getActivity()).getmCustomerInfo();
        SimpleArrayMap<String, String> data = new SimpleArrayMap<String, String>();
        data.put("user_id",         customerInfo.id);
        data.put("password",        customerInfo.password);
        data.put("user_name",       customerInfo.name);
        data.put("user_contact",    customerInfo.phone);
        data.put("recommender_cd",  customerInfo.recommendCode);
        // The push token stored in shared preferences is sent with the sign-up form.
        data.put("token",           SharedPreferenceManager.getGCMTokenPreferences(getContext()));
        data.put("device_type",     "A");//안드로이드 고정임으로.
        data.put("authorized",      "N");//인증은 미인증상태로 넘김.
        // Birthday and address are always sent as empty strings from this screen.
        data.put("birthday",        "");
        data.put("address",         "");
        data.put("email",           customerInfo.email);
        // Keys are numbered from 1 in upload order: with three files, attached1 is the ID photo
        // name and attached2 and attached3 are the self photos.
        for(int i = 0;i < listPath.size();i++) {
            data.put("attached" + (i + 1), listPath.get(i));
        }
        // The request type REQUEST_SIGNUP together with this field map is sent by
        // AsyncSettingsServerHttp when execute is called.
        AsyncSettingsServerHttp    asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SIGNUP, data);
        asyncSettingsServerHttp.setRequestSignup(new AsyncSettingsServerHttp.SignupInterface() {
            @Override
            public void notifySignup(boolean sueccess, String code, String msg) {
                LogHelper.d(TAG, "sueccess " + sueccess + " ,code = " + code + " ,msg = " + msg);
                // On success the host moves to the next page; for example, from page 3 it shows
                // page 4.
                if(sueccess) {
                    if(getActivity() instanceof SignUpActivity2) {
                        ((SignUpActivity2)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                    }
                } else if(getContext() != null) {
                    // The server's message is inserted into the sign_up_fail text. The dialog only
                    // closes, so the user stays on this page and can press next again to retry the
                    // upload and sign-up.
                    String errStr = String.format(getString(R.string.sign_up_fail), msg);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                    builder.setTitle(R.string.common_confirm).setMessage(errStr)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });
        asyncSettingsServerHttp.execute();
    }
}
