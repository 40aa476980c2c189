/*
 * Displays one chat attachment in a zoomable view. An image is loaded straight from its message
 * url, while a video shows its thumbnail plus either a play or a download button. onCreate reads
 * the url and the parcelled detail from the arguments and, for videos, looks for an already
 * downloaded copy: through the media store on Android Q and later, or through a file path before
 * that. onViewCreated uses that result to pick the button and the duration or size text, and
 * reports Glide load results to the hosting activity through NotifyImageLoadIngerface. While
 * resumed, a local broadcast receiver follows download progress for this video's url and switches
 * the view between the progress bar and the play or download state.
 */
package kr.ne.pridania.FirebaseChat.ChatDetailView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.net.URL;

import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.MediaStoreFile;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Shows an image, or the thumbnail and download/play state of a video, in the detail view.
 */
public class DetailViewFragment extends Fragment {
    private static final String TAG = "DetailViewFragment";

    /** Argument key of the message url */
    private static final String DOWNLOAD_DATA_EXTRA = "download_data_extra";
    /**
     * Argument key of the parcelled DetailViewParcelable.
     */
    private static final String DOWNLOAD_DATA_EXTRA1= "download_data_extra1";

    /**
     * Message url from the arguments. It is the image source, the key for the stored download path
     * and content size, and it is compared with the "fileName" extra of progress broadcasts.
     */
    private String mDownloadMessageUrl;

    /**
     * Thumbnail url derived from the message url in onCreate. It is set only for videos and is
     * shown in place of the video itself.
     */
    private String mVideoThumbUrl;

    /* Detail info */
    private DetailViewParcelable mDetailView;

    /** Image view instance */
    private PhotoView mImageView;

    /** Play video image view instance */
    private ImageView videoPlay;

    /** Loading view instance */
    private RelativeLayout mPprogressBarWrap;
    /** ProgressBar view instance */
    private ProgressBar mProgressBar;
    /** Progress percent view instance */
    private TextView mProprogressPercent;
    /** Video text view instance */
    private TextView mVideoText;

    /** Checking loading image success */
    private boolean loadingSuccess = false;

    /** Content type of the shown message */
    private String mContentType = "image";

    /**
     * Path of a downloaded copy of the video, used only before Android Q; null when no existing
     * file was found.
     */
    private String downloadFilePath = null;
    /**
     * Media store entry of the downloaded video, used only on Android Q and later; null when none
     * was found.
     */
    private MediaStoreFile mediaStoreFile = null;


    /**
     * Create new instance
     * @param downloadData message url
     * @param detail message detail info
     * @return Detail view fragment
     */
    public static DetailViewFragment newInstance(final String downloadData, final DetailViewParcelable detail) {

        final DetailViewFragment f = new DetailViewFragment();

        // Values go into the arguments bundle rather than fields, so the framework restores them
        // when it recreates the fragment.
        final Bundle args = new Bundle();

        args.putString(DOWNLOAD_DATA_EXTRA, downloadData);
        args.putParcelable(DOWNLOAD_DATA_EXTRA1, detail);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Without arguments both values are null, and the fragment then behaves as an image with a
        // null url.
        mDownloadMessageUrl =
                (getArguments() != null ? getArguments().getString(DOWNLOAD_DATA_EXTRA) : null);
        mDetailView = (getArguments() != null ? getArguments().getParcelable(DOWNLOAD_DATA_EXTRA1) : null);

        // Only a video with both a url and a detail enters the lookup. Every other case keeps
        // mContentType at "image", whatever type the detail names.
        if (mDownloadMessageUrl != null && mDetailView != null && mDetailView.contentType != null &&
                mDetailView.contentType.equalsIgnoreCase("video")) {
            LogHelper.d(TAG, "onCreate type VIDEO mDownloadMessageUrl = " + mDownloadMessageUrl);

            mContentType = mDetailView.contentType;

            // On Q and later the media store is searched by the original file name, and
            // downloadFilePath stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaStoreFile = CommUtil.findFileInDownloadFolderOverQOS(getActivity().getApplicationContext(), mDetailView.originFileName);
            } else {
                // Before Q the lookup order is: first a file with the original name in the
                // downloads folder, then the path recorded for this url in the database, kept only
                // if that file still exists.
                String existFilePath = ChatUtils.checkExistedFileInDownloadFolder(mDetailView.originFileName);
                if (existFilePath != null) {
                    LogHelper.d(TAG, "onCreate downloadFilePath (1) = " + existFilePath);
                    downloadFilePath = existFilePath;
                } else {
                    downloadFilePath = DBManager.getInstance(getContext()).getDownloadFilepath(mDownloadMessageUrl);
                    if (downloadFilePath != null) {
                        if (ChatUtils.checkExistedFile(downloadFilePath)) {
                            LogHelper.d(TAG, "onCreate downloadFilePath (2) = " + downloadFilePath);
                        } else {
                            // A recorded path whose file is gone counts as not downloaded, so the
                            // download button is shown instead of play.
                            downloadFilePath = null;
                            LogHelper.d(TAG, "onCreate downloadFilePath (3) = " + downloadFilePath);
                        }
                    } else {
                        downloadFilePath = null;
                        LogHelper.d(TAG, "onCreate downloadFilePath (4) = " + downloadFilePath);
                    }
                }
            }
            mVideoThumbUrl = ChatUtils.convertThumbVideoFullPath(mDownloadMessageUrl);
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");

        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);

