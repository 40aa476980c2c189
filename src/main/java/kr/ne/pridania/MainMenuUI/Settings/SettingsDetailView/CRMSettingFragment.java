/*
 * Shows CRM settings as switches and a check image, each loaded from SharedPreferenceManager when
 * the view is built and written back when the user changes it. On Android M or later, turning on
 * the CRM switch first needs the draw-over-other-apps permission. Without it, the switch is reset
 * and a dialog sends the user to the system settings screen through launcher. The launcher
 * callback turns the switch back on once the permission is present. Turning on SMS sending
 * similarly needs SEND_SMS, which checkSMSPermissions looks for and checkAndRequestPermission asks
 * for. When hosted by SettingsDetailViewActivity, the fragment also sets that activity's title.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class CRMSettingFragment extends Fragment {
    private static final String TAG = CRMSettingFragment.class.getSimpleName();
    /**
     * Request code used when only the single missing permission is asked for, without a rationale
     * dialog first.
     */
    private static final int REQUEST_ONCE = 6600;
    /**
     * Request code used after the rationale dialog, when the whole REQUEST_SMS_PERMISSIONS array
     * is asked for.
     */
    private static final int REQUEST_ALL = 6500;
    /**
     * Returned by checkSMSPermissions when nothing is missing; any other return is used as an
     * index into REQUEST_SMS_PERMISSIONS, so this value must stay outside 0 to length-1.
     */
    private static final int SMS_PERMISSION_OK = -1;

    private View mView;

    private ImageView noRegisterCheckBox;
    private RelativeLayout noRegisterCRMUserSettingBtn;

    private Switch crm_switch, sms_switch, call_switch;

    /**
     * Permissions that SMS sending needs, checked in order; checkSMSPermissions returns the index
     * of the first one not granted.
     */
    public static final String[] REQUEST_SMS_PERMISSIONS = {
            android.Manifest.permission.SEND_SMS

    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_crm_settings, container, false);

        /* CRM 메모 */
        boolean crm_on = SharedPreferenceManager.getCRMInfoPreference(getContext());
        crm_switch = (Switch) mView.findViewById(R.id.crm_switch);
        crm_switch.setChecked(crm_on);
        crm_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("NewApi")
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                LogHelper.d(TAG, "crm_switch setOnCheckedChangeListener isChecked = " + b);
                // Below Android M the overlay permission is granted at install and
                // Settings.canDrawOverlays is unavailable, so the check is skipped and the value
                // is saved directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (b == true) {
                        if (!Settings.canDrawOverlays(getContext())) {
                            LogHelper.d(TAG, "no canDrawOverlays permission.. check permission");
                            // setChecked(false) fires this listener again with b false, which
                            // saves false before the dialog appears, so the stored value stays off
                            // until the permission is granted.
                            crm_switch.setChecked(false);

                            AlertDialog.Builder btnDlg = new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme).setTitle(R.string.common_confirm)
                                    .setMessage(R.string.settings_crm_permission)
                                    .setIcon(R.drawable.ic_alram_yellow_36)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                                            // Opens the system overlay-permission screen for this
                                            // package; launcher's callback runs when the user
                                            // comes back.
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:" + getActivity().getPackageName()));
                                            launcher.launch(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                            btnDlg.show();
                            // Returning here keeps true from being saved now; the launcher
                            // callback re-enables the switch if the permission was granted.
                            return;
                        }
                    }
                }

                LogHelper.d(TAG, "crm_switch = " + b);
                // Reached when turning the switch off, when running below M, or when the overlay
                // permission already exists.
                SharedPreferenceManager.setCRMInfoPreference(getContext(), b);
            }
        });

        /* SMS 발송 체크 */
        RelativeLayout smsLayout = (RelativeLayout) mView.findViewById(R.id.smsSendCheckBtn);
        boolean sms_on = SharedPreferenceManager.getCRMSendMessagePreference(getContext());
        sms_switch = (Switch) mView.findViewById(R.id.sms_switch);
        sms_switch.setChecked(sms_on);
        // The switch is rolled back when SEND_SMS is missing; otherwise the choice is saved.
        sms_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                /* SMS 버튼 클릭 시 SMS 권한 체크 필요 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (b == true) {
                        // The SEND_SMS check only happens when this PermissionConst test passes;
                        // otherwise the new value is saved with no permission check.
                        if (PermissionConst.check_uses_permission_in_manifest_for_namecard(getContext())) {
                            int checkSMSOK = checkSMSPermissions();
                            if (checkSMSOK != SMS_PERMISSION_OK) {
                                // As with the CRM switch, this re-enters the listener with false
                                // and saves false; nothing in this fragment turns the switch back
                                // on after a grant, so the user toggles it again.
                                sms_switch.setChecked(false);
                                // checkSMSOK here is the index of a denied permission; with the
                                // one-entry array it is 0, so SEND_SMS is requested.
                                checkAndRequestPermission(REQUEST_SMS_PERMISSIONS[checkSMSOK]);
                                return;
                            }
                        }
                    }
                }
                LogHelper.d(TAG, "sms_on = " + b);
                SharedPreferenceManager.setCRMSendMessagePreference(getContext(), b);
            }
        });

        /* 미등록 고객 CRM 팝업 설정 */
        boolean showCRMPopupForUnRegisterCustomer = SharedPreferenceManager.getShowCRMPopupForUnRegisterCustomerPreference(getContext());
        noRegisterCRMUserSettingBtn = (RelativeLayout) mView.findViewById(R.id.noRegisterCRMUserSettingBtn);
        noRegisterCRMUserSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new value is the opposite of the image's current selected state, not a
                // re-read of the stored value; the field is read at click time, after it is
                // assigned below.
                boolean boolNoRegistercrmOn = !noRegisterCheckBox.isSelected();
                SharedPreferenceManager.setShowCRMPopupForUnRegisterCustomerPreference(getContext(), boolNoRegistercrmOn);
                noRegisterCheckBox.setSelected(boolNoRegistercrmOn);
            }
        });
        noRegisterCheckBox = (ImageView) mView.findViewById(R.id.noRegisterCheckBox);
        noRegisterCheckBox.setSelected(showCRMPopupForUnRegisterCustomer);

        /* 전화수신시 CRM 정보 가져오기 */
        boolean call_on = SharedPreferenceManager.getCRMSendCallPreference(getContext());
        call_switch = (Switch) mView.findViewById(R.id.call_switch);
        call_switch.setChecked(call_on);
        call_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                LogHelper.d(TAG, "call_on = " + b);
                SharedPreferenceManager.setCRMSendCallPreference(getContext(), b);
            }
        });

        // The call row is hidden, so call_switch and its saved preference cannot be changed from
        // this screen even though its listener is set.
        mView.findViewById(R.id.call_switch_layout).setVisibility(View.GONE);

        return mView;
    }

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created; registering once it has started throws.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override public void onActivityResult(ActivityResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The result code is not looked at; the overlay permission itself is
                        // checked again.
                        if (Settings.canDrawOverlays(getActivity())) {
                            LogHelper.e(TAG, "Settings.canDrawOverlays true");
                            // Setting true re-enters the switch listener, which now passes the
                            // overlay check and saves true.
                            crm_switch.setChecked(true);
                        } else {
                            LogHelper.e(TAG, "Settings.canDrawOverlays false");
                        }
                    }
                }
            });

    @Override public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is set only under SettingsDetailViewActivity, so another host activity does
        // not hit a failed cast.
        if (SettingsDetailViewActivity.class.isInstance(getActivity()) == true) {
            ((SettingsDetailViewActivity) getActivity()).setTitleSettings(getString(R.string.settings_crm_settings));
        }
    }

    /**
     * 권한 체크중 SMS 관련 체크
     *
     * @return SMS_PERMISSION_OK : 권한 모두 허용. 그 외 : 허용 안한 첫번째 권한 index
     */
    private int checkSMSPermissions() {
        // Example: SEND_SMS granted, the loop ends and ret stays -1; SEND_SMS denied, ret becomes
        // 0 and the loop stops at that first miss.
        int ret = SMS_PERMISSION_OK;

        // Runtime permissions begin at Android M; earlier versions grant at install, so everything
        // counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ret;
        } else {
            int index = 0;
            for (String permission : REQUEST_SMS_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    LogHelper.e(TAG, "checkSMSPermissions permission fail = " + permission);
                    ret = index;
                    break;
                }

                index++;
            }

            if (ret == SMS_PERMISSION_OK) {
                LogHelper.d(TAG, "checkSMSPermissions is OK");
            }
        }

        return ret;
    }

    private void checkAndRequestPermission(String permission) {
        // Three outcomes: already granted only logs; a permission the system wants explained gets
        // a rationale dialog first; otherwise the system prompt is shown right away.
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.d(TAG, "permission PERMISSION_GRANTED = " + permission);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
           new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme).setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(false)
                    .setMessage(R.string.login_fail_by_permission2)
                    .setTitle(R.string.login_permission_title)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            LogHelper.d(TAG, "checkAndRequestPermission AlertDialog request permission = " + permission);
                            // Asks for the full REQUEST_SMS_PERMISSIONS array under REQUEST_ALL
                            // rather than just the passed permission; with one entry these are the
                            // same.
                            ActivityCompat.requestPermissions(getActivity(), REQUEST_SMS_PERMISSIONS, REQUEST_ALL);
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            LogHelper.d(TAG, "checkAndRequestPermission AlertDialog cancel = " + permission);
                        }
                    })
                    .show();
        } else {
            LogHelper.d(TAG, "checkAndRequestPermission request permission = " + permission);
            // The request is made on the activity, so the grant result goes to the host activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_ONCE);
        }
    }
}
