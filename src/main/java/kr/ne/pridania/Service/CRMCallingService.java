/*
 * Shows a draggable panel over other apps during a phone call with the caller's customer records
 * and the latest counsel note for each. A caller uses startCRMService, which reaches
 * onStartCommand with ACTION_CALL_RECEIVED. That fetches an access token, then looks up customers
 * by the number, then builds the overlay once and shows either the first match or an
 * "unregistered" view. Showing a customer sends a second request for that customer's newest
 * counsel entry. callEnded starts a 60-second timer that stops the service, and onDestroy removes
 * the overlay. Callbacks, buttons and the timer all share the customer list, the current index,
 * the token and rootView.
 */
package kr.ne.pridania.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import butterknife.ButterKnife;

import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCounselInfo;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMCreateUserActivity;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.CRM.CRMUserInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Runs as a started foreground service only, driven by intents that carry an action code and a
 * phone number.
 */
public class CRMCallingService extends Service {
    private static final String TAG = "CRMCallingService";
    /**
     * Intent extra keys and action codes shared by the static starters at the bottom and by
     * onStartCommand; an intent without PARAMS1 reads as -1 and only logs an error.
     */
    public static final String EXTRA_CALL_NUMBER = "caller";
    public static final String PARAMS1 = "params1";
    public static final int ACTION_CALL_RECEIVED = 0;
    public static final int ACTION_CALL_ENDED = 1;

    /**
     * 60 × 1000 = 60000 ms, the delay between a call ending and the service stopping itself.
     */
    private static final long TIME_OUT_1_MIN = 60 * 1000;

    /**
     * Id of the ongoing notification posted by startForeground().
     */
    private static final int FOREGROUND_NOTI_ID = 19761;

    private WindowManager windowManager; // 최상위 윈도우의 매니저
    private WindowManager.LayoutParams params; // 최상위 윈도우의 rootView의 속성

    protected View rootView; // 최상위 윈도우의 레이아웃
    // 아래는 최상위 윈도우에 들어갈 컴포넌트 변수
    private RelativeLayout preCRMBtn, nextCRMBtn;

    private LinearLayout newCrmBtn, moreBtn, closeBtn;

    private RelativeLayout moreBtnLayout;
    private TextView tv_call_number, userNameTxt;
    private LinearLayout counselLayout;
    private TextView counselTime, counselTxt, emptyCounselTxt;

    /**
     * Search results for the current number, replaced on each lookup; currentCrmPos indexes it and
     * is reset to 0 for every new call.
     */
    private ArrayList<CRMUserInfo> mCrmUserList;
    private int currentCrmPos = 0;

    /**
     * The token is fetched fresh for each incoming call, then reused for the counsel request and
     * passed to the detail and create screens.
     */
    private String mReceivedNumber, mAccessToken;
    private CountDownTimer countDownTimer;

