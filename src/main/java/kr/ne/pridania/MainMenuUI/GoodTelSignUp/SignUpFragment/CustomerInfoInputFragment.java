/*
 * Collects a new member's name, login ID, password, contact number, email and birthday on one
 * sign-up page, checks them locally, and copies them into the hosting SignUpActivity's
 * CustomerInfo. The sign-up mode read from the activity picks the path: in mode 0 the name,
 * contact and birthday come prefilled from the activity, a server age check gates the next button,
 * and pressing next runs a server customer check followed by the sign-up request. In mode 1
 * pressing next only stores the values and moves to the following page. The ID must first pass a
 * server duplicate check, which locks the ID field and sets the flag that validation requires. A
 * country phone-number picker, started through an activity-result launcher, fills the contact
 * field.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.CustomerInfo;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

public class CustomerInfoInputFragment extends Fragment {
    private static final String TAG = "CustomerInfoInputFragment";
    private View mView;

    private RelativeLayout nextBtn, prevBtn;
    private RelativeLayout checkDupIDBtn, birthDayBtn;
    private CustomEditText inputName, inputID, inputPassword, inputPassword2;
    private TextView inputContact;
    private CustomEditText inputAddress;
    private CustomEditText inputEmail;
    /**
     * Page position taken from the "signUpPage" argument; the page shown after success is
     * fragmentIndex + 1.
     */
    private int fragmentIndex = 0;
    /**
     * Set to true only by the positive button of the duplicate-ID dialog in checkDupID;
     * checkInputValue refuses to continue while it is false.
     */
    private boolean checkDupID = false;
    /**
     * Sign-up mode copied from SignUpActivity; it stays 0 when the host is some other activity,
     * which still sends the next button down the mode 0 branch.
     */
    private int mode = 0;
    private TextView contact_desc;
    /**
     * These five fields are filled by checkInputValue as it validates, then copied into
     * CustomerInfo by saveAllInputValue; of the two password entries only pw2 is kept.
     */
    String name = "";
    String id = "";
    String pw2 = "";
    String phone = "";
    String email = "";


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_signup_customer_info_input, container, false);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle; a missing "signUpPage" key yields page 0.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        // Each new view starts without a confirmed ID, so the duplicate check has to be passed
        // again after the view is recreated.
        checkDupID = false;
        // Cleared before setValue, which in mode 0 refills it from the activity.
        selectedSaveBirthday = "";

        if (getActivity() instanceof SignUpActivity) {
            mode = ((SignUpActivity) getActivity()).getSignUpMode();
        }

        // The order matters: setComponent finds the views, setEvent attaches filters and listeners
        // to them, and setValue writes into them and may start the age check that disables
        // nextBtn.
        setComponent();

        setEvent();

        setValue();
        
        return mView;
    }

    /**
     * Prefills only in mode 0 with a SignUpActivity host: the name is always locked, while the
     * contact is locked only when the activity supplies a non-empty phone. In mode 1 nothing is
     * prefilled.
     */
    private void setValue() {
        if (mode == 0) {
            if (getActivity() instanceof SignUpActivity) {
                String name = ((SignUpActivity) getActivity()).getUserName();
                inputName.setText(name);
                // The name can't be edited in this mode, but checkInputValue still rejects it if
                // its trimmed value is empty.
                inputName.setEnabled(false);

                String contact = ((SignUpActivity) getActivity()).getUserPhone();
                if (contact != null && !contact.isEmpty()) {
                    inputContact.setText(contact);
                    inputContact.setEnabled(false);
                } else {
                    inputContact.setEnabled(true);
                }
                // This birthday string is what checkUnderAge19 sends to the server, and what
                // saveAllInputValue later stores, unless the date picker replaces it.
                selectedSaveBirthday = ((SignUpActivity) getActivity()).getUserBirthday();

                // Leaves nextBtn disabled until the server answers with an age of 19 or more.
                checkUnderAge19();
            }
        }
    }




    /**
     * Under the InputFilter contract, returning null accepts the inserted text unchanged and
     * returning "" drops all of it. The whole inserted chunk is tested at once, so typing "a" is
     * accepted, while pasting "ab-1" is rejected in full and shows a toast.
     */
    private InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.equals("")) { // for backspace
                return source;
            }

            // Only ASCII letters and digits pass. The pattern is compiled again on every edit.
            if (Pattern.compile("^[a-zA-Z0-9]*$").matcher(source).matches() == false) {
                Toast.makeText(getContext(), R.string.sign_up_abnormal_input, Toast.LENGTH_SHORT).show();
                return "";
            }
            return null;
        }
    };
    /**
     * Binds the views and adjusts the layout to the mode. Both modes hide the birthday button and
     * the address field with INVISIBLE, which keeps their space in the layout. Mode 0 also hides
     * contact_desc, and mode 1 relabels the next button.
     */
    private void setComponent() {
        inputName = (CustomEditText)mView.findViewById(R.id.inputName);
        inputID = (CustomEditText)mView.findViewById(R.id.inputID);
        inputPassword = (CustomEditText)mView.findViewById(R.id.inputPassword);
        inputPassword2 = (CustomEditText)mView.findViewById(R.id.inputPassword2);

        checkDupIDBtn = (RelativeLayout)mView.findViewById(R.id.checkDupIDBtn);
        inputContact = (TextView)mView.findViewById(R.id.inputContact);
        prevBtn = (RelativeLayout)mView.findViewById(R.id.prevBtn);
        nextBtn = (RelativeLayout)mView.findViewById(R.id.nextBtn);
        birthDayBtn = (RelativeLayout)mView.findViewById(R.id.birthDayBtn);
        inputBirthday = (TextView)mView.findViewById(R.id.inputBirthday);
        inputAddress = (CustomEditText)mView.findViewById(R.id.inputAddress);
        contact_desc = (TextView)mView.findViewById(R.id.contact_desc);
        if (getActivity() instanceof SignUpActivity) {
            // This local shadows the mode field but reads the same value from the activity;
            // onCreateView has already set the field by this point.
            int mode = ((SignUpActivity)getActivity()).getSignUpMode();
            if (mode == 1) { // 고유아이디
                ((TextView)mView.findViewById(R.id.nextBtnTxt)).setText(R.string.common_next);
                birthDayBtn.setVisibility(View.INVISIBLE);
                inputAddress.setVisibility(View.INVISIBLE);
            } else if (mode == 0) { // 일반 회원가입
                birthDayBtn.setVisibility(View.INVISIBLE);
                inputAddress.setVisibility(View.INVISIBLE);
                contact_desc.setVisibility(View.INVISIBLE);
            }
        }
        inputEmail = (CustomEditText)mView.findViewById(R.id.inputEmail);
        // The email field gets a Done action on the keyboard and no full-screen extract editor in
        // landscape.
        inputEmail.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);  // 완료버튼으로  변경
    }

    private void setEvent() {
        // Filters run in array order, so the alphanumeric check comes before the length cut. IDs
        // are capped at 20 characters and passwords at 16.
        inputID.setFilters(new InputFilter[] {filterAlphaNum, new InputFilter.LengthFilter(20)});
        inputPassword.setFilters(new InputFilter[] {filterAlphaNum, new InputFilter.LengthFilter(16)});
        inputPassword2.setFilters(new InputFilter[] {filterAlphaNum, new InputFilter.LengthFilter(16)});

        inputContact.setOnClickListener(onClickListener);
        checkDupIDBtn.setOnClickListener(onClickListener);
        prevBtn.setOnClickListener(onClickListener);
        nextBtn.setOnClickListener(onClickListener);
    }


    /**
     * Dispatches every click by view id, after hiding the soft input. The next button validates,
     * saves, and then either starts the server checks (mode 0) or just advances (mode 1).
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideChatInputWindow();
            int id = v.getId();
            if (id == R.id.prevBtn) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity)getActivity()).customOnBackPress();
                }
            } else if (id == R.id.nextBtn) {
                // validation
                if (checkInputValue() == false) {
                    return;
                } else { // 옳바른 입력
                    // Must run before checkCanSignup, because both checkCanSignup and
                    // requestSignup read from the activity's CustomerInfo rather than from this
                    // fragment's fields.
                    saveAllInputValue();

                    if (mode == 0) { // 일반 회원가입
                        // 회원가입 가능여부 서버에 체크
                        checkCanSignup();

                    } else if (mode == 1) { // 고유번호 회원가입
                        // In mode 1 there is no server call from this page; the values are only
                        // stored in CustomerInfo before the next page is shown.
                        if (getActivity() instanceof SignUpActivity) {
                            ((SignUpActivity)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                        }
                    }


                }

            } else if (id == R.id.checkDupIDBtn) {
                checkDupID();
            } else if (id == R.id.birthDayBtn) {
                selectBirthday();
            } else if (id == R.id.inputContact) {
                LogHelper.d(TAG, "go SelectCountryPhoneNumberActivity");
                Intent intent = new Intent(getActivity(), SelectCountryPhoneNumberActivity.class);
                // The picked number comes back through the launcher callback below.
                launcher.launch(intent);
            }
        }
    };

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires. The field is updated
     * only on RESULT_OK with a non-empty "contact" extra; anything else leaves the current text as
     * it is.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            String contact = intent.getStringExtra("contact");
                            if (contact != null && !contact.isEmpty()) {
                                inputContact.setText(contact);
                                inputContact.setTextColor(getResources().getColor(R.color.color_212121));
                            }
                        }
                    }
                }
            });


    /**
     * The checks run in order: name, duplicate-ID flag, ID, both passwords, match, length,
     * character mix, phone, email. The first failure shows an alert and returns false, so later
     * fields may keep values from an earlier attempt.
     */
    private boolean checkInputValue() {
        name = inputName.getText().toString().trim();
        if (name == null || name.isEmpty()) {
            showAlertMessage(inputName, R.string.sign_up_name_empty);
            return false;
        }

        // The flag is tested before the ID text. The successful check disabled inputID, so the ID
        // read next is the one the server confirmed.
        if (checkDupID == false) {
            showAlertMessage(inputID, R.string.sign_up_check_dup_id_error);
            return false;
        }

        id = inputID.getText().toString().trim();
        if (id == null || id.isEmpty()) {
            showAlertMessage(inputID, R.string.sign_up_id_empty);
            return false;
        }

        String pw1 = inputPassword.getText().toString().trim();
        pw2 = inputPassword2.getText().toString().trim();
        if (pw1 == null || pw1.isEmpty()) {
            showAlertMessage(inputPassword, R.string.sign_up_password_empty);
            return false;
        }
        if (pw2 == null || pw2.isEmpty()) {
            showAlertMessage(inputPassword2, R.string.sign_up_password_empty);
            return false;
        }

        // The match is case-sensitive, so "abc123" and "ABC123" do not pass here. pw2, not pw1,
        // is what saveAllInputValue stores as the password.
        if (pw1.equals(pw2) == false) {
            showAlertMessage(inputPassword2, R.string.sign_up_password_different);
            return false;
        }

        // The minimum is 6 characters, and the input filter caps it at 16; for example "abc12" (5
        // characters) stops here even though it mixes letters and digits.
        if (pw2.length() < 6) {
            showAlertMessage(inputPassword, R.string.settings_password_length_error);
            return false;
        }

        // At least one ASCII digit (codes 48–57) and one ASCII letter (65–90 or 97–122) are
        // required. For example, "abcdef" fails for lack of a digit and "abc123" passes.
        boolean isNum = false;
        boolean isString = false;
        for (int i = 0 ; i < pw1.length(); i++) {
            char pwCha = pw1.charAt(i);
            if ( pwCha >= 48 && pwCha <= 57) {
                isNum = true;
            } else if (pwCha >= 65 && pwCha <= 90 || pwCha >= 97 && pwCha <= 122) {
                isString = true;
            }
        }
        if (isNum == false || isString == false) {
            showAlertMessage(inputPassword, R.string.settings_password_valid_error);
            return false;
        }


        phone = inputContact.getText().toString().trim();
        // The phone text is normalized by CommUtil before the empty check, so input that the
        // helper reduces to nothing counts as missing.
        phone = CommUtil.removeExtraStringInPhoneNumber(phone);
        if (phone.isEmpty()) {
            showAlertMessage(inputContact, R.string.sign_up_contact_empty);
            return false;
        }

        // Email is required and must also satisfy CommUtil.isEmailValid.
        email = inputEmail.getText().toString().trim();
        if (email.isEmpty()) {
            showAlertMessage(inputContact, R.string.sign_up_email_empty);
            return false;
        }
        if (CommUtil.isEmailValid(email) == false) {
            showAlertMessage(inputContact, R.string.sign_up_email_format_error);
            return false;
        }


        return true;
    }

    /**
     * Both the confirm button and cancelling (back key or tapping outside) move focus to the given
     * view, so the user lands on the field to correct.
     */
    private void showAlertMessage(View view, int source) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(source)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.requestFocus();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        view.requestFocus();
                    }
                })
                .show();
    }


    /**
     * iYear, iMonth and iDay track the date picker's current selection; iMonth is zero-based, as
     * Calendar gives it.
     */
    private int iYear = 0;
    private int iMonth = 0;
    private int iDay = 0;
    private TextView inputBirthday;
    /**
     * Birthday as a yyMMdd string, taken from the activity in mode 0 or from the picker; it is
     * empty until one of them sets it.
     */
    private String selectedSaveBirthday = "";
    /**
     * Opens a date picker that starts at today and can't go past it. Each change is stored in
     * iYear, iMonth and iDay, and confirm turns them into the saved and displayed forms. For
     * example, picking 5 March 1990 gives iMonth 2, the stored value "900305" and the displayed
     * "1990-03-05".
     */
    private void selectBirthday() {
        Calendar tody = new GregorianCalendar();
        iYear = tody.get(Calendar.YEAR);
        iMonth = tody.get(Calendar.MONTH);
        iDay = tody.get(Calendar.DAY_OF_MONTH);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View datePickerView = inflater.inflate(R.layout.layout_date_picker, null);
        DatePicker datePicker = (DatePicker) datePickerView.findViewById(R.id.datePicker);
        datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
        // The picker's month is zero-based, the same as the GregorianCalendar constructor used on
        // confirm, so the values pass through without adjustment.
        datePicker.init(iYear, iMonth, iDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                iYear = year;
                iMonth = month;
                iDay = day;
            }
        });

        AlertDialog.Builder dateAlertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        dateAlertDialog.setView(datePickerView);
        dateAlertDialog.setCancelable(true);
        dateAlertDialog.setTitle(R.string.sign_up_select_birthday);
        dateAlertDialog.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is written only when the host is SignUpActivity; otherwise confirm
                // does nothing.
                if (getActivity() instanceof SignUpActivity) {
                    LogHelper.d(TAG, "iYear = " + iYear + " , iMonth = " + iMonth + " , iDay = " + iDay);
                    Calendar calendar = new GregorianCalendar(iYear, iMonth, iDay);
                    // The stored form uses a two-digit year; the same instant is shown in full
                    // yyyy-MM-dd form in inputBirthday.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
                    selectedSaveBirthday = simpleDateFormat.format(calendar.getTime());
                    LogHelper.d(TAG, "SimpleDateFormat = " + selectedSaveBirthday);

                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
                    String str = simpleDateFormat2.format(calendar.getTime());
                    inputBirthday.setText(str);

                }
            }
        });
        // Cancel leaves both the stored and the displayed birthday as they were.
        dateAlertDialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dateAlertDialog.create().show();
    }


    /**
     * Copies the validated values into the activity's CustomerInfo, which the later requests and
     * pages read from; this method does not touch recommendCode or authType.
     */
    private void saveAllInputValue() {
        if (getActivity() instanceof SignUpActivity) {
            CustomerInfo customerInfo = ((SignUpActivity)getActivity()).getmCustomerInfo();
            customerInfo.name = name;
            customerInfo.id = id;
            customerInfo.password = pw2;
            customerInfo.phone = phone;
            customerInfo.birthday = selectedSaveBirthday;
            customerInfo.email = email;

        }
    }

    // 회원 가입 가능여부
    private void checkCanSignup() {
        // Sends name, birthday, phone and email for the server's customer check. Success chains
        // straight into requestSignup, while failure shows a generic message and only logs the
        // server's code and text.
        LogHelper.d(TAG, "checkCanSignup");
        CustomerInfo customerInfo = ((SignUpActivity)getActivity()).getmCustomerInfo();
        SimpleArrayMap<String, String> parms = new SimpleArrayMap<>();
        parms.put("user_name", customerInfo.name);
        parms.put("birthday", customerInfo.birthday);
        parms.put("phone", customerInfo.phone);
        parms.put("email", customerInfo.email);
        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_CUSTOMER, parms);
        asyncSettingsServerHttp.setCustomerCheckInterface(new AsyncSettingsServerHttp.CustomerCheckInterface() {
            @Override
            public void notifyCustomerCheck(boolean success, String result_code, String result_msg) {
                // The reply can arrive after the fragment has been detached, when getContext()
                // would be null, so it is dropped.
                if (isAdded() == false) {
                    LogHelper.e(TAG, "notifyCustomerCheck isAdded false");
                    return;
                }
                if (success == true) {
                    requestSignup(); // 회원 가입 가능함 - 회원 가입 진행
                } else { // fail
                    LogHelper.e(TAG, "result_code = " + result_code + " , result_message = " + result_msg);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.sign_up_can_not_signup_user)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                }
            }
        });

        // execute() starts the request; its result arrives only through the callback set above.
        asyncSettingsServerHttp.execute();
    }

    // 회원 가입 request
    private void requestSignup() {
        // Builds the full sign-up request from CustomerInfo plus the push token kept in shared
        // preferences. device_type "A" and authorized "Y" are fixed, and address and attached1–6
        // are sent empty. Success advances to the next page; failure shows a message that includes
        // the result code.
        LogHelper.d(TAG, "requestSignup");
        CustomerInfo customerInfo = ((SignUpActivity)getActivity()).getmCustomerInfo();

        SimpleArrayMap<String, String> parms = new SimpleArrayMap<>();
        parms.put("user_id", customerInfo.id);
        parms.put("password", customerInfo.password);
        parms.put("user_name", customerInfo.name);
        parms.put("user_contact", customerInfo.phone);
        parms.put("recommender_cd", customerInfo.recommendCode);
        String token = SharedPreferenceManager.getGCMTokenPreferences(getContext());
        parms.put("token", token);
        parms.put("device_type", "A");
        parms.put("authorized", "Y");
        parms.put("birthday", customerInfo.birthday);
        parms.put("address", "");
        parms.put("email", customerInfo.email);
        parms.put("attached1", "");
        parms.put("attached2", "");
        parms.put("attached3", "");
        parms.put("attached4", "");
        parms.put("attached5", "");
        parms.put("attached6", "");
        // authType is sent as its decimal string, for example 1 becomes "1".
        parms.put("authType", String.valueOf(customerInfo.authType));

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SIGNUP, parms);
        asyncSettingsServerHttp.setRequestSignup(new AsyncSettingsServerHttp.SignupInterface() {
            @Override
            public void notifySignup(boolean success, String result_code, String result_msg) {
                LogHelper.d(TAG, "sueccess " + success + " ,code = " + result_code + " ,msg = " + result_msg);
                if (isAdded() == false) {
                    LogHelper.e(TAG, "notifySignup isAdded false");
                    return;
                }
                if (success) {
                    if (getActivity() instanceof SignUpActivity) {
                        ((SignUpActivity)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                    }
                } else {
                    // The server's result_code fills the placeholder in the sign_up_fail format
                    // string.
                    String str = String.format(getString(R.string.sign_up_fail), result_code);
                    // 회원 가입 실패
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(str)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                }
            }
        });

        asyncSettingsServerHttp.execute();
    }


    /**
     * Delegates to the activity; it does nothing under another host.
     */
    private void hideChatInputWindow() {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity)getActivity()).hideChatInputWindow();
        }
    }

    // 아이디 중복 체크
    private void checkDupID() {
        // Checks locally first (non-empty, at least 4 characters; the filter already caps it at
        // 20) and contacts the server only when those pass.
        String dupIDFromUser = inputID.getText().toString().trim();
        if (dupIDFromUser.isEmpty()) {
            showAlertMessage(inputID, R.string.sign_up_id_empty);
            return;
        }

        if (dupIDFromUser.length() < 4) {
            showAlertMessage(inputID, R.string.sign_up_id_under_4);
            return;
        }

        LogHelper.d(TAG, "checkDupID = " + dupIDFromUser);

        SimpleArrayMap<String, String> parms = new SimpleArrayMap<>();
        parms.put("user_id", dupIDFromUser);

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_SIGNUP_DUP_ID, parms);
        asyncSettingsServerHttp.setRequestCheckSignupDupId(new AsyncSettingsServerHttp.CheckSignUpDupIdInterface() {
            @Override
            public void notifyCheckDupId(boolean success) {
                try {
                    // If the ID text changed while the request was pending, the reply is ignored.
                    // For example, a check sent for "abcd" can't confirm an ID that now reads
                    // "abcde".
                    if (!dupIDFromUser.equals(inputID.getText().toString().trim())) {
                        return;
                    }
                    // An available ID is not yet accepted: only the positive button locks the
                    // field and the button and sets checkDupID, while cancel leaves the flag
                    // false.
                    if (success) {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                                .setTitle(R.string.common_confirm)
                                .setMessage(R.string.sign_up_check_dup_id_ok)
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_selected, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        inputID.setEnabled(false);
                                        checkDupIDBtn.setEnabled(false);
                                        checkDupID = true;
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    } else {
                        showAlertMessage(inputID, R.string.sign_up_already_use_id);
                    }
                } catch (Exception e) {
                    LogHelper.d(TAG, "Error notifyCheckDupId " + e.getMessage());
                }

            }
        });

        asyncSettingsServerHttp.execute();

    }


    // 19세 이하
    private void checkUnderAge19() {
        // Disabled first and enabled again only by a server age of 19 or more, so an empty
        // birthday, a failed request or an unparsable reply all leave the page blocked.
        nextBtn.setEnabled(false);

        if (selectedSaveBirthday.isEmpty()) {
            LogHelper.e(TAG, "selectedSaveBirthday is empty");
            alertUnderAge19();
            return;
        }

        LogHelper.d(TAG, "selectedSaveBirthday = " + selectedSaveBirthday);

        SimpleArrayMap<String, String> parms = new SimpleArrayMap<>();
        parms.put("birthday", selectedSaveBirthday); // YYMMDD
        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_UNDER_19_AGE, parms);
        // Sent as a GET request with the birthday as its single parameter.
        asyncSettingsServerHttp.setGETMethod();
        asyncSettingsServerHttp.setAsyncSettingRequestResultInterface(new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
            @Override
            public void notifyResult(String result) {
                if (isAdded() == false) {
                    LogHelper.e(TAG, "checkUnderAge19 isAdded false");
                    return;
                }
                try {
                    LogHelper.d(TAG, "checkUnderAge19 " + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing "age" key or malformed JSON throws and is handled like an underage
                    // result. For example, age 18 shows the alert and leaves next disabled, while
                    // age 19 enables it.
                    int age = jsonObject.getInt("age");
                    if (age < 19) {
                        alertUnderAge19();
                    } else {
                        nextBtn.setEnabled(true);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error checkUnderAge19 " + e.getMessage());
                    alertUnderAge19();
                }
            }
        });

        asyncSettingsServerHttp.execute();

    }

    /**
     * Shows the notice only; it does not touch nextBtn, which checkUnderAge19 has already
     * disabled.
     */
    private void alertUnderAge19() {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.sign_up_alert_under_19_age)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
