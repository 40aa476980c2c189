/*
 * Lets the user change the account password: the three input fields are checked on the device, and
 * only then is the new password sent to the server. onCreate loads the stored password from the
 * local database. changePassword runs the checks in a fixed order and stops at the first failure
 * with a dialog that returns focus to a field. changeServerPassword sends the request, and its
 * callback either calls changePasswordSuccess or shows a failure message. On success the local
 * record and mCurrentPassword are updated, and confirming the dialog clears the fields, logs in to
 * Parse with the new password when that is supported, and closes the activity if the change was
 * required.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class ChangePasswordFragment extends Fragment {
    private static final String TAG = ChangePasswordFragment.class.getSimpleName();

    /**
     * Read from the "need_pswd_update" argument; when true, confirming the success dialog finishes
     * the host activity.
     */
    private boolean mustChangePW = false;

    private CustomEditText currentPasswordEdit;
    private CustomEditText newPasswordEdit1;
    private CustomEditText newPasswordEdit2;
    private RelativeLayout changePasswordBtn;

    /**
     * Password from the local user record; compared with the typed current password, sent as
     * old_password, and replaced after a successful change.
     */
    private String mCurrentPassword;
    /**
     * Set only after every local check passes; read by changeServerPassword and
     * changePasswordSuccess.
     */
    private String mNewPassword;

    /**
     * Example: "abc12" has length 5 and is rejected, while "abc123" passes this check.
     */
    public static final int MIN_PASSWORD_LEN = 6;

    /**
     * An empty bundle is attached so getArguments in onCreateView has a bundle to read; without
     * the key, need_pswd_update falls back to false.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // Read once when the fragment is created; after that, only changePasswordSuccess changes
        // it.
        mCurrentPassword = DBManager.getInstance(this.getContext()).selectUserInfo().user_pswd;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_change_password, container, false);

        TextView mFocusedTxt = rootView.findViewById(R.id.focusedTxt);
        mFocusedTxt.requestFocus();

        currentPasswordEdit = (CustomEditText) rootView.findViewById(R.id.currentPasswordEdit);
        newPasswordEdit1 = (CustomEditText) rootView.findViewById(R.id.newPasswordEdit1);
        newPasswordEdit2 = (CustomEditText) rootView.findViewById(R.id.newPasswordEdit2);

        changePasswordBtn = (RelativeLayout) rootView.findViewById(R.id.changePasswordBtn);
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        Bundle bundle = getArguments();
        // Bundles built by newInstance lack this key, so this stays false unless the caller adds
        // it to the arguments.
        mustChangePW = bundle.getBoolean("need_pswd_update", false);
        LogHelper.d(TAG, "mustChangePW = " + mustChangePW);

        // Must run after the edit fields are looked up above, since setEvent sets filters on them.
        setEvent();

        return rootView;
    }

    private void setEvent() {
        // The alphanumeric filter and a 16-character cap apply to both new-password fields, which,
        // with MIN_PASSWORD_LEN, allows 6 to 16 characters; the current-password field gets no
        // filter.
        newPasswordEdit1.setFilters(new InputFilter[] {
                filterPasswordAlphaNum,
                new InputFilter.LengthFilter(16)});
        newPasswordEdit2.setFilters(new InputFilter[] {
                filterPasswordAlphaNum,
                new InputFilter.LengthFilter(16)});
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only when the host is a SettingsDetailViewActivity; any other host
        // keeps its own title.
        if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
            ((SettingsDetailViewActivity)getActivity()).setTitleSettings(getString(R.string.settings_change_password));
        }
    }

    /**
     * Checks run in order: all fields filled, new entries equal, length, letter and digit, new
     * differs from typed current, typed current equals stored. The first failure shows a dialog
     * and returns, so the server is contacted only when all checks pass.
     */
    private void changePassword() {
        if (currentPasswordEdit.getText().toString().isEmpty()) {
            showAlertMessage(currentPasswordEdit, getString(R.string.settings_enter_current_password));
            return;
        }
        if (newPasswordEdit1.getText().toString().isEmpty()) {
            showAlertMessage(newPasswordEdit1, getString(R.string.settings_enter_new_password));
            return;
        }
        if (newPasswordEdit2.getText().toString().isEmpty()) {
            showAlertMessage(newPasswordEdit1, getString(R.string.settings_enter_again_new_password));
            return;
        }

        String changePassword1 = newPasswordEdit1.getText().toString();
        String changePassword2 = newPasswordEdit2.getText().toString();

        // compareTo is exact and case-sensitive, so "Abc123" and "abc123" count as different.
        if (changePassword1.compareTo(changePassword2) != 0) {
            showAlertMessage(newPasswordEdit2, getString(R.string.settings_new_password_fail));
            return;
        }

        if (changePassword1.length() < MIN_PASSWORD_LEN) {
            showAlertMessage(newPasswordEdit2, getString(R.string.settings_password_length_error));
            return;
        }

        // The new password must contain at least one digit and one letter
        boolean isDigitSaved = false;
        boolean isAlphaSaved = false;
        // Example: "abc123" sets both flags and passes, while "abcdef" never sets isDigitSaved and
        // is rejected; any other character sets neither flag.
        for (int i = 0; i < changePassword1.length(); i++) {
            if (changePassword1.charAt(i) >= '0' && changePassword1.charAt(i) <= '9' ) {
                isDigitSaved = true;
            }
            else if ((changePassword1.charAt(i) >= 'A' &&
                    changePassword1.charAt(i) <= 'Z') ||
                    (changePassword1.charAt(i) >= 'a' &&
                            changePassword1.charAt(i) <= 'z')) {
                isAlphaSaved = true;
            }
        }
        if (!isDigitSaved || !isAlphaSaved) {
            showAlertMessage(newPasswordEdit1, getString(R.string.settings_password_valid_error));
            return;
        }

        String enterCurrentPassword = currentPasswordEdit.getText().toString();
        // This compares against the typed current password; whether it matches the stored one is
        // checked only in the next step.
        if (enterCurrentPassword.compareTo(changePassword1) == 0) {
            showAlertMessage(newPasswordEdit1, getString(R.string.settings_same_current_new_password));
            return;
        }

        // The typed password is checked against the local copy, so a wrong entry never reaches the
        // server.
        if (mCurrentPassword.compareTo(enterCurrentPassword) != 0) {
            showAlertMessage(currentPasswordEdit, getString(R.string.settings_current_password_fail));
            return;
        }

        mNewPassword = changePassword1;

        changeServerPassword();
    }

    private void changeServerPassword() {
        // The record is read again here for user_id. old_password is mCurrentPassword, which by
        // now equals what the user typed.
        UserInfo mUserInfo = DBManager.getInstance(getContext()).selectUserInfo();

        SimpleArrayMap<String, String> parameters = new SimpleArrayMap<String, String>();
        parameters.put("user_id", mUserInfo.user_id);
        parameters.put("old_password", mCurrentPassword);
        parameters.put("new_password", mNewPassword);
        parameters.put("company", SharedPreferenceManager.getMyCompany(getContext()));
        parameters.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp mChangePasswordHttp = new AsyncSettingsServerHttp(
                AsyncSettingsServerHttp.REQUEST_CHANGE_PASSWORD, parameters);
        mChangePasswordHttp.setRequestChangePasswordCallback(new AsyncSettingsServerHttp.ChangePasswordRequestInterface() {
            @Override
            public void notifyChangePassword(boolean isSuccess) {
                if (isSuccess) {
                    changePasswordSuccess();
                } else if (isAdded()) {
                    // Runs in the request callback. A screen left before the answer has no context
                    // for the message, so the failure is not shown.
                    showAlertMessage(changePasswordBtn, getString(R.string.settings_change_password_fail));
                }
            }
        });
        // The request runs asynchronously, and notifyChangePassword is called later, possibly
        // after the screen was left.
        mChangePasswordHttp.execute();
    }

    private void changePasswordSuccess() {
        LogHelper.d(TAG, "changePasswordSuccess");

        // The record is read again and saved with the new password, so later reads of the local
        // database see it.
        UserInfo mUserInfo = DBManager.getInstance(getContext()).selectUserInfo();
        mUserInfo.user_pswd = mNewPassword;

        DBManager.getInstance(getContext()).updateUserInfo(mUserInfo);
        // A second change on the same screen is then checked against the new password, not the old
        // one.
        mCurrentPassword = mNewPassword;

        // The new password is stored above even when the screen was left before the answer; only
        // the messages below need the screen.
        if (!isAdded()) return;

        Toast.makeText(getContext(), R.string.settings_change_password_success, Toast.LENGTH_SHORT).show();

        // The dialog cannot be cancelled, so the user must press confirm, which clears the fields
        // and may close the activity.
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.settings_change_password_success)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(false)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentPasswordEdit.setText("");
                                newPasswordEdit1.setText("");
                                newPasswordEdit2.setText("");

                                if (FunctionMenu.isSupportParse(getContext())) {
                                    // Logs in to Parse with the updated credentials; the result is
                                    // only logged, and failure does not affect the password
                                    // change.
                                    ParseUser.logInInBackground(mUserInfo.user_id, mUserInfo.user_pswd, new LogInCallback() {
                                        @Override
                                        public void done(ParseUser user, ParseException e) {
                                            if (e != null) {
                                                LogHelper.d(TAG, "Parse logged in fail " + e.getMessage());
                                            } else {
                                                LogHelper.d(TAG, "Parse logged in success");
                                            }
                                        }
                                    });
                                }

                                // For a required change, the screen closes only after a successful
                                // change has been confirmed.
                                if (mustChangePW) {
                                    getActivity().finish();
                                }
                            }
                        }).show();
    }

    // Rejects any input that is not made of ASCII letters and digits
    private InputFilter filterPasswordAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // An empty source, such as a deletion, is passed through unchanged.
            if (source.equals("")) return source;

            // The anchored pattern tests the whole inserted text at once, so pasting "ab#1"
            // rejects all four characters, not only '#'. Returning "" drops the insertion, and
            // null keeps it as typed.
            String ALPHA_NUM_REGEX = "^[a-zA-Z0-9]*$";
            Pattern pattern = Pattern.compile(ALPHA_NUM_REGEX);
            Matcher matcher = pattern.matcher(source);
            if (!matcher.matches()) {
                // A toast appears for each rejected insertion.
                Toast.makeText(getContext(), R.string.sign_up_abnormal_input, Toast.LENGTH_SHORT).show();
                return "";
            }
            return null;
        }
    };

    /**
     * The dialog closes either through the button or by being cancelled (back key or outside tap);
     * both paths return focus to focusedView so the user can correct that field.
     */
    private void showAlertMessage(final View focusedView, String strMessage) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme).setTitle(R.string.common_confirm).setMessage(strMessage)
                .setIcon( R.drawable.ic_alram_yellow_36).setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        focusedView.requestFocus();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                focusedView.requestFocus();
            }
        }).show();
    }
}
