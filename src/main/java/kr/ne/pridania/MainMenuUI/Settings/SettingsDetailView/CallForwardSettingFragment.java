/*
 * Shows and saves the user's call forwarding settings. When the view is created it reads the
 * stored user record and asks the server for the current state with a read-only request. The reply
 * fills the four switches and the number field, and the four FORWARD_* fields keep the raw server
 * values. The save button turns each switch into a value through forwardValue, using those fields,
 * and sends them as a JSON request. Only a success reply copies the sent values back into the
 * fields and closes the hosting activity.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Call forwarding to a number: which cases forward (all, busy, no answer, unregistered) and the
 * target number. Each FORWARD_* value is 0 off, 1 forward to the number, 2 forward to voice mail;
 * a case the user leaves off keeps its voice-mail value. RESULT_OK is set after a save.
 */
public class CallForwardSettingFragment extends Fragment {
    private static final String TAG = CallForwardSettingFragment.class.getSimpleName();

    private EditText forwardNumberEdit;
    private SwitchCompat forwardAllSwitch;
    private SwitchCompat forwardBusySwitch;
    private SwitchCompat forwardTimeoutSwitch;
    private SwitchCompat forwardUnregisterSwitch;

    /**
     * These hold the last values the server reported or accepted (0, 1 or 2). They stay 0 until
     * the read reply arrives, so a case switched off before then is sent as 0.
     */
    private int FORWARD_ALL = 0;
    private int FORWARD_BUSY = 0;
    private int FORWARD_TIMEOUT = 0;
    private int FORWARD_UNREGISTER = 0;

    /**
     * Loaded once in onCreateView. Its user_id and password go into both the read request and the
     * save request.
     */
    private UserInfo mMyInfo;

    public static CallForwardSettingFragment getInstance() {
        return new CallForwardSettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_forward_setting, container, false);
        mMyInfo = DBManager.getInstance(getContext()).selectUserInfo();

        forwardNumberEdit = (EditText) view.findViewById(R.id.forwardNumberEdit);
        forwardAllSwitch = (SwitchCompat) view.findViewById(R.id.forwardAllSwitch);
        forwardBusySwitch = (SwitchCompat) view.findViewById(R.id.forwardBusySwitch);
        forwardTimeoutSwitch = (SwitchCompat) view.findViewById(R.id.forwardTimeoutSwitch);
        forwardUnregisterSwitch = (SwitchCompat) view.findViewById(R.id.forwardUnregisterSwitch);

