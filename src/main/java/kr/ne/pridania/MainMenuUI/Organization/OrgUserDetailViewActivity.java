/*
 * Shows one organization member's profile, built from launch extras, and keeps their status text
 * and presence icon current from a Firebase node. The static launcher packs an OrgUserInfo into
 * extras; onCreate reads them, binds and fills the views, then attaches a value listener that
 * onDestroy removes. One shared click listener routes each tap by view id: chat, video, email and
 * favorite taps are handled in their own branches, and the number rows and call button pick a
 * number for an audio dial. Favorite taps send an async HTTP request whose callback flips the
 * local flag and sets mModify, which back or Up navigation turns into a RESULT_OK result carrying
 * the user id.
 */
package kr.ne.pridania.MainMenuUI.Organization;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.WebRtcVideo.VideoCallUtil;
import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.FirebasseListener;
import kr.ne.pridania.FirebaseChat.ChatStructure.UserStatus;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.FirebaseOrganization.FirebaseOrgUtil;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Common.AvatarViewActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

public class OrgUserDetailViewActivity extends BaseAppCompatActivity {
	private static final String TAG = OrgUserDetailViewActivity.class.getSimpleName();

	/**
	 * Extra keys shared by viewOrgUserDetailInformation, which writes them, and getUserIntent,
	 * which reads them back; USER_ID is also the key for the user id in the result intent.
	 */
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String USER_GRADE = "user_grade";
	public static final String USER_DESC = "user_desc";
	public static final String USER_VOIP = "user_voip";
	public static final String USER_MOBILE = "user_mobile";
	public static final String USER_WORK = "user_work";
	public static final String USER_COMPANY = "user_company";
	public static final String USER_GROUP = "user_group";
	public static final String USER_FAVORITE = "user_favorite";
	public static final String USER_IDX = "user_idx";
	public static final String USER_EMAIL = "user_email";

	private ActionBar mActionBar;

	private CircleImageView mChatPhoto;
	private ImageView mPresent;

	private TextView mUserNameTextView;
	private TextView mUserDescTextView;
	private TextView mUserIdTextView;
	private TextView mMobileNumberTextView;
	private TextView mVoipNumberTextView;
	private TextView mWorkNumberTextView;
	private TextView mGroupNameTextView;
	private TextView mUserEmailTextView;

	private RelativeLayout favoriteBtnWrap;
	private RelativeLayout mMobileLayoutWrap;
	private RelativeLayout mVoipLayoutWrap;
	private RelativeLayout mWorkLayoutWrap;
	private RelativeLayout mOrgEmailWrap;

	private ImageButton mCallBtn;
	private ImageButton mVideoCallBtn;
	private ImageButton mChatBtn;

	/**
	 * These defaults only last until getUserIntent runs, because it assigns every one of them from
	 * the launch intent.
	 */
	private String mStrUserID = "";
	private String mStrUserName = "";
	private String mStrUserGrade = "";
	private String mStrUserDesc = "";
	private String mStrUserVoip = "";
	private String mStrUserMobile = "";
	private String mStrUserWork = "";
	private String mStrUserCompany = "";
	private String mStrUserGroup = "";
	/**
	 * Compared case-insensitively with "Y" to choose the icon and the request; any other value
	 * counts as not a favorite.
	 */
	private String mStrUserFavorite = "N";
	private String mStrUserIdx = "";
	private String mStrUserEmail = "";

	/**
	 * Becomes true only in the favorite callbacks, and tells back or Up navigation to return a
	 * change result instead of finishing quietly.
	 */
	private boolean mModify = false;
	/**
	 * Keeps the Firebase reference and the listener registered on it together, so
	 * releaseUserFirebase can remove that same listener from that same reference.
	 */
	private FirebasseListener firebasseListener;

