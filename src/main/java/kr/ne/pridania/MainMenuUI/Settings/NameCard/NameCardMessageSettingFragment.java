/*
 * Lets the user edit a name card's title, message and optional image, store them in the database,
 * and run a local test send to a typed number. onCreate turns on the options menu. onCreateView
 * builds the form, fills it from the stored record and wires the picker and test-send buttons, so
 * it must run before a save from the menu. The field selectedImageUri is shared: the picker result
 * sets it, the image delete button clears it, and saving reads it. A test send only goes ahead
 * once checkSendStatus returns null, meaning every gating check passed.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.util.List;

import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.NameCardSettingsFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.NameCardSendService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class NameCardMessageSettingFragment extends Fragment {
    private static final String TAG = "NameCardMessageSettingFragment";
    private View mView;

    /**
     * Subfolder name given to CommUtil.copyFileToExternalDirFromFileUri when a picked image is
     * saved. Stored records point at the copy in this folder, not at the picker URI.
     */
    public static final String NAME_CARD_IMAGE_FOLDER = "namecard";

    private EditText nameCardTitle;
    private EditText nameCardContent;

    private RelativeLayout nameCardSearchBtn;

    private RelativeLayout nameCardImageLayout;

    /**
     * Holds the image picked in this session. An image shown from a stored path does not set this
     * field, so it stays null until the user picks a new image.
     */
    private Uri selectedImageUri;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu is not called, and the save item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.name_card_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Save flow: it needs a non-blank title, builds a fresh NameCardMsgInfo and writes it in
        // one updateNameCardMsg call.
        if(item.getItemId() == R.id.menu_save){
            String title = nameCardTitle.getText().toString().trim();
            // The title is trimmed before this check, so a title of only spaces counts as empty.
            if(title == null || title.isEmpty()){
                Toast.makeText(getContext(), R.string.settings_insert_title, Toast.LENGTH_SHORT).show();
            }else{
                // The message is not trimmed, so its leading and trailing whitespace is stored as
                // typed.
                String message = nameCardContent.getText().toString();
                if(message == null || message.isEmpty()){
                    message = "";
                }
                NameCardMsgInfo nameCardMsgInfo = new NameCardMsgInfo();
                nameCardMsgInfo.title = title;
                nameCardMsgInfo.message = message;
                // A picked image is copied first. If the copy returns null, the method returns
                // before updateNameCardMsg, so the stored record is left unchanged.
                if(selectedImageUri != null){
                    File copyFile = CommUtil.copyFileToExternalDirFromFileUri(getContext(), selectedImageUri, NAME_CARD_IMAGE_FOLDER);

                    if(copyFile != null){
                        nameCardMsgInfo.imgFilePath = copyFile.getAbsolutePath();

                    }else{
                        Toast.makeText(getContext(), "\uc774\ubbf8\uc9c0\ub97c \uc800\uc7a5 \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4!", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                // Title, message and image path are written together as one record.
                DBManager.getInstance(getContext()).updateNameCardMsg(nameCardMsgInfo);
                Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
            }
            // The save item is reported as handled even when the empty-title toast stops the save.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_namecard_msg_setting, container, false);
        nameCardTitle = mView.findViewById(R.id.nameCardTitle);
        nameCardContent = mView.findViewById(R.id.nameCardContent);

        nameCardSearchBtn = mView.findViewById(R.id.nameCardSearchBtn);

        // Opens the system document picker for openable images. The chosen URI comes back through
        // the launcher callback, not through this listener.
        nameCardSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                launcher.launch(intent);
            }
        });

        nameCardImageLayout = mView.findViewById(R.id.nameCardImageLayout);

        Button testSendBtn = mView.findViewById(R.id.testSendBtn);
        testSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read only inside the granted callback. If permission is denied,
                // the case is logged and nothing is sent.
                CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        String number = ((EditText) mView.findViewById(R.id.testSendNumEdit)).getText().toString().trim();
                        requestTestSendTest(number);
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - SEND_SMS, READ_SMS");
                    }
                }, getString(R.string.login_fail_by_permission3), NameCardSettingsFragment.REQUEST_PERMISSIONS);
            }
        });

        // Pre-fills the form from the stored record. If nothing is stored, the fields stay empty
        // and the image area keeps its layout default.
        NameCardMsgInfo nameCardMsgInfo = DBManager.getInstance(getContext()).getNameCardMsgInfo();
        if(nameCardMsgInfo != null){
            nameCardTitle.setText(nameCardMsgInfo.title);
            nameCardContent.setText(nameCardMsgInfo.message);
            // Puts the cursor at the end of the title. The empty catch also absorbs the
            // NullPointerException that a null stored title would raise.
            try {
                nameCardTitle.setSelection(nameCardMsgInfo.title.length());
            }catch (Exception e){
            }


            // A stored image is shown from its copied file path through a file URI. An empty or
            // null path skips display.
            if(!TextUtils.isEmpty(nameCardMsgInfo.imgFilePath)){
                displayNameCardImage(Uri.fromFile(new File(nameCardMsgInfo.imgFilePath)));
            }
        }

        // Focus moves from the title field to its label, so the title field does not start
        // focused.
        nameCardTitle.clearFocus();
        TextView titleTxtView = mView.findViewById(R.id.nameCardTitleTxt);
        titleTxtView.requestFocus();
        return mView;
    }

    //OS의 기본 이미지 권한 획득 인터페이스. ActivityForResult() 를 대체함.
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // The launcher is registered in a field initializer, so registration happens at
                // construction, before the fragment is created, as the Activity Result API
                // requires.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled or failed pick returns early and leaves any earlier
                    // selectedImageUri and preview in place.
                    if (result.getResultCode() != Activity.RESULT_OK)
                        return;
                    Intent data = result.getData();
                    selectedImageUri = data.getData();
                    // The persistable read grant keeps the picked URI readable past the current
                    // activity, so the later copy on save can still open it.
                    if (selectedImageUri != null) {
                        //Uri에 대한 유지 권한.
                        getActivity().getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        displayNameCardImage(selectedImageUri);
                    }
                }
            });

    /**
     * Shows an image in the preview area and re-binds the delete button each time it is called.
     * Delete only hides the preview and clears selectedImageUri; it does not change the stored
     * record.
     */
    private void displayNameCardImage(Uri selectedImageUri){
        Log.d(TAG, "displayNameCardImage uri = " + selectedImageUri.getPath());
        ImageView nameCardImage = mView.findViewById(R.id.nameCardImage);

        ImageView nameCardDeleteBtn = mView.findViewById(R.id.nameCardDeleteBtn);
        nameCardDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameCardImageLayout.setVisibility(View.GONE);
                NameCardMessageSettingFragment.this.selectedImageUri = null;
            }
        });

        // Both Glide caches are skipped, so each call decodes from the source instead of reusing a
        // cached bitmap for the same URI. A load failure shows ic_error.
        Glide.with(this)
                .load(selectedImageUri)
                .error(R.drawable.ic_error)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(nameCardImage);
        nameCardImageLayout.setVisibility(View.VISIBLE);
    }

    //local 테스트 발송 시작.
    private void requestTestSendTest(String number){
        // An empty number, after the caller's trim, stops here with a toast before any database or
        // network state is read.
        if(number == null || number.isEmpty()){
            Toast.makeText(getContext(), R.string.settings_insert_mobile_number, Toast.LENGTH_SHORT).show();
            return;
        }

        // The test needs a saved record in the database. Unsaved text on screen is not enough to
        // pass this check.
        NameCardMsgInfo nameCardMsgInfo = DBManager.getInstance(getContext()).getNameCardMsgInfo();
        if(nameCardMsgInfo != null){
            // The checks run with a fixed source "LTE" and event "receive", so the "missed" branch
            // of checkSendStatus is never taken from this call.
            String result = checkSendStatus(getContext(), "LTE", number, "receive");
            if(result != null){
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                return;
            }

            // The send is handed to NameCardSendService only after every check passed, that is,
            // when checkSendStatus returned null.
            NameCardSendService.startActionSendNameCard(getContext(), "LTE", number, "receive");
            Toast.makeText(getContext(), R.string.settings_namecard_send_test, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(), "\uc800\uc7a5\ub41c \uba54\uc2dc\uc9c0 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns null when sending is allowed. Otherwise it returns the user-facing reason from the
     * first check that fails, checked in this order: roaming, network country, login, blocklist,
     * contact rule, number option, send mode or missed option, service day, service time,
     * duplicate. Exceptions from the telephony step and the contact check become a reason string;
     * other checks are not wrapped.
     */
    private String checkSendStatus(Context context, String from, String number, String event){

        LogHelper.d(TAG, "checkSendStatus from = " + from + " ,number = " + number + " , type = " + event);

        try{
            // An exception from the telephony lookup is turned into an internal-error message with
            // e.getMessage() appended, so it does not reach the caller.
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephony.isNetworkRoaming()){
                LogHelper.d(TAG, "checkSendStatus now isNetworkRoaming");
                return "\ubc1c\uc2e0 \uc81c\ud55c\n\ub85c\ubc0d \uc0c1\ud0dc\uc785\ub2c8\ub2e4.";
            }
        }catch(Exception e){
            LogHelper.e(TAG, "Error checkSendStatus " + e.getMessage());
            return "\ub0b4\ubd80\uc624\ub958\n" + e.getMessage();
        }

        if(!CommUtil.isKoreaNetwork(context)){
            LogHelper.d(TAG, "checkSendStatus ko isKoreaNetwork false");
            return "\ubc1c\uc2e0 \uc81c\ud55c\n\ud55c\uad6d \ub124\ud2b8\uc6cc\ud06c\uac00 \uc544\ub2d9\ub2c8\ub2e4.";
        }

        if(!SharedPreferenceManager.getLoginStatus(context)){
            LogHelper.d(TAG, "checkSendStatus login is false");
            return "\ubc1c\uc2e0 \uc81c\ud55c\n\ub85c\uadf8 \uc544\uc6c3 \uc0c1\ud0dc\uc785\ub2c8\ub2e4.";
        }

        // The sending options are read once and shared by every later check, so all checks see the
        // same snapshot.
        NameCardSendingOption option = DBManager.getInstance(context).getNameCardInfo();

        //발신 전송 가능 번호인지 체크.
        if(NameCardSendService.checkBlockListNumber(context, number)){
            LogHelper.d(TAG, "checkSendStatus number = " + number + " is blocklist number");
            return "\ubc1c\uc2e0 \uc81c\ud55c\n\ube14\ub7ed\ub41c \ubc88\ud638\uc785\ub2c8\ub2e4.";
        }

        //선택 된 연락처인지 체크.
        try {
            if(!NameCardSendService.checkSendContactExistNumber(option, context, number)){
                LogHelper.d(TAG, "checkSendStatus checkSendContactExistNumber is false");
                return "\ubc1c\uc2e0 \uc81c\ud55c\n\uac1c\uc778 \uc5f0\ub77d\ucc98 \ubc1c\uc1a1 \uae08\uc9c0 \uc0c1\ud0dc\uc785\ub2c8\ub2e4.";
            }
        }catch(Exception e){
            LogHelper.e(TAG, "checkSendStatus checkSendContactExistNumber is false by exception");
            return "\ub0b4\ubd80\uc624\ub958\n" + e.getMessage();
        }

        //유선/모바일 체크.
        if(!NameCardSendService.checkNumberOption(option, from)){
            LogHelper.d(TAG, "checkSendStatus checkNumberOption is false");
            return "\ubc1c\uc2e0 \uc81c\ud55c\n\uc804\uc1a1 \uc124\uc815\uc758 \ubc88\ud638 \uc635\uc158 \ud655\uc778 \ubc14\ub78d\ub2c8\ub2e4.";
        }

        //발신 전송 타입인지 체크.
        if(event.equals("missed")){
            LogHelper.d(TAG, "missedOption " + option.missedOption);
            if(option.missedOption != NameCardUtils.MISSED_OPTION.ON.ordinal()){
                LogHelper.d(TAG, "checkSendStatus missedOption is false");
                return "\ubc1c\uc2e0 \uc81c\ud55c\n\ubd80\uc7ac\uc911 \uc635\uc158 OFF \uc0c1\ud0dc\uc785\ub2c8\ub2e4.";
            }
        }else{
            if(!NameCardSendService.checkSendMode(option, event)){
                LogHelper.d(TAG, "checkSendStatus checkSendMode is false");
                return "\ubc1c\uc2e0 \uc81c\ud55c\n\uc804\uc1a1 \uc124\uc815\uc758 \uc804\uc1a1 \ubaa8\ub4dc \ud655\uc778 \ubc14\ub78d\ub2c8\ub2e4.";
            }
        }

        //발신 동작 요일인지 체크.
        if(!NameCardSendService.checkServiceDay(option)){
            LogHelper.d(TAG, "checkSendStatus checkServiceDay is false");
            return "\ubc1c\uc2e0 \uc81c\ud55c\n\uc804\uc1a1 \uc124\uc815\uc758 \uc11c\ube44\uc2a4 \uc694\uc77c\uc774 \uc544\ub2d9\ub2c8\ub2e4.";
        }

        //발신 동작 서비스 시간 체크.
        if(!NameCardSendService.checkServiceTime(option)){
            LogHelper.d(TAG, "checkSendStatus checkServiceTime is false");
            return "\ubc1c\uc2e0 \uc81c\ud55c\n\uc804\uc1a1 \uc124\uc815\uc758 \uc11c\ube44\uc2a4 \uc2dc\uac04\uc774 \uc544\ub2d9\ub2c8\ub2e4.";
        }

        //발신 중복체크.
        if(!NameCardSendService.checkDuplicationDay(context, option, number)){
            LogHelper.d(TAG, "checkSendStatus checkDuplicationDay is false");
            return "\ubc1c\uc2e0 \uc81c\ud55c\n\uc804\uc1a1 \uc124\uc815\uc758 \uc911\ubcf5\uccb4\ud06c \ud655\uc778 \ubc14\ub78d\ub2c8\ub2e4.";
        }

        LogHelper.e(TAG, "checkSendStatus Every Options OK...");
        return null;
    }
}
