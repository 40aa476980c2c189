/*
 * Runs the sign-up step where the user types an ID and must get it confirmed as free by the server
 * before moving on. onCreateView wires the input, the clear button, the duplicate-check button and
 * the prev/next buttons. Every text change clears the checked state and disables next, so a server
 * result only counts for the exact text that was checked. checkDupID validates locally (not blank,
 * at least 4 characters, ASCII letters and digits only) and then posts the ID through
 * AsyncSettingsServerHttp. Its callback enables next only on success, and only if the field still
 * holds the same ID. Next hands the ID to SignUpActivity2 and asks it to show the following step.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.aar.LogHelper;

public class InputIdFragment extends Fragment {

    private static final String TAG = "InputIdFragment";

    /**
     * Position of this step and the total step count, read from the "signUpPage" and
     * "stepTotalCnt" arguments with 0 as the default; fragmentIndex + 1 is the step that next
     * requests.
     */
    private int fragmentIndex = 0;
    private int totalStepCnt = 0;

    /**
     * Set to true only by a successful server reply for the text still in the field, and set back
     * to false on every edit and on every view creation.
     */
    private boolean checkDupID = false; // 아이디 중복확인 버튼을 누른 여부

    private AppCompatEditText idInput;
    private RelativeLayout nextBtn;
    private TextView checkDupIDBtn;
    private ImageView input_delete_btn;

    private TextView dupIdDesc;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // getArguments() must not be null, so the fragment has to be created with a Bundle;
        // otherwise this line throws NullPointerException.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        totalStepCnt = getArguments().getInt("stepTotalCnt", 0);

        View view = inflater.inflate(R.layout.fragment_signup_input_id, container, false);

        SignUpActivity2.createPageInfoView((LinearLayout) view.findViewById(R.id.page_info_layout), fragmentIndex, totalStepCnt);

        // Reset here because fields outlive the view, so a rebuilt view has to run the check
        // again.
        checkDupID = false;

        View prevBtn = view.findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(onClickListener);

        nextBtn = view.findViewById(R.id.nextBtn);
        // Next starts disabled, and only a successful duplicate check enables it.
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(onClickListener);

        idInput = view.findViewById(R.id.idInput);
        // setFilters replaces any filters from the layout; this 20-character cap and the
        // 4-character minimum in checkDupID keep accepted IDs at 4 to 20 characters.
        idInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                LogHelper.e(TAG, "onTextChanged : " + s.toString() + "start=" + start + ",before=" + before + ",count=" + count);

                // Reads the field and trims it, so a field holding only spaces counts as empty and
                // hides the clear button.
                final String id = idInput.getText().toString().trim();
                if(TextUtils.isEmpty(id)) {
                    input_delete_btn.setVisibility(View.GONE);
                } else {
                    input_delete_btn.setVisibility(View.VISIBLE);
                }

                // Any edit undoes an earlier check. For example, if "abcd" was confirmed and the
                // user adds "e", next stays disabled until "abcde" is checked.
                checkDupID = false;
                checkDupIDBtn.setEnabled(true);
                dupIdDesc.setVisibility(View.GONE);
                nextBtn.setEnabled(false);

                // The pattern also matches the empty string, so an empty field shows no warning;
                // "ab_c" fails and shows the red letters-and-digits-only message.
                Pattern ps = Pattern.compile("^[a-zA-Z0-9]*$");
                Matcher pm = ps.matcher(id);

                if (pm.matches()) {
                    dupIdDesc.setVisibility(View.GONE);
                } else {
                    dupIdDesc.setText("아이디는 영문, 숫자만 입력 가능합니다.");
                    dupIdDesc.setTextColor(getResources().getColor(R.color.badgeColor));
                    dupIdDesc.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Theme tint while focused and grey otherwise; this replaces the tint set by the
        // duplicate-check result as soon as focus changes.
        idInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    idInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));
                } else {
                    idInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.circleGrey)));
                }
            }
        });

        input_delete_btn = view.findViewById(R.id.input_delete_btn);
        input_delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idInput.setText("");
            }
        });

        checkDupIDBtn = view.findViewById(R.id.checkDupIDBtn);
        checkDupIDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDupID();
            }
        });

        dupIdDesc = view.findViewById(R.id.dupIdDesc);
        dupIdDesc.setVisibility(View.GONE);

        return view;
    }

    /**
     * Following the InputFilter contract, returning null keeps the inserted text and returning ""
     * drops it. The whole inserted chunk is tested, so pasting "ab!c" drops all four characters,
     * not just "!".
     */
    private InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // 입력되는 문자열에 ^(특수기호), 공백은 정규식을 이용해 제거한다.
            if (source.equals("")) {
                return "";
            }

            Pattern ps = Pattern.compile("^[a-zA-Z0-9]*$");
            Matcher pm = ps.matcher(source);

            if (pm.matches()) {
                return null;
            }

            return "";
        }
    };

    /* 아이디 중복확인 */
    private void checkDupID() {
        String input = idInput.getText().toString().trim();

        // Checks run in this order: empty, length, characters. Each one shows a dialog and stops.
        // For example, "ab" stops at the length check, and "abc!" passes length and stops at the
        // pattern.
        if(input.isEmpty()) {
            showAlertMessage(idInput, R.string.sign_up_id_empty);
            return;
        }

        if(input.length() < 4){
            showAlertMessage(idInput, R.string.sign_up_id_under_4);
            return;
        }

        Pattern ps = Pattern.compile("^[a-zA-Z0-9]*$");
        Matcher pm = ps.matcher(input);
        boolean isNormal = pm.matches();
        if(isNormal == false) {

            showAlertMessage(idInput, "아이디는 영문 또는 숫자만 입력 가능합니다.");

            return;
        }

        LogHelper.d(TAG,"checkDupID = " + input);

        // The request body carries a single key, user_id, holding the trimmed ID.
        SimpleArrayMap<String, String> postData = new SimpleArrayMap<>();

        postData.put("user_id", input);

        AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_SIGNUP_DUP_ID, postData);
        request.setRequestCheckSignupDupId(new AsyncSettingsServerHttp.CheckSignUpDupIdInterface() {
            @Override
            public void notifyCheckDupId(boolean isSuccess) {

                // Failures inside the callback are only logged; for example, getResources() throws
                // IllegalStateException once the fragment is no longer attached.
                try {

                    // Drops a stale reply: if the field changed after the request was sent, the
                    // result is ignored, so a reply for "abcd" cannot enable next for "abcde".
                    if (!input.equals(idInput.getText().toString().trim())) {
                        return;
                    }

                    // A true reply is shown as an available ID. The check button is disabled so
                    // the same text is not checked again until it is edited.
                    if (isSuccess) {
                        checkDupIDBtn.setEnabled(false);
                        checkDupID = true;
                        dupIdDesc.setText(R.string.signup_available_id);
                        dupIdDesc.setTextColor(getResources().getColor(R.color.theme_color));

                        idInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));

                        nextBtn.setEnabled(true);
                    } else {
                        // A false reply is shown as an already-taken ID with a warning tint. Next
                        // stays disabled and the check button stays enabled for another try.
                        dupIdDesc.setText(R.string.signup_already_taken_id);
                        dupIdDesc.setTextColor(getResources().getColor(R.color.badgeColor));
                        idInput.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.badgeColor)));
                        nextBtn.setEnabled(false);
                    }
                    dupIdDesc.setVisibility(View.VISIBLE);
                }catch(Exception e) {
                    LogHelper.d(TAG, "Error notifyCheckDupId " + e.getMessage());
                }
            }
        });
        request.execute();
    }

    /**
     * Shows a cancelable dialog. Only pressing confirm returns focus to v; dismissing it another
     * way leaves focus where it was.
     */
    private void showAlertMessage(View v, int msgResId) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme).setTitle(R.string.common_confirm)
                .setMessage(msgResId)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        v.requestFocus();
                    }
                }).show();

    }

    /**
     * Same dialog as the resource-id overload, but with a literal message string.
     */
    private void showAlertMessage(View v, String msg) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme).setTitle(R.string.common_confirm)
                .setMessage(msg)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        v.requestFocus();
                    }
                }).show();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int viewId = view.getId();

            if (viewId == R.id.prevBtn) {

                // Both branches act only when the host is a SignUpActivity2; any other host makes
                // these clicks do nothing.
                if (getActivity() instanceof SignUpActivity2) {
                    ((SignUpActivity2) getActivity()).customOnBackPress();
                }

            } else if (viewId == R.id.nextBtn) {

                if (getActivity() instanceof SignUpActivity2) {

                    // Stores the trimmed ID in the activity, hides the input through the activity,
                    // then asks for step fragmentIndex + 1; at step 2, for example, this shows
                    // step 3.
                    final String id = idInput.getText().toString().trim();

                    if (TextUtils.isEmpty(id)) {
                        Toast.makeText(getActivity(), R.string.sign_up_id_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ((SignUpActivity2) getActivity()).saveUserId(id);
                    ((SignUpActivity2) getActivity()).hideChatInputWindow();
                    ((SignUpActivity2) getActivity()).displaySignUpScreen(fragmentIndex + 1);
                }
            }
        }
    };
}
