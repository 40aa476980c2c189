/*
 * Shows the signed-in user's voice mail messages in a list loaded from the server, and lets the
 * user play, delete, download or call back each entry, or message its sender. onCreateView reads
 * the user row from DBManager and starts two independent requests: the list fetch and a
 * service-item check. Both results end in updateOptionMenu, which shows the delete menu item only
 * when the adapter has rows and shows setVmsBtn only when the service check passed. Creating the
 * options menu starts a call-forward status query; its parsed FORWARD_* flags and CURRENT_CFW_NO
 * are later sent back unchanged, apart from FORWARD_ALL, when the user switches forwarding on or
 * off. Three activity-result launchers bring results back: playback marks an entry read, deletion
 * refetches the list, and audio selection offers an upload. The static promise methods need only a
 * Context, and they keep the unread count in shared preferences in step with the server's answers.
 */
package kr.ne.pridania.MainMenuUI.Vms;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gun0912.tedpermission.PermissionListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.jdeferred2.Deferred;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity-result launchers are registered in field initializers, which run while the fragment
 * is being constructed; registerForActivityResult must be called before the fragment is created,
 * so they cannot be moved into onCreateView or later callbacks.
 */
public class VMSListFragment extends Fragment {
    private static final String TAG = "VMSListFragment";

    /**
     * These values are passed as the order argument of Menu.add, and onContextItemSelected
     * dispatches on getOrder(), so each must stay distinct; the order also sets the order in which
     * the entries appear in the menu.
     */
    public static final int CONTEXT_MENU_DELETE = 0;
    public static final int CONTEXT_MENU_CALL_RECORD_DOWNLOAD = 1;
    public static final int CONTEXT_MENU_SEND_SMS_MESSAGE = 2;
    public static final int CONTEXT_MENU_SEND_CONSULT_TALK_MESSAGE = 3;
    public static final int CONTEXT_MENU_SEND_MO_SMS_MESSAGE = 4;
    public static final int CONTEXT_MENU_COPY_NUMBER = 5;



    private View mView = null;
    private ListView vmsListView = null;
    /**
     * Kept from onCreateOptionsMenu so that later async callbacks can change item visibility; it
     * stays null until the menu is created, and both updateOptionMenu and toggleCallFordOptionMenu
     * return early in that case.
     */
    private Menu mMenu = null;

    private ProgressBar syncProgressbar = null;
    private FloatingActionButton setVmsBtn = null;

    private TextView empty_history = null;
    /**
     * Null until the first list fetch resolves, then replaced by a new adapter on every refetch,
     * so a position from a click or a context menu is always looked up in the most recent list.
     */
    private VMSListAdapter vmsListAdapter = null;
    /**
     * Created anew by showProgress and set back to null by hideProgress; the upload and the
     * call-forward toggle both use it, one at a time.
     */
    ProgressDialog progressDialog;

    /**
     * Filled in onCreateView; the methods that read user_id, user_pswd or user_sip_id need that to
     * have happened first.
     */
    private UserInfo mMyInfo = null;
    /**
     * The forwarding flags start at 0 and are overwritten by parsingcheckCallForwardAction from
     * the status query. requestCallForward sends all four back, and only FORWARD_ALL is changed
     * here, so the other three carry the server's values only once that query has answered.
     */
    private int FORWARD_ALL = 0;
    private int FORWARD_BUSY = 0;
    private int FORWARD_TIMEOUT = 0;
    private int FORWARD_UNREGISTER = 0;
    /**
     * Forward number taken from the status query and sent as forward_number when forwarding is
     * toggled; it stays null until the query answers.
     */
    private String CURRENT_CFW_NO;
    /**
     * Result of the VMS service-item check; updateOptionMenu uses it only to decide whether
     * setVmsBtn is visible.
     */
    private boolean isSupportVMSRecord = false;

    /**
     * The public no-argument constructor lets the framework recreate the fragment after a
     * configuration change or process restore.
     */
    public VMSListFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Opts into options-menu callbacks, without which onCreateOptionsMenu never runs and the
        // call-forward status query never starts.
        setHasOptionsMenu(true);
        mMyInfo = DBManager.getInstance(getActivity()).selectUserInfo();

        mView = inflater.inflate(R.layout.fragment_vms_list, container, false);

        vmsListView = (ListView)mView.findViewById(R.id.vmsListView);
        // A long press on a row opens the menu built in onCreateContextMenu, and the menu info it
        // receives carries the row position.
        registerForContextMenu(vmsListView);

        empty_history   = (TextView) mView.findViewById(R.id.empty_history);
        // A checking message shows until the first fetch resolves; the result handler then hides
        // it, or replaces it with the empty-list text.
        empty_history.setText(R.string.check_vms_list);
        empty_history.setVisibility(View.VISIBLE);
        syncProgressbar = (ProgressBar) mView.findViewById(R.id.syncProgressbar);

