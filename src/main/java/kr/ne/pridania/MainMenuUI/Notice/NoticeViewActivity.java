/*
 * Shows one notice chosen by the index passed in the launching intent. onCreate reads that index
 * into noticeIdx and then starts two independent server requests, one for the notice body and one
 * for its attachment list. Both requests are built from the same params map. Their callbacks fill
 * separate views, so neither depends on the order in which the replies arrive. Each attachment row
 * starts its own download when tapped and reports the outcome in a toast.
 */
package kr.ne.pridania.MainMenuUI.Notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.collection.SimpleArrayMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncNoticeSeverRequest;
import kr.ne.pridania.Util.FileDownloadHelper;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * One notice: subject, period and contents (304 get_notice_view, which also marks it read for
 * the user) and its attached files (305), each saved to Downloads when tapped.
 */
public class NoticeViewActivity extends BaseAppCompatActivity {
    private static final String TAG = NoticeViewActivity.class.getSimpleName();
    private static final String EXTRA_NOTICE_IDX = "notice_idx";

    /**
     * Set once in onCreate from the intent extra before either request is sent; params reads it,
     * so the requests must follow that assignment.
     */
    private String noticeIdx;

    /**
     * Static entry point so callers need not know the extra key; the index string is put into the
     * intent as given.
     */
    public static void startNoticeViewActivity(Context context, String noticeIdx) {
        Intent intent = new Intent(context, NoticeViewActivity.class);
        intent.putExtra(EXTRA_NOTICE_IDX, noticeIdx);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_view);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.action_mainmenu_notice);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Must come before requestNotice and requestAttachedFiles, since both build their
        // parameters from noticeIdx.
        noticeIdx = getIntent().getStringExtra(EXTRA_NOTICE_IDX);
        requestNotice();
        requestAttachedFiles();
    }

    /**
     * Up navigation simply closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Builds a fresh map for each request from the stored user id, the notice index and the token
     * value returned at that moment.
     */
    private SimpleArrayMap<String, String> params() {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("userid", DBManager.getInstance(this).selectUserInfo().user_id);
        map.put("idx", noticeIdx);
        map.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        return map;
    }

    private void requestNotice() {
        AsyncNoticeSeverRequest task = new AsyncNoticeSeverRequest(AsyncNoticeSeverRequest.REQUEST_GET_NOTICE_VIEW, params());
        // The reply is parsed as a JSON array whose first element is the notice. An empty array or
        // malformed text throws and lands in the catch, which logs and shows a communication error
        // instead of filling the views.
        task.setNoticeViewUIInterfaceCallback(noticeInfo -> {
            try {
                JSONArray array = new JSONArray(noticeInfo);
                // optString yields an empty string for a missing key, so a notice without dates
                // shows just " ~ ". Contents are rendered as HTML in legacy mode.
                JSONObject notice = array.getJSONObject(0);
                ((TextView) findViewById(R.id.noticeSubject)).setText(notice.optString("subject"));
                ((TextView) findViewById(R.id.noticeDate)).setText(notice.optString("start_time") + " ~ " + notice.optString("end_time"));
                ((TextView) findViewById(R.id.noticeContents)).setText(Html.fromHtml(notice.optString("contents"), Html.FROM_HTML_MODE_LEGACY));
            } catch (Exception e) {
                LogHelper.e(TAG, "notice view " + e.getMessage());
                Toast.makeText(this, R.string.error_communication, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }

    private void requestAttachedFiles() {
        AsyncNoticeSeverRequest task = new AsyncNoticeSeverRequest(AsyncNoticeSeverRequest.REQUEST_GET_ATTACHED_FILE_LIST, params());
        // The list reply goes straight to showAttachedFiles.
        task.setNoticeViewAttachFileListInterfaceCallback(this::showAttachedFiles);
        task.execute();
    }

    private void showAttachedFiles(ArrayList<NoticeAttachFile> files) {
        LinearLayout fileList = findViewById(R.id.noticeFileList);
        // Clearing first keeps rows from an earlier call from doubling up; a null list then leaves
        // the area empty.
        fileList.removeAllViews();
        if (files == null) return;
        for (final NoticeAttachFile file : files) {
            TextView item = new TextView(this);
            // The label prefers message_origin and falls back to file_name, but the download
            // always uses file_name.
            item.setText(file.message_origin != null ? file.message_origin : file.file_name);
            item.setPadding(0, 16, 0, 16);
            // Each click builds a new helper, so tapping a row twice starts two downloads; the
            // callback only toasts success or failure.
            item.setOnClickListener(v -> {
                FileDownloadHelper helper = new FileDownloadHelper(this, ServerAddress.NOTICE_FILE_DOWNLOAD_URL, file.file_name);
                helper.setDownloadCompleatedCallback(success -> Toast.makeText(this,
                        success ? R.string.settings_download_success : R.string.settings_download_fail, Toast.LENGTH_SHORT).show());
                helper.requestDownload();
            });
            fileList.addView(item);
        }
    }
}
