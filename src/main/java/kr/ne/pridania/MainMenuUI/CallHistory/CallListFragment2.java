/*
 * Shows the user's call history as an expandable list, with per-row actions for voice or video
 * calls, SMS, memos, call recordings, details, deletion and number blocking. onViewCreated calls
 * getCallHistory2, which first shows the recording map and history list cached as JSON in
 * DBManager. It then asks the server for the recording log, and only after that reply for the
 * newest history page. Each reply is parsed into mCallRecordHashMap or mCallList, cached back to
 * the database and re-rendered by showCallHistory. Scrolling to the bottom loads further pages
 * through sLimit, moreHistory and stopGetDownMessage. Local broadcasts only set needUpdate, so the
 * reload waits for the next onResume.
 */
package kr.ne.pridania.MainMenuUI.CallHistory;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardUtils;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListHelper;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkRoomManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncCallSeverRequest;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the call history tab. Everything shown comes from mCallList, which the DB cache,
 * the server's first page and the paging callback fill in turn. mCallRecordHashMap lets rows with
 * a recording find their playable entry.
 */
public class CallListFragment2 extends Fragment {
    private static final String TAG = "CallListFragment2";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Root view inflated in onCreateView. It is replaced each time the view is recreated.
     */
    private View mView = null;

    // 한 번에 요청하는 통화 이력 개수
    public static final String ELIMIT_CNT = "120";
    /**
     * mCallList is pre-sized to one page of ELIMIT_CNT entries. showCallHistory and
     * getMoreCallHistory compare page sizes against the same parsed value to decide whether
     * another page may exist.
     */
    private ArrayList<CallHistoryInfo> mCallList = new ArrayList<>(Integer.parseInt(ELIMIT_CNT));
    /**
     * Recording entries keyed by their callcenterseq string. Row buttons and the adapter look
     * entries up here by a call's call_sequence.
     */
    private HashMap<String, CallRecordLog> mCallRecordHashMap = new HashMap<>();
    /**
     * True only when the last page received held exactly ELIMIT_CNT items. The scroll listener
     * needs it before it requests another page.
     */
    private boolean moreHistory = false;
    /**
     * Guard that lets one bottom-of-list scroll start at most one page request. The scroll
     * listener sets it. showCallHistory and the paging callback clear it again.
     */
    private boolean stopGetDownMessage = false;
    /**
     * Offset of the next page to request. It equals the number of history items received so far
     * from the first page plus every later page.
     */
    private int sLimit = 0;

    private String mParam1;
    private String mParam2;
    private ListView callListView;
    private CallHistoryAdapter adapter;
    private ProgressBar syncProgressbar;
    private TextView empty_history;
    /**
     * Options menu kept from onCreateOptionsMenu so that viewAndHideMenuVisibility can show or
     * hide the delete item after data arrives. It stays null until the menu is created.
     */
    private Menu mMenu = null;
    /**
     * Set by updateCallHistoryReceiver and consumed in onResume, which then reloads the whole
     * history once.
     */
    private boolean needUpdate = false;
    /**
     * Stays false until showCallHistory has run at least once. This keeps the scroll listener from
     * paging before the first result is drawn.
     */
    private boolean isGetFirstData = false;

    /**
     * Factory that stores the two strings in the arguments Bundle. The framework keeps that Bundle
     * when it recreates the fragment.
     */
    public static CallListFragment2 newInstance(String param1, String param2) {
        CallListFragment2 fragment = new CallListFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CallListFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");
        // Without this, the host never calls onCreateOptionsMenu, onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.e(TAG, "onCreateView");
        // The paging and menu state is reset because a recreated view must not reuse flags from
        // the previous view's adapter.
        adapter = null;
        needUpdate = false;
        moreHistory = false;
        isGetFirstData = false;
        mView = inflater.inflate(R.layout.fragment_calllist2, container, false);

        syncProgressbar = (ProgressBar) mView.findViewById(R.id.syncProgressbar);
        empty_history = (TextView) mView.findViewById(R.id.empty_history);

        callListView = (ListView) mView.findViewById(R.id.callListView);
        callListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /*
             * setOnItemClickListener는 아이템을 클릭할때 동작함. 그 안에 구현된 Overriding 메서드는 해당 아이템을 클릭했을때
             * 동작하는 코드를 구현하는것임
             * */
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                try {
                    // The tapped position indexes mCallList directly, since showCallHistory builds
                    // the adapter from that list. Flipping extended and notifying the adapter
                    // expands or collapses the row. Any exception, such as a position outside the
                    // list, is ignored.
                    CallHistoryInfo callHistoryInfo = mCallList.get(position);
                    callHistoryInfo.extended = !callHistoryInfo.extended;
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });

        // Infinite scrolling: reaching the bottom may trigger getMoreCallHistory.
        callListView.setOnScrollListener(onScrollListener);

        // Long-pressing a row then calls onCreateContextMenu with an AdapterContextMenuInfo that
        // carries the row position.
        registerForContextMenu(callListView);

