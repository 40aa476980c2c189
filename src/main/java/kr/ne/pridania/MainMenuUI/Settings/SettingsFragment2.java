/*
 * Builds the settings screen: it inflates one layout, loads the stored user record from the local
 * database, and wires the service, privacy, general, customer-support and payment sections. Most
 * rows turn a tap into one of the SETTINGS_ menu ids and hand it to SettingsDetailViewActivity
 * under the MENU_ID extra. Other rows start a dedicated activity, or first ask the server and open
 * a screen or a dialog from the reply. onCreateView must run before onResume, because onResume
 * writes into views and reads the user record that onCreateView sets up. A chain of two requests
 * started at view creation sets canAutoPayment, which the auto-payment row reads later when it is
 * tapped.
 */
package kr.ne.pridania.MainMenuUI.Settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.LanguageHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardInstallGuideActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BizMessageListActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BugReportActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDInfo2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDSettingFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.WithdrawalMembershipActivity;
import kr.ne.pridania.MainMenuUI.Tts.RBTSetActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.json.JSONObject;

/**
 * The view fields below are assigned by the init methods called from onCreateView. onResume and
 * the server callbacks read them again, so they hold valid views only after the view has been
 * created.
 */
public class SettingsFragment2 extends Fragment {
	private static final String TAG = SettingsFragment2.class.getSimpleName();
	/**
	 * Bundle keys written by newInstance and read back in onCreate. They must stay identical in
	 * both places, or the parameters come back null.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;
	/**
	 * Root of the inflated layout. Every init method finds its include section through it, so none
	 * of them may run before inflation.
	 */
	private View mView = null;

    /**
     * Intent extra key. goDetailViewActivity and checkAlreadyAutoPatyment store the chosen
     * SETTINGS_ id under it for SettingsDetailViewActivity.
     */
    public static final String   MENU_ID = "menuID";
	public static final String ARGUMENT = "argument";
    public static final int   JOB_INTER_TIME = 6;

    /**
     * Menu ids sent through MENU_ID. All values in this class are distinct, which lets the
     * receiving activity tell the rows apart; changing one here also changes which screen that
     * activity opens.
     */
    public static final int SETTINGS_CHECK_CURRENT_CALL_CNT = 1;
	public static final int SETTINGS_DEVELOP = 2;
	public static final int SETTINGS_VERSION_INFO = 0;
    public static final int SETTINGS_NOTIFY_SETTINIG = 22;
    public static final int SETTINGS_DO_NOT_DISTURB = 26;
    public static final int SETTINGS_DND = 31;

	public static final int SETTINGS_ACCOUNT_INFO = 10;
	public static final int SETTINGS_CHANGE_PASSWORD = 11;

	public static final int SETTINGS_CALL_SETTINIG = 20;
    public static final int SETTINGS_PUSH_SETTINIG = 21;
	public static final int SETTINGS_BACKGROUND_SETTINIG = 23; // 추가 설정
	public static final int SETTINGS_VIDEO_SETTINIG = 24; // 추가 설정
	public static final int SETTINGS_NAMECARD_SETTINIG = 25; // 추가 설정
	public static final int SETTINGS_CRM = 27;
	public static final int SETTINGS_QUICK_MENU = 28;
	public static final int SETTINGS_BIZ_SMS = 29;
	public static final int SETTINGS_BIZ_SMS_MISSED = 30;

	// payment
	public static final int SETTINGS_GOODTEL_PAYMENT = 40;
	/**
	 * Payment ids. goodtelecomSettingsClick picks 41 to 44 directly. 45 is sent only by
	 * checkAlreadyAutoPatyment, after the server confirms that no auto payment is registered yet.
	 */
	public static final int SETTINGS_GOODTEL_PAYMENT_CHARGE = 41;
	public static final int SETTINGS_GOODTEL_PAYMENT_HISTORY = 42;
	public static final int SETTINGS_GOODTEL_PAYMENT_BALANCE_EXPIRATION = 43;
	public static final int SETTINGS_GOODTEL_PAYMENT_COUPON_CHARGE = 44;
	public static final int SETTINGS_GOODTEL_PAYMENT_AUTO_PAYMENT = 45;

    public static final int REQUEST_CODE_CRM = 5376;

    private RelativeLayout mVersionBtn;
    private LinearLayout mNewVersionBadge;
    private TextView mVersionNameTextView;

    private RelativeLayout mAccountBtn;

    private RelativeLayout mBugReportBtn;

    private RelativeLayout callSettingsBtn;
    private RelativeLayout rbtSettingsBtn;
    private RelativeLayout notifySettingsBtn;
        
    // 추가 설정
    private RelativeLayout disturbSettingsBtn;
    private TextView currentDisturbTxt;
    private RelativeLayout dndSettingsBtn;
    private TextView currentDNDTxt;
    private TextView currentDNDTimeTxt;

    private RelativeLayout nameCardSettingsBtn;
    private RelativeLayout crmSettingsBtn;

    private Switch extra_service_switch;
    private Switch push_switch;
    private Switch local_push_switch;

    private RelativeLayout smsChangeNumberSettingsBtn;
	private TextView currentChangedSmsNumber;

