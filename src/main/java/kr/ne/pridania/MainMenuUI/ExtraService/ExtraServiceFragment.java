/*
 * Hosts a WebView that loads a fixed site with JavaScript, zoom and DOM storage enabled, and
 * exposes the bridge to page scripts as extraServiceBridge. When each page starts, the client
 * shows the progress bar and tells the bridge whether the page's host matches the site's host,
 * ignoring case. When the page finishes, the bar is hidden. Back presses step back through the
 * WebView history.
 */
package kr.ne.pridania.MainMenuUI.ExtraService;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.WebClient.AlertWebChromeClient;
import kr.ne.pridania.WebClient.SSLWebViewContect;
import kr.ne.pridania.aar.LogHelper;

/**
 * Shows an external service site in a WebView.
 */
public class ExtraServiceFragment extends Fragment implements MainActivity.BackPressedInterface {
	private final static String TAG = "ExtraServiceFragment";
	private View mView = null;

	private WebView mWebView;
	private String targetSite = "";

	private AlertWebChromeClient mAlertWebChromeClient;
	private ExtraServiceBridge extraServiceBridge;

	private ProgressBar syncProgressbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogHelper.d(TAG, "onCreateView");
		mView = inflater.inflate(R.layout.fragment_extra_service_layout, container, false);
		mWebView = mView.findViewById(R.id.webView);

		syncProgressbar = mView.findViewById(R.id.syncProgressbar);
		syncProgressbar.setVisibility(View.VISIBLE);

		// Must run before initWebView, because both the first load and every host check read
		// targetSite.
		makeLoadUrl();
		initWebView();

		return mView;
	}

	private void makeLoadUrl(){
		targetSite = "https://www.daum.net";
	}

	private void initWebView(){
		LogHelper.d(TAG, "initWebView");

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setSaveFormData(false);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new SSLWebViewContect(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogHelper.d(TAG, "onPageFinished = " + url);
				syncProgressbar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				syncProgressbar.setVisibility(View.VISIBLE);
				// For example, a page at another host sets false, so loadUrl and makeCall return
				// without acting, while any path on the site's own host sets true. A URL with no
				// host gives a null host, which compares as false.
				extraServiceBridge.setSitePage(Uri.parse(targetSite).getHost().equalsIgnoreCase(Uri.parse(url).getHost()));
			}
		});

		mAlertWebChromeClient = new AlertWebChromeClient();
		mWebView.setWebChromeClient(mAlertWebChromeClient);

		// Created before loadUrl, so the bridge exists before onPageStarted can dereference it.
		extraServiceBridge = new ExtraServiceBridge(getContext());
		mWebView.addJavascriptInterface(extraServiceBridge, "extraServiceBridge");

		mWebView.loadUrl(targetSite);
	}

	/**
	 * Returns true only after it has actually gone back one history entry; false leaves the back
	 * press to the caller.
	 */
	public boolean webViewCanGoBack(){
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(mAlertWebChromeClient != null){
			mAlertWebChromeClient.onDestoryOwnerView();
		}
	}

	@Override
	public boolean customBackPressed() {
		return webViewCanGoBack();
	}
}