        // Both actions only mark the list as stale. The receiver is registered here and
        // unregistered in onDestroyView, so it lives exactly as long as the view.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CallUtil.callEndedBroadCast");
        filter.addAction("CallHistoryUtil.updateCallHistory");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateCallHistoryReceiver, filter);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.d(TAG, "onViewCreated");

        // Starts the load chain: cached data is drawn at once, then the server refresh follows.
        getCallHistory2();

    }

    /**
     * Paging trigger. It fires when the last loaded row becomes visible, after the first render,
     * and only once per outstanding request.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The bottom is reached when the first visible index plus the visible count equals the
            // loaded count. For example, with 120 rows loaded, first visible 112 and 8 visible,
            // 112 + 8 = 120, so the check passes.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if(!isGetFirstData){
                    return;
                }
                // 아래 플래그 변수가 없이 API를 호출하면 불필요하게 get more history 가 반복 호출되게 된다
                if(stopGetDownMessage){
                    return;
                }else{
                    // The guard is set before moreHistory is checked. When no more pages exist it
                    // stays set until showCallHistory clears it, so further scrolling does
                    // nothing.
                    stopGetDownMessage = true;
                }

                if (moreHistory) {
                    // Requests the page that starts at the running offset. With one full page
                    // loaded, this asks for sLimit 120.
                    getMoreCallHistory(sLimit);
                }
            }
        }

        /*
         * firstVisibleItem-화면에 보이는 첫번재 항목의 번호 visibleItemCount-화면에 보임 항목의 개수
         * totalItemCount-읽어들인 항목의 개수
         */
    };

    /**
     * Registered as a field initializer, so it exists before the fragment starts, as the Activity
     * Result API requires. Both the detail view and the delete screen return here. RESULT_OK
     * refreshes the recording log, which then chains to a history refresh.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "onActivityResult");
                        getCallRecordFromServer();
                    }
                }
            });

    /**
     * Shared click handler for the row buttons the adapter creates. Each button stores its adapter
     * position as a tag keyed by its own view id, and the branches read it back with that same id.
     */
    View.OnClickListener onCallBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Rows can only exist after showCallHistory has built an adapter. A null adapter means
            // there is nothing to act on.
            if (adapter == null) {
                LogHelper.d(TAG, "onCallBtnClickListener adapter == null");
                return;
            }

            if (v.getId() == R.id.sendCallBtn) {
                int callHistoryPos = (Integer) v.getTag(R.id.sendCallBtn);
                final CallHistoryInfo callHistoryInfo = adapter.getItem(callHistoryPos);
                if (callHistoryInfo == null) {
                    return;
                }
                // 착신전환 번호가 있으면 그 번호로, 없으면 상대 번호로 전화를 건다.
                if(callHistoryInfo.transferred_device_id != null && !callHistoryInfo.transferred_device_id.isEmpty()){
                    LogHelper.d(TAG, "onCallBtnClickListener = " + callHistoryInfo.transferred_device_id);
                    VOIPService.startActionIDialCall(getContext(), callHistoryInfo.transferred_device_id,
                            PridaniaRTC.RTCType.AUDIO);
                }else{
                    LogHelper.d(TAG, "onCallBtnClickListener = " + callHistoryInfo.remote_device_id);
                    VOIPService.startActionIDialCall(getContext(), callHistoryInfo.remote_device_id,
                            PridaniaRTC.RTCType.AUDIO);
                }
            } else if (v.getId() == R.id.sendVideoCallBtn) {
                // Video calls need the CAMERA permission first. Only after it is granted does the
                // server check decide between video and an audio fallback.
                CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The position is read inside the grant callback. The item is used without
                        // a null check, unlike the other branches.
                        int callHistoryPos = (Integer) v.getTag(R.id.sendVideoCallBtn);
                        final CallHistoryInfo callHistoryInfo = adapter.getItem(callHistoryPos);
                        checkVideoCallSendAvailable(callHistoryInfo.remote_device_id);
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                    }
                }, null, Manifest.permission.CAMERA);
            } else if (v.getId() == R.id.callRecordBtn) {
                int callHistoryPos = (Integer) v.getTag(R.id.callRecordBtn);
                LogHelper.d(TAG, "callRecordPos click = " + callHistoryPos);
                final CallHistoryInfo callHistoryInfo = adapter.getItem(callHistoryPos);
                if (callHistoryInfo == null) {
                    return;
                }
                // The row's call_sequence is matched against the callcenterseq keys built in
                // procressCallRecordParsing. If nothing matches, the tap does nothing.
                CallRecordLog callRecordLog = mCallRecordHashMap.get(callHistoryInfo.call_sequence);
                if (callRecordLog != null) {
                    startCallRecordPlay(getActivity(), callHistoryInfo, callRecordLog);
                }

            } else if (v.getId() == R.id.callMemo) {
                int callHistoryPos = (Integer) v.getTag(R.id.callMemo);
                final CallHistoryInfo callHistoryInfo = adapter.getItem(callHistoryPos);
                if (callHistoryInfo == null) {
                    return;
                }
                // Shows the stored memo text in a dialog with no buttons, which the user closes by
                // cancelling.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                builder.setTitle(R.string.contact_memo);
                builder.setMessage(callHistoryInfo.memo);
                builder.create().show();
            } else if (v.getId() == R.id.sendSmsBtn) {
                // send sms
                int callHistoryPos = (Integer) v.getTag(R.id.sendSmsBtn);
                final CallHistoryInfo callHistoryInfo = adapter.getItem(callHistoryPos);
                if (callHistoryInfo == null) {
                    return;
                }

                // The SMS composer takes a list of recipients. Here it holds just the remote
                // number.
                ArrayList<String> phoneNumList = new ArrayList<>();
                phoneNumList.add(callHistoryInfo.remote_device_id);
                SmsUtil.goSendSMSActivity(getActivity(), phoneNumList);
            } else if (v.getId() == R.id.detailViewBtn) {
                int callHistoryPos = (Integer) v.getTag(R.id.detailViewBtn);
                final CallHistoryInfo callHistoryInfo = adapter.getItem(callHistoryPos);
                if (callHistoryInfo == null) {
                    return;
                }

                // The detail screen is opened through the launcher, so returning with RESULT_OK
                // reloads the data.
                Intent intent = new Intent(getContext(), CallHistoryViewActivity.class);
                intent.putExtra("selected_item", callHistoryInfo);
                launcher.launch(intent);
            }
        }
    };


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // A list registered for context menus supplies AdapterContextMenuInfo, whose position
            // picks the history item.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            CallHistoryInfo callHistoryInfo = adapter.getItem(info.position);
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            View titleView = li.inflate(R.layout.layout_custom_context_menu_title, null);

            TextView call_context_title = (TextView) titleView.findViewById(R.id.chat_context_title);
            ManageAllContactInfo allContactInfo = ManageAllContactInfo.getInstance(getContext());

            // The header shows the contact name when one is known. Otherwise it shows the remote
            // number after CommUtil.changePhoneNumberFormat.
            String name = allContactInfo.getNameFromNumberToNameHashMap(callHistoryInfo.remote_device_id);
            if (name == null || name.isEmpty()) {
                call_context_title.setText(CommUtil.changePhoneNumberFormat(callHistoryInfo.remote_device_id));
            } else {
                call_context_title.setText(name);
            }
            menu.setHeaderView(titleView);

            // 메뉴 순서(order) 값으로 onContextItemSelected에서 동작을 구분한다.
            menu.add(0, v.getId(), 0, R.string.common_delete);

            if (FunctionMenu.isSupportCallRecord(getContext())) {
                // call_record_path is dereferenced here. If it were null, the exception would be
                // caught below and the menu would keep only the items added so far.
                if(!callHistoryInfo.call_record_path.isEmpty()){
                    menu.add(0, v.getId(), 4, R.string.call_record_download);
                }
            }
            if (MainMenu2.isSupportSms(getContext()) || MainMenu2.isSupportParseSms(getContext())) {
                menu.add(0, v.getId(), 5, R.string.action_mainmenu_sms);
            }

            // Consult talk and MO SMS are alternatives: the MO SMS item (order 7) appears only
            // when consult talk is unsupported.
            if (MainMenu2.isSupportConsultTalk(getContext())) {
                menu.add(0, v.getId(), 6, R.string.action_mainmenu_consult_talk);
            } else if (MainMenu2.isSupportParseMoSms(getContext())) {
                menu.add(0, v.getId(), 7, R.string.action_mainmenu_mo_sms);
            }

            menu.add(0, v.getId(), 8, R.string.call_number_copy);

            // The block item toggles: a number with no block index gets "add" (order 9), and a
            // blocked one gets "remove" (order 10).
            if (BlockListHelper.getInstance().getBlockIdx(callHistoryInfo.remote_device_id) == null) {
                menu.add(0, v.getId(), 9, R.string.settings_call_add_block_number);
            } else {
                menu.add(0, v.getId(), 10, R.string.settings_call_remove_block_number);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "error onCreateContextMenu " + e.getMessage());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final CallHistoryInfo chatRoomInfo = adapter.getItem(info.position);

            // Every item added above uses the row view's id as its item id, so only the order
            // value identifies the action.
            int order = item.getOrder();
            if (order == 0) {
                deleteCallHistory(chatRoomInfo);
            } else if (order == 1) {
                requestAddBlockList(chatRoomInfo.remote_device_id);
            } else if (order == 2) {
                final boolean isOK = NameCardUtils.requestSendNameCard(getContext(), chatRoomInfo.remote_device_id);
                if (isOK) {
                    Toast.makeText(getContext(), R.string.settings_namecard_sent, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
                }
            } else if (order == 3) {
                // The number is stored in the local block table only if no entry exists, which
                // keeps duplicates out. The toast appears in both cases.
                BlockListInfo blockListInfo = DBManager.getInstance(getContext()).getBlockListByNumber(chatRoomInfo.remote_device_id);
                if (blockListInfo == null) {
                    blockListInfo = new BlockListInfo();
                    blockListInfo.phone_num = chatRoomInfo.remote_device_id;
                    blockListInfo.reg_time = CommUtil.convertUTCtoLocalTime(CommUtil.currentTime());
                    DBManager.getInstance(getContext()).insertBlockListNumber(blockListInfo);
                }
                Toast.makeText(getContext(), R.string.common_registered, Toast.LENGTH_SHORT).show();
            } else if (order == 4) {

                // From API 29 the file is saved through the Q-and-later path in
                // downloadCallRecordFile, so storage permission is only requested on older
                // versions.
                if (Build.VERSION.SDK_INT >= 29) {
                    //URL 생성한다.
                    downloadCallRecordFile(chatRoomInfo);
                } else {
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            //URL 생성한다.
                            downloadCallRecordFile(chatRoomInfo);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else if (order == 5) {
                ArrayList<String> phoneNumList = new ArrayList<>();
                phoneNumList.add(chatRoomInfo.remote_device_id);
                SmsUtil.goSendSMSActivity(getActivity(), phoneNumList);
            } else if (order == 7) {
                ArrayList<String> phoneNumList = new ArrayList<>();
                phoneNumList.add(chatRoomInfo.remote_device_id);
                SmsUtil.goSendMoSMSActivity(getActivity(), phoneNumList);
            } else if (order == 6) {
                ArrayList<String> phoneNumList = new ArrayList<>();
                phoneNumList.add(chatRoomInfo.remote_device_id);
                ConsultTalkActivity.startConsultTalkUI(getActivity(), null, true, phoneNumList);
            } else if (order == 8) {
                CommUtil.copyTextToClipboard(getContext(), chatRoomInfo.remote_device_id);
                Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
            } else if (order == 9) {
                requestAddBlockList(chatRoomInfo.remote_device_id);
            } else if (order == 10) {
                // Numbers an administrator blocked are refused before any server request. Only
                // user-added block entries reach requestDeleteBlockList.
                String blockID = BlockListHelper.getInstance().getAdminBlockIdx(chatRoomInfo.remote_device_id);
                if (blockID != null) {
                    // 관리자가 추가한 번호는 사용자가 삭제할 수 없다.
                    Toast.makeText(getContext(), "관리자가 추가한 번호는 삭제 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The user's own block index is looked up and sent for deletion.
                // requestDeleteBlockList returns quietly when it is null or empty.
                blockID = BlockListHelper.getInstance().getBlockIdx(chatRoomInfo.remote_device_id);
                requestDeleteBlockList(blockID);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error onContextItemSelected " + e.getMessage());
        }

        return true;
    }

    /**
     * Downloads the recording for a history row through the shared HTTP client with the current
     * access token. It then copies the file into the public Downloads folder under
     * call_record_filename.
     */
    private void downloadCallRecordFile(CallHistoryInfo callHistoryInfo) {
        LogHelper.d(TAG, "downloadCallRecordFile");

        RequestParams params = new RequestParams();
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        // The stored call_record_path is resolved into a download URL. A null or empty result ends
        // the method with a toast and no request.
        final String callRecordPath = CallHistoryUtil.getCallRecordPath(callHistoryInfo.call_record_path);

        if (callRecordPath == null || callRecordPath.isEmpty()) {
            LogHelper.d(TAG, "downloadCallRecordFile callRecordPath is null");
            LogHelper.d(TAG, "callHistoryInfo.idx = " + callHistoryInfo.idx);
            Toast.makeText(getContext(), R.string.call_cannot_download_record, Toast.LENGTH_SHORT).show();
            return;
        }

        HttpRequestFromLib.get(callRecordPath, params, new FileAsyncHttpResponseHandler(getContext()) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                LogHelper.d(TAG, "onFailure");
                Toast.makeText(getContext(), R.string.settings_download_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                LogHelper.d(TAG, "onSuccess");

                // On Android 10 and later, any earlier file with the same name is deleted first,
                // then the download is saved through the CommUtil helpers. Errors are only logged,
                // with no toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        CommUtil.deleteFileInDownloadFolderOverQS(getActivity(), callHistoryInfo.call_record_filename);
                        CommUtil.saveDownloadFileOverQOS(getActivity(), file, callHistoryInfo.call_record_filename);
                        Toast.makeText(getContext(), R.string.common_saved_in_download_folder, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        LogHelper.e(TAG, "download error = " + e.getMessage());
                    }
                } else {
                    try {
                        // Before Android 10, the file is written directly into the public
                        // Downloads directory. An existing file of the same name is deleted first,
                        // so the copy never mixes with old content.
                        final File downloadsDir = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                        File destinationFile = new File(downloadsDir, callHistoryInfo.call_record_filename);
                        if (destinationFile.exists()) {
                            LogHelper.d(TAG, callHistoryInfo.call_record_filename + " existed...");
                            destinationFile.delete();
                        }

                        // Here this is the anonymous response handler, so this.file is the
                        // handler's own file field rather than the callback parameter.
                        FileChannel src = new FileInputStream(this.file).getChannel();

                        FileChannel dst = new FileOutputStream(destinationFile).getChannel();
                        // Copies the whole downloaded file, from position 0 up to the source
                        // channel's size, into the destination channel.
                        dst.transferFrom(src, 0, src.size());

                        src.close();
                        dst.close();

                        String downloadPath = destinationFile.getAbsolutePath();
                        LogHelper.e(TAG, "downloadPath = " + downloadPath);
                        Toast.makeText(getContext(), R.string.common_saved_in_download_folder, Toast.LENGTH_SHORT).show();
                    } catch (FileNotFoundException e1) {
                        LogHelper.e(TAG, "FileNotFoundException " + e1.getMessage());
                    } catch (IOException e2) {
                        LogHelper.e(TAG, "IOException " + e2.getMessage());
                    }
                }

            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {


            }
        });
    }

    /**
     * Registers callerID as blocked for this user on the server. The request pairs the user id,
     * the blocked number and the user's own number as to_phone_num.
     */
    private void requestAddBlockList(String callerID) {
        LogHelper.d(TAG, "requestAddBlockList = " + callerID);
        UserInfo userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        String userID = userInfo.user_id;
        String myPhone = userInfo.user_sip_id;

        SimpleArrayMap<String, String> map = new SimpleArrayMap<String, String>();
        map.put("userid", userID);
        map.put("phone_num", callerID);
        map.put("to_phone_num", myPhone);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        final AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_BLOCK_NUMBER, map);
        task.setBlockNumberCallback(new AsyncSettingsServerHttp.SetBlockListInterface() {
            @Override
            public void notifySetResult(int errorType, String result) {
                // HTTP 200 counts as success. The "success" and "no insert" answers both show the
                // saved toast. Any 200 reply then reloads the block list so that BlockListHelper's
                // lookups reflect the change. Non-200 replies only show the failure toast.
                if (errorType == 200) {
                    if (result != null && result.equalsIgnoreCase("success")) {
                        Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                    } else if (result != null && result.equalsIgnoreCase("no insert")) {
                        Toast.makeText(getContext(), R.string.common_saved, Toast.LENGTH_SHORT).show();
                    }
                    // request all block list
                    BlockListHelper.getInstance().requestGetBlockList(getActivity(), new BlockListHelper.NotifyGetBlockListCallback() {
                        @Override
                        public void NotifyGetBlockList() {

                        }
                    });
                } else {
                    Toast.makeText(getContext(), R.string.common_register_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute();
    }

    /**
     * Deletes one server-side block entry by its index, then reloads the block list when the
     * server confirms.
     */
    private void requestDeleteBlockList(String idx) {
        if(idx == null || idx.isEmpty()) return;

        LogHelper.d(TAG, "requestDeleteBlockList " + idx);
        String userID = DBManager.getInstance(getActivity()).selectUserInfo().user_id;

        SimpleArrayMap<String, String> map = new SimpleArrayMap<String, String>();
        map.put("userid", userID);
        map.put("idx", idx);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        final AsyncSettingsServerHttp task = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_DELETE_BLOCK_LIST, map);
        task.setDeleteBlockListCallback(new AsyncSettingsServerHttp.DeleteBlockListInterface() {
            @Override
            public void notifyResult(boolean result) {
                if (result) {
                    Toast.makeText(getContext(), R.string.settings_call_forward_unregistered, Toast.LENGTH_SHORT).show();
                    BlockListHelper.getInstance().requestGetBlockList(getContext(), new BlockListHelper.NotifyGetBlockListCallback() {
                        @Override
                        public void NotifyGetBlockList() {

                        }
                    });
                } else {
                    Toast.makeText(getContext(), R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        task.execute();
    }

    /**
     * Asks for confirmation before deleting a single history item. Only the positive button sends
     * the server request.
     */
    private void deleteCallHistory(final CallHistoryInfo deleteItem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        builder.setTitle(R.string.common_confirm)
                .setMessage(R.string.call_check_delete_call_history)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestDeleteCallHistory(deleteItem);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // 'No'
                        return;
                    }
                })
                .show();
    }

    private void requestDeleteCallHistory(CallHistoryInfo info) {
        LogHelper.d(TAG, "requestDeleteCallHistory");
        JSONObject json = new JSONObject();
        JSONObject idx_list = new JSONObject();
        try {
            json.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            // The server expects idx_list as an object. Here it holds one entry whose key and
            // value are both the item's idx.
            idx_list.put(info.idx, info.idx);
            json.put("idx_list", idx_list);
        } catch (JSONException e) {
            LogHelper.e(TAG, "Error requestDeleteCallHistory = " + e.getMessage());
            return;
        }
        final AsyncCallSeverRequest task = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CALL_DELETE_HISTORY, json);
        task.setCallDeleteHistoryCallBack(new AsyncCallSeverRequest.DeleteCallHistoryInterface() {
            @Override
            public void notifyCallHistoryDeleted(boolean result) {
                if (result) {
                    Toast.makeText(getContext(), R.string.call_delete_call_history, Toast.LENGTH_SHORT).show();
                    // After a successful delete, the whole list is reloaded from cache and server
                    // rather than the one row being removed locally.
                    getCallHistory2();
                } else {
                    Toast.makeText(getContext(), R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute();
    }

    /**
     * The broadcast only marks the data stale. The reload happens in onResume, so a broadcast
     * received while another tab is showing costs nothing until the user returns.
     */
    BroadcastReceiver updateCallHistoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            LogHelper.d(TAG, "onReceive Update Call History");
            needUpdate = true;
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so each view registers and unregisters the
        // receiver exactly once.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateCallHistoryReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");

        // 탭을 눌러도 호출이 됨.
        // 새로운 콜이 유입되었을 때를 고려하여 UI를 갱신하도록 함.

        CommUtil.addMissedCallCnt(getContext(), true);
        // Clears the badge notification through CommUtil whenever this tab resumes.
        CommUtil.clearNotiForBadge(getActivity().getApplicationContext(), 0, 19012);

        // The flag is cleared before reloading, so one reload covers any number of broadcasts
        // received meanwhile.
        if (needUpdate) {
            needUpdate = false;

            getCallHistory2();
        }
    }

    // 처음 실행ㅣ에서 onPrepareOptionsMenu 호출. 이후에는 menu click 할때마다 호출됨.
    // 값이 없어도 삭제 메뉴가 보이게 됨. 그래서 데이터가 없을때는 제목만 있는 메뉴가 되는 문제를 예외처리 해주기 위해
    // 아래 메서드를 선언해주고, 값이 없는 경우 메뉴를 보이지 않도록 수정함.
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // When there are no rows, the delete item is hidden, so the menu never offers a delete
        // with nothing to delete.
        if (adapter == null || adapter.getCount() == 0) {
            MenuItem deleteButton = menu.findItem(R.id.menu_delete);
            deleteButton.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LogHelper.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.callhistory_fragment_menu, menu);

        // Kept so that viewAndHideMenuVisibility can update the delete item each time
        // showCallHistory runs.
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        if (id == R.id.menu_delete) {
            if (adapter == null) {
                return true;
            }
            final Intent intent = new Intent(getContext(), CallHistoryDeleteActivity2.class);

            // The delete screen receives the adapter's list through the Intent. Lists over 1000
            // entries are cut to their first 1000 with a toast. For example, 1500 loaded calls
            // pass entries 0 to 999.
            ArrayList<CallHistoryInfo> callList = adapter.getCallList();
            if (adapter.getCallList().size() > 1000) {
                ArrayList<CallHistoryInfo> saveList = new ArrayList<>(1000);
                for (int i = 0; i < 1000; i++) {
                    saveList.add(callList.get(i));
                }
                intent.putParcelableArrayListExtra("deleteList", saveList);
                Toast.makeText(getContext(), R.string.call_delete_limit, Toast.LENGTH_SHORT).show();
            } else {
                intent.putParcelableArrayListExtra("deleteList", callList);
            }

            // Launched through the shared launcher, so a RESULT_OK return reloads the data.
            launcher.launch(intent);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows the delete item only when the adapter exists and holds at least one row. It does
     * nothing before the options menu has been created.
     */
    private void viewAndHideMenuVisibility() {

        if (mMenu == null) return;

        MenuItem marketMenuItem = mMenu.findItem(R.id.menu_delete);
        if (adapter == null || adapter.getCount() == 0) {
            if (marketMenuItem != null) marketMenuItem.setVisible(false);
        } else {
            if (marketMenuItem != null) marketMenuItem.setVisible(true);
        }
    }

    /**
     * Order matters here. The recording map is parsed before the history, so the adapter built in
     * showCallHistory can attach it. The cached data is drawn at once, and then the server refresh
     * starts.
     */
    private void getCallHistory2() {
        getAllCallRecordFromDB();
        getAllCallHistoryFromDB();
        showCallHistory();
        getCallRecordFromServer();
    }

    private void getAllCallRecordFromDB() {
        DBManager dbManager = DBManager.getInstance(getContext());
        ManageAllContactInfo.JsonDBInputData jsonData = dbManager.getCallRecrodInfoFromDB();
        // A missing or empty cache returns without touching mCallRecordHashMap, so any entries
        // already parsed stay in place.
        if (jsonData == null || jsonData.json_string == null || jsonData.json_string.isEmpty()) {
            LogHelper.d(TAG, "getAllCallRecordFromDB json_string.isEmpty");
            return;
        }

        procressCallRecordParsing(jsonData.json_string, "getAllCallRecordFromDB");
    }

    private void getAllCallHistoryFromDB() {
        DBManager dbManager = DBManager.getInstance(getContext());
        ManageAllContactInfo.JsonDBInputData jsonData = dbManager.getCallHistoryInfoFromDB();
        // With no cached history, mCallList keeps whatever it held, and showCallHistory draws that
        // or the empty view.
        if (jsonData == null || jsonData.json_string == null || jsonData.json_string.isEmpty()) {
            LogHelper.d(TAG, "getAllCallHistoryFromDB json_string.isEmpty");
            return;
        }

        procressCallHistoryParsing(jsonData.json_string, "getAllCallHistoryFromDB");
    }

    private void procressCallRecordParsing(String callRecordLog, String from) {

        // The map is rebuilt from scratch. If the text is not a JSON array, the outer catch leaves
        // it empty.
        mCallRecordHashMap.clear();

        String callerId = "";
        String calledId = "";
        long unix_start_time = 0l;
        long unix_end_time = 0l;
        String filename = "";
        String path = "";
        String starttime = "";
        String callcenterseq = "0";
        CallRecordLog callRecordLogInfo;
        try {
            JSONArray callRecordLogList = new JSONArray(callRecordLog);
            for (int i = 0; i < callRecordLogList.length(); i++) {
                try {
                    JSONObject callRecord = callRecordLogList.getJSONObject(i);
                    callRecordLogInfo = new CallRecordLog();

                    // Absent fields fall back to empty strings, 0 for the times, and "0" for
                    // callcenterseq.
                    callerId = callRecord.has("caller_id") ? callRecord.getString("caller_id") : "";
                    calledId = callRecord.has("called_id") ? callRecord.getString("called_id") : "";
                    unix_start_time = callRecord.has("unix_start_time") ? callRecord.getLong("unix_start_time") : 0l;
                    unix_end_time = callRecord.has("unix_end_time") ? callRecord.getLong("unix_end_time") : 0l;
                    filename = callRecord.has("filename") ? callRecord.getString("filename") : "";
                    path = callRecord.has("path") ? callRecord.getString("path") : "";
                    starttime = callRecord.has("starttime") ? callRecord.getString("starttime") : "";
                    callcenterseq = callRecord.has("callcenterseq") ? callRecord.getString("callcenterseq") : "0";

                    callRecordLogInfo.caller_id = callerId;
                    callRecordLogInfo.called_id = calledId;
                    callRecordLogInfo.unix_start_time = unix_start_time;
                    callRecordLogInfo.unix_end_time = unix_end_time;
                    callRecordLogInfo.filename = filename;
                    callRecordLogInfo.path = path;
                    callRecordLogInfo.starttime = starttime;
                    callRecordLogInfo.callcenterseq = callcenterseq;

                    // Entries are keyed by callcenterseq, so a later entry with the same key
                    // replaces an earlier one. All entries without that field share the key "0".
                    // Items that fail to parse are skipped individually.
                    mCallRecordHashMap.put(callRecordLogInfo.callcenterseq, callRecordLogInfo);
                } catch (Exception e) {
                    // 잘못된 항목은 건너뛴다.
                }
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, "Error procressCallRecordParsing " + ex.getMessage());
        }
        LogHelper.d(TAG, "procressCallRecordParsing mCallRecordHashMap size = " + mCallRecordHashMap.size());
    }

    /**
     * Replaces mCallList with the parsed history. It returns 1 when at least one item was parsed
     * and 0 otherwise. An empty or unparsable body therefore leaves the list empty, not stale.
     */
    private synchronized int procressCallHistoryParsing(String responseBody, String from) {
        mCallList.clear();
        final ArrayList<CallHistoryInfo> callList = AsyncCallSeverRequest.getCallHistoryInfo(responseBody);
        if (callList == null || callList.size() == 0) {
            LogHelper.d(TAG, "notifyCallHistoryInfo call list size = 0");
            return 0;
        }

        LogHelper.d(TAG, "notifyCallHistoryInfo size = " + callList.size());

        mCallList.addAll(callList);

        return 1;
    }

    /**
     * First step of the server refresh. It fetches this device's recording log, updates the map
     * and its DB cache, and only then requests the history. That way the history render always
     * sees the latest map.
     */
    private synchronized void getCallRecordFromServer() {

        LogHelper.d(TAG, "getCallRecordFromServer");

        DBManager dbManager = DBManager.getInstance(getContext());
        UserInfo userInfo = dbManager.selectUserInfo();
        String localDeviceID = userInfo.user_sip_id;

        SimpleArrayMap<String, String> map = new SimpleArrayMap<String, String>();
        map.put("local_device_id", localDeviceID);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        final AsyncCallSeverRequest task = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CALL_RECORD_LOG, map);
        task.setGETMethod();
        task.setCallRecordLogInterface(new AsyncCallSeverRequest.CallRecordLogInterface() {
            @Override
            public void notifyCallRecordLog(String responseBody) {
                // Replies can arrive after the fragment is detached. They are then dropped without
                // touching the state or the DB.
                if (!isAdded()) {
                    LogHelper.e(TAG, "notifyCallRecordLog isAdded is false");
                    return;
                }
                if (responseBody != null) {
                    LogHelper.d(TAG, "notifyCallRecordLog");
                    procressCallRecordParsing(responseBody, "getCallRecordFromServer");
                    // get all call record log from server from and insert db with json string
                    DBManager dbManager = DBManager.getInstance(getContext());
                    dbManager.insertNewCallRecord(responseBody);
                } else {
                    LogHelper.d(TAG, "notifyCallRecordLog responseBody is null");
                    // A null reply clears the map and caches an empty string. The next
                    // getAllCallRecordFromDB then finds nothing and skips parsing.
                    mCallRecordHashMap.clear();

                    // insert empty string
                    DBManager dbManager = DBManager.getInstance(getContext());
                    dbManager.insertNewCallRecord("");
                }
                // Runs whether or not the log arrived, so the history refresh always follows the
                // recording refresh.
                getCallHistoryFromServer(getContext());

            }
        });

        task.execute();
    }

    /**
     * Requests the first page, starting at offset 0 and holding up to ELIMIT_CNT calls, for this
     * device and user. The reply replaces the list, updates the DB cache and re-renders.
     */
    private void getCallHistoryFromServer(final Context context) {
        LogHelper.d(TAG, "getCallHistoryFromServer");

        String Company = SharedPreferenceManager.getMyCompany(context);
        String call_start_time = CommUtil.getStartTime(-30);
        String call_end_time = "";
        String call_type = "";
        String remote_device_id = "";
        String device_type = "M";
        // This local sLimit shadows the field: the first page always starts at offset 0, whatever
        // was paged before.
        String sLimit = "0";
        String eLimit = ELIMIT_CNT;
        String transferred_device_id = "";


        DBManager dbManager = DBManager.getInstance(context);
        UserInfo userInfo = dbManager.selectUserInfo();
        String local_device_id = userInfo.user_sip_id;
        String userID = userInfo.user_id;
        String member_type = userInfo.member_type;

        SimpleArrayMap<String, String> map = new SimpleArrayMap<String, String>();
        map.put("call_start_time", call_start_time);
        map.put("call_end_time", call_end_time);
        map.put("call_type", call_type);
        map.put("remote_device_id", remote_device_id);
        map.put("device_type", device_type);
        map.put("local_device_id", local_device_id);
        map.put("sLimit", sLimit);
        map.put("eLimit", eLimit);
        map.put("Company", Company);
        map.put("transferred_device_id", transferred_device_id);
        map.put("userid", userID);
        map.put("member_type", member_type);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        final AsyncCallSeverRequest task = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CALL_HISTORY, map);
        task.setGETMethod();
        task.setCallHistoryInfoCallback(new AsyncCallSeverRequest.GetCallHistoryInfoInterface() {
            @Override
            public void notifyCallHistoryInfo(String callHistoryInfo) {

                LogHelper.d(TAG, "getCallHistoryFromServer notifyCallHistoryInfo");
                if (!isAdded()) {
                    LogHelper.e(TAG, "notifyCallHistoryInfo isAdded is false");
                    return;
                }
                // Parsing replaces mCallList. The raw reply is cached only when it produced items.
                // Otherwise an empty string is cached, so the next startup shows the empty view
                // rather than old data.
                int result = procressCallHistoryParsing(callHistoryInfo, "getCallHistoryFromServer");
                if (result == 1) {
                    DBManager dbManager = DBManager.getInstance(context);
                    dbManager.insertNewCallHistory(callHistoryInfo);
                } else {
                    // insert empty string for set null
                    DBManager dbManager = DBManager.getInstance(context);
                    dbManager.insertNewCallHistory("");
                }

                // The list is drawn before the CRM name lookup is requested.
                showCallHistory();
                getCRMUserNameByCallList();
            }
        });
        task.execute();
    }

    /**
     * Collects the distinct non-empty remote numbers from the current list. It sends them as one
     * comma-joined string to ConsultTalkRoomManager.
     */
    private void getCRMUserNameByCallList() {

        if (mCallList.size() == 0) return;

        Set<String> phoneNumList = new HashSet<>(mCallList.size());
        for (CallHistoryInfo info : mCallList) {
            if (!TextUtils.isEmpty(info.remote_device_id)) {
                phoneNumList.add(info.remote_device_id);
            }
        }

        String numbers = CommUtil.joinStr(",", phoneNumList);
        ConsultTalkRoomManager.requestGetCRMUserNameForMobile(getContext(), numbers);
    }

    /**
     * Rebuilds the list UI from mCallList. It runs for both cached and server data, resets the
     * paging state, creates a fresh adapter and updates the delete menu. It returns early when the
     * fragment is detached or has no activity.
     */
    private synchronized void showCallHistory() {

        if (!isAdded()) {
            LogHelper.d(TAG, "showCallHistory isAdded false");
            return;
        }

        if (getActivity() == null) {
            LogHelper.d(TAG, "showCallHistory getActivity is null");
            return;
        }

        LogHelper.d(TAG, "showCallHistory");

        // All three views are hidden first, and then exactly one of the empty text or the list is
        // shown.
        syncProgressbar.setVisibility(View.GONE);
        empty_history.setVisibility(View.GONE);
        callListView.setVisibility(View.GONE);

        // Clearing the guard and marking the first data as received re-enables bottom-of-list
        // paging.
        stopGetDownMessage = false;
        isGetFirstData = true;
        if (mCallList == null || mCallList.size() == 0) {
            empty_history.setVisibility(View.VISIBLE);
            adapter = null;
            moreHistory = false;
            LogHelper.d(TAG, "empty call list");
        } else {
            // 다음 요청의 시작 위치
            sLimit = mCallList.size();

            // set "true" if more history to show
            if (mCallList.size() == Integer.parseInt(ELIMIT_CNT)) {
                moreHistory = true;
                LogHelper.d(TAG, "more getCallHistory");
            } else {
                moreHistory = false;
                LogHelper.d(TAG, "no more getCallHistory");
            }

            // A new adapter is built on every render rather than reusing the old one. Row clicks
            // go to onCallBtnClickListener.
            adapter = new CallHistoryAdapter(getContext(), mCallList);
            adapter.makeRandomBG();
            adapter.setOnClickListener(onCallBtnClickListener);

            if (FunctionMenu.isSupportCallRecord(getContext())) {
                // The recording map is attached only when call recording is supported, so
                // otherwise the adapter never receives it.
                adapter.setCallRecordLogMap(mCallRecordHashMap);
            }

            callListView.setAdapter(adapter);
            callListView.setVisibility(View.VISIBLE);
        }

        viewAndHideMenuVisibility();
    }

    /**
     * Loads the next page at the given offset with the same filters as the first page, and appends
     * it to mCallList. The parameter shadows the field, which the callback updates through
     * CallListFragment2.this.
     */
    private void getMoreCallHistory(int sLimit) {

        LogHelper.d(TAG, "getMoreCallHistory = " + sLimit);

        syncProgressbar.setVisibility(View.VISIBLE);

        String Company = SharedPreferenceManager.getMyCompany(getContext());
        String call_start_time = CommUtil.getStartTime(-30);
        String call_end_time = "";
        String call_type = "";
        String remote_device_id = "";
        String device_type = "M";
        String eLimit = ELIMIT_CNT;
        String transferred_device_id = "";


        DBManager dbManager = DBManager.getInstance(getContext());
        UserInfo userInfo = dbManager.selectUserInfo();
        String local_device_id = userInfo.user_sip_id;
        String userID = userInfo.user_id;
        String member_type = userInfo.member_type;


        SimpleArrayMap<String, String> map = new SimpleArrayMap<String, String>();
        map.put("call_start_time", call_start_time);
        map.put("call_end_time", call_end_time);
        map.put("call_type", call_type);
        map.put("remote_device_id", remote_device_id);
        map.put("device_type", device_type);
        map.put("local_device_id", local_device_id);
        map.put("sLimit", String.valueOf(sLimit));
        map.put("eLimit", eLimit);
        map.put("Company", Company);
        map.put("transferred_device_id", transferred_device_id);
        map.put("userid", userID);
        map.put("member_type", member_type);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        final AsyncCallSeverRequest task = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CALL_HISTORY, map);
        task.setGETMethod();
        task.setCallHistoryInfoCallback(new AsyncCallSeverRequest.GetCallHistoryInfoInterface() {
            @Override
            public void notifyCallHistoryInfo(String callHistoryInfo) {

                LogHelper.d(TAG, "getMoreCallHistory notifyCallHistoryInfo");
                final ArrayList<CallHistoryInfo> moreCallList = AsyncCallSeverRequest.getCallHistoryInfo(callHistoryInfo);

                // The spinner is hidden and the scroll guard released before the result is
                // checked, so an empty reply still unlocks the listener. moreHistory then becomes
                // false, which stops further requests.
                syncProgressbar.setVisibility(View.GONE);
                stopGetDownMessage = false;
                if (moreCallList == null || moreCallList.size() == 0) {
                    moreHistory = false;
                    LogHelper.d(TAG, "empty no more getMoreCallHistory");
                    return;
                }

                // 다음 요청의 시작 위치
                CallListFragment2.this.sLimit = CallListFragment2.this.sLimit + moreCallList.size();

                // The same full-page rule as showCallHistory decides whether to keep paging.
                if (moreCallList.size() == Integer.parseInt(ELIMIT_CNT)) {
                    moreHistory = true;
                    LogHelper.d(TAG, "more getMoreCallHistory = " + moreCallList.size());
                } else {
                    moreHistory = false;
                    LogHelper.d(TAG, "no more getMoreCallHistory = " + moreCallList.size());
                }

                // Paged items whose number is on the admin block list are skipped. The rest are
                // appended after the rows already shown.
                for (CallHistoryInfo listItem : moreCallList) {
                    // 수신콜 리스트에도 Admin에서 추가한 콜 차단 리스트가 보이면 안된다.
                    String adminBlockID = BlockListHelper.getInstance().getAdminBlockIdx(listItem.remote_device_id);
                    if (adminBlockID != null) continue;
                    mCallList.add(listItem);
                }

                // This check comes after the append, so a detached fragment still accumulates
                // items but skips the adapter update.
                if (!isAdded()) {
                    LogHelper.d(TAG, "no added in Activity");
                    return;
                }

                adapter.makeRandomBG();
                adapter.notifyDataSetChanged();
            }

        });

        task.execute();
    }

    /**
     * Static helper that starts the recording player. It resolves the record's path into a URL
     * through CallHistoryUtil and passes that URL and the history item to
     * CallRecordPlayerActivity. A null URL shows a toast instead.
     */
    public static void startCallRecordPlay(Context context, CallHistoryInfo callHistoryInfo, CallRecordLog callRecordLog) {
        String callRecordPath = CallHistoryUtil.getCallRecordPath(callRecordLog.path);
        if (callRecordPath == null) {
            LogHelper.d(TAG, "can not play call record");
            Toast.makeText(context, R.string.call_can_not_record_play, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, CallRecordPlayerActivity.class);
            intent.putExtra("audio_url", callRecordPath);
            intent.putExtra("call_info", callHistoryInfo);
            context.startActivity(intent);
        }
    }

    /**
     * Asks the server whether num can take a video call. It dials video when allowed, and
     * otherwise offers an audio call in a confirmation dialog.
     */
    public void checkVideoCallSendAvailable(final String num) {
        LogHelper.d(TAG, "checkVideoCallSendAvailable = " + num);
        SimpleArrayMap<String, String> map = new SimpleArrayMap<String, String>();
        map.put("num", num);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        final AsyncCallSeverRequest task = new AsyncCallSeverRequest(AsyncCallSeverRequest.REQUEST_CHECK_VIDEO_CALL_AVAILABLE, map);
        task.setCheckVideoCallSendAvailableCallBack(new AsyncCallSeverRequest.CheckVideoCallSendAvailableInterface() {
            @Override
            public void notifyVideoCallAvailable(boolean result) {
                LogHelper.d(TAG, "notifyVideoCallAvailable = " + result);
                if (result) {
                    // When the server allows it, the video call is placed directly.
                    VOIPService.startActionIDialCall(getContext(), num, PridaniaRTC.RTCType.VIDEO);
                } else {
                    // 화상불가로 음성으로 연결함.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                            builder.setTitle(R.string.common_confirm)
                                    .setMessage(R.string.call_video_call_do_not_support_number)
                                    .setIcon(R.drawable.ic_alram_yellow_36)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            VOIPService.startActionIDialCall(getContext(), num, PridaniaRTC.RTCType.AUDIO);
                                        }
                                    })
                                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            LogHelper.d(TAG, "setNegativeButton");
                                            return;
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        });

        task.execute();

    }
}
