/*
 * Hosts a WebView that loads a mobile-phone or i-PIN certification page, chosen by the
 * CERTIFI_TYPE argument. It exposes a SignUpBridge to the page's JavaScript under the name
 * "signUpBridge". The bridge's certification result is forwarded to whichever of three parent
 * fragment types contains this one, each with its own callback signature. The back key, caught on
 * both the WebView and the root view, asks the same parent to hide this fragment. A progress bar
 * shows while each page loads.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.SelectPersonalCertificationFragment;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.TermsFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallSettingFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.WebClient.AlertWebChromeClient;
import kr.ne.pridania.WebClient.SSLWebViewContect;
import kr.ne.pridania.aar.LogHelper;

public class CertificationWebViewFragment extends Fragment {

    /**
     * Argument key for the certification type; values are CERTIFI_MOBILE or CERTIFI_IPIN, and
     * anything else stops initWebView before it loads a page.
     */
    public static final String CERTIFI_TYPE = "certifi_type";

    public static final int CERTIFI_UNKNOWN = 0;
    public static final int CERTIFI_MOBILE = 1;
    public static final int CERTIFI_IPIN = 2;


    private static final String TAG = CertificationWebViewFragment.class.getSimpleName();

    /**
     * Stays CERTIFI_MOBILE when there are no arguments or the key is absent.
     */
    private int certifi_type = CERTIFI_MOBILE; // 0 unknown, 1 휴대폰본인인증, 2 아이핀

    private View mView;
    private WebView mWebView;
    private ProgressBar syncProgressbar;
    private SignUpBridge signUpBridge = null;
    private AlertWebChromeClient mAlertWebChromeClient;

    /**
     * Set in onPageStarted and subtracted in onPageFinished to log how long each page took to
     * load.
     */
    private long startTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        Bundle bundle = getArguments();
        if (bundle != null) {
            certifi_type = bundle.getInt(CERTIFI_TYPE, CERTIFI_MOBILE);
        }

        mView = inflater.inflate(R.layout.fragment_cetrification_webview, container, false);
        mWebView = (WebView) mView.findViewById(R.id.webView);
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true for every non-down event consumes key-up events on the WebView,
                // including back.
                if( event.getAction() != KeyEvent.ACTION_DOWN ) return true;

                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    Fragment parentFragment = getParentFragment();
                    if(parentFragment instanceof TermsFragment) {
                        ((TermsFragment)getParentFragment()).hideCertificationWebViewFragment();
                    }
                    else if(parentFragment instanceof CallSettingFragment) {
                        ((CallSettingFragment)getParentFragment()).hideCertificationWebViewFragment();
                    }
                    else if(parentFragment instanceof SelectPersonalCertificationFragment) {
                        ((SelectPersonalCertificationFragment)getParentFragment()).hideCertificationWebViewFragment();
                    }


                    // The back press is consumed even when the parent is none of the three known
                    // types.
                    return true;
                }
                return false;
            }
        });
        syncProgressbar = (ProgressBar)mView.findViewById(R.id.syncProgressbar);
        syncProgressbar.setVisibility(View.VISIBLE);

        initWebView();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //to receive the back key
        getView().setFocusableInTouchMode(true);
        // The root view must be focusable in touch mode and hold focus for its key listener to
        // receive back presses.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the WebView listener, this one lets non-down events and back presses
                // under an unknown parent pass through by returning false.
                if( event.getAction() != KeyEvent.ACTION_DOWN ) return false;

                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    LogHelper.e(TAG, "CertificationWebViewFragment KeyEvent.KEYCODE_BACK");
                    Fragment parentFragment = getParentFragment();
                    if(parentFragment instanceof TermsFragment) {
                        ((TermsFragment)getParentFragment()).hideCertificationWebViewFragment();
                        return true;
                    }
                    else if(parentFragment instanceof CallSettingFragment) {
                        ((CallSettingFragment)getParentFragment()).hideCertificationWebViewFragment();
                        return true;
                    }
                    else if(parentFragment instanceof SelectPersonalCertificationFragment) {
                        ((SelectPersonalCertificationFragment)getParentFragment()).hideCertificationWebViewFragment();
                        return true;
                    }
                }
                return false;
            }
        } );
    }

    private void initWebView() {
        LogHelper.d(TAG, "initWebView");
        WebSettings settings = mWebView.getSettings();

        // JavaScript must be enabled for the page to call the bridge and for sendMessageToHtml's
        // javascript: URL to run.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);

        settings.setDisplayZoomControls(false); //돋보기 이미지 줌표시
        settings.setSupportZoom(true);          //돋보기 이미지 줌사용

        settings.setDefaultTextEncodingName("UTF-8");

        settings.setSaveFormData(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        mWebView.setWebViewClient(new SSLWebViewContect() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                long totalTime = System.currentTimeMillis() - startTime;
                LogHelper.e(TAG, "loading time is = " + totalTime );
                syncProgressbar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startTime = System.currentTimeMillis();
                syncProgressbar.setVisibility(View.VISIBLE);
            }
        });

        mAlertWebChromeClient = new AlertWebChromeClient();
        mWebView.setWebChromeClient(mAlertWebChromeClient);

        // Routes the page's confirmCert call to the parent. CallSettingFragment receives no
        // birthday, and SelectPersonalCertificationFragment also receives the certification type.
        signUpBridge = new SignUpBridge(getContext());
        signUpBridge.setCertificationNotifyInterface(new SignUpBridge.CertificationNotifyInterface() {
            @Override
            public void notifyCertificationResult(String code, String name, String phone, String birthday) {
                Fragment parentFragment = getParentFragment();
                if(parentFragment instanceof TermsFragment) {
                    ((TermsFragment)getParentFragment()).notifyCertificationResult(code, name, phone, birthday);
                }
                else if(parentFragment instanceof CallSettingFragment) {
                    ((CallSettingFragment)getParentFragment()).notifyCertificationResult(code, name, phone);
                }
                else if(parentFragment instanceof SelectPersonalCertificationFragment) {
                    ((SelectPersonalCertificationFragment)getParentFragment()).notifyCertificationResult(code, name, phone, birthday, certifi_type);
                }

            }
        });

        // The page reaches the bridge as the global JavaScript object signUpBridge, for example
        // signUpBridge.confirmCert(...).
        mWebView.addJavascriptInterface(signUpBridge, "signUpBridge");
        String url = "";
        if(certifi_type == CERTIFI_MOBILE) {
            url = ServerAddress.GOOD_TEL_MOBILE_CERTIFICATION;
        }
        else if (certifi_type == CERTIFI_IPIN) {
            url = ServerAddress.GOOD_TEL_IPIN_CERTIFICATION;
        }
        else {
            // For an unknown type nothing is loaded, and the progress bar made visible in
            // onCreateView stays visible.
            LogHelper.e(TAG, "BAD CER TYPE");
            return;
        }

        LogHelper.e(TAG, "Certification web loadUrl = " + url);
        mWebView.loadUrl(url);
    }

    /**
     * Calls the page's getId function with msg as a single-quoted string. Backslashes, quotes and
     * line breaks are escaped first, so "it's" is sent as it\'s. A null msg is concatenated as the
     * text null, so getId receives the variable null rather than a string.
     */
    public void sendMessageToHtml(String msg){
        // escape so the message stays inside the quoted JavaScript string
        String escaped = msg == null ? null : msg.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        mWebView.loadUrl("javascript:getId('"+escaped+"')");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Tells the chrome client that its owning view is gone when this fragment's view is
        // destroyed.
        if (mAlertWebChromeClient!= null)
            mAlertWebChromeClient.onDestoryOwnerView();
    }
}