    /**
     * One listener serves all five panel buttons and dispatches by view id.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.preCRMBtn:
                    preCRMClick();
                    break;
                case R.id.newCrmBtn:
                    clickNewCRMUser();
                    break;
                case R.id.moreBtn:
                    // The list can still be null or empty here, for example when no lookup has
                    // returned or the "unregistered" view is showing; the exception is caught and
                    // logged so the tap does nothing.
                    try {
                        LogHelper.d(TAG, "detailCRMBtn onClick " + mCrmUserList.get(currentCrmPos).addr_member_name);
                        displayCRMUserDetail(mCrmUserList.get(currentCrmPos));
                    } catch (Exception e) {
                        LogHelper.e(TAG, "error moreBtn " + e.getMessage());
                    }
                    break;
                case R.id.closeBtn:
                    LogHelper.d(TAG, "closeBtn click");
                    stopSelf();
                    break;
                case R.id.nextCRMBtn:
                    nextCRMClick();
                    break;
                default:
                    break;
            }
        }
    };

    public CRMCallingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate CRMCallingService");
        // Promotes the service as soon as it is created, because on Android O and later a service
        // started with startForegroundService must call startForeground shortly after starting.
        startForeground();
    }

    private void setDraggable() {
        // Only vertical dragging is supported: ACTION_MOVE changes params.y alone, so the panel
        // stays centred horizontally.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Negative offsets are treated as 0 when the drag begins, so a drag always
                        // starts from the top edge or below it.
                        initialY = params.y > 0 ? params.y : 0;

                        //remember the initial touch position
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the Y coordinate of the view.
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        if (rootView != null) {
                            //Update the layout with the new position
                            windowManager.updateViewLayout(rootView, params);
                        }
                        return true;
                }
                // Other touch actions are not consumed, so views inside the panel can still handle
                // them.
                return false;
            }
        });
    }

    private void createCRMInfoWindow() {
        LogHelper.d(TAG, "createCRMInfoWindow");
        // 윈도우 매니저 참조
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // 디스플레이 window 크기의 90%를 width 값으로 사용
        int width = (int) (CommUtil.getCurrentWindowMetricsSize(CRMCallingService.this).x * 0.9);
        LogHelper.d(TAG, "onCreate width = " + width);

        // 윈도우 속성 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }

        // 윈도우의 위치 지정
        params.gravity = Gravity.TOP;

        // 레이아웃 inflater를 통해 rootView 생성
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the size comes from params when the view is added in the
        // lookup callback.
        rootView = inflate.inflate(R.layout.crm_popup_top2, null);
        ButterKnife.bind(this, rootView);
        // Both steps need rootView, so they must run after inflation.
        setDraggable();
        setComponent();
    }

    private void setComponent() {
        tv_call_number = rootView.findViewById(R.id.tv_call_number);
        userNameTxt = rootView.findViewById(R.id.userNameTxt);

        preCRMBtn = rootView.findViewById(R.id.preCRMBtn);
        nextCRMBtn = rootView.findViewById(R.id.nextCRMBtn);
        preCRMBtn.setOnClickListener(btnClickListener);
        nextCRMBtn.setOnClickListener(btnClickListener);

        newCrmBtn = rootView.findViewById(R.id.newCrmBtn);
        moreBtn = rootView.findViewById(R.id.moreBtn);
        closeBtn = rootView.findViewById(R.id.closeBtn);
        newCrmBtn.setOnClickListener(btnClickListener);
        moreBtn.setOnClickListener(btnClickListener);
        closeBtn.setOnClickListener(btnClickListener);

        moreBtnLayout = rootView.findViewById(R.id.moreBtnLayout);

        counselLayout = rootView.findViewById(R.id.counselLayout);
        counselTime = rootView.findViewById(R.id.counselTime);
        counselTxt = rootView.findViewById(R.id.counselTxt);
        emptyCounselTxt = rootView.findViewById(R.id.emptyCounselTxt);
    }

    /**
     * Opens the customer-creation screen for the unknown number, then stops the service; onDestroy
     * then removes the overlay.
     */
    private void clickNewCRMUser() {
        LogHelper.d(TAG, "clickNewCRMUser " + mReceivedNumber);
        Intent crmCreateUserIntent = new Intent(CRMCallingService.this, CRMCreateUserActivity.class);
        crmCreateUserIntent.putExtra("number", mReceivedNumber);
        crmCreateUserIntent.putExtra("token", mAccessToken);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context, not from an Activity.
        crmCreateUserIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(crmCreateUserIntent);

        stopSelf();
    }

    private void preCRMClick() {
        // Position 0 is the lower bound; the previous button is also hidden there by displayLRBtn.
        if (currentCrmPos == 0) {
            return;
        }
        currentCrmPos--;
        displayCurrentCRMInfo();
    }

    private void nextCRMClick() {
        // Stops at the last index; the next button is visible only when there is more than one
        // result.
        if (currentCrmPos == mCrmUserList.size() - 1) {
            return;
        }
        currentCrmPos++;
        displayCurrentCRMInfo();
    }

