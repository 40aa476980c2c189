/*
 * Shows a full-screen, swipeable pager over the chat attachments passed in the Intent as a
 * parcelable list, opening at the item whose message matches the DETAIL_MESSAGE extra. onCreate
 * turns the parcelables into mImageURL, so list indices, URL indices and pager positions all refer
 * to the same item. Each page change goes through changeCurrentItemInfo, which fills the sender
 * and time header, updates mCurrentPage and mContentType, and tries to play a video that is
 * already saved on the device. Fragments report whether their content loaded through
 * notifyImageLoad, and downloadFile checks those reports before starting a download. A receiver
 * registered in onCreate and unregistered in onDestroy shows a toast when a matching
 * DownloadManager download finishes.
 */
package kr.ne.pridania.FirebaseChat.ChatDetailView;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.ContentDownload.AsyncFileDownloadProcess;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.MediaStoreFile;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class DetailViewActivity extends FragmentActivity implements View.OnClickListener, DetailViewFragment.NotifyImageLoadIngerface {
    private static final String TAG = DetailViewActivity.class.getSimpleName();
    /**
     * Intent extra keys. The DETAIL_MESSAGE value is compared case-insensitively with each
     * parcelable's message to choose the starting page.
     */
    public static final String DETAIL_MESSAGE = "detail_thumb_image";
    public static final String DETAIL_ROOM_KEY = "detail_room_key";
    /**
     * The value "sms" switches sender lookup to phone-number-to-name mapping. A missing or empty
     * value falls back to "chat" in onCreate.
     */
    public static final String DETAIL_FROM = "detail_from";
    public static final String DETAIL_PARCELABLE_DATA = "detail_parcelable_data";
    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Set from the current page's parcelable in changeCurrentItemInfo. checkVideoAction compares
     * it with "video", and downloadFile passes it on as the message type.
     */
    private String mContentType;
    private LinearLayout mTopBackMenu;
    private RelativeLayout mTopMenu;
    private LinearLayout mBottomMenu;
    private TextView mSender;
    private TextView mSendTime;
    private ImageView mDownload;
    /**
     * One message string per parcelable, in the same order as detailViewParcelablesList, so index
     * i names the same item in both lists and on the pager.
     */
    private ArrayList<String> mImageURL;
    private String mSenderID;
    private String mFrom;

    /**
     * Keyed by message string; the value is the latest load result a fragment reported.
     * downloadFile refuses when the key is absent or the value is false.
     */
    private HashMap<String, Boolean> loadingCheck = new HashMap<String, Boolean>();
    /**
     * Stays -1 until the first changeCurrentItemInfo call. checkVideoAction indexes with it, so
     * that method must not run before then.
     */
    private int mCurrentPage = -1;

    ArrayList<DetailViewParcelable> detailViewParcelablesList = null;

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Checking if the received broadcast is for our enqueued download by matching download id
            if (CommUtil.checkDownloadId(id)) {
                Toast.makeText(DetailViewActivity.this, R.string.chat_download_compleated, Toast.LENGTH_SHORT).show();
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any early finish() below, so the unregister in onDestroy always has a
        // matching registration.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        if (FunctionMenu.isSupportESP(this)) {
            // When isSupportESP is true the window is marked secure, and the same check later
            // hides the bottom menu that holds the download button.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        mFrom = getIntent().getStringExtra(DETAIL_FROM);
        if (mFrom == null || mFrom.isEmpty()) {
            mFrom = "chat";
        }

        String roomKey = getIntent().getStringExtra(DETAIL_ROOM_KEY);
        LogHelper.d(TAG, "roomKey " + roomKey);


        String msg = getIntent().getStringExtra(DETAIL_MESSAGE);
        LogHelper.d(TAG, "select_message DETAIL_MESSAGE " + msg);

        detailViewParcelablesList = getIntent().getParcelableArrayListExtra(
                DETAIL_PARCELABLE_DATA);

        if (detailViewParcelablesList != null && detailViewParcelablesList.size() > 0) {
            LogHelper.d(TAG, "DETAIL_PARCELABLE_DATA size " + detailViewParcelablesList.size());
            getContentPath();
            // getContentPath returns without building the list when the parcelable data is empty,
            // so the page cannot open without URLs.
            if(mImageURL == null) {
                LogHelper.e(TAG, "Error.. no image.. so finish");
                Toast.makeText(this, R.string.chat_can_not_see_image, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Linear, case-insensitive search where the first match wins. For example, msg equal
            // to the third entry of [a, b, c] gives pagerPosition 2; no match leaves -1 and the
            // activity closes further down.
            int pagerPosition = -1;
            for (int i=0 ; i<mImageURL.size() ; i++) {
                if (mImageURL.get(i).equalsIgnoreCase(msg)) {
                    pagerPosition = i;
                    LogHelper.d(TAG, "index = " + pagerPosition);
                    break;
                }
            }

            setContentView(R.layout.image_detail_pager);
            mSender = (TextView) findViewById(R.id.sender);
            mSendTime = (TextView) findViewById(R.id.sendTime);

            // The page count is fixed at construction and must equal the size of both parallel
            // lists.
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageURL.size());
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
            // Keeps two pages on each side of the current one alive, so nearby fragments keep
            // their loaded content and load reports.
            mPager.setOffscreenPageLimit(2);


            // Fires on swipes and on setCurrentItem when the item actually changes. Position 0
            // does not change the item, which is why onCreate also calls changeCurrentItemInfo
            // directly.
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                    changeCurrentItemInfo(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            mTopBackMenu = (LinearLayout) findViewById(R.id.topBackMenu);
            mTopBackMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mTopMenu = (RelativeLayout) findViewById(R.id.topMenu);
            mBottomMenu = (LinearLayout) findViewById(R.id.bottomMenu);
            if (FunctionMenu.isSupportESP(this)) {
                mBottomMenu.setVisibility(View.GONE);
            }

            mDownload = (ImageView) findViewById(R.id.download);

            mDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From Android Q the download needs no runtime permission. Below Q it waits
                    // for WRITE_EXTERNAL_STORAGE to be granted, and a denial is only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        downloadFile();
                    } else {
                        CommUtil.permissionCheck(DetailViewActivity.this, new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                downloadFile();
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                            }
                        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            });

            if (pagerPosition != -1) {
                mPager.setCurrentItem(pagerPosition);
            }

            // Layout and listeners are already set up at this point, but an unmatched message
            // still closes the activity with a toast.
            if (pagerPosition == -1) {
                Toast.makeText(this, R.string.chat_no_image_file, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                changeCurrentItemInfo(pagerPosition);

                // Autoplay only on opening; later page changes call checkVideoAction with false.
                checkVideoAction(true);
            }
        } else {
            LogHelper.e(TAG, "Error DetailViewActivity have no DETAIL_PARCELABLE_DATA");
            finish();
        }

    }

    /**
     * Copies each parcelable's message into mImageURL in order. For empty or null data it logs and
     * leaves mImageURL as it was.
     */
    public void getContentPath() {
        if(detailViewParcelablesList == null || detailViewParcelablesList.size() == 0) {
            LogHelper.e(TAG, "Error Parcelable data");
            return;
        }

        mImageURL = new ArrayList<String>(detailViewParcelablesList.size());
        for(DetailViewParcelable viewAble : detailViewParcelablesList) {
            mImageURL.add(viewAble.message);
        }
    }

    /**
     * Returns the contentSize of the first parcelable whose message matches url, ignoring case.
     * Returns 0 when nothing matches or the list is null.
     */
    public long getContentSize(String url) {
        if(detailViewParcelablesList == null) {
            LogHelper.e(TAG, "detailViewParcelablesList  is null");
            return 0;
        }

        long rslt = 0;
        for(DetailViewParcelable viewAble : detailViewParcelablesList) {
            if (viewAble.message.equalsIgnoreCase(url)) {
                rslt = viewAble.contentSize;
                LogHelper.d(TAG, "contentSize = " + rslt);
                break;
            }
        }

        return rslt;
    }


    /**
     * Returns false for non-video items. From Q it finds the file by original name through
     * MediaStore, copies it into the external cache, wraps it in a FileProvider Uri and plays it.
     * Below Q it checks the download folder first and then the path stored in the DB. The result
     * is whatever playDownloadVideo returns.
     */
    private boolean checkVideoAction(boolean isAutoPlay) {
        if (!mContentType.equalsIgnoreCase("video")) {
            LogHelper.d(TAG, "checkVideoAction no video type");
            return false;
        }
        String videoUrl = mImageURL.get(mCurrentPage);
        String origialFileName = detailViewParcelablesList.get(mCurrentPage).originFileName;

        boolean rslt = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStoreFile file = CommUtil.findFileInDownloadFolderOverQOS(getApplicationContext(), origialFileName);
            if (file != null) {
                Uri uri = file.getUri();
                // The MediaStore Uri is not played directly; the cached copy gets a FileProvider
                // Uri that is handed to the player.
                java.io.File copyUri = CommUtil.copyMyExternalCacheDir(this, uri);
                Uri contentUri = CommUtil.getUriFromFileProvider(this, copyUri);
                rslt = ChatUtils.playDownloadVideo(this, contentUri, isAutoPlay);
            }
        } else {
            String downloadFilePath = ChatUtils.checkExistedFileInDownloadFolder(origialFileName);
            if (downloadFilePath == null) {
                // fall back to the path recorded in the local DB
                downloadFilePath = DBManager.getInstance(this).getDownloadFilepath(videoUrl);
                // A path stored in the DB is dropped if that file no longer exists, so a stale
                // record counts as "no video".
                if (downloadFilePath != null) {
                    if (!ChatUtils.checkExistedFile(downloadFilePath)) {
                        downloadFilePath = null;
                    }
                }
            }

            if (downloadFilePath == null) {
                LogHelper.e(TAG, "checkVideoAction have no video = " + videoUrl);
                return false;
            }

            LogHelper.e(TAG, "checkVideoAction downloadFilePath " + downloadFilePath);
            rslt = ChatUtils.playDownloadVideo(this, downloadFilePath, isAutoPlay);
        }
        return rslt;
    }

    /**
     * Must run before checkVideoAction, because it sets the mCurrentPage and mContentType that
     * checkVideoAction reads. It ends with a non-autoplay video check.
     */
    private void changeCurrentItemInfo(int newPosition) {
        mCurrentPage = newPosition;
        String url = mImageURL.get(newPosition);
        LogHelper.d(TAG, "changeCurrentItemInfo " + newPosition + " , " + url);

        DetailViewParcelable viewAble = detailViewParcelablesList.get(mCurrentPage);
        if(viewAble == null) {
            return;
        }

        mSenderID = viewAble.sender;
        LogHelper.d(TAG, "mSenderID = " + mSenderID + " , roomKey = " + viewAble.roomKey);
        String sender_name;
        // For sms the sender is a phone number: the name comes from the contacts map, or the raw
        // number if none is found. Otherwise the user name is joined directly with the user grade.
        if (mFrom.equals("sms")) {
            sender_name = ManageAllContactInfo.getInstance(this).getNameFromNumberToNameHashMap(mSenderID);
            if (sender_name == null) {
                sender_name = mSenderID;
            }
        } else {
            sender_name = ManageAllContactInfo.getInstance(this).getUserNameByID(mSenderID)
                 + ManageAllContactInfo.getInstance(this).getUserGradeByID(mSenderID);

        }
        mSender.setText(sender_name);

        mSendTime.setText(CommUtil.convertUTCtoLocalTime(viewAble.createTime, 2));

        mContentType = viewAble.contentType;

        checkVideoAction(false);
    }

    /**
     * Shows or hides both menus together; INVISIBLE keeps their layout space, unlike the GONE used
     * in onCreate.
     */
    private void toggleMenu() {
        if (mTopMenu.getVisibility() != View.VISIBLE) {
            mTopMenu.setVisibility(View.VISIBLE);
            mBottomMenu.setVisibility(View.VISIBLE);
        } else {
            mTopMenu.setVisibility(View.INVISIBLE);
            mBottomMenu.setVisibility(View.INVISIBLE);
        }
    }

    private void downloadFile() {
        // Uses the pager's current item rather than mCurrentPage, so it acts on whatever page is
        // on screen.
        int currentPosition = mPager.getCurrentItem();
        String downloadFileName = mImageURL.get(currentPosition);
        LogHelper.d(TAG, "downloadFile downloadFileName = " + downloadFileName);

        if(!loadingCheck.containsKey(downloadFileName)) {
            Toast.makeText(DetailViewActivity.this, R.string.chat_can_not_download, Toast.LENGTH_SHORT).show();
            return;
        }

        // notifyImageLoad stores a primitive boolean, so this unboxing cannot meet null once
        // containsKey has passed.
        boolean isLoading = loadingCheck.get(downloadFileName);
        if(!isLoading) {
            Toast.makeText(DetailViewActivity.this, R.string.chat_can_not_download, Toast.LENGTH_SHORT).show();
            return;
        }

        DetailViewParcelable viewAble = detailViewParcelablesList.get(currentPosition);
        // Non-image files go through AsyncFileDownloadProcess on the thread pool with room and
        // client keys. Images go to the system DownloadManager, whose completion the receiver
        // above reports.
        if (!CommUtil.isImageMimeType(viewAble.originFileName)) {
            AsyncFileDownloadProcess downloadAsyncTask = new AsyncFileDownloadProcess(this);
            downloadAsyncTask.setRoomKey(viewAble.roomKey);
            downloadAsyncTask.setClientKey(viewAble.clientKey);
            downloadAsyncTask.setDownloadFileName(downloadFileName);
            downloadAsyncTask.setMsgType(mContentType);
            downloadAsyncTask.setOriginFileName(viewAble.originFileName);
            downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommUtil.requestFileDownloadByDownloadManager(getApplicationContext(), downloadFileName, viewAble.originFileName);
        }
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may destroy off-screen fragments and call this again, so
            // each call builds a fresh fragment from the parallel lists.
            return DetailViewFragment.newInstance(mImageURL.get(position), detailViewParcelablesList.get(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void notifyImageLoad(boolean availabeData, String imageURL) {
        LogHelper.e(TAG, "notifyImageLoad " + availabeData + " , " + imageURL);
        // A later report for the same URL overwrites the earlier one, so a page's latest load
        // result decides whether it can be downloaded.
        loadingCheck.put(imageURL, availabeData);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoPlay:
                // The play button carries, under the R.drawable.playvideo tag key, whether the
                // video is already on the device. A missing tag would fail on this cast.
                boolean existedFile = (boolean) v.getTag(R.drawable.playvideo);
                if (existedFile) {
                    // Refreshes the header and content type for the current page before playing,
                    // so checkVideoAction uses this page's data.
                    changeCurrentItemInfo(mCurrentPage);
                    boolean rslt = checkVideoAction(true);
                    if (!rslt) {
                        Toast.makeText(DetailViewActivity.this, R.string.chat_no_video_file, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    LogHelper.d(TAG, "need to download..");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Same Q-based permission split as the download button in onCreate.
                        downloadFile();
                    } else {
                        CommUtil.permissionCheck(DetailViewActivity.this, new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                downloadFile();
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                            }
                        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        // Pairs with the registration at the start of onCreate, which runs even when onCreate
        // finishes early.
        unregisterReceiver(onDownloadComplete);
    }
}
