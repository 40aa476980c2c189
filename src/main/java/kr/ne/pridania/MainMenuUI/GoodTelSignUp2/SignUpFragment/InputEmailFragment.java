/*
 * Collects an email address for one sign-up step as two parts, a local part and a domain, and
 * offers a pick list of common domains that fills the domain field. Every edit to either field
 * reruns the format check, which enables or disables the next button and shows or hides the error
 * text. Pressing next joins the parts with "@" and passes the result to the hosting
 * SignUpActivity2. In sign-up mode 0 it then sends the whole sign-up request built from the
 * activity's stored CustomerInfo; otherwise it just advances to the next step. The page index and
 * step total come from the fragment arguments, and the host must be a SignUpActivity2 for the many
 * casts to succeed.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.CustomerInfo;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class InputEmailFragment extends Fragment {
    private static final String TAG = InputEmailFragment.class.getSimpleName();

    /**
     * This step's position among the sign-up pages; the following page is always shown as
     * fragmentIndex + 1.
     */
    private int fragmentIndex = 0;
    private int totalStepCnt = 0;
    private RelativeLayout nextBtn;
    private ListView emailComList;
    private AppCompatEditText email_id_input, email_com_input;
    /**
     * Row 0 holds the direct-input label and later rows hold domains; the item click handler
     * depends on that order.
     */
    List<String> emailComListData = new ArrayList<>();
    private TextView invalidEmailDesc;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() must not be null here; a missing key falls back to 0.
        fragmentIndex = getArguments().getInt("signUpPage", 0);
        totalStepCnt = getArguments().getInt("stepTotalCnt", 0);
        View rootView = inflater.inflate(R.layout.fragment_signup_input_email, container, false);
        // Tapping any empty area of the page closes the domain list. The listener only reads
        // emailComList when it fires, by which time UI_Init has assigned it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailComList.setVisibility(View.GONE);
            }
        });
        UI_Init(rootView);
        return rootView;
    }

    private void UI_Init(View rootView){
        //페이지정보 표시
        LinearLayout pageInfoLayout = rootView.findViewById(R.id.page_info_layout);
        SignUpActivity2.createPageInfoView(pageInfoLayout, fragmentIndex, totalStepCnt);

        //네비게이션 버튼
        rootView.findViewById(R.id.prevBtn).setOnClickListener(onClickListener);

        nextBtn = rootView.findViewById(R.id.nextBtn);
        // Next stays disabled until checkVailedEmailFormat accepts a joined address.
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(onClickListener);
        // In mode 0 this is the final page, so the label becomes submit, matching the onClick
        // branch that calls requestSignup.
        if(((SignUpActivity2)getActivity()).getCurrentSignUpMode() == 0){
            //회원가입 인경우 제출로 바꾼다
            TextView nextBtnTxt = rootView.findViewById(R.id.nextBtnTxt);
            nextBtnTxt.setText(R.string.sign_up_submit);
        }

        email_id_input = rootView.findViewById(R.id.email_id_input);
        email_id_input.addTextChangedListener(inputWatcher);
        // Both fields share one focus listener, which recolours the focused field and closes the
        // domain list.
        email_id_input.setOnFocusChangeListener(emailInputFocusChangeListener);

        email_com_input = rootView.findViewById(R.id.email_com_input);
        email_com_input.addTextChangedListener(inputWatcher);
        email_com_input.setOnFocusChangeListener(emailInputFocusChangeListener);

        rootView.findViewById(R.id.more_email_com).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared from both fields, so both take the grey tint, and the keyboard
                // is hidden before the list opens.
                email_id_input.clearFocus();
                email_com_input.clearFocus();
                hideChatInputWindow(email_id_input);
                emailComList.setVisibility(View.VISIBLE);
            }
        });

        invalidEmailDesc = rootView.findViewById(R.id.invalidEmailDesc);

        // Assigned after the field listeners are attached, which is fine because those listeners
        // only use it when they fire.
        emailComList = rootView.findViewById(R.id.emailComList);
        emailComList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 empties the domain field and focuses it for typing; any other row copies
                // its domain text, e.g. row 4 sets "gmail.com". Either way setText triggers the
                // format check.
                if(position == 0){
                    //직접입력
                    email_com_input.setText("");
                    email_com_input.requestFocus();
                }else{
                    String emailComData = emailComListData.get(position);
                    email_com_input.setText(emailComData);
                }
                emailComList.setVisibility(View.GONE);
            }
        });
        // Rows are appended to the field list, so the list holds whatever this call adds on top of
        // any earlier contents.
        createEmailComList();
    }

    /**
     * Builds the rows in display order, with the localized direct-input label first so that
     * position 0 means typing your own domain.
     */
    private void createEmailComList(){
        emailComListData.add(getString(R.string.signup_direct_input));//직접입력
        emailComListData.add("naver.com");
        emailComListData.add("hanmail.net");
        emailComListData.add("nate.com");
        emailComListData.add("gmail.com");
        emailComListData.add("daum.net");
        emailComListData.add("hotmail.com");
        EamilComListAdapter eamilComListAdapter = new EamilComListAdapter();
        emailComList.setAdapter(eamilComListAdapter);
    }

    private void hideChatInputWindow(View editView){
        // getActivity() must be non-null; the keyboard is only hidden when a view is supplied,
        // since its window token is needed.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(editView != null)
            imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
    }

    /**
     * Only onTextChanged does work, so the check runs on every change to either field.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkVailedEmailFormat();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void checkVailedEmailFormat(){
        String firstInputEmail = email_id_input.getText().toString().trim();
        String secondInputEmail = email_com_input.getText().toString().trim();

        // With both fields blank, nothing has been entered yet, so the error text stays hidden
        // instead of showing.
        if(firstInputEmail.length() == 0 && secondInputEmail.length() == 0){
            nextBtn.setEnabled(false);
            invalidEmailDesc.setVisibility(View.GONE);
        }else {
            boolean isVailed = CommUtil.isEmailValid(firstInputEmail + "@" + secondInputEmail);
            if(isVailed){
                nextBtn.setEnabled(true);
                invalidEmailDesc.setVisibility(View.GONE);
            }
            else{
                nextBtn.setEnabled(false);
                invalidEmailDesc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the request map from the CustomerInfo held by the activity plus the stored push
     * token. It sends the map through AsyncSettingsServerHttp and reacts in notifySignup, either
     * moving to the next page or showing the failure code.
     */
    private void requestSignup(){
        LogHelper.d(TAG, "requestSignup");


        //회원가입
        CustomerInfo customerInfo = ((SignUpActivity2)getActivity()).getmCustomerInfo();
        SimpleArrayMap<String, String> signUpArrayMap = new SimpleArrayMap<>();
        signUpArrayMap.put("user_id", customerInfo.id);  //아이디
        signUpArrayMap.put("password", customerInfo.password);  //비밀번호
        signUpArrayMap.put("user_name", customerInfo.name);  //이름
        signUpArrayMap.put("user_contact", customerInfo.phone);  //전화번호
        signUpArrayMap.put("recommender_cd", customerInfo.recommendCode);  //추천코드
        // The token is read from shared preferences at send time, not from CustomerInfo.
        signUpArrayMap.put("token", SharedPreferenceManager.getGCMTokenPreferences(getContext()));  //FCM 토큰
        signUpArrayMap.put("device_type", "A");  //단말타입 A/I Android, iPhone
        signUpArrayMap.put("authorized", "Y");  //인증여부 Y/N Y: 인증됨(강제가입), N: 인증되지 않음(정상 가입)
        signUpArrayMap.put("birthday", customerInfo.birthday);
        signUpArrayMap.put("address", "");  //주소
        signUpArrayMap.put("email", customerInfo.email); //이메일
        signUpArrayMap.put("attached1", "");
        signUpArrayMap.put("attached2", "");
        signUpArrayMap.put("attached3", "");
        signUpArrayMap.put("attached4", "");
        signUpArrayMap.put("attached5", "");
        signUpArrayMap.put("attached6", "");  //추가 정보
        signUpArrayMap.put("authType", String.valueOf(customerInfo.authType));
        // Disabled before sending so a second tap cannot start another request. It is re-enabled
        // only on failure; on success the screen moves on.
        nextBtn.setEnabled(false); //중복 회원가입방지
        AsyncSettingsServerHttp siginUp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SIGNUP, signUpArrayMap);
        siginUp.setRequestSignup(new AsyncSettingsServerHttp.SignupInterface() {
            @Override
            public void notifySignup(boolean sueccess, String code, String msg) {
                LogHelper.d(TAG, "sueccess "+ sueccess +" ,code = "+code + " ,msg = "+msg);
                // On success the next page opens only if the host is still a SignUpActivity2. On
                // failure the dialog is built only while a context exists, meaning the fragment is
                // still attached.
                if(sueccess){
                    if(getActivity() instanceof SignUpActivity2)
                        ((SignUpActivity2)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                }else if(getContext() != null){
                    //회원가입 실패
                    String failMsg = String.format(getString(R.string.sign_up_fail), code);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(failMsg)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    // Re-enabled so the user can retry after reading the dialog.
                    nextBtn.setEnabled(true);
                }
            }
        });
        siginUp.execute();

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both navigation buttons, told apart by view id.
            switch (v.getId()){

                case R.id.prevBtn:
                    if(getActivity() instanceof SignUpActivity2)
                        ((SignUpActivity2)getActivity()).customOnBackPress();
                    break;

                case R.id.nextBtn:
                    ((SignUpActivity2)getActivity()).hideChatInputWindow();
                    emailComList.setVisibility(View.GONE);
                    // Built the same way as in checkVailedEmailFormat, so the saved address is the
                    // one that passed the check.
                    String email = email_id_input.getText().toString().trim() + "@" + email_com_input.getText().toString().trim();
                    ((SignUpActivity2)getActivity()).saveEamil(email);
                    //회원가입
                    if(((SignUpActivity2)getActivity()).getCurrentSignUpMode() == 0){
                        //회원가입 요청
                        requestSignup();
                    }
                    else{
                        ((SignUpActivity2)getActivity()).displaySignUpScreen(fragmentIndex + 1);
                    }
                    break;
            }
        }
    };

    View.OnFocusChangeListener emailInputFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The focused field takes theme_color and an unfocused one takes circleGrey. Gaining
            // focus also closes the domain list.
            if(hasFocus){
                ((AppCompatEditText)v).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.theme_color)));
                emailComList.setVisibility(View.GONE);
            }
            else
                ((AppCompatEditText)v).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.circleGrey)));
        }
    };

    /**
     * Reads emailComListData directly, so each row and its position match that list and the click
     * handler's lookup.
     */
    public class EamilComListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return emailComListData.size();
        }

        @Override
        public String getItem(int position) {
            return emailComListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New row views are inflated once and keep their TextView in a tag; recycled views
            // reuse the stored holder instead of searching again.
            if(convertView == null){
                convertView = View.inflate(getContext(), R.layout.layout_signup_email_com_list_itme, null);

                viewHolder = new ViewHolder();
                viewHolder.emailComTxt = convertView.findViewById(R.id.emailComTxt);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String emailComFormat = getItem(position);
            viewHolder.emailComTxt.setText(emailComFormat);
            return convertView;
        }

        class ViewHolder{
            TextView emailComTxt;
        }
    }
}
