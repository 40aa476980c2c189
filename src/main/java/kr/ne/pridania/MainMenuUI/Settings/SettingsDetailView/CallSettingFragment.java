/*
 * Builds the call settings screen and keeps each option in step with local preferences or with the
 * settings server. onCreate loads the choice lists and saved indexes, then onCreateView inflates
 * the layout. It runs setComponent to bind views and set their first state, then setEvent to
 * attach listeners, and then starts server queries for forwarding, recording and VMS. Options kept
 * only on the device are written straight through SharedPreferenceManager. Server-backed options
 * go through AsyncSettingsServerHttp and change the UI only in callbacks that first check isAdded.
 * A caller-ID change runs through a child certification fragment, whose outcome comes back via
 * notifyCertificationResult.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.CallUI.VideoCallSettingsActivity;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification.CertificationWebViewFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeInfo;
import kr.ne.pridania.MainMenuUI.Settings.OverSeaBridge.OverSeaBridgeSettingActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

public class CallSettingFragment extends Fragment {
	/**
	 * Compared case-insensitively against the certification result in notifyCertificationResult;
	 * any other value leaves the caller-ID setting unchanged.
	 */
	private static final String SUCCESS_CODE = "0000";
	private static final String TAG = "CallSettingFragment";

	/**
	 * Root of the inflated layout; every findViewById in setComponent goes through it, so it must
	 * be set before setComponent runs.
	 */
	private View mView;

	// 통화 관련 공통.
	private RelativeLayout dtmfTypeSettingBTN, selectCallReceivePopup, callConnectSettingBTN;
	private Switch proximitySwitch;
	private RelativeLayout proximitySensorSettings;
	private TextView currentCallConnectTxt, currentCallReceivePopup, currentDTMFTypeTxt;
	/**
	 * Positions in this list equal the stored connection-type preference, because that preference
	 * is used directly as a get() index; a stored value outside 0..2 would throw when the text is
	 * set.
	 */
	private ArrayList<String> callType_menuList = new ArrayList<>();
	private int callType_currentWhitch = 0;
	/**
	 * Index 0 is the option that needs the overlay permission on Android Q and later (see the
	 * receive-popup listener); index 1 needs no permission.
	 */
	private ArrayList<String> callPopupType_menuList = new ArrayList<>();
	private int callPopupType_currentWhitch = 0;
	private ArrayList<String> dtmfType_menuList = new ArrayList<>();
	/**
	 * Runs parallel to dtmfType_menuList and supplies the dialog's sub-titles; the second entry is
	 * empty, so only the first option shows a sub-title.
	 */
	private ArrayList<String> dtmfType_sub_menuList = new ArrayList<>();
	// DTMF 타입 값은 1부터 시작 (2: 아날로그)
	private int dtmfType_currentWhitch = 1;
	/**
	 * Hosts the certification child fragment; its visibility is also the flag
	 * hideCertificationWebViewFragment checks before removing that fragment.
	 */
	private FrameLayout container;

	/**
	 * Attaches an empty argument Bundle; onCreate reads the arguments but uses nothing from them.
	 */
	public static CallSettingFragment newInstance() {

		CallSettingFragment fragment = new CallSettingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// 통화 관련.
		callType_menuList.add("Data only");
		callType_menuList.add("Wi-Fi only");
		callType_menuList.add("Data and Wi-Fi");
		// The stored value is used as a list index in setComponent and as the dialog's preselected
		// item.
		callType_currentWhitch = SharedPreferenceManager.getCallConnectionTypePreference(getContext());

		callPopupType_menuList.add(getString(R.string.settings_call_receive_poupup_full));
		callPopupType_menuList.add(getString(R.string.settings_call_receive_poupup_nofi));
		callPopupType_currentWhitch = SharedPreferenceManager.getReceiveCallPopupPreference(getContext());

		dtmfType_menuList.add(getString(R.string.call_dtmf_type_digital));
		dtmfType_menuList.add(getString(R.string.call_dtmf_type_analog));
		// Stored DTMF values are 1 or 2, not 0-based; the dialog converts them with -1 and +1.
		dtmfType_currentWhitch = SharedPreferenceManager.getDTMFTypePreference(getContext());

		dtmfType_sub_menuList.add("ARS 인식 불가 시 권장");
		dtmfType_sub_menuList.add("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogHelper.d(TAG, "onCreateView");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.fragment_settings_call, container, false);

		// Must run before setEvent and the requests below, since they dereference the view fields
		// it assigns; reversing the order would throw a NullPointerException.
		setComponent();
		setEvent();

		//using network
		requestCheckCallForward();
		requestCheckCallRecord();
		showOverSeaBridgeValue();
		requestGetVMS();
		return mView;
	}

	private void setComponent() {
		// 통화 관련 공통.
		container = mView.findViewById(R.id.certifiContainer);

		callConnectSettingBTN = (RelativeLayout)mView.findViewById(R.id.callConnectSettingBTN);
		currentCallConnectTxt = (TextView)mView.findViewById(R.id.currentCallConnect);
		// Example: a stored value of 2 selects "Data and Wi-Fi".
		currentCallConnectTxt.setText(callType_menuList.get(callType_currentWhitch));
		callConnectSettingBTN.setVisibility(View.GONE);		//Manual User Mode

		selectCallReceivePopup = (RelativeLayout)mView.findViewById(R.id.selectCallReceivePopup);
		currentCallReceivePopup = (TextView)mView.findViewById(R.id.currentCallReceivePopup);
		currentCallReceivePopup.setText(callPopupType_menuList.get(callPopupType_currentWhitch));
		// The incoming-call popup choice is offered only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			selectCallReceivePopup.setVisibility(View.VISIBLE);
		} else {
			selectCallReceivePopup.setVisibility(View.GONE);
		}

		dtmfTypeSettingBTN = (RelativeLayout)mView.findViewById(R.id.dtmfTypeSettingBTN);
		currentDTMFTypeTxt = (TextView)mView.findViewById(R.id.currentDTMFTypeTxt);
		// Only the value 2 shows the analog label; 1 or any other stored value shows the digital
		// label.
		if (dtmfType_currentWhitch == 2) {
			currentDTMFTypeTxt.setText(dtmfType_menuList.get(1));
		} else {
			currentDTMFTypeTxt.setText(dtmfType_menuList.get(0));
		}

		// 휴대폰 설정
		nativeCallReceiveSettings = (RelativeLayout)mView.findViewById(R.id.nativeCallReceiveSettings);
		callRejectCheckBox = (ImageView)mView.findViewById(R.id.callRejectCheckBox);
		boolean autoRejectFlag = SharedPreferenceManager.getNativeCallAutoRejectPreference(getContext());
		callRejectCheckBox.setSelected(autoRejectFlag);
		// Hidden, yet requestCheckCallForward still disables and re-enables this row around its
		// request.
		nativeCallReceiveSettings.setVisibility(View.GONE);

		callRecordSettings = (RelativeLayout)mView.findViewById(R.id.callRecordSettings);
		callRecordSwitch = (Switch)mView.findViewById(R.id.callRecordSwitch);
		if (FunctionMenu.isSupportCallRecord(getContext()) == false) {
			callRecordSettings.setVisibility(View.GONE);
		}

		vmsSettings = (RelativeLayout)mView.findViewById(R.id.vmsSettings);
		vmsSwitch = (Switch)mView.findViewById(R.id.vmsSwitch);
		if (FunctionMenu.isSupportVMS(getContext()) == false) {
			vmsSettings.setVisibility(View.GONE);
		}

		overSeaBridgeSettings = (RelativeLayout)mView.findViewById(R.id.overSeaBridgeSettings);
		bridgeValue = (TextView)mView.findViewById(R.id.bridgeValue);

		videoCallSettings = (RelativeLayout)mView.findViewById(R.id.videoCallSettings);
		// Shown if either video-call form is supported; hidden only when both checks are false.
		if (MainMenu2.isSupportWebRtcVideoCall(getContext()) || FunctionMenu.isSupportVideoCall(getContext())) {
			videoCallSettings.setVisibility(View.VISIBLE);
		} else {
			videoCallSettings.setVisibility(View.GONE);
		}

		callBlockListLayout = (RelativeLayout)mView.findViewById(R.id.callBlockListLayout);
		callBlockListLayout.setVisibility(View.GONE);
		callBusyMessageList = (RelativeLayout)mView.findViewById(R.id.callBusyMessageList);
		if (MainMenu2.isSupportParseSms(getContext())) {
			callBusyMessageList.setVisibility(View.VISIBLE);
		} else {
			callBusyMessageList.setVisibility(View.GONE);
		}

		// 착신 전환
		callForwardingBtn = (RelativeLayout)mView.findViewById(R.id.callForwardingBtn);
		callFordText = (TextView)mView.findViewById(R.id.callFordText);
		callFordNumber = (TextView)mView.findViewById(R.id.callFordNumber);
		if (FunctionMenu.isSupportCallFord(getContext()) == false) {
			callForwardingBtn.setVisibility(View.GONE);
		}
		callForwardingBtn.setVisibility(View.GONE);

		changeCIDBtn = (RelativeLayout)mView.findViewById(R.id.changeCIDBtn);
		cidOnOffText = (TextView)mView.findViewById(R.id.cidOnOffText);
		cidNumber = (TextView)mView.findViewById(R.id.cidNumber);
		if (FunctionMenu.isSupportCallerId(getContext()) == false) {
			changeCIDBtn.setVisibility(View.GONE);
		}
		changeCIDBtn.setVisibility(View.GONE);
		// The changed caller-ID number is stored per user, keyed by this user id.
		String regMdn = DBManager.getInstance(getContext()).selectUserInfo().user_id;
		String changedCIDNum = CallUtil.getChangedCIDNumPref(getContext(), regMdn);
		// A null or empty stored number means the caller-ID change is off, and the number line is
		// hidden. Otherwise the number is shown through changePhoneNumberFormat.
		if (changedCIDNum == null || changedCIDNum.isEmpty() == true) {
			cidOnOffText.setText(R.string.settings_cid_change_off);
			cidNumber.setVisibility(View.GONE);
		} else {
			cidOnOffText.setText(R.string.settings_cid_change_on);
			cidNumber.setText(CommUtil.changePhoneNumberFormat(changedCIDNum));
		}


		// AEC
		aecSettings = (RelativeLayout)mView.findViewById(R.id.aecSettings);
		aecCheckBox = (ImageView)mView.findViewById(R.id.aecCheckBox);
		boolean aecFlag = SharedPreferenceManager.getAecPreference(getContext());
		aecCheckBox.setSelected(aecFlag);
		aecSettings.setVisibility(View.GONE);

		proximitySensorSettings = (RelativeLayout)mView.findViewById(R.id.proximitySensorSettings);
		proximitySwitch = (Switch)mView.findViewById(R.id.proximitySwitch);

		boolean proximityFlag = SharedPreferenceManager.getProximityPreference(getContext());
		// The state is set before the listener is attached, so loading the saved value does not
		// trigger changeProximitySwitch and its toast.
		proximitySwitch.setChecked(proximityFlag);
		proximitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				changeProximitySwitch(isChecked);
			}
		});

		stunSettings = (RelativeLayout)mView.findViewById(R.id.stunSettings);
		stunCheckBox = (ImageView)mView.findViewById(R.id.stunCheckBox);
		boolean stunFlag = SharedPreferenceManager.getStunPreference(getContext());
		stunCheckBox.setSelected(stunFlag);
		stunSettings.setVisibility(View.GONE);

		boolean callServiceUIFlag = SharedPreferenceManager.getCallServiceUIPreference(getContext());
		callServiceUISettingBtn = (RelativeLayout)mView.findViewById(R.id.callServiceUISettingBtn);
		callServiceUISwitch = (Switch)mView.findViewById(R.id.callServiceUISwitch);
		// As with the proximity switch, setChecked comes before the listener so the initial state
		// is not saved again.
		callServiceUISwitch.setChecked(callServiceUIFlag);
		callServiceUISwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				changeCallServiceUISwitch(isChecked);
			}
		});
		// Below Marshmallow the row is hidden; checkEnableChangeCallServiceUISwitch returns true
		// there, so onResume would otherwise show a working switch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callServiceUISettingBtn.setVisibility(View.GONE);
		}
	}

	private void setEvent() {
		// 통화 관련 공통.
		callConnectSettingBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog opens with the current index preselected.
				SingleChoiceDialog dlg = new SingleChoiceDialog(getContext(), getString(R.string.settings_call_connection_settings), callType_menuList, callType_currentWhitch);
				dlg.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
					@Override
					public void notifySelectedMenu(int selectIndex) {
						LogHelper.d(TAG, "callConnectSettingBTN notifySelectedMenu = " + selectIndex);

						// Picking the already-active item returns early, so nothing is written and
						// no toast appears.
						if (callType_currentWhitch == selectIndex) return;
						callType_currentWhitch = selectIndex;
						SharedPreferenceManager.setCallConnectionTypePreference(getContext(), selectIndex);
						String selectName = callType_menuList.get(selectIndex);
						currentCallConnectTxt.setText(selectName);

						Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
					}
				});
				dlg.showDlg();
			}
		});

		selectCallReceivePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SingleChoiceDialog dlg = new SingleChoiceDialog(getContext(), getString(R.string.settings_call_receive_poupup), callPopupType_menuList, callPopupType_currentWhitch);
				dlg.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
					@Override
					public void notifySelectedMenu(int selectIndex) {
						LogHelper.d(TAG, "selectCallReceivePopup notifySelectedMenu = " + selectIndex);

						if (callPopupType_currentWhitch == selectIndex) return;

						// On Q and later, choosing index 0 needs the overlay permission. When it
						// is missing, a dialog leads to the system permission screen and the
						// method returns without saving. launcher_window_alert saves index 0
						// later, once the permission is granted. Index 1, and any choice on older
						// versions, is saved at once.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							if (selectIndex == 0) {
								if (Settings.canDrawOverlays(getContext()) == false) {
									LogHelper.d(TAG, "canDrawOverlays is false");

									AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
									builder
											.setTitle(R.string.common_confirm)
											.setMessage(R.string.settings_call_receive_poupup_full_guide)
											.setIcon(R.drawable.ic_alram_yellow_36)
											.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													// The package URI opens the permission page for this
													// app directly instead of the full app list.
													Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
													launcher_window_alert.launch(intent);
												}
											})
											.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													// User chose the "Cancel" button, close the dialog
												}
											})
											.show();

									return ;
								} else {
									saveCallReceivePopupType(selectIndex);
								}

							} else {
								saveCallReceivePopupType(selectIndex);
							}
						} else {
							saveCallReceivePopupType(selectIndex);
						}
					}
				});
				dlg.showDlg();
			}
		});

		dtmfTypeSettingBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The stored value 1 or 2 is shifted to the 0-based dialog index; null is passed
				// in the slot before the sub-title list.
				SingleChoiceDialog dlg = new SingleChoiceDialog(getContext(), getString(R.string.call_dtmf_type_setting), dtmfType_menuList, (dtmfType_currentWhitch-1), null, dtmfType_sub_menuList);
				dlg.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
					@Override
					public void notifySelectedMenu(int selectIndex) {
						LogHelper.d(TAG, "dtmfTypeSettingBTN notifySelectedMenu = " + selectIndex);

						// Example: stored 2 (analog) and index 1 chosen gives 2, so nothing
						// happens. Index 0 instead sends requestSetDTMFType(1).
						if (dtmfType_currentWhitch == (selectIndex  + 1)) return;						//UI에 맞게 DTMF 값 대응

						// The field and preference are not changed here; requestSetDTMFType
						// updates them only after the server returns code 200.
						requestSetDTMFType((selectIndex + 1));
					}
				});
				dlg.setSubTitleColor(R.color.badgeColor);
				dlg.showDlg();
			}
		});

		// 착신전환
		callForwardingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), CallForwardSettingActivity.class);
				// Launched through a result launcher so a RESULT_OK return can re-query the
				// forwarding state.
				launcher_call_forward.launch(intent);
			}
		});

		//발신번호 변경
		changeCIDBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Index 0 is unregister and 1 is register; the preselected index follows whether a
				// changed number is currently stored.
				ArrayList<String> cidSettingMenuList = new ArrayList<>();
				cidSettingMenuList.add(getString(R.string.common_unregister));
				cidSettingMenuList.add(getString(R.string.common_register));

				int currentSelectIndex = 0;
				String regMdn = DBManager.getInstance(getContext()).selectUserInfo().user_id;
				String changedCIDNum = CallUtil.getChangedCIDNumPref(getContext(), regMdn);
				if (changedCIDNum == null || changedCIDNum.isEmpty() == true) {
					currentSelectIndex = 0;
				} else {
					currentSelectIndex = 1;
				}

				SingleChoiceDialog dlg = new SingleChoiceDialog(getContext(), getString(R.string.settings_cid_change_setting), cidSettingMenuList, currentSelectIndex);
				dlg.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
					@Override
					public void notifySelectedMenu(int selectIndex) {
						LogHelper.d(TAG, "changeCIDBtn notifySelectedMenu = " + selectIndex);

						// Choosing 0 clears the stored number at once, even if it was already
						// empty, and shows the unregistered toast. Choosing 1 only opens a
						// confirmation. The new number is saved later, after certification
						// succeeds, in notifyCertificationResult.
						if (selectIndex == 0) {
							setChangedCIDNumber("", false);
						} else if (selectIndex == 1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
							builder
									.setTitle(R.string.common_confirm)
									.setMessage(R.string.settings_cid_change_confirm_desc)
									.setIcon(R.drawable.ic_alram_yellow_36)
									.setCancelable(true)
									.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {

											//휴대폰 인증 화면을 보여주고 성공 여부를 확인해야 한다.
											displayCertificationWebViewFragment();

										}
									})
									.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											// User chose the "Cancel" button, close the dialog
										}
									})
									.show();
						}
					}
				});
				dlg.showDlg();
			}
		});

		// 화상통화
		videoCallSettings.setOnClickListener(onClickListener);
		// 통화차단목록
		callBlockListLayout.setOnClickListener(onClickListener);
		// 통화중 메시지 목록
		callBusyMessageList.setOnClickListener(onClickListener);
		// 착신거부-수신거부 차단
		nativeCallReceiveSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The ImageView's selected state serves as the checkbox; it is flipped and then
				// persisted as the auto-reject preference.
				boolean isAutoReject = !callRejectCheckBox.isSelected();
				callRejectCheckBox.setSelected(isAutoReject);
				SharedPreferenceManager.setNativeCallAutoRejectPreference(getContext(), isAutoReject);
				if (isAutoReject) {
					Toast.makeText(getContext(), R.string.settings_call_forward_registered, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), R.string.settings_call_forward_unregistered, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 해외 통화 연결
		overSeaBridgeSettings.setOnClickListener(onClickListener);

		// AEC, 근접 센서, STUN, 통화중 정보 표시
		aecSettings.setOnClickListener(onClickListener);
		proximitySensorSettings.setOnClickListener(onClickListener);
		stunSettings.setOnClickListener(onClickListener);
		callServiceUISettingBtn.setOnClickListener(onClickListener);
	}

	@Override
	public void onResume() {
		// Permissions are re-checked on every resume, so coming back from a system settings screen
		// updates these rows. With permission, the switch is visible and enabled and the row is
		// not clickable. Without it, the switch is hidden and the row is clickable, so a tap opens
		// the permission dialog in onClickListener.
		super.onResume();
		boolean enable = checkEnableChangeProximitySwitch(getContext());

		if (enable) {
			proximitySensorSettings.setClickable(false);
			proximitySwitch.setVisibility(View.VISIBLE);
		} else {
			proximitySensorSettings.setClickable(true);
			proximitySwitch.setVisibility(View.GONE);
		}
		proximitySwitch.setEnabled(enable);

		boolean enable2 = checkEnableChangeCallServiceUISwitch(getContext());
		if (enable2) {
			callServiceUISettingBtn.setClickable(false);
			callServiceUISwitch.setVisibility(View.VISIBLE);
		} else {
			callServiceUISettingBtn.setClickable(true);
			callServiceUISwitch.setVisibility(View.GONE);
		}
		callServiceUISwitch.setEnabled(enable2);
	}

	/**
	 * On Marshmallow and later, this returns true only when some activity can handle the
	 * write-settings screen and the app may write system settings. If no such activity exists, it
	 * returns false. Below Marshmallow it always returns true.
	 */
	public static boolean checkEnableChangeProximitySwitch(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).resolveActivity(context.getPackageManager()) != null)
				return Settings.System.canWrite(context);
			return false;
		}
		return true;
	}

	private void changeProximitySwitch(boolean isChecked) {
		SharedPreferenceManager.setProximityPreference(getContext(), isChecked);
		Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
	}

	/**
	 * On Marshmallow and later the result is the overlay ("draw over other apps") permission;
	 * earlier versions always return true.
	 */
	public static boolean checkEnableChangeCallServiceUISwitch(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(context);
		}
		return true;
	}

	/**
	 * Stores the value chosen on the switch and shows the success toast; nothing is sent to the
	 * server.
	 */
	private void changeCallServiceUISwitch(boolean isChecked) {
		SharedPreferenceManager.setCallServiceUIPreference(getContext(), isChecked);
		Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
	}

	// VMS
	private RelativeLayout vmsSettings;
	private Switch vmsSwitch;

	// 해외 연결
	private RelativeLayout overSeaBridgeSettings;
	private TextView bridgeValue;						//00국가코드 표시

	// 통화차단목록, 서비스 관련
	private RelativeLayout callBlockListLayout;
	private RelativeLayout callBusyMessageList;			//통화 중 메시지 목록

	// 휴대폰 설정
	private RelativeLayout nativeCallReceiveSettings;
	private ImageView callRejectCheckBox;
	private ImageView aecCheckBox;
	private ImageView stunCheckBox;
	private RelativeLayout callForwardingBtn;
	private Switch callRecordSwitch;
	private RelativeLayout aecSettings;
	private RelativeLayout stunSettings;
	private RelativeLayout videoCallSettings;
	private RelativeLayout callRecordSettings;

	RelativeLayout callServiceUISettingBtn;
	private Switch callServiceUISwitch;

	/**
	 * One listener serves several rows and branches on the clicked view's id; a view id not listed
	 * here does nothing.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if (viewId == R.id.videoCallSettings) {
				// 화상통화
				Intent videoCallIntent = new Intent(getContext(), VideoCallSettingsActivity.class);
				startActivity(videoCallIntent);
			} else if (viewId == R.id.callBlockListLayout) {
				// 통화차단목록
				Intent blockIntent = new Intent(getContext(), BlockListActivity.class);
				startActivity(blockIntent);
			} else if (viewId == R.id.callBusyMessageList) {
				// 통화 중 메시지 목록
				Intent callBusyMsgIntent = new Intent(getContext(), CallBusyMessageListActivity.class);
				startActivity(callBusyMsgIntent);
			} else if (viewId == R.id.overSeaBridgeSettings) {
				// 해외 통화 연결
				goOverSeaBridgeSettingActivity();
			} else if (viewId == R.id.aecSettings) {
				// AEC
				boolean isAec = !aecCheckBox.isSelected();
				aecCheckBox.setSelected(isAec);
				SharedPreferenceManager.setAecPreference(getContext(), isAec);
				// 앱 재시작
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
				builder
						.setTitle(R.string.settings_restart_app)
						.setMessage(R.string.settings_restart_app_for_call)
						.setIcon(R.drawable.ic_alram_yellow_36)
						.setCancelable(false)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								CommUtil.reStartApplication(getContext(), "CallSettingFragment aecSettings");
							}
						})
						.show();
			} else if (viewId == R.id.proximitySensorSettings) {
				// 근접 센서
				AlertDialog.Builder aec_builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
				aec_builder
						.setTitle(R.string.settings_request_app_permission)
						.setMessage(R.string.settings_request_change_system_permission)
						.setIcon(R.drawable.ic_alram_yellow_36)
						.setCancelable(true)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The intent is started only if an activity resolves it; otherwise
								// the positive button just closes the dialog. onResume picks up
								// any change when the user returns.
								Intent proximityPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								if (proximityPermissionIntent.resolveActivity(getActivity().getPackageManager()) != null)
									startActivity(proximityPermissionIntent);
							}
						})
						.setNegativeButton(R.string.common_cancel, null)
						.show();
			} else if (viewId == R.id.stunSettings) {
				// STUN 설정 (WebRTC)
				boolean isStun = !stunCheckBox.isSelected();
				stunCheckBox.setSelected(isStun);
				SharedPreferenceManager.setStunPreference(getContext(), isStun);
				Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
			} else if (viewId == R.id.callServiceUISettingBtn) {
				AlertDialog.Builder cs_builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme);
				cs_builder
						.setTitle(R.string.common_confirm)
						.setMessage("통화중 정보를 표시하기 위해서는 '다른 앱 위에 표시하기' 퍼미션이 필요합니다.\n\n퍼미션 설정으로 이동 하시겠습니까?")
						.setIcon(R.drawable.ic_alram_yellow_36)
						.setCancelable(true)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// No result launcher is used here; onResume re-checks the overlay
								// permission when the user comes back.
								Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
								startActivity(intent);
							}
						})
						.setNegativeButton(R.string.common_cancel, null)
						.show();
			}
		}
	};

	/**
	 * Result launchers are created as field initializers because registerForActivityResult must be
	 * called before the fragment is created. Registering it later, for example in a click handler,
	 * throws.
	 */
	ActivityResultLauncher<Intent> launcher_window_alert = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {

					// The result code is ignored and the permission itself is checked. If it was
					// granted, the full-screen popup (index 0) is saved; if not, the old choice
					// stays.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (Settings.canDrawOverlays(getContext())) {
							LogHelper.e(TAG, "Settings.canDrawOverlays true");
							saveCallReceivePopupType(0);
						} else {
							LogHelper.e(TAG, "Settings.canDrawOverlays false");
						}
					}
				}
			});

	ActivityResultLauncher<Intent> launcher_oversea_bridge_config = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// Only RESULT_OK refreshes the bridge text; a cancelled screen leaves it as it
					// was.
					if (result.getResultCode() == Activity.RESULT_OK) {
						showOverSeaBridgeValue();
					}
				}
			});

	ActivityResultLauncher<Intent> launcher_call_forward = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// On RESULT_OK the forwarding state is queried again from the server rather
					// than taken from the result intent.
					if (result.getResultCode() == Activity.RESULT_OK) {
						requestCheckCallForward();
					}
				}
			});

	private void goOverSeaBridgeSettingActivity() {
		LogHelper.d(TAG, "goOverSeaBridgeSettingActivity");
		Intent intent = new Intent(getContext(), OverSeaBridgeSettingActivity.class);
		launcher_oversea_bridge_config.launch(intent);
	}

	/**
	 * If overseas bridging is unsupported, it returns before touching bridgeValue, so the row
	 * keeps its layout text. Mode 1 shows the country code and number; for example, code "1" and
	 * number "5550100" give "(+1) 5550100". Any other mode shows "OFF".
	 */
	public void showOverSeaBridgeValue() {
		// 해외통화 연결 관련 정보.
		if (FunctionMenu.isSupportOverseaBridge(getContext()) == false) return ;

		OverSeaBridgeInfo bridgeInfo = SharedPreferenceManager.getOverSeaBridgeInfoPreference(getContext());
		if (bridgeInfo.bridge_mode == 1) {
			String value = String.format("(+%s) %s", bridgeInfo.bridge_phonecode, bridgeInfo.bridge_phonenum);
			bridgeValue.setText(value);
		} else {
			bridgeValue.setText("OFF");
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title is set only when the host is a SettingsDetailViewActivity; other hosts are
		// left alone.
		if (SettingsDetailViewActivity.class.isInstance(getActivity())) {
			((SettingsDetailViewActivity)getActivity()).setTitleSettings(getString(R.string.settings_call_settings));
		}
	}

	/**
	 * Shared by the dialog path and the overlay-permission launcher. The index must be 0 or 1,
	 * since it is used to look up the label.
	 */
	private void saveCallReceivePopupType(int selectIndex) {
		callPopupType_currentWhitch = selectIndex;
		SharedPreferenceManager.setReceiveCallPopupPreference(getContext(), callPopupType_currentWhitch);
		String selectName = callPopupType_menuList.get(callPopupType_currentWhitch);
		currentCallReceivePopup.setText(selectName);

		Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a progress dialog and sends the user id, password, a "1" or "0" flag and the access
	 * token. When the server answers success, it shows the toast and then calls requestCallForward
	 * with the same flag. This sets forwarding to match the VMS state and then refreshes the
	 * forwarding display.
	 */
	private void requestSetVMS(boolean set) {
		LogHelper.d(TAG, "requestSetVMS set : " + set);

		showProgress();

		UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
		String mdn = userInfo.user_id;
		String pass = userInfo.user_pswd;

		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("user_id", mdn);
		params.put("password", pass);
		params.put("vms_flag", set ? "1" : "0");
		params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_VMS, params);
		request.setVMSValueInterface(new AsyncSettingsServerHttp.VMSValueInterface() {
			@Override
			public void getVMSValue(final int code, String value) {
				LogHelper.d(TAG, "requestSetVMS code = " + code + " , value = " + value);

				// When the fragment is no longer attached, getContext() would be null, so the
				// callback stops before any UI work.
				if (!isAdded()) {
					LogHelper.e(TAG, "requestSetVMS isAdded false");
					return;
				}

				hideProgress();

				// This set request reports success as 0, while the check request in requestGetVMS
				// uses 200.
				if (code == 0) {
					if (set) {
						Toast.makeText(getContext(), R.string.settings_call_forward_registered, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), R.string.settings_call_forward_unregistered, Toast.LENGTH_SHORT).show();
					}
					requestCallForward(set);
				} else {
					Toast.makeText(getContext(), R.string.vms_request_fail, Toast.LENGTH_SHORT).show();
					LogHelper.e(TAG, "requestSetVMS get failed.. code : " + code);
				}
			}
		});
		request.execute();
	}

	private void requestGetVMS() {
		LogHelper.d(TAG, "requestGetVMS");

		// If VMS is unsupported the row is already hidden in setComponent, so no request is made
		// and the switch gets no listener.
		if(FunctionMenu.isSupportVMS(getContext()) == false) {
			LogHelper.d(TAG, "no support VMS");
			return ;
		}

		// Disabled until the server answers, so the user cannot toggle before the real state is
		// known.
		vmsSwitch.setEnabled(false);

		UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
		String mdn = userInfo.user_id;

		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("user_id", mdn);
		params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_VMS, params);
		request.setVMSValueInterface(new AsyncSettingsServerHttp.VMSValueInterface() {
			@Override
			public void getVMSValue(final int code, String value) {
				LogHelper.d(TAG, "getVMSValue code = " + code + " , value = " + value);

				if (!isAdded()) {
					LogHelper.e(TAG, "requestGetVMS isAdded false");
					return;
				}

				// Code 200 enables the switch. The value "1" means on; any other value means off.
				if (code == 200) {
					vmsSwitch.setEnabled(true);
					if (value.equals("1")) {
						vmsSwitch.setChecked(true);
					} else {
						vmsSwitch.setChecked(false);
					}
				} else {
					vmsSwitch.setEnabled(false);
					LogHelper.e(TAG, "requestGetVMS get failed.. code : " + code);
				}

				// The listener is attached only after the initial setChecked above, so loading the
				// server state does not send a set request. From then on, each toggle calls
				// requestSetVMS.
				vmsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						requestSetVMS(isChecked);
					}
				});
			}
		});
		request.execute();
	}

	/**
	 * Temporary users are skipped. When enabling, timeout, busy and unregistered forwarding are
	 * sent as 2 and forward-all as 0. When disabling, all four are sent as 0. forward_number is
	 * left empty. JSON errors are caught and logged, and then no request is sent.
	 */
	private void requestCallForward(boolean set) {
		if (CommUtil.isTemporyUser(getContext()) == true) {
			LogHelper.d(TAG, "requestCallForward current user is temp user.. so can not check CallForward");
			return ;
		}

		UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
		final String mdn = userInfo.user_id;
		String pass = userInfo.user_pswd;
		JSONObject json = new JSONObject();

		try {
			json.put("user_id", mdn);
			json.put("password", pass);
			json.put("forward_number", "");

			JSONObject jsonS = new JSONObject();
			if (set) {
				/*
				   0:미등록
				   2: 등록
				 */
				jsonS.put("FORWARD_ALL", "0");
				jsonS.put("FORWARD_TIMEOUT", "2");
				jsonS.put("FORWARD_BUSY", "2");
				jsonS.put("FORWARD_UNREGISTER", "2");

			} else {
				jsonS.put("FORWARD_ALL", "0");
				jsonS.put("FORWARD_TIMEOUT", "0");
				jsonS.put("FORWARD_BUSY", "0");
				jsonS.put("FORWARD_UNREGISTER", "0");
			}
			json.put("job_type", jsonS);

			AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_CALL_FORWARD2, json);
			request.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
				@Override
				public void notifyCallForward(Bundle bundle) {
					String result_code = "";
					if (bundle.containsKey("result_code") == true) {
						result_code = bundle.getString("result_code");
					}
					String result_message = "";
					if (bundle.containsKey("result_message") == true) {
						result_message = bundle.getString("result_message");
					}
					String current_cfw_no = "";
					if (bundle.containsKey("current_cfw_no") == true) {
						current_cfw_no = bundle.getString("current_cfw_no");
					}

					LogHelper.d(TAG, "result_code = " + result_code);
					LogHelper.d(TAG, "result_message = " + result_message);
					LogHelper.d(TAG, "current_cfw_no = " + current_cfw_no);

					// The response is only logged; the display is rebuilt from a fresh query in
					// requestCheckCallForward.
					requestCheckCallForward();
				}
			});
			request.execute();
		}catch(Exception e) {
			LogHelper.e(TAG, "Error requestCallForward " + e.getMessage());
		}
	}

	/**
	 * Temporary users are skipped. Otherwise the switch is disabled and a progress dialog shown
	 * until the server replies, and rec_flag is sent as "1" or "0".
	 */
	private void requestSetCallRecord(boolean set) {
		if (CommUtil.isTemporyUser(getContext())) {
			LogHelper.d(TAG, "requestSetCallRecord tempory user can not set call record");
			return ;
		}

		LogHelper.d(TAG, "requestSetCallRecord set = " + set);

		showProgress();

		callRecordSwitch.setEnabled(false);

		UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
		final String mdn = userInfo.user_id;
		final String pass = userInfo.user_pswd;

		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("user_id", mdn);
		params.put("password", pass);
		params.put("rec_flag", set ? "1" : "0");

		AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_CALL_RECORD, params);
		request.setCallRecordStatusInterface(new AsyncSettingsServerHttp.CallRecordStatusInterface() {
			@Override
			public void notifyCallRecordStatus(int result_code, String result_message) {
				if (!isAdded()) {
					LogHelper.e(TAG, "requestSetCallRecord isAdded false");
					return;
				}

				hideProgress();

				callRecordSwitch.setEnabled(true);
				if (result_code == 0) {
					// The switch already shows the requested value, so setChecked changes nothing
					// and does not fire the listener again. Success here is code 0.
					showCallRecordCheckBox(set);

					if (set) {
						Toast.makeText(getContext(), R.string.settings_call_record_confirm_msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), R.string.settings_call_forward_unregistered, Toast.LENGTH_SHORT).show();
					}

				} else {
					// On failure only a toast appears; the switch keeps the position the user
					// moved it to.
					Toast.makeText(getContext(), R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
		request.execute();
	}

	/**
	 * Queries the recording flag for non-temporary users. Code 200 with "1" or "0" sets the
	 * switch; any other value under 200 leaves it as is. Any other code sets it off.
	 */
	private void requestCheckCallRecord() {
		if (CommUtil.isTemporyUser(getContext())) {
			LogHelper.d(TAG, "requestCheckCallRecord tempory user can not check call record");
			return ;
		}

		LogHelper.d(TAG, "requestCheckCallRecordSetting");
		callRecordSwitch.setEnabled(false);

		UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
		String mdn = userInfo.user_id;

		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("user_id", mdn);

		AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CHECK_CALL_RECORD, params);
		request.setCallRecordStatusInterface(new AsyncSettingsServerHttp.CallRecordStatusInterface() {
			@Override
			public void notifyCallRecordStatus(int result_code, String value) {
				if (!isAdded()) {
					LogHelper.e(TAG, "requestCheckCallRecord isAdded false");
					return;
				}

				callRecordSwitch.setEnabled(true);
				if (result_code == 200) {
					if (value.equals("1")) {
						showCallRecordCheckBox(true);
					} else if (value.equals("0")) {
						showCallRecordCheckBox(false);
					}
				} else {
					showCallRecordCheckBox(false);
				}

				// As with VMS, the listener is attached only after the server state has been
				// applied, so that first update sends nothing.
				callRecordSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						requestSetCallRecord(isChecked);
					}
				});
			}
		});
		request.execute();
	}

	/**
	 * setChecked fires the attached listener only when the state actually changes, so calling this
	 * with the current value sends no request.
	 */
	private void showCallRecordCheckBox(boolean isChecked) {

		callRecordSwitch.setChecked(isChecked);
	}

	/**
	 * Sends the SIP credentials and the DTMF flag as text, "1" or "2". The reply is parsed as
	 * JSON, and a missing "code" counts as -1, which is a failure. A parse error also shows the
	 * failure toast.
	 */
	private void requestSetDTMFType(final int dtmf_type) {
		UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("sip_id", userInfo.user_sip_id);
		params.put("sip_password", userInfo.user_sip_pswd);
		params.put("flag", String.valueOf(dtmf_type));

		AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_DTMF_TYPE, params);
		request.setAsyncSettingRequestResultInterface(new AsyncSettingsServerHttp.AsyncSettingRequestResultInterface() {
			@Override
			public void notifyResult(final String result) {
				try {
					JSONObject jsonResult = new JSONObject(result);
					LogHelper.d(TAG, "requestSetDTMFType result : " + result);

					int returnCode = jsonResult.has("code") ? jsonResult.getInt("code") : -1;

					if (returnCode == 200) {
						// The field, preference and label change only on code 200, so a failed
						// request keeps the old DTMF type.
						dtmfType_currentWhitch = dtmf_type;

						SharedPreferenceManager.setDTMFTypePreference(getContext(), dtmf_type);

						if (dtmfType_currentWhitch == 2) {
							currentDTMFTypeTxt.setText(dtmfType_menuList.get(1));
						} else {
							currentDTMFTypeTxt.setText(dtmfType_menuList.get(0));
						}

						Toast.makeText(getContext(), R.string.settings_push_change_mode_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.settings_push_change_mode_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
		request.execute();
	}

	/**
	 * Filled by checkCallForwardAction from the server reply; a value above 0 in any of them means
	 * some forwarding is active.
	 */
	private int FORWARD_ALL = 0;
	private int FORWARD_BUSY = 0;
	private int FORWARD_TIMEOUT = 0;
	private int FORWARD_UNREGISTER = 0;
	String current_cfw_no = "";

	private TextView callFordText, callFordNumber;
	private RelativeLayout changeCIDBtn;
	private TextView cidOnOffText, cidNumber;

	private void requestCheckCallForward() {
		LogHelper.d(TAG, "requestCheckCallForward");

		String simPropVal = DBManager.getInstance(getContext()).selectUserInfo().member_type;
		if (CommUtil.isTemporyUser(getContext()) == true) {
			LogHelper.d(TAG, "requestCheckCallForward current user is temp user.. so can not check CallForward");
			return ;
		}

		// Disabled while the query is pending and re-enabled in the callback once the fragment is
		// still attached.
		nativeCallReceiveSettings.setEnabled(false);

		UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
		String mdn = userInfo.user_id;
		String pass = userInfo.user_pswd;

		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("user_id", mdn);
		params.put("password", pass);
		// Job type "S" asks for the current forwarding state; no number is sent.
		params.put("job_type", "S");
		params.put("forward_number", "");

		AsyncSettingsServerHttp request = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CALL_FORWARD, params);
		request.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
			@Override
			public void notifyCallForward(Bundle bundle) {
				if (!isAdded()) {
					LogHelper.e(TAG, "requestCheckCallForward isAdded false");
					return;
				}

				nativeCallReceiveSettings.setEnabled(true);

				checkCallForwardAction(bundle);
			}
		});
		request.execute();
	}

	/**
	 * Reads the result fields and the four forwarding modes, using 0 when a key is missing.
	 * Example: FORWARD_BUSY 2 with the others 0 shows the "on" text and the forwarding number. All
	 * four at 0 show "off" and hide the number.
	 */
	private void checkCallForwardAction(Bundle bundle) {
		String result_code = "";
		if (bundle.containsKey("result_code") == true) {
			result_code = bundle.getString("result_code");
		}
		String result_message = "";
		if (bundle.containsKey("result_message") == true) {
			result_message = bundle.getString("result_message");
		}

		if (bundle.containsKey("FORWARD_NO") == true) {
			current_cfw_no = bundle.getString("current_cfw_no");
		} else {
			if (bundle.containsKey("current_cfw_no") == true) {
				current_cfw_no = bundle.getString("current_cfw_no");
			}
		}

		// Bundle.getInt returns the default 0 both when the key is missing and when it holds a
		// non-int value.
		FORWARD_ALL = bundle.getInt("FORWARD_ALL", 0);
		FORWARD_BUSY = bundle.getInt("FORWARD_BUSY", 0);
		FORWARD_TIMEOUT = bundle.getInt("FORWARD_TIMEOUT", 0);
		FORWARD_UNREGISTER = bundle.getInt("FORWARD_UNREGISTER", 0);

		LogHelper.d(TAG, "result_code = " + result_code);
		LogHelper.d(TAG, "result_message = " + result_message);
		LogHelper.d(TAG, "current_cfw_no = " + current_cfw_no);
		LogHelper.d(TAG, "FORWARD_ALL = " + FORWARD_ALL + ", FORWARD_BUSY = " + FORWARD_BUSY + ", FORWARD_TIMEOUT = " + FORWARD_TIMEOUT + ", FORWARD_UNREGISTER = " + FORWARD_UNREGISTER);

		if (FORWARD_ALL > 0 || FORWARD_BUSY > 0 || FORWARD_TIMEOUT > 0 || FORWARD_UNREGISTER > 0) {
			callFordText.setText(R.string.settings_call_forward_on);
			callFordNumber.setText(current_cfw_no);
			callFordNumber.setVisibility(View.VISIBLE);
		} else {
			callFordText.setText(R.string.settings_call_forward_off);
			callFordNumber.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the most recent progress dialog; hideProgress works even when none was shown.
	 */
	private ProgressDialog asyncDialog = null;

	/**
	 * Not cancellable, so it stays up until a request callback calls hideProgress.
	 */
	private void showProgress() {
		asyncDialog = new ProgressDialog(getContext());
		asyncDialog.setCancelable(false);
		asyncDialog.setMessage(getString(R.string.common_in_progress));
		asyncDialog.show();
	}

	private void hideProgress() {
		if (asyncDialog != null) {
			if (asyncDialog.isShowing()) {
				asyncDialog.dismiss();
			}
		}
	}

	/**
	 * An empty number with enable false is how the caller-ID change is turned off. The value is
	 * stored per user id, which setComponent and the caller-ID dialog read back.
	 */
	private void setChangedCIDNumber(String changedNum, boolean enable) {
		String regMdn = DBManager.getInstance(getContext()).selectUserInfo().user_id;
		CallUtil.saveChangedCIDNumPref(getContext(), regMdn, changedNum);

		if (enable) {
			cidOnOffText.setText(R.string.settings_cid_change_on);
			cidNumber.setText(CommUtil.changePhoneNumberFormat(changedNum));
			cidNumber.setVisibility(View.VISIBLE);

			Toast.makeText(getContext(), R.string.settings_call_forward_registered, Toast.LENGTH_SHORT).show();
		} else {
			cidOnOffText.setText(R.string.settings_cid_change_off);
			cidNumber.setVisibility(View.GONE);

			Toast.makeText(getContext(), R.string.settings_call_forward_unregistered, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The certification page is placed in the child container, and then the container is made
	 * visible. hideCertificationWebViewFragment relies on that visibility to know it is showing.
	 */
	private void displayCertificationWebViewFragment() {
		CertificationWebViewFragment certificationWebViewFragment = new CertificationWebViewFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.certifiContainer, certificationWebViewFragment);
		transaction.commit();
		container.setVisibility(View.VISIBLE);			//이제 화면 보여주면 됨.
	}

	/**
	 * Removes the child only when it is a CertificationWebViewFragment and the container is
	 * visible. In every other case it returns without committing the transaction it began.
	 */
	public void hideCertificationWebViewFragment() {
		LogHelper.d(TAG, "hideCertificationWebViewFragment");

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.certifiContainer);

		if (fragment != null) {
			if (CertificationWebViewFragment.class.isInstance(fragment)) {
				if (container.getVisibility() == View.VISIBLE) {
					transaction.remove(fragment);
					transaction.commit();
					container.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Only the success code has an effect. The number saved is phone, not cidNum. The work is
	 * posted to cidOnOffText's queue so the UI changes and the fragment transaction run on the
	 * main thread. Any other result leaves the certification page open.
	 */
	public void notifyCertificationResult(String certi_result, String cidNum, final String phone) {
		LogHelper.d(TAG, "notifyCertificationResult " + certi_result + " , " + cidNum + " , " + phone);

		if (certi_result.equalsIgnoreCase(SUCCESS_CODE) == true) {
			cidOnOffText.post(new Runnable() {
				@Override
				public void run() {
					setChangedCIDNumber(phone, true);
					hideCertificationWebViewFragment();
				}
			});
		}
	}
}
