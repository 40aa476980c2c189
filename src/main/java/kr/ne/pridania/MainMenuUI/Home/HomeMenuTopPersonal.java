/*
 * Shows a personal user's header card: the service product name, the cash balance and expiry date,
 * the user id or name, the 070 number, the avatar and caller ID, plus four service indicators.
 * onCreateView loads the stored user record and binds the views. It wires the settings button,
 * asks MainActivity for balance info, then runs every update method once. Every value except the
 * profile lookup is read from the host MainActivity, and nothing changes under any other host. The
 * update methods are public and return early until their views are bound.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.db.DBManager;

public class HomeMenuTopPersonal extends Fragment {
    /**
     * Stored user record from DBManager; updateUserInfo reads its user_id and user_sip_id without
     * a null check.
     */
    private UserInfo userInfo;

    private TextView bss_service_name;
    private TextView balance;
    private TextView expiry_date;
    private TextView user_id_name;
    private TextView user_070_number;
    private TextView cidNumber;

    private ImageView app_log_atalk;
    private CircleImageView avatarImage_atalk;
    private RelativeLayout call_forward_indicator;
    private RelativeLayout vms_indicator;
    private RelativeLayout dnd_indicator;
    private RelativeLayout call_record_indicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_top_personal, container, false);

        // Must be loaded before updateUserInfo runs below.
        userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        bss_service_name = view.findViewById(R.id.bss_service_name);
        balance = view.findViewById(R.id.balance);
        expiry_date = view.findViewById(R.id.expiry_date);
        user_id_name = view.findViewById(R.id.user_id_name);
        user_070_number = view.findViewById(R.id.user_070_number);
        cidNumber = view.findViewById(R.id.cidNumber);
        app_log_atalk = view.findViewById(R.id.app_log_atalk);

        avatarImage_atalk = view.findViewById(R.id.avatarImage_atalk);
        call_forward_indicator = view.findViewById(R.id.call_forward_indicator);
        dnd_indicator = view.findViewById(R.id.dnd_indicator);
        vms_indicator = view.findViewById(R.id.vms_indicator);
        call_record_indicator = view.findViewById(R.id.call_record_indicator);

        view.findViewById(R.id.option_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).changeMainMenu(R.string.action_mainmenu_option);
                }
            }
        });

        // The balance request is issued before updateAtalkBssInfo. The update then shows whatever
        // expiry, balance and product values MainActivity holds at that moment.
        requestAtalkBssInfo();
        updateAtalkBssInfo();
        updateUserInfo();
        updateCallForwardService();
        updateDNDService();
        updateVMSForwardService();
        updateCallRecordService();

        return view;
    }

    /**
     * Each indicator method maps one MainActivity flag to VISIBLE or GONE. It returns early while
     * its view is still null, before onCreateView has bound it.
     */
    public void updateDNDService() {
        if (dnd_indicator == null) return;
        if(getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).isDNDModeActive()) {
                dnd_indicator.setVisibility(View.VISIBLE);
            } else {
                dnd_indicator.setVisibility(View.GONE);
            }
        }
    }
    public void updateCallForwardService() {
        if (call_forward_indicator == null) return;
        if(getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).getCallForeard()) {
                call_forward_indicator.setVisibility(View.VISIBLE);
            } else {
                call_forward_indicator.setVisibility(View.GONE);
            }
        }
    }

    public void updateVMSForwardService() {
        if (vms_indicator == null) return;
        if(getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).getForceVMSForeward()) {
                vms_indicator.setVisibility(View.VISIBLE);
            } else {
                vms_indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The call-record badge follows MainActivity.isSetVMSSetting().
     */
    public void updateCallRecordService() {
        if (call_record_indicator == null) return;
        if(getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).isSetVMSSetting()) {
                call_record_indicator.setVisibility(View.VISIBLE);
            } else {
                call_record_indicator.setVisibility(View.GONE);
            }
        }
    }

    public void updateUserInfo() {

        // user_id_name works as the marker that views are bound; before onCreateView it is null
        // and the method does nothing.
        if (user_id_name == null) return;

        OrgUserInfo user = ManageAllContactInfo.getInstance(getContext()).getOrgUserInfoById(userInfo.user_id);

        /*  회원 ID 또는 회원의 이름  */
        user_id_name.setText(userInfo.user_id);
        // The user_id is shown first. It is replaced only by a non-empty username that differs
        // from it, so a missing org entry leaves the id on screen.
        if (user != null && user.username != null && !TextUtils.isEmpty(user.username) && !TextUtils.equals(user.username, userInfo.user_id)) {
            user_id_name.setText(user.username);
        }

        /*  회원의 070 전화번호  */
        user_070_number.setText(CommUtil.changePhoneNumberFormat(userInfo.user_sip_id));
        // Only a non-empty avatar_url swaps the atalk logo for the Glide-loaded thumbnail;
        // otherwise both views keep their current visibility.
        if (user != null && !TextUtils.isEmpty(user.avatar_url)) {
            String thumb_url = ChatUtils.convertThumbFullPath(user.avatar_url);
            Glide.with(getContext()).load(thumb_url).into(avatarImage_atalk);
            app_log_atalk.setVisibility(View.GONE);
            avatarImage_atalk.setVisibility(View.VISIBLE);
        }

        /*  회원의 발신번호  */
        if(getActivity() instanceof MainActivity) {
            String cid = ((MainActivity)getActivity()).getCidNumber();
            if (TextUtils.isEmpty(cid)) {
                // INVISIBLE rather than GONE keeps the caller-ID slot's space in the layout when
                // there is no number. A present number is shown in parentheses.
                cidNumber.setVisibility(View.INVISIBLE);
            } else {
                String cid_format = String.format("(%s)", CommUtil.changePhoneNumberFormat(cid));
                cidNumber.setText(cid_format);
                cidNumber.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateAtalkBssInfo() {
        // bss_service_name is null until onCreateView binds it, so early calls do nothing.
        if (bss_service_name == null) return;

        // 잔액 만료 일정 상태
        if(getActivity() instanceof MainActivity) {
            // The expiry date string is expected as yyyy-MM-dd, since the parse below appends a
            // time of day and uses that pattern.
            String expire_date = ((MainActivity)getActivity()).getExpiryDate();
            String remain_balance = ((MainActivity)getActivity()).getBalance();
            String service_name = ((MainActivity)getActivity()).getBssProductName();

            /* Bridge 사용자인 경우 */
            if (SharedPreferenceManager.getBridgeUser(getContext())) {
                // For a bridge user (per SharedPreferenceManager), the product name from
                // MainActivity is replaced by a fixed string resource.
                service_name = getString(R.string.login_bridge_service);
            }

            bss_service_name.setText(service_name);

            try {
                // A numeric balance gets Korean digit grouping, so "1234567" becomes "1,234,567"
                // before it is put into the balance_won template.
                NumberFormat formatter = NumberFormat.getInstance(Locale.KOREA);
                remain_balance = formatter.format(Long.parseLong(remain_balance));
                balance.setText(String.format(getString(R.string.balance_won), remain_balance));
            } catch (Exception ex) {
                // A balance that does not parse as a long, such as an empty or decimal string,
                // goes into the same template unformatted.
                balance.setText(String.format(getString(R.string.balance_won), remain_balance));
            }
            // An empty expiry leaves the expiry view untouched; otherwise the raw date text is
            // shown before the colour check.
            if (!expire_date.isEmpty()) {
                expiry_date.setText(expire_date);
                Calendar now = Calendar.getInstance();
                try {
                    // The expiry day counts as lasting until 23:59:59, so the warning window is
                    // measured from the end of that day.
                    expire_date += " 23:59:59";
                    Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(expire_date);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Seven days are subtracted from the expiry moment. If the current time is
                    // past that point, the date turns yellow, so an expiry five days away is
                    // highlighted and one ten days away is not.
                    cal.add(Calendar.DATE, -7 );

                    if (now.after(cal)){
                        expiry_date.setTextColor(getResources().getColor(R.color.circle_ffdd50));
                    }
                } catch (Exception e) {
                    // A parse failure only logs the stack trace; the date text stays shown in its
                    // existing colour.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Atalk 보유 캐쉬 잔액 및 사용 기간에 대한 정보를 요청한다.
     */
    private void requestAtalkBssInfo() {
        // Asks the host MainActivity to fetch this user's balance and usage-period info; under any
        // other host no request is made.
        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).getMyAtalkBalanceInfo();
        }
    }
}
