/*
 * Captures a photo of an ID card with the device camera app, shows it as a preview, and records
 * its file path on the hosting SignUpActivity's customer info. Tapping the take-photo area first
 * asks for runtime permissions. Once they are granted, requestTakePhoto1 creates a timestamped
 * file name, builds an output URI through SmsUtil and starts the camera through an
 * ActivityResultLauncher. On RESULT_OK, the callback resolves that same name into a URI for the
 * preview and a path for path_id_photo, then enables the next button. The file name is the only
 * state shared between the request and the callback, so it is saved and restored with the instance
 * state.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class TakePhoto1Fragment extends Fragment {

    private static final String TAG = "TakePhoto1Fragment";
    /**
     * Null until the first capture request. It is set only by requestTakePhoto1, restored in
     * onCreateView and read by the launcher callback.
     */
    private String id_card_photo_fileName;
    private ImageView photoImg;
    /**
     * Position of this page in the sign-up flow, taken from the "signUpPage" argument. For
     * example, if this is page 2, the next button asks the activity to display page 3.
     */
    private int fragmentIndex = 0;
    private View mView;
    RelativeLayout nextBtn;
    /**
     * Shared by the previous and next buttons, dispatched by view id. A click does nothing when
     * the host is not a SignUpActivity.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.prevBtn) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity) getActivity()).customOnBackPress();
                }
            } else if (id == R.id.nextBtn) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity) getActivity()).displaySignUpScreen(fragmentIndex + 1);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        mView = inflater.inflate(R.layout.fragment_signup_take_photo1, container, false);


        ((TextView) mView.findViewById(R.id.photo_step_1_desc_1)).setText(Html.fromHtml(getString(R.string.sign_up_photo_step_1_desc_1)));
        // getArguments() is dereferenced directly, so this fragment must be created with an
        // arguments bundle.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        // Restoring the name lets a capture result that arrives after the fragment was recreated
        // still find the file the camera wrote.
        if (savedInstanceState != null) {
            id_card_photo_fileName = savedInstanceState.getString("id_card_photo_fileName");
        }
        photoImg = (ImageView) mView.findViewById(R.id.photoImg);


        LinearLayout btn_takePhoto = mView.findViewById(R.id.takePhoto);
        btn_takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 10 only CAMERA is requested. Earlier versions also need
                // WRITE_EXTERNAL_STORAGE. In both branches a denial is only logged and the user
                // sees no further message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto1();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                        }
                    }, "인증하기 위해서는 권한이 필요합니다.", Manifest.permission.CAMERA);
                } else {
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            requestTakePhoto1();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - CAMERA, WRITE_EXTERNAL_STORAGE");
                        }
                    }, "인증하기 위해서는 권한이 필요합니다.", Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        RelativeLayout prevBtn = (RelativeLayout) mView.findViewById(R.id.prevBtn);
        nextBtn = (RelativeLayout) mView.findViewById(R.id.nextBtn);
        // Next stays disabled until a capture returns RESULT_OK. A recreated view starts disabled
        // again even if a file name was restored.
        nextBtn.setEnabled(false);

        prevBtn.setOnClickListener(onClickListener);
        nextBtn.setOnClickListener(onClickListener);


        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView under the same key.
        outState.putString("id_card_photo_fileName", id_card_photo_fileName);
    }

    /**
     * Registered as a field initializer so that registration happens before the fragment starts,
     * which the Activity Result API requires. Any result code other than RESULT_OK, such as a
     * cancelled capture, leaves the screen unchanged.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher");

                        if (getActivity() instanceof SignUpActivity) {
                            TextView takePhotoBtn = ((TextView) mView.findViewById(R.id.takePhotoBtn));
                            takePhotoBtn.setText(R.string.sign_up_take_photo_again);
                            // Uses the name generated by the latest requestTakePhoto1 call, so the
                            // URI points at the file the camera app was told to write.
                            Uri photoFileUri = SmsUtil.getTempFileURI(getActivity(), id_card_photo_fileName);

                            photoImg.setVisibility(View.VISIBLE);
                            nextBtn.setEnabled(true);
                            // Disk and memory caching are skipped so the preview is decoded from
                            // the file itself. The placeholder shows while it loads.
                            Glide.with(getContext())
                                    .load(photoFileUri)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .placeholder(R.drawable.no_media)
                                    .fitCenter()
                                    .into(photoImg);

                            if (getActivity() instanceof SignUpActivity) {
                                // If the temp path cannot be resolved, the user gets a toast and
                                // the whole activity is finished, which ends the sign-up instead
                                // of continuing without a photo path.
                                try {
                                    ((SignUpActivity) getActivity()).getmCustomerInfo().path_id_photo = SmsUtil.getTempFilePath(getActivity(), id_card_photo_fileName);
                                } catch (Exception e) {
                                    LogHelper.e(TAG, "Error onActivityResult " + e.getMessage());

                                    if (getActivity() instanceof SignUpActivity) {
                                        Toast.makeText(getContext(), R.string.common_failed_and_exit, Toast.LENGTH_SHORT).show();
                                        ((SignUpActivity) getActivity()).finish();
                                    }
                                }
                            }

                        }
                    }
                }
            });

    private void requestTakePhoto1() {
        LogHelper.d(TAG, "requestTakePhoto1");

        // 사진 파일명을 현재시간으로 생성하여 중복되지 않게 한다.
        id_card_photo_fileName = "id_card_photo_" + System.currentTimeMillis() + ".jpg";
        // On a null URI the method returns with only a log entry. The file name field has already
        // been replaced by then.
        Uri outputFileUri = SmsUtil.makeTempFileURI(getActivity(), id_card_photo_fileName);

        if (outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full-size image to this URI instead of
        // returning a thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24 and above, the camera app receives read access to the content URI through
            // this flag.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            // Throws ActivityNotFoundException when no installed app handles ACTION_IMAGE_CAPTURE.
            // In that case a dialog explains that the camera is unsupported, and its confirm
            // button only dismisses it.
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.e(TAG, "do not support activity for ACTION_IMAGE_CAPTURE");
            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.sign_up_no_support_camera)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

        }
    }

}
