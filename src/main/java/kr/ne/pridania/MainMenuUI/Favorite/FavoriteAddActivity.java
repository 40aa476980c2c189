/*
 * Lets the user pick contacts and marks those not already favorites as favorites on the server.
 * onCreate puts a contact-selection fragment into contactContainer, and selectDoneContactList
 * receives the chosen ContactsInfo list. It keeps only contacts that are not favorites yet, joins
 * their idx values into one comma-separated string and passes it to requestInsertFavorite. That
 * method sends an asynchronous request and finishes the activity with RESULT_OK only when the
 * server reports success.
 */
package kr.ne.pridania.MainMenuUI.Favorite;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.Contact.ContactFragment;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncContactServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * 즐겨 찾기 추가
 */

public class FavoriteAddActivity extends BaseAppCompatActivity {
	private final static String TAG = "FavoriteAddActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.d(TAG, "onCreate");

		setContentView(R.layout.activity_favorite_add);

		showSelectContactFragment();
	}

	private void showSelectContactFragment(){
		LogHelper.d(TAG, "showSelectContactFragment");
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.contactContainer, ContactFragment.newInstance(4), "contactSelect");
		trans.commit();
		// Runs the replace immediately, so the fragment is attached as soon as onCreate returns
		// instead of on a later main-loop pass.
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * With needFinish true this also closes the activity; the success callback passes false
	 * because it calls finish itself after setting the result.
	 */
	public void hideSelectContactFragment(boolean needFinish){
		LogHelper.d(TAG, "hideSelectContactFragment");
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		Fragment selectContactFragment = getSupportFragmentManager().findFragmentById(R.id.contactContainer);
		if (selectContactFragment != null && ContactFragment.class.isInstance(selectContactFragment)) {
			trans.remove(selectContactFragment);
		}

		if (needFinish) {
			finish();
		}
	}

	public void selectDoneContactList(ArrayList<ContactsInfo> selectedList){
		LogHelper.d(TAG, "selectDoneContactList");
		// A null or empty selection counts as a failure: a fail toast is shown and the activity
		// closes without a result.
		if(selectedList != null && selectedList.size() > 0){
			ArrayList<String> saveFavoriteContact = new ArrayList<>();
			String idx;
			for (ContactsInfo info : selectedList) {
				// Contacts that are already favorites are skipped, so only new favorites go to the
				// server.
				if (info.isFavoriteContact() == false) {
					idx = info.idx;
					saveFavoriteContact.add(idx);
				}
			}

			// Example: idx values 12 and 7 print as "[12, 7]", the substring drops the brackets to
			// "12, 7", and removing spaces gives "12,7".
			String idxStr = "";
			try{
				if(saveFavoriteContact.size() > 0){
					// "[a, b, c]" -> "a,b,c"
					String strArray = saveFavoriteContact.toString();
					idxStr = strArray.substring(1, strArray.length() - 1);
					idxStr = idxStr.replace(" ", "");
					idxStr = idxStr.trim();

					LogHelper.d(TAG, "selectDoneContactList idx = " + idxStr);
					requestInsertFavorite(idxStr);

				}else{
					// This happens when every selected contact was already a favorite; the
					// activity closes without a toast or RESULT_OK.
					LogHelper.e(TAG, "selectDoneContactList strArray is 0");
					finish();
				}
			}catch (Exception e){
				LogHelper.e(TAG, "Error selectDoneContactList " + e.getMessage());
				Toast.makeText(this, R.string.contact_toast_add_contact_fail, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}else{
			LogHelper.e(TAG, "selectDoneContactList selectedList is null");
			Toast.makeText(this, R.string.contact_toast_add_contact_fail, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
	}

	private void requestInsertFavorite(String idxStr) {
		LogHelper.d(TAG, "requestInsertFavorite");

		// 내부 DB 에서 로그인 정보 셀렉트
		UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();

		SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
		params.put("userid", userInfo.user_id);
		params.put("idx", idxStr);
		// The idx string may name several contacts, and all of them go in this single request.
		params.put("types", "ADDRESS");
		params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

		AsyncContactServerHttp async = new AsyncContactServerHttp(AsyncContactServerHttp.REQUEST_CONTACT_FAVORITE_INSERT, params);
		async.setRequestUpdateFavorite(new AsyncContactServerHttp.UpdateFavoriteInterface() {
			@Override
			public void notifyUpdateFavorite(boolean result) {
				LogHelper.d(TAG, "requestInsertFavorite " + result);

				// Runs when the request completes; only this branch sets RESULT_OK.
				if(result){
					Toast.makeText(FavoriteAddActivity.this, R.string.contact_toast_add_contact_success, Toast.LENGTH_SHORT).show();
					hideSelectContactFragment(false);

					setResult(RESULT_OK);

					finish();
				}else{
					// On failure the activity stays open, so the user can change the selection and
					// try again.
					Toast.makeText(FavoriteAddActivity.this, R.string.contact_toast_add_contact_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
		async.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar up button closes the screen without saving anything.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelper.d(TAG, "onDestroy");
	}
}
