/*
 * Collects the user's phone number for one step of the sign-up flow. The user picks a country in a
 * separate activity that returns country info, and the country's phone code is kept and joined to
 * the digits typed into the number field. checkVaildContact runs after each keystroke, after a
 * country is returned and when next is tapped, so the next button stays enabled only while both
 * parts are present. Next hands the joined number to the hosting SignUpActivity2 to save and moves
 * to the following page. Prev leaves navigation to the host.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.SelectCountryPhoneNumberActivity;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeCountryInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;

public class InputCountryCodeFragment extends Fragment {
    private static final String TAG = InputCountryCodeFragment.class.getSimpleName();

    /**
     * Page position from the "signUpPage" argument; used for the page indicator and, plus one, as
     * the page to open after this one.
     */
    private int fragmentIndex = 0;
    private int totalStepCnt = 0;
    private RelativeLayout nextBtn;
    private AppCompatEditText inputContactNumber;
    private AppCompatEditText inputCountryCode;
    private ImageView input_delete_btn;
    /**
     * Stays empty until a country is returned, and while it is empty next stays disabled whatever
     * number is typed.
     */
    private String selectCountryCode = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resizes the window for the soft keyboard so the buttons are not left under it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Arguments must have been set by the host; getArguments() returning null would throw
        // here.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        totalStepCnt = getArguments().getInt("stepTotalCnt", 0);
        View rootView = inflater.inflate(R.layout.fragment_signup_country_code, container, false);
        UI_Init(rootView);
        return rootView;
    }

    private void UI_Init(View rootView){
        //페이지정보 표시
        LinearLayout pageInfoLayout = rootView.findViewById(R.id.page_info_layout);
        SignUpActivity2.createPageInfoView(pageInfoLayout, fragmentIndex, totalStepCnt);

        rootView.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);

        nextBtn = rootView.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(onClickListener);
        // Starts disabled because neither a country nor a number exists yet; checkVaildContact is
        // what turns it back on.
        nextBtn.setEnabled(false);

        TextView descText = rootView.findViewById(R.id.inut_contact_desc1);
        descText.setText(Html.fromHtml(getString(R.string.inut_contact_desc1)));

        inputCountryCode = rootView.findViewById(R.id.inputCountryCode);

        inputContactNumber = rootView.findViewById(R.id.inputContactNumber);
        inputContactNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tints the underline with the theme colour while focused and grey otherwise.
                if(hasFocus)
                    ((AppCompatEditText)v).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));
                else
                    ((AppCompatEditText)v).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.circleGrey)));
            }
        });
        inputContactNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the trimmed text, so whitespace alone keeps the clear button hidden;
                // input_delete_btn is only assigned further down in UI_Init, which is fine because
                // this runs on later edits.
                if(TextUtils.isEmpty(inputContactNumber.getText().toString().trim()))
                    input_delete_btn.setVisibility(View.GONE);
                else
                    input_delete_btn.setVisibility(View.VISIBLE);
                // Keeps the next button in step with every edit.
                checkVaildContact();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rootView.findViewById(R.id.selectCountryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SignUpActivity2)getActivity()).hideChatInputWindow();
                // The picker's answer comes back through launcher, not through onActivityResult.
                Intent selectCountryIntent = new Intent(getActivity(), SelectCountryPhoneNumberActivity.class);
                launcher.launch(selectCountryIntent);
            }
        });

        //텍스트지우기
        input_delete_btn = rootView.findViewById(R.id.input_delete_btn);
        input_delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires onTextChanged, which hides this button and disables next again.
                inputContactNumber.setText("");
            }
        });


    }

    /**
     * Returns the country code joined directly to the cleaned number, with no separator, or null
     * if either part is empty, and sets the next button to match. For example, code "82" and a
     * cleaned input of "1012345678" give "821012345678"; an empty code gives null and a disabled
     * button.
     */
    private String checkVaildContact(){
        String contactNum = null;
        String inputUserContact = CommUtil.removeExtraStringInPhoneNumber(inputContactNumber.getText().toString().trim());
        if( !TextUtils.isEmpty(selectCountryCode) &&
            !TextUtils.isEmpty(inputUserContact)){
            nextBtn.setEnabled(true);
            contactNum = selectCountryCode + inputUserContact;
        }else{
            nextBtn.setEnabled(false);
        }
        return contactNum;
    }

    /**
     * Registered in a field initializer so that registration happens while the fragment is
     * constructed, before it is created, as the result API requires.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // A cancelled pick or a missing data intent leaves the earlier country and code as
            // they were.
            if(result.getResultCode() == Activity.RESULT_OK){
                Intent intent = result.getData();
                if(intent != null){
                    OverSeaBridgeCountryInfo selectCountry = intent.getParcelableExtra("selectCountry");
                    // The code is kept for joining, while the field shows only the country name.
                    selectCountryCode = selectCountry.phonecode;
                    inputCountryCode.setText(selectCountry.country_name);
                    // A number may already be typed, so the button state is rechecked with the new
                    // code.
                    checkVaildContact();
                }
            }
        }
    });

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.prevBtn:
                    // Casts only when hosted by SignUpActivity2; any other host makes prev do
                    // nothing.
                    if(getActivity() instanceof SignUpActivity2)
                        ((SignUpActivity2)getActivity()).customOnBackPress();
                    break;
                case R.id.nextBtn:
                    String resultContact = checkVaildContact();
                    // A null result means a country or a number is missing, so the user is told
                    // instead of moving on.
                    if(TextUtils.isEmpty(resultContact)){
                        showAlertMessage(R.string.sign_up_contact_empty);
                    }else{
                        // Saves first, then hides the input window, then opens page fragmentIndex
                        // + 1, so the next page starts from a saved number.
                        if(getActivity() instanceof SignUpActivity2){
                            //검증 완료후 저장
                            ((SignUpActivity2)getActivity()).saveUserPhone(resultContact);
                            ((SignUpActivity2)getActivity()).hideChatInputWindow();
                            (((SignUpActivity2)getActivity())).displaySignUpScreen(fragmentIndex + 1);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Shows a cancelable notice with a single confirm button whose handler does nothing beyond
     * closing the dialog.
     */
    private void showAlertMessage(int stringId){
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(stringId)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