	/**
	 * The only shown way to open this screen with data: each OrgUserInfo field goes into one
	 * extra, and ext is stored under USER_WORK.
	 */
	public static void viewOrgUserDetailInformation(Activity activity, OrgUserInfo orgUserInfo) {
		Intent intent = new Intent(activity, OrgUserDetailViewActivity.class);
		intent.putExtra(USER_ID, orgUserInfo.userid);
		intent.putExtra(USER_NAME, orgUserInfo.username);
		intent.putExtra(USER_GRADE, orgUserInfo.grade);
		intent.putExtra(USER_DESC, orgUserInfo.description);
		intent.putExtra(USER_VOIP, orgUserInfo.voip);
		intent.putExtra(USER_MOBILE, orgUserInfo.mobile);
		intent.putExtra(USER_WORK, orgUserInfo.ext);
		intent.putExtra(USER_COMPANY, orgUserInfo.company);
		intent.putExtra(USER_GROUP, orgUserInfo.groups);
		intent.putExtra(USER_FAVORITE, orgUserInfo.favorite_yn);
		intent.putExtra(USER_IDX, orgUserInfo.idx);
		intent.putExtra(USER_EMAIL, orgUserInfo.email);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The callback is tied to this activity's lifecycle, so system back presses go through the
		// mModify check below instead of a plain finish.
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

		mActionBar = getSupportActionBar();
		mActionBar.setTitle(R.string.action_mainmenu_organization);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// Extras are read before any view work because setDisplayComponent and initUserFirebase
		// both depend on the mStrUser fields.
		getUserIntent();
		setContentView(R.layout.activity_org_user_detail_view);
		// Views must be bound before setDisplayComponent fills them and before the Firebase
		// callback writes to mUserDescTextView and mPresent, which is why the listener is attached
		// last.
		initComponent();
		setDisplayComponent();
		initUserFirebase();
	}

	/**
	 * getStringExtra returns null for a key the intent lacks, so each field takes whatever the
	 * launcher supplied, with no fallback to the field defaults.
	 */
	private void getUserIntent() {
		mStrUserID = getIntent().getStringExtra(USER_ID);
		mStrUserName = getIntent().getStringExtra(USER_NAME);
		mStrUserGrade = getIntent().getStringExtra(USER_GRADE);
		mStrUserDesc = getIntent().getStringExtra(USER_DESC);
		mStrUserVoip = getIntent().getStringExtra(USER_VOIP);
		mStrUserMobile = getIntent().getStringExtra(USER_MOBILE);
		mStrUserWork = getIntent().getStringExtra(USER_WORK);
		mStrUserCompany = getIntent().getStringExtra(USER_COMPANY);
		mStrUserGroup = getIntent().getStringExtra(USER_GROUP);
		mStrUserFavorite = getIntent().getStringExtra(USER_FAVORITE);
		mStrUserIdx = getIntent().getStringExtra(USER_IDX);
		mStrUserEmail = getIntent().getStringExtra(USER_EMAIL);
	}

