/*
 * Shows one terms page in a WebView inside a parent fragment and turns the Back key into a call on
 * the parent instead of WebView navigation. onCreateView inflates the layout, wires a key listener
 * on the WebView, reads the target URL from the arguments and calls initWebView. initWebView
 * configures the view, installs a client that shows the progress bar from page start until page
 * finish, and starts the load. onViewCreated adds a second Back handler on the root view, so Back
 * is also caught while focus is outside the WebView.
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

import kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment.TermsFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.WebClient.SSLWebViewContect;
import kr.ne.pridania.aar.LogHelper;

public class TermsWebViewFragment extends Fragment {
    private static final String TAG = TermsWebViewFragment.class.getSimpleName();
    /**
     * Argument key carrying the URL to load; when the key is absent, the usage-terms address is
     * used.
     */
    public static final String WHICH_TERMS = "whichTerms";

    private View mView;
    private WebView mWebView;
    private ProgressBar syncProgressbar;

    /**
     * Set in onPageStarted and read in onPageFinished; each finish is measured from the most
     * recent start.
     */
    private long startTime = 0;
    private String targetSite = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_cetrification_webview, container, false);

        mWebView = (WebView)mView.findViewById(R.id.webView);
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every non-down event, the key release included, is reported as handled, so only
                // the down press decides; a down press of another key returns false and goes on to
                // the WebView.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed even when the parent is not a TermsFragment, so it never
                    // steps back through the WebView's own page history.
                    if (getParentFragment() instanceof TermsFragment) {
                        ((TermsFragment) getParentFragment()).hideCertificationWebViewFragment();
                    }
                    return true;
                }

                return false;
            }
        });

        syncProgressbar = (ProgressBar)mView.findViewById(R.id.syncProgressbar);
        syncProgressbar.setVisibility(View.VISIBLE);

        // Read before initWebView, because that method loads this value.
        targetSite = getArguments().getString(WHICH_TERMS, ServerAddress.GOOD_TEL_TERMS_USING_SITE);
        initWebView();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be focusable and hold focus to receive key events; without these two
        // calls this listener would not fire.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LogHelper.e(TAG, "CertificationWebViewFragment KeyEvent.KEYCODE_BACK");
                        // Unlike the WebView's listener, Back here is consumed only when the
                        // parent is a TermsFragment; otherwise false lets the activity handle it.
                        if (getParentFragment() instanceof TermsFragment) {
                            ((TermsFragment) getParentFragment()).hideCertificationWebViewFragment();
                            return true;
                        }
                    }
                }

                return false;
            }
        });
    }

    private void initWebView() {
        LogHelper.d(TAG, "initWebView");
        WebSettings mWebSetting = mWebView.getSettings();
        mWebSetting.setJavaScriptEnabled(true);
        mWebSetting.setBuiltInZoomControls(true);
        mWebSetting.setLoadWithOverviewMode(true);
        mWebSetting.setUseWideViewPort(true);
        mWebSetting.setDisplayZoomControls(false);
        mWebSetting.setSupportZoom(true);
        mWebSetting.setDefaultTextEncodingName("UTF-8");
        mWebSetting.setSaveFormData(false);
        mWebSetting.setDatabaseEnabled( true );
        mWebSetting.setDomStorageEnabled( true );
        mWebSetting.setCacheMode( WebSettings.LOAD_DEFAULT );

        mWebView.setWebViewClient(new SSLWebViewContect() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // WebView 로딩 end 한 시간 구하기
                long endTime             = System.currentTimeMillis();
                // Example: a start at 1,000 ms and a finish at 1,350 ms logs 350.
                long LoadingTime         = endTime - startTime;
                LogHelper.e(TAG, "loading time is = " + LoadingTime);

                // Hidden on finish; onPageStarted shows it again for any later navigation, such as
                // a link tapped inside the terms page.
                syncProgressbar.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // WebView 로딩 시작 시간 구하기
                startTime = System.currentTimeMillis();

                syncProgressbar.setVisibility(View.VISIBLE);
            }
        });

        mWebView.loadUrl(targetSite);
    }

}
