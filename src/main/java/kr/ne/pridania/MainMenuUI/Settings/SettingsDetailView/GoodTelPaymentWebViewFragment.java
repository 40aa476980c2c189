/*
 * Shows the server's payment, history, balance, coupon and automatic-payment pages for a numeric
 * menu id taken from the fragment arguments. onCreateView loads the stored user row and the
 * display language, then makeLoadUrl builds targetSite for that id. goPaymentAction then either
 * hands the page to an external browser or a dialog flow, or lets initWebView load it here. Pages
 * loaded in place call back through a JavaScript bridge named "signUpBridge", whose callbacks open
 * further server URLs externally, load them in the same WebView, or restart the app. targetSite is
 * shared by all of these, so makeLoadUrl has to run before goPaymentAction, startWebBrowser or
 * initWebView read it.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.SignUpBridge;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.WebClient.AlertWebChromeClient;
import kr.ne.pridania.WebClient.SSLWebViewContect;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Most ways out of this screen finish the host activity or restart the app. None of them step back
 * through the WebView's page history.
 */
public class GoodTelPaymentWebViewFragment extends Fragment {
    private static final String TAG = "GoodTelPaymentWebViewFragment";
    private WebView mWebView;
    private ProgressBar syncProgressbar;
    /**
     * Set to the wall-clock time in milliseconds each time the WebView client reports a page
     * start.
     */
    private long startTime = 0;
    /**
     * URL that is loaded or opened. It stays empty until makeLoadUrl runs, and goPaymentAction or
     * notifyPaymentInfo may overwrite it later.
     */
    private String targetSite = "";
    private View mView;
    /**
     * Kept so onDestroyView can release it. It stays null when initWebView never ran, for example
     * for menu 44 or while a member-type dialog is still open.
     */
    private AlertWebChromeClient	mAlertWebChromeClient;
    /**
     * Two-letter language code sent as the "lan" query parameter. "ko" only lasts until
     * onCreateView replaces it with the display locale's language.
     */
    private String localLanguage = "ko";

    /**
     * User row read once in onCreateView. The bridge callbacks and the regch_type check read it
     * instead of querying the database again.
     */
    private UserInfo myInfo;
    /**
     * Screen selector from the arguments. Ids 40 to 45 get their own URL, title and back handling,
     * and -1 means the argument was missing.
     */
    private int menuID;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        // A missing key yields -1. The host activity is then finished and a null view is returned,
        // so onViewCreated does not run and no method sees an invalid id.
        menuID = getArguments().getInt("menuID", -1);
        if ( menuID == -1 ) {
            getActivity().finish();
            return null;
        }

        myInfo = DBManager.getInstance(getContext()).selectUserInfo();

