/*
 * Lets the user edit the home menu: it hosts HomeMenuPageFragment in edit mode for drag
 * reordering, plus a spinner for how many items fit on a page. The menu list arrives as the
 * "menuList" parcelable extra. The result starts as RESULT_CANCELED and turns to RESULT_OK when
 * the spinner reports a selection or when the fragment saves a move.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class HomeMenuEditActivity extends BaseAppCompatActivity {

    private static final String TAG = HomeMenuEditActivity.class.getSimpleName();
    private Spinner home_menu_row_spinner;
    private ArrayList<HomeMenuModel> totalMenuList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_menu_edit);

        // Set first so that leaving without any change reports cancel to the caller.
        setResult(Activity.RESULT_CANCELED);

        ArrayList<HomeMenuModel> receievedArray = getIntent().getParcelableArrayListExtra("menuList");
        // Without the extra there is nothing to edit, so the screen closes with the cancel result
        // set above.
        if(receievedArray == null) {
            LogHelper.e(TAG, "HomeMenuEditActivity - totalMenuList is null");
            finish();
            return;
        }

        // The add-site entry is left out so it cannot be dragged. The fragment appends it again at
        // the end each time it saves the order.
        for (HomeMenuModel menu: receievedArray) {
            if(TextUtils.equals(menu.menuId, "add_site_menu"))
                continue;

            totalMenuList.add(menu);
        }

        int pageCnt = SharedPreferenceManager.getHomeMenuItemPageCnt(HomeMenuEditActivity.this);

        home_menu_row_spinner = (Spinner) findViewById(R.id.home_menu_row_spinner);
        // The stored count is mapped to a spinner position: 4 gives 0, 8 gives 1, and any other
        // value gives 2.
        if(pageCnt == 4) {
            home_menu_row_spinner.setSelection(0);
        } else if(pageCnt == 8) {
            home_menu_row_spinner.setSelection(1);
        } else {
            home_menu_row_spinner.setSelection(2);
        }

        home_menu_row_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position p is saved as 4*(p+1), so positions 0, 1 and 2 store 4, 8 and 12.
                SharedPreferenceManager.setHomeMenuItemPageCnt(HomeMenuEditActivity.this, (4 * (position+1)));
                setResult(Activity.RESULT_OK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        HomeMenuPageFragment editPageFragment = HomeMenuPageFragment.newInstance(true, totalMenuList);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, editPageFragment);
        transaction.commit();
        // Runs the commit right away, so the fragment's view exists before onCreate returns.
        manager.executePendingTransactions();
    }


}
