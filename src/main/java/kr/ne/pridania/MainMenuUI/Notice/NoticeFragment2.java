package kr.ne.pridania.MainMenuUI.Notice;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncNoticeSeverRequest;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;

public class NoticeFragment2 extends Fragment implements MainActivity.BackPressedInterface {

    private static final String TAG = NoticeFragment2.class.getSimpleName();
    private String myId;
    private View mView = null;
    private CustomEditText searchEditInput;
    private TextView emptyNotice;
    private ListView noticeListView, noticeSearchListView;
    private NoticeListAdapter noticeListAdapter, noticeSearchListAdapter;

    private ArrayList<NoticeListInfoClass> mNoticeList = new ArrayList<NoticeListInfoClass>();
    private ArrayList<NoticeListInfoClass> mSearchNoticeList = new ArrayList<NoticeListInfoClass>();
    private boolean isSearchAction;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        myId = DBManager.getInstance(getContext()).selectUserInfo().user_id;
        isSearchAction = false;
        mView = inflater.inflate(R.layout.fragment_notice, container, false);
        setComponent();

        return mView;
    }

    private void setComponent() {
        emptyNotice = mView.findViewById(R.id.emptyNotice);
        noticeListView = mView.findViewById(R.id.noticeListView);
        noticeSearchListView = mView.findViewById(R.id.noticeSearchListView);

        noticeListView.setOnItemClickListener(mItemClickListener);
        noticeSearchListView.setOnItemClickListener(mItemClickListener);

        View v = mView.findViewById(R.id.searchInputInclude);
        searchEditInput = v.findViewById(R.id.searchEditInput);
        searchEditInput.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                hideSoftInputKeyboard();
                return true;
            }
        });

        searchEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() == 0) {
                    showNoticeListLayout();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3 is the IME search action
                if (actionId == 3) {
                    String searchStr = searchEditInput.getText().toString();

                    if (searchStr.length() > 0) {
                        searchNotice(searchStr);
                    }
                    hideSoftInputKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    private void searchNotice(String searchStr) {
        LogHelper.d(TAG, "searchNotice searchStr = " + searchStr);
        SimpleArrayMap<String, String> input = new SimpleArrayMap<String, String>();
        input.put("srch_word", searchStr);
        input.put("srch_type", "all");
        input.put("userid", myId);
        input.put("sLimit", "");
        input.put("eLimit", "");
        input.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncNoticeSeverRequest task = new AsyncNoticeSeverRequest(AsyncNoticeSeverRequest.REQUEST_SEARCH_NOTICE_LIST, input);

        task.setNoticeListInterfaceCallback(new AsyncNoticeSeverRequest.NoticeListInterface() {
            @Override
            public void notifyNoticeList(String json_string) {
                if (!isAdded())
                    return;

                ArrayList<NoticeListInfoClass> arr_result = parsingNoticeListData(json_string);
                createSearchNoticeListAdapter(arr_result);
            }
        });
        task.execute();
    }

    private void createSearchNoticeListAdapter(ArrayList<NoticeListInfoClass> arr_result) {
        if (arr_result != null) {
            isSearchAction = true;
            mSearchNoticeList.clear();
            if (arr_result.size() == 0) {
                showEmptyLayout();
            } else {
                mSearchNoticeList.addAll(arr_result);
                noticeSearchListAdapter = new NoticeListAdapter(getContext(), mSearchNoticeList);
                noticeSearchListView.setAdapter(noticeSearchListAdapter);

                showSearchListLayout();
            }
        } else {
            Toast.makeText(getContext(), R.string.notice_cannot_search, Toast.LENGTH_SHORT).show();
        }
    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
        {
            NoticeListInfoClass item = isSearchAction ? noticeSearchListAdapter.getItem(position) : noticeListAdapter.getItem(position);

            LogHelper.d(TAG, "selectItem idx = " + item.idx + " position = " + position);
            if (isSearchAction) {
                mSearchNoticeList.get(position).check_yn = "Y";

                for (NoticeListInfoClass nlic : mNoticeList) {
                    if (nlic.idx.equalsIgnoreCase(item.idx)) {
                        nlic.check_yn = "Y";
                        noticeListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                noticeSearchListAdapter.notifyDataSetChanged();
            } else {
                mNoticeList.get(position).check_yn = "Y";
                noticeListAdapter.notifyDataSetChanged();
            }

            NoticeViewActivity.startNoticeViewActivity(getContext(), item.idx);
        }
    };



    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditInput.getWindowToken(), 0);

        getView().requestFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.d(TAG, "onViewCreated");
        getNoticeListFromDB();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isSearchAction == false)
            getNoticeListFromServer();
        else
            setUnReadNoticeCnt();
    }

    private void setUnReadNoticeCnt() {
        int nUnReadNoticeCnt = 0;
        for (NoticeListInfoClass nlic : mNoticeList) {
            if (nlic.check_yn.equalsIgnoreCase("N"))
                nUnReadNoticeCnt++;
        }

        LogHelper.d(TAG, "setUnReadNoticeCnt = " + nUnReadNoticeCnt);
        if (MainActivity.class.isInstance(getActivity())) {
            ((MainActivity)getActivity()).setUnReadNoticeCnt(nUnReadNoticeCnt);
            CommUtil.sendQuickMenuBadgeCntUpateBR(getContext(), "setUnReadNoticeCnt");
        }
    }

    private void getNoticeListFromDB() {
        ManageAllContactInfo.JsonDBInputData item = DBManager.getInstance(getContext()).getNoticeListInfoFromDB();
        if (item == null || item.json_string == null || item.json_string.isEmpty()) {
            LogHelper.d(TAG, "getNoticeListFromDB json_string is null");
            return;
        }

        ArrayList<NoticeListInfoClass> arr_result = parsingNoticeListData(item.json_string);
        if (arr_result != null)
            createNoticeListAdapter(arr_result, "getNoticeListFromDB");

    }

    private void getNoticeListFromServer() {
        LogHelper.d(TAG, "getNoticeListFromServer");
        SimpleArrayMap<String, String> input = new SimpleArrayMap<String, String>();
        input.put("srch_word", "");
        input.put("srch_type", "all");
        input.put("userid", myId);
        input.put("sLimit", "");
        input.put("eLimit", "");
        input.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncNoticeSeverRequest task = new AsyncNoticeSeverRequest(AsyncNoticeSeverRequest.REQUEST_GET_NOTICE_LIST, input);
        task.setNoticeListInterfaceCallback(new AsyncNoticeSeverRequest.NoticeListInterface() {
            @Override
            public void notifyNoticeList(String json_string) {
                if (!isAdded())
                    return;
                LogHelper.d(TAG, "getNoticeListFromServer notifyNoticeList");
                ArrayList<NoticeListInfoClass> arr_result = parsingNoticeListData(json_string);
                if (arr_result != null) {
                    DBManager.getInstance(getContext()).insertNewNoticeList(json_string);

                    createNoticeListAdapter(arr_result, "getNoticeListFromServer");
                }
            }
        });
        task.execute();
    }

    private void createNoticeListAdapter(ArrayList<NoticeListInfoClass> arr_result, String from) {
        LogHelper.d(TAG, "createNoticeListAdapter from = " + from);
        if (arr_result != null) {
            mNoticeList.clear();
            if (arr_result.size() == 0){
                showEmptyLayout();
            } else {
                mNoticeList.addAll(arr_result);
                noticeListAdapter = new NoticeListAdapter(getContext(), mNoticeList);
                noticeListView.setAdapter(noticeListAdapter);

                showNoticeListLayout();
                setUnReadNoticeCnt();
            }
        }
    }

    private ArrayList<NoticeListInfoClass> parsingNoticeListData(String json_string) {
        try {
            JSONArray json_arr = new JSONArray(json_string);
            ArrayList<NoticeListInfoClass> arr_result = new ArrayList<NoticeListInfoClass>();

            LogHelper.d(TAG, "parsingNoticeListData = " + json_arr.length());
            for (int i = 0; i < json_arr.length(); i++) {
                NoticeListInfoClass item = AsyncNoticeSeverRequest.getNoticeInfoFromJSON(json_arr.getJSONObject(i));
                if (item != null)
                    arr_result.add(item);
            }
            return arr_result;
        } catch (Exception e) {
            return null;
        }
    }


    private void showEmptyLayout() {
        LogHelper.d(TAG, "showEmptyLayout");
        emptyNotice.setVisibility(View.VISIBLE);
        noticeListView.setVisibility(View.INVISIBLE);
        noticeSearchListView.setVisibility(View.INVISIBLE);
    }

    private void showNoticeListLayout() {
        LogHelper.d(TAG, "showNoticeListLayout");
        isSearchAction = false;
        emptyNotice.setVisibility(View.INVISIBLE);
        noticeListView.setVisibility(View.VISIBLE);
        noticeSearchListView.setVisibility(View.INVISIBLE);
    }

    private void showSearchListLayout() {
        LogHelper.d(TAG, "showSearchListLayout");
        emptyNotice.setVisibility(View.INVISIBLE);
        noticeListView.setVisibility(View.INVISIBLE);
        noticeSearchListView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean customBackPressed() {
        if(isSearchAction) {
            LogHelper.e(TAG, "customBackPressed");
            searchEditInput.setText("");
            showNoticeListLayout();
            return true;
        }
        return false;
    }
}
