/*
 * Handles the ID-card photo step. A camera permission check precedes launching the camera with an
 * output file named by tempTakePhotoUrl. On RESULT_OK, the preview is loaded with caching off, the
 * file path is kept in savedPhotoUrl, and the next button is enabled; next then hands that path to
 * the activity and advances one page. Creating the view clears the activity's stored photo, so
 * only a photo taken on this visit can be carried forward. The temp file name is kept in the
 * saved-state bundle so the result callback can still find it if the fragment is recreated while
 * the camera is open.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class TakePhoto1Fragment extends Fragment {
    private static final String TAG = "TakePhoto1Fragment";

    private int fragmentIndex = 0;
    private int totalStepCnt = 0;

    private ImageView takephoto_1;
    private RelativeLayout nextBtn;


    /**
     * Temp file name, not a path, passed to SmsUtil to build the output URI and read it back. It
     * is set just before launch and reset to null when the capture is cancelled.
     */
    private String tempTakePhotoUrl;
    /**
     * Path of the last successful capture. While empty, both the next button handler and the
     * preview tap do nothing.
     */
    private String savedPhotoUrl;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resize mode is set on the whole activity window, not just this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        fragmentIndex = getArguments().getInt("signUpPage",0);
        totalStepCnt = getArguments().getInt("stepTotalCnt",0);
        if(savedInstanceState != null) {
            // Restores the pending file name, so a result that arrives after recreation still
            // resolves to the file the camera wrote.
            tempTakePhotoUrl = savedInstanceState.getString("tempTakePhotoUrl");
        }

        View view = inflater.inflate(R.layout.fragment_signup_take_photo_1, container, false);

        SignUpActivity2.createPageInfoView((LinearLayout) view.findViewById(R.id.page_info_layout),fragmentIndex,totalStepCnt);

        view.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);

        nextBtn = view.findViewById(R.id.nextBtn);
        // Stays disabled until a capture returns RESULT_OK.
        nextBtn.setEnabled(false);


        nextBtn.setOnClickListener(onClickListener);

        ((TextView) view.findViewById(R.id.desc_text_1)).setText(Html.fromHtml(getString(R.string.signup_photo1_desc1)));

        view.findViewById(R.id.takePhotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Android Q only CAMERA is requested; older versions also request
                // WRITE_EXTERNAL_STORAGE. A denial is only logged, so the button simply does
                // nothing visible.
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
                    }, getString(R.string.video_call_no_camera_permission), Manifest.permission.CAMERA);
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
                    }, getString(R.string.video_call_no_camera_permission), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                }
            }
        });

        takephoto_1 = view.findViewById(R.id.takephoto_1);

        takephoto_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full-size viewer only once a photo exists.
                if(!TextUtils.isEmpty(savedPhotoUrl)){
                    AvatarViewActivity.viewAvatarImage(getActivity(), savedPhotoUrl);
                }
            }
        });
        ((SignUpActivity2) getActivity()).savePhoto1(null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView.
        outState.putString("tempTakePhotoUrl", tempTakePhotoUrl);
    }

    private void requestTakePhoto1() {
        LogHelper.d(TAG, "requestTakePhoto1");

        // Produces a unique name per attempt, for example "id_card_photo_<millis>.jpg", so a
        // retake writes a new file rather than the previous one.
        tempTakePhotoUrl = "id_card_photo_"+System.currentTimeMillis()+".jpg";
        Uri outputFileUri = SmsUtil.makeTempFileURI(getActivity(), tempTakePhotoUrl);
        // If no URI can be made, nothing is launched and the user gets no message.
        if (outputFileUri == null) {
            LogHelper.e(TAG, "outputFileUri is null");
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            // Throws ActivityNotFoundException when no app handles ACTION_IMAGE_CAPTURE. The
            // dialog shown then only dismisses.
            launcher.launch(takePictureIntent);
        } catch (ActivityNotFoundException e) {
            LogHelper.e(TAG, "do not support activity for ACTION_IMAGE_CAPTURE");

            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.sign_up_no_support_camera)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
        }
    }

    /**
     * Registered in a field initializer so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher");

                        ((TextView) getView().findViewById(R.id.takePhotoBtnTxt)).setText(R.string.sign_up_take_photo_again);

                        // Rebuilds the URI from the same name used at launch, so tempTakePhotoUrl
                        // must not have changed in between.
                        Uri uri = SmsUtil.getTempFileURI(getActivity(), tempTakePhotoUrl);

                        nextBtn.setEnabled(true);

                        savedPhotoUrl = SmsUtil.getTempFilePath(getActivity(),tempTakePhotoUrl);
                        // Memory and disk caching are skipped so the image is read freshly from
                        // the file just written.
                        Glide.with(getContext())
                                .load(uri)
                                .diskCacheStrategy(DiskCacheStrategy.NONE) // Set the diskCacheStrategy to NONE on Glide
                                .skipMemoryCache(true) // Set skipMemoryCache to true on Glide
                                .into(takephoto_1);

                        takephoto_1.setAlpha(1f);

                    }else{
                        // A cancelled capture clears only the temp name. savedPhotoUrl and the
                        // enabled next button from an earlier successful photo are kept.
                        tempTakePhotoUrl = null;
                    }
                }
            });


    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            // Back is delegated to the activity's own back handling rather than popping anything
            // here.
            if(id == R.id.prevBtn){
                if(getActivity() instanceof SignUpActivity2){
                    ((SignUpActivity2) getActivity()).customOnBackPress();
                }
            }else if(id == R.id.nextBtn){
                if (getActivity() instanceof SignUpActivity2) {
                    // Guards against a tap with no captured photo, in addition to the disabled
                    // state.
                    if(TextUtils.isEmpty(savedPhotoUrl)){
                        return;
                    }

                    ((SignUpActivity2) getActivity()).savePhoto1(savedPhotoUrl);


                    ((SignUpActivity2) getActivity()).hideChatInputWindow();
                    ((SignUpActivity2) getActivity()).displaySignUpScreen(fragmentIndex+1);
                }
            }
        }
    };
}