        view.findViewById(R.id.saveCallForwardBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSetCallForward();
            }
        });

        // Issued on every view creation. The switches and number show their layout defaults until
        // the reply arrives.
        requestCheckCallForward();
        return view;
    }

    private void requestCheckCallForward() {
        SimpleArrayMap<String, String> param = new SimpleArrayMap<>();
        param.put("user_id", mMyInfo.user_id);
        param.put("password", mMyInfo.user_pswd);
        // Job type "S" reads the current state without changing it.
        param.put("job_type", "S");
        // The read request carries an empty number because it changes nothing.
        param.put("forward_number", "");

        AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CALL_FORWARD, param);
        request.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
            @Override
            public void notifyCallForward(Bundle bundle) {
                // The reply can arrive after the fragment is detached. Updating views or reading
                // its context then would act on a discarded screen.
                if (!isAdded()) return;
                FORWARD_ALL = bundle.getInt(SettingsUtil.FORWARD_ALL, 0);
                FORWARD_BUSY = bundle.getInt(SettingsUtil.FORWARD_BUSY, 0);
                FORWARD_TIMEOUT = bundle.getInt(SettingsUtil.FORWARD_TIMEOUT, 0);
                FORWARD_UNREGISTER = bundle.getInt(SettingsUtil.FORWARD_UNREGISTER, 0);
                forwardNumberEdit.setText(bundle.getString(SettingsUtil.CURRENT_CFW_NO, ""));

                // Only 1 checks a switch. A case with 2 (voice mail) shows as off, but its field
                // keeps the 2 so that forwardValue can send it back.
                forwardAllSwitch.setChecked(FORWARD_ALL == 1);
                forwardBusySwitch.setChecked(FORWARD_BUSY == 1);
                forwardTimeoutSwitch.setChecked(FORWARD_TIMEOUT == 1);
                forwardUnregisterSwitch.setChecked(FORWARD_UNREGISTER == 1);
            }
        });
        request.execute();
    }

    /** 1 when switched on; otherwise 2 stays (voice mail) and anything else becomes 0. */
    private static int forwardValue(SwitchCompat sw, int current) {
        // Example: on → 1. Off with current 2 → 2. Off with current 1 → 0.
        if (sw.isChecked()) return 1;
        return current == 2 ? 2 : 0;
    }

    private void requestSetCallForward() {
        // The number is trimmed and passed through the CommUtil helper before the empty check, so
        // text that the helper strips away counts as empty.
        String number = CommUtil.removeExtraStringInPhoneNumber(forwardNumberEdit.getText().toString().trim());
        boolean anyOn = forwardAllSwitch.isChecked() || forwardBusySwitch.isChecked()
                || forwardTimeoutSwitch.isChecked() || forwardUnregisterSwitch.isChecked();
        // A number is required only when at least one case forwards to it. With every switch off,
        // an empty number is sent as is.
        if (anyOn && TextUtils.isEmpty(number)) {
            Toast.makeText(getContext(), R.string.settings_call_forward_input_number, Toast.LENGTH_SHORT).show();
            return;
        }

        // Computed once and captured as finals, so the success callback stores exactly the values
        // that were sent, even if the switches change meanwhile.
        final int all = forwardValue(forwardAllSwitch, FORWARD_ALL);
        final int busy = forwardValue(forwardBusySwitch, FORWARD_BUSY);
        final int timeout = forwardValue(forwardTimeoutSwitch, FORWARD_TIMEOUT);
        final int unregister = forwardValue(forwardUnregisterSwitch, FORWARD_UNREGISTER);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mMyInfo.user_id);
            jsonObject.put("password", mMyInfo.user_pswd);
            jsonObject.put("forward_number", number);

            // Unlike the read request's plain "S", job_type here is a nested object of string
            // values keyed by the SettingsUtil constants.
            JSONObject jobType = new JSONObject();
            jobType.put(SettingsUtil.FORWARD_ALL, String.valueOf(all));
            jobType.put(SettingsUtil.FORWARD_TIMEOUT, String.valueOf(timeout));
            jobType.put(SettingsUtil.FORWARD_BUSY, String.valueOf(busy));
            jobType.put(SettingsUtil.FORWARD_UNREGISTER, String.valueOf(unregister));
            jsonObject.put("job_type", jobType);
        } catch (Exception e) {
            LogHelper.e(TAG, "requestSetCallForward " + e.getMessage());
            return;
        }

        AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_CALL_FORWARD2, jsonObject);
        request.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
            @Override
            public void notifyCallForward(Bundle bundle) {
                if (!isAdded()) return;
                String resultCode = bundle.getString(SettingsUtil.RESULT_CODE, "");
                LogHelper.d(TAG, "requestSetCallForward result_code = " + resultCode);
                if (SettingsUtil.RESULT_CODE_SUCCESS.equals(resultCode)) {
                    FORWARD_ALL = all;
                    FORWARD_BUSY = busy;
                    FORWARD_TIMEOUT = timeout;
                    FORWARD_UNREGISTER = unregister;
                    // Only a 1 counts as registered. Example: all=2 and busy=0 with the rest 0
                    // shows the unregistered message, because voice mail alone does not count.
                    boolean on = all == 1 || busy == 1 || timeout == 1 || unregister == 1;
                    Toast.makeText(getContext(), on ? R.string.settings_call_forward_registered : R.string.settings_call_forward_unregistered, Toast.LENGTH_SHORT).show();
                    // Any result code other than the success constant takes the else branch. The
                    // fields then stay unchanged, so a retry recomputes from the same server
                    // values.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    Toast.makeText(getContext(), R.string.common_register_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        request.execute();
    }
}
