/*
 * Collects a new password twice and keeps the next button enabled only while both trimmed entries
 * are non-empty, equal and made only of ASCII letters and digits. Text-change and focus listeners
 * on both fields all go through checkSamePassword, which resets and then recomputes the notice,
 * the next-button state and the field tint each time. When next is tapped, checkVailedPw runs
 * stricter checks before the trimmed password is passed to the hosting SignUpActivity2 and step
 * fragmentIndex+1 is shown. The arguments "signUpPage" and "stepTotalCnt" must be set, because
 * getArguments() is dereferenced directly.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;

public class InputPwFragment extends Fragment {
    private final static String TAG = "InputPwFragment";

    /**
     * Position of this step in the sign-up flow, read from arguments; next requests
     * fragmentIndex+1 and the page indicator uses it.
     */
    private int fragmentIndex = 0;
    private int totalStepCnt = 0;

    private AppCompatEditText pwInput_1;
    private AppCompatEditText pwInput_2;

    private RelativeLayout nextBtn;
    private ImageView input_delete_btn_1;
    private ImageView input_delete_btn_2;

    private ImageView show_pass_btn_1;
    private ImageView show_pass_btn_2;

    private TextView pwSameDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The watchers added below read input_delete_btn_*, pwInput_2 and pwSameDesc, which are
        // assigned further down, so they rely on no text change happening before this method
        // returns.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        totalStepCnt = getArguments().getInt("stepTotalCnt", 0);

        View view = inflater.inflate(R.layout.fragment_signup_input_pw, container, false);

        SignUpActivity2.createPageInfoView((LinearLayout) view.findViewById(R.id.page_info_layout), fragmentIndex, totalStepCnt);

        view.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);
        nextBtn = (RelativeLayout) view.findViewById(R.id.nextBtn);
        // Starts disabled; only checkSamePassword enables it, after both fields hold matching
        // alphanumeric text.
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(onClickListener);

        pwInput_1 = (AppCompatEditText) view.findViewById(R.id.pwInput_1);
        // setFilters replaces the field's whole filter array, so the 16-character cap is the only
        // input filter on this field.
        pwInput_1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        pwInput_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the edited field itself so that field is the one re-tinted. The delete
                // button is then shown only for non-blank text, so a field holding only spaces
                // shows none.
                checkSamePassword(pwInput_1);
                if ((pwInput_1.getText().toString().trim()).length() > 0) {
                    input_delete_btn_1.setVisibility(View.VISIBLE);
                } else {
                    input_delete_btn_1.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Both fields share one focus listener, so moving between them re-runs the match check on
        // the field gaining focus.
        pwInput_1.setOnFocusChangeListener(pwInputFocusChangeListener);

        show_pass_btn_1 = (ImageView) view.findViewById(R.id.show_pass_btn_1);
        show_pass_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowHidePass(show_pass_btn_1, pwInput_1);
            }
        });

        input_delete_btn_1 = (ImageView) view.findViewById(R.id.input_delete_btn_1);
        input_delete_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the text watcher, which hides this button and disables next
                // again.
                pwInput_1.setText("");
            }
        });

        pwInput_2 = (AppCompatEditText) view.findViewById(R.id.pwInput_2);
        pwInput_2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        pwInput_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkSamePassword(pwInput_2);
                if ((pwInput_2.getText().toString().trim()).length() > 0) {
                    input_delete_btn_2.setVisibility(View.VISIBLE);
                } else {
                    input_delete_btn_2.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pwInput_2.setOnFocusChangeListener(pwInputFocusChangeListener);

        show_pass_btn_2 = (ImageView) view.findViewById(R.id.show_pass_btn_2);
        show_pass_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowHidePass(show_pass_btn_2, pwInput_2);
            }
        });

        input_delete_btn_2 = (ImageView) view.findViewById(R.id.input_delete_btn_2);
        input_delete_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwInput_2.setText("");
            }
        });

        pwSameDesc = (TextView) view.findViewById(R.id.pwSameDesc);

        return view;
    }

    /**
     * On focus gain, re-runs the match check so the field shows the matched, mismatched or neutral
     * tint; on focus loss, resets that field's tint to grey whatever the match state.
     */
    View.OnFocusChangeListener pwInputFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                checkSamePassword((AppCompatEditText)v);

            } else {
                ((AppCompatEditText)v).setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.circleGrey)));
            }
        }
    };


    /**
     * One listener for both navigation buttons, dispatched by view id; clicks on any other view do
     * nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nextBtn:

                    // Acts only when hosted by SignUpActivity2; under any other activity a tap on
                    // next is ignored.
                    if (getActivity() instanceof SignUpActivity2) {
                        if(checkVailedPw()){
                            // Saves the same trimmed value that checkVailedPw just validated, then
                            // hides the input window before moving to the next step.
                            String passWord = pwInput_1.getText().toString().trim();
                            ((SignUpActivity2) getActivity()).savePassword(passWord);

                            ((SignUpActivity2) getActivity()).hideChatInputWindow();
                            ((SignUpActivity2) getActivity()).displaySignUpScreen(fragmentIndex+1);
                        }
                    }

                    break;

                case R.id.prevBtn:
                    if (getActivity() instanceof SignUpActivity2) {
                        ((SignUpActivity2) getActivity()).customOnBackPress();
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Decides by comparing the field's current transformation to the PasswordTransformationMethod
     * singleton. A masked field becomes plain and gets the visibility-off icon; any other state
     * becomes masked with the visibility icon.
     */
    private void ShowHidePass(ImageView imageView, AppCompatEditText editText) { // 비밀번호 보이기 숨기기

        if (editText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            imageView.setImageResource(R.drawable.ic_visibility_off);
            //Show Password
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            imageView.setImageResource(R.drawable.ic_visibility);
            //Hide Password
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        imageView.setColorFilter(getResources().getColor(R.color.black));

        try {
            // Puts the cursor back at the end of the text after the transformation changes; any
            // exception here is swallowed.
            editText.setSelection(editText.getText().length());
        } catch (Exception e) {
        }
    }


    /**
     * Recomputes everything from scratch: hides the notice and disables next, re-enables next only
     * for two equal non-empty trimmed values, and then lets the character check override that.
     * Example: "abc1" and "abc1" enable next, but "ab!1" in both first matches and is then
     * disabled with the alphanumeric notice.
     */
    private void checkSamePassword(AppCompatEditText pw) {
        String password1 = pwInput_1.getText().toString().trim();
        String password2 = pwInput_2.getText().toString().trim();

        pwSameDesc.setVisibility(View.GONE);
        nextBtn.setEnabled(false);
        if (password1.length() > 0 && password2.length() > 0) {
            if (TextUtils.equals(password1, password2)) {
                //다음버튼 활성화
                pw.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));
                nextBtn.setEnabled(true);
            } else {
                //비밀번호가 같지 않을경우
                pwSameDesc.setVisibility(View.VISIBLE);
                // On a mismatch the notice always appears, but the error tint goes only on a field
                // that currently has focus, so the field losing focus keeps the grey set by the
                // focus listener.
                if(pw.hasFocus()) {
                    pw.setBackgroundTintList(
                            ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.badgeColor)));
                }

            }
        } else {
            pwSameDesc.setVisibility(View.GONE);
            // While either field is empty, the field passed in shows the neutral theme tint and no
            // notice.
            pw.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));
        }

        // 영문자, 숫자가 아닌 경우 안내 문구 표시
        String regex = "^[a-zA-Z0-9]*$";
        Pattern p = Pattern.compile(regex);
        Matcher m1 = p.matcher(password1);
        Matcher m2 = p.matcher(password2);
        // The pattern accepts the empty string, so an empty field never triggers this; any other
        // character, including an inner space, does.
        if ( !m1.matches() || !m2.matches() ) {
            // This overwrites the notice text and colour, and the mismatch branch above only
            // toggles visibility, so the shown text is whatever was last set here or in the
            // layout.
            pwSameDesc.setText("패스워드는 영문, 숫자만 입력 가능합니다.");
            pwSameDesc.setTextColor(getResources().getColor(R.color.badgeColor));
            pwSameDesc.setVisibility(View.VISIBLE);
            nextBtn.setEnabled(false);
        }

    }

    /**
     * Checks run in a fixed order, and the first failure shows its dialog and returns false:
     * unequal, then empty, then shorter than 6, then missing a digit or an ASCII letter. Because
     * the values are equal by then, testing password2 alone covers both. Example: "abcdef" passes
     * the length check but has no digit, so the last check fails; "abc12" fails on length.
     */
    private boolean checkVailedPw() {
        String password1 = pwInput_1.getText().toString().trim();
        String password2 = pwInput_2.getText().toString().trim();
        boolean isNum = false;
        boolean isAlpha = false;

        if (!TextUtils.equals(password1, password2)) {
            showAlertMessage(pwInput_2, R.string.sign_up_password_different);
            return false;
        } else if (TextUtils.isEmpty(password2)) {
            showAlertMessage(pwInput_2, R.string.sign_up_password_empty);
            return false;
        } else if (password2.length() < 6) {
            showAlertMessage(pwInput_2, R.string.settings_password_length_error);
            return false;
        }


        // Characters outside 0-9, A-Z and a-z are skipped here rather than rejected; the
        // alphanumeric rule is only enforced through the next-button state.
        for (int i = 0; i < password1.length(); i++) {
            if (password1.charAt(i) >= '0' && password1.charAt(i) <= '9') {
                isNum = true;
            } else if (password1.charAt(i) >= 'A' && password1.charAt(i) <= 'Z'
                    || password1.charAt(i) >= 'a' && password1.charAt(i) <= 'z') {
                isAlpha = true;
            }
        }

        if(!isNum || !isAlpha){

            showAlertMessage(pwInput_2, R.string.settings_password_valid_error);
            return false;

        }

        return true;
    }


    /**
     * Tapping confirm moves focus back to focusView, which every caller passes as the second
     * field; closing the dialog any other way leaves focus where it was.
     */
    private void showAlertMessage(View focusView, int msgID) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(msgID)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        focusView.requestFocus();
                    }
                })
                .show();

    }


    /**
     * Accepts an inserted chunk only if every character is an ASCII letter or digit and otherwise
     * drops the whole chunk. An empty source, as in a deletion, passes through unchanged.
     */
    private InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.equals("")) {
                return source;
            }

            String regex = "^[a-zA-Z0-9]*$";
            Pattern p = Pattern.compile(regex);

            Matcher m = p.matcher(source);
            if (m.matches()) {
                return source;
            }

            return "";
        }
    };

}