        // Main image view
        mImageView = (PhotoView) v.findViewById(R.id.imageView);
        // Play video image view
        videoPlay = (ImageView) v.findViewById(R.id.videoPlay);
        // Loading view
        mPprogressBarWrap = (RelativeLayout) v.findViewById(R.id.progressBarWrap);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mProprogressPercent = (TextView) v.findViewById(R.id.progressPercent);
        mVideoText = (TextView) v.findViewById(R.id.videoText);

        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        LogHelper.d(TAG, "onViewCreated");

        // Show image

        final String displayImage;
        // 동영상일 때 이미지 표시
        if (mContentType.equalsIgnoreCase("video")) {
            displayImage = mVideoThumbUrl;
        } else {
            displayImage = mDownloadMessageUrl;
        }
        LogHelper.e(TAG, "DetailViewFragment display server image = " + displayImage);
        // The override caps the decoded size at 1600x1600. Both listener methods return false, so
        // Glide still puts the error drawable or the loaded image into the view itself.
        Glide.with(getContext())
                .load(displayImage)
                .error(R.drawable.ic_error)
                .override(1600, 1600)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        LogHelper.e(TAG, "DetailViewFragment onLoadingFailed " + mDownloadMessageUrl);
                        loadingSuccess = false;
                        videoPlay.setVisibility(View.GONE);
                        if (getActivity() instanceof NotifyImageLoadIngerface) {
                            ((NotifyImageLoadIngerface)getActivity()).notifyImageLoad(loadingSuccess, mDownloadMessageUrl);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        LogHelper.e(TAG, "DetailViewFragment onLoadingComplete");
                        loadingSuccess = true;

                        if (mContentType.equalsIgnoreCase("image")) {
                            try {
                                final URL url = new URL(mDownloadMessageUrl);
                                final String path = url.getPath();
                                if (path.startsWith("/emoticon")) {
                                    loadingSuccess = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (getActivity() instanceof NotifyImageLoadIngerface) {
                            ((NotifyImageLoadIngerface)getActivity()).notifyImageLoad(loadingSuccess, mDownloadMessageUrl);
                        }

                        return false;
                    }
                })
                .into(mImageView);

        // Forward image clicks to the activity
        if (View.OnClickListener.class.isInstance(getActivity())) {
            mImageView.setOnClickListener((View.OnClickListener)getActivity());
        }

        if (mContentType.equalsIgnoreCase("video")) {

            // Change download button & video time when file is downloaded.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?(mediaStoreFile != null):(downloadFilePath != null)) {
                videoPlay.setBackgroundResource(R.drawable.playvideo);
                // The tag stored under key R.drawable.playvideo records whether the button
                // currently means play (true) or download (false).
                videoPlay.setTag(R.drawable.playvideo, true);

                // Set running time of video
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String time = ChatUtils.getVideoDurationTime(getContext(), mediaStoreFile);
                    LogHelper.e(TAG, "TIME = " + time);
                    if (time != null) {
                        mVideoText.setText(time);
                    }
                } else {
                    String time = ChatUtils.getVideoDurationTime(downloadFilePath);
                    LogHelper.e(TAG, "downloadFilePath = " + downloadFilePath + " , TIME = " + time);
                    if (time != null) {
                        mVideoText.setText(time);
                    }
                }
            } else {
                videoPlay.setBackgroundResource(R.drawable.ic_file_download_white_24);
                videoPlay.setTag(R.drawable.playvideo, false);

                // Set content file size
                final long contentSize = getContentSize(mDownloadMessageUrl);
                if (contentSize > 0) {
                    mVideoText.setText(CommUtil.readableFileSize(contentSize));
                }
            }

