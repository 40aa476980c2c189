/*
 * Lets the user browse web pages in an embedded WebView and save the visible page as a JPEG
 * capture. On creation it wires the back, capture and forward buttons and sets up the WebView and
 * URL field. It then asks the server which start page to load, falling back to DEFAULT_SITE. The
 * SSLWebViewContect client tracks loading through loadFinish, and a capture is refused until that
 * flag is true. A successful capture opens WebViewCaptureCheckActivity, and when that returns
 * RESULT_OK this activity also returns RESULT_OK and finishes.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraWebCapture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.collection.SimpleArrayMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.MainSeverRequest;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class WebViewCaptureActivity extends BaseAppCompatActivity {
    private static final String TAG = "WebViewCaptureActivity";

    private static final String DEFAULT_SITE = "https://naver.com/";

    private WebView mWebView;
    private EditText mInputUrlEdit;
    private RelativeLayout mDeleteURL;

    private RelativeLayout mPrevWebWrap, mCaptureWebWrap, mFordWebWrap;

    /**
     * Starts true so a capture is allowed before any page has started. onPageStarted sets it false
     * and onPageFinished sets it true again.
     */
    private boolean loadFinish = true;
    /**
     * Overwritten by the server's reply in requestWebCaptureInitPage before that address is
     * loaded.
     */
    private String loadWebSight = DEFAULT_SITE;

    /**
     * Registered as a field initializer so it exists before the activity is created, as the
     * Activity Result API requires. Only RESULT_OK is passed on; any other result leaves the user
     * in the browser to capture again.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        setContentView(R.layout.activity_web_view_capture);

        mWebView = findViewById(R.id.webView);
        mInputUrlEdit = findViewById(R.id.inputURLEdit);
        mInputUrlEdit.clearFocus();

        mDeleteURL = findViewById(R.id.deleteURL);
        // Moving focus to the clear button keeps the URL field from starting out focused.
        mDeleteURL.requestFocus();

        mPrevWebWrap = findViewById(R.id.prevWebWrap);
        mPrevWebWrap.setOnClickListener(webButtonClickListener);
        mCaptureWebWrap = findViewById(R.id.captureWebWrap);
        mCaptureWebWrap.setOnClickListener(webButtonClickListener);
        mFordWebWrap = findViewById(R.id.fordWebWrap);
        mFordWebWrap.setOnClickListener(webButtonClickListener);

        // The WebView needs its client and settings in place before the server reply calls
        // loadUrl.
        initWebView();
        requestWebCaptureInitPage();
    }

    /**
     * Sends a GET request for the "WEB_CAPTURE" menu contents, with the company, user type and
     * access token. The callback ignores replies with any other title. A null result or the
     * literal "not defined" falls back to DEFAULT_SITE, and whichever address is chosen is then
     * loaded.
     */
    private void requestWebCaptureInitPage() {
        SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
        params.put("company", SharedPreferenceManager.getMyCompany(this));
        params.put("contents", "WEB_CAPTURE");
        params.put("user_type", DBManager.getInstance(this).selectUserInfo().member_type);
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        MainSeverRequest request = new MainSeverRequest(WebViewCaptureActivity.this, MainSeverRequest.REQUEST_GET_MENU_CONTENTS, params);
        request.setGETMethod();

        request.setMenuContentsInterface(new MainSeverRequest.MenuContentsInterface() {
            @Override
            public void notifyMenuContents(String title, String result) {
                if (title != null && title.equals("WEB_CAPTURE")) {
                    if (result != null && !result.equals("not defined")) {
                        loadWebSight = result;
                    } else {
                        loadWebSight = DEFAULT_SITE;
                    }
                    mWebView.loadUrl(loadWebSight);
                }
            }
        });
        request.execute();
    }

    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        // This override only calls super, so SSLWebViewContect.onPageFinished still clears the
        // loading state and refreshes the buttons.
        mWebView.setWebViewClient(new SSLWebViewContect() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // The field first shows DEFAULT_SITE even if the server picks another page; onPageStarted
        // later replaces it with the URL actually loading.
        mInputUrlEdit.setText(DEFAULT_SITE);
        mInputUrlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent event) {
                // Only the keyboard's Go action is handled. Returning false for any other action
                // leaves it to the default handling.
                if( keyCode == EditorInfo.IME_ACTION_GO) {
                    LogHelper.d(TAG, "onEditorAction = " + textView.getText().toString());

                    textView.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputUrlEdit.getWindowToken(), 0);

                    String callUrl = textView.getText().toString();
                    if(!callUrl.toLowerCase().startsWith("http") ) {
                        LogHelper.d(TAG, "No start http url..");
                        callUrl = "http://" + callUrl;
                        mInputUrlEdit.setText(callUrl);
                    }

                    // Focus moves off the field again while the typed address loads.
                    mDeleteURL.requestFocus();

                    mWebView.loadUrl(callUrl);
                    return true;
                }
                return false;
            }
        });

        mInputUrlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button is visible only while the field has text. INVISIBLE keeps its
                // space in the layout.
                if( charSequence.length() > 0 ) {
                    mDeleteURL.setVisibility(View.VISIBLE);
                } else {
                    mDeleteURL.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        // Puts the cursor after the prefilled address; any exception is ignored.
        try {
            mInputUrlEdit.setSelection(mInputUrlEdit.getText().toString().length());
        } catch (Exception ex) { }

        mDeleteURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputUrlEdit.setText("");
            }
        });
    }

    /**
     * A single listener serves all three buttons and tells them apart by view id. Back and forward
     * do nothing when the history has no entry in that direction. Capture opens the check screen
     * only when takeCaptureWebPage reports success.
     */
    View.OnClickListener webButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.prevWebWrap) {
                if(mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            } else if (id == R.id.captureWebWrap) {
                if (takeCaptureWebPage()) {
                    Intent intent = new Intent(WebViewCaptureActivity.this, WebViewCaptureCheckActivity.class);
                    launcher.launch(intent);
                }
            } else if (id == R.id.fordWebWrap) {
                if(mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        }
    };

    /**
     * Runs after each page finishes so that the back and forward buttons match the WebView's
     * history.
     */
    private void setWebMoveButton() {
        if(mWebView.canGoBack())
            mPrevWebWrap.setEnabled(true);
        else
            mPrevWebWrap.setEnabled(false);
        if(mWebView.canGoForward())
            mFordWebWrap.setEnabled(true);
        else
            mFordWebWrap.setEnabled(false);
    }

    /**
     * While a page is loading, it shows a toast and returns false without capturing. Otherwise it
     * copies the WebView's drawing cache into a bitmap and writes it as JPEG at quality 100 to
     * ChatUtils' temporary photo path. That replaces any earlier capture, and
     * WebViewCaptureCheckActivity reads the same path. Any exception while drawing or saving
     * returns false.
     */
    private boolean takeCaptureWebPage() {
        LogHelper.d(TAG, "takeCaptureWebPage START");
        if (!loadFinish) {
            Toast.makeText(this, R.string.chat_webpage_loding, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            mWebView.setDrawingCacheEnabled(true);
            // createBitmap makes a copy, so the bitmap stays usable after the cache is turned off
            // on the next line.
            Bitmap capturedBitmap = Bitmap.createBitmap(mWebView.getDrawingCache());
            mWebView.setDrawingCacheEnabled(false);

            if (capturedBitmap != null) {
                try {
                    String filePath = ChatUtils.getTempPhotoPath(this);
                    File file = new File(filePath);
                    OutputStream outStream = new FileOutputStream(file);
                    capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                    outStream.flush();
                    outStream.close();

                    // The bitmap is recycled once written, because later steps read the file
                    // rather than this object.
                    capturedBitmap.recycle();
                } catch (Exception ex) {
                    LogHelper.e(TAG, "Error save capture screen " + ex.getMessage());
                    return false;
                }
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, "Error takeCaptureWebPage " + ex.getMessage());
            return false;
        }

        LogHelper.d(TAG, "takeCaptureWebPage END");
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * Keeps navigation inside this WebView and keeps the loading flag, URL field and history
     * buttons in step with page loads.
     */
    public class SSLWebViewContect extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Defers entirely to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean  shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the URL here and returning true keeps link taps inside this WebView. The new
            // load fires onPageStarted again.
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogHelper.d(TAG, "onPageStarted " + url);
            loadFinish = false;

            // Each page that starts loading overwrites whatever the user typed in the URL field.
            mInputUrlEdit.setText(url);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            loadFinish = true;
            setWebMoveButton();
        }
    }
}
