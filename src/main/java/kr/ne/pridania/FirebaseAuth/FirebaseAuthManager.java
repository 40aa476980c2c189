/*
 * Lazily creates one process-wide manager that signs the Firebase client in with a custom token.
 * The first getInstance call builds the instance, starts authentication at once and initialises
 * ManageAllContactInfo. Authentication uses the token cached in FirebaseTokenManager, or when that
 * is empty asks the server through RequestUtils for a new one and then authenticates with it. On
 * success it tells the organization manager and then starts chat listening. A failed token request
 * or a failed sign-in stops VOIPService.
 */
package kr.ne.pridania.FirebaseAuth;

import android.content.Context;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.FirebaseOrganization.FirebaseOrganizationManager;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

public class FirebaseAuthManager {
	private final static String TAG = FirebaseAuthManager.class.getSimpleName();

	private Context context = null;
	/**
	 * Static singleton holder; it stays null until the first getInstance call.
	 */
	private static FirebaseAuthManager firebaseAuthManager = null;

	private FirebaseAuthManager(Context context){
		LogHelper.d(TAG, "FirebaseAuthManager");
		this.context = context;
	}

	/**
	 * Only the first call creates and authenticates. Later calls return the same instance and
	 * ignore both arguments, so the first caller's context is the one every callback uses.
	 */
	public static FirebaseAuthManager getInstance(Context context, String from){

		if(firebaseAuthManager == null){
			LogHelper.d(TAG, "FirebaseAuthManager getInstance() from = "+from );
			firebaseAuthManager = new FirebaseAuthManager(context);
			// Authentication starts before ManageAllContactInfo is touched, and it finishes
			// asynchronously in authResultHandler.
			firebaseAuthManager.startFirebaseAuth();

			ManageAllContactInfo.getInstance(context);
		}

		return firebaseAuthManager;
	}

	private void startFirebaseAuth(){

		LogHelper.d(TAG, "startFirebaseAuth");

		String fbtoken = FirebaseTokenManager.getInstance().getFBTOKEN();

		// An empty cached token means there is nothing to sign in with yet, so a new token is
		// fetched from the server and sign-in waits for that callback.
		if(fbtoken.isEmpty()){
			LogHelper.d(TAG, "startFirebaseAuth fbtoken empty");
			execGetNewAccessToken();
		}else{
			setAuthFirebase(fbtoken);
		}
	}

	private void setAuthFirebase(final String firebaseToken){

		LogHelper.d(TAG, "setAuthFirebase = "+firebaseToken );

		Firebase firebase = new Firebase(FirebaseAddressUtil.URI_DEFAULT_FIREBASE_ROOT);
		// The result is delivered asynchronously to the shared handler below.
		firebase.authWithCustomToken(firebaseToken, authResultHandler);
	}

	/**
	 * A single handler instance is reused for every sign-in attempt; it reads context when a
	 * callback fires, not when the handler is created.
	 */
	Firebase.AuthResultHandler authResultHandler = new Firebase.AuthResultHandler() {
		@Override
		public void onAuthenticated(AuthData authData) {

			// Authenticated successfully with payload authData
			LogHelper.e(TAG, "<<<<<<<<<<< FirebaseAuthManager onAuthenticated ok >>>>>>>>>>");
			// Order matters here: the organization manager is marked authenticated before chat
			// listening begins.
			FirebaseOrganizationManager.getInstance(context).authSuccess();
			FirebaseChatManager.getInstance(context).startFirebaseChatListen();
		}

		@Override
		public void onAuthenticationError(FirebaseError firebaseError) {

			// Authenticated failed with error firebaseError
			LogHelper.e(TAG, "FirebaseAuthManager onAuthenticationError");
			// A sign-in failure does not retry; it stops the VOIP service.
			VOIPService.forceStop(context, "FirebaseAuthManager onAuthenticationError");
		}
	};


	private void execGetNewAccessToken(){

		LogHelper.d(TAG, "execGetNewAccessToken");

		// The token request is asynchronous, and its outcome continues in notifyNewToken.
		RequestUtils.getNewAccessToken(context, new RequestUtils.NewTokenRequestInterface() {
			@Override
			public void notifyNewToken(boolean isSuccess, FirebaseTokenManager tokenManager) {

				LogHelper.d(TAG, "execGetNewAccessToken notifyNewToken");

				if( isSuccess ){
					// The new token is read from the tokenManager passed to the callback, which
					// may be fresher than the empty value read at startup.
					setAuthFirebase(tokenManager.getFBTOKEN());
				}else {
					LogHelper.d(TAG, "notifyNewToken failed");
					VOIPService.forceStop(context, "FirebaseAuthManager notifyNewToken failed");
				}
			}
		}, TAG );
	}

}