        Locale locale;
        // The DISPLAY locale category only exists from API 24, so older devices fall back to the
        // default locale. A Korean display locale gives "ko".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Locale.getDefault(Locale.Category.DISPLAY);
        } else {
            locale = Locale.getDefault();
        }
        localLanguage = locale.getLanguage();
        LogHelper.d(TAG, "localLanguage = " + localLanguage);

        mView = inflater.inflate(R.layout.fragment_cetrification_webview, container, false);

        mWebView = (WebView)mView.findViewById(R.id.webView);
        // This listener takes over the back key; see webViewOnKeyListener.
        mWebView.setOnKeyListener(webViewOnKeyListener);

        syncProgressbar = (ProgressBar) mView.findViewById(R.id.syncProgressbar);
        syncProgressbar.setVisibility(View.VISIBLE);

        // This must come before goPaymentAction. Menu 44 opens the targetSite built here, and menu
        // 40 may replace it.
        makeLoadUrl();

        // true means the page is not loaded now, so the "payment in progress" text stays up while
        // a dialog or external browser takes over. false loads targetSite in the WebView at once.
        if ( goPaymentAction() ) {
            TextView txt = (TextView) mView.findViewById(R.id.paymentInProgressTxt);
            txt.setVisibility(View.VISIBLE);
        } else {
            initWebView();
        }

        return mView;
    }

    /**
     * Returns true when the page must not be loaded immediately. For menu 44 it opens the coupon
     * URL externally. For menu 40 it branches on the stored member type, read fresh from the
     * database. The "temp wait" type with regch_type "OT" gets a rebuilt URL and returns false so
     * it loads here. Any other "temp wait" user gets a non-cancelable dialog that restarts the
     * app. The "temp" type must confirm before the page loads, or cancel to restart. All other ids
     * return false.
     */
    private boolean goPaymentAction() {

        LogHelper.d(TAG, "goPaymentAction menuID = " + menuID);
        switch ( menuID ) {
            case 40:
                String user_type = DBManager.getInstance(getContext()).selectUserInfo().member_type;

                // equalsIgnoreCase is called on the enum's type string, so a null member_type just
                // fails the test instead of throwing.
                if ( CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_TEMP_WAIT.getType().equalsIgnoreCase(user_type) ) {
                    UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
                    String package_name = getContext().getPackageName();

                    String protocol = ServerAddress.HTTPS_SERVER_ADDRESS;

                    String method = "/payment.html";

                    // Exact, case-sensitive comparison against "OT". It is made on the row cached
                    // in onCreateView, not the fresh one just read.
                    if (myInfo.regch_type.equals("OT")) {

                        LogHelper.d(TAG, "goPaymentAction OT Type");

                        // The same parameters as the menu-40 URL from makeLoadUrl, plus
                        // OBTDepoing=1. It replaces targetSite before onCreateView calls
                        // initWebView.
                        targetSite = protocol + method + "?id=" + userInfo.user_id
                                + "&recommendId" + "=" + userInfo.rec_cd
                                + "&DEVICE_TYPE=A"
                                + "&PACKAGE_NAME" + "=" + package_name
                                + "&lan" + "=" + localLanguage + "&versions" + "="
                                + CommUtil.getVersionCode(getContext())
                                + "&OBTDepoing=1";

                        return false;
                    }

                    // Not cancelable, so the user can only confirm, and confirming restarts the
                    // application.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.settings_payment_now_payment_reflecting)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CommUtil.reStartApplication(getContext(), "goPaymentAction SETTINGS_GOODTEL_PAYMENT");
                                }
                            })
                            .show();
                } else if ( CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_TEMP.getType().equalsIgnoreCase(user_type) ) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                            .setTitle(R.string.common_confirm)
                            .setMessage(R.string.settings_payment_first_payment)
                            .setIcon(R.drawable.ic_alram_yellow_36)
                            .setCancelable(false)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hides the progress text that onCreateView showed, then loads
                                    // targetSite in place.
                                    TextView txt = (TextView) mView.findViewById(R.id.paymentInProgressTxt);
                                    txt.setVisibility(View.GONE);
                                    initWebView();
                                }
                            })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommUtil.reStartApplication(getContext(), "goPaymentAction MEMBER_TYPE_TEMP");
                        }
                    }).show();
                }
                break;
            case 44:
                startWebBrowser();
                return true;
            default:
                return false;
        }

        // Reached only after the menu-40 branch.
        return true;
    }

    /**
     * Opens targetSite outside the app. It first tries the browser package named in setPackage. If
     * that package is not installed, ActivityNotFoundException triggers a second attempt with no
     * package, so the system picks any handler for the URL. In both cases the host activity is
     * then finished.
     */
    private void startWebBrowser() {
        Uri uri = Uri.parse(targetSite);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Uri uriIntent = Uri.parse(targetSite);
            Intent intentTar = new Intent(Intent.ACTION_VIEW, uriIntent);
            intentTar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null package lifts the restriction set on the first intent.
            intentTar.setPackage(null);
            getContext().startActivity(intentTar);
        }
        // Posted to the UI thread and run whichever intent started, so this screen closes once the
        // external browser has it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        });
    }

    /**
     * Builds the page URL for menuID by plain string concatenation, with no URL encoding of the
     * values. Every branch except 44 writes url_prams, which is copied into targetSite at the end.
     * Menu 44 writes targetSite directly. For example, menu 43 gives HTTPS_SERVER_ADDRESS +
     * "/payment_balance.html?id=<user_id>&recommendId=<rec_cd>&DEVICE_TYPE=A&voip=<sip
     * id>&balance=Y&lan=ko&pswd=<password>".
     */
    private void makeLoadUrl() {
        UserInfo info = DBManager.getInstance(getContext()).selectUserInfo();
        String package_name = getContext().getPackageName();
        String url = ServerAddress.HTTPS_SERVER_ADDRESS;
        // Starts as the bare server address. Each case except 44 overwrites it.
        String url_prams = ServerAddress.HTTPS_SERVER_ADDRESS;

        switch ( menuID ) {
            case 40:

                url_prams = url + "/payment.html?id=" + info.user_id
                        + "&recommendId=" + info.rec_cd
                        + "&DEVICE_TYPE=A"
                        + "&PACKAGE_NAME=" + package_name
                        + "&lan" + "=" + localLanguage + "&versions" + "="
                        + CommUtil.getVersionCode(getContext());
                break;
            case 41:
                // Differs from menu 40 only by adding the voip parameter.
                url_prams = url + "/payment.html?id=" + info.user_id
                        + "&recommendId=" + info.rec_cd
                        + "&DEVICE_TYPE=A"
                        + "&voip=" + info.user_sip_id
                        + "&PACKAGE_NAME=" + package_name
                        + "&lan=" + localLanguage
                        + "&versions=" + CommUtil.getVersionCode(getContext());
                break;
            case 42:
                url_prams = url + "/payment_history.html?id=" + info.user_id
                        + "&recommendId=" + info.rec_cd
                        + "&DEVICE_TYPE=A"
                        + "&voip=" + info.user_sip_id
                        + "&payHistory=Y"
                        + "&lan=" + localLanguage
                        + "&pswd=" + info.user_pswd;
                break;
            case 43:
                url_prams = url + "/payment_balance.html?id=" + info.user_id
                        + "&recommendId=" + info.rec_cd
                        + "&DEVICE_TYPE=A"
                        + "&voip=" + info.user_sip_id
                        + "&balance=Y"
                        + "&lan=" + localLanguage
                        + "&pswd=" + info.user_pswd;

                break;
            case 44:
                // Goes straight into targetSite because startWebBrowser reads that field. The
                // check below then keeps url_prams, still the bare address, from replacing it.
                targetSite = url + "/coupon.html?id=" + info.user_id
                        + "&DEVICE_TYPE=A"
                        + "&voip=" + info.user_sip_id
                        + "&PACKAGE_NAME=" + package_name
                        + "&lan=" + localLanguage
                        + "&coupon=Y";
                break;
            case 45:
                url_prams = url + "/payment_cardautopay.html?id=" + info.user_id
                        + "&voip=" + info.user_sip_id
                        + "&capr=Y&DEVICE_TYPE=A";
                break;
            default:

                // Any unlisted id still gets the payment page, with only id, recommendId and
                // DEVICE_TYPE.
                url_prams = url + "/payment.html?id=" + info.user_id
                        + "&recommendId=" + info.rec_cd
                        + "&DEVICE_TYPE=A";
                break;
        }

        if ( menuID != 44 )
            targetSite = url_prams;

        // the query may carry the account password, so only the address is logged
        LogHelper.d(TAG, "makeLoadUrl = " + targetSite.split("\\?")[0]);
    }

    /**
     * Back-key policy per menu. Menu 40 asks before cancelling, and confirming logs out and
     * restarts. Menu 41 closes at once when the WebView shows the result page "payres.jsp",
     * otherwise it asks first. Menus 42, 43 and 45 close immediately. Menu 44 and unknown ids do
     * nothing.
     */
    private void checkBackKeyEvent() {
        if ( menuID == 40 ) {
            showAlertDlg(R.string.sign_up_canecl_payment_and_exit);
        } else if ( menuID == 41 ) {
            String url = Uri.parse(mWebView.getUrl()).getLastPathSegment();
            if (TextUtils.equals("payres.jsp", url)) {
                getActivity().finish();
            } else {
                showAlertDlg(R.string.sign_up_canecl_payment);
            }
        } else if ( menuID == 42 ) {
            getActivity().finish();
        } else if ( menuID == 43 ) {
            getActivity().finish();
        } else if ( menuID == 45 ) {
            getActivity().finish();
        }
    }

    /**
     * Shows a cancelable confirmation with the given message. What confirm does depends on menuID:
     * 40 clears the login flag and restarts the application, 41 finishes the activity, and any
     * other id just dismisses. Cancel, back or an outside tap only dismiss.
     */
    private void showAlertDlg(int msgID) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(msgID)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( menuID == 40 ) {
                            LogHelper.d(TAG, "GoodTelPaymentWebViewFragment set logout");
                            // The login flag is cleared before the restart is requested.
                            SharedPreferenceManager.setLoginStatus(getContext(), false);
                            CommUtil.reStartApplication(getContext(), "showAlertDlg");
                        } else if ( menuID == 41 ) {
                            getActivity().finish();
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view becomes focusable and focus moves to the WebView, so key events reach
        // webViewOnKeyListener. This root listener only logs back presses and returns false, so it
        // never consumes a key.
        getView().setFocusableInTouchMode(true);
        mWebView.requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {

                if( event.getAction() != KeyEvent.ACTION_DOWN ) {
                    return false;
                }

                if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                    LogHelper.e(TAG, "onViewCreated KeyEvent.KEYCODE_BACK");
                }

                return false;
            }
        });

        // The title is only set when the host is SettingsDetailViewActivity. The id-to-title
        // mapping matches the menus built in makeLoadUrl, and unlisted ids get the generic payment
        // title.
        if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
            int titleId = R.string.settings_payment;
            if ( menuID == 40 || menuID == 41) {
                titleId = R.string.settings_do_payment; // 결제하기
            } else if ( menuID == 42 ) {
                titleId = R.string.settings_payment_history; //결제 이력
            } else if ( menuID == 43 ) {
                titleId = R.string.settings_payment_check_balance_expir; // 잔액 및 만료일 확인
            } else if ( menuID == 45 ) {
                titleId = R.string.settings_auto_payment; // 자동 결제
            } else if ( menuID == 44 ) {
                titleId = R.string.settings_paymemt_coupon_charge;
            }

            ((SettingsDetailViewActivity) getActivity()).setTitleSettings(getString
                    (titleId));
        }
    }

    /**
     * Configures the WebView, installs a client that toggles the progress bar, registers the
     * JavaScript bridge, and then loads targetSite. It is reached from onCreateView or from the
     * "temp" member dialog. Either way makeLoadUrl has already run.
     */
    private void initWebView() {
        LogHelper.d(TAG, "initWebView");

        WebSettings webSettings = mWebView.getSettings();
        // Scripts must run for the server pages to call the "signUpBridge" interface.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true); // 줌 지원 용 컨트롤 표시여부 true(on)/false(off)
        webSettings.setLoadWithOverviewMode(true); // 컨텐츠 사이즈 맞추기
        webSettings.setUseWideViewPort(true); // wide viewport 설정 / 메타태그 설정을 따름
        webSettings.setDisplayZoomControls( false ); // 줌 버튼
        webSettings.setSupportZoom( true ); // 줌 기능

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSaveFormData( false );
        webSettings.setDatabaseEnabled(true);
        // DOM storage and the database setting are turned on for the server pages' scripts.
        webSettings.setDomStorageEnabled(true);

        //웹뷰 기존 캐쉬를 사용하지 않도록 처리.
        //해당 변수를 설정하지 않을경우 일정데이터를 네트워크에서 불러확한후 일정시간동안은
        //캐쉬영역의(캐싱된)데이터를 화면에 표시해줌
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The anonymous subclass calls super in both overrides, so SSLWebViewContect's own
        // handling still runs.
        mWebView.setWebViewClient(new SSLWebViewContect(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // the query may carry the account password, so only the address is logged
                LogHelper.d(TAG, "onPageFinished = " + (url != null ? url.split("\\?")[0] : null));
                long endTime = System.currentTimeMillis();

                // The bar is shown again by onPageStarted, so it is visible across every load,
                // including redirects and pages loaded by notifyPaymentInfo.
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

        // The page calls these callbacks from JavaScript, and WebView runs JavaScript interface
        // methods off the UI thread. That is why every callback that touches views, dialogs or the
        // activity posts the work with runOnUiThread.
        SignUpBridge bridge = new SignUpBridge(getContext());
        bridge.setConfirmChargeInterface(new SignUpBridge.ConfirmChargeInterface() {
            // Called when the page reports a completed charge; the argument is only logged. The
            // member type is read again. A "temp" member gets a non-cancelable dialog that clears
            // the login flag and restarts the app, and every other member just closes the
            // activity.
            @Override
            public void notifyConfirmCharge(String startActivity) {
                LogHelper.d(TAG, "notifyConfirmCharge : " + startActivity);
                String user_type = DBManager.getInstance(getContext()).selectUserInfo().member_type;

                if ( CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_TEMP.getType().equalsIgnoreCase(user_type) ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                                    .setTitle(R.string.common_confirm)
                                    .setMessage(R.string.settings_payment_ok_re_login)
                                    .setIcon(R.drawable.ic_alram_yellow_36)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LogHelper.d(TAG, "setConfirmChargeInterface set logout");
                                            SharedPreferenceManager.setLoginStatus(getContext(), false);
                                            CommUtil.reStartApplication(getContext(), "notifyConfirmCharge");
                                        }
                                    }).create()
                                    .show();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    });
                }
            }
        });

        bridge.setPaymentInfoInterface(new SignUpBridge.PaymentInfoInterface() {

            // Builds a request URL on port 8443 from the page's arguments and opens it in an
            // external browser, with the same package fallback as startWebBrowser. Any other
            // exception is only logged. The activity is finished afterwards even if no browser
            // could be started. lgd_buyerid is sent as "userid", top_user_id as "LGD_PRODUCTINFO",
            // and DEVICE_TYPE is always "A".
            public void notifyPayPalInfo(String payment_job_type,
                                         String agent_code, String lgd_buyerid, String complex,
                                         String pProduct_code, String expiration_date, String price,
                                         String can_use_date, String top_code, String lgd_amount,
                                         String top_user_id, String package_name, String net_amount,
                                         String paypal_account, String deviceType) {

                try {
                    // Only this value is URL-encoded; the rest are inserted as the page passed
                    // them. UTF-8 is always supported, so the catch only logs.
                    top_user_id = URLEncoder.encode(top_user_id, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogHelper.e(TAG, "UnsupportedEncodingException " + e.getMessage());
                }

                String url = ServerAddress.HTTPS_SERVER_ADDRESS + ":8443/skyrtcAuth/paypal/paypal.jsp?"
                        + "job_type" + "=" + payment_job_type
                        + "&agent_code=" + agent_code
                        + "&userid=" + lgd_buyerid
                        + "&Svcno=" + complex
                        + "&Prod_cod=" + pProduct_code
                        + "&Exp_month=" + expiration_date
                        + "&Basic_fee=" + price
                        + "&limit_cod=" + can_use_date
                        + "&Topup_value=" + top_code
                        + "&LGD_AMOUNT=" + lgd_amount
                        + "&LGD_PRODUCTINFO=" + top_user_id
                        + "&PACKAGE_NAME=" + package_name
                        + "&amount=" + net_amount
                        + "&business=" + paypal_account
                        + "&DEVICE_TYPE=A";

                LogHelper.d(TAG, "notifyPayPalInfo uri = " + Uri.parse(url).toString());
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogHelper.e(TAG, "have no Chrome browser");
                    Uri uriIntent = Uri.parse(url);
                    Intent intentTar = new Intent(Intent.ACTION_VIEW, uriIntent);
                    intentTar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentTar.setPackage(null);
                    getContext().startActivity(intentTar);
                } catch (Exception e) {
                    LogHelper.e(TAG, "can not start browser" + e.getMessage());
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void notifyPaymentInfo(String job_type, String agent_code, String id,
                                          String complex, String pProduct_code, String expiration_date,
                                          String price, String top_code, String product_info,
                                          String limit_code, String lgd_amount, String usable_pay,
                                          String email, String package_name, String close_date, String deviceType)
            {
                String encoded_product_info = null;
                try {
                    encoded_product_info = URLEncoder.encode(product_info, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogHelper.e(TAG, "UnsupportedEncodingException " + e.getMessage());
                }

                OrgUserInfo userDataByName = null;
                String lgd_buyer = "";
                // The lookup uses the user id cached in myInfo, not the id argument the page
                // passed.
                userDataByName = ManageAllContactInfo.getInstance(getContext()).getOrgUserInfoById(myInfo.user_id);
                if ( userDataByName != null ) {
                    lgd_buyer = userDataByName.username != null ? userDataByName.username : "";
                }

                final String url = ServerAddress.HTTPS_SERVER_ADDRESS + ":8443" + "/skyrtcAuth/paymb/payreq_crossplatform.jsp?"
                        + "job_type" + "=" + job_type
                        + "&agent_code=" + agent_code
                        + "&userid=" + id
                        + "&Svcno=" + complex
                        + "&Prod_cod=" + pProduct_code
                        + "&Exp_month=" + expiration_date
                        + "&Basic_fee=" + price
                        + "&Topup_value=" + top_code
                        + "&LGD_PRODUCTINFO=" + encoded_product_info
                        + "&limit_cod=" + limit_code
                        + "&LGD_AMOUNT=" + lgd_amount
                        + "&LGD_CUSTOM_USABLEPAY=" + usable_pay
                        + "&LGD_BUYEREMAIL=" + email
                        + "&PACKAGE_NAME=" + package_name
                        + "&LGD_CLOSEDATE=" + close_date
                        + "&DEVICE_TYPE=" + deviceType
                        + "&lgd_buyer="  + lgd_buyer
                        ;

                LogHelper.d(TAG, "notifyPaymentInfo uri = " + Uri.parse(url).toString());
                // Loading a URL must happen on the UI thread. targetSite is updated there too, so
                // later reads of the field see the page now shown.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        targetSite = Uri.parse(url).toString();
                        mWebView.loadUrl(targetSite);
                    }
                });
            }

            @Override
            public void notifyProductInfo(String url) {
                LogHelper.d(TAG, "notifyProductInfo = " + url);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Uri uriIntent = Uri.parse(url);
                    Intent intentTar = new Intent(Intent.ACTION_VIEW, uriIntent);
                    intentTar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentTar.setPackage(null);
                    getContext().startActivity(intentTar);
                }
            }

            @Override
            public void notifyCardAutoPayment() {
                String package_name = getContext().getPackageName();

                String url = ServerAddress.HTTPS_SERVER_ADDRESS + ":8443/skyrtcAuth/cardmb/SmartXpay_CardBillingAuth.jsp?"
                        + "userid" + "=" + myInfo.user_id
                        + "&voip=" + myInfo.user_sip_id
                        + "&DEVICE_TYPE=A"
                        + "&PACKAGE_NAME" + "=" + package_name;

                LogHelper.d(TAG, "notifyCardAutoPayment uri = " + Uri.parse(url).toString());

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogHelper.e(TAG, "have no Chrome browser");
                    Uri uriIntent = Uri.parse(url);
                    Intent intentTar = new Intent(Intent.ACTION_VIEW, uriIntent);
                    intentTar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentTar.setPackage(null);
                    getContext().startActivity(intentTar);
                } catch (Exception e) {
                    LogHelper.e(TAG, "can not start browser" + e.getMessage());
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void notifyConfirmCardAutoPayment() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });
            }

        });

        // Page scripts reach the bridge under the name "signUpBridge". Injected objects only
        // appear after the next page load, so registering before loadUrl is what makes the bridge
        // available on targetSite.
        mWebView.addJavascriptInterface(bridge, "signUpBridge");
        mWebView.loadUrl(targetSite);
    }

    /**
     * Returning true for every event that is not ACTION_DOWN consumes key-up events before the
     * WebView sees them. Back on key-down goes to checkBackKeyEvent and is consumed too, so the
     * WebView never goes back through its own history. Other key-down events return false and
     * reach the WebView.
     */
    View.OnKeyListener webViewOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey( View v, int keyCode, KeyEvent event ) {

            if( event.getAction() != KeyEvent.ACTION_DOWN ) {
                return true;
            }

            if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                LogHelper.d(TAG, "webview KeyEvent.KEYCODE_BACK");
                checkBackKeyEvent();
                return true;
            }

            return false;
        }
    };
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mAlertWebChromeClient != null) {
            mAlertWebChromeClient.onDestoryOwnerView();
        }
    }
}
