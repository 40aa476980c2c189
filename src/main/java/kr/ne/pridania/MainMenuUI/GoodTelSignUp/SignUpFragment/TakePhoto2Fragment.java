/*
 * Runs the signup step where the user supplies self photos, either by taking one with the camera
 * or by picking up to two images from the document picker, shows them in a one-column grid, and
 * then uploads them and submits the signup. Both result launchers reset the activity's
 * CustomerInfo.path_self_photo_list, fill it with local file paths, and enable Next. Next calls
 * requestUploadFile, which checks the required fields and uploads the ID photo first and the self
 * photos after it. An upload count of 1 leads to requestSignup, which posts the account fields
 * with the uploaded file names and, on success, asks SignUpActivity to show the next page.
 * checkCanSignup runs a server customer check first and starts the same upload when that check
 * succeeds.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.AsyncUploadImage;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.CustomerInfo;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class TakePhoto2Fragment extends Fragment {

    private static final String TAG = TakePhoto2Fragment.class.getSimpleName();

    private View mView;
    /**
     * Page number of this step, read from the "signUpPage" argument; a successful signup shows
     * page fragmentIndex + 1.
     */
    private int fragmentIndex = 0;

    private LinearLayout takePhoto;
    private LinearLayout selectPhoto;
    private RelativeLayout prevBtn;
    private RelativeLayout nextBtn;
    private RecyclerView photoGrideRecyclerView;
    private ProgressDialog asyncDialog;

    /**
     * Name of the temp file the camera writes to. It is needed again in the camera result callback
     * to rebuild the same URI and path, so it is saved and restored across recreation while the
     * camera app is in front.
     */
    private String self_photo_file_name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_signup_take_photo2, container, false);

        TextView desc1 = mView.findViewById(R.id.photo_step_1_desc_1);
        desc1.setText(Html.fromHtml(getString(R.string.sign_up_photo_step_1_desc_1)));

        TextView desc2 = mView.findViewById(R.id.photo_step_2_desc_2);
        desc2.setText(Html.fromHtml(getString(R.string.sign_up_photo_step_2_desc_1)));

        Bundle bundle = getArguments();
        // Requires the fragment to have been created with arguments; getInt falls back to 0 only
        // when the key is missing.
        fragmentIndex = bundle.getInt("signUpPage", 0);
        // Restores the pending capture name so a result that arrives after recreation still finds
        // its file.
        if (savedInstanceState != null) {
            self_photo_file_name = savedInstanceState.getString("self_photo_file_name");
        }

        setComponent();
        setEvent();
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("self_photo_file_name", self_photo_file_name);
    }

    private void setComponent() {
        takePhoto = mView.findViewById(R.id.takePhoto);
        selectPhoto = mView.findViewById(R.id.selectPhoto);
        prevBtn = mView.findViewById(R.id.prevBtn);
        nextBtn = mView.findViewById(R.id.nextBtn);
        // Next stays disabled until one of the photo result callbacks runs with RESULT_OK.
        nextBtn.setEnabled(false);
        photoGrideRecyclerView = mView.findViewById(R.id.photoGrideRecyclerView);
    }

    private void setEvent() {
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 29 and above only CAMERA is requested; below that WRITE_EXTERNAL_STORAGE
                // is also requested. In both cases a grant opens the camera and a denial is only
                // logged.
                if (Build.VERSION.SDK_INT >= 29) {
                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto1();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                        }
                    };

                    final String REJECT_MESSAGE = "인증하기 위해서는 권한이 필요합니다.";
                    final String PERMSSION1 = Manifest.permission.CAMERA;
                    CommUtil.permissionCheck(getActivity(), permissionListener, REJECT_MESSAGE, PERMSSION1);

                } else {
                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto1();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA, WRITE_EXTERNAL_STORAGEs");
                        }
                    };

                    String REJECT_MESSAGE = "인증하기 위해서는 권한이 필요합니다.";
                    String PERMSSION1 = Manifest.permission.CAMERA;
                    String PERMSSION2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                    CommUtil.permissionCheck(getActivity(), permissionListener, REJECT_MESSAGE, PERMSSION1, PERMSSION2);
                }
            }
        });

        selectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestGetFileFromGallery();
            }
        });

        prevBtn.setOnClickListener(onClickListener);
        nextBtn.setOnClickListener(onClickListener);
    }

    /**
     * Sends name, birthday, phone and email as a customer check; a successful response goes
     * straight on to requestUploadFile.
     */
    private void checkCanSignup()
    {
        LogHelper.d(TAG, "checkCanSignup");

        CustomerInfo customerInfo = ((SignUpActivity) getActivity()).getmCustomerInfo();

        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("user_name", customerInfo.name);
        params.put("birthday", customerInfo.birthday);
        params.put("phone", customerInfo.phone);
        params.put("email", customerInfo.email);

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_CUSTOMER, params);
        asyncSettingsServerHttp.setCustomerCheckInterface(new AsyncSettingsServerHttp.CustomerCheckInterface() {
            @Override
            public void notifyCustomerCheck(boolean success, String result_code, String result_message) {

                // The failure dialog is shown only while the fragment still has a context, so a
                // reply that arrives after detaching is dropped.
                if (success){
                    requestUploadFile();
                } else if (getContext() != null) {

                    LogHelper.e(TAG, "result_code = " + result_code + " , result_message = " + result_message);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                    alertDialog.setTitle(R.string.common_confirm);
                    alertDialog.setMessage(R.string.sign_up_can_not_signup_user);
                    alertDialog.setIcon(R.drawable.ic_alram_yellow_36);
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                }
            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * Each guard below logs and returns with no message to the user, leaving Next enabled so the
     * user can press it again.
     */
    private void requestUploadFile()
    {
        CustomerInfo customerInfo = ((SignUpActivity) getActivity()).getmCustomerInfo();
        if ( customerInfo == null ) {
            LogHelper.e(TAG, "requestUploadFile is null");
            return ;
        }

        if ( customerInfo.id == null || customerInfo.id.isEmpty()){
            LogHelper.e(TAG, "requestUploadFile id is null");
            return ;
        }

        if ( customerInfo.password == null || customerInfo.password.isEmpty()){
            LogHelper.e(TAG, "requestUploadFile passwrod is null");
            return ;
        }

        if ( customerInfo.name == null || customerInfo.name.isEmpty()){
            LogHelper.e(TAG, "requestUploadFile name is null");
            return ;
        }

        if ( customerInfo.phone == null || customerInfo.phone.isEmpty()){
            LogHelper.e(TAG, "requestUploadFile phone is null");
            return ;
        }

        // Files are numbered from 1 in upload order, with the ID photo first. For user id kim with
        // two self photos the names are kim_1, kim_2 and kim_3, each followed by the extension
        // that ChatUtils.Extension returns for its source path.
        if ( getActivity() instanceof  SignUpActivity) {
            showProgress();

            customerInfo = ((SignUpActivity) getActivity()).getmCustomerInfo();
            String user_id = customerInfo.id;
            int index = 1;

            ArrayList<String> file_paths = new ArrayList<>();
            ArrayList<String> file_names = new ArrayList<>();

            String file_path = customerInfo.path_id_photo;
            file_paths.add(file_path);

            String file_name = user_id + "_" + index + "." + ChatUtils.Extension(file_path);
            file_names.add(file_name);
            index++;

            for (String value : customerInfo.path_self_photo_list) {
                file_paths.add(value);

                file_name = user_id + "_" + index + "." + ChatUtils.Extension(value);
                file_names.add(file_name);
                index++;
            }

            // file_paths and file_names are filled in the same order, so entry i of one matches
            // entry i of the other.
            AsyncUploadImage asyncUploadImage = new AsyncUploadImage(getContext(), file_paths, file_names);
            asyncUploadImage.setResultCallback(new AsyncUploadImage.UploadFinishInterface() {
                @Override
                public void notifyUploadFinish(int count) {

                    LogHelper.d(TAG, "notifyUploadFinish " + count);
                    // The dialog is dismissed before the result is checked, so it closes on
                    // success and on failure alike.
                    hideProgress();

                    // Only a count of exactly 1 counts as success here; the generated file names,
                    // not the local paths, are passed on as attachment names.
                    if (count == 1){
                        requestSignup(file_names);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.sign_up_file_send_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            asyncUploadImage.execute();

            LogHelper.d(TAG, "requestUploadFile");
        }
    }

    /**
     * Builds the signup request from CustomerInfo plus the stored push token, with fixed
     * device_type "A", authorized "N" and empty birthday and address.
     */
    private void requestSignup(ArrayList<String> attach_file_server_paths)
    {
        LogHelper.d(TAG, "requestSignup");
        CustomerInfo customerInfo = ((SignUpActivity) getActivity()).getmCustomerInfo();

        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();

        params.put("user_id", customerInfo.id);
        params.put("password", customerInfo.password);
        params.put("user_name", customerInfo.name);
        params.put("user_contact", customerInfo.phone);
        params.put("recommender_cd", customerInfo.recommendCode);
        params.put("token", SharedPreferenceManager.getGCMTokenPreferences(getContext()));
        params.put("device_type", "A");
        params.put("authorized", "N");
        params.put("birthday", "");
        params.put("address", "");
        params.put("email", customerInfo.email);

        // Attachments become attached1, attached2 and so on in upload order, so attached1 is
        // always the ID photo.
        int file_idx = 1;
        for ( String file_path : attach_file_server_paths) {
            params.put("attached" + file_idx, file_path);
            file_idx++;
        }

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SIGNUP, params);
        asyncSettingsServerHttp.setRequestSignup(new AsyncSettingsServerHttp.SignupInterface() {
            @Override
            public void notifySignup(boolean success, String result_code, String result_message) {
                LogHelper.d(TAG, "sueccess " + success + " ,code = " + result_code + " ,msg = " + result_message);
                if ( success ){
                    // On success the activity shows the next page; on failure the server result
                    // code is formatted into the sign_up_fail message.
                    if ( getActivity() instanceof  SignUpActivity) {
                        ((SignUpActivity) getActivity()).displaySignUpScreen(fragmentIndex + 1);
                    }
                } else if (getContext() != null) {
                    String message = String.format(getString(R.string.sign_up_fail), result_code);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                    alertDialog.setTitle(R.string.common_confirm);
                    alertDialog.setMessage(message);
                    alertDialog.setIcon(R.drawable.ic_alram_yellow_36);
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                }
            }
        });

        asyncSettingsServerHttp.execute();
    }

    /**
     * Creates a new dialog that the user cannot cancel, replacing whatever asyncDialog held;
     * hideProgress is the only place that closes it.
     */
    private void showProgress() {
        asyncDialog = new ProgressDialog(getContext());
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(getString(R.string.sign_up_file_uploading));
        asyncDialog.show();
    }

    private void hideProgress() {
        // The field is cleared only when the dialog was showing; if it was not showing, the
        // reference is kept.
        if (asyncDialog != null && asyncDialog.isShowing()){
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    }

    // 카메라 어플 실행
    private void requestTakePhoto1()
    {
        LogHelper.d(TAG, "requestTakePhoto1");

        // A millisecond timestamp gives each capture its own file name, so retaking a photo writes
        // to a new file.
        self_photo_file_name = "self_photo_" + System.currentTimeMillis() + ".jpg";
        Uri outputFileUri = SmsUtil.makeTempFileURI(getActivity(), self_photo_file_name);
        // If no temp URI can be made, the camera is not launched and the user sees nothing.
        if ( outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return;
        }

        Intent cameraintent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraintent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
        // From API 24 on, the camera app needs an explicit read grant on the content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Any exception from launch, such as no app handling the capture intent, is shown as a
        // "camera not supported" toast.
        try {
            launcher_take_picture.launch(cameraintent);
        } catch (Exception e){
            Toast.makeText(getContext(), R.string.common_no_suppert_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by the Prev and Next buttons and dispatched by view id; Prev hands back navigation to
     * SignUpActivity.
     */
    View.OnClickListener onClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if ( id == R.id.prevBtn ) {
                if( getActivity() instanceof  SignUpActivity) {
                    ((SignUpActivity) getActivity()).customOnBackPress();
                }
            }
            else if ( id == R.id.nextBtn) {
                // Next goes straight to the upload and does not run checkCanSignup.
                requestUploadFile();
            }
        }
    };

    // 활동 결과 처리하기
    ActivityResultLauncher<Intent> launcher_take_picture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // This launcher is created as a field initializer, so it is registered before the
                // fragment is created, as registerForActivityResult requires. Only RESULT_OK is
                // handled; a cancelled capture leaves the earlier selection and button states as
                // they were.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK) {

                        LogHelper.d(TAG, "launcher_take_picture");

                        TextView takePhotoBtn = mView.findViewById(R.id.takePhotoBtn);
                        takePhotoBtn.setText(R.string.sign_up_take_photo_again);

                        CustomerInfo customerInfo = ((SignUpActivity) getActivity()).getmCustomerInfo();
                        // Clearing the list first means a new capture replaces any earlier camera
                        // or gallery photos instead of adding to them.
                        customerInfo.path_self_photo_list.clear();

                        // Rebuilds the URI from the saved name, so it points at the file the
                        // camera was told to write.
                        Uri outputFileUri = SmsUtil.getTempFileURI(getActivity(), self_photo_file_name);

                        View guideImage = mView.findViewById(R.id.guideImage);
                        guideImage.setVisibility(View.GONE);

                        nextBtn.setEnabled(true);

                        Uri[] values = new Uri[1];
                        values[0] = outputFileUri;
                        setImageAdapter(values);

                        // The stored value is a file path rather than a URI, because the upload
                        // reads local files.
                        String file_path = SmsUtil.getTempFilePath(getActivity(), self_photo_file_name);
                        customerInfo.path_self_photo_list.add(file_path);
                    }
                }
            });

    ActivityResultLauncher<Intent> launcher_get_picture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Handles the document picker result. As with the camera, the self photo list is
                // cleared first, so the new picks replace the old ones.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK) {

                        // On RESULT_OK the returned intent is used without a null check.
                        Intent data = result.getData();
                        CustomerInfo customerInfo = ((SignUpActivity) getActivity()).getmCustomerInfo();
                        customerInfo.path_self_photo_list.clear();

                        // Several selected images come back as ClipData. Only the first two are
                        // kept, so choosing five images shows and uploads two.
                        if ( data.getClipData() != null  ) {

                            int count = data.getClipData().getItemCount();
                            if (count > 2)
                                count = 2;

                            Uri[] contentUri = new Uri[count];

                            for (int i = 0; i < count; i++) {
                                Uri imageUri = data.getClipData().getItemAt(i).getUri();
                                // A persistable read grant keeps access to the document after this
                                // callback returns; this works because the picker was opened with
                                // ACTION_OPEN_DOCUMENT.
                                getActivity().getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                contentUri[i] = imageUri;

                                // The image is copied into the app's external cache, and the
                                // copy's absolute path is what gets uploaded.
                                File file_path = CommUtil.copyMyExternalCacheDir(getActivity(), imageUri);
                                customerInfo.path_self_photo_list.add(file_path.getAbsolutePath());
                            }

                            setImageAdapter(contentUri);

                        } else {
                            // A single selection arrives as getData instead of ClipData. If
                            // neither is present, the list stays empty.
                            if ( data.getData() != null ){
                                Uri imageUri = data.getData();
                                getActivity().getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri[] values = new Uri[1];
                                values[0] = imageUri;

                                setImageAdapter(values);

                                File file_path = CommUtil.copyMyExternalCacheDir(getActivity(), imageUri);
                                customerInfo.path_self_photo_list.add(file_path.getAbsolutePath());
                            }
                        }

                        // The guide is hidden and Next enabled for every RESULT_OK, whichever
                        // branch ran above.
                        View guideImage = mView.findViewById(R.id.guideImage);
                        guideImage.setVisibility(View.GONE);

                        nextBtn.setEnabled(true);
                    }
                }
            });

    private void requestGetFileFromGallery()
    {
        // Opens the system document picker for any image type, with multiple selection allowed;
        // read access is then kept through the persistable grant in the callback.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        launcher_get_picture.launch(intent);
    }

    /**
     * A new adapter and layout manager are installed on each call, so the grid shows only the
     * latest selection. The span lookup returns 1 in both branches, and with one column each image
     * takes a full row.
     */
    private void setImageAdapter(Uri[] values) {
        GrideRecyclerViewAdapter adapter = new GrideRecyclerViewAdapter(getContext(), values);

        photoGrideRecyclerView.setAdapter(adapter);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
        photoGrideRecyclerView.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemCount() == 0 ? 1 : 1;
            }
        });
    }
}
