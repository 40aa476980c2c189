/*
 * Displays one of two web pages in a WebView, chosen by the company value stored in shared
 * preferences. onCreateView inflates the layout and configures the WebView, then exposes a bridge
 * object to page scripts and loads the page. customBackPressed lets the host activity send back
 * presses into the WebView history first.
 */
package kr.ne.pridania.MainMenuUI.Eple;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.ExtraService.ExtraServiceBridge;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.WebClient.SSLWebViewContect;
import kr.ne.pridania.aar.LogHelper;

/**
 * Shows the company specific Eple WiFi page in a WebView.
 */
public class EpleSubCompanyFragment extends Fragment implements MainActivity.BackPressedInterface {
    private static final String TAG = "EpleSubCompanyFragment";
    /**
     * Both constants are compared with the stored company value to pick which page to load.
     */
    public static final String EPLE_WIFI_SORISAM = "voucher";
    public static final String EPLE_WIFI_WORLDROAMING = "worldroaming";

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View eple = inflater.inflate(R.layout.fragment_cetrification_webview, container, false);

        mWebView = eple.findViewById(R.id.webView);

        // mWebView must be assigned before this call, because initWebView configures it.
        initWebView();
        return eple;
    }

    private void initWebView(){
        LogHelper.d(TAG, "initWebView");
    	WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // With LOAD_NO_CACHE, each load fetches from the network rather than from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        ExtraServiceBridge extraServiceBridge = new ExtraServiceBridge(getContext());
        // Page JavaScript reaches the bridge under the name extraServiceBridge, which works only
        // because JavaScript is enabled above.
        mWebView.addJavascriptInterface(extraServiceBridge, "extraServiceBridge");

        // Both overrides only call super, so page handling is that of SSLWebViewContect.
        mWebView.setWebViewClient(new SSLWebViewContect(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        String urlStr = ServerAddress.HTTPS_SERVER_ADDRESS;
        String myCompany = SharedPreferenceManager.getMyCompany(getContext());
        // For example, a stored value of "voucher" loads the server address followed by
        // "/eple_wifi/sorisam_main.html?device_type=a".
        if(myCompany.equals(EPLE_WIFI_SORISAM)){
            urlStr += "/eple_wifi/sorisam_main.html?device_type=a";
            mWebView.loadUrl(urlStr);
        }else if(myCompany.equals(EPLE_WIFI_WORLDROAMING)){
            urlStr += "/eple_wifi/worldroaming_main.html?device_type=a";
            mWebView.loadUrl(urlStr);
        }else{
            // Any other company value only logs an error, leaving the WebView empty.
            LogHelper.e(TAG, "unknow company");
        }
    }

    @Override
    public boolean customBackPressed() {
        if (mWebView == null) {
            return false;
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            return false;
        }
    }
}
