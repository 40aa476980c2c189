/*
 * Runs the terms-agreement step of sign-up: two consent checkboxes and an "agree to all" box
 * decide whether the next button is enabled. Pressing next either opens a mobile certification web
 * view in a child container or moves straight to the next sign-up page, depending on the
 * activity's sign-up mode. The same container also shows the full terms pages. The certification
 * page reports back through notifyCertificationResult, which stores the user's details in
 * SignUpActivity. It then posts to a Handler that advances the page or shows an error and hides
 * the container.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.CertificationWebViewFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.TermsWebViewFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

public class TermsFragment extends Fragment {
    private static final String TAG = TermsFragment.class.getSimpleName();
    /**
     * Compared case-insensitively against the code the certification page reports; any other code
     * is treated as failure.
     */
    private static final String SUCCESS_CODE = "0000";

    private View mView;
    /**
     * Position of this page in the sign-up flow, read from the "signUpPage" argument; the page
     * after it is fragmentIndex + 1.
     */
    private int fragmentIndex = 0;

    private LinearLayout moreViewUsingTermBtnWrap;
    private TextView moreViewUsingTermBtn;

    private LinearLayout moreViewPersonalInfoTermBtnWrap;
    private TextView moreViewPersonalInfoTermBtn;

    private CheckBox termAgreeCheck;
    private CheckBox informationAgreeCheck;

    private CheckBox allAgreeCheck;

    private RelativeLayout nextBtn;

    private FrameLayout certifiContainer;

    /**
     * Holds the last reported certification code; reset in onCreateView and read by showErrorMsg.
     */
    private String certificationCode = "";

    /**
     * Attached to both individual boxes so the all-agree box and the next button always follow
     * them. Calling setChecked on allAgreeCheck does not trigger its OnClickListener, so this
     * cannot loop back into the click handler.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListene = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(termAgreeCheck.isChecked()&&informationAgreeCheck.isChecked() ) {
                allAgreeCheck.setChecked(true);
                nextBtn.setEnabled(true);
            }
            else {
                allAgreeCheck.setChecked(false);
                nextBtn.setEnabled(false);
            }
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's id, because one listener serves the previous, next,
            // all-agree and both terms-link views.
            int resId = view.getId();
            if (resId == R.id.prevBtn) {
                if(getActivity()  instanceof  SignUpActivity) {
                    ((SignUpActivity) getActivity()).customOnBackPress();
                }
            }
            else if (resId == R.id.nextBtn) {
                if(getActivity()  instanceof  SignUpActivity) {
                    int signUpMode = ((SignUpActivity)getActivity()).getSignUpMode();
                    // Mode 0 requires mobile certification before continuing, and mode 1 skips it.
                    // Any other mode leaves the button doing nothing.
                    if (signUpMode == 0) {
                        displayCertificationWebViewFragment();
                    }
                    else if (signUpMode == 1) {
                        ((SignUpActivity)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                    }
                }
            }
            else if (resId == R.id.allAgreeCheck) {
                // By the time onClick runs, the box has already toggled. setAgreeCheck fires
                // checkedChangeListene once per box that changes. Example, checking "all" from
                // both unchecked: the terms box turns on first, so the listener briefly sets all
                // off; the info box then turns on and sets all back on. The end state is all on
                // and next enabled.
                if(allAgreeCheck.isChecked()) {
                    setAgreeCheck(true);
                    nextBtn.setEnabled(true);
                }
                else {
                    setAgreeCheck(false);
                    nextBtn.setEnabled(false);
                }

            }
            else if (resId == R.id.moreViewUsingTermBtnWrap) { displayTermsWebViewFragment(0); }
            else if (resId == R.id.moreViewPersonalInfoTermBtnWrap) { displayTermsWebViewFragment(1); }
        }
    };

    /**
     * Built with no Looper argument, so it uses the looper of the thread that creates the
     * fragment. Certification results arrive from a JavaScript-bridge callback and are posted here
     * as 100 (success) or 101 (failure), so the view work runs on that looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                if(getActivity()  instanceof  SignUpActivity) {
                    ((SignUpActivity)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                }
                // The next sign-up page is requested before the certification container is hidden.
                hideCertificationWebViewFragment();
            }
            else if (msg.what == 101) {
                hideCertificationWebViewFragment();
                showErrorMsg();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_signup_terms_of_use, container, false);

        // getArguments() must not be null here; a missing "signUpPage" key gives page 0.
        fragmentIndex = getArguments().getInt("signUpPage", 0);

        certificationCode = "";

        moreViewUsingTermBtnWrap = mView.findViewById(R.id.moreViewUsingTermBtnWrap);
        moreViewUsingTermBtn = mView.findViewById(R.id.moreViewUsingTermBtn);
        moreViewUsingTermBtnWrap.setOnClickListener(onClickListener);
        moreViewPersonalInfoTermBtnWrap = mView.findViewById(R.id.moreViewPersonalInfoTermBtnWrap);
        moreViewPersonalInfoTermBtn = mView.findViewById(R.id.moreViewPersonalInfoTermBtn);
        moreViewPersonalInfoTermBtnWrap.setOnClickListener(onClickListener);

        termAgreeCheck = (CheckBox)mView.findViewById(R.id.termAgreeCheck);
        informationAgreeCheck = (CheckBox)mView.findViewById(R.id.informationAgreeCheck);

        allAgreeCheck = (CheckBox)mView.findViewById(R.id.allAgreeCheck);

        termAgreeCheck.setOnCheckedChangeListener(checkedChangeListene);
        informationAgreeCheck.setOnCheckedChangeListener(checkedChangeListene);

        allAgreeCheck.setOnClickListener(onClickListener);

        RelativeLayout prevBtn = (RelativeLayout)mView.findViewById(R.id.prevBtn);
        nextBtn = (RelativeLayout)mView.findViewById(R.id.nextBtn);
        prevBtn.setOnClickListener(onClickListener);
        nextBtn.setOnClickListener(onClickListener);
        // Starts disabled; only checkedChangeListene or the all-agree click enables it, once both
        // consents are checked.
        nextBtn.setEnabled(false);

        // Shared host for both the certification web view and the terms web view; only one child
        // sits here at a time because each display call uses replace.
        certifiContainer = (FrameLayout)mView.findViewById(R.id.certifiContainer);

        return mView;
    }

    private void setAgreeCheck(boolean check){
        termAgreeCheck.setChecked(check);
        informationAgreeCheck.setChecked(check);
    }

    /**
     * Always requests mobile certification; the child reads CERTIFI_TYPE from its arguments.
     */
    private void displayCertificationWebViewFragment() {
        Fragment nextFragment = new CertificationWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CertificationWebViewFragment.CERTIFI_TYPE, CertificationWebViewFragment.CERTIFI_MOBILE);
        nextFragment.setArguments(bundle);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.certifiContainer, nextFragment);
        transaction.commit();

        // Needed because hideCertificationWebViewFragment sets the container to GONE.
        certifiContainer.setVisibility(View.VISIBLE);
    }

    // 0 = 이용약관
    // 1 = 개인정보방침
    private void displayTermsWebViewFragment(int which) {
        // Only 0 and 1 put a "whichTerms" URL in the bundle; any other value passes an empty
        // bundle to the web view.
        Fragment nextFragment = new TermsWebViewFragment();
        Bundle bundle = new Bundle();
        if (which == 0) {
            bundle.putString("whichTerms", ServerAddress.GOOD_TEL_TERMS_USING_SITE);
        }
        else if (which == 1) {
            bundle.putString("whichTerms", ServerAddress.GOOD_TEL_TERMS_PRIVACY_SITE);
        }
        nextFragment.setArguments(bundle);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.certifiContainer, nextFragment);
        transaction.commit();

        certifiContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the container is visible and its current child is a certification or terms
     * web view. In that case, it puts a remove of that child on the transaction and sets the
     * container to GONE; otherwise nothing changes.
     */
    public void hideCertificationWebViewFragment() {
        LogHelper.d(TAG, "hideCertificationWebViewFragment");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment yourFragmentToRemove = getChildFragmentManager().findFragmentById(R.id.certifiContainer);
        if(yourFragmentToRemove != null && CertificationWebViewFragment.class.isInstance( yourFragmentToRemove ) && certifiContainer.getVisibility() == View.VISIBLE){

            transaction.remove(yourFragmentToRemove);
            certifiContainer.setVisibility(View.GONE);
        }
        else if (yourFragmentToRemove != null && TermsWebViewFragment.class.isInstance( yourFragmentToRemove ) && certifiContainer.getVisibility() == View.VISIBLE){

            transaction.remove(yourFragmentToRemove);
            certifiContainer.setVisibility(View.GONE);
        }
    }

    /**
     * code must be non-null, since equalsIgnoreCase is called on it. On success the name, phone,
     * birthday and auth type 1 are saved into SignUpActivity before message 100 is sent. Any other
     * code sends 101.
     */
    public void notifyCertificationResult(String code, String name, String phone, String birthday) {
        LogHelper.d(TAG, "notifyCertificationResult " + code + " , " + name + " , " + phone + ", birthday = " + birthday);
        certificationCode = code;

        if (code.equalsIgnoreCase(SUCCESS_CODE)) {
            if(getActivity()  instanceof  SignUpActivity) {
                ((SignUpActivity)getActivity()).saveUserName(name);
                ((SignUpActivity)getActivity()).saveUserPhone(phone);
                ((SignUpActivity)getActivity()).saveUserBirthday(birthday);
                ((SignUpActivity)getActivity()).saveAuthType(1);
            }
            handler.sendEmptyMessage(100);
        }
        else {
            handler.sendEmptyMessage(101);
        }
    }

    private void showErrorMsg(){
        // Re-checks the stored code, so the dialog appears only when the last reported code is not
        // the success code; its button just closes it.
        if (!certificationCode.equalsIgnoreCase(SUCCESS_CODE)) {
            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.sign_up_personal_certification_error)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }
}
