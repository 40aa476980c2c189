/*
 * Drives the app's entry screen: an optional three-page first-run guide, the required and optional
 * permission requests, then either an automatic login with the credentials kept in the local user
 * database or a manual ID/password form. Every login path ends in goLogin. It blocks rooted
 * devices and sends the request through MainSeverRequest. On success, resultLoginSuccess saves the
 * returned SIP settings, tokens and preferences, builds the main-menu feature map and opens
 * MainActivity with any push or share extras this activity was started with. Failures map server
 * codes to dialogs, and code 494 leads into a phone-number or SMS identity check. Fields such as
 * strID, strPWD and udid are shared state: earlier steps fill them and later requests read them,
 * so the call order matters.
 */
package kr.ne.pridania.MainMenuUI.Login;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.gun0912.tedpermission.PermissionListener;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseAuth.FirebaseAuthManager;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp2.SignUpActivity2;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.CompanyMeta;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.ServerHttpManage.HttpRequestServerAddress;
import kr.ne.pridania.ServerHttpManage.MainSeverRequest;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.RootDetect;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the login button only; the keyboard Done action on the
 * password field reuses the same onClick with a null view, which works because onClick never reads
 * its argument.
 */
public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener {
    final static String TAG = "LoginActivity";
    private static final int REQUEST_PERMISSION_CHECK = 1400;

    /**
     * Message codes for mHandler: MSG_WHAT_LOGIN starts an automatic login and MSG_WHAT_SMS_AUTH
     * opens the verification-code popup; both are posted with a short delay instead of running
     * inline.
     */
    private static final int MSG_WHAT_LOGIN = 100;
    private static final int MSG_WHAT_SMS_AUTH = 200;

    private TextView version = null;

    /**
     * True only when the stored record has a non-empty ID, a non-empty password and an auto-login
     * flag of "Y". It decides whether a failed or aborted login must bring the hidden form back,
     * because an automatic attempt hides it.
     */
    private boolean mAutoLogin = false;
    private AppCompatButton mLoginButton = null;
    private ProgressBar loginLoadingProgressBar = null;

    /**
     * Credentials of the current attempt, filled from the form, the stored record or the debug
     * dialog. Login params, rooting history, bridge auth and the saved user record all read these
     * fields instead of taking parameters.
     */
    private String strID = null;
    private String strPWD = null;
    /**
     * Empty until logDeviceInfo runs from requestGetSiteMeta; in the normal flow every request
     * that sends udid is reached only after that point.
     */
    private String udid = "";
    private String countryIso = "";

    /**
     * Set from need_pswd_update in the login response, where "1" means true. It is forwarded to
     * MainActivity as need_pswd_update only when true.
     */
    private boolean mustChangePW = false;

    private AppCompatEditText idInput, pswdInput;
    private LinearLayout login_input_form;

    private ImageView logoImage, show_pass_btn;

    /**
     * Feature flags keyed by menu name, filled by setMainMenuListParams and passed whole to
     * MainActivity as the serializable extra main_menu_list; it stays empty if login never reaches
     * that step.
     */
    private HashMap<String, Boolean> mMainMenuMap = new HashMap<>();
    private boolean mSignUp = false; //회원가입 플래그
    private boolean mFindIdPw = false; //ID PW 찾기 플래그



    private TextView signUpBtnWrap, searchIDBtn, searchPWBtn;
    /**
     * Unlike mAutoLogin, this records the signin_type of the last request built by setLoginInfo
     * (true for "A"), and it is the value MainActivity receives as isAutoLogin.
     */
    private boolean isAutoLogin = false;
    /**
     * Assigned only inside checkForeceAppUpdate, which first seeds both with the installed app's
     * values; otherwise goMainMenu forwards the field defaults, 0 and null.
     */
    private int server_version_code;
    private String server_version_name;

    private AlertDialog findIDPWDlg = null;
    private ProgressDialog asyncDialog = null;
    private AlertDialog debugLoginDialog = null;
    /**
     * Set only after a successful debug login; goMainMenu then skips turning auto login on and
     * adds the debugLogin extra.
     */
    private boolean debugLogin = false;

    /**
     * Push payloads copied from the launching intent by getIntentValue and forwarded unchanged by
     * goMainMenu. func is shared by the chat, SMS and MO SMS keys, so when several are present the
     * last one read wins.
     */
    private String conference_roomKey;
    private String mo_sms_roomKey;
    private String noticeIdx;
    private String func;
    private String sms_roomKey;
    private String roomKey;
    private ProgressDialog barProgressDialog;
    private Toast downloadToast;

    private ViewPager2 guideViewPager;

    /**
     * Target name for a downloaded APK; VersionDownloadProcess replaces it with the package name
     * plus .apk before downloading.
     */
    private String savedFileName = "webrtcphone.apk";

    /**
     * Created on the main thread together with the activity, so its messages run there. Posting
     * instead of calling directly lets the current UI work, such as showing the progress bar or
     * dismissing a dialog, finish first. The login message builds params with signin_type A from
     * the strID and strPWD that goAutoLogin set just before posting.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_LOGIN:
                    goLogin(setLoginInfo(true));
                    break;

                // SMS Auth 팝업 표시
                case MSG_WHAT_SMS_AUTH:
                    showInputSMSAuthPopup();
                    break;
            }
        }
    };

    /**
     * The order matters: setComponent must bind the views before setEvent and hideLoginForm touch
     * them. The form starts hidden so nothing can be typed until the permissions and the
     * stored-login check decide whether to show it. The back callback is registered first so it
     * covers the whole life of the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.d(TAG, "[LoginActivity] onCreate BuildConfig.COMPANY_NUM ===>>>>> SAMPLECORP");

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        setOwnerActivity(this);

        // Below Lollipop a no-media marker file is written through CommUtil before anything else.
        if (!CommUtil.isUpperLollipopVersion()) {
            CommUtil.writeNoMediaFile(this);
        }

        setContentView(R.layout.activity_login2);

        getIntentValue();

        setComponent();

        setEvent();

        hideLoginForm();

        // A failed Play Services check is only logged; login continues.
        if (!CommUtil.checkPlayServices(this)) {
            LogHelper.e(TAG, "do not support GCM Service");
        }

        // 가이드 페이지 표시 확인
        if (!SharedPreferenceManager.isShownGuidePage(this)) {
            // On first run the guide is shown and login waits until hideGuidePage is called; later
            // runs go straight to the permission and login chain.
            showGuidePage();
        } else {
            startLoginProcess();
        }
    }

    /**
     * 가이드 페이지 View 표시
     */
    private void showGuidePage() {
        // The pager gets a three-page adapter and becomes visible; the page-change callback adds
        // nothing beyond the base class.
        GuidePagerAdapter adapter = new GuidePagerAdapter(this);
        guideViewPager.setAdapter(adapter);

        // ViewPager 페이지 변경 리스너
        guideViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        guideViewPager.setVisibility(View.VISIBLE);
    }

    /**
     * 가이드 페이지 View 숨김
     */
    public void hideGuidePage() {
        // Public so the guide pages can end the guide. Saving the shown flag before starting the
        // login chain makes later launches skip the guide.
        guideViewPager.setVisibility(View.GONE);
        SharedPreferenceManager.setShowGuidePage(this, true);
        startLoginProcess();
    }

    /**
     * Constructs a NotificationHelper without keeping the instance, so only its constructor's work
     * takes effect. It then starts the permission chain that eventually reaches startLogin.
     */
    private void startLoginProcess() {
        new NotificationHelper(this);

        checkDefaultPermission();
    }

    /**
     * Fixed three pages: ViewPager2 asks for positions 0, 1 and 2, and GuideFragment.newInstance
     * builds each one for that position.
     */
    private class GuidePagerAdapter extends FragmentStateAdapter {
        public GuidePagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return GuideFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * 로그인전 필수 접근권환 활성화 체크
     * 권한이 제대로 성정되지 않은 상태에서 로그인을 실행하는 경우는
     * 애플리케이션 내부 로직에 문제될 수 있으므로
     * 권한 활성화 여부를 체크하여 부여가 되어야 로그인 실행
     */
    private void checkDefaultPermission() {

        // Required permissions come from PermissionConst. Granting all of them moves on to the
        // optional set; any denial shows a toast and closes the activity, so no login is attempted
        // without them. The third argument is the message text passed to CommUtil.permissionCheck.
        String packages[] = PermissionConst.makeApplicationPermission(this);

        CommUtil.permissionCheck(this, new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                // 필수 권한 허용 후 Sub 권한 체크
                checkSubPermission();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(LoginActivity.this, R.string.login_fail_by_permission, Toast.LENGTH_SHORT).show();
                finish();
            }

        }, getString(R.string.login_fail_by_permission3), packages);

    }

    /**
     * 추가 권한 체크 - 최초 한번만 요청하고 허용 여부와 관계없이 로그인 진행
     */
    private void checkSubPermission() {

        // Optional permissions are requested at most once: the preference flag is cleared before
        // asking, and both grant and denial go on to requestGetSiteMeta. A null or empty list, or
        // a flag already cleared, skips the prompt entirely.
        String packages[] = PermissionConst.makeSubPermission(this);

        if (packages == null || packages.length == 0) {
            requestGetSiteMeta();
        } else {
            if (SharedPreferenceManager.getShowSubPermission(this)) {
                SharedPreferenceManager.setShowSubPermission(this, false);

                CommUtil.permissionCheck(this, new PermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        requestGetSiteMeta();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        requestGetSiteMeta();
                    }

                }, null, packages);
            } else {
                requestGetSiteMeta();
            }
        }

    }

    /**
     * logDeviceInfo must run here because it fills udid, which setLoginInfo and the bridge
     * requests send. The sign-up and ID/PW search links are enabled unconditionally before
     * startLogin, so showLoginForm displays them.
     */
    private void requestGetSiteMeta() {

        logDeviceInfo();
        mSignUp = true;
        mFindIdPw = true;
        startLogin();

    }

    /**
     * 강제 앱 업데이트 체크 프로세스
     */
    private void checkForeceAppUpdate() {
        // Seeds the server version fields with the installed version, so MainActivity still gets
        // values if the check gives none. It then asks the server for the newest version of this
        // package for device type "a". A JSON building error returns without starting login.
        String packages = getPackageName();
        LogHelper.d(TAG, "checkForeceAppUpdate packages = " + packages);

        final int app_version_code = CommUtil.getVersionCode(this);
        server_version_code = app_version_code;
        server_version_name = CommUtil.getVersionName(this);


        JSONObject body = new JSONObject();

        try {
            body.put("device_type", "a");
            body.put("packages", packages);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Uses a 10-second timeout and tags the request with TAG, the tag onStop passes when
        // cancelling pending requests.
        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_CHECK_NEW_VERSION, body);
        request.setRequestTimeOut(10000);
        request.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {

            @Override
            public void notifyResult(String result) {
                try {
                    // The response is a JSON array whose first element is parsed again as a JSON
                    // object from its string form. An update is forced only when the server code
                    // is larger and force_update is exactly "1". Installed 120 with server 125 and
                    // "1" shows the popup. Server 125 with "0", or server 120 with "1", goes on to
                    // startLogin.
                    JSONArray serverList = new JSONArray(result);
                    JSONObject row = new JSONObject(serverList.getString(0));
                    String forceupdate = row.getString("force_update");
                    server_version_code = row.getInt("apk_version_code");
                    server_version_name = row.getString("versions");

                    if (server_version_code > app_version_code && forceupdate != null && forceupdate.equals("1")) {
                        LogHelper.d(TAG, "showAppUpdateGuidePopup server_version_code = " + server_version_code + " , app_version_code = " + app_version_code);
                        showAppUpdateGuidePopup();
                    } else {
                        startLogin();
                    }


                } catch (Exception e) {

                    // Any parse error or missing key falls back to a normal login instead of
                    // blocking the user.
                    LogHelper.e(TAG, "error checkForeceAppUpdate notifyNewVersion " + e.getMessage());

                    startLogin();
                }
            }

            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * The positive button opens the store page through CommUtil.openAppRating and closes the
     * activity. Cancelling only shows a toast and does not resume the login chain, so the form
     * stays hidden.
     */
    private void showAppUpdateGuidePopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle(R.string.common_update_help);
        builder.setMessage(R.string.common_update_desc);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.common_player_store, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommUtil.openAppRating(LoginActivity.this);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(LoginActivity.this, R.string.common_cancel_update, Toast.LENGTH_SHORT).show();
            }
        });

        builder.show();
    }

    /**
     * 로그인 정보 ( ID, PWD ) 를 가지고 있으면서 자동로그인 체크된 경우 자동로그인 시도
     * - 자동로그인 '아니오'  :   자동로그인을 시도하지않고, ID 는 출력해야함
     * - 저장된 사용자 정보가 없으면 기본 정보 생성 후 로그인 폼 표시
     */
    private void startLogin() {

        // Reads the single stored user record. If one exists, mAutoLogin chooses between an
        // automatic attempt and a prefilled manual form. If none exists, a default record is
        // inserted first, so the later selectUserInfo calls in showLoginForm, goAutoLogin and
        // resultLoginSuccess find a row.
        UserInfo userInfo = DBManager.getInstance(getApplicationContext()).selectUserInfo();

        if (userInfo != null) {
            // Example: ID "abc" with a stored password but auto_login "N" gives false, so the form
            // opens with "abc" prefilled and no request is sent.
            mAutoLogin = (userInfo.user_id != null && !userInfo.user_id.isEmpty() && userInfo.user_pswd != null && !userInfo.user_pswd.isEmpty() && "Y".equals(userInfo.auto_login));

            if (mAutoLogin) {
                goAutoLogin(true);
            } else {
                goAutoLogin(false);
            }
        } else {
            LogHelper.d(TAG, "[LoginActivity] first login");
            UserInfo info = new UserInfo("Y", "0", "", "", "", "", "", "");
            DBManager.getInstance(this).insertUserInfo(info);

            showLoginForm();
        }
    }

    /**
     * Binds the views and writes the installed version name into the version label as "v."
     * followed by the name.
     */
    private void setComponent() {
        login_input_form = (LinearLayout) findViewById(R.id.login_input_form);
        mLoginButton = (AppCompatButton) findViewById(R.id.loginButton);
        idInput = (AppCompatEditText) findViewById(R.id.idInput);
        pswdInput = (AppCompatEditText) findViewById(R.id.pswdInput);
        loginLoadingProgressBar = (ProgressBar) findViewById(R.id.loginLoadingProgressBar);

        // 회원가입 링크
        signUpBtnWrap = (TextView) findViewById(R.id.signUpBtnWrap);
        searchIDBtn = (TextView) findViewById(R.id.searchIDBtn);
        searchPWBtn = (TextView) findViewById(R.id.searchPWBtn);

        version = (TextView) findViewById(R.id.pridania_version);
        version.setText("v." + CommUtil.getVersionName(this));

        logoImage = (ImageView) findViewById(R.id.logoImage);
        show_pass_btn = findViewById(R.id.show_pass_btn);

        // 가이드 페이지 ViewPager
        guideViewPager = (ViewPager2) findViewById(R.id.guide_pager);
    }

    private void setEvent() {

        mLoginButton.setOnClickListener(this);

        pswdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the password keyboard clears focus, hides the keyboard and
                // submits through onClick(null), the same path as the login button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    hideKeyboard();
                    onClick(null);
                    return true;
                }
                return false;
            }
        });

        // 회원가입 이벤트 및 ID / 비밀번호 찾기 이벤트
        signUpBtnWrap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LoginActivity.this, SignUpActivity2.class);
                // CLEAR_TOP brings back an existing sign-up activity in the back stack instead of
                // stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        searchIDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 opens the ID search, which asks for an email; mode 1 opens the password
                // search, which asks for the user ID.
                findIDorPW(0);
            }
        });

        searchPWBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findIDorPW(1);
            }
        });

        show_pass_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowHidePass(view);
            }
        });


    }

    /**
     * Switches the password field between masked and plain text by swapping its transformation
     * method and changes the eye icon to match. The tint is applied again each time because the
     * background resource is replaced.
     */
    public void ShowHidePass(View view) {
        if (view.getId() == R.id.show_pass_btn) {

            if (pswdInput.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                ((ImageView) (view)).setBackgroundResource(R.drawable.ic_visibility_off);

                //Show Password
                pswdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((ImageView) (view)).setBackgroundResource(R.drawable.ic_visibility);

                //Hide Password
                pswdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            ((ImageView) (view)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.login_pw_view_btn)));

            try {
                // Puts the cursor back at the end of the text after the switch; any exception here
                // is ignored.
                pswdInput.setSelection(pswdInput.getText().length());
            } catch (Exception e) {

            }
        }

    }

    /**
     * Non-cancelable spinner dialog. Each call creates a new one and overwrites asyncDialog, so
     * hideAsyncProgress closes only the latest.
     */
    private void showAsyncProgress(String msg) {
        asyncDialog = new ProgressDialog(this);
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(msg);
        asyncDialog.show();
    }

    private void hideAsyncProgress() {
        if (asyncDialog != null && asyncDialog.isShowing()) {
            asyncDialog.dismiss();
        }
    }

    /**
     * 사용자 ID / 비밀번호 찾기 팝업 - 입력값으로 API 호출함.
     */
    private void findIDorPW(final int mode) {

        // Both sections start hidden and only the one for the mode is shown; a mode other than 0
        // or 1 shows neither, and its confirm button sends nothing.
        View bodyView = getLayoutInflater().inflate(R.layout.find_id_pw_layout, null);
        LinearLayout search_id_layout = (LinearLayout) bodyView.findViewById(R.id.search_id_layout);
        LinearLayout search_pw_layout = (LinearLayout) bodyView.findViewById(R.id.search_pw_layout);
        final EditText inputEmail = (EditText) bodyView.findViewById(R.id.inputEmail);
        final EditText inputID = (EditText) bodyView.findViewById(R.id.inputID);

        search_id_layout.setVisibility(View.GONE);
        search_pw_layout.setVisibility(View.GONE);

        if (mode == 0) {
            search_id_layout.setVisibility(View.VISIBLE);
        } else if (mode == 1) {
            search_pw_layout.setVisibility(View.VISIBLE);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setView(bodyView);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Standard dialog buttons close the dialog after this handler, so an empty field
                // just closes it without a request.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (mode == 0) {
                    String email = inputEmail.getText().toString().trim();
                    if (email == null || email.isEmpty()) {
                        return;
                    }

                    findIDfromServer(email);
                    imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
                } else if (mode == 1) {
                    String id = inputID.getText().toString().trim();
                    if (id == null || id.isEmpty()) {
                        return;
                    }

                    findPWfromServer(id);
                    imm.hideSoftInputFromWindow(inputID.getWindowToken(), 0);
                }
            }
        });

        findIDPWDlg = builder.show();
    }

    /**
     * Sends the email with language "ko". The callback shows the sent toast for 200, the
     * no-such-user toast for 410 and an unknown-failure toast for any other code, and hides the
     * progress dialog in every case.
     */
    private void findIDfromServer(String email) {
        showAsyncProgress(getString(R.string.common_in_progress));

        SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
        postParams.put("email", email);
        postParams.put("lang", "ko");

        MainSeverRequest request = new MainSeverRequest(this, MainSeverRequest.REQUEST_FIND_USER_ID, postParams);
        MainSeverRequest.FindUserIdPwInterface callback = new MainSeverRequest.FindUserIdPwInterface() {

            @Override
            public void notifyFindUserIdPw(int resultCode) {
                LogHelper.d(TAG, "findIDfromServer notifyFindUserIdPw = " + resultCode);
                if (resultCode == 200) {
                    Toast.makeText(LoginActivity.this, R.string.settings_namecard_sent, Toast.LENGTH_SHORT).show();
                } else if (resultCode == 410) {
                    Toast.makeText(LoginActivity.this, R.string.toast_no_user_information, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.login_failed_unknown, Toast.LENGTH_SHORT).show();
                }

                hideAsyncProgress();
            }
        };

        request.setFindUserIdInterface(callback);
        request.execute();
    }

    /**
     * Same result handling as findIDfromServer, but the request is keyed by user_id.
     */
    private void findPWfromServer(String id) {
        showAsyncProgress(getString(R.string.common_in_progress));

        SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
        postParams.put("user_id", id);
        postParams.put("lang", "ko");

        MainSeverRequest request = new MainSeverRequest(this, MainSeverRequest.REQUEST_FIND_USER_PW, postParams);
        MainSeverRequest.FindUserIdPwInterface callback = new MainSeverRequest.FindUserIdPwInterface() {

            @Override
            public void notifyFindUserIdPw(int resultCode) {
                LogHelper.d(TAG, "findPWfromServer notifyFindUserIdPw = " + resultCode);

                if (resultCode == 200) {
                    Toast.makeText(LoginActivity.this, R.string.settings_namecard_sent, Toast.LENGTH_SHORT).show();
                } else if (resultCode == 410) {
                    Toast.makeText(LoginActivity.this, R.string.toast_no_user_information, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.login_failed_unknown, Toast.LENGTH_SHORT).show();
                }

                hideAsyncProgress();
            }
        };

        request.setFindUserIdInterface(callback);
        request.execute();
    }

    /**
     * 디버깅용 로그인 Popup
     */
    private void makeDebugLoginInput() {

        // Debug login sends only the ID and password to the debug endpoint. Success sets
        // debugLogin and reuses resultLoginSuccess; failure shows no message. The dialog is
        // dismissed as soon as the request is sent, not when the answer arrives.
        final View bodyView = getLayoutInflater().inflate(R.layout.debug_login_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle("Debug Login");
        builder.setView(bodyView);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                debugLoginDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final EditText idText = (EditText) bodyView.findViewById(R.id.user_id);
                final EditText pwText = (EditText) bodyView.findViewById(R.id.user_pw);

                if (idText.getText().toString().trim().isEmpty() || pwText.getText().toString().trim().isEmpty()) {
                    return;
                }

                // Stored in the shared fields because resultLoginSuccess saves strID and strPWD
                // into the user record.
                strID = idText.getText().toString().trim();
                strPWD = pwText.getText().toString().trim();

                SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
                postParams.put("user_id", strID);
                postParams.put("password", strPWD);

                MainSeverRequest request = new MainSeverRequest(LoginActivity.this, MainSeverRequest.REQUEST_LOGIN_DEBUG, postParams);
                MainSeverRequest.LoginInterface callback = new MainSeverRequest.LoginInterface() {

                    @Override
                    public void notifyLogin(Bundle idBundle, CompanyMeta companyMeta, boolean isSuccess) {
                        if (isSuccess) {
                            debugLogin = true;
                            resultLoginSuccess(idBundle, companyMeta);
                        }
                    }
                };

                request.setLoginInterface(callback);
                request.execute();

                debugLoginDialog.dismiss();
            }
        });

        debugLoginDialog = builder.create();
        debugLoginDialog.show();
    }

    /**
     * 키보드 내리기
     */
    private void hideKeyboard() {
        // Any view's window token identifies the same window, so the password field's token hides
        // the keyboard for the whole screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pswdInput.getWindowToken(), 0);
    }

    /**
     * 자동로그인 실행
     */
    private void goAutoLogin(boolean doAutoLogin) {

        // With doAutoLogin, the stored credentials go into strID and strPWD and the login is
        // posted 10 ms later through mHandler, so the progress bar and hidden form below take
        // effect before goLogin runs. Without it, only the stored ID is put in the field, with the
        // cursor at its end, and the form is shown.
        LogHelper.d(TAG, "goAutoLogin = " + doAutoLogin);

        UserInfo info = DBManager.getInstance(this).selectUserInfo();

        if (doAutoLogin) {
            strID = info.user_id;
            strPWD = info.user_pswd;

            Message msg = mHandler.obtainMessage(MSG_WHAT_LOGIN);
            mHandler.sendMessageDelayed(msg, 10);

            showProgressBar(true);
            hideLoginForm();
        } else {
            if (info.user_id != null) {
                idInput.setText(info.user_id);
                try {
                    idInput.setSelection(info.user_id.length());
                } catch (Exception e) {
                }
            }
            showLoginForm();
        }
    }

    /**
     * View visibility : GONE
     */
    private void hideLoginForm() {
        // The sign-up link and its divider use GONE, while the search links and their divider use
        // INVISIBLE, which keeps their space in the layout.
        login_input_form.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.GONE);
        signUpBtnWrap.setVisibility(View.GONE);
        findViewById(R.id.signUpBtnWrap_divider).setVisibility(View.GONE);
        searchIDBtn.setVisibility(View.INVISIBLE);
        searchPWBtn.setVisibility(View.INVISIBLE);
        findViewById(R.id.searchIDBtn_divider).setVisibility(View.INVISIBLE);
    }

    /**
     * View visibility : VISIBLE
     */
    private void showLoginForm() {
        // mSignUp and mFindIdPw decide which links show. The stored ID is written into the field
        // on every call, which also refills it after a failed automatic attempt.
        login_input_form.setVisibility(View.VISIBLE);
        mLoginButton.setVisibility(View.VISIBLE);

        if (mSignUp) {
            signUpBtnWrap.setVisibility(View.VISIBLE);
            findViewById(R.id.signUpBtnWrap_divider).setVisibility(View.VISIBLE);
        } else {
            signUpBtnWrap.setVisibility(View.GONE);
            findViewById(R.id.signUpBtnWrap_divider).setVisibility(View.GONE);
        }

        if (mFindIdPw) {
            searchIDBtn.setVisibility(View.VISIBLE);
            searchPWBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.searchIDBtn_divider).setVisibility(View.VISIBLE);
        } else {
            searchIDBtn.setVisibility(View.INVISIBLE);
            searchPWBtn.setVisibility(View.INVISIBLE);
            findViewById(R.id.searchIDBtn_divider).setVisibility(View.INVISIBLE);
        }

        UserInfo info = DBManager.getInstance(this).selectUserInfo();
        if (info.user_id != null) {
            idInput.setText(info.user_id);
            try {
                idInput.setSelection(info.user_id.length());
            } catch (Exception e) {
            }
        }
    }

    /**
     * PUSH 알림메세지 클릭해서 앱실행시 넘어오는 값
     */
    private void getIntentValue() {
        // Reads push extras once, from onCreate; the remaining extras (consult talk, missed calls,
        // VMS, FAX, share data) are read directly from getIntent in goMainMenu.
        if (getIntent().hasExtra("kr.ne.pridania.push_chat_room_key")) {
            roomKey = getIntent().getStringExtra("kr.ne.pridania.push_chat_room_key");
            func = getIntent().getStringExtra("func");

            LogHelper.d(TAG, "getIntentValue roomKey = " + roomKey + " , func = " + func);
        }

        if (getIntent().hasExtra("kr.ne.pridania.RequestNoticeView")) {
            noticeIdx = getIntent().getStringExtra("kr.ne.pridania.RequestNoticeView");

            LogHelper.d(TAG, "getIntentValue noticeIdx = " + noticeIdx);
        }

        if (getIntent().hasExtra("kr.ne.pridania.push_sms_room_key")) {
            sms_roomKey = getIntent().getStringExtra("kr.ne.pridania.push_sms_room_key");
            func = getIntent().getStringExtra("func");

            LogHelper.d(TAG, "getIntentValue sms_roomKey = " + sms_roomKey + " , func = " + func);
        }

        if (getIntent().hasExtra("kr.ne.pridania.push_mo_sms_room_key")) {
            mo_sms_roomKey = getIntent().getStringExtra("kr.ne.pridania.push_mo_sms_room_key");
            func = getIntent().getStringExtra("func");

            LogHelper.d(TAG, "getIntentValue mo_sms_roomKey = " + mo_sms_roomKey + " , func = " + func);
        }

        if (getIntent().hasExtra("kr.ne.pridania.push_video_chat_room_key")) {
            conference_roomKey = getIntent().getStringExtra("kr.ne.pridania.push_video_chat_room_key");
            LogHelper.d(TAG, "getIntentValue conference_roomKey = " + conference_roomKey);
        }

    }

    public void showAlertDialog(int resource) {
        showAlertDialog(getString(resource));
    }

    /**
     * Shows msg under a fixed confirm title; the confirm button only dismisses. Both overloads
     * serve the login-failure and bridge-auth results.
     */
    public void showAlertDialog(String msg) {

        View bodyView = getLayoutInflater().inflate(R.layout.layout_alert_body, null);
        TextView title = (TextView) bodyView.findViewById(R.id.title);
        TextView message = (TextView) bodyView.findViewById(R.id.message);

        title.setText(R.string.common_confirm);
        message.setText(msg);

        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)

                .setView(bodyView)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }

    @Override
    public void onClick(View v) {
        // Reads and trims both fields; if either is empty, an alert is shown and the server is not
        // contacted. Otherwise the request is built with signin_type M.
        strID = idInput.getText().toString().trim();
        strPWD = pswdInput.getText().toString().trim();

        LogHelper.i(TAG, "Click Login Btn id : " + strID);

        if (strID.isEmpty() || strPWD.isEmpty()) {
            LogHelper.i(TAG, "id or pwd is empty");
            showAlertDialog(R.string.alert_dialog_id_pw_check);
            return;
        }

        hideKeyboard();

        showProgressBar(true);

        goLogin(setLoginInfo(false));
    }

    /**
     * 로그인 요청 파라미터 구성
     * @param isAutoLogin 자동로그인 여부 (signin_type A / M)
     * @return 로그인 요청 파라미터
     */
    private SimpleArrayMap<String,String> setLoginInfo(boolean isAutoLogin) {
        // Builds the login form body: the credentials, the push token from preferences, device
        // type "F", udid, model, OS release and app version. The flag also sets this.isAutoLogin,
        // the value later forwarded to MainActivity.
        String token = SharedPreferenceManager.getGCMTokenPreferences(this);

        SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
        postParams.put("user_id", strID);
        postParams.put("password", strPWD);
        postParams.put("token", token);

        postParams.put("device_type", "F");
        postParams.put("udid", udid);
        postParams.put("device_model", Build.MODEL);
        postParams.put("os_ver", Build.VERSION.RELEASE);
        postParams.put("app_ver", CommUtil.getVersionName(this));

        if (isAutoLogin) {
            postParams.put("signin_type", "A");
            this.isAutoLogin = true;
        } else {
            postParams.put("signin_type", "M");
            this.isAutoLogin = false;
        }

        return postParams;
    }

    /**
     * 루팅이라 판단될 경우 로그인 실행 되지 않고 경고 팝업 출력, 확인시 종료
     */
    private void showRootingPopup() {
        // Confirm closes the activity; nothing here continues the login.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setTitle(R.string.common_waring);
        builder.setMessage(R.string.common_cant_use_rooting_phone);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginActivity.this.finish();
            }
        });

        builder.show();
    }

    /**
     * 루팅일 경우 루팅 로그 히스토리 생성
     */
    private void requestRootingLogHistory() {
        // Reports the blocked attempt with the current strID, udid and push token. No callback is
        // given, so the result is not examined.
        String token = SharedPreferenceManager.getGCMTokenPreferences(this);

        JSONObject body = new JSONObject();

        try {
            body.put("userid", strID);
            body.put("device_type", "F");
            body.put("udid", udid);
            body.put("token", token);
        } catch (Exception e) {
        }

        VolleyHttpRequest request = new VolleyHttpRequest(HttpRequestServerAddress.REQUEST_SAVE_ROOTING_LOGIN_HISTORY, body);
        request.request(TAG, null);
    }

    /**
     * 루팅폰 검사 후 로그인 요청
     */
    private void goLogin(SimpleArrayMap<String,String> postParams) {

        // Root detection runs on every attempt, automatic or manual. A rooted device gets the
        // spinner hidden, a history report and a popup that ends the activity; otherwise the
        // request goes out.
        boolean isRoting = new RootDetect().check_rooted();

        if (isRoting) {

            showProgressBar(false);

            requestRootingLogHistory();

            showRootingPopup();
        } else {
            requestLoginCheck(postParams);
        }
    }

    private void requestLoginCheck(SimpleArrayMap<String,String> postParams) {

        // Both outcomes come through the LoginInterface callback. Success carries the account
        // bundle and company meta; failure carries a bundle with the code and message that
        // resultLoginFail reads.
        MainSeverRequest request = new MainSeverRequest(this, MainSeverRequest.REQUEST_LOGIN, postParams);
        MainSeverRequest.LoginInterface callback = new MainSeverRequest.LoginInterface() {

            @Override
            public void notifyLogin(Bundle idBundle, CompanyMeta companyMeta, boolean isSuccess) {
                if (isSuccess) {
                    resultLoginSuccess(idBundle, companyMeta);
                } else {
                    resultLoginFail(idBundle);
                }
            }
        };

        request.setLoginInterface(callback);
        request.execute();

    }

    private void showProgressBar(boolean show) {
        // INVISIBLE instead of GONE, so hiding the bar does not shift the layout.
        loginLoadingProgressBar.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 통화 화면 상태면 finish 만 하고, 아니면 MainActivity 실행
     */
    private void goMainMenu() {
        // If a call screen is active, the activity just finishes and nothing else below runs, not
        // even the login-status write.
        LogHelper.d(TAG, "goMainMenu");

        if (PridaniaRTCApplication.getInstance().isCallScreen()) {
            LogHelper.e(TAG, "goMainMenu - now call screen... so go finish");
            finish();
            return;
        }

        try {
            FirebaseAuthManager.getInstance(getApplicationContext(), "LoginActivity");
        } catch (Exception e) {
            LogHelper.e(TAG, "ERR - FirebaseAuthManager.getInstance " + e.getMessage());
        }

        // Marks the session as logged in and, except for debug logins, turns auto login on through
        // CommUtil.
        SharedPreferenceManager.setLoginStatus(this, true);

        if (!debugLogin) {
            CommUtil.setAutoLogin(this, true, "goMainMenu");
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing MainActivity instead
        // of creating a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // 전달 받은 인텐트 내용을 MainActivity 에 넘김.
        if (roomKey != null && !roomKey.isEmpty()) {
            intent.putExtra("kr.ne.pridania.push_chat_room_key", roomKey);
            intent.putExtra("func", func);
        }
        if (noticeIdx != null && !noticeIdx.isEmpty()) {
            intent.putExtra("kr.ne.pridania.RequestNoticeView", noticeIdx);
        }
        if (sms_roomKey != null && !sms_roomKey.isEmpty()) {
            intent.putExtra("kr.ne.pridania.push_sms_room_key", sms_roomKey);
            intent.putExtra("func", func);
        }
        if (mo_sms_roomKey != null && !mo_sms_roomKey.isEmpty()) {
            intent.putExtra("kr.ne.pridania.push_mo_sms_room_key", mo_sms_roomKey);
            intent.putExtra("func", func);
        }


        // getIntentValue does not read these extras, so they are copied straight from the
        // launching intent. VMS, FAX, CALLBACK, CRM assignment and pms_go_chat are forwarded as
        // bundles.
        if (getIntent().hasExtra("kr.ne.pridania.push_consult_talk_room_key")) {
            String consultTalkRoomKey = getIntent().getStringExtra("kr.ne.pridania.push_consult_talk_room_key");
            LogHelper.d(TAG, "PUSH_CONSULT_TALK_ROOM_KEY - roomKey = " + consultTalkRoomKey);
            intent.putExtra("kr.ne.pridania.push_consult_talk_room_key", consultTalkRoomKey);
        }
        if (conference_roomKey != null && !conference_roomKey.isEmpty()) {
            intent.putExtra("kr.ne.pridania.push_video_chat_room_key", conference_roomKey);
        }
        if (getIntent().hasExtra("kr.ne.pridania.CHECK_MISSEDCALL")) {
            intent.putExtra("kr.ne.pridania.CHECK_MISSEDCALL", getIntent().getStringExtra("kr.ne.pridania.CHECK_MISSEDCALL"));
        }
        if (getIntent().hasExtra("kr.ne.pridania.CHECK_MISSEDVIDEOCALL")) {
            intent.putExtra("kr.ne.pridania.CHECK_MISSEDVIDEOCALL", getIntent().getStringExtra("kr.ne.pridania.CHECK_MISSEDVIDEOCALL"));
        }
        if (getIntent().hasExtra("pms_go_chat")) {
            intent.putExtra("pms_go_chat", getIntent().getBundleExtra("pms_go_chat"));
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.VMS")) {
            intent.putExtra("kr.ne.pridania.push.VMS", getIntent().getBundleExtra("kr.ne.pridania.push.VMS"));
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.FAX")) {
            intent.putExtra("kr.ne.pridania.push.FAX", getIntent().getBundleExtra("kr.ne.pridania.push.FAX"));
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.CALLBACK")) {
            intent.putExtra("kr.ne.pridania.push.CALLBACK", getIntent().getBundleExtra("kr.ne.pridania.push.CALLBACK"));
        }

        if (getIntent().hasExtra("kr.ne.pridania.push.PUSH_CRM_ASSIGN")) {
            intent.putExtra("kr.ne.pridania.push.PUSH_CRM_ASSIGN", getIntent().getBundleExtra("kr.ne.pridania.push.PUSH_CRM_ASSIGN"));
        }

        if (mustChangePW) {
            intent.putExtra("need_pswd_update", mustChangePW);
        }

        // Share data comes in two shapes: shareType with text and images, or file_type with text
        // and file URIs. Each is forwarded under its own keys.
        if (getIntent().hasExtra("shareType")) {
            intent.putExtra("shareType", getIntent().getStringExtra("shareType"));
            intent.putExtra("shareText", getIntent().getStringExtra("shareText"));
            intent.putParcelableArrayListExtra("shareImages", getIntent().getParcelableArrayListExtra("shareImages"));
        }

        // 다중파일 첨부 및 공유 텍스트 전달
        if (getIntent().hasExtra("file_type")) {
            intent.putExtra("file_type", getIntent().getStringExtra("file_type"));
            intent.putExtra("share_text", getIntent().getStringExtra("share_text"));
            intent.putParcelableArrayListExtra("file_uris", getIntent().getParcelableArrayListExtra("file_uris"));
        }


        if (debugLogin) {
            intent.putExtra("debugLogin", true);
        }

        // Extras sent on every login: the menu map, whether this was an automatic login, and the
        // server version values.
        intent.putExtra("main_menu_list", mMainMenuMap);
        intent.putExtra("isAutoLogin", isAutoLogin);
        intent.putExtra("server_version_code", server_version_code);
        intent.putExtra("server_version_name", server_version_name);


        // This method does not finish the activity; its callers in resultLoginSuccess call finish
        // right after it.
        startActivity(intent);
    }

    private void unSupportFirebasePushService() {

    }

    private void resultLoginFail(Bundle bundle) {
        // A missing code reads as -9999, which reaches the default case and shows the generic
        // server alert. The fallback message is used only where the server's text is shown, in the
        // 600-series branch.
        int code = bundle.getInt("code", -9999);
        String result = bundle.getString("result", "\uc624\ub958");

        LogHelper.e(TAG, "resultLoginFail " + code);
        showProgressBar(false);

        switch (code) {
            case 400:
                //IDPWD ERR
                showAlertDialog(R.string.alert_dialog_message_check_idpwd);
                break;

            case 403:
                // 접근 거부
                showAlertDialog(R.string.alert_dialog_message_access_deny);
                break;

            case 409:
                //SERVER ERR
                showAlertDialog(R.string.error_communication);
                // Only a 409 also switches auto login off.
                CommUtil.setAutoLogin(this, false, "resultLoginFail");
                break;

            case 480:
                // ID 일시정지 상태
                showAlertDialog(R.string.alert_dialog_message_pause_id);
                break;

            case 503:
                //IDPWD 입력 횟수 초과
                showAlertDialog(R.string.alert_dialog_message_over_password_input);
                break;

            case 405:   //IP
                showAlertDialog(R.string.alert_dialog_message_login_fail_ip);
                break;

            case 406:   //가입반려
                showAlertDialog(R.string.alert_dialog_message_signup_reject);
                break;

            case 493:   //본인인증 진행중
                showAlertDialog(R.string.alert_dialog_message_authenticating);
                break;

            case 494:
                // 브릿지 서비스 이용자가 본인인증을 받지 않은상태로 로그인 시도한경우 본인인증 유도
                showAlertDialogForBridgeLoginFail();
                break;

            case 491: // 서버 메세지 표시
                // Shows the server's own text, or "Unknown Error" if the bundle has none.
                showAlertDialog(bundle.getString("result", "Unknown Error"));
                break;

            default:
                resultLoginFailForDefault(code, result);
                break;
        }

        // An automatic attempt hid the form, so it comes back here whatever the code was; a manual
        // attempt already shows it.
        if (mAutoLogin) {
            showLoginForm();
        }
    }

    /**
     * 그 외 로그인 실패 처리 - 600번대는 서버에서 받은 메세지 표시
     *
     * @param code
     * @param result
     */
    private void resultLoginFailForDefault(int code, String result) {

        // Codes 600 to 699 inclusive show the server text: 650 shows result, while 500 or 700 show
        // the fixed server alert. In that second case a network toast follows when
        // CommUtil.isOnline reports no connection.
        if (code >= 600 && code <= 699) {
            showAlertDialog(result);
        } else {
            showAlertDialog(R.string.alert_dialog_message_check_server);
            if (!CommUtil.isOnline(this)) {
                Toast.makeText(this, R.string.call_no_network_connect, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * 본인인증이 필요하다는 메세지를 띄움.
     */
    private void showAlertDialogForBridgeLoginFail() {
        // Confirm starts checkHowtoAuth; cancel just closes.
        LogHelper.d(TAG, "showAlertDialogForBridgeLoginFail");
        new AlertDialog.Builder(this, R.style.AlertDialogeTheme)

                .setTitle(R.string.common_confirm)
                .setMessage(R.string.login_bridge_require_phone_auth)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkHowtoAuth();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Bridge 사용자가 로그인 시도시 본인인증을 받지 않은 사용자인 경우 SMS or PhoneNumber Auth를 출력할지 결정하는 메소드
     */
    private void checkHowtoAuth() {

        // Outside bridge mode, verification is always by SMS. In bridge mode a SIM line number
        // starting with 010 is used as is, and one starting with +821 is converted: +821011112222
        // becomes "0" plus "1011112222", giving 01011112222. Any other number, or none, falls back
        // to SMS.
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        String myNumber = tMgr.getLine1Number();

        if (!CommUtil.isAvailableBridgeMode(this)) {
            LogHelper.d(TAG, "use SMS Auth");
            showSMSAuthPopup();
        } else {
            LogHelper.d(TAG, "use PhoneNumber Auth");
            if (myNumber != null && myNumber.startsWith("010")) {
                requestSetBridgeAuth(myNumber);
            } else if (myNumber != null && myNumber.startsWith("+821")) {
                try {
                    String my_local_Number = "0" + myNumber.substring(3);
                    LogHelper.d(TAG, "simNumber ====> " + my_local_Number);
                    requestSetBridgeAuth(my_local_Number);
                } catch (Exception e) {
                    showSMSAuthPopup();
                }
            } else {
                showSMSAuthPopup();
            }
        }
    }

    /**
     * sim 카드의 정보로 본인인증 요청
     *
     * @param phone_num
     */
    private void requestSetBridgeAuth(String phone_num) {
        // Sends the current strID, udid and the number taken from the SIM. The result appears only
        // in a dialog; login is not retried.
        LogHelper.d(TAG, "requestSetBridgeAuth strID = " + strID + ", udid = " + udid + ", phone_num = " + phone_num);

        SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
        postParams.put("user_id", strID);
        postParams.put("udid", udid);
        postParams.put("phone_num", phone_num);

        MainSeverRequest request = new MainSeverRequest(this, MainSeverRequest.REQUEST_SET_BRIDGE_AUTH, postParams);
        MainSeverRequest.BridgeAuthInterface callback = new MainSeverRequest.BridgeAuthInterface() {

            @Override
            public void notifyBridgeAuth(boolean isSuccess, String phoneNumber) {
                if (isSuccess) {
                    showAlertDialog(R.string.login_bridge_auth_success);
                } else {
                    showAlertDialog(R.string.login_bridge_auth_failed);
                }
            }
        };

        request.setBridgeAuthInterface(callback);
        request.execute();
    }

    /**
     * SMS 본인인증을 위한 번호 입력 팝업
     */
    private void showSMSAuthPopup() {
        // The confirm listener is set in onShow, replacing the default one, so an empty number
        // keeps the dialog open and shows a toast. A non-empty number is cleaned by
        // CommUtil.removeExtraStringInPhoneNumber and sent. The code-entry popup is posted 100 ms
        // later, without waiting for the SMS request's answer.
        LogHelper.d(TAG, "showSMSAuthPopup");

        View bodyView = getLayoutInflater().inflate(R.layout.sms_auth_request_layout, null);

        final EditText inputNumber = (EditText) bodyView.findViewById(R.id.inputNumber);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setView(bodyView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_confirm, null);
        builder.setNegativeButton(R.string.common_cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // 확인 버튼 클릭
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String number = inputNumber.getText().toString().trim();
                        if (number == null || number.isEmpty()) {
                            Toast.makeText(LoginActivity.this, R.string.settings_insert_mobile_number, Toast.LENGTH_SHORT).show();
                        } else {
                            requestSMSAuth(CommUtil.removeExtraStringInPhoneNumber(number));

                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputNumber.getWindowToken(), 0);

                            alertDialog.dismiss();

                            // 0.1초 후 인증번호 입력 팝업 표시
                            Message msg = mHandler.obtainMessage(MSG_WHAT_SMS_AUTH);
                            mHandler.sendMessageDelayed(msg, 100);

                        }
                    }
                });
            }
        });

        alertDialog.show();

    }

    /**
     * SMS 인증요청하기
     * @param phone_num
     */
    private void requestSMSAuth(String phone_num) {
        LogHelper.d(TAG, "requestSMSAuth strID = " + strID + ", udid = " + udid + ", phone_num = " + phone_num);

        SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
        postParams.put("user_id", strID);
        postParams.put("udid", udid);
        postParams.put("phone_num", phone_num);

        MainSeverRequest request = new MainSeverRequest(this, MainSeverRequest.REQUEST_BRIDGE_SMS_AUTH, postParams);
        MainSeverRequest.BridgeAuthInterface callback = new MainSeverRequest.BridgeAuthInterface() {

            @Override
            public void notifyBridgeAuth(boolean isSuccess, String option) {
                if (isSuccess) {
                    Toast.makeText(LoginActivity.this, R.string.login_bridge_request_sms_auth, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.login_bridge_request_sms_auth_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };

        request.setBridgeAuthInterface(callback);
        request.execute();
    }

    /**
     * 인증번호 확인하는 화면 출력 메소드
     */
    private void showInputSMSAuthPopup() {
        // Uses the same keep-open confirm button as the number popup. A non-empty code, trimmed,
        // goes to requestConfirmBridgeAuth after the dialog closes.
        View bodyView = getLayoutInflater().inflate(R.layout.sms_auth_input_layout, null);

        final EditText inputNumber = (EditText) bodyView.findViewById(R.id.inputNumber);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogeTheme);

        builder.setView(bodyView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_confirm, null);
        builder.setNegativeButton(R.string.common_cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // 확인 버튼 클릭
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String number = inputNumber.getText().toString().trim();
                        if (number == null || number.isEmpty()) {
                            Toast.makeText(LoginActivity.this, R.string.login_bridge_insert_auth_num, Toast.LENGTH_SHORT).show();
                        } else {

                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputNumber.getWindowToken(), 0);

                            alertDialog.dismiss();

                            requestConfirmBridgeAuth(number);
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * SMS 인증 코드 확인하기
     * @param verifyNumber
     */
    private void requestConfirmBridgeAuth(String verifyNumber) {
        // Confirms the code for the strID of the failed attempt; the result appears only in a
        // dialog, and the user must press login again.
        SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
        postParams.put("user_id", strID);
        postParams.put("verify_number", verifyNumber);

        MainSeverRequest request = new MainSeverRequest(this, MainSeverRequest.REQUEST_CONFIRM_BRIDGE_SMS_AUTH, postParams);
        MainSeverRequest.BridgeAuthInterface callback = new MainSeverRequest.BridgeAuthInterface() {

            @Override
            public void notifyBridgeAuth(boolean isSuccess, String option) {
                if (isSuccess) {
                    showAlertDialog(R.string.login_bridge_auth_success);
                } else {
                    showAlertDialog(R.string.login_bridge_auth_failed);
                }
            }
        };

        request.setBridgeAuthInterface(callback);
        request.execute();
    }

    private void initUserValue() {
        // Delegates to CommUtil.initUserValue with the application context; resultLoginSuccess
        // calls it when a different ID logs in.
        CommUtil.initUserValue(getApplicationContext());
    }

    /**
     * 로그인 성공시 처리 메소드
     * 사용자 정보 및 토큰 저장 후 메인 화면으로 이동
     */
    private void resultLoginSuccess(Bundle result, CompanyMeta meta) {
        // Loads the stored record and overwrites its ID and password with the values just used.
        // The old ID is compared ignoring case, so "User1" replacing "user1" keeps the per-user
        // data, while any other ID triggers initUserValue.
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        String temp_user_id = userInfo.user_id;
        DBManager dbManager = DBManager.getInstance(this);

        userInfo.user_id = strID;
        userInfo.user_pswd = strPWD;

        if (userInfo.user_id == null) {
            LogHelper.d(TAG, "resultLoginSuccess (1)");
        } else {
            if (temp_user_id != null && !temp_user_id.equalsIgnoreCase(strID)) {
                LogHelper.d(TAG, "resultLoginSuccess (2) " + strID);
                initUserValue();
            } else {
                LogHelper.d(TAG, "resultLoginSuccess (3)");
            }
        }

        if (result != null) {
            userInfo.user_sip_id = result.getString("sip_id");
            userInfo.user_sip_pswd = result.getString("password");
            userInfo.user_sip_address = result.getString("domain");
            userInfo.user_sip_port = result.getString("port");

            LogHelper.d(TAG, "userInfo.user_sip_address : " + userInfo.user_sip_address + ", userInfo.user_sip_port : " + userInfo.user_sip_port);

            // 도메인 주소, 포트가 없으면 기본 값을 넣어줌
            if (TextUtils.isEmpty(userInfo.user_sip_address)) {
                // An empty domain or port from the server is replaced by fixed defaults, so the
                // stored SIP settings are not left empty.
                userInfo.user_sip_address = "203.0.113.10";
            }
            if (TextUtils.isEmpty(userInfo.user_sip_port)) {
                userInfo.user_sip_port = "9804";
            }
            userInfo.member_type = result.getString("member_type");
            userInfo.regch_type = result.getString("rechg_type");

            userInfo.vms_cd = result.getString("vms_cd");
            userInfo.rcc_use = result.getString("rcc_use"); // 부분 녹취 사용 여부
            userInfo.cb_permission = result.getString("cb_permission");

            // 인증 대기 상태인 회원은 로그인 중단
            if (userInfo.member_type.equalsIgnoreCase(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_BOUCHER_WAIT.getType())) {
                // Accounts still waiting for verification stop here before anything is saved. The
                // record, tokens and preferences stay as they were, and the user sees the
                // authenticating message.
                LogHelper.e(TAG, "Verification is in progress. Please try logging in again in a few minutes.");
                showAlertDialog(R.string.alert_dialog_message_authenticating);
                showProgressBar(false);
                return;
            }

            userInfo.payment_type = result.getString("payment_type");

            userInfo.rec_cd = result.getString("rec_cd");
            userInfo.company = result.getString("company");
            userInfo.rcc_dn = result.getString("rcc_dn");

            // The record is saved before the tokens and preferences; everything from here on
            // treats the login as accepted.
            dbManager.updateUserInfo(userInfo);

            mustChangePW = result.getString("need_pswd_update").equalsIgnoreCase("1");  // 회원 비밀번호 변경 필요 유무 확인

            LogHelper.d(TAG, "resultLoginSuccess set FirebaseTokenManager");
            // The token singleton receives the Firebase token, the OAuth access and refresh tokens
            // and their lifetime; the access token is also written to preferences.
            FirebaseTokenManager tokenManager = FirebaseTokenManager.getInstance();
            tokenManager.setFBTOKEN(result.getString("fbtoken"));
            tokenManager.setACCESS_TOKEN(result.getString("access_token"));
            tokenManager.setREFRESH_TOKEN(result.getString("refresh_token"));
            tokenManager.setEXPIRES_IN(result.getString("expires_in"));

            //로그인 OAuth 토큰을 Preference에도 저장
            SharedPreferenceManager.setAccessTokenPreferences(this, tokenManager.getACCESS_TOKEN());
            setGlobalValue(result, meta);

            // 홈화면 메뉴 세팅 처리
            if (meta != null) {
                // The menu map and home menu are built only when company meta is present; without
                // it the method just logs and never navigates.
                setMainMenuListParams(meta);
                HomeMenuHelper.initHomeMenu(getApplicationContext(), userInfo.member_type, meta);

                //Sip 주소가 아이피6 형태인지 확인하는 작업 추가함.
                if (userInfo.user_sip_address.contains(":")) {
                    LogHelper.e(TAG, "user_sip_address address is IP6.. so must convert " + userInfo.user_sip_address);
                    SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
                    postParams.put("ipv6", userInfo.user_sip_address);
                    MainSeverRequest request = new MainSeverRequest(this, MainSeverRequest.REQUEST_CONVERT_IP6_IP4, postParams);
                    request.setGETMethod();
                    MainSeverRequest.IPv4Interface callback = new MainSeverRequest.IPv4Interface() {

                        @Override
                        public void notifyIPv4(Bundle bundle, boolean isSuccess) {
                            showProgressBar(false);

                            LogHelper.d(TAG, "notifyIPv4 " + isSuccess);

                            if (isSuccess) {
                                String ipv4 = bundle.getString("ipv4", null);
                                if (ipv4 == null) {
                                    LogHelper.e(TAG, "convert ip is null..");
                                    Toast.makeText(LoginActivity.this, R.string.alert_dialog_message_check_server, Toast.LENGTH_LONG).show();
                                    if (mAutoLogin) {
                                        showLoginForm();
                                    }
                                    return;
                                }

                                if (ipv4.equals("0.0.0.0")) {
                                    LogHelper.e(TAG, "convert ip is 0.0.0.0");
                                    Toast.makeText(LoginActivity.this, R.string.alert_dialog_message_check_server, Toast.LENGTH_LONG).show();
                                    if (mAutoLogin) {
                                        showLoginForm();
                                    }
                                    return;
                                }

                                LogHelper.d(TAG, "notifyIPv4 convert ip = " + ipv4);

                                // The record is reloaded and only its SIP address is replaced, so
                                // the fields saved above stay as they are.
                                UserInfo userInfo = DBManager.getInstance(LoginActivity.this).selectUserInfo();
                                userInfo.user_sip_address = ipv4;
                                DBManager.getInstance(LoginActivity.this).updateUserInfo(userInfo);

                                goMainMenu();

                                finish();
                            } else {
                                showAlertDialog(R.string.alert_dialog_message_check_server);
                                if (mAutoLogin) {
                                    showLoginForm();
                                }
                            }


                        }
                    };

                    request.setIPv6ToIPv4Interface(callback);
                    request.execute();
                } else {
                    // The address is not IPv6, so navigation happens at once.
                    showProgressBar(false);
                    goMainMenu();

                    finish();
                }
            } else {
                LogHelper.e(TAG, "companyMeta is null.. can't login");
            }
        } else {
            LogHelper.e(TAG, "resultLoginSuccess onSuccess result is null.. can't login");
            showProgressBar(false);
        }

    }

    /**
     * Global 값 채우기
     */
    private void setGlobalValue(Bundle result, CompanyMeta meta) {

        // Copies account-wide values from the login bundle into preferences: company, SMS numbers,
        // bridge-auth state, DTMF type, agent type and admin flag. The fax server comes from meta
        // and is skipped without it.
        SharedPreferenceManager.setMyCompany(this, result.getString("company"));

        SharedPreferenceManager.setMySmsDN(this, result.getString("sms_dn"));
        SharedPreferenceManager.setSmsChangedSendNumber(this, result.getString("sms_cid_dn"));

        // 브릿지 본인인증 정보
        SharedPreferenceManager.setBridgeUser(this,  result.getBoolean("bridge_user"));
        SharedPreferenceManager.setBridgeNum(this,  result.getString("bridge_phonenum"));

        SharedPreferenceManager.setDTMFTypePreference(this, result.getInt("dtmf_type"));
        if (meta != null) {
            SharedPreferenceManager.setFaxServer(this, meta.FAX_SERVER);
        }

        SharedPreferenceManager.setAgentTypePreference(this, result.getString("agent_type"));
        SharedPreferenceManager.setAdminYNPreference(this, result.getString("admin_yn"));
    }

    /**
     * 홈화면 실행에 대한 초기화 부분 처리하기 - HashMap 데이터 구성
     *
     * @param meta
     */
    private void setMainMenuListParams(CompanyMeta meta) {

        // Each main menu key maps to the matching CompanyMeta flag. Favorites and contacts share
        // the ADDRESS flag, and settings is always enabled. The whole meta is also saved to
        // preferences, and the Firebase root address is set afterwards.
        mMainMenuMap.put("MAIN_MMENU_KEYPAD", meta.VOIP);
        mMainMenuMap.put("MAIN_MMENU_FAVORITE", meta.ADDRESS);
        mMainMenuMap.put("MAIN_MMENU_CONTACT", meta.ADDRESS);
        mMainMenuMap.put("MAIN_MMENU_CALLHISTORY", meta.CALL_HISTORY);
        mMainMenuMap.put("MAIN_MMENU_ORGANIZATION", meta.GROUPS);
        mMainMenuMap.put("MAIN_MMENU_CHAT", meta.CHAT);
        mMainMenuMap.put("MAIN_MMENU_NOTICE", meta.NOTICE);
        mMainMenuMap.put("MAIN_MMENU_SMS", meta.SMS);
        mMainMenuMap.put("MAIN_MMENU_SETTINGS", true);
        mMainMenuMap.put("MAIN_MENU_CONFERENCE_CHAT", meta.CONFERENCE);
        mMainMenuMap.put("MAIN_MENU_PARSE_CHAT", meta.PARSE_CHAT);
        mMainMenuMap.put("MAIN_MENU_PARSE_SMS", meta.PARSE_SMS);
        mMainMenuMap.put("MAIN_MENU_PARSE_CONFERENCE_CHAT", meta.PARSE_CONFERENCE);
        mMainMenuMap.put("MAIN_MENU_EXTRA_SERVICE", meta.EXTRA_SERVICE);

        mMainMenuMap.put("MAIN_MENU_PMS", meta.PMS);
        mMainMenuMap.put("MAIN_MENU_FAX", meta.FAX);
        mMainMenuMap.put("MAIN_MENU_MO_SMS", meta.MO_SMS);
        mMainMenuMap.put("MAIN_MENU_VMS_LIST", meta.VMS_EXTENSION);

        mMainMenuMap.put("MAIN_MENU_WEBRTC_VIDEO_CALL", meta.WEBRTC_VIDEO_CALL);
        mMainMenuMap.put("MAIN_MENU_CONSULT_TALK", meta.CONSULT_TALK);

        SharedPreferenceManager.setMainMenuAndSubFunc(this, meta);

        FirebaseAddressUtil.setFirebaseRootAddress(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogHelper.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogHelper.d(TAG, "onPause");
    }

    public void logDeviceInfo() {
        // Besides logging device details, this is where udid (from CommUtil.getMyDeviceUDID) and
        // countryIso are assigned, so it must run before any request that sends udid.
        LogHelper.d(TAG, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE + ", Brand: " + Build.BRAND + ", Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", ");

        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        udid = CommUtil.getMyDeviceUDID(this);
        countryIso = tManager.getNetworkCountryIso();

        LogHelper.d(TAG, "getDeviceId : " + udid + ", getNetworkCountryIso : " + countryIso + ", getNetworkOperator : " + tManager.getNetworkOperator() + ", getNetworkOperatorName : " + tManager.getNetworkOperatorName() + ", getLine1Number : " + tManager.getLine1Number() + ", ");
    }

    private void detectOpenGLES20() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 or more means
        // OpenGL ES 2.0 or later; the result is only logged.
        final boolean supportsEs2 = info.reqGlEsVersion >= 0x20000;

        LogHelper.d(TAG, "configurationInfo.reqGlEsVersion = " + info.reqGlEsVersion + " , supportsEs2 = " + supportsEs2);
    }

    private void launchInstall(String apkFilePath) {
        // Hands the downloaded file path to ChatUtils.actionFileView, which opens it.
        ChatUtils.actionFileView(this, apkFilePath);
    }

    // 신버전 다운로드 진행 표시
    final void showVersionDownloadProgressDialog() {
        // Horizontal bar from 0 to 100 that the user cannot cancel; VersionDownloadProcess fills
        // it with downloadPercent.
        barProgressDialog = new ProgressDialog(LoginActivity.this);

        barProgressDialog.setTitle(R.string.settings_downloading_new_version);
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setCancelable(false);
        barProgressDialog.setMax(100);
        barProgressDialog.show();
    }

    private void hideVersionDownloadProgressDialog() {
        // The field is set to null after dismissing, so later progress updates in onProgressUpdate
        // skip it.
        if (barProgressDialog != null && barProgressDialog.isShowing()) {
            barProgressDialog.dismiss();
            barProgressDialog = null;
        }
    }

    /**
     * Created enabled, so it takes every back press: back does not finish the activity, and
     * VOIPService.forceStop is called instead.
     */
    final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {

        @Override
        public void handleOnBackPressed() {

            VOIPService.forceStop(LoginActivity.this, "call from LoginActivity - onBackPressed");
        }
    };

    /**
     * 신버전 apk 다운로드 후 설치 화면 실행
     */
    class VersionDownloadProcess extends AsyncTask<Void, Boolean, Integer> {
        /**
         * The background thread does no transfer itself. Its first publishProgress(true) makes
         * onProgressUpdate start downloadNewVersion on the main thread. It then polls every 200 ms
         * and publishes false to refresh the bar, until the download callbacks clear isDownloadnig
         * or downloadPercent reaches 100.
         */
        private boolean isDownloadnig = false;
        private int downloadPercent = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Names the saved file after the package; package a.b gives a.b.apk.
            savedFileName = getPackageName() + ".apk";
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (savedFileName == null || savedFileName.isEmpty()) {
                LogHelper.e(TAG, "Error savedFileName");
                return -1;
            }

            isDownloadnig = true;
            publishProgress(true);

            while (isDownloadnig) {
                try {
                    Thread.sleep(200);

                    // Reaching 100 ends the loop with 1, even if the success callback has not run
                    // yet.
                    if (downloadPercent >= 100) {
                        downloadPercent = 100;
                        return 1;
                    }

                    if (isDownloadnig) {
                        publishProgress(false);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error doInBackground " + e.getMessage());
                }
            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(Boolean... params) {
            super.onProgressUpdate(params);

            // params[0] is true only for the first publish, so the download starts exactly once.
            if (params[0])
                downloadNewVersion();

            if (barProgressDialog != null)
                barProgressDialog.setProgress(downloadPercent);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // -1 comes only from the empty file name check in doInBackground.
            if (result == -1) {
                showToast(getString(R.string.common_apk_file_err));
            }


        }

        private void downloadNewVersion() {
            RequestParams params = new RequestParams();
            // Requests the APK named after the package from ServerAddress.VERSION_DOWNLOAD_URL and
            // passes the current OAuth access token as oauth_token. FileAsyncHttpResponseHandler
            // writes the body to a file and hands it to onSuccess.
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            String packages = getPackageName();

            String filedUrl = ServerAddress.VERSION_DOWNLOAD_URL + packages + ".apk";
            LogHelper.d(TAG, "downloadNewVersion = " + filedUrl);
            HttpRequestFromLib.get(filedUrl, params, new FileAsyncHttpResponseHandler(LoginActivity.this) {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    LogHelper.e(TAG, "onFailure = " + statusCode);

                    // Clearing the flag ends the polling loop; the dialog then closes and the HTTP
                    // status is shown.
                    isDownloadnig = false;

                    hideVersionDownloadProgressDialog();

                    showToast(getString(R.string.settings_download_fail) + " : " + statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    LogHelper.e(TAG, "downloadFile onSuccess " + statusCode + ", savedFileName = " + savedFileName);

                    isDownloadnig = false;
                    barProgressDialog.setProgress(100);

                    // From Android 10 (Q), CommUtil's Download-folder helpers first delete any
                    // earlier file of the same name, then save the APK, which is opened by URI.
                    // Earlier versions copy it into the public Download directory and open it by
                    // file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            CommUtil.deleteFileInDownloadFolderOverQS(LoginActivity.this, savedFileName);
                            Uri savedFileUri = CommUtil.saveDownloadFileOverQOS(LoginActivity.this, file, savedFileName);

                            hideVersionDownloadProgressDialog();

                            showToast(getString(R.string.settings_download_success));

                            ChatUtils.actionFileView(LoginActivity.this, savedFileUri, savedFileName);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "download error = " + e.getMessage());
                        }
                    } else {
                        try {
                            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File destFile = new File(downloadFolder, savedFileName);

                            if (destFile.exists()) {
                                // delete existed file
                                LogHelper.d(TAG, savedFileName + " existed...");
                                destFile.delete();
                            }

                            // Copies the whole source size with FileChannel.transferFrom; the
                            // installer starts only after the copy and both channels are closed.
                            FileChannel src = new FileInputStream(file).getChannel();
                            FileChannel dest = new FileOutputStream(destFile).getChannel();

                            dest.transferFrom(src, 0, src.size());
                            src.close();
                            dest.close();


                            String downloadPath = destFile.getAbsolutePath();

                            LogHelper.e(TAG, "downloadPath = " + downloadPath);

                            hideVersionDownloadProgressDialog();

                            showToast(downloadPath + " " + getString(R.string.settings_download_success));

                            launchInstall(downloadPath);

                        } catch (FileNotFoundException e) {
                            LogHelper.e(TAG, "FileNotFoundException " + e.getMessage());
                        } catch (IOException e) {
                            LogHelper.e(TAG, "IOException " + e.getMessage());
                        }


                    }
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // The percentage is truncated: 2,500,000 of 10,000,000 bytes gives 25, and 999
                    // of 1,000 gives 99. An unknown total (0 or less) reports 0.
                    downloadPercent = (totalSize > 0) ? (int) (bytesWritten * 1.0 / totalSize * 100) : 0;
                }

                @Override
                public void onStart() {
                    super.onStart();

                    showToast(getString(R.string.settings_start_download));
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }

        private void showToast(String message) {
            // Cancels the previous download toast before showing the next, so quick updates
            // replace each other instead of queuing.
            if (downloadToast != null)
                downloadToast.cancel();

            downloadToast = Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT);
            downloadToast.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks the application object to cancel pending requests tagged with TAG, the tag the
        // VolleyHttpRequest calls in this class pass.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
    }
}