        setVmsBtn = (FloatingActionButton) mView.findViewById(R.id.setVmsBtn);
        setVmsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is visible only after the service check has passed, as set in
                // updateOptionMenu.
                startActivity(new Intent(getActivity(), VMSSetActivity.class));
            }
        });

        // The list fetch and the service check run independently, and each calls updateOptionMenu
        // when it finishes, so the menu and the button reach their final state after whichever one
        // answers last.
        getVMSListFromServer();

        checkVMSServiceItem();

        return mView;
    }

    /**
     * Refetches the whole list and builds a new adapter each time. It runs at start, after the
     * delete screen returns OK, after a single delete succeeds, and on each new-message broadcast.
     */
    private void getVMSListFromServer() {
        getVmsListFromServer(getContext())
                .done(new DoneCallback<ArrayList<VMSMessageInfo>>() {
                    @Override
                    public void onDone(ArrayList<VMSMessageInfo> result) {
                        syncProgressbar.setVisibility(View.GONE);
                        // The row buttons share onCallBtnClickListener, which reads the row
                        // position from the view's tag.
                        vmsListAdapter = new VMSListAdapter(getContext(), result);
                        vmsListAdapter.setOnClickListener(onCallBtnClickListener);
                        vmsListView.setAdapter(vmsListAdapter);
                        // An empty result shows the empty-list text and hides the list. This
                        // includes a response that failed to parse, because getVmsListFromServer
                        // then resolves with an empty list.
                        if(result.size() > 0) {
                            empty_history.setVisibility(View.GONE);
                            vmsListView.setVisibility(View.VISIBLE);
                        } else {
                            empty_history.setVisibility(View.VISIBLE);
                            empty_history.setText(R.string.empty_vms_list);
                            vmsListView.setVisibility(View.GONE);
                        }
                        // Delete-item visibility depends on the adapter count, so it is recomputed
                        // now that the adapter exists.
                        updateOptionMenu();
                    }
                });
    }

    private void checkVMSServiceItem() {
        // Asks RequestUtils whether the user's SIP id has the "VMS" service item; the boolean it
        // returns only drives setVmsBtn visibility.
        RequestUtils.requestCheckServiceItem(mMyInfo.user_sip_id, "VMS")
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        LogHelper.d(TAG, "checkVMSServiceItem : "+result);
                        isSupportVMSRecord = result;
                        updateOptionMenu();
                    }
                });
    }

    /**
     * Recomputes menu and button visibility from the current fields alone. Either async callback
     * can call it, in any order, because it does nothing while the menu is still null.
     */
    private void updateOptionMenu() {
        if(mMenu == null) return;

        MenuItem item = (MenuItem) mMenu.findItem(R.id.menu_delete);

        // Delete is hidden before any list has loaded and for an empty list; for example, a count
        // of 0 hides it and a count of 3 shows it.
        if(vmsListAdapter == null) {
            item.setVisible(false);
        } else {
            if(vmsListAdapter.getCount() > 0) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }

        // setVmsBtn visibility follows the service check only, not the list contents.
        if(isSupportVMSRecord) {
            setVmsBtn.setVisibility(View.VISIBLE);
        } else {
            setVmsBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Runs each time the menu is about to show, so any visibility change made by a callback that
     * finished before the menu existed is applied here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateOptionMenu();
    }

    /**
     * Inflates the menu, stores it in mMenu and hides both forwarding items. Once the status query
     * answers, toggleCallFordOptionMenu makes exactly one of them visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.vms_list_fragment_menu, menu);
        mMenu = menu;

        MenuItem vmsOnItem = mMenu.findItem(R.id.menu_set_vms_on);
        vmsOnItem.setVisible(false);

        MenuItem vmsOffItem = mMenu.findItem(R.id.menu_set_vms_off);
        vmsOffItem.setVisible(false);

        // The status query starts only from here, so it runs again each time the options menu is
        // recreated.
        requestCheckCallForward();
    }

    /**
     * Handles the delete-list, forwarding-on and forwarding-off items; all three consume the
     * event, and any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_delete) {
            // Nothing can be passed to the delete screen before the first list has loaded, so the
            // tap is consumed and ignored.
            if(vmsListAdapter == null) return true;

            Intent intent = new Intent(getContext(), VMSListDeleteActivity.class);

            ArrayList<VMSMessageInfo> allItems = vmsListAdapter.getVmsList();
            // Caps the list sent to the delete screen at 100 entries. With 130 messages only the
            // first 100 in adapter order are passed and a limit toast is shown; with exactly 100,
            // the whole list goes as it is.
            int count = 100;
            if(allItems.size() > count) {
                ArrayList<VMSMessageInfo> tempItems = new ArrayList<>(count);
                for(int i = 0; i < count; i++) {
                    tempItems.add(allItems.get(i));
                }
                // The list travels as a parcelable extra under "deleteList", which requires
                // VMSMessageInfo to be Parcelable.
                intent.putParcelableArrayListExtra("deleteList", tempItems);
                Toast.makeText(getContext(), R.string.vms_delete_limit, Toast.LENGTH_SHORT).show();
            } else {
                intent.putParcelableArrayListExtra("deleteList", allItems);
            }
            // If the delete screen returns RESULT_OK, launcher_vms_delete refetches the list.
            launcher_vms_delete.launch(intent);
            return true;
        }  else if (id == R.id.menu_set_vms_on) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.settings_call_change_forward_all)
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 2 is the value that checkCallForwardAction and
                            // parsingcheckCallForwardAction treat as forwarding-all on. The other
                            // three flags are sent as they were last queried.
                            FORWARD_ALL = 2;
                            requestCallForward();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
            return true;
        } else if (id == R.id.menu_set_vms_off) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                    .setTitle(R.string.common_confirm)
                    .setMessage("착신 전환을 해제 하시겠습니까?")
                    .setIcon(R.drawable.ic_alram_yellow_36)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 0 turns forwarding-all off, and after a successful reply
                            // checkCallForwardAction shows the on item again.
                            FORWARD_ALL = 0;
                            requestCallForward();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void deleteVMSAudioFile() {
        LogHelper.d(TAG, "deleteVMSAudioFile");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mMyInfo.user_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int type = 1223;
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(type, jsonObject);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject resultObj = new JSONObject(response);
                    int code = resultObj.getInt("code");
                    if(code == 200) {
                        Toast.makeText(getActivity(), R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), R.string.common_delete_fail, Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void notifyErrorResult() {

            }
        });
    }

    /**
     * Posts the chosen file as the multipart field ivr_file, together with the user id and the
     * access token. A progress dialog is shown, and its message follows the upload percentage; the
     * success and failure callbacks both show a toast and hide it.
     */
    private void uploadVMSAudioFile(final File vmsAudioFile) {
        try {
            showProgress();

            RequestParams params = new RequestParams();
            params.put("ivr_file", vmsAudioFile.getName(), vmsAudioFile);
            params.put("user_id", mMyInfo.user_id);
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            // The upload goes to a separate port on the server address, while the list, read and
            // delete requests go through VolleyHttpRequest.
            String url = ServerAddress.HTTPS_SERVER_ADDRESS + ":9811/vms/uploadFile";
            AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (response != null) {
                        try {
                            String responseStr = new String(response, StandardCharsets.UTF_8);
                            LogHelper.e(TAG, "uploadVMSAudioFile onSuccess - response = "+responseStr);
                            JSONObject jsonObject = new JSONObject(responseStr);
                            // optInt falls back to -1 when code is missing or not numeric, which
                            // leads to the failure toast.
                            int return_code = jsonObject.optInt("code", -1);
                            if(return_code == 200) {
                                Toast.makeText(getActivity(), R.string.settings_call_forward_registered, Toast.LENGTH_SHORT).show();
                            } else {
                                LogHelper.e(TAG, "uploadVMSAudioFile onSuccess - return code error");
                                Toast.makeText(getActivity(), R.string.chat_file_upload_fail, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.chat_file_upload_fail, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        LogHelper.e(TAG, "uploadVMSAudioFile onSuccess - no response body");
                        Toast.makeText(getActivity(), R.string.chat_file_upload_fail, Toast.LENGTH_SHORT).show();
                    }
                    hideProgress();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LogHelper.e(TAG, "uploadVMSAudioFile onFailure = " + statusCode);
                    if(responseBody != null) {
                        String responseStr = new String(responseBody, StandardCharsets.UTF_8);
                        LogHelper.e(TAG, "uploadVMSAudioFile onFailure response = " + responseStr);
                    }
                    Toast.makeText(getActivity(), R.string.chat_file_upload_fail, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }


                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // The percent stays 0 when the total size is unknown (0 or less) and is capped
                    // at 100; for example, 512 of 2048 bytes gives 25.
                    int percent = 0;
                    if (totalSize > 0) {
                        percent = (int) ((1.0 * bytesWritten / totalSize) * 100);
                    }
                    if (percent > 100)
                        percent = 100;
                    // setProgressMsg changes only a dialog that is showing, so progress events
                    // that arrive after hideProgress do nothing.
                    setProgressMsg(String.format(getString(R.string.settings_sending_percent), percent));
                }
            };
            HttpRequestFromLib.post(url, params, asyncHttpResponseHandler, 180*1000);
        } catch (Exception ex) {
            LogHelper.e(TAG, "Error uploadVMSAudioFile "+ex.getMessage());
            Toast.makeText(getActivity(), R.string.settings_sending_error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Receives the played entry back from VMSRecordPlayerActivity and matches it to the list by
     * sq. The first matching entry still flagged "N" is set to "Y" and the list is redrawn; a
     * match that is already "Y" is left alone and the search continues. The change is made only to
     * the local list.
     */
    ActivityResultLauncher<Intent> launcher_vms_listen = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if(result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if(intent != null) {
                        VMSMessageInfo resultInfo = intent.getParcelableExtra("vms_info");
                        // 재생한 항목을 목록에서 찾아 읽음으로 표시
                        ArrayList<VMSMessageInfo> vmsInfoArrayList = vmsListAdapter.getVmsList();
                        // A missing list ends the handler without changes.
                        if(vmsInfoArrayList == null) return;
                        for(VMSMessageInfo item : vmsInfoArrayList) {
                            if(item.sq == resultInfo.sq) {
                                if("N".equals(item.save_box_yn)) {
                                    item.save_box_yn = "Y";
                                    vmsListAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });

    /**
     * Any RESULT_OK from the delete screen refetches the whole list instead of removing entries
     * locally; other result codes leave the list untouched.
     */
    ActivityResultLauncher<Intent> launcher_vms_delete = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        getVMSListFromServer();
                    }
                }
            });


    /**
     * Handles a picked audio document. It takes a persistable read grant on the URI, copies the
     * file into the app's external cache with CommUtil, then asks for confirmation before
     * uploading that copy.
     */
    ActivityResultLauncher<Intent> launcher_select_audio = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent returnFileIntent = result.getData();
                    if(returnFileIntent.getData() != null) {
                        Uri uri = returnFileIntent.getData();
                        // takePersistableUriPermission throws SecurityException unless the picker
                        // granted persistable access, so the intent that started the picker has to
                        // request it.
                        getActivity().getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // A null copy means the file could not be copied; the user gets a toast
                        // instead of the dialog.
                        final File select_audio_file = CommUtil.copyMyExternalCacheDir(getActivity(), uri);
                        if(select_audio_file != null) {
                            final String currentMsg = "VMS 인사말로 설정 하시겠습니까?";
                            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme)
                                    .setTitle(R.string.common_confirm)
                                    .setMessage(currentMsg)
                                    .setIcon(R.drawable.ic_alram_yellow_36)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            uploadVMSAudioFile(select_audio_file);
                                        }
                                    })
                                    .setNeutralButton("듣기", null)
                                    .setNegativeButton(R.string.common_cancel, null)
                                    .create();

                            // The preview listener is attached after the dialog is shown, directly
                            // on the neutral button, so pressing it opens the file without closing
                            // the dialog; a listener set through the builder would close it.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                public void onShow(DialogInterface dialogInterface) {
                                    ((AlertDialog)dialogInterface).getButton
                                            (AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    ChatUtils.actionFileView(getActivity(),select_audio_file.getAbsolutePath());
                                                }
                                            });
                                }
                            });

                            dialog.show();

                        } else {
                            Toast.makeText(getActivity(), "선택 한 파일을 전송 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        });

    /**
     * Shared by the buttons on every row. Each button carries its row position as a tag keyed by
     * its own id, and the adapter must set that tag as an Integer for the cast to succeed.
     */
    View.OnClickListener onCallBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(vmsListAdapter == null) return;

            if (view.getId() == R.id.sendCallBtn) {
                int position = (int) view.getTag(R.id.sendCallBtn);
                VMSMessageInfo item = vmsListAdapter.getItem(position);
                if(item == null) return;
                LogHelper.d(TAG, "onCallBtnClickListener = "+ item.other_e164);
                // Starts an audio-only outgoing call through VOIPService to the entry's
                // other_e164.
                VOIPService.startActionIDialCall(getContext(), item.other_e164, PridaniaRTC.RTCType.AUDIO);
            } else if (view.getId() == R.id.vmsRecordBtn) {
                int position = (int) view.getTag(R.id.vmsRecordBtn);
                VMSMessageInfo item = vmsListAdapter.getItem(position);
                if(item == null) return;

                Intent intent = new Intent(getContext(), VMSRecordPlayerActivity.class);
                intent.putExtra("vms_info", item);
                // The playback result comes back to launcher_vms_listen, which marks the entry
                // read in the local list.
                launcher_vms_listen.launch(intent);
            }
        }
    };

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the fragment is
     * paused do not reach it.
     */
    BroadcastReceiver vmsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every "kr.ne.pridania.NewVMSBadge" local broadcast triggers a full refetch on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getVMSListFromServer();
                }
            });

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so there is at most one registration while the
        // fragment is resumed.
        ListenVMSLocalBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseVMSLocalBroadcast();
    }

    private void ListenVMSLocalBroadcast() {
        // The action string has to match exactly the one the sender of the local broadcast uses.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                vmsBroadcastReceiver, new IntentFilter("kr.ne.pridania.NewVMSBadge"));
    }

    private void releaseVMSLocalBroadcast() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(vmsBroadcastReceiver);
    }


    // 목록 항목의 컨텍스트 메뉴 구성
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Every entry uses the list view's id as its item id and a CONTEXT_MENU_* value as its
        // order. Delete, download and copy are always added; the rest depend on feature checks.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // 선택된 아이템
        VMSMessageInfo selectItem = vmsListAdapter.getItem(info.position);

        menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_DELETE, R.string.common_delete);
        menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_CALL_RECORD_DOWNLOAD, R.string.call_record_download);
        if(MainMenu2.isSupportParseSms(getContext())) {
            menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SEND_SMS_MESSAGE, R.string.action_mainmenu_sms);
        }
        // Consult talk and MO SMS never appear together, and consult talk takes precedence when
        // both are supported.
        if(MainMenu2.isSupportConsultTalk(getContext())) {
            menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SEND_CONSULT_TALK_MESSAGE, R.string.action_mainmenu_consult_talk);
        } else if(MainMenu2.isSupportParseMoSms(getContext())) {
            menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_SEND_MO_SMS_MESSAGE, R.string.action_mainmenu_mo_sms);
        }
        menu.add(Menu.NONE, v.getId(), CONTEXT_MENU_COPY_NUMBER, R.string.call_number_copy);
    }


    /**
     * Resolves the long-pressed row from the menu info against the current adapter, then
     * dispatches on the item's order. Every branch consumes the selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        VMSMessageInfo selectItem = vmsListAdapter.getItem(info.position);

        // Dispatch has to use the order, because all entries share the list view's id as their
        // item id.
        int menuItemIndex = item.getOrder();
        if(menuItemIndex == CONTEXT_MENU_DELETE) {
            deleteVMSRecordItem(selectItem);
        } else if (menuItemIndex == CONTEXT_MENU_CALL_RECORD_DOWNLOAD) {
            // From Android 10 (Q) on, the file is saved through CommUtil without a runtime storage
            // permission. Older versions first ask for WRITE_EXTERNAL_STORAGE and download only
            // when it is granted; a denial is only logged.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadVMSRecordFile(selectItem);
            } else {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        downloadVMSRecordFile(selectItem);
                    }
                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                    }
                };
                CommUtil.permissionCheck(getActivity(), permissionlistener, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (menuItemIndex == CONTEXT_MENU_SEND_SMS_MESSAGE) {
            // SMS 보내기
            ArrayList<String> targetUsers = new ArrayList<>();
            targetUsers.add(selectItem.other_e164);
            // The single sender number is wrapped in a list because the SMS, consult talk and MO
            // SMS launchers take a list of targets.
            SmsUtil.goSendSMSActivity(getActivity(), targetUsers);
        } else if (menuItemIndex == CONTEXT_MENU_SEND_CONSULT_TALK_MESSAGE) {
            // 대화 보내기
            ArrayList<String> targetUsers = new ArrayList<>();
            targetUsers.add(selectItem.other_e164);
            ConsultTalkActivity.startConsultTalkUI(getActivity(), null, true, targetUsers);
        } else if (menuItemIndex == CONTEXT_MENU_SEND_MO_SMS_MESSAGE) {
            // MO SMS 보내기
            ArrayList<String> targetUsers = new ArrayList<>();
            targetUsers.add(selectItem.other_e164);
            SmsUtil.goSendMoSMSActivity(getActivity(), targetUsers);
        } else if (menuItemIndex == CONTEXT_MENU_COPY_NUMBER) {
            CommUtil.copyTextToClipboard(getContext(),  selectItem.other_e164);
            Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();

        }

        return true;
    }

    /**
     * Downloads a message's recording and saves it to the Downloads folder as msg_file_nm plus
     * ".wav". The URL joins msg_file_path to the file name with no separator, so the path must end
     * with a slash; for example, path "vm/" and name "m1" give "vm/m1.wav" after the server
     * address and a slash.
     */
    private void downloadVMSRecordFile(VMSMessageInfo vmsMessage) {
        LogHelper.d(TAG, "downloadVMSRecordFile");
        RequestParams params = new RequestParams();
        String audio_file_name = vmsMessage.msg_file_nm + ".wav";
        String mAudioUrl = ServerAddress.HTTPS_SERVER_ADDRESS + "/" + vmsMessage.msg_file_path + audio_file_name;
        LogHelper.d(TAG, "vms mAudioUrl = "+mAudioUrl);
        // FileAsyncHttpResponseHandler writes the response body into a temporary file and passes
        // that file to onSuccess.
        HttpRequestFromLib.get(mAudioUrl, params, new FileAsyncHttpResponseHandler(getContext()) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                LogHelper.d(TAG, "onFailure");
                Toast.makeText(getContext(), R.string.settings_download_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final File file) {
                LogHelper.d(TAG, "onSuccess");
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                    try {
                        // Any earlier download with the same name is deleted before the new file
                        // is saved; if either step throws, the error is only logged and no toast
                        // is shown.
                        CommUtil.deleteFileInDownloadFolderOverQS(getActivity(), vmsMessage.msg_file_nm + ".wav");
                        CommUtil.saveDownloadFileOverQOS(getActivity(), file, vmsMessage.msg_file_nm + ".wav");

                        Toast.makeText(getContext(), R.string.common_saved_in_download_folder, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        LogHelper.e(TAG, "download error = "+ex.getMessage());
                    }
                } else {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        // Before Android 10 the file is written directly into the public Downloads
                        // directory, which is why that branch needs WRITE_EXTERNAL_STORAGE.
                        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File downloadFile = new File(downloadPath, vmsMessage.msg_file_nm + ".wav");
                        if (downloadFile.exists()) {
                            LogHelper.d(TAG, vmsMessage.msg_file_nm + ".wav" + " existed...");
                            downloadFile.delete();
                        }
                        src = new FileInputStream(this.file).getChannel();
                        dst = new FileOutputStream(downloadFile).getChannel();
                        // Copies the whole temporary file, src.size() bytes, into the new file
                        // starting at position 0.
                        dst.transferFrom(src, 0, src.size());
                        if (src != null) {
                            src.close();
                        } if (dst != null) {
                            dst.close();
                        }
                        String downloadPathStr = downloadFile.getAbsolutePath();
                        LogHelper.e(TAG, "downloadPath = " + downloadPathStr);

                        Toast.makeText(getContext(), R.string.common_saved_in_download_folder, Toast.LENGTH_SHORT).show();
                    } catch (FileNotFoundException ex) {
                        LogHelper.e(TAG, "FileNotFoundException " + ex.getMessage());
                    } catch (IOException ex) {
                        LogHelper.e(TAG, "IOException " + ex.getMessage());
                    }
                }
            }
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }
        });

    }


    /**
     * Confirms with a dialog, then asks the server to delete the entry by sq. A true result shows
     * a toast and refetches the whole list; false or a rejected promise leaves the list as it is,
     * with no message.
     */
    private void deleteVMSRecordItem(final VMSMessageInfo selectItem) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
            .setTitle(R.string.common_confirm)
            .setMessage(R.string.delete_vms_item)
            .setIcon(R.drawable.ic_alram_yellow_36)
            .setCancelable(true)
            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    requestDeleteVMSItem(getContext(), selectItem)
                            .done(new DoneCallback<Boolean>() {
                                @Override
                                public void onDone(Boolean result) {
                                    if(result) {
                                        Toast.makeText(getContext(), R.string.common_delete_success, Toast.LENGTH_SHORT).show();
                                        getVMSListFromServer();
                                    }
                                }
                            });
                }
            })
            .setNegativeButton(R.string.common_cancel, null)
            .show();
    }


    /**
     * Sends the user's SIP id and the access token as request type 1220, and resolves with the
     * parsed messages. A response that fails to parse yields a partial or empty list rather than a
     * rejection. The error callback does nothing, so after a transport error the promise stays
     * pending and done callbacks never run.
     */
    public static Promise<ArrayList<VMSMessageInfo>, String, String > getVmsListFromServer(Context context) {
        Deferred deferred = new DeferredObject<ArrayList<VMSMessageInfo>, String, String>();
        Promise promise = deferred.promise();

        // DBManager must already hold a user row, because its user_sip_id is read without a check.
        UserInfo myInfo = DBManager.getInstance(context).selectUserInfo();

        Map<String, String> input = new HashMap();
        input.put("user_e164", myInfo.user_sip_id);
        input.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        int type = 1220;
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(type, input);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                ArrayList<VMSMessageInfo> vmsList = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(response);
                    // Each element is parsed on its own. An element with a missing field, or with
                    // a non-numeric sq or msg_file_size, is dropped silently and the rest are
                    // kept; for example, 5 elements with one bad entry give 4 messages.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject jsonObject = array.getJSONObject(i);
                            VMSMessageInfo vmsMesage = new VMSMessageInfo();
                            vmsMesage.sq = jsonObject.getInt("sq");
                            vmsMesage.user_e164 = jsonObject.getString("user_e164");
                            vmsMesage.other_e164 = jsonObject.getString("other_e164");
                            vmsMesage.msg_stime = jsonObject.getString("msg_stime");
                            vmsMesage.msg_etime = jsonObject.getString("msg_etime");
                            vmsMesage.msg_file_nm = jsonObject.getString("msg_file_nm");
                            // The path is read from the msg_file_path2 key, and
                            // downloadVMSRecordFile builds its URL from it.
                            vmsMesage.msg_file_path = jsonObject.getString("msg_file_path2");
                            vmsMesage.msg_file_size = jsonObject.getInt("msg_file_size");
                            vmsMesage.save_box_yn = jsonObject.getString("save_box_yn");
                            vmsMesage.vm_enc_yn = jsonObject.getString("vm_enc_yn");
                            vmsMesage.del_yn = jsonObject.getString("del_yn");
                            vmsList.add(vmsMesage);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Entries whose save_box_yn is "N" count as unread; for example, flags N, Y, N
                // give 2. The count is stored in preferences and announced with a badge broadcast
                // tagged "display_VMS_Fax_Message". This also runs after a parse failure, in which
                // case it stores 0.
                int unreadVmsCount = 0;
                for(VMSMessageInfo message : vmsList) {
                    if("N".equals(message.save_box_yn)) {
                        unreadVmsCount++;
                    }
                }
                SharedPreferenceManager.setUnreadVMSCntPreference(context, unreadVmsCount);
                CommUtil.sendQuickMenuBadgeCntUpateBR(context, "display_VMS_Fax_Message");

                // The promise resolves after the preference write, so done callbacks already see
                // the updated unread count.
                deferred.resolve(vmsList);
            }

            @Override
            public void notifyErrorResult() {
            }
        });

        return promise;
    }

    /**
     * Reports a message as listened to by sq, using request type 1221, and resolves true on code
     * 200 and false on any other code or a parse error. On success it decrements the stored unread
     * count when the given entry was still "N", stopping at 0: stored 3 becomes 2, and stored 0
     * stays 0. save_box_yn is read when the response arrives and is not changed here, so the
     * caller must not flip it to "Y" before then, or the decrement is skipped.
     */
    public static Promise<Boolean, String, String > requestUpdateVMSListenValue(Context context, VMSMessageInfo messageInfo) {
        Deferred deferred = new DeferredObject<Boolean, String, String>();
        Promise promise = deferred.promise();

        UserInfo myInfo = DBManager.getInstance(context).selectUserInfo();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_e164", myInfo.user_sip_id);
            jsonObject.put("sq", messageInfo.sq);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int type = 1221;
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(type, jsonObject);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject resultObj = new JSONObject(response);
                    int code = resultObj.getInt("code");
                    if(code == 200) {
                        if("N".equals(messageInfo.save_box_yn)) {
                            int unreadVmsCount = SharedPreferenceManager.getUnreadVMSCntPreference(context);
                            unreadVmsCount = unreadVmsCount - 1;
                            if(unreadVmsCount < 0) unreadVmsCount = 0;
                            SharedPreferenceManager.setUnreadVMSCntPreference(context, unreadVmsCount);
                            CommUtil.sendQuickMenuBadgeCntUpateBR(context, "requestUpdateVMSListenValue");
                        }
                        deferred.resolve(true);
                    } else {
                        deferred.resolve(false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    deferred.resolve(false);
                }
            }
            @Override
            public void notifyErrorResult() {

            }
        });

        return promise;
    }

    /**
     * Resolves true only for code 200. Parse failures and other codes resolve false. A transport
     * error rejects the promise.
     */
    public static Promise<Boolean, String, String > requestDeleteVMSItem(Context context, VMSMessageInfo messageInfo) {
        Deferred deferred = new DeferredObject<Boolean, String, String>();
        Promise promise = deferred.promise();

        UserInfo myInfo = DBManager.getInstance(context).selectUserInfo();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_e164", myInfo.user_sip_id);
            jsonObject.put("sq", messageInfo.sq);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request type 1222 carries the user's SIP id and the message's sq; unlike
        // requestUpdateVMSListenValue, it does not adjust the stored unread count.
        int type = 1222;
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(type, jsonObject);
        volleyHttpRequest.request(new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String response) {
                try {
                    JSONObject resultObj = new JSONObject(response);
                    int code = resultObj.getInt("code");
                    if(code == 200) {
                        deferred.resolve(true);
                    } else {
                        deferred.resolve(false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    deferred.resolve(false);
                }
            }
            @Override
            public void notifyErrorResult() {
                deferred.reject("network error");
            }
        });

        return promise;
    }

    /**
     * Sends all four forwarding flags and the stored forward number, with the user's id and
     * password, through AsyncSettingsServerHttp. It does nothing for temporary users or when VMS
     * is not supported. The progress dialog opens before the request, and the callback closes it
     * only while the fragment is still added.
     */
    private void requestCallForward() {
        if(CommUtil.isTemporyUser(getContext())){
            LogHelper.d(TAG, "requestCallForward current user is temp user.. so can not check CallForward");
            return;
        }
        if(!FunctionMenu.isSupportVMS(getContext())) {
            LogHelper.d(TAG, "no support VMS");
            return;
        }

        LogHelper.d(TAG, "requestCallForward FORWARD_ALL = "+FORWARD_ALL
                +", FORWARD_BUSY = "+FORWARD_BUSY
                +", FORWARD_TIMEOUT = "+FORWARD_TIMEOUT
                +", FORWARD_UNREGISTER = "+FORWARD_UNREGISTER);

        final String user_id = mMyInfo.user_id;
        final String user_pswd = mMyInfo.user_pswd;

        showProgress();
        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", user_id);
            postData.put("password", user_pswd);

            postData.put("forward_number", CURRENT_CFW_NO);
            JSONObject job_type = new JSONObject();
            // Each flag is sent as a string; for example, FORWARD_ALL 2 becomes "2".
            job_type.put("FORWARD_ALL", FORWARD_ALL+"");
            job_type.put("FORWARD_TIMEOUT", FORWARD_TIMEOUT+"");
            job_type.put("FORWARD_BUSY", FORWARD_BUSY+"");
            job_type.put("FORWARD_UNREGISTER", FORWARD_UNREGISTER+"");

            postData.put("job_type", job_type);

            AsyncSettingsServerHttp httpManager = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_SET_CALL_FORWARD2, postData);
            httpManager.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
                @Override
                public void notifyCallForward(Bundle resultData) {
                    if(!isAdded()) return;
                    hideProgress();
                    // FORWARD_ALL is passed as a string so checkCallForwardAction can tell an on
                    // request ("2") from an off request.
                    checkCallForwardAction(resultData, FORWARD_ALL+"");
                }
            });
            httpManager.execute();
        } catch (Exception ex) {
            LogHelper.e(TAG, "Error requestCallForward "+ex.getMessage());
            hideProgress();
            Toast.makeText(getContext(), R.string.common_register_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads result_code, result_message and current_cfw_no, each defaulting to an empty string
     * when absent, and treats result_code "0" as success. current_cfw_no is only logged here and
     * not stored in CURRENT_CFW_NO.
     */
    private void checkCallForwardAction(Bundle resultData, String setting_number) {
        String result_code = "";
        if(resultData.containsKey("result_code")) {
            result_code = resultData.getString("result_code");
        }

        String result_message = "";
        if(resultData.containsKey("result_message")) {
            result_message = resultData.getString("result_message");
        }
        String current_cfw_no = "";
        if(resultData.containsKey("current_cfw_no")) {
            current_cfw_no = resultData.getString("current_cfw_no");
        }

        LogHelper.d(TAG, "result_code = "+result_code);
        LogHelper.d(TAG, "result_message = "+result_message);
        LogHelper.d(TAG, "current_cfw_no = "+current_cfw_no);

        if("0".equalsIgnoreCase(result_code)) {
            int msg = R.string.settings_call_forward_registered;
            // On success, any requested value other than "2" means forwarding was turned off, so
            // the on item is shown; "2" shows the off item. For example, a request of "0" answered
            // with code "0" gives the unregistered toast and the on item.
            if("2".equals(setting_number) == false) {
                msg = R.string.settings_call_forward_unregistered;
                toggleCallFordOptionMenu(true);
            } else {
                toggleCallFordOptionMenu(false);
            }
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            // Any code other than "0", including a missing one, gives a long failure toast and
            // leaves both menu items unchanged.
            Toast.makeText(getContext(), "'무조건 VMS' 설정 실패\n[설정 -> 통화설정 -> VMS 사용 요청]\n설정 후 실행 바랍니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows exactly one of the two forwarding items: true shows the on item and hides the off
     * item, and false does the reverse. It does nothing when VMS is unsupported or the menu has
     * not been created.
     */
    private void toggleCallFordOptionMenu(boolean show_vms_on_option) {
        if(!FunctionMenu.isSupportVMS(getContext())) {
            LogHelper.d(TAG, "no support VMS");
            return;
        }

        // runOnUiThread runs the change at once when already on the UI thread and posts it
        // otherwise, so the result callbacks can call this from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mMenu == null) return;

                MenuItem vmsOnItem = mMenu.findItem(R.id.menu_set_vms_on);
                MenuItem vmsOffItem = mMenu.findItem(R.id.menu_set_vms_off);

                if(vmsOnItem != null) vmsOnItem.setVisible(show_vms_on_option);
                if(vmsOffItem != null) vmsOffItem.setVisible(show_vms_on_option == false);
            }
        });
    }

    /**
     * Queries the current forwarding state with job_type "S" and an empty forward number. It is
     * skipped when the VMS list feature is off or the user is temporary, which leaves both
     * forwarding items hidden. A reply that arrives after the fragment is detached is dropped.
     */
    private void requestCheckCallForward() {
        if(!MainMenu2.isSupportVMSList(getContext())) {
            LogHelper.d(TAG, "no support VMS list");
            return;
        }

        LogHelper.d(TAG, "requestCheckCallForward");

        if(CommUtil.isTemporyUser(getContext())){
            LogHelper.d(TAG, "requestCheckCallForward current user is temp user.. so can not check CallForward");
            return;
        }

        final String user_id = mMyInfo.user_id;
        final String user_pswd = mMyInfo.user_pswd;

        SimpleArrayMap<String, String> input = new SimpleArrayMap<>();
        input.put("user_id", user_id);
        input.put("password", user_pswd);
        input.put("job_type", "S");
        input.put("forward_number", "");

        AsyncSettingsServerHttp httpManager = new AsyncSettingsServerHttp(AsyncSettingsServerHttp.REQUEST_CALL_FORWARD, input);
        httpManager.setRequestCallForwardCallback(new AsyncSettingsServerHttp.CallForwardInterface() {
            @Override
            public void notifyCallForward(Bundle resultData) {
                if(isAdded() == false) {
                    LogHelper.e(TAG, "requestCheckCallForward isAdded false");
                    return;
                }
                parsingcheckCallForwardAction(resultData);
            }
        });
        httpManager.execute();
    }

    /**
     * Copies the four flags and current_cfw_no into fields for later requestCallForward calls,
     * falling back to 0 and an empty string for missing keys. A FORWARD_ALL of 2 shows the off
     * item; any other value shows the on item.
     */
    private void parsingcheckCallForwardAction(Bundle resultData) {
        String result_code = "";
        if(resultData.containsKey("result_code")) {
            result_code = resultData.getString("result_code");
        }

        String result_message = "";
        if(resultData.containsKey("result_message")) {
            result_message = resultData.getString("result_message");
        }

        FORWARD_ALL = resultData.getInt("FORWARD_ALL", 0);
        FORWARD_BUSY = resultData.getInt("FORWARD_BUSY", 0);
        FORWARD_TIMEOUT = resultData.getInt("FORWARD_TIMEOUT", 0);
        FORWARD_UNREGISTER = resultData.getInt("FORWARD_UNREGISTER", 0);
        CURRENT_CFW_NO = resultData.getString("current_cfw_no", "");

        LogHelper.d(TAG, "FORWARD_ALL = "+FORWARD_ALL
                +", FORWARD_BUSY = "+FORWARD_BUSY
                +", FORWARD_TIMEOUT = "+FORWARD_TIMEOUT
                +", FORWARD_UNREGISTER = "+FORWARD_UNREGISTER);

        if(FORWARD_ALL == 2) {
            toggleCallFordOptionMenu(false);
        } else {
            toggleCallFordOptionMenu(true);
        }
    }


    /**
     * Builds a new dialog on each call and makes it non-cancelable, so only hideProgress can close
     * it while a request runs.
     */
    private void showProgress(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.common_registering));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Changes only a dialog that is showing, so progress updates after the dialog has closed do
     * nothing.
     */
    private void setProgressMsg(String msg){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.setMessage(msg);
        }
    }

    /**
     * Clears the reference after dismissing, so later calls to setProgressMsg and hideProgress do
     * nothing until showProgress runs again.
     */
    private void hideProgress(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
