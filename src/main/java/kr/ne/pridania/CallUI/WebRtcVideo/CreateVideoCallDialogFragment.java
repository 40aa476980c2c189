/*
 * Dialog that starts a new video call to a phone number by call, SMS or share, chosen by the
 * "type" argument. The number is typed or taken from ContactChoiceTempActivity, whose first
 * selected contact's primary number fills the field. Pressing the main button first asks for
 * camera permission; only when it is granted does inviteAction check the number, hide the keyboard
 * and hand it to the matching VideoCallUtil method. The button text and guide text follow the same
 * type.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class CreateVideoCallDialogFragment extends DialogFragment {
    private static final String TAG = CreateVideoCallDialogFragment.class.getSimpleName();
    private EditText inputNumber;
    /**
     * 0 is call, 1 is SMS and 2 is share; read from the arguments in onCreateView and used later
     * by the button handler.
     */
    private int callType = 0;
    /**
     * Starts ContactChoiceTempActivity and receives its "selectedList" result.
     */
    ActivityResultLauncher<Intent> launcher;

    public CreateVideoCallDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A missing "type" defaults to 0, a plain call.
        callType = getArguments().getInt("type", 0);

        View view = inflater.inflate(R.layout.layout_fragment_create_video_call_dialog, container);

        inputNumber = (EditText)view.findViewById(R.id.inputNumber);

        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled result, which includes the picker finishing with no selection,
                // leaves the field unchanged.
                if (result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                Intent intent = result.getData();
                ArrayList<ContactsInfo> selectedList = intent.getParcelableArrayListExtra("selectedList");
                // Only the first contact is used even if several come back; its primary_number
                // replaces whatever was typed.
                if (selectedList.size() > 0) {
                    ContactsInfo selectedItem = selectedList.get(0);
                    inputNumber.setText(selectedItem.primary_number);
                }
            }
        });

        view.findViewById(R.id.addContactBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactChoiceTempActivity.class);
                // Mode 2 is the same as the picker's own default mode.
                intent.putExtra("contactMode", 2);
                launcher.launch(intent);
            }
        });
        TextView callBtn = (TextView)view.findViewById(R.id.callBtn);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invite runs only from onPermissionGranted with the stored callType; a denial
                // is only logged.
                CommUtil.permissionCheck(getActivity(),new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        inviteAction(callType);
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                    }
                }, getString(R.string.permission_camera), Manifest.permission.CAMERA);
            }
        });
        TextView desc_txt = (TextView)view.findViewById(R.id.guide_txt);
        // Any type other than 0 or 1 gets the share labels.
        if (callType == 0) {
            callBtn.setText(R.string.send_video_call);
            desc_txt.setText(R.string.video_call_desc_call);
        } else if (callType == 1) {
            callBtn.setText(R.string.send_video_call_sms);
            desc_txt.setText(R.string.video_call_desc_sms);
        } else {
            callBtn.setText(R.string.send_video_call_share);
            desc_txt.setText(R.string.video_call_desc_share);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Asked for on the dialog's window before it is shown, so the dialog has no title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Empty input and input that CommUtil.isNumeric rejects both show video_call_enter_recipients
     * and stop; " 01012345678 " is trimmed first and goes on if numeric. Flags outside 0 to 2 only
     * hide the keyboard.
     */
    private void inviteAction(int flag) {
        String number = inputNumber.getText().toString().trim();
        if (number.length() == 0) {
            Toast.makeText(getContext(),R.string.video_call_enter_recipients, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommUtil.isNumeric(number)) {
            Toast.makeText(getContext(),R.string.video_call_enter_recipients, Toast.LENGTH_SHORT).show();
            return;
        }

        hideSoftInputKeyboard();

        if (flag == 0) {
            inviteByCall(number);
        } else if (flag == 1) {
            inviteBySms(number);
        } else if (flag == 2) {
            inviteByShare(number);
        }
    }

    /**
     * Each invite wrapper passes this fragment's context and the checked number to VideoCallUtil.
     */
    private void inviteByCall(String oppNumber) {
        VideoCallUtil.createCall(getContext(), oppNumber);
    }

    private void inviteBySms(String oppNumber) {
        VideoCallUtil.createCallBySms(getContext(), oppNumber);
    }
    private void inviteByShare(String oppNumber) {
        VideoCallUtil.createCallByShare(getContext(), oppNumber);
    }

    private void hideSoftInputKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputNumber.getWindowToken(), 0);
    }
}
