/*
 * Runs the identity-verification step of a multi-page sign-up. A WebView loads the certification
 * page, and that page's script reports back through a bridge object registered under the name
 * "signUpBridge". On a success code, the returned name, phone and birthday are stored on the
 * hosting SignUpActivity2, and then two server checks run in order: an age check on the stored
 * birthday, followed by a customer eligibility check only when the age is 19 or more. Only a
 * passing eligibility check advances the activity to the next page. The failure branches show a
 * dialog whose confirm button finishes the activity, and one progress bar is shared by page loads
 * and both requests.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpFragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.CustomerInfo;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.SignUpBridge;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.WebClient.AlertWebChromeClient;
import kr.ne.pridania.WebClient.SSLWebViewContect;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

public class PrivatcyCertificationFragment extends Fragment {
    private static final String TAG = "PrivatcyCertificationFragment";

    /**
     * The bridge's result code is compared case-insensitively against this value. Any other code
     * counts as a failed certification and leads to the error dialog.
     */
    private static final String SUCCESS_CODE = "0000";


    /**
     * Page position and page count come from the arguments "signUpPage" and "stepTotalCnt", both
     * defaulting to 0. fragmentIndex+1 is the page requested once eligibility passes.
     */
    private int fragmentIndex = 0;
    private int totalStepCnt = 0;
    private ProgressBar syncProgressbar;

    //본인인증 Ceritification
    private WebView mWebView;
    private SignUpBridge signUpBridge = null;
    /**
     * Saved to the activity as the auth type on success. Nothing here changes it, so the saved
     * value is always 1.
     */
    private int certifi_type = 1;      //본인인증 타입
    private AlertWebChromeClient mAlertWebChromeClient;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        // getArguments() is dereferenced directly, so this fragment must be created with an
        // arguments Bundle.
        fragmentIndex = getArguments().getInt("signUpPage",0);
        totalStepCnt = getArguments().getInt("stepTotalCnt",0);
        View view = inflater.inflate(R.layout.fragment_privacy_cetrification, container, false);

        SignUpActivity2.createPageInfoView((LinearLayout) view.findViewById(R.id.page_info_layout),fragmentIndex,totalStepCnt);

        mWebView = view.findViewById(R.id.webView);

        syncProgressbar = view.findViewById(R.id.syncProgressbar);

        // Shown before initWebView starts the load, so the spinner is already visible until the
        // first onPageFinished hides it.
        syncProgressbar.setVisibility(View.VISIBLE);

        // Must run after mWebView and syncProgressbar are assigned, because the client callbacks
        // set up inside it use the progress bar.
        initWebView();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void initWebView() {
        LogHelper.d(TAG, "initWebView");
        WebSettings webSettings = mWebView.getSettings();

        // JavaScript must be on for the page to call the interface added below. DOM storage and
        // database are enabled for the page's own scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);   //wide viewport 를 사용하도록 설정한다.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Form input typed into the certification page is not kept by the WebView.
        webSettings.setSaveFormData(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //client
        mWebView.setWebViewClient(new SSLWebViewContect() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner at the end of every page load, including intermediate pages
                // the certification flow navigates through.
                syncProgressbar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                syncProgressbar.setVisibility(View.VISIBLE);
            }
        });

        mAlertWebChromeClient = new AlertWebChromeClient();
        mWebView.setWebChromeClient(mAlertWebChromeClient);


        // The bridge is created and registered before loadUrl, so the "signUpBridge" object
        // already exists when the first page's script runs.
        signUpBridge = new SignUpBridge(getContext());
        signUpBridge.setCertificationNotifyInterface(new SignUpBridge.CertificationNotifyInterface() {
            @Override
            public void notifyCertificationResult(final String code, final String name, final String phone, final String birthday) {
                // View and dialog work is posted to the UI thread instead of relying on the thread
                // the bridge calls back on. getActivity() must still be attached here, or this
                // line throws.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // code must be non-null. For example, "0000" takes the success path, while
                        // "9999" shows the error dialog.
                        if (code.equalsIgnoreCase(SUCCESS_CODE)) {
                            // The values are stored only when the host is SignUpActivity2.
                            // However, checkUnderAge19 casts the activity unconditionally.
                            if (getActivity() instanceof SignUpActivity2) {
                                ((SignUpActivity2) getActivity()).saveUserName(name);
                                ((SignUpActivity2) getActivity()).saveUserPhone(phone);
                                ((SignUpActivity2) getActivity()).saveUserBirthday(birthday);
                                ((SignUpActivity2) getActivity()).saveAuthType(certifi_type);
                            }

                            // Reads the birthday back from the activity, so it depends on
                            // saveUserBirthday having run just above.
                            checkUnderAge19();

                        } else {
                            // This dialog is cancelable: dismissing it with back leaves the user
                            // on the page, and only the confirm button finishes the activity.
                            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                                    .setTitle(R.string.common_confirm)
                                    .setMessage( R.string.sign_up_personal_certification_error)
                                    .setIcon(R.drawable.ic_alram_yellow_36)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.common_confirm,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getActivity().finish();
                                                }
                                            }).show();
                        }
                    }
                });
            }
        });

        // Exposes the bridge to page script under the name "signUpBridge".
        mWebView.addJavascriptInterface(signUpBridge, "signUpBridge");

        String url = ServerAddress.GOOD_TEL_MOBILE_CERTIFICATION;
        LogHelper.e(TAG, "Certification web loadUrl = "+url);
        mWebView.loadUrl(url);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAlertWebChromeClient != null) {
            // Tells the chrome client its owning view is gone, once the fragment's view is
            // destroyed.
            mAlertWebChromeClient.onDestoryOwnerView();
        }
    }


    /**
     * First server gate after certification. An empty birthday, a response under 19, or an
     * unparsable response all end in the blocking under-age alert.
     */
    private void checkUnderAge19(){
        String   birthday = ((SignUpActivity2)getActivity()).getUserBirthday();
        // A null or empty birthday is rejected locally without any request.
        if(TextUtils.isEmpty(birthday)){
            LogHelper.e(TAG, "checkUnderAge19 - birthday is empty");
            alertUnderAge19();
            return;
        }

        LogHelper.d(TAG, "checkUnderAge19 = "+birthday);

        SimpleArrayMap<String, String> postDataMap = new SimpleArrayMap<>();
        postDataMap.put("birthday", birthday);

        syncProgressbar.setVisibility(View.VISIBLE);

        AsyncSettingsServerHttp underAge19Check = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_UNDER_19_AGE, postDataMap);
        // The birthday map is sent with a GET request.
        underAge19Check.setGETMethod();
        underAge19Check.setAsyncSettingRequestResultInterface(new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface(){
            @Override
            public void notifyResult(String result) {
                // The response can arrive after the fragment is detached. Returning early avoids
                // calling getContext or getActivity when they would be null.
                if(!isAdded()){
                    LogHelper.e(TAG, "checkUnderAge19 isAdded false");
                    return;
                }
                syncProgressbar.setVisibility(View.GONE);
                try {
                    LogHelper.d(TAG, "checkUnderAge19 "+result);
                    JSONObject jsonObject = new JSONObject(result);
                    // Expects a JSON object with an integer "age". For example, {"age":18} shows
                    // the alert and {"age":19} continues to checkCanSignup. A missing key or
                    // non-JSON text throws, and the catch treats that as under age.
                    int age = jsonObject.getInt("age");
                    if(age < 19){
                        alertUnderAge19();
                    }else{
                        checkCanSignup();
                    }

                }catch (Exception e){
                    LogHelper.e(TAG, "error checkUnderAge19 "+e.getMessage());
                    alertUnderAge19();
                }

            }
        });
        underAge19Check.execute();
    }

    private void alertUnderAge19(){
        // Not cancelable, so the only way out is confirm, which finishes the activity.
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.sign_up_alert_under_19_age)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(false)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getActivity().finish();
                            }
                        }).show();

    }



    private void checkCanSignup() {
        LogHelper.d(TAG, "checkCanSignup");

        // Sends name, birthday, phone and email exactly as held in the activity's customer info
        // object.
        CustomerInfo customerInfo = ((SignUpActivity2) getActivity()).getmCustomerInfo();

        SimpleArrayMap<String, String> postDataMap = new SimpleArrayMap<>();
        postDataMap.put("user_name", customerInfo.name);
        postDataMap.put("birthday", customerInfo.birthday);
        postDataMap.put("phone", customerInfo.phone);
        postDataMap.put("email", customerInfo.email);

        syncProgressbar.setVisibility(View.VISIBLE);

        AsyncSettingsServerHttp customerInfoCheck = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_CUSTOMER, postDataMap);

        customerInfoCheck.setCustomerCheckInterface(new AsyncSettingsServerHttp.CustomerCheckInterface(){
            @Override
            public void notifyCustomerCheck(boolean isSuccess, String result_code, String result_msg) {
                // Same detached-fragment guard as the age check; the result is dropped if the
                // fragment is no longer added.
                if(!isAdded()){
                    LogHelper.e(TAG, "checkCanSignup isAdded false");
                    return;
                }
                syncProgressbar.setVisibility(View.GONE);
                // Advances one page. For example, with fragmentIndex 2 the activity is asked to
                // display page 3.
                if(isSuccess){
                    ((SignUpActivity2) getActivity()).displaySignUpScreen(fragmentIndex+1);
                }else{
                    // The server's code and message are only logged; the user sees a generic
                    // cannot-sign-up message.
                    LogHelper.e(TAG, "result_code = "+result_code+" , result_message = "+result_msg);

                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.sign_up_can_not_signup_user)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    }).show();
                }
            }
        });

        customerInfoCheck.execute();

    }




}
