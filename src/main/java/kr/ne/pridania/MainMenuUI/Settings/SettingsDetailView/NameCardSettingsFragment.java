/*
 * Settings screen for the name-card feature. On creation it makes sure the name-card table exists
 * in DBManager. Each time the screen resumes, it shows ON or OFF from the stored sending option.
 * Three buttons open NameCardSettingActivity with a "target" extra of 0, 1 or 2. Every click first
 * requires that the name-card terms have been agreed to; if not, NameCardAgreeActivity opens
 * instead. The first two targets also need the SMS permissions declared in the manifest and
 * granted at runtime through CommUtil.permissionCheck, and the screen opens only from the granted
 * callback.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardAgreeActivity;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSendingOption;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSettingActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class NameCardSettingsFragment extends Fragment {

    private static final String TAG = NameCardSettingsFragment.class.getSimpleName();

    private View mView;

    private int checkMsgStatus = 0;

    // permission
    public static final String[] REQUEST_PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS};

    /**
     * The arguments bundle is empty but attached, so getArguments() returns non-null.
     */
    public static NameCardSettingsFragment newInstance() {
        NameCardSettingsFragment fragment = new NameCardSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // A result of 0 triggers table initialization here in onCreate, which runs before onResume
        // reads getNameCardInfo.
        int initValue = DBManager.getInstance(getContext()).checkNameCardInit();
        if (initValue == 0) {
            DBManager.getInstance(getContext()).initNameCardTable();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        // The root is kept in mView because onResume looks up the ON/OFF label from it.
        mView = inflater.inflate(R.layout.fragment_namecard_settings, container, false);

        RelativeLayout sendOptionBtn = mView.findViewById(R.id.sendOptionSettingBtn);
        RelativeLayout messageBtn = mView.findViewById(R.id.messageSettingBtn);
        LinearLayout sendBlockListBtn = mView.findViewById(R.id.sendBlockListSettingBtn);
        sendOptionBtn.setOnClickListener(onClickListener);
        messageBtn.setOnClickListener(onClickListener);
        sendBlockListBtn.setOnClickListener(onClickListener);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 발송 옵션 설정 ON/OFF 구분
        NameCardSendingOption namecardInfo = DBManager.getInstance(getContext()).getNameCardInfo();
        TextView sendingOptionOnOff = mView.findViewById(R.id.sendingOptionOnOFF);
        if(namecardInfo.serviceDay == 0) {
            sendingOptionOnOff.setText("OFF");
        } else {
            sendingOptionOnOff.setText("ON");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only when the host is SettingsDetailViewActivity; any other host keeps
        // its own title.
        if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
            ((SettingsDetailViewActivity)getActivity()).setTitleSettings(getString(R.string.settings_namecard_settings));
        }
    }

    /**
     * Below API 23 this returns true with no checks. Otherwise it stops at the first permission
     * not granted, shows a toast and returns false; for example, SEND_SMS granted and READ_SMS
     * denied logs READ_SMS and returns false.
     */
    public boolean checkAllPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : REQUEST_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    LogHelper.e(TAG, "checkAllPermissions permission fail = " + permission);
                    Toast.makeText(getContext(), getString(R.string.settings_request_permission_pr_message), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            LogHelper.d(TAG, "checkAllPermissions is OK");
        }
        return true;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The agreement gate comes before the switch, so all three buttons, including the
            // block list, require agreement.
            if(SharedPreferenceManager.getAgreeNamecardTerm(getActivity()) == false) {
                Intent intent = new Intent(getActivity(), NameCardAgreeActivity.class);
                startActivity(intent);
                return;
            }

            switch (v.getId()) {
                case R.id.sendOptionSettingBtn: {// 수신 시 행동 설정
                    // If the manifest check fails, the click ends silently without any permission
                    // request.
                    if(PermissionConst.check_uses_permission_in_manifest_for_namecard(getContext()) == false) {
                        return;
                    }
                    // The activity starts only in onPermissionGranted; a denial only logs.
                    PermissionListener pers = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent(getContext(), NameCardSettingActivity.class);
                            // The target value tells the three entries apart: 0 here, 1 for
                            // message settings, 2 for the block list.
                            intent.putExtra("target", 0);
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - WRITE_SMS");
                        }
                    };
                    CommUtil.permissionCheck(getActivity(), pers, getString(R.string.login_fail_by_permission3), REQUEST_PERMISSIONS);
                    break;
                }
                case R.id.messageSettingBtn: {// 메시지 설정
                    if(PermissionConst.check_uses_permission_in_manifest_for_namecard(getContext()) == false) {
                        return;
                    }
                    PermissionListener pers = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent(getContext(), NameCardSettingActivity.class);
                            intent.putExtra("target", 1);
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - WRITE_SMS");
                        }
                    };
                    CommUtil.permissionCheck(getActivity(), pers, getString(R.string.login_fail_by_permission3), REQUEST_PERMISSIONS);
                    break;
                }
                // The block list needs no SMS permission, so it opens directly after the agreement
                // check.
                case R.id.sendBlockListSettingBtn: {// 기본 수신 차단 설정
                    Intent intent = new Intent(getContext(), NameCardSettingActivity.class);
                    intent.putExtra("target", 2);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Requests queued under this fragment's TAG are cancelled when the screen stops.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
    }
}
