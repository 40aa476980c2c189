/*
 * Shows the voice messages passed in the launching intent, lets the user tick rows one by one or
 * all at once through the action bar checkbox, and after a confirm dialog sends one delete request
 * per ticked message. Selection state lives in the adapter. updateDeleteCountText copies the
 * adapter's selected list into mCheckedList, and requestDeleteVMSList reads only that copy, so
 * deletion sees only selections made through the row-click or select-all handlers. The screen
 * reports RESULT_CANCELED unless every delete request succeeds, in which case it reports RESULT_OK
 * and closes.
 */
package kr.ne.pridania.MainMenuUI.Vms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

import org.jdeferred2.DeferredManager;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DefaultDeferredManager;
import org.jdeferred2.multiple.MultipleResults;
import org.jdeferred2.multiple.OneReject;

public class VMSListDeleteActivity extends BaseAppCompatActivity
{
	/**
	 * Intent extra key under which the caller passes an ArrayList of VMSMessageInfo parcelables.
	 */
	public static final String PARAMS = "deleteList";

	private static final String TAG = VMSListDeleteActivity.class.getSimpleName();

	private ArrayList<VMSMessageInfo> deleteList;
	/**
	 * Snapshot of the adapter's selection taken by updateDeleteCountText; null when nothing is
	 * selected, which turns requestDeleteVMSList into a no-op.
	 */
	private ArrayList<VMSMessageInfo> mCheckedList;
	private ListView vms_listView;
	private VMSListAdapter vmsListAdapter;
	private ProgressDialog progressDlg = null;
	private ActionBar mActionBar;
	private CheckBox mActionBarCheckBox;
	private Button mActionBarDeleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_call_history_delete);
		// Default result, so leaving by back, by the up arrow or because the list is empty reports
		// nothing deleted; only the all-success path replaces it.
		setResult(RESULT_CANCELED);

		deleteList = getIntent().getParcelableArrayListExtra(VMSListDeleteActivity.PARAMS);
		// With no items the screen closes before the action bar and adapter are built, so the
		// click handlers never run against unset fields.
		if(deleteList == null || deleteList.size() == 0) {
			finish();
		} else {
			setCustomActionBar();
			setComponent();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		switch (id)
		{
			case android.R.id.home: {
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	private void setCustomActionBar()
	{
		mActionBar = getSupportActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		final View actionbar = inflater.inflate(R.layout.action_bar_delete_count_layout, null);
		mActionBar.setCustomView(actionbar);

		// The custom view's checkbox is both the select-all toggle and the label showing the
		// selected count.
		mActionBarCheckBox = mActionBar.getCustomView().findViewById(R.id.delete_count);

		mActionBarCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// By the time the click arrives the checkbox has already flipped, so isChecked is
				// the new state, which is applied to every row.
				boolean isChecked = mActionBarCheckBox.isChecked();
				LogHelper.d(TAG, "isChecked ===> " + isChecked);

				vmsListAdapter.setCheckAll(isChecked);

				updateDeleteCountText(vmsListAdapter.getSelectedAll(), vmsListAdapter.getCount());
			}
		});

		mActionBarDeleteButton = mActionBar.getCustomView().findViewById(R.id.delete_button);
		// Hidden until at least one row is selected; INVISIBLE rather than GONE keeps its space,
		// so the bar's layout does not shift.
		mActionBarDeleteButton.setVisibility(View.INVISIBLE);
		mActionBarDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				LogHelper.d(TAG, "Delete onClick...");

				int id = v.getId();
				if (id == R.id.delete_button)
				{
					new AlertDialog.Builder(VMSListDeleteActivity.this, R.style.AlertDialogeTheme)
						.setTitle(R.string.common_confirm)
						.setMessage(R.string.delete_vms_item)
						.setIcon(R.drawable.ic_alram_yellow_36)
						.setCancelable(true)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion starts only after the user confirms; the negative
								// button just closes the dialog.
								requestDeleteVMSList();
							}
						})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
				}
			}
		});
	}

	private void requestDeleteVMSList()
	{
		if(mCheckedList == null || mCheckedList.size() == 0)
		{
			return;
		}

		showProgress(getString(R.string.common_deleting));

		DeferredManager dm = new DefaultDeferredManager();

		// One promise per selected message is collected here so that dm.when can combine their
		// outcomes into one done or fail.
		List<Promise<?, String, ?>> promises = new ArrayList<>();

		for(VMSMessageInfo info : mCheckedList)
		{
			Promise<Boolean, String, String> promise = VMSListFragment.requestDeleteVMSItem(this, info);

			promises.add(promise);
		}

		// The done callback runs only when every promise resolves. If any request fails, the
		// progress dialog is dismissed and the screen stays open with a failure toast.
		dm.when(promises)
				.done(new DoneCallback<MultipleResults>()
				{
					@Override
					public void onDone(MultipleResults resolved)
					{
						hideProgress();
						// Set before finish so the caller receives RESULT_OK along with the
						// closing screen.
						setResult(RESULT_OK);
						Toast.makeText(VMSListDeleteActivity.this, R.string.common_delete_success, Toast.LENGTH_SHORT).show();
						finish();
					}
				})
				.fail(new FailCallback<OneReject<?>>()
				{
					@Override
					public void onFail(OneReject<?> rejected)
					{
						hideProgress();
						Toast.makeText(VMSListDeleteActivity.this, R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void setComponent() {
		vms_listView = findViewById(R.id.callhistory_delete_list);
		vmsListAdapter = new VMSListAdapter(this, deleteList);
		vmsListAdapter.setMode(1);
		vms_listView.setAdapter(vmsListAdapter);
		vms_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				if(vmsListAdapter == null) {
					return;
				}

				vmsListAdapter.getItem(position);
				// changeSelection toggles the tapped row inside the adapter; the count label and
				// mCheckedList are then rebuilt from the adapter's full selection rather than
				// tracked row by row.
				vmsListAdapter.changeSelection(view, position);
				updateDeleteCountText(vmsListAdapter.getSelectedAll(), vmsListAdapter.getCount());
			}
		});
	}

	/**
	 * Syncs the action bar with the selection and stores it for deletion. Example: 5 rows with 2
	 * selected shows the delete button, unchecks the select-all box and formats
	 * common_select_count with 2; selecting the other 3 makes size equal total, so the box becomes
	 * checked.
	 */
	public void updateDeleteCountText(ArrayList<VMSMessageInfo> checkedAll, int total)
	{
		if(checkedAll.size() > 0) {
			mActionBarDeleteButton.setVisibility(View.VISIBLE);
			mCheckedList = checkedAll;
		} else {
			mActionBarDeleteButton.setVisibility(View.INVISIBLE);
			mCheckedList = null;
		}

		if(checkedAll.size() == total) {
			mActionBarCheckBox.setChecked(true);
		} else {
			mActionBarCheckBox.setChecked(false);
		}

		String strCheckedCount = String.format(getString(R.string.common_select_count), checkedAll.size());

		mActionBarCheckBox.setText(strCheckedCount);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelper.d(TAG, "onDestroy");
	}

	/**
	 * Not cancelable, so the user cannot act on the list while requests run; both the done and
	 * fail callbacks call hideProgress.
	 */
	private void showProgress(String strMessage) {
		progressDlg = new ProgressDialog(this);
		progressDlg.setCancelable(false);
		progressDlg.setMessage(strMessage);
		progressDlg.show();
	}
	private void hideProgress() {
		if(progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
			// Cleared so the next showProgress builds a fresh dialog.
			progressDlg = null;
		}
	}
}