	private void initUserFirebase() {
		firebasseListener = new FirebasseListener();
		// The node path is the users root plus company plus user id, so company "c1" and user "u1"
		// give URI_FIREBASE_USERS + "c1/u1".
		String firebaseUrl = FirebaseAddressUtil.URI_FIREBASE_USERS + mStrUserCompany
				+ "/" + mStrUserID;
		LogHelper.e(TAG, "initUserFirebase = " + firebaseUrl);

		firebasseListener.refFirebase = new Firebase(firebaseUrl);
		// The listener fires once with the current node value and again on each change; the handle
		// it returns is kept so onDestroy can detach it.
		firebasseListener.valueEventListener = firebasseListener.refFirebase.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				String userID = dataSnapshot.getKey();
				LogHelper.d(TAG, "userID " + userID + " status changed.");

				// A null result means parsing failed, and then the screen keeps showing whatever
				// it had before.
				UserStatus newItem = getDataSnapshot(dataSnapshot);
				if (newItem != null) {
					setFirebaseStatus(newItem);
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {

			}
		});

	}

	/**
	 * Replaces the description from the launch extras with the live one and shows the presence
	 * icon, which initComponent hid until the first status arrives.
	 */
	private void setFirebaseStatus(UserStatus data) {
		mUserDescTextView.setText(data.description);
		FirebaseOrgUtil.setStatus(mPresent, data);
		mPresent.setVisibility(View.VISIBLE);
	}

	private void releaseUserFirebase() {
		// The null check covers an activity destroyed before initUserFirebase ran, when no
		// listener exists to remove.
		if (firebasseListener != null) {
			firebasseListener.refFirebase.removeEventListener(firebasseListener.valueEventListener);
		}
	}

	/**
	 * Builds a UserStatus from the snapshot's children, filling only the fields whose child
	 * exists. The description is cast to String, so a non-string value throws, is caught, and
	 * yields null. mobile_status and presence are concatenated onto "", so a number such as 1
	 * becomes "1" rather than failing the cast.
	 */
	private UserStatus getDataSnapshot(DataSnapshot dataSnapshot) {
		UserStatus data = new UserStatus();

		try {
			if (dataSnapshot.hasChild("description")) {
				data.description = (String) dataSnapshot.child("description").getValue();
			}
			if (dataSnapshot.hasChild("mobile_status")) {
				data.mobile_status = "" + dataSnapshot.child("mobile_status").getValue();
			}
			if (dataSnapshot.hasChild("presence")) {
				data.presence = "" + dataSnapshot.child("presence").getValue();
			}
		}
		catch (Exception e) {
			LogHelper.e(TAG, "Error getDataSnapshot = " + e.getMessage());
			return null;
		}

		return data;
	}

	private void initComponent() {
		mUserNameTextView = findViewById(R.id.userName);
		mUserDescTextView = findViewById(R.id.userDesc);
		mUserIdTextView = findViewById(R.id.userId);
		mMobileNumberTextView = findViewById(R.id.mobileNumber);
		mVoipNumberTextView = findViewById(R.id.voipNumber);
		mWorkNumberTextView = findViewById(R.id.workNumber);
		mGroupNameTextView = findViewById(R.id.groupName);
		mUserEmailTextView = findViewById(R.id.userEmail);

		mMobileLayoutWrap = findViewById(R.id.mobileLayoutWrap);
		mMobileLayoutWrap.setOnClickListener(onClickListener);
		mVoipLayoutWrap = findViewById(R.id.voipLayoutWrap);
		mVoipLayoutWrap.setOnClickListener(onClickListener);
		mWorkLayoutWrap = findViewById(R.id.workLayoutWrap);
		mWorkLayoutWrap.setOnClickListener(onClickListener);
		mOrgEmailWrap = findViewById(R.id.orgEmailWrap);
		mOrgEmailWrap.setOnClickListener(onClickListener);

		mChatPhoto = findViewById(R.id.chatPhoto);
		mPresent = findViewById(R.id.present);
		// Hidden, not gone, so the layout keeps its space until setFirebaseStatus reveals it.
		mPresent.setVisibility(View.INVISIBLE);

		mCallBtn = findViewById(R.id.callBtn);
		mCallBtn.setOnClickListener(onClickListener);
		mChatBtn = findViewById(R.id.chatBtn);
		mChatBtn.setOnClickListener(onClickListener);

		favoriteBtnWrap = findViewById(R.id.favoriteBtnWrap);
		favoriteBtnWrap.setOnClickListener(onClickListener);

		mVideoCallBtn = findViewById(R.id.videoCallBtn);
		mVideoCallBtn.setOnClickListener(onClickListener);
		// The video button shows if either the WebRTC path or the older video path is enabled; the
		// same two checks, in the same order, choose the path when the call starts.
		if(MainMenu2.isSupportWebRtcVideoCall(this)) {
			mVideoCallBtn.setVisibility(View.VISIBLE);
		} else if (FunctionMenu.isSupportVideoCall(this)) {
			mVideoCallBtn.setVisibility(View.VISIBLE);
		} else {
			mVideoCallBtn.setVisibility(View.GONE);
		}
	}

	private void setDisplayComponent() {
		// Name and grade are joined by one space, so "Kim" and "Manager" display as "Kim Manager".
		mUserNameTextView.setText(mStrUserName + " " + mStrUserGrade);
		mUserDescTextView.setText(mStrUserDesc);
		mUserIdTextView.setText(mStrUserID);
		mMobileNumberTextView.setText(CommUtil.changePhoneNumberFormat(mStrUserMobile));
		mVoipNumberTextView.setText(mStrUserVoip);
		mWorkNumberTextView.setText(mStrUserWork);
		String groupName = FirebaseOrgUtil.getLastGroupName(mStrUserGroup);
		mGroupNameTextView.setText(groupName);

		// When the viewed user is the logged-in user, compared ignoring case, the call, video and
		// favorite controls are hidden. This has to run after initComponent, or the video
		// visibility set there would undo it.
		String myId = DBManager.getInstance(this).selectUserInfo().user_id;
		if (myId.equalsIgnoreCase(mStrUserID)) {
			mCallBtn.setVisibility(View.GONE);
			mVideoCallBtn.setVisibility(View.GONE);
			favoriteBtnWrap.setVisibility(View.GONE);
		}

		// When the VoIP and work numbers match, for example both "2001", only the work row stays
		// visible, so the same number is not listed twice.
		if (mStrUserVoip.equalsIgnoreCase(mStrUserWork)) {
			mVoipLayoutWrap.setVisibility(View.GONE);
		}

		mUserEmailTextView.setText(mStrUserEmail);
		// The row is hidden for a missing or empty address, which also keeps the email chooser
		// from being opened with no recipient.
		if (mStrUserEmail == null || mStrUserEmail.isEmpty()) {
			mOrgEmailWrap.setVisibility(View.GONE);
		}

		updateFavoriteIcon();
		displayAvatarImage(mChatPhoto, mStrUserID);
	}

	/**
	 * Loads the avatar URL from the contact manager. When the URL is null or empty, nothing is
	 * loaded and the view keeps its layout image and visibility.
	 */
	private void displayAvatarImage(final ImageView imageView, String userId) {
		final String url = ManageAllContactInfo.getInstance(this).getAvatarImageUrl(userId);
		if (url != null && !url.isEmpty()) {
			imageView.setVisibility(View.VISIBLE);
			Glide.with(this)
					.load(url)
					.skipMemoryCache(true)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							// The tap-to-enlarge handler is attached only after a successful load,
							// so a failed avatar does nothing when tapped.
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AvatarViewActivity.viewAvatarImage(OrgUserDetailViewActivity.this, url);
								}
							});
							// Returning false lets Glide go on and set the drawable into the view
							// itself.
							return false;
						}
					})
					.dontAnimate()
					.into(imageView);
		}

	}

	private void updateFavoriteIcon() {
		if (mStrUserFavorite.equalsIgnoreCase("Y")) {
			favoriteBtnWrap.setBackgroundResource(R.drawable.selector_favorite_on_button);
		} else {
			favoriteBtnWrap.setBackgroundResource(R.drawable.selector_favorite_off_button);
		}
	}

	/**
	 * Adds this member to the logged-in user's favorites. The member is sent as idx and the
	 * category as "ORGAN", along with the current access token. The callback then marks the member
	 * as a favorite, refreshes the icon and starts a resync of the organization user list.
	 */
	private void requestInsertFavorite() {
		LogHelper.d(TAG, "requestFavoriteValue");
		UserInfo loginInfo = DBManager.getInstance(this).selectUserInfo();
		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("userid", loginInfo.user_id);
		params.put("idx", mStrUserIdx);
		params.put("types", "ORGAN");
		params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncContactServerHttp contactServerHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_INSERT, params);
		contactServerHttp.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface() {
			@Override
			public void notifyUpdateFavorite(boolean isSuccess) {
				LogHelper.d(TAG, "requestInsertFavorite " + isSuccess);
				mStrUserFavorite = "Y";
				mModify = true;
				updateFavoriteIcon();
				ManageAllContactInfo.getInstance(OrgUserDetailViewActivity.this).getNewOrgUserListForSync(OrgUserDetailViewActivity.this, null);
			}
		});
		contactServerHttp.execute();
	}

	/**
	 * Mirror of requestInsertFavorite, except the member index goes under "p_idx" and the callback
	 * resets the flag to "N".
	 */
	private void requestDeleteFavorite() {
		LogHelper.d(TAG, "requestDeleteFavorite");
		UserInfo loginInfo = DBManager.getInstance(this).selectUserInfo();
		SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();
		params.put("userid", loginInfo.user_id);
		params.put("p_idx", mStrUserIdx);
		params.put("types", "ORGAN");
		params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncContactServerHttp contactServerHttp = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_DELETE, params);
		contactServerHttp.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface() {
			@Override
			public void notifyUpdateFavorite(boolean isSuccess) {
				LogHelper.d(TAG, "requestDeleteFavorite " + isSuccess);
				mStrUserFavorite = "N";
				mModify = true;
				updateFavoriteIcon();
				ManageAllContactInfo.getInstance(OrgUserDetailViewActivity.this).getNewOrgUserListForSync(OrgUserDetailViewActivity.this, null);
			}
		});
		contactServerHttp.execute();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Stays empty for any branch that picks no number, and the empty check at the end then
			// turns such a click into a logged no-op.
			String oppNum = "";
			if (view.getId() == mMobileLayoutWrap.getId()) {
				// The mobile number is read from the view, so the dialed string is the one
				// CommUtil.changePhoneNumberFormat produced, not the raw extra.
				oppNum = mMobileNumberTextView.getText().toString();
			} else if (view.getId() == mVoipLayoutWrap.getId()) {
				oppNum = mVoipNumberTextView.getText().toString();
			} else if (view.getId() == mWorkLayoutWrap.getId()) {
				oppNum = mWorkNumberTextView.getText().toString();
			} else if (view.getId() == mCallBtn.getId()) {
				// The call button dials the VoIP number, not the mobile or work number.
				oppNum = mVoipNumberTextView.getText().toString();
			} else if (view.getId() == mChatBtn.getId()) {
				ChattingMemberInfo orgRoomMember = new ChattingMemberInfo(mStrUserID, 0L, mStrUserName, mStrUserGrade);

				// Parse chat takes priority over Firebase chat when both are enabled; when neither
				// is enabled the tap does nothing.
				if (MainMenu2.isSupportParseChat(OrgUserDetailViewActivity.this)) {
					if (ParseUserManager.getInstance() != null && ParseUserManager.getInstance().getParseChatRoomManager() != null) {
						ParseUserManager.getInstance().getParseChatRoomManager().goSingleChatRoom(orgRoomMember,"");
					} else {
						LogHelper.d(TAG, "OrgUser chat click - parseChatRoomManager is null");
					}
				} else if (MainMenu2.isSupportChat(OrgUserDetailViewActivity.this)) {
					FirebaseChatManager.getInstance(OrgUserDetailViewActivity.this).goSingleChatRoom(orgRoomMember,"");
				}
				return;
			} else if (view.getId() == favoriteBtnWrap.getId()) {
				if (mStrUserFavorite.equalsIgnoreCase("Y")) {
					requestDeleteFavorite();
				} else {
					requestInsertFavorite();
				}
			} else if (view.getId() == R.id.videoCallBtn) {
				// The video call starts only once the CAMERA permission is granted; a denial is
				// only logged.
				CommUtil.permissionCheck(OrgUserDetailViewActivity.this,
						new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								// Reads the VoIP number again when the permission result arrives,
								// rather than using the oppNum of the enclosing click.
								String oppNum = mVoipNumberTextView.getText().toString();
								if (oppNum == null || oppNum.isEmpty()) {
									LogHelper.e(TAG, "oppNum is empty..");
									return;
								}

								if(MainMenu2.isSupportWebRtcVideoCall(OrgUserDetailViewActivity.this)) {
									VideoCallUtil.createCall(OrgUserDetailViewActivity.this,oppNum);

								} else if (FunctionMenu.isSupportVideoCall(OrgUserDetailViewActivity.this)) {
									VOIPService.startActionIDialCall(OrgUserDetailViewActivity.this, oppNum, PridaniaRTC.RTCType.VIDEO);
								}
							}

							@Override
							public void onPermissionDenied(List<String> deniedPermissions) {
								LogHelper.e(TAG, "onPermissionDenied - CAMERA");
							}
						}, null, Manifest.permission.CAMERA);
				// Returns at once because the permission result arrives later, through the
				// listener above.
				return;
			} else if (view.getId() == R.id.orgEmailWrap) {
				// Hands the address to an app chooser as a send intent; the new-task flag starts
				// the chosen app in its own task.
				Intent Email = new Intent(Intent.ACTION_SEND_MULTIPLE);
				Email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Email.setType("plain/text");
				Email.putExtra(Intent.EXTRA_EMAIL, new String[]{mStrUserEmail});
				startActivity(Intent.createChooser(Email, "Send email..."));
				return;
			}

			// Every remaining click falls through to an audio call with the selected number
			if (oppNum == null || oppNum.isEmpty()) {
				LogHelper.e(TAG, "oppNum is empty..");
				return;
			}
			VOIPService.startActionIDialCall(OrgUserDetailViewActivity.this, oppNum, PridaniaRTC.RTCType.AUDIO);
		}
	};

	OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// The same check runs for Up navigation in onOptionsItemSelected, so both exits report
			// a favorite change in the same way.
			if (mModify) {
				changedNotifyAndFinish();
			} else {
				finish();
			}
		}
	};

	/**
	 * Returns RESULT_OK with returnMode "CHANGE_VALUE" and the viewed user's id, so the caller can
	 * find which entry to refresh.
	 */
	private void changedNotifyAndFinish() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("returnMode", "CHANGE_VALUE");
		resultIntent.putExtra(USER_ID, mStrUserID);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (mModify) {
					changedNotifyAndFinish();
				} else {
					finish();
				}
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the Firebase listener so later status changes no longer reach this finished
		// screen's views.
		releaseUserFirebase();
		LogHelper.d(TAG,"onDestroy");
	}
}