    /**
     * Sends the selected customer, the number and the token to the detail screen, then closes the
     * popup by stopping the service.
     */
    private void displayCRMUserDetail(CRMUserInfo crmUserInfo) {
        if (crmUserInfo == null) return;
        LogHelper.d(TAG, "displayCRMUserDetail " + crmUserInfo.toString());
        Intent crmDetailViewIntent = new Intent(CRMCallingService.this, CRMDetailViewActivity.class);
        crmDetailViewIntent.putExtra("crm_user_data", crmUserInfo);
        crmDetailViewIntent.putExtra("caller", mReceivedNumber);
        crmDetailViewIntent.putExtra("token", mAccessToken);
        crmDetailViewIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(crmDetailViewIntent);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing or unknown action codes fall through to the default branch, which only logs.
        int action = intent.getIntExtra(PARAMS1, -1);
        switch (action) {
            case ACTION_CALL_RECEIVED:
                // A new call restarts browsing at the first matching customer and cancels the
                // stop timer of an earlier call.
                currentCrmPos = 0;
                cancelCheckCRMTimeOut();
                mReceivedNumber = intent.getStringExtra(EXTRA_CALL_NUMBER);
                LogHelper.d(TAG, "onStartCommand number = " + mReceivedNumber);
                CommUtil.displayActiveNetwork(CRMCallingService.this, TAG);
                requestAccessTokenForCRMInfo(mReceivedNumber);
                break;
            case ACTION_CALL_ENDED:
                LogHelper.d(TAG, "ACTION_CALL_ENDED");
                // A pending timer is replaced, not stacked. A new call also cancels it.
                startTimerForCRMFinish();
                break;
            default:
                LogHelper.e(TAG, "onStartCommand error action");
                break;
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the pending action runs again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Stops the service 60 s after the call ends unless a new call cancels it first.
     * Ticks fire every second and are only logged.
     */
    private void startTimerForCRMFinish() {
        // Cancels any earlier timer first, so repeated call-ended intents restart the countdown
        // instead of running several timers.
        cancelCheckCRMTimeOut();
        // A 60000 ms countdown with a 1000 ms interval gives about 60 logged ticks before onFinish
        // stops the service.
        countDownTimer = new CountDownTimer(TIME_OUT_1_MIN, 1000) {
            @Override
            public void onTick(long l) {
                LogHelper.d(TAG, "onTick : " + l);
            }

            @Override
            public void onFinish() {
                LogHelper.e(TAG, "startTimerForCRMFinish onFinished");
                stopSelf();
            }
        }.start();
    }

    private void cancelCheckCRMTimeOut() {
        if (countDownTimer != null) {
            LogHelper.d(TAG, "cancelCheckCallTimeOut");
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * The customer lookup runs only after a token arrives; if the token fetch fails, the service
     * stops and no panel is shown.
     */
    private void requestAccessTokenForCRMInfo(final String number) {
        LogHelper.d(TAG, "requestAccessTokenForCRMInfo");
        RequestUtils.getNewAccessToken(CRMCallingService.this, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean result, FirebaseTokenManager tokenManager) {
                if (result) {
                    mAccessToken = tokenManager.getACCESS_TOKEN();
                    requestForCRMInfo(number);
                } else {
                    LogHelper.e(TAG, "initFirebasePush get Access token failed");
                    stopSelf();
                }
            }
        }, TAG);
    }

    private void requestForCRMInfo(final String number) {
        LogHelper.d(TAG, "requestAccessTokenForCRMInfo = " + number);
        // The logged-in user's id comes from the local database and goes into both the search and
        // the counsel requests.
        String my_id = DBManager.getInstance(CRMCallingService.this).selectUserInfo().user_id;

        SimpleArrayMap<String, String> arrayMap = new SimpleArrayMap<>();
        // Only search_word, set to the caller's number, narrows the search; the other filters are
        // sent empty.
        arrayMap.put("search_type", "");
        arrayMap.put("search_word", number);
        arrayMap.put("search_group", "");
        arrayMap.put("search_grade", "");
        arrayMap.put("search_agent", "");
        arrayMap.put("search_gubun", "");
        arrayMap.put("search_status", "");
        arrayMap.put("userid", my_id);
        arrayMap.put("company", SharedPreferenceManager.getMyCompany(CRMCallingService.this));
        arrayMap.put("oauth_token", mAccessToken);

        // The request runs asynchronously, and notifyCRMUserInfo handles the result later.
        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_CRM_USER, arrayMap);
        asyncSettingsServerHttp.setCRMUserInfoInterface(new AsyncSettingsServerHttp.GetCRMUserInfoInterface() {
            @Override
            public void notifyCRMUserInfo(ArrayList<CRMUserInfo> user_list) {
                try {
                    int userListSize = user_list.size();
                    mCrmUserList = user_list;
                    // The window is built and added only once while rootView exists, so a second
                    // call reuses the same panel and just refreshes its contents.
                    if (rootView == null) {
                        createCRMInfoWindow();
                        windowManager.addView(rootView, params);
                    }

                    tv_call_number.setText(CommUtil.changePhoneNumberFormat(number));

                    // With no match, the user's preference decides between showing the
                    // "unregistered customer" view and closing at once.
                    if (userListSize == 0) {
                        boolean showCRMPopupForUnRegisterCustomer = SharedPreferenceManager.getShowCRMPopupForUnRegisterCustomerPreference(CRMCallingService.this);
                        LogHelper.d(TAG, "notifyCRMUserInfo is null.. no_crm_on = " + showCRMPopupForUnRegisterCustomer);
                        if (showCRMPopupForUnRegisterCustomer) {
                            displayNoCRMInfo();
                        } else {
                            stopSelf();
                        }
                    } else {
                        LogHelper.d(TAG, "notifyCRMUserInfo display user list info = " + userListSize);
                        displayCurrentCRMInfo();
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestAccessTokenForCRMInfo notifyCRMUserInfo " + e.getMessage());
                    stopSelf();
                }
            }
        });
        asyncSettingsServerHttp.execute();
    }

    /**
     * The unregistered view has no customer to page through or open, so it hides the navigation
     * arrows and the "more" button and shows the empty-counsel text.
     */
    private void displayNoCRMInfo() {
        userNameTxt.setText("미 등록 고객");
        counselLayout.setVisibility(View.INVISIBLE);
        emptyCounselTxt.setVisibility(View.VISIBLE);
        preCRMBtn.setVisibility(View.INVISIBLE);
        nextCRMBtn.setVisibility(View.INVISIBLE);
        moreBtnLayout.setVisibility(View.GONE);
    }

    private void displayCurrentCRMInfo() {
        try {
            // Throws if the list is null or the index is out of range; the exception is caught and
            // logged, and the panel keeps its previous contents.
            CRMUserInfo get_curr_crm = mCrmUserList.get(currentCrmPos);
            userNameTxt.setText(get_curr_crm.addr_member_name);
            displayLRBtn();
            moreBtnLayout.setVisibility(View.VISIBLE);
            // Each change of customer triggers a new counsel request, whose response overwrites
            // the shared counsel views.
            requestCRMCounselList(get_curr_crm);
        } catch (Exception e) {
            LogHelper.e(TAG, "error displayCurrentCRMInfo " + e.getMessage());
        }
    }

    private void displayLRBtn() {
        // Example with 3 results: at index 0 only "next" shows, at index 1 both show, and at index
        // 2 only "previous" shows. A single result hides both buttons.
        if (mCrmUserList.size() > 1) {
            if (currentCrmPos == 0) {
                preCRMBtn.setVisibility(View.INVISIBLE);
                nextCRMBtn.setVisibility(View.VISIBLE);
            } else if (currentCrmPos == mCrmUserList.size() - 1) {
                preCRMBtn.setVisibility(View.VISIBLE);
                nextCRMBtn.setVisibility(View.INVISIBLE);
            } else {
                preCRMBtn.setVisibility(View.VISIBLE);
                nextCRMBtn.setVisibility(View.VISIBLE);
            }
        } else {
            preCRMBtn.setVisibility(View.INVISIBLE);
            nextCRMBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void requestCRMCounselList(CRMUserInfo crmUserInfo) {
        LogHelper.d(TAG, "requestCRMCounselList " + crmUserInfo.toString());
        String my_id = DBManager.getInstance(CRMCallingService.this).selectUserInfo().user_id;
        String my_company = SharedPreferenceManager.getMyCompany(CRMCallingService.this);

        SimpleArrayMap<String, String> arrayMap = new SimpleArrayMap<>();
        arrayMap.put("userid", my_id);
        arrayMap.put("company", my_company);
        arrayMap.put("addr_member_no", crmUserInfo.addr_member_no);
        arrayMap.put("call_idx", "");
        // Sends a range of 0 to 1, and the callback reads only element 0 of the returned list.
        arrayMap.put("sLimit", "0");
        arrayMap.put("eLimit", "1");
        arrayMap.put("srch_type", "");
        arrayMap.put("srch_word", "");
        arrayMap.put("oauth_token", mAccessToken);

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_COUNSEL_LIST, arrayMap);
        asyncSettingsServerHttp.setCRMCounselListInterface(new AsyncSettingsServerHttp.CRMCounselListInterface() {
            @Override
            public void notifyCRMCounselList(ArrayList<CRMCounselInfo> counsel_list) {
                LogHelper.d(TAG, "notifyCRMCounselList " + counsel_list.size());
                if (counsel_list.size() > 0) {
                    CRMCounselInfo get = counsel_list.get(0);
                    // A start time of 0 leaves the time label blank; otherwise the value is
                    // multiplied by 1000 before formatting, as a seconds count would be converted
                    // to milliseconds.
                    if (get.counsel_start_time != 0) {
                        String convertTime = "(" + CommUtil.getDateString2(get.counsel_start_time * 1000) + ")";
                        counselTime.setText(convertTime);
                    } else {
                        counselTime.setText("");
                    }
                    counselTxt.setVerticalScrollBarEnabled(true);             // 스크롤 가능 여부 설정
                    // Lets a long counsel note scroll inside its fixed-size text view instead of
                    // stretching the panel.
                    counselTxt.setMovementMethod(new ScrollingMovementMethod());
                    counselTxt.setText(get.counsel_desc);
                    counselLayout.setVisibility(View.VISIBLE);
                    emptyCounselTxt.setVisibility(View.INVISIBLE);
                } else {
                    counselLayout.setVisibility(View.INVISIBLE);
                    emptyCounselTxt.setVisibility(View.VISIBLE);
                }
            }
        });
        asyncSettingsServerHttp.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService or
        // startForegroundService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // 윈도우에 추가된 팝업 뷰를 제거함.
    public void removePopup() {
        // rootView is set back to null after removal, so a later lookup in the same service
        // instance would build and add a new window.
        if (rootView != null && windowManager != null) {
            try {
                LogHelper.d(TAG, "removePopup");
                windowManager.removeView(rootView); // 최상위 윈도를 제거함.
                rootView = null;
            } catch (Exception e) {
                LogHelper.e(TAG, "error removePopup " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing the overlay and cancelling the timer here means every stopSelf path, whether
        // from a button, the timer or an error, leaves no window or pending timer behind.
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        removePopup();
        cancelCheckCRMTimeOut();
    }

    private void startForeground() {
        // The notification goes on channel "service_id_1" and is marked ongoing while the service
        // runs.
        startForeground(FOREGROUND_NOTI_ID, new NotificationHelper(this).createNotificationBuilder("service_id_1")
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.settings_crm_popup))
                .setSmallIcon(R.drawable.app_logo_white)
                .setOngoing(true).build());
    }

    /**
     * On Android O and later the service is started as a foreground service, matching the
     * startForeground call in onCreate.
     */
    public static void startCRMService(Context context, String number) {
        Intent intent = new Intent(context, CRMCallingService.class);
        intent.putExtra(PARAMS1, ACTION_CALL_RECEIVED);
        intent.putExtra(EXTRA_CALL_NUMBER, number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sends ACTION_CALL_ENDED, which starts the 60-second stop timer; if the service was not
     * running, this starts it and onCreate posts the notification.
     */
    public static void callEnded(Context context, String number) {
        Intent intent = new Intent(context, CRMCallingService.class);
        intent.putExtra(PARAMS1, ACTION_CALL_ENDED);
        intent.putExtra(EXTRA_CALL_NUMBER, number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