            videoPlay.setVisibility(View.VISIBLE);

            // Forward play button clicks to the activity
            if (View.OnClickListener.class.isInstance(getActivity())) {
                videoPlay.setOnClickListener((View.OnClickListener)getActivity());
            }
        }
    }

    /**
     * Returns the content size known to a DetailViewActivity host for this url, or 0 for any other
     * host.
     */
    private long getContentSize(final String downloadMessageUrl) {
        long contentSize = 0;
        if (DetailViewActivity.class.isInstance(getActivity())) {
            contentSize = ((DetailViewActivity)getActivity()).getContentSize(downloadMessageUrl);
        }
        return contentSize;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with onPause, so progress is received only while the fragment is
        // resumed. Broadcasts sent while it is paused never reach it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mUpdateProgressReceiver,
                new IntentFilter("chat.progress_update"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUpdateProgressReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Create BroadCastReceiver for update progress percent when file is downloading
     */
    private final BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to percent 0 and finish true, so an intent without "finish"
            // is handled as a finished download.
            final String urlOfFile = intent.getStringExtra("fileName");
            final int percent = intent.getIntExtra("percent", 0);
            final boolean finish = intent.getBooleanExtra("finish", true);
            final ChatUtils.DownloadStatusCode downloadStatusCode =
                    (ChatUtils.DownloadStatusCode) intent.getSerializableExtra(
                            "downloadStatusCode");

            // Only issue for Video
            if (!mContentType.equalsIgnoreCase("video") ||
                    !urlOfFile.equalsIgnoreCase(mDownloadMessageUrl)) {
                return;
            }

            // Finished: the progress overlay is hidden and the button comes back.
            if (finish) {
                mPprogressBarWrap.setVisibility(View.GONE);
                videoPlay.setVisibility(View.VISIBLE);
                // Only ERROR_404 and ERROR return to the download state with the size text. Any
                // other code, including a missing one, switches to the play state.
                if (downloadStatusCode == ChatUtils.DownloadStatusCode.ERROR_404 ||
                        downloadStatusCode == ChatUtils.DownloadStatusCode.ERROR) {
                    videoPlay.setBackgroundResource(R.drawable.ic_file_download_white_24);
                    videoPlay.setTag(R.drawable.playvideo, false);
                    // Set content file size
                    final long contentSize = getContentSize(mDownloadMessageUrl);
                    if (contentSize > 0) {
                        mVideoText.setText(CommUtil.readableFileSize(contentSize));
                    }
                } else {
                    // Change play button image in video.
                    videoPlay.setBackgroundResource(R.drawable.playvideo);
                    videoPlay.setTag(R.drawable.playvideo, true);
                }

                // Set running time of video
                String fileName = CommUtil.getFileNameFromURL(urlOfFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    MediaStoreFile mediaStoreFile = CommUtil.findFileInDownloadFolderOverQOS(context.getApplicationContext(), fileName);
                    if (mediaStoreFile != null) {
                        String time = ChatUtils.getVideoDurationTime(getContext(), mediaStoreFile);
                        if (time != null) {
                            mVideoText.setText(time);
                        }
                    }
                } else {
                    // Before Q the file is expected directly in the public downloads folder under
                    // that name.
                    File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File downloadFile = new File(downloadsFolder, fileName);
                    // Print running time of video
                    String time = ChatUtils.getVideoDurationTime(downloadFile.getAbsolutePath());
                    if (time != null) {
                        mVideoText.setText(time);
                    }
                }

            } else {
                // Still downloading: the button is hidden and the bar shows the percent, with the
                // duration or size text cleared.
                videoPlay.setVisibility(View.GONE);
                mPprogressBarWrap.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(percent);

                // Only the number is shown, without a percent sign; for example, 42 becomes "42".
                final String percentageStr = String.format("%d", percent);
                mProprogressPercent.setText(percentageStr);
                mVideoText.setText("");
            }

        }
    };

    /**
     * Implemented by the host activity to learn whether the shown image loaded. The flag is false
     * after a failed load and also for emoticon images.
     */
    public interface NotifyImageLoadIngerface {
        void notifyImageLoad(final boolean loadingSuccess, final String url);
    }
}
