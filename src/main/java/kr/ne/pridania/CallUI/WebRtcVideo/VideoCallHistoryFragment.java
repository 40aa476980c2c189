/*
 * Shows the video call history list and lets the user place new video calls, call back from a row,
 * and delete entries or manage the block list for a row's number. Each onResume loads the log
 * asynchronously through VideoCallUtil.getCallLog. The result replaces the shared adapter field,
 * and the options menu, context menu and row buttons all read that field. The detail and
 * bulk-delete screens go through one result launcher, and an OK result triggers a reload. A local
 * broadcast receiver is registered in onCreateView and unregistered in onDestroyView, so it lives
 * as long as the view does.
 */
package kr.ne.pridania.CallUI.WebRtcVideo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListHelper;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.DoneCallback;

public class VideoCallHistoryFragment extends Fragment {
private static final String TAG = VideoCallHistoryFragment.class.getSimpleName();
    private static final int REQUEST_CALL_HISTORY_VIEW = 1001;
    private static final int REQUEST_CALL_HISTORY_DELETE = 1000; // 삭제 화면으로 넘기는 통화기록 최대 개수
    /**
     * Replaced with a new instance on every getCallLog completion, so any code holding an older
     * adapter sees a stale list; null until the first load finishes.
     */
    VideoCallHistoryAdapter adapter;
    ListView callListView;
    TextView empty_history;
    View mView;
    /**
     * Kept from onCreateOptionsMenu so viewAndHideMenuVisibility can toggle the delete item after
     * an asynchronous load, when no menu is passed in.
     */
    private Menu mMenu = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, so neither the delete nor the about item would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The delete item is hidden while there is nothing to delete, including before the first
        // load has produced an adapter.
        if (adapter == null || adapter.getCount() == 0) {
            MenuItem itemDelete = menu.findItem(R.id.menu_delete);
            itemDelete.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LogHelper.d(TAG, "onCreateOptionsMenu");

        inflater.inflate(R.menu.callhistory_fragment_menu, menu);
        // The menu object is kept because the list can finish loading after the menu is built.
        mMenu = menu;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            // When there is no adapter or the list is empty, the event is still consumed so
            // nothing else handles the delete item.
            if (adapter == null) return true;
            if (adapter.getCount() == 0) return true;

            List<VideoCallLogInfo> arrayList = adapter.getCallList();
            ArrayList<VideoCallLogInfo> deleteList = new ArrayList<>();
            // Copies at most REQUEST_CALL_HISTORY_DELETE entries from the top of the list. For
            // example, 1500 entries give a deleteList of 1000 and 10 entries give 10.
            for (int i=0;i<REQUEST_CALL_HISTORY_DELETE && i< arrayList.size();i++) {
                deleteList.add(arrayList.get(i));
            }

            Intent intent = new Intent(getContext(), VideoCallHistoryDeleteActivity.class);
            intent.putParcelableArrayListExtra("deleteList", deleteList);
            // The limit toast fires whenever the copy reached the cap, so a list of exactly 1000
            // entries also shows it even though nothing was cut off.
            if (deleteList.size() == REQUEST_CALL_HISTORY_DELETE) {
                Toast.makeText(getContext(), R.string.call_delete_limit, Toast.LENGTH_SHORT).show();
            }
            // A RESULT_OK from the delete screen reloads the list through the shared launcher
            // callback.
            launcher.launch(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/video-call"));
            // Opens the help page in an external viewer in its own task, then falls through to the
            // superclass handler rather than returning true.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void viewAndHideMenuVisibility() {
        // Called after each load to match the delete item to the new adapter: shown when the list
        // has entries and hidden when it is empty. It does nothing if the menu has not been
        // created yet.
        if (mMenu != null) {
            MenuItem itemDelete = mMenu.findItem(R.id.menu_delete);
            if (adapter == null || adapter.getCount() == 0) {
                if (itemDelete != null) itemDelete.setVisible(false);
            } else {
                if (itemDelete != null) itemDelete.setVisible(true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_webrtc_video_call, container, false);

        // Each of the three header buttons opens the same create dialog with a different type: 0
        // for call_atalk, 1 for call_sms and 2 for call_share.
        mView.findViewById(R.id.call_atalk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateVideoCallDialogFragment(0);
            }
        });
        mView.findViewById(R.id.call_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateVideoCallDialogFragment(1);
            }
        });
        mView.findViewById(R.id.call_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateVideoCallDialogFragment(2);
            }
        });

        empty_history = mView.findViewById(R.id.empty_history);
        callListView = mView.findViewById(R.id.callListView);
        callListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Any exception in the lookup or the launch is printed and swallowed. A
                    // RESULT_OK from the detail screen reloads the list.
                    VideoCallLogInfo item = adapter.getItem(position);

                    Intent intent = new Intent(getContext(), VideoCallHistoryViewActivity.class);
                    intent.putExtra("viewCallHistory", item);
                    launcher.launch(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A long press builds its menu in onCreateContextMenu, which uses the row position from
        // AdapterContextMenuInfo.
        registerForContextMenu(callListView);

        // Registered here and unregistered in onDestroyView, so the receiver is tied to the view
        // lifecycle rather than the fragment lifecycle.
        initBroadcastReceiver();

        // This placeholder shows until the first getCallLog completion replaces it or hides it.
        empty_history.setText(getString(R.string.video_call_get_calllog));

        return mView;
    }

    private void showCreateVideoCallDialogFragment(int type) {
        LogHelper.d(TAG, "showCreateVideoCallDialogFragment");
        // The type is passed in the argument bundle under the key "type", and the dialog is shown
        // in the child fragment manager under a fixed tag.
        CreateVideoCallDialogFragment cdf = new CreateVideoCallDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        cdf.setArguments(bundle);
        cdf.show(getChildFragmentManager(), "WebrtcVideoCallFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        
        // Updates the missed-video-call badge state and clears a badge notification by the ids
        // passed, then broadcasts the new badge count. After that, the log is reloaded, so
        // returning to this screen always refreshes the list.
        CommUtil.addMissedVideoCallCnt(getContext(), true);
        CommUtil.clearNotiForBadge(getActivity().getApplicationContext(), 0 , 19013);
        CommUtil.sendQuickMenuBadgeCntUpateBR(getContext(), TAG);

        getCallLog();
    }

    private void getCallLog() {
        // The callback runs when the deferred load completes. It rebuilds the adapter from the
        // returned list instead of updating the existing one.
        VideoCallUtil.getCallLog(getContext()).done(new DoneCallback<ArrayList<VideoCallLogInfo>>() {
            @Override
            public void onDone(ArrayList<VideoCallLogInfo> arrayList) {
                adapter = new VideoCallHistoryAdapter(getContext(), arrayList);
                // The row button listener is attached to each new adapter, because a fresh adapter
                // is created on every load.
                adapter.setOnClickListener(onCallBtnClickListener);
                callListView.setAdapter(adapter);

                // With one or more entries the placeholder is hidden. With none, it switches from
                // the loading text to the no-history text and is shown.
                if (arrayList.size()>0) {
                    empty_history.setVisibility(View.GONE);
                } else {
                    empty_history.setText(R.string.call_no_call_history);
                    empty_history.setVisibility(View.VISIBLE);
                }

                // 메뉴 초기화
                viewAndHideMenuVisibility();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
        
        unRegisterBroadcastReceiver();
    }

    private void initBroadcastReceiver() {
        // 브로드캐스트 리시버 등록
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCallLogUpdateBroadcast, new IntentFilter("update_video_call_log"));
    }
    private void unRegisterBroadcastReceiver() {
        // Must pair with the registration in initBroadcastReceiver, which runs on every
        // onCreateView, so each recreated view registers and unregisters once.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallLogUpdateBroadcast);
    }

    /**
     * Handles the three per-row buttons. Each one first requests the camera permission through
     * CommUtil.permissionCheck, then asks for confirmation, then starts a call to the row's
     * remote_device_id. A denied permission is only logged.
     */
    View.OnClickListener onCallBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Guards against a button press before any load has produced an adapter.
            if (adapter == null) {
                LogHelper.d(TAG, "onCallBtnClickListener adapter == null");
                return;
            }
            if (v.getId() == R.id.callSmsBtn) {
                CommUtil.permissionCheck(getActivity(), new PermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                        builder.setTitle(R.string.common_confirm)
                                .setMessage(R.string.video_call_confirm_send_sms)
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row position is read from the view's tag stored
                                        // under the button's own id, and only when the user
                                        // confirms. The adapter lookup therefore uses whichever
                                        // adapter is current at that moment.
                                        int position = (Integer) v.getTag(R.id.callSmsBtn);
                                        VideoCallLogInfo item = adapter.getItem(position);
                                        // Starts the call through the SMS path with the
                                        // remote_device_id of the confirmed row.
                                        VideoCallUtil.createCallBySms(getActivity(), item.remote_device_id);
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, null)
                                .show();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                    }

                }, getString(R.string.permission_camera), Manifest.permission.CAMERA);
            } else if (v.getId() == R.id.sendVideoCallBtn) {
                CommUtil.permissionCheck(getActivity(), new PermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                        builder.setTitle(R.string.common_confirm)
                                .setMessage(R.string.video_call_confirm_send_call)
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tag key here is sendVideoCallBtn, matching the id
                                        // this branch tests.
                                        int position = (Integer) v.getTag(R.id.sendVideoCallBtn);
                                        VideoCallLogInfo item = adapter.getItem(position);
                                        // Starts a direct video call to the confirmed row's
                                        // remote_device_id.
                                        VideoCallUtil.createCall(getActivity(), item.remote_device_id);
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, null)
                                .show();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                    }

                }, getString(R.string.permission_camera), Manifest.permission.CAMERA);
            } else if (v.getId() == R.id.callShareBtn) {
                CommUtil.permissionCheck(getActivity(), new PermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
                        builder.setTitle(R.string.common_confirm)
                                .setMessage(R.string.video_call_confirm_send_share)
                                .setIcon(R.drawable.ic_alram_yellow_36)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tag key here is callShareBtn, matching the id this
                                        // branch tests.
                                        int position = (Integer) v.getTag(R.id.callShareBtn);
                                        VideoCallLogInfo item = adapter.getItem(position);
                                        // Starts the call through the share path with the
                                        // confirmed row's remote_device_id.
                                        VideoCallUtil.createCallByShare(getActivity(), item.remote_device_id);
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, null)
                                .show();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - CAMERA");
                    }

                }, getString(R.string.permission_camera), Manifest.permission.CAMERA);
            }
        }
    };

    /**
     * db 가 변경된 후 불리는 리시버
     */
    private BroadcastReceiver mCallLogUpdateBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "mCallLogUpdateBroadcast");
            // Returns early when the fragment is no longer attached, because getActivity would
            // then return null and the next call would throw.
            if (!isAdded()) return;

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });

        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Every item is added with the clicked view's id as its item id, so
            // onContextItemSelected tells items apart only by their order value: 0 delete, 5 SMS,
            // 6 consult talk, 7 M/O SMS, 8 copy, 9 add block, 10 remove block.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // If the adapter is still null, this throws. The catch below logs the error and the
            // menu is left without items.
            VideoCallLogInfo item = adapter.getItem(info.position);
            menu.add(0, v.getId(), 0, R.string.common_delete); //groupId, itemId, order, title
            // The SMS item appears when either SMS support check passes.
            if (MainMenu2.isSupportSms(getContext()) || MainMenu2.isSupportParseSms(getContext())) {
                menu.add(0, v.getId(), 5, R.string.action_mainmenu_sms);
            }
            // Consult talk and M/O SMS exclude each other: when consult talk is supported, order 7
            // is never added.
            if (MainMenu2.isSupportConsultTalk(getContext())) {
                menu.add(0, v.getId(), 6, R.string.action_mainmenu_consult_talk);
            } else if (MainMenu2.isSupportParseMoSms(getContext())) {
                menu.add(0, v.getId(), 7, R.string.action_mainmenu_mo_sms);
            }

            menu.add(0, v.getId(), 8, R.string.call_number_copy);

            // BlockListHelper's current block list decides whether the number can be added (no idx
            // found) or removed (idx found). The refreshes after the add and delete requests keep
            // this choice current.
            if (BlockListHelper.getInstance().getBlockIdx(item.remote_device_id) == null) {
                menu.add(0, v.getId(), 9, R.string.settings_call_add_block_number);
            } else {
                menu.add(0, v.getId(), 10, R.string.settings_call_remove_block_number);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error onCreateContextMenu "+e.getMessage());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // The row is taken from the menu info of the long-pressed item, and the chosen action
            // comes from item.getOrder() because all items share one item id.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            VideoCallLogInfo deleteItem = adapter.getItem(info.position);
            int order = item.getOrder();
            if (order == 0) {
                deleteCallHistory(deleteItem);
            } else if (order == 5) { // 문자 보내기
                // Each send action wraps the single remote_device_id in a list, because the SMS
                // and consult talk entry points take a list of numbers.
                ArrayList<String> phoneNumbers = new ArrayList<>();
                phoneNumbers.add(deleteItem.remote_device_id);
                SmsUtil.goSendSMSActivity(getActivity(), phoneNumbers);
            } else if (order == 7) { // M/O 문자 보내기
                ArrayList<String> phoneNumbers = new ArrayList<>();
                phoneNumbers.add(deleteItem.remote_device_id);
                SmsUtil.goSendMoSMSActivity(getActivity(), phoneNumbers);
            } else if (order == 6) { // 전화톡 보내기
                ArrayList<String> phoneNumbers = new ArrayList<>();
                phoneNumbers.add(deleteItem.remote_device_id);
                ConsultTalkActivity.startConsultTalkUI(getActivity(), null, true, phoneNumbers );
            } else if (order == 8) {
                CommUtil.copyTextToClipboard(getContext(), deleteItem.remote_device_id);
                Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
            } else if (order == 9) { // 차단번호 추가
                requestAddBlockList(deleteItem.remote_device_id);
            } else if (order == 10) { // 차단번호 삭제
                // Numbers that BlockListHelper reports with an admin idx cannot be removed here.
                // The user sees a toast, and no request is made.
                if (BlockListHelper.getInstance().getAdminBlockIdx(deleteItem.remote_device_id) != null) {
                    Toast.makeText(getContext(), "관리자가 추가한 번호는 삭제 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    // The value from getBlockIdx is passed through as the server idx. If it is
                    // null or empty here, requestDeleteBlockList returns without sending a
                    // request.
                    requestDeleteBlockList(BlockListHelper.getInstance().getBlockIdx(deleteItem.remote_device_id));
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error onContextItemSelected "+e.getMessage());
        }

        // The event is always reported as handled, even when the lookup threw and no action ran.
        return true;
    }

    private void deleteCallHistory(VideoCallLogInfo deleteItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme);
        builder.setTitle(R.string.common_confirm)
                .setMessage(R.string.call_check_delete_call_history)
                .setIcon(R.drawable.ic_alram_yellow_36)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deletion is by the entry's idx, passed as a one-element list to the same
                        // VideoCallUtil.deleteCall used with id lists.
                        List<Integer> deleteList = new ArrayList<>();
                        deleteList.add(deleteItem.idx);
                        VideoCallUtil.deleteCall(getContext(), deleteList)
                                .done(new DoneCallback<String>() {
                                    @Override
                                    public void onDone(String result) {
                                        // Only the exact string "success" counts as success and
                                        // triggers a reload. Any other result, including null,
                                        // shows the failure toast and leaves the list unchanged.
                                        if ("success".equals(result)) {
                                            Toast.makeText(getContext(), R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                                            getCallLog();
                                        } else {
                                            Toast.makeText(getContext(), R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                });
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. Both the detail screen and the bulk delete screen go through this
     * launcher.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Results other than RESULT_OK, such as a back press, leave the list as it is.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "onActivityResult");
                        getCallLog();
                    }
                }
            });

    private void requestAddBlockList(String phoneNumber) {
        LogHelper.d(TAG, "requestAddBlockList = " + phoneNumber);
        // The request identifies the current user from the stored UserInfo. The user's sip id is
        // sent as to_phone_num and the number to block as phone_num, together with the current
        // access token.
        DBManager db = DBManager.getInstance(getActivity());
        UserInfo userInfo = db.selectUserInfo();
        String user_id = userInfo.user_id;
        String myPhoneNumber = userInfo.user_sip_id;

        SimpleArrayMap<String, String> hashMap = new SimpleArrayMap<>();
        hashMap.put("userid", user_id);
        hashMap.put("phone_num", phoneNumber);
        hashMap.put("to_phone_num", myPhoneNumber);
        hashMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_BLOCK_NUMBER, hashMap);
        asyncSettingsServerHttp.setBlockNumberCallback(new AsyncSettingsServerHttp.SetBlockListInterface() {
            @Override
            public void notifySetResult(int result, String failReason) {
                // With HTTP 200, "success" and "no insert" both show the added toast. Any other
                // reason shows no toast, but the block list is still refreshed.
                if (result == 200) {
                    if (failReason != null && failReason.equalsIgnoreCase("success")) {
                        Toast.makeText(getActivity(), R.string.common_added, Toast.LENGTH_SHORT).show();
                    } else if (failReason != null && failReason.equalsIgnoreCase("no insert")) {
                        Toast.makeText(getActivity(), R.string.common_added, Toast.LENGTH_SHORT).show();
                    }
                    // Reloads the block list with an empty callback, so the next long press offers
                    // remove instead of add for this number.
                    BlockListHelper.getInstance().requestGetBlockList(getActivity(), new BlockListHelper.NotifyGetBlockListCallback() {
                        @Override
                        public void NotifyGetBlockList() {
                        }
                    });
                } else {
                    // Any status other than 200 is treated as a registration failure, whatever
                    // failReason says.
                    Toast.makeText(getActivity(), R.string.common_register_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        asyncSettingsServerHttp.execute();
    }

    private void requestDeleteBlockList(final String deleteIdx) {

        // A null or empty idx means there is nothing to identify on the server, so no request is
        // built.
        if (deleteIdx == null || deleteIdx.isEmpty())
            return;

        LogHelper.d(TAG, "requestDeleteBlockList "+deleteIdx);
        DBManager db = DBManager.getInstance(getActivity());
        // Only the user id, the server idx and the access token are sent, and the phone number
        // itself is not part of the delete request.
        String user_id = db.selectUserInfo().user_id;

        SimpleArrayMap<String, String> hashMap = new SimpleArrayMap<>();
        hashMap.put("userid", user_id);
        hashMap.put("idx", deleteIdx);
        hashMap.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_DELETE_BLOCK_LIST, hashMap);
        asyncSettingsServerHttp.setDeleteBlockListCallback(new AsyncSettingsServerHttp.DeleteBlockListInterface() {
            @Override
            public void notifyResult(boolean result) {
                if (result) {
                    // On success the confirmation toast is shown and the block list is reloaded,
                    // so the next long press offers add again for this number.
                    Toast.makeText(getContext(), R.string.settings_call_forward_unregistered, Toast.LENGTH_SHORT).show();

                    BlockListHelper.getInstance().requestGetBlockList(getContext(), new BlockListHelper.NotifyGetBlockListCallback() {
                        @Override
                        public void NotifyGetBlockList() {
                        }
                    });

                } else {
                    // On a false result the block list is not refreshed, so the context menu keeps
                    // offering removal.
                    Toast.makeText(getContext(), R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        asyncSettingsServerHttp.execute();
    }
}