    /**
     * payment
     */
    private RelativeLayout paymentBtn;
    private RelativeLayout billingHistoryBtn;
    private RelativeLayout checkBalanceAndExpiryDayBtn;
    private RelativeLayout couponCharge;
    private RelativeLayout autoPaymentBtn;
    private RelativeLayout bizSmsSettingsBtn;



	private String zipName = "";
	private String sipZipName = "";

	/**
	 * Loaded once per view creation from DBManager. The server requests read user_id and
	 * user_sip_id from it, and the general section reads member_type, so it must be set before
	 * those run.
	 */
	private UserInfo myInfo;

    public SettingsFragment2() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment2.
     */
    public static SettingsFragment2 newInstance(String param1, String param2) {
        // The two strings travel in the arguments Bundle, so they survive the fragment being
        // recreated; onCreate copies them back into fields.
        SettingsFragment2 fragment = new SettingsFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance; both parameter fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_option2, container, false);

		// Must come before the init calls: initNormaSettingsLayout reads myInfo.member_type to
		// decide whether the CRM row is shown.
		myInfo = DBManager.getInstance(getContext()).selectUserInfo();
		
        initServiceLayout();
        initPrivacyLayout();
        initNormaSettingsLayout();
        initCustomerSupportLayout();

		initGoodTelecomSupportLayout();

        // Starts the service-info request. Its reply leads to checkAvailableAutoPatyment, which
        // may set canAutoPayment for the payment section.
        getMyAtalkServiceName();

