/*
 * Shows the header of the home screen: the user's organisation group, name, grade, VoIP and mobile
 * numbers and avatar, plus four status indicators. onCreateView loads the stored UserInfo from
 * DBManager, binds every view, and then runs each update method once. The public update methods
 * can be called again to refresh. Each returns early while its view is unbound, and the indicators
 * read their flags from the host only when it is a MainActivity. The settings button asks
 * MainActivity to switch to the option menu.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.db.DBManager;

public class HomeMenuTop extends Fragment {

    /**
     * Each indicator's visibility follows one MainActivity flag, set by its own update method.
     */
    private RelativeLayout call_forward_indicator;
    private RelativeLayout dnd_indicator;
    private RelativeLayout vms_indicator;
    private RelativeLayout call_record_indicator;
    private TextView company_org_name;
    private TextView user_name;
    private TextView user_grade;
    private TextView company_number;
    private TextView voip_number;
    private CircleImageView avatarImage;
    private ImageView app_log;
    private LinearLayout mobile_number_layout;
    private TextView mobileNumber;
    /**
     * Loaded in onCreateView; updateUserInfo reads userInfo.user_id, so it depends on this load
     * having run first.
     */
    private UserInfo userInfo;

    public HomeMenuTop() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_top, container, false);
        // Loaded before the update calls below, which read it through updateUserInfo.
        userInfo = DBManager.getInstance(getContext()).selectUserInfo();

        company_org_name = (TextView) view.findViewById(R.id.company_org_name);
        user_name = (TextView) view.findViewById(R.id.user_name);
        user_grade = (TextView) view.findViewById(R.id.user_grade);
        company_number = (TextView) view.findViewById(R.id.company_number);
        voip_number = (TextView) view.findViewById(R.id.ext_number);
        mobile_number_layout = (LinearLayout) view.findViewById(R.id.mobile_number_layout);
        mobileNumber = (TextView) view.findViewById(R.id.mobileNumber);

        app_log = (ImageView) view.findViewById(R.id.app_log);
        avatarImage = (CircleImageView) view.findViewById(R.id.avatarImage);

        call_forward_indicator = (RelativeLayout) view.findViewById(R.id.call_forward_indicator);
        dnd_indicator = (RelativeLayout) view.findViewById(R.id.dnd_indicator);
        vms_indicator = (RelativeLayout) view.findViewById(R.id.vms_indicator);
        call_record_indicator = (RelativeLayout) view.findViewById(R.id.call_record_indicator);

        view.findViewById(R.id.option_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a MainActivity host can switch menus; under any other activity the button
                // does nothing.
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).changeMainMenu(R.string.action_mainmenu_option);
                }
            }
        });

        // Called after all views are found, so none of the early-return null checks in these
        // methods trigger here.
        updateUserInfo();
        updateCallForwardService();
        updateDNDService();
        updateVMSForwardService();
        updateCallRecordService();

        return view;
    }

    public void updateDNDService() {
        // Guards calls made before onCreateView has bound the views.
        if(dnd_indicator == null) return;

        // If the host is not a MainActivity, the indicator keeps whatever visibility it already
        // has.
        if(getActivity() instanceof MainActivity) {
            if(((MainActivity) getActivity()).isDNDModeActive()) {
                dnd_indicator.setVisibility(View.VISIBLE);
            }else {
                dnd_indicator.setVisibility(View.GONE);
            }
        }
    }

    public void updateCallForwardService() {
        if(call_forward_indicator == null) return;

        if(getActivity() instanceof MainActivity) {
            // Shown while MainActivity.getCallForeard() returns true, and hidden otherwise.
            if(((MainActivity) getActivity()).getCallForeard()) {
                call_forward_indicator.setVisibility(View.VISIBLE);
            }else {
                call_forward_indicator.setVisibility(View.GONE);
            }
        }
    }

    public void updateVMSForwardService() {
        if(vms_indicator == null) return;

        if(getActivity() instanceof MainActivity) {
            // Shown while MainActivity.getForceVMSForeward() returns true, and hidden otherwise.
            if(((MainActivity) getActivity()).getForceVMSForeward()) {
                vms_indicator.setVisibility(View.VISIBLE);
            }else {
                vms_indicator.setVisibility(View.GONE);
            }
        }
    }

    public void updateCallRecordService() {
        if(call_record_indicator == null) return;

        if(getActivity() instanceof MainActivity) {
            // Visibility follows MainActivity.isSetVMSSetting().
            if(((MainActivity) getActivity()).isSetVMSSetting()) {
                call_record_indicator.setVisibility(View.VISIBLE);
            }else {
                call_record_indicator.setVisibility(View.GONE);
            }
        }
    }

    public void updateUserInfo() {
        // All header views are bound together in onCreateView, so this single check stands in for
        // all of them.
        if(company_org_name == null) return;

        String username = null;
        String grade = null;
        String phone = null;
        String voip = "";

        // Looks up the user's organisation entry by user_id. It may be null, and then every field
        // below falls back to its default or is hidden.
        OrgUserInfo uinfo = ManageAllContactInfo.getInstance(getContext()).getOrgUserInfoById(userInfo.user_id);
        String org_name = "";
        if (uinfo != null) {
            // Only the last group name, as CommUtil returns it, is shown; no groups means the
            // label is hidden.
            if (uinfo.groups != null && !TextUtils.isEmpty(uinfo.groups)) {
                org_name = CommUtil.getLastOrgGroupName(uinfo.groups);
            }
        }

        if(TextUtils.isEmpty(org_name)) {
            company_org_name.setVisibility(View.GONE);
        }else {
            company_org_name.setText(org_name);
            company_org_name.setVisibility(View.VISIBLE);
        }

        // The user id is the fallback display name; a non-empty organisation username replaces it.
        username = userInfo.user_id;

        if(uinfo != null) {
            if(uinfo.username != null && !TextUtils.isEmpty(uinfo.username))
                username = uinfo.username;
        }

        user_name.setText(username);

        // The grade falls back to an empty string, so the label shows blank text rather than
        // keeping an earlier value.
        if(uinfo != null) {
            if(uinfo.grade != null && !TextUtils.isEmpty(uinfo.grade)) {
                grade = uinfo.grade;
            }else {
                grade = "";
            }
        }else {
            grade = "";
        }

        user_grade.setText(grade);

        if(TextUtils.isEmpty(phone)) {
            company_number.setVisibility(View.GONE);
        }else {
            company_number.setVisibility(View.VISIBLE);
            company_number.setText(CommUtil.changePhoneNumberFormat(phone));
        }

        // The avatar replaces the app logo only when a URL exists. With no URL, the visibility of
        // both views is left as it was.
        if (uinfo != null) {
            if (uinfo.avatar_url != null && !TextUtils.isEmpty(uinfo.avatar_url)) {
                String thumb_path = ChatUtils.convertThumbFullPath(uinfo.avatar_url);
                // Glide loads the image in the background and sets it into avatarImage when ready.
                Glide.with(getContext()).load(thumb_path).into(avatarImage);
                app_log.setVisibility(View.GONE);
                avatarImage.setVisibility(View.VISIBLE);
            }
        }

        if (uinfo != null) {
            if (uinfo.voip != null && !TextUtils.isEmpty(uinfo.voip)) {
                voip = uinfo.voip;
            }
        }

        // The VoIP number is shown formatted when present; otherwise its view is hidden.
        if (TextUtils.isEmpty(voip)) {
            voip_number.setVisibility(View.GONE);
        } else {
            voip_number.setText(CommUtil.changePhoneNumberFormat(voip));
            voip_number.setVisibility(View.VISIBLE);
        }

        // The mobile row is hidden both when there is no organisation entry and when the mobile
        // value is empty.
        if (uinfo != null) {
            String mobile = uinfo.mobile;

            if (mobile != null && !TextUtils.isEmpty(mobile)) {
                mobileNumber.setText(CommUtil.changePhoneNumberFormat(mobile));
                mobile_number_layout.setVisibility(View.VISIBLE);
            } else {
                mobile_number_layout.setVisibility(View.GONE);
            }
        } else {
            mobile_number_layout.setVisibility(View.GONE);
        }
    }
}
