/*
 * Shows a business user's header card: the org group name, display name, grade, 070 virtual
 * number, extension, avatar and caller ID, plus four service indicators. onCreateView loads the
 * stored user record, binds every view, wires the settings button and runs each update method
 * once. The update methods are public and can be re-run later. Profile fields come from the org
 * contact lookup keyed by the stored user_id. Caller ID and the indicator states are read from the
 * host MainActivity, and nothing changes when the fragment sits in any other activity.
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

import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.db.DBManager;

public class HomeMenuTopBiz extends Fragment {
    /**
     * Stored user record, read from DBManager in onCreateView; updateUserInfo needs it for the
     * user_id lookup and the SIP id.
     */
    private UserInfo userInfo;

    private TextView company_org_name;
    private TextView user_name;
    private TextView user_grade;
    private TextView user_070_number; 	/* BSS 070 가상번호  */
    private TextView ext_number;    	/* 내선번호 */
    private TextView cidNumber;

    private ImageView app_log;
    private CircleImageView avatarImage;
    /**
     * Status badges that are only switched between VISIBLE and GONE, each by its own update
     * method, from flags held by MainActivity.
     */
    private RelativeLayout call_forward_indicator;
    private RelativeLayout vms_indicator;
    private RelativeLayout dnd_indicator;
    private RelativeLayout call_record_indicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_top_biz, container, false);


        // Loaded before any update call, because updateUserInfo dereferences userInfo without a
        // null check.
        userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        company_org_name = view.findViewById(R.id.company_org_name);
        user_name = view.findViewById(R.id.user_name);

        user_grade = view.findViewById(R.id.user_grade);
        user_070_number = view.findViewById(R.id.user_070_number);
        ext_number = view.findViewById(R.id.ext_number);
        cidNumber = view.findViewById(R.id.cidNumber);
        app_log = view.findViewById(R.id.app_log);

        avatarImage = view.findViewById(R.id.avatarImage);
        call_forward_indicator = view.findViewById(R.id.call_forward_indicator);
        dnd_indicator = view.findViewById(R.id.dnd_indicator);
        vms_indicator = view.findViewById(R.id.vms_indicator);
        call_record_indicator = view.findViewById(R.id.call_record_indicator);

        // Tapping settings asks MainActivity to switch its main menu to the option screen; under
        // any other host the tap does nothing.
        view.findViewById(R.id.option_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).changeMainMenu(R.string.action_mainmenu_option);
                }
            }
        });

        // Runs after every findViewById above, so the null guards at the top of each update method
        // pass on this first call.
        updateUserInfo();
        updateCallForwardService();
        updateDNDService();
        updateVMSForwardService();
        updateCallRecordService();

        return view;
    }

    /**
     * Each indicator method returns early while its view is still null, which is the case before
     * onCreateView has run. It then maps one boolean from MainActivity to VISIBLE or GONE.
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
     * The call-record badge follows MainActivity.isSetVMSSetting(), not a separate recording flag.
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
        // company_org_name stands in for all bound views: if it is null, onCreateView has not run
        // yet and nothing is touched.
        if (company_org_name == null) return;

        // May return null when the user is not in the org contact list; each block below then
        // falls back to the stored userInfo values or hides its view.
        OrgUserInfo user = ManageAllContactInfo.getInstance(getContext()).getOrgUserInfoById(userInfo.user_id);

        /*  사용자의 조직도 정보  */
        String grp_name = "";
        if (user != null && user.groups != null && !TextUtils.isEmpty(user.groups)) {
            // Only the last group name from the user's groups string is shown; if it comes back
            // empty, the label is hidden.
            grp_name = CommUtil.getLastOrgGroupName(user.groups);
        }
        if (TextUtils.isEmpty(grp_name)) {
            company_org_name.setVisibility(View.GONE);
        } else {
            company_org_name.setText(grp_name);
            company_org_name.setVisibility(View.VISIBLE);
        }

        /*  사용자의  이름  */
        String name = userInfo.user_id;
        // The display name falls back to the raw user_id when the org entry or its username is
        // missing.
        if (user != null && user.username != null && !TextUtils.isEmpty(user.username)) {
            name = user.username;
        }
        user_name.setText(name);

        /*  사용자의  계급, 직책 그룹 */
        String grade = "";
        if (user != null && user.grade != null && !TextUtils.isEmpty(user.grade)) {
            grade = user.grade;
        }
        // Unlike the group and extension labels, the grade view stays visible and is just set to
        // empty text when there is no grade.
        user_grade.setText(grade);

        /*  사용자의  070 가상번호  */
        user_070_number.setText(CommUtil.changePhoneNumberFormat(userInfo.user_sip_id));

        /*  사용자의  아바타  */
        if (user != null && !TextUtils.isEmpty(user.avatar_url)) {
            // Only a non-empty avatar_url swaps the app logo for the avatar. Glide loads the
            // thumbnail path that ChatUtils derives from it. With no URL, both views keep their
            // current visibility.
            String thumb_url = ChatUtils.convertThumbFullPath(user.avatar_url);
            Glide.with(getContext()).load(thumb_url).into(avatarImage);
            app_log.setVisibility(View.GONE);
            avatarImage.setVisibility(View.VISIBLE);
        }

        /*  사용자의  내선번호 */
        String phone_number = "";
        if (user != null && user.ext != null && !TextUtils.isEmpty(user.ext)) {
            phone_number = user.ext;
        }
        // The extension is formatted like a phone number and hidden entirely (GONE) when the org
        // entry has none.
        if (TextUtils.isEmpty(phone_number)) {
            ext_number.setVisibility(View.GONE);
        } else {
            ext_number.setText(CommUtil.changePhoneNumberFormat(phone_number));
            ext_number.setVisibility(View.VISIBLE);
        }

        /*  사용자의  발신번호 */
        if(getActivity() instanceof MainActivity) {
            String cid = ((MainActivity)getActivity()).getCidNumber();
            // An empty caller ID collapses the view with GONE. Otherwise it is formatted and
            // wrapped in parentheses, so a number N is shown as "(N)" in CommUtil's phone format.
            if (TextUtils.isEmpty(cid)) {
                cidNumber.setVisibility(View.GONE);
            } else {
                String cid_format = String.format("(%s)", CommUtil.changePhoneNumberFormat(cid));
                cidNumber.setText(cid_format);
                cidNumber.setVisibility(View.VISIBLE);
            }
        }
    }
}
