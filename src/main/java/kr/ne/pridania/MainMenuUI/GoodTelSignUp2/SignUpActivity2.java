/*
 * Runs the sign-up flow: the user picks automatic or manual authentication, accepts both terms,
 * then walks a list of step fragments shown one at a time in a container. Each mode builds its own
 * ordered list of SignUpMenuStruct entries. displaySignUpScreen instantiates the entry at a given
 * index, hands it its page index and last index, and pushes it on the back stack. The steps read
 * and write the user's answers through the save and get methods, which all go to one CustomerInfo
 * created when Next is pressed. Only the mode is kept in instance state; the static
 * createPageInfoView draws a step indicator into a given layout.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.CustomerInfo;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpMenuStruct;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputCountryCodeFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputEmailFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputIdFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputNameFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputPromotionFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.InputPwFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.PassportGuideFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.PrivatcyCertificationFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.SignupCompleteFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.TakePhoto1Fragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment.TakePhoto2Fragment;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

public class SignUpActivity2 extends BaseAppCompatActivity {
    private static final String TAG = SignUpActivity2.class.getSimpleName();
    /**
     * Bundle key for mCurrentSignUpMode, so a recreated activity rebuilds the same step list.
     */
    private static final String STATE_SIGN_UP_MODE = "signUpMode";

    // fragment에 전달하는 argument key
    public static final String SIGN_UP_PAGE = "signUpPage";
    /**
     * Holds the last valid index, not the count: 6 for the seven automatic steps, 9 for the ten
     * manual ones.
     */
    public static final String SIGN_UP_STEP_TOTAL_CNT = "stepTotalCnt";

    // 0: 자동 인증, 1: 수동 인증
    private int mCurrentSignUpMode = 0;

    private FrameLayout container;

    private ConstraintLayout auto_auth_btn;
    private ImageView auto_auth_check;
    private TextView auto_txt;
    private ConstraintLayout manual_auth_btn;
    private ImageView manual_auth_check;
    private TextView manual_txt;



    private ImageView exit_home_btn;

    private ImageView term_all;
    private ImageView term_using;
    private ImageView term_privacy;

    private RelativeLayout prevBtn;
    private RelativeLayout nextBtn;

    /**
     * Ordered steps of the current mode; displaySignUpScreen indexes it directly, so each rebuild
     * by a create method changes what every index means.
     */
    private ArrayList<SignUpMenuStruct> mSignUpFragmentList = new ArrayList<>();

    /**
     * Null until Next is pressed or the activity is restored from state; the save and get methods
     * below dereference it without a check.
     */
    private CustomerInfo mCustomerInfo = null;


    View.OnClickListener selectAuth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.auto_auth_btn:
                    createAutoAuthSigupFragmentList();
                    break;
                case R.id.manual_auth_btn:
                    createManualAuthFragmentList();
                    break;
            }

            // Runs after the list rebuild because the create methods set mCurrentSignUpMode, which
            // this call reads.
            updateAuthSelectLayout();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes system Back through customOnBackPress, so steps are popped one at a time rather
        // than the screen closing at once.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        setContentView(R.layout.activity_sign_up2);

        container = findViewById(R.id.container);

        auto_auth_btn = findViewById(R.id.auto_auth_btn);
        auto_auth_check = findViewById(R.id.auto_auth_check);
        auto_txt = findViewById(R.id.auto_txt);
        manual_auth_btn = findViewById(R.id.manual_auth_btn);
        manual_auth_check = findViewById(R.id.manual_auth_check);
        manual_txt = findViewById(R.id.manual_txt);
        auto_auth_btn.setOnClickListener(selectAuth);
        manual_auth_btn.setOnClickListener(selectAuth);

        term_all = findViewById(R.id.term_all);
        View term_all_layout = findViewById(R.id.term_all_layout);
        term_all_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "all" box drives both single boxes, and Next is enabled exactly when "all"
                // ends up selected.
                term_all.setSelected(!term_all.isSelected());
                if (term_all.isSelected()) {
                    term_using.setSelected(true);
                    term_privacy.setSelected(true);

                    // 다음버튼 활성화
                    nextBtn.setEnabled(true);
                } else {
                    term_using.setSelected(false);
                    term_privacy.setSelected(false);

                    // 다음버튼 비활성화
                    nextBtn.setEnabled(false);
                }
            }
        });

        // term_using and term_privacy are assigned after the listener above is registered; that
        // listener only runs on a click, by which time both are set.
        term_using = findViewById(R.id.term_using);
        term_using.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                term_using.setSelected(!term_using.isSelected());
                boolean is_term_using_selected = term_using.isSelected();
                boolean is_term_privacy_selected = term_privacy.isSelected();
                // Both boxes checked turns on "all" and Next; clearing either one clears "all" and
                // disables Next, so Next is never enabled with a term unchecked.
                if (is_term_using_selected && is_term_privacy_selected) {
                    term_all.setSelected(true);

                    // 다음버튼 활성화
                    nextBtn.setEnabled(true);
                } else {
                    term_all.setSelected(false);

                    // 다음버튼 비활성화
                    nextBtn.setEnabled(false);
                }
            }
        });

        TextView term_using_view = findViewById(R.id.term_using_view);
        term_using_view.setPaintFlags(term_using_view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        term_using_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in an external viewer in a new task rather than inside this
                // activity.
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(ServerAddress.GOOD_TEL_TERMS_USING_SITE));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            }
        });

        term_privacy = findViewById(R.id.term_privacy);
        term_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                term_privacy.setSelected(!term_privacy.isSelected());
                boolean is_term_using_selected = term_using.isSelected();
                boolean is_term_privacy_selected = term_privacy.isSelected();
                if (is_term_using_selected && is_term_privacy_selected) {
                    term_all.setSelected(true);

                    // 다음버튼 활성화
                    nextBtn.setEnabled(true);
                } else {
                    term_all.setSelected(false);

                    // 다음버튼 비활성화
                    nextBtn.setEnabled(false);
                }
            }
        });

        TextView term_privacy_view = findViewById(R.id.term_privacy_view);
        term_privacy_view.setPaintFlags(term_privacy_view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        term_privacy_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(ServerAddress.GOOD_TEL_TERMS_PRIVACY_SITE));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            }
        });

        prevBtn = findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextBtn = findViewById(R.id.nextBtn);
        // Starts disabled until both terms are accepted.
        nextBtn.setEnabled(false);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh CustomerInfo on each press, so answers from an earlier pass through the
                // steps are dropped.
                mCustomerInfo = new CustomerInfo();
                displaySignUpScreen(0);

                container.setVisibility(View.VISIBLE);
            }
        });


        exit_home_btn = findViewById(R.id.exit_home_btn);
        exit_home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 회원 가입 취소 alert
                final AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity2.this, R.style.AlertDialogeTheme);
                builder.setTitle(R.string.common_confirm)
                        .setMessage(R.string.signup_cancel)
                        .setIcon(R.drawable.ic_alram_yellow_36)
                        .setCancelable(true)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, null)
                        .show();
            }
        });

        // mCurrentSignUpMode is still 0 here, so the automatic option is drawn as selected.
        updateAuthSelectLayout();

        createAutoAuthSigupFragmentList();

        // On recreation only the mode is read back; the answers start over in a new CustomerInfo,
        // and both mode buttons are disabled.
        if (savedInstanceState != null) {
            LogHelper.d(TAG, "onCreate savedInstanceState");

            mCustomerInfo = new CustomerInfo();
            // A missing value defaults to 0, which keeps the automatic list built just above.
            if (savedInstanceState.getInt(STATE_SIGN_UP_MODE, 0) == 1) {
                createManualAuthFragmentList();
                updateAuthSelectLayout();
            }

            setEnableSignUpBtn(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes only the mode; nothing in CustomerInfo is saved.
        outState.putInt(STATE_SIGN_UP_MODE, mCurrentSignUpMode);
    }



    public void hideExitHomeBtn() {
        exit_home_btn.setVisibility(View.GONE);
    }

    /**
     * Shows step displayIndex of the current list. Example: in manual mode, index 7 creates
     * TakePhoto1Fragment with page 7 and total 9.
     */
    public void displaySignUpScreen(int displayIndex) {
        // Indexes at or past the end are logged and ignored, so asking for the step after the last
        // one does nothing.
        if (displayIndex >= mSignUpFragmentList.size()) {
            LogHelper.d(TAG, "nextSignUpScreen bad index = " + displayIndex);
            return;
        }

        SignUpMenuStruct curMenu = mSignUpFragmentList.get(displayIndex);
        if (curMenu == null) {
            LogHelper.d(TAG, "nextSignUpScreen curMenu is null " + displayIndex);
            return;
        }

        // Once a step is shown, the mode buttons stop reacting, which keeps the list from being
        // rebuilt while the steps are running.
        setEnableSignUpBtn(false);

        try {
            // Creates the fragment through its class's public no-argument constructor; a failure
            // here or in the transaction is only logged and the current screen stays.
            Fragment f = curMenu.fragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt(SIGN_UP_PAGE, displayIndex);
            bundle.putInt(SIGN_UP_STEP_TOTAL_CNT, mSignUpFragmentList.size() - 1);
            f.setArguments(bundle);


            String fragment_name = f.getClass().getName();
            LogHelper.d(TAG, "displaySignUpScreen show fragment = " + fragment_name);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, f);
            // Each step goes on the back stack under its class name, so Back returns to the
            // previous step and, from the first step, to the terms screen.
            transaction.addToBackStack(fragment_name);
            transaction.commit();

            // Runs the commit at once, so the new fragment is attached before this method returns.
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            LogHelper.e(TAG, "Error displaySignUpScreen " + e.getMessage());
        }
    }

    /**
     * Highlights the option that matches mCurrentSignUpMode and greys the other; it does not
     * change the mode itself.
     */
    private void updateAuthSelectLayout() {
        if (mCurrentSignUpMode == 0) {
            auto_auth_btn.setBackgroundResource(R.drawable.s_rect_white_bg_with_outline_theme);
            auto_auth_check.setSelected(true);
            auto_txt.setTextColor(getResources().getColor(R.color.black));

            manual_auth_btn.setBackgroundResource(R.drawable.s_rect_white_bg_with_outline_r4);
            manual_auth_check.setSelected(false);
            manual_txt.setTextColor(getResources().getColor(R.color.circleGrey));
        } else {
            auto_auth_btn.setBackgroundResource(R.drawable.s_rect_white_bg_with_outline_r4);
            auto_auth_check.setSelected(false);
            auto_txt.setTextColor(getResources().getColor(R.color.circleGrey));

            manual_auth_btn.setBackgroundResource(R.drawable.s_rect_white_bg_with_outline_theme);
            manual_auth_check.setSelected(true);
            manual_txt.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Automatic mode: seven steps, with PrivatcyCertificationFragment second and no country code
     * or photo steps.
     */
    private void createAutoAuthSigupFragmentList() {
        LogHelper.d(TAG, "createAutoAuthSigupFragmentList");

        mCurrentSignUpMode = 0;

        // Cleared first, so the list never mixes steps from both modes.
        mSignUpFragmentList.clear();
        mSignUpFragmentList.add(new SignUpMenuStruct(0, InputPromotionFragment.class));
        mSignUpFragmentList.add(new SignUpMenuStruct(1, PrivatcyCertificationFragment.class));

        // 이름입력
        mSignUpFragmentList.add(new SignUpMenuStruct(2, InputNameFragment.class));

        // id 입력
        mSignUpFragmentList.add(new SignUpMenuStruct(3, InputIdFragment.class));

        // 비밀번호 입력
        mSignUpFragmentList.add(new SignUpMenuStruct(4, InputPwFragment.class));

        // 이메일 입력
        mSignUpFragmentList.add(new SignUpMenuStruct(5, InputEmailFragment.class));

        // 회원가입 완료
        mSignUpFragmentList.add(new SignUpMenuStruct(6, SignupCompleteFragment.class));
    }

    /**
     * Manual mode: ten steps, with country code, passport guide and two photo steps in place of
     * PrivatcyCertificationFragment.
     */
    private void createManualAuthFragmentList() {
        LogHelper.d(TAG, "createManualAuthFragmentList");

        mCurrentSignUpMode = 1;

        mSignUpFragmentList.clear();

        mSignUpFragmentList.add(new SignUpMenuStruct(0, InputPromotionFragment.class));

        // 이름입력
        mSignUpFragmentList.add(new SignUpMenuStruct(1, InputNameFragment.class));

        // id 입력
        mSignUpFragmentList.add(new SignUpMenuStruct(2, InputIdFragment.class));

        // 비밀번호 입력
        mSignUpFragmentList.add(new SignUpMenuStruct(3, InputPwFragment.class));

        // 이메일 입력
        mSignUpFragmentList.add(new SignUpMenuStruct(4, InputEmailFragment.class));

        // 국가 코드 선택
        mSignUpFragmentList.add(new SignUpMenuStruct(5, InputCountryCodeFragment.class));

        // 여권촬영 가이드
        mSignUpFragmentList.add(new SignUpMenuStruct(6, PassportGuideFragment.class));

        // 여권사진촬영
        mSignUpFragmentList.add(new SignUpMenuStruct(7, TakePhoto1Fragment.class));

        // 본인사진촬영
        mSignUpFragmentList.add(new SignUpMenuStruct(8, TakePhoto2Fragment.class));

        // 회원가입 완료
        mSignUpFragmentList.add(new SignUpMenuStruct(9, SignupCompleteFragment.class));
    }

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            customOnBackPress();
        }
    };

    /**
     * Hides the keyboard, then removes the top step; with no steps on the back stack the activity
     * closes.
     */
    public void customOnBackPress() {
        LogHelper.d(TAG, "customOnBackPress");
        hideChatInputWindow();

        // Example: after Next and one further step the count is 2, so Back returns to the first
        // step; a second Back pops to 0, and a third finishes.
        int bsCount = getSupportFragmentManager().getBackStackEntryCount();
        if (bsCount == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Toggles only the two mode buttons, not Next or the terms boxes.
     */
    private void setEnableSignUpBtn(boolean flag) {
        auto_auth_btn.setEnabled(flag);
        manual_auth_btn.setEnabled(flag);
    }

    /**
     * Needs a focused view for its window token; with nothing focused the keyboard is left as it
     * is.
     */
    public void hideChatInputWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // activity가 종료될때 external cache dir 삭제
        CommUtil.deleteExternalCacheDir(this);
    }

    /**
     * Rebuilds the step indicator: one numbered circle per page, joined by dot separators, with
     * pages up to and including cur_page drawn as done.
     */
    public static void createPageInfoView(LinearLayout page_info_bg, int cur_page, int total_page) {
        // Cleared first, so repeated calls replace the indicator rather than add to it.
        page_info_bg.removeAllViews();

        for(int i = 0;i < total_page; i++) {
            // Pages after cur_page use the not-done layout. Example: cur_page 1 and total_page 3
            // give circles 1 and 2 done and circle 3 not done.
            if (i > cur_page) {
                View view = View.inflate(page_info_bg.getContext(), R.layout.signup_undid_page_circle_info, null);
                TextView pageTxt = view.findViewById(R.id.pageTxt);
                pageTxt.setText(String.valueOf(i + 1));
                page_info_bg.addView(view);
            } else {
                View view = View.inflate(page_info_bg.getContext(), R.layout.signup_did_page_circle_info, null);
                TextView pageTxt = view.findViewById(R.id.pageTxt);
                pageTxt.setText(String.valueOf(i + 1));
                page_info_bg.addView(view);
            }

            // A separator follows every circle except the last, so total_page circles get
            // total_page - 1 separators.
            if (i < total_page - 1) {

                ImageView cut_dot_bg = new ImageView(page_info_bg.getContext());
                cut_dot_bg.setBackgroundResource(R.drawable.ic_three_dots);

                // Separators before the current page take the theme color; in the example above,
                // the one after circle 1 is themed and the one after circle 2 is grey.
                if (i < cur_page) {
                    cut_dot_bg.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(page_info_bg.getContext(), R.color.theme_color)));
                } else {

                    cut_dot_bg.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(page_info_bg.getContext(), R.color.circleGrey)));
                }

                // A 10 dp square, converted to pixels for the screen density.
                int width = (int)CommUtil.convertDpToPixel(10, page_info_bg.getContext());
                int height = width;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                cut_dot_bg.setLayoutParams(layoutParams);
                page_info_bg.addView(cut_dot_bg);
            }
        }
    }

    /***************************************************************
     * 회원이 처리한 정보
     ***************************************************************/
    // 회원의 정보
    public CustomerInfo getmCustomerInfo() {
        // Null before Next is pressed or the activity is restored.
        return mCustomerInfo;
    }

    // 회원가입 모드
    public int getCurrentSignUpMode() {
        // 0 for automatic and 1 for manual, as last set by a list builder.
        return mCurrentSignUpMode;
    }

    // 프로모션 코드
    public void savePromotionCode(String str) {
        LogHelper.d(TAG, "savePromotionCode = " + str);
        // The promotion code is stored as recommendCode; like every setter here, it needs
        // mCustomerInfo to exist.
        mCustomerInfo.recommendCode = str;
    }
    public String getPromotionCode() {
        return mCustomerInfo.recommendCode;
    }

    // 이름
    public void saveUserName(String str) {
        mCustomerInfo.name = str;
    }
    public String getUserName() {
        return mCustomerInfo.name;
    }

    // 전화번호
    public void saveUserPhone(String str) {
        mCustomerInfo.phone = str;
    }
    public String getUserPhone() {
        return mCustomerInfo.phone;
    }

    // 생년월일
    public void saveUserBirthday(String str) {
        mCustomerInfo.birthday = str;
    }
    public String getUserBirthday() {
        return mCustomerInfo.birthday;
    }

    // auth type
    public void saveAuthType(int type) {
        mCustomerInfo.authType = type;
    }
    public int getAuthType() {
        return mCustomerInfo.authType;
    }

    // id
    public void saveUserId(String str) {
        mCustomerInfo.id = str;
    }
    public String getUserId_2() {
        return mCustomerInfo.id;
    }

    // 패스워드
    public void savePassword(String str) {
        mCustomerInfo.password = str;
    }
    public String getPassword() {
        return mCustomerInfo.password;
    }

    // 이메일
    public void saveEamil(String str) {
        mCustomerInfo.email = str;
    }

    // 여권사진
    public void savePhoto1(String str) {
        mCustomerInfo.path_id_photo = str;
    }
    public String getPhoto1() {
        return mCustomerInfo.path_id_photo;
    }

    // 본인사진
    public void savePhoto2(String str) {
        // Keeps at most one self photo: the list is emptied before the new path is added.
        mCustomerInfo.path_self_photo_list.clear();
        mCustomerInfo.path_self_photo_list.add(str);
    }
    public String getPhoto2() {
        // Returns null when no self photo has been saved.
        if (mCustomerInfo.path_self_photo_list.isEmpty()) return null;
        return mCustomerInfo.path_self_photo_list.get(0);
    }
}
