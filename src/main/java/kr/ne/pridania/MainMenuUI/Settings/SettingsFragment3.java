/*
 * Settings screen fragment that inflates one layout, loads the stored user record in onCreateView,
 * and then in onViewCreated wires five groups of rows: service info, personal info, general
 * settings, payment and customer service. Each group's setup method sets row visibility from
 * feature checks, saved preferences or the user's member type, then attaches that group's one
 * shared click listener, which switches on the clicked view's id. Many clicks open the same detail
 * activity with a different menuID extra or open a web page; others hand off to the host activity
 * or to static helpers on SettingsFragment2. The SMS sender-number row runs a two-step server
 * exchange: it fetches the allowed numbers, lets the user pick one in a single-choice dialog, then
 * sends the update and saves the number in shared preferences only if the server accepts it.
 */
package kr.ne.pridania.MainMenuUI.Settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BizMessageListActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BugReportActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.WithdrawalMembershipActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.SkyPush.PushService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class SettingsFragment3 extends Fragment {
    /**
     * Used as the log tag and also passed as the caller tag when the local push switch starts or
     * stops PushService.
     */
    private static final String TAG = "SettingsFragment3";

    private View mView = null;

    /**
     * Set in onCreateView and read later by setNormalSettingGroup, both SMS requests and the
     * autopayment click, so all of those depend on onCreateView having run first, which the
     * fragment lifecycle guarantees before onViewCreated.
     */
    private UserInfo myInfo = null;

    /**
     * Kept as a field rather than a local so the asynchronous SMS update callback can refresh this
     * label after the server answers.
     */
    TextView currentChangedSmsNumber;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Read once per view creation; the values shown here and sent to the server come from this
        // snapshot, not from a fresh database query at click time.
        myInfo = DBManager.getInstance(getContext()).selectUserInfo();

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each group setup looks up only its own row ids, so the order does not matter between
        // groups; setNormalSettingGroup only needs myInfo, which onCreateView has already filled.
        setServiceIfoGroup(view);
        setPersnalInfoGroup(view);
        setNormalSettingGroup(view);
        setPaymentGroup(view);
        setCustomerServiceGroup(view);
    }

    private void setServiceIfoGroup(View mView) {
        ((TextView) mView.findViewById(R.id.version_name)).setText(CommUtil.getVersionName(getContext()));
        // The badge shows only when the installed version code is strictly lower than the code the
        // host activity holds for the server, e.g. installed 12 against server 15 shows it, while
        // 15 against 15 hides it; INVISIBLE keeps the badge's layout space, so the row does not
        // shift.
        if (CommUtil.getVersionCode(getContext()) < MainActivity.server_version_code) {
            ((LinearLayout) mView.findViewById(R.id.newVersionBadge)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) mView.findViewById(R.id.newVersionBadge)).setVisibility(View.INVISIBLE);
        }

        mView.findViewById(R.id.use_term).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.privacy_police).setVisibility(View.VISIBLE);

        // All three rows share one listener field, which tells them apart by view id.
        mView.findViewById(R.id.setting_version_btn).setOnClickListener(onClickListener_serviceIfoGroup);
        mView.findViewById(R.id.use_term).setOnClickListener(onClickListener_serviceIfoGroup);
        mView.findViewById(R.id.privacy_police).setOnClickListener(onClickListener_serviceIfoGroup);
    }

    /**
     * Listener fields are created by field initializers during construction, so they are already
     * non-null when the setup methods in onViewCreated attach them.
     */
    View.OnClickListener onClickListener_serviceIfoGroup = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.setting_version_btn: {
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    // Only the menuID extra distinguishes the detail screens opened from this
                    // fragment; this row sends 0.
                    intent.putExtra("menuID", 0);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.use_term:{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerAddress.GOOD_TEL_TERMS_USING_SITE));
                    // NEW_TASK together with MULTIPLE_TASK makes the viewer open in its own task
                    // instead of on top of this app's back stack; the launch goes through the
                    // context rather than the fragment.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    getContext().startActivity(intent);
                } break;

                case R.id.privacy_police:{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerAddress.GOOD_TEL_TERMS_PRIVACY_SITE2));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    getContext().startActivity(intent);
                } break;

            }
        }
    };

    private void setPersnalInfoGroup(View mView) {
        mView.findViewById(R.id.setting_account_btn).setOnClickListener(onClickListener_persnalInfoGroup);
        // The password row is hidden when the feature check fails, but its listener is still
        // attached below, which only has an effect while the row is visible.
        if (!FunctionMenu.isSupportPasswordUpdate(getContext())) {
            mView.findViewById(R.id.setting_change_pw_btn).setVisibility(View.GONE);
        }
        mView.findViewById(R.id.setting_change_pw_btn).setOnClickListener(onClickListener_persnalInfoGroup);
    }

    /**
     * Both personal-info rows open the detail activity, with menuID 10 for the account row and 11
     * for the password row.
     */
    View.OnClickListener onClickListener_persnalInfoGroup = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.setting_account_btn: {
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 10);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.setting_change_pw_btn:{
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 11);
                    SettingsFragment3.this.startActivity(intent);
                } break;

            }
        }
    };

    private void setNormalSettingGroup(View mView) {
        // These rows are hidden here and get no listener in this method, so only the SMS-number
        // and member-type rows in this group respond to this group's listener.
        mView.findViewById(R.id.setting_call_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.setting_rbt_btn).setVisibility(View.GONE);

        Switch localPushSwitch =(Switch) mView.findViewById(R.id.setting_localpush_switch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged; swapping these two calls would start or stop the push service
        // every time the view is created.
        localPushSwitch.setChecked(SharedPreferenceManager.getLocalPushPreference(getContext()));
        localPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before the service call, so the saved value matches
                // the switch even if starting or stopping the service fails.
                SharedPreferenceManager.setLocalPushPreference(getContext(), isChecked);

                if (isChecked) PushService.startPushService(getContext(), TAG);
                else PushService.stopPushService(getContext(), TAG);
            }
        });

        mView.findViewById(R.id.setting_noti_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.setting_dnd_btn).setVisibility(View.GONE);

        boolean isSupportSms = MainMenu2.isSupportSms(getContext());
        boolean isSupportParseSms = MainMenu2.isSupportParseSms(getContext());
        currentChangedSmsNumber = (TextView) mView.findViewById(R.id.currentChangedSmsNumber);

        String changedSmsSendNumber = SharedPreferenceManager.getSmsChangedSendNumber(getContext());
        // A saved value of "Default" in any letter case, or an empty value, means no override is
        // set, so the label falls back to the user's own SMS number from preferences.
        if (changedSmsSendNumber.equalsIgnoreCase("Default") ||changedSmsSendNumber.isEmpty()) {
            changedSmsSendNumber = SharedPreferenceManager.getMySmsDN(getContext());
        }
        currentChangedSmsNumber.setText(changedSmsSendNumber);

        // The row shows if either kind of SMS support is present; e.g. SMS supported but parse-SMS
        // not still shows it.
        if (!isSupportSms && !isSupportParseSms) {
            mView.findViewById(R.id.setting_change_sms_number_btn).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.setting_change_sms_number_btn).setVisibility(View.VISIBLE);
        }
        // This check runs after the support check and only ever hides, so a normal-login user
        // never sees the row even when SMS is supported.
        if (CommUtil.isNormalLoginUser(getContext())) {
            mView.findViewById(R.id.setting_change_sms_number_btn).setVisibility(View.GONE);
        }

        mView.findViewById(R.id.setting_change_sms_number_btn).setOnClickListener(onClickListener_normalSettingGroup);


        String member_type = myInfo.member_type;
        // equalsIgnoreCase on the enum's type string returns false for a null member_type, so a
        // null type hides the row below.
        final boolean bCrm = CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType().equalsIgnoreCase(member_type);
        final boolean bCti = CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType().equalsIgnoreCase(member_type);
        // The member-type row is visible when the user's type matches either of the two enum
        // types, and hidden otherwise.
        if (!bCrm && !bCti) {
            mView.findViewById(R.id.setting_crm_btn).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.setting_crm_btn).setVisibility(View.VISIBLE);
        }
        mView.findViewById(R.id.setting_crm_btn).setOnClickListener(onClickListener_normalSettingGroup);


        mView.findViewById(R.id.setting_bizmsg_btn).setVisibility(View.GONE);
    }


    /**
     * First step of the sender-number change: asks the server for the numbers this user may send
     * from, then on a success code hands them to the selection dialog.
     */
    private void getSmsCallBackList() {
        LogHelper.d(TAG, "getSmsCallBackList");
        String user_id = myInfo.user_id;
        String sms_number = SharedPreferenceManager.getMySmsDN(getContext());

        final SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("user_id", user_id);
        params.put("sms_number", sms_number);
        // The access token comes from the shared token manager at call time, so the request
        // carries whatever token that manager currently holds.
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp serverHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_SMS_CALLBACK_LIST, params);
        serverHttp.setSmsCallBackListInterface(new AsyncSettingsServerHttp.GetSmsCallBackListInterface() {
            @Override
            public void notifySmsCallBackList(String result_code, String result_message, ArrayList<String> sms_call_back) {
                // A screen left before the answer has no context for the picker or the message.
                if (!isAdded()) return;
                // Only the string "0" in any case counts as success; any other code is logged and
                // shown in a long toast that includes both the code and the server message.
                if (result_code.equalsIgnoreCase("0")) {
                    showChangeSmsNumberSelectPopup(sms_call_back);
                } else {
                    String msg = "result_code = " + result_code + " , result_message = " + result_message;
                    LogHelper.e(TAG, msg);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
        serverHttp.execute();
    }

    /**
     * Second step: offers "Default" plus the returned numbers, and sends the chosen one to
     * requestUpdateSmsCid.
     */
    private void showChangeSmsNumberSelectPopup(ArrayList<String> sms_call_back) {
        LogHelper.d(TAG, "showChangeSmsNumberSelectPopup");

        final ArrayList<String> menuList = new ArrayList<>();
        // "Default" is always index 0, ahead of the server's numbers, so dialog positions map
        // directly onto this list.
        menuList.add("Default");
        for (String sms : sms_call_back) {
            // Empty entries are dropped, e.g. a server list of "A", "", "B" becomes "Default",
            // "A", "B", and position 2 selects "B".
            if (!sms.isEmpty()) menuList.add(sms);
        }
        SingleChoiceDialog dialog = new SingleChoiceDialog(getContext(), getString(R.string.settings_sms_change_send_number), menuList, -1);
        dialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int selectedPosition) {
                String selectedMenu = menuList.get(selectedPosition);
                LogHelper.d(TAG, "showChangeSmsNumberSelectPopup notifySelectedMenu = " + selectedMenu);

                // Choosing "Default" sends the user's own SMS number instead of the literal text,
                // so the stored override afterwards is that number, not "Default".
                if ("Default".equalsIgnoreCase(selectedMenu)) {
                    selectedMenu = SharedPreferenceManager.getMySmsDN(getContext());
                }
                requestUpdateSmsCid(selectedMenu);
            }
        });
        dialog.showDlg();
    }

    /**
     * Final step: sends the chosen number to the server and, only on success, saves it and updates
     * the label.
     */
    private void requestUpdateSmsCid(final String changedNumber) {
        LogHelper.d(TAG, "requestUpdateSmsCid = " + changedNumber);

        String user_id = myInfo.user_id;
        // The answer may come after the screen is left, so it is handled with the app's context.
        final Context appContext = getContext().getApplicationContext();
        final SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("user_id", user_id);
        params.put("sms_cid_dn", changedNumber);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp serverHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_UPDATE_SMS_CID, params);
        serverHttp.setChangeSmsCidCallback(new AsyncSettingsServerHttp.ChangeSmsCidInterface() {
            @Override
            public void notifySmsCidChanged(boolean isSuccess) {
                LogHelper.d(TAG, "notifySmsCidChanged = " + isSuccess);

                // On failure neither the preference nor the label changes, so the previous sender
                // number stays in effect and on screen.
                if (isSuccess) {
                    SharedPreferenceManager.setSmsChangedSendNumber(appContext, changedNumber);
                    // The label is updated directly so the new number shows without rebuilding the
                    // view.
                    currentChangedSmsNumber.setText(changedNumber);
                    Toast.makeText(appContext, R.string.settings_push_change_mode_success, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, R.string.settings_push_change_mode_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
        serverHttp.execute();

    }

    /**
     * Handles every row of the general-settings group by id; each case that opens the detail
     * activity differs only in its menuID.
     */
    View.OnClickListener onClickListener_normalSettingGroup = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.setting_call_btn:{
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 20);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.setting_rbt_btn:{
                    SettingsFragment2.checkRBTSupport(getActivity());
                } break;

                case R.id.setting_noti_btn:{
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 22);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.setting_dnd_btn:{
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 31);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                // The dialog is not shown until the server returns the number list, so nothing
                // appears when the request fails.
                case R.id.setting_change_sms_number_btn:{
                    getSmsCallBackList();
                } break;

                case R.id.setting_crm_btn:{
                    // Runtime permission is requested only when both call-related permissions are
                    // declared in the app manifest; if either is missing, the detail screen opens
                    // directly without asking.
                    if (PermissionConst.check_uses_permission_in_manifest(getActivity(), Manifest.permission.READ_CALL_LOG)
                            && PermissionConst.check_uses_permission_in_manifest(getActivity(), Manifest.permission.PROCESS_OUTGOING_CALLS)) {
                        // On grant the same menuID 27 screen opens as in the no-request branch; on
                        // denial only an error is logged and the user stays on this screen.
                        CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                                intent.putExtra("menuID", 27);
                                SettingsFragment3.this.startActivity(intent);
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                LogHelper.e(TAG, "onPermissionDenied - READ_CALL_LOG, PROCESS_OUTGOING_CALLS");
                            }
                        }, null, Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
                    } else {
                        Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                        intent.putExtra("menuID", 27);
                        SettingsFragment3.this.startActivity(intent);
                    }

                } break;

                case R.id.setting_bizmsg_btn:{
                    startActivity(new Intent(getActivity(), BizMessageListActivity.class));
                } break;

            }
        }
    };

    /**
     * The payment_group container is set GONE before its rows are configured; the row setup below
     * still runs in full.
     */
    private void setPaymentGroup(View mView) {
        mView.findViewById(R.id.payment_group).setVisibility(View.GONE);

        mView.findViewById(R.id.setting_autopayment_btn).setOnClickListener(onClickListener_paymentGroup);
        mView.findViewById(R.id.setting_payment_btn).setOnClickListener(onClickListener_paymentGroup);

        // The coupon row's visibility follows the voucher feature check alone.
        if (FunctionMenu.isSupportVoucher(getContext())) {
            mView.findViewById(R.id.setting_coupon_charge_btn).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.setting_coupon_charge_btn).setVisibility(View.GONE);
        }
        mView.findViewById(R.id.setting_coupon_charge_btn).setOnClickListener(onClickListener_paymentGroup);

        mView.findViewById(R.id.setting_payment_history_btn).setOnClickListener(onClickListener_paymentGroup);
        mView.findViewById(R.id.setting_balance_expiryday_btn).setOnClickListener(onClickListener_paymentGroup);
    }

    /**
     * Handles the payment rows by id; apart from autopayment, each opens the detail activity with
     * its own menuID from 41 to 44.
     */
    View.OnClickListener onClickListener_paymentGroup = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.setting_autopayment_btn:{
                    // Autopayment needs the host to be MainActivity to read its autopayment flag;
                    // under any other host the click does nothing.
                    if (getActivity() instanceof MainActivity) {
                        boolean canAutoPayment = ((MainActivity)getActivity()).getCanAutoPayment();
                        if (canAutoPayment) {
                            // When autopayment is allowed, the check is handed to a static helper
                            // on SettingsFragment2 together with the user's id and SIP id from the
                            // loaded record.
                            SettingsFragment2.checkAlreadyAutoPatyment(getActivity(), myInfo.user_id, myInfo.user_sip_id);
                        } else {
                            // The dialog's confirm button has a null listener, so pressing it only
                            // closes the dialog; because it is cancelable, back or an outside tap
                            // also closes it.
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
                                .setTitle(R.string.common_confirm)
                                .setMessage(getString(R.string.settings_can_not_auto_payment))
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, null)
                                .show();
                        }
                    }
                } break;

                case R.id.setting_payment_btn:{
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 41);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.setting_coupon_charge_btn:{
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 44);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.setting_payment_history_btn: {
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 42);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.setting_balance_expiryday_btn: {
                    Intent intent = new Intent(getContext(), SettingsDetailViewActivity.class);
                    intent.putExtra("menuID", 43);
                    SettingsFragment3.this.startActivity(intent);
                } break;

            }
        }
    };

    /**
     * Wires the customer-service rows; the messenger and withdrawal rows are made visible
     * explicitly before their listeners are attached.
     */
    private void setCustomerServiceGroup(View mView) {
        mView.findViewById(R.id.setting_bug_report_btn).setOnClickListener(onClickListener_customerServiceGroup);

        mView.findViewById(R.id.setting_connect_kakao_btn).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.setting_connect_kakao_btn).setOnClickListener(onClickListener_customerServiceGroup);

        mView.findViewById(R.id.setting_logout_btn).setOnClickListener(onClickListener_customerServiceGroup);
        mView.findViewById(R.id.setting_withdrawal_btn).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.setting_withdrawal_btn).setOnClickListener(onClickListener_customerServiceGroup);

    }

    View.OnClickListener onClickListener_customerServiceGroup = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.setting_bug_report_btn:{
                    Intent intent = new Intent(getContext(), BugReportActivity.class);
                    SettingsFragment3.this.startActivity(intent);
                } break;

                case R.id.setting_connect_kakao_btn:{
                    // Open the KakaoTalk channel if the app can handle it, otherwise fall back to the browser
                    String customerServiceKakaotalkID = "kakaoplus://plusfriend/friend/@example_channel";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(customerServiceKakaotalkID));
                    // resolveActivityInfo returns null when no installed activity can handle the
                    // link, which selects the fallback without trying to launch.
                    boolean isExistKakaoTalk = (intent.resolveActivityInfo(getContext().getPackageManager(), 0) != null);

                    if (isExistKakaoTalk) {
                        // startActivity can still throw even after the link resolves, so the catch
                        // sends the user to the same fallback as the no-handler branch.
                        try {
                            startActivity(intent);
                        } catch (Exception ee) {
                            SettingsFragment2.goATalkBrowserInKakao(getActivity());
                        }
                    } else {
                        SettingsFragment2.goATalkBrowserInKakao(getActivity());
                    }
                } break;

                case R.id.setting_logout_btn:{
                    // Logout is delegated to the host activity and only happens when the host is
                    // MainActivity; under any other host the click is ignored.
                    if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).requestLogOut();
                } break;

                case R.id.setting_withdrawal_btn:{
                    // Withdrawal opens its own activity directly instead of going through the
                    // menuID detail screen.
                    Intent intent = new Intent(getActivity(), WithdrawalMembershipActivity.class);
                    startActivity(intent);
                } break;

            }
        }
    };
}