        return mView;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the fragment, for example after a detail activity closes. The
		// version badge, the SMS sender number and the do-not-disturb label therefore reflect
		// changes made on other screens.
		setVersionInfo();
        showSmsChangedNumber();
        showDNDInfo();
	}

	private void initServiceLayout() {
        View inc_view = mView.findViewById(R.id.serviceInclude);

		// The version row opens the detail screen with SETTINGS_VERSION_INFO. setVersionInfo fills
		// the name text and badge found here on each resume.
		mVersionBtn = (RelativeLayout) inc_view.findViewById(R.id.versionBtn);
		mNewVersionBadge = (LinearLayout) inc_view.findViewById(R.id.newVersionBadge);
		mVersionNameTextView = (TextView) inc_view.findViewById(R.id.versionName);
		mVersionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goDetailViewActivity(SETTINGS_VERSION_INFO);
			}
		} );

		RelativeLayout mDevelopBtn = (RelativeLayout) inc_view.findViewById(R.id.developBtn);
		mDevelopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goDetailViewActivity(SETTINGS_DEVELOP);
			}
		} );
		// The developer row keeps its click listener but is hidden, so users cannot reach
		// SETTINGS_DEVELOP from here.
		mDevelopBtn.setVisibility(View.GONE);
    }

    private void initPrivacyLayout() {
        View inc_view = mView.findViewById(R.id.privacyInclude);
		// For temporary users the whole privacy section is hidden, but its listeners are still
		// attached to the now-invisible rows.
		if (CommUtil.isTemporyUser(getContext())) {
			inc_view.setVisibility( View.GONE );
		}

		// 사업자 회원 비밀번호 변경
		mAccountBtn = (RelativeLayout) inc_view.findViewById(R.id.accountBtn);
		mAccountBtn.setOnClickListener(privacySettingsClick);

		RelativeLayout mPassWordChangeBtn = (RelativeLayout) inc_view.findViewById(R.id.passWordChangeBtn);
		mPassWordChangeBtn.setOnClickListener(privacySettingsClick);
		// The password row also shares privacySettingsClick, and it is hidden when FunctionMenu
		// reports that password update is not supported.
		if (!FunctionMenu.isSupportPasswordUpdate(getContext())) {
			mPassWordChangeBtn.setVisibility( View.GONE );
		}
    }

    private void initNormaSettingsLayout() {
        View inc_view = mView.findViewById(R.id.normalInclude);
		// Temporary users also lose the whole general section. The field lookups below still run,
		// so onResume can write into these views safely either way.
		if (CommUtil.isTemporyUser(getContext())) {
			inc_view.setVisibility(View.GONE);
		}

		RelativeLayout languageSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.languageSettingsBtn);
		languageSettingsBtn.setOnClickListener(normalSettingsClick);

		// Finds the current language's position in the value array and shows the title at that
		// same position. For values [a, b, c] and current code "b", the loop stops at index 1 and
		// shows title 1. When nothing matches, the loop runs to the end and leaves the index on
		// the last entry.
		String [] arrCurLanguage = getResources().getStringArray(R.array.select_language_title);
		String curLanguageCode = LanguageHelper.getLanguage(getContext());
		int selectedLanguageIndex = -1;
		for (String language:getResources().getStringArray(R.array.select_language_value)) {
			selectedLanguageIndex++;
			if (language.equalsIgnoreCase(curLanguageCode)) {
				break;
			}
		}
		// Any index above 3 is mapped to the last title entry before it is used to read
		// arrCurLanguage.
		if(selectedLanguageIndex > 3) {
			selectedLanguageIndex = arrCurLanguage.length - 1;
		}
		TextView languageTxt = (TextView) inc_view.findViewById(R.id.languageTxt);
		languageTxt.setText(arrCurLanguage[selectedLanguageIndex]);


		RelativeLayout mQuickMenuSettingBtn = (RelativeLayout) inc_view.findViewById(R.id.quickMenuSettingBtn);
		mQuickMenuSettingBtn.setOnClickListener(normalSettingsClick);
		mQuickMenuSettingBtn.setVisibility(View.VISIBLE);
		
        callSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.callSettingsBtn);
        callSettingsBtn.setOnClickListener(normalSettingsClick);

		rbtSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.rbtSettingsBtn);
		rbtSettingsBtn.setOnClickListener(normalSettingsClick);

		rbtSettingsBtn.setVisibility(View.VISIBLE);

        RelativeLayout pushSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.pushSettingsBtn);
        pushSettingsBtn.setOnClickListener(normalSettingsClick);

        notifySettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.notifySettingsBtn);
        notifySettingsBtn.setOnClickListener(normalSettingsClick);

		MainMenu2.isSupportChat(getContext());
		MainMenu2.isSupportParseChat(getContext());
		boolean isSmsSupported = MainMenu2.isSupportSms(getContext());
		boolean isParseSmsSupported = MainMenu2.isSupportParseSms(getContext());
		MainMenu2.isSupportNotice(getContext());

        // 추가 설정
		disturbSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.disturbSettingsBtn);
		disturbSettingsBtn.setOnClickListener(normalSettingsClick);
		currentDisturbTxt = (TextView) inc_view.findViewById(R.id.currentDisturbTxt);
		disturbSettingsBtn.setVisibility(View.GONE);

		dndSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.dndSettingsBtn);
		dndSettingsBtn.setOnClickListener(normalSettingsClick);
		currentDNDTxt = (TextView) inc_view.findViewById(R.id.currentDNDTxt);
		currentDNDTimeTxt = (TextView) inc_view.findViewById(R.id.currentDNDTimeTxt);
		dndSettingsBtn.setVisibility(View.VISIBLE);
		currentDNDTimeTxt.setVisibility(View.GONE);

    	currentChangedSmsNumber = (TextView) inc_view.findViewById(R.id.currentChangedSmsNumber);
		smsChangeNumberSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.smsChangeNumberSettingsBtn);
		smsChangeNumberSettingsBtn.setOnClickListener(normalSettingsClick);
		if (isSmsSupported || isParseSmsSupported) {
			smsChangeNumberSettingsBtn.setVisibility(View.VISIBLE);
		} else {
			smsChangeNumberSettingsBtn.setVisibility(View.GONE);
		}

        if (CommUtil.isNormalLoginUser(getContext())) {
            smsChangeNumberSettingsBtn.setVisibility(View.GONE);
        }

		nameCardSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.nameCardSettingsBtn);
		nameCardSettingsBtn.setOnClickListener(normalSettingsClick);
		// Hidden when the MMS name card feature is unsupported or the device is older than
		// Lollipop. The line after this block sets the row to GONE in every case.
		if (!FunctionMenu.isSupportMMSNameCard(getContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {// lollipop : 5.0
			nameCardSettingsBtn.setVisibility(View.GONE);
		}
        nameCardSettingsBtn.setVisibility(View.GONE);


		crmSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.crmSettingsBtn);
		// member_type is compared case-insensitively with the CRM and CTI enum types. Only those
		// two member types see the CRM row; the listener is attached either way.
		String mMemberType = myInfo.member_type;
		boolean isCRM = CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType().equalsIgnoreCase( mMemberType );
		boolean isCTI = CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType().equalsIgnoreCase( mMemberType );
		if (isCRM || isCTI) {
			crmSettingsBtn.setVisibility(View.VISIBLE);
		} else {
			crmSettingsBtn.setVisibility(View.GONE);
		}
		crmSettingsBtn.setOnClickListener(normalSettingsClick);


        extra_service_switch = (Switch) inc_view.findViewById(R.id.extra_service_switch);

		// The stored value is applied before the listener is attached, so this initial setChecked
		// does not trigger the listener and does not write the preference back.
		boolean isOn = SharedPreferenceManager.getExtraServicePreference(getContext());
        extra_service_switch.setChecked(isOn);
        extra_service_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogHelper.d(TAG, "extra_service_switch onCheckedChanged = " + isChecked);

                // The preference is saved first, then the main menu entry keyed
                // "MAIN_MENU_EXTRA_SERVICE" is added or removed. The menu update happens only when
                // the host activity is MainActivity; otherwise only the preference changes.
                SharedPreferenceManager.setExtraServicePreference(getContext(), isChecked);
                if (getActivity() instanceof MainActivity) {
                    if (isChecked) {
                        ((MainActivity)getActivity()).addDynamicMainMenu("MAIN_MENU_EXTRA_SERVICE", R.string.action_mainmenu_option);
                    } else {
                        ((MainActivity)getActivity()).removeDynamicMainMenu("MAIN_MENU_EXTRA_SERVICE", R.string.action_mainmenu_option);
                    }
                }
            }
        });

        /**
		 * 설정
		 * - 비즈메시지 리스트
         */

		bizSmsSettingsBtn = (RelativeLayout) inc_view.findViewById(R.id.bizSmsSettingsBtn);
		bizSmsSettingsBtn.setOnClickListener(normalSettingsClick);

		// The business message list row is shown only when FunctionMenu supports biz SMS; a tap
		// opens BizMessageListActivity directly.
		if (FunctionMenu.isSupportBizSms(getContext())) {
			bizSmsSettingsBtn.setVisibility(View.VISIBLE);
		} else {
			bizSmsSettingsBtn.setVisibility(View.GONE);
		}
	}

	private void initCustomerSupportLayout() {
		View inc_view = mView.findViewById(R.id.customerInclude);

        mBugReportBtn = (RelativeLayout) inc_view.findViewById(R.id.bugReportBtn);
        mBugReportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bug report row opens BugReportActivity directly, with no menu id.
				Intent intent = new Intent(getContext(), BugReportActivity.class);
				startActivity( intent );
			}
		});

		RelativeLayout kakaoBtn = (RelativeLayout)inc_view.findViewById(R.id.kakaoBtn);
		kakaoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Custom-scheme URI for a messenger channel. Whether any installed app can open it
				// is checked on the next line.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaoplus://plusfriend/friend/@sample_channel"));

				// resolveActivityInfo returns null when no installed activity handles the URI. In
				// that case the web address in goATalkBrowserInKakao is opened instead of letting
				// startActivity fail.
				boolean isExisted = intent.resolveActivityInfo( getContext().getPackageManager(), 0) != null;
				if( !isExisted ) {
					goATalkBrowserInKakao(getActivity());
				} else {
					try {
						startActivity( intent );
					} catch (Exception e) {
						// Even when a handler exists, a launch failure falls back to the same web
						// page.
						goATalkBrowserInKakao(getActivity());
					}
				}
			}
		});

		RelativeLayout withdrawalBtn = (RelativeLayout) inc_view.findViewById(R.id.secessionBtn);
		withdrawalBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Withdrawal opens WithdrawalMembershipActivity directly. The row is made visible
				// at the end of this method for every user type.
				Intent intent = new Intent(getActivity(), WithdrawalMembershipActivity.class);
				startActivity(intent);
			}
		} );

		kakaoBtn.setVisibility(View.VISIBLE);
		withdrawalBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Static so it can be used without a fragment instance. The caller here passes the host
	 * activity, which Android needs when an activity is started without FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void goATalkBrowserInKakao(Context context) {
		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setData(Uri.parse("http://plus.kakao.com/home/samplechannel"));
		context.startActivity(in);
	}

	private void initGoodTelecomSupportLayout() {
		// When payment is unsupported, only the header layout is hidden; the rows below are still
		// looked up and given listeners.
		boolean isSupportGoodtelecom = FunctionMenu.isSupportGoodtelecomPayment(getContext());

		LinearLayout goodtelecomParent = (LinearLayout) mView.findViewById(R.id.goodtelecomLayout);
		if(!isSupportGoodtelecom) {
			// header 숨김
            goodtelecomParent.setVisibility(View.GONE);
        }

        View inc_view = mView.findViewById(R.id.goodtelecomInclude);

		paymentBtn = (RelativeLayout) inc_view.findViewById(R.id.paymentBtn);
		couponCharge = (RelativeLayout) inc_view.findViewById(R.id.couponCharge);

		// The coupon or voucher row is visible only when FunctionMenu reports voucher support.
		if (FunctionMenu.isSupportVoucher(getContext())) {
			couponCharge.setVisibility(View.VISIBLE);
		} else {
			couponCharge.setVisibility(View.GONE);
		}

		billingHistoryBtn = (RelativeLayout) inc_view.findViewById(R.id.billingHistoryBtn);
		checkBalanceAndExpiryDayBtn = (RelativeLayout) inc_view.findViewById(R.id.checkBalanceAndExpiryDayBtn);

		autoPaymentBtn = (RelativeLayout) inc_view.findViewById(R.id.autoPaymentBtn);

        // Every payment row shares one listener, which tells them apart by view id.
        paymentBtn.setOnClickListener(goodtelecomSettingsClick);
		couponCharge.setOnClickListener(goodtelecomSettingsClick);
		billingHistoryBtn.setOnClickListener(goodtelecomSettingsClick);
		checkBalanceAndExpiryDayBtn.setOnClickListener(goodtelecomSettingsClick);
		autoPaymentBtn.setOnClickListener(goodtelecomSettingsClick);
	}

	/**
	 * Maps payment row ids to ids 41 to 44. The auto-payment branch never sets type, so it stays
	 * -1 and the final goDetailViewActivity call is skipped. That row instead shows a dialog or
	 * starts the server check in checkAlreadyAutoPatyment, which opens the screen itself.
	 */
	View.OnClickListener goodtelecomSettingsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int type = -1;
			int id = v.getId();
			if (id == R.id.paymentBtn) {
				type = SETTINGS_GOODTEL_PAYMENT_CHARGE;
			} else if (id == R.id.billingHistoryBtn) {
				type = SETTINGS_GOODTEL_PAYMENT_HISTORY;
			} else if (id == R.id.checkBalanceAndExpiryDayBtn) {
				type = SETTINGS_GOODTEL_PAYMENT_BALANCE_EXPIRATION;
			} else if (id == R.id.couponCharge) {
				type = SETTINGS_GOODTEL_PAYMENT_COUPON_CHARGE;
			} else if (id == R.id.autoPaymentBtn) {
				// canAutoPayment starts false and turns true only after the product check replies
				// with subscription 1. A tap before that reply, or after a failed request, shows
				// the "cannot auto pay" dialog.
				if(!canAutoPayment) {
					new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
							.setTitle(R.string.common_confirm)
							.setMessage(getString(R.string.settings_can_not_auto_payment))
							.setIcon(R.drawable.ic_alram_yellow_36)
							.setCancelable(true)
							.setPositiveButton(R.string.common_confirm, null).show();
				} else {
					// Uses the user id and SIP id from myInfo. The static helper decides between
					// an "already registered" dialog and the auto-payment screen.
					checkAlreadyAutoPatyment(getActivity() , myInfo.user_id, myInfo.user_sip_id);
				}
			}
			if (-1 != type) goDetailViewActivity(type);
		}
	};

    /**
     * Shared by the account and password rows. An unknown id leaves type at -1, so nothing opens.
     */
    View.OnClickListener privacySettingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int type = -1;
            int id = v.getId();
            if (id == R.id.accountBtn) {
                type = SETTINGS_ACCOUNT_INFO;
            } else if (id == R.id.passWordChangeBtn) {
                type = SETTINGS_CHANGE_PASSWORD;
            }
            if (-1 != type) goDetailViewActivity(type);
        }
    };

    /**
     * Routes the general section. Most rows open a detail screen by id, but RBT and the SMS number
     * first query the server, the CRM row may first ask for permissions, and language opens a
     * dialog.
     */
    View.OnClickListener normalSettingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.callSettingsBtn) {
                goDetailViewActivity(SETTINGS_CALL_SETTINIG);
            } else if (id == R.id.rbtSettingsBtn) {
                // checkRBTSupport is static and reads the user record itself instead of using
                // myInfo.
                checkRBTSupport(getActivity());
            } else if (id == R.id.pushSettingsBtn) {
                goDetailViewActivity(SETTINGS_PUSH_SETTINIG);
            } else if (id == R.id.notifySettingsBtn) {
                goDetailViewActivity(SETTINGS_NOTIFY_SETTINIG);
            } else if (id == R.id.disturbSettingsBtn) {
                goDetailViewActivity(SETTINGS_DO_NOT_DISTURB);
            } else if (id == R.id.dndSettingsBtn) {
                goDetailViewActivity(SETTINGS_DND);
            } else if (id == R.id.smsChangeNumberSettingsBtn) {
                getSmsCallBackList();
            } else if (id == R.id.nameCardSettingsBtn) {
                Intent startCardManager = new Intent(getContext(), NameCardInstallGuideActivity.class);
                startActivity(startCardManager);
            } else if (id == R.id.crmSettingsBtn) {
                // Runtime permission is requested only when both permissions are declared in the
                // manifest; otherwise the CRM screen opens immediately. On denial only an error is
                // logged and the CRM screen does not open.
                if(PermissionConst.check_uses_permission_in_manifest(getActivity(), Manifest.permission.READ_CALL_LOG) && PermissionConst.check_uses_permission_in_manifest(getActivity(), "android.permission.PROCESS_OUTGOING_CALLS")){
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            goDetailViewActivity(SETTINGS_CRM);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - READ_CALL_LOG, PROCESS_OUTGOING_CALLS");
                        }
                    }, null, Manifest.permission.READ_CALL_LOG, "android.permission.PROCESS_OUTGOING_CALLS");
                }else{
                    goDetailViewActivity(SETTINGS_CRM);
                }
            } else if (id == R.id.languageSettingsBtn) {
                showSelectLanguagePopup();
            } else if (id == R.id.quickMenuSettingBtn) {
                goDetailViewActivity(SETTINGS_QUICK_MENU);
            } else if (id == R.id.bizSmsSettingsBtn) {
                startActivity(new Intent(getActivity(), BizMessageListActivity.class));
            }
        }
    };

	/**
	 * Finds the current language with the same loop as initNormaSettingsLayout, but without the
	 * clamp above 3. The resulting index is passed to the dialog as the initial choice.
	 */
	private void showSelectLanguagePopup() {
		final String [] arrCurLanguage = getResources().getStringArray(R.array.select_language_title);
		final ArrayList<String> arrCurLanguageList = new ArrayList<>(Arrays.asList(arrCurLanguage));
		final String [] arrLanguageValue = getResources().getStringArray(R.array.select_language_value);
		String curLanguageCode = LanguageHelper.getLanguage(getContext());
		int selectedLanguageIndex = -1;
		for (String language:arrLanguageValue) {
			selectedLanguageIndex++;
			if (language.equalsIgnoreCase(curLanguageCode)) {
				break;
			}
		}
		LogHelper.d(TAG, "showSelectLanguagePopup = " + selectedLanguageIndex);

		SingleChoiceDialog selectLanguageDlg = new SingleChoiceDialog(getContext(), getString(R.string.settings_change_language), arrCurLanguageList, selectedLanguageIndex);
		selectLanguageDlg.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
			@Override
			public void notifySelectedMenu(int result) {
				// The chosen position indexes the value array, while the dialog lists the title
				// array. The two resource arrays must therefore be parallel, in the same order.
				LogHelper.d(TAG, "showSelectLanguagePopup notifySelectedMenu = " + arrLanguageValue[result]);
				LanguageHelper.setLanguage(getContext(), arrLanguageValue[result]);

				// Only MainActivity hosts are asked to refresh, so the new language shows in the
				// current menu. In any other host the language is stored but the screen is not
				// rebuilt here.
				if(getActivity() instanceof MainActivity) {
					((MainActivity)getActivity()).refreshCurrentFragmentMenu();
				}
			}
		});

		selectLanguageDlg.showDlg();
	}

	/**
	 * Sends the user id, the stored own SMS number and the current access token. The reply fills
	 * the number picker.
	 */
	private void getSmsCallBackList() {
		LogHelper.d(TAG, "getSmsCallBackList");

		String userID = myInfo.user_id;
		String smsNumber = SharedPreferenceManager.getMySmsDN(getContext());
		SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
		params.put("user_id", userID);
		params.put("sms_number", smsNumber);
		params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncSettingsServerHttp asyncServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_GET_SMS_CALLBACK_LIST, params);
		asyncServerHttp.setSmsCallBackListInterface(new AsyncSettingsServerHttp.GetSmsCallBackListInterface() {
			@Override
			public void notifySmsCallBackList(String result_code, String result_message, ArrayList<String> smsCallBackList) {
				// The reply can arrive after the fragment is detached; returning early avoids
				// building a dialog with a null context.
				if (!isAdded()) return;
				// A result code of "0" means success and opens the picker. Any other code is
				// logged and shown in a long toast along with the server message.
				if(result_code.equalsIgnoreCase("0")) {
					showChangeSmsNumberSelectPopup(smsCallBackList);
				} else {
					String alertMsg = "result_code = " + result_code + " , result_message = " + result_message;
					LogHelper.e(TAG, alertMsg);
					Toast.makeText(getContext(), alertMsg, Toast.LENGTH_LONG).show();
				}
			}
		});
		asyncServerHttp.execute();
	}

	private void showChangeSmsNumberSelectPopup(ArrayList<String> list) {
		LogHelper.d(TAG, "showChangeSmsNumberSelectPopup");

		// "Default" is always at position 0, and empty server entries are skipped so every dialog
		// row holds a real choice. For a server list [A, "", B] the menu is [Default, A, B], and
		// choosing row 2 sends B.
		final ArrayList<String> menuList = new ArrayList<>();
		menuList.add("Default");
		for (String item: list) {
			if(!item.isEmpty())
				menuList.add(item);
		}

        SingleChoiceDialog smsChangeNumberList = new SingleChoiceDialog(getContext(), getString(R.string.settings_sms_change_send_number), menuList, -1);
		smsChangeNumberList.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
			@Override
			public void notifySelectedMenu(int result) {
				String item = menuList.get(result);
				LogHelper.d(TAG, "showChangeSmsNumberSelectPopup notifySelectedMenu = " + item);

				String changedNumber = item;
				// Choosing "Default" sends the user's own SMS number from preferences instead of
				// the literal word.
				if("Default".equalsIgnoreCase(item)) {
					changedNumber = SharedPreferenceManager.getMySmsDN(getContext());
				}

				requestUpdateSmsCid(changedNumber);
			}
		});

		smsChangeNumberList.showDlg();
	}

	private void requestUpdateSmsCid(String number) {
		LogHelper.d(TAG, "requestUpdateSmsCid = " + number);

		String userID = myInfo.user_id;
		final String changedNumber = number;
		// The application context is captured up front, so the preference write and the toasts in
		// the callback do not depend on the fragment still being attached.
		final Context appContext = getContext().getApplicationContext();
		SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
		params.put("user_id", userID);
		params.put("sms_cid_dn", changedNumber);
		params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncSettingsServerHttp asyncServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_UPDATE_SMS_CID, params);
		asyncServerHttp.setChangeSmsCidCallback(new AsyncSettingsServerHttp.ChangeSmsCidInterface() {
			@Override
			public void notifySmsCidChanged(boolean result) {
				LogHelper.d(TAG, "notifySmsCidChanged = " + result);

				if(result) {
					// The preference is saved only after the server confirms the change.
					// showSmsChangedNumber reads it back on the next resume.
					SharedPreferenceManager.setSmsChangedSendNumber(appContext, changedNumber);
					currentChangedSmsNumber.setText(changedNumber);
					Toast.makeText(appContext, R.string.settings_push_change_mode_success, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(appContext, R.string.settings_push_change_mode_fail, Toast.LENGTH_LONG).show();
				}
			}
		});
		asyncServerHttp.execute();
	}

    /**
     * The new-version badge shows when the installed version code is below
     * MainActivity.server_version_code. With installed 10 and server 12 it is VISIBLE; when they
     * are equal it is INVISIBLE, which keeps the row's layout space.
     */
    private void setVersionInfo() {
        String versionName = CommUtil.getVersionName(getContext());
        mVersionNameTextView.setText(versionName);

		if (CommUtil.getVersionCode(getContext()) < MainActivity.server_version_code) {
			mNewVersionBadge.setVisibility(View.VISIBLE);
		} else {
			mNewVersionBadge.setVisibility(View.INVISIBLE);
		}
	}

    private void showSmsChangedNumber() {
		String smsChangedSendNumber = SharedPreferenceManager.getSmsChangedSendNumber(getContext());

		// A stored value of "Default", compared case-insensitively, or an empty value falls back
		// to the user's own SMS number, matching what the picker's Default row sends.
		if(smsChangedSendNumber.equalsIgnoreCase("Default") || smsChangedSendNumber.isEmpty()) {
			smsChangedSendNumber = SharedPreferenceManager.getMySmsDN(getContext());
		}

		currentChangedSmsNumber.setText(smsChangedSendNumber);
	}

	private void showDisturbSetting() {
		// The always-on setting takes precedence. The time window is shown as "start - end" only
		// when always is off and the time switch is on; with both off, the "not used" text
		// appears.
		boolean isDisturbAlwaysSwitchPreference = SharedPreferenceManager.getDisturbAlwaysSwitchPreference(getContext());
		boolean isDisturbTimeSwitchPreference = SharedPreferenceManager.getDisturbTimeSwitchPreference(getContext());

		String result = "";
		if(isDisturbAlwaysSwitchPreference) {
			result = getString(R.string.settings_disturb_always);
		} else if(isDisturbTimeSwitchPreference) {
			String start = SettingsUtil.getDisturbTimeString(getContext(), SharedPreferenceManager.getDisturbStartTimePreference(getContext()));
			String end = SettingsUtil.getDisturbTimeString(getContext(), SharedPreferenceManager.getDisturbEndTimePreference(getContext()));
			result = start + " - " + end;
		} else {
			result = getString(R.string.settings_no_use);
		}

		currentDisturbTxt.setText(result);
	}

    /**
     * Every detail row funnels through here. SettingsDetailViewActivity decides which screen to
     * show from the MENU_ID extra alone.
     */
    private void goDetailViewActivity(int menuId) {
        Intent detailViewAction = new Intent(getContext(), SettingsDetailViewActivity.class);
        detailViewAction.putExtra(MENU_ID, menuId);
        startActivity(detailViewAction);
    }

    /**
     * Static, so it reads the user from DBManager rather than a fragment field. It asks the server
     * whether the "RBT" service item is active, then opens RBTSetActivity or shows the usage-guide
     * dialog. Both outcomes need a context that can start activities and show dialogs.
     */
    public static void checkRBTSupport(final Context context) {
		final DBManager dbManager = DBManager.getInstance( context );
		final UserInfo myInfo = dbManager.selectUserInfo();

		RequestUtils.requestCheckServiceItem(myInfo.user_sip_id, "RBT").done(new DoneCallback<Boolean>() {
			@Override
			public void onDone(Boolean isSupport) {
				if(isSupport) {
    				Intent goCallerBell = new Intent(context, RBTSetActivity.class);
    				context.startActivity( goCallerBell );
				} else {
					String certified_message = context.getString(R.string.rbt_using_gudie_desc);
					new AlertDialog.Builder(context, R.style.AlertDialogeTheme)
							.setTitle(R.string.common_confirm)
							.setMessage(certified_message)
							.setIcon(R.drawable.ic_alram_yellow_36)
							.setCancelable(true)
							.setPositiveButton(R.string.common_confirm, null).show();
				}
			}
		});
    }

	private void getMyAtalkServiceName() {
		// Local request type passed to VolleyHttpRequest; the Korean note marks it as the
		// service-name request.
		final int REQUEST_GET_ATALK_SERVICE_INFO = 1204; // 앱 서버에 서비스명 요청

		JSONObject postParams = new JSONObject( );
		try
		{
			// An exception from put is swallowed, so the request is still sent with whatever
			// fields were added.
			postParams.put( "user_id", myInfo.user_id );
			postParams.put( "voip_number", myInfo.user_sip_id );
		}
		catch (Exception e) { }

		VolleyHttpRequest atalkSvcNameInfoRequest = new VolleyHttpRequest(REQUEST_GET_ATALK_SERVICE_INFO, postParams);
		atalkSvcNameInfoRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
			@Override
			public void notifyResult(String result) {
				try
				{
					JSONObject responseObject = new JSONObject(result);

					// A reply without result_code keeps -1, which fails the success check below,
					// so nothing further happens.
					int result_code = -1;
					if (responseObject.has("result_code")) {
						result_code = responseObject.getInt("result_code");
					}

					// The check comes after parsing but before any use of fragment state. A reply
					// reaching a detached fragment stops here, and the auto-payment check is never
					// made.
					if (!isAdded()) return;

					if ( result_code == 0 )
					{
						String product_name = responseObject.getString( "Product_name" );
						LogHelper.e( TAG, "Product_name : " + product_name );

						// getString throws when "Product_cod" is missing; the catch below then
						// logs the error and the auto-payment check is skipped.
						String product_code = responseObject.getString( "Product_cod" );
						LogHelper.e( TAG, "Product_cod : " + product_code );

						checkAvailableAutoPatyment( product_code );

					}
				}
				catch ( Exception e )
				{
					LogHelper.e( TAG, "error REQUEST_GET_ATALK_SERVICE_INFO " + e.getMessage() );
				}
			}

			@Override
			public void notifyErrorResult() { }
		});
	}

	/**
	 * Written only by the checkAvailableAutoPatyment reply and read by the auto-payment row. This
	 * class only ever sets it to true, and only when the reply carries subscription 1.
	 */
	private boolean canAutoPayment = false;
	private void checkAvailableAutoPatyment( String product_code ) {
		final int REQUEST_CHECK_AUTO_PAYMENT = 1206;     // 앱 서버에 자동결제 유무 확인 요청

		JSONObject postParams = new JSONObject( );
		try
		{
			// The product code from the service-info reply is the only request field.
			postParams.put( "Product_cod", product_code );
		}
		catch (Exception e) { }

		VolleyHttpRequest mRequest = new VolleyHttpRequest(REQUEST_CHECK_AUTO_PAYMENT, postParams);
		mRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
			@Override
			public void notifyResult(String result) {
				try
				{
					JSONObject responseObject = new JSONObject(result);

					// When the reply lacks "subscription", or the value is anything other than 1,
					// the flag keeps its current value.
					if (responseObject.has("subscription")) {
						int subscription = responseObject.getInt("subscription");
						if ( subscription == 1 ) {
							LogHelper.d( TAG, "OK Auto payment" );
							canAutoPayment = true;
						} else {
							LogHelper.d( TAG, "no Auto payment" );
						}
					}
				}
				catch ( Exception e )
				{
					LogHelper.e( TAG, "error REQUEST_CHECK_AUTO_PAYMENT " + e.getMessage() );
				}
			}

			@Override
			public void notifyErrorResult() { }
		});
	}

	/**
	 * Static, so callers outside this fragment can reuse it with any context able to show dialogs
	 * and start activities. It asks the server whether auto payment is already registered for this
	 * user and service number.
	 */
	public static void checkAlreadyAutoPatyment( final Context ctxt, String userid, String svcno )
	{
		final int REQUEST_CHECK_AUTO_PAYMENT = 1207; // 앱 서버에 자동결제 등록유무 확인 요청

		JSONObject postParams = new JSONObject( );
		try
		{
			postParams.put( "user_id", userid );
			postParams.put( "svcno", svcno );
		}
		catch (Exception e)
		{
		}

		VolleyHttpRequest mRequest = new VolleyHttpRequest(REQUEST_CHECK_AUTO_PAYMENT, postParams);
		mRequest.request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
			@Override
			public void notifyResult(String result) {
				try
				{
					JSONObject response = new JSONObject(result);

					// A missing autopay_stat defaults to "0", which counts as not registered and
					// leads to the auto-payment screen.
					String rslt = "0";
					if (response.has("autopay_stat")) {
						rslt = response.getString("autopay_stat");
					}

					// Only the exact string "1" shows the "already registered" dialog. Every other
					// value opens the detail screen with id 45.
					if ( rslt.equals( "1" ) )
					{
						new AlertDialog.Builder(ctxt, R.style.AlertDialogeTheme)
								.setTitle(R.string.common_confirm)
								.setMessage("이미 자동 결제가 등록되어 있습니다.")
								.setIcon(R.drawable.ic_alram_yellow_36)
								.setCancelable(true)
								.setPositiveButton(R.string.common_confirm, null).show();
					}
					else
					{
						Intent detailViewAction = new Intent(ctxt, SettingsDetailViewActivity.class);
						detailViewAction.putExtra(MENU_ID, SETTINGS_GOODTEL_PAYMENT_AUTO_PAYMENT);
						ctxt.startActivity(detailViewAction);
					}
				}
				catch ( Exception e )
				{
					LogHelper.e( TAG, "error REQUEST_CHECK_AUTO_PAYMENT " + e.getMessage() );
				}
			}

			@Override
			public void notifyErrorResult() { }
		});
	}

    private void showDNDInfo() {
        // The DND setting is fetched from the server on each resume, through the same helper the
        // DND settings screen uses, and the label is updated when the reply arrives.
        DNDSettingFragment.getDNDSettingFromServer(getContext()).done(new DoneCallback<DNDInfo2>() {
            @Override
            public void onDone(DNDInfo2 result) {
                try {
					if(!isAdded()) {
						return;
					}

                    // Shown as in use when the always flag is 1 or at least one time entry exists.
                    // Otherwise the "not used" string resource is shown.
                    if(result.always == 1 || result.dndList.size() > 0) {
						currentDNDTxt.setText("사용함");
                    } else {
                        currentDNDTxt.setText(R.string.settings_no_use);
                    }
                } catch (Exception e) {
					LogHelper.e(TAG, "exception showDNDInfo = " + e.getMessage());
                    currentDNDTxt.setText("unknown value");
                }
            }
            
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
				// A failed fetch also shows "unknown value", so the label never keeps showing an
				// earlier state after an error.
				LogHelper.e(TAG, "FailCallback showDNDInfo = " + result);
                currentDNDTxt.setText("unknown value");
            }
        });
    }
}
