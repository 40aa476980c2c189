/*
 * Shows a PDF passed in the launching intent one page per swipe and uploads the visible page as a
 * PNG image, returning the uploaded file name to the caller. onCreate opens the file through
 * PdfRenderer, and its page count drives both the pager adapter and the "current/total" label.
 * getPageInfo hands out pages while keeping at most one open. The upload button sends the current
 * fragment's bitmap through the shared HTTP helper, and onDestroy closes the page, the renderer
 * and the descriptor in that order.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

public class PDFViewerActivity extends FragmentActivity {

    private static final String TAG = "PDFViewerActivity";

    /**
     * Page count read from the renderer; it stays 0 when the renderer is never opened, which
     * leaves the pager empty and the label at "1/0".
     */
    private int NUM_PAGES = 0;
    private ViewPager mPager;
    private PDFSlidePagerAdapter mPagerAdapter;
    private File file;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    private TextView pageCount;
    /**
     * Position last reported by onPageSelected; upload uses it to find which fragment is on
     * screen.
     */
    private int mCurrentPageIndex = 0;
    /**
     * The one page currently open from the renderer, kept so it can be closed before another page
     * is opened and again in onDestroy.
     */
    private PdfRenderer.Page currentPage = null;
    private RelativeLayout uploadBtn;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen recording of this window when the check
        // passes.
        if (FunctionMenu.isSupportESP(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_pdfviewer);

        // The caller must supply a File under the "file" extra; without it the activity closes at
        // once and no views or renderer are set up.
        file = (File) getIntent().getSerializableExtra("file");
        if (file == null) {
            LogHelper.d(TAG, "pdf file is null");
            finish();
            return;
        }

        pageCount = (TextView) findViewById(R.id.pageCount);

        uploadBtn = (RelativeLayout) findViewById(R.id.uploadBtn);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception thrown while preparing the upload lands in the catch, which
                    // dismisses the progress dialog if it was already shown.
                    uploadPDFImageToServer();
                } catch (Exception e) {
                    LogHelper.d(TAG, "error uploadPDFImageToServer " + e.getMessage());
                    hideProgress();
                }
            }
        });

        try {
            // PdfRenderer exists only from API 21, so below that the renderer stays null and
            // NUM_PAGES stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initPDFInfo();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter reads NUM_PAGES in getCount, so it is created only after initPDFInfo has set
        // the page count.
        mPagerAdapter = new PDFSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The index is saved so a later upload can look up the fragment tag stored for
                // this position.
                mCurrentPageIndex = position;
                updatePageIndex(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initPDFInfo() throws IOException {
        // The descriptor is kept in a field because the renderer reads through it for its whole
        // life; onDestroy closes it after the renderer.
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Initialize a new PdfRenderer
        pdfRenderer = new PdfRenderer(fileDescriptor);
        NUM_PAGES = pdfRenderer.getPageCount();
        updatePageIndex(0);
        LogHelper.d(TAG, "pdf NUM_PAGES = " + NUM_PAGES);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PdfRenderer.Page getPageInfo(int index) {
        if (pdfRenderer != null) {
            if (currentPage != null) {
                currentPage.close();
            }
            currentPage = pdfRenderer.openPage(index);
        }
        return currentPage;
    }

    private void updatePageIndex(int index) {
        // Converts the zero-based index to a one-based label, e.g. index 2 of a 5-page file shows
        // "3/5".
        String text = String.format("%d/%d", index + 1, NUM_PAGES);
        pageCount.setText(text);
    }

    private void uploadPDFImageToServer() throws Exception {
        if (mPagerAdapter != null) {
            // Returns null when the pager has not yet built a fragment for this position; that
            // case is reported with a toast instead of an upload.
            PDFPageFragment fragment = (PDFPageFragment) mPagerAdapter.getCurrentFragment(mCurrentPageIndex);

            if (fragment != null) {
                showProgress();

                LogHelper.d(TAG, "uploadPDFImageToServer fragment is ok");
                Bitmap bitmap = fragment.getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                ByteArrayInputStream bib = new ByteArrayInputStream(baos.toByteArray());
                // The millisecond timestamp makes the name differ between uploads, e.g.
                // "pdf_1700000000000.png"; this same name is returned to the caller on success.
                String uploadName = "pdf_" + System.currentTimeMillis() + ".png";

                RequestParams requestParams = new RequestParams();
                requestParams.put("uploadFile", bib, uploadName);
                requestParams.put("oauth_token", "YOUR_OAUTH_TOKEN");
                requestParams.put("uploadFolder", "board/");
                // The request runs asynchronously, so the progress dialog stays up until one of
                // the two callbacks below dismisses it.
                HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, requestParams,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int rCode, Header[] header, byte[] body) {
                                LogHelper.d(TAG, "sendImageByHttp onSuccess");
                                hideProgress();

                                // Hands the uploaded file name back under "pdf_name" with
                                // RESULT_OK, then closes the viewer.
                                Intent it = new Intent();
                                it.putExtra("pdf_name", uploadName);
                                setResult(RESULT_OK, it);
                                finish();
                            }

                            @Override
                            public void onFailure(int rCode, Header[] header, byte[] body,
                                                  Throwable error) {
                                LogHelper.d(TAG, "sendImageByHttp onFailure");
                                hideProgress();
                                // On failure the viewer stays open so the user can try again.
                                Toast.makeText(PDFViewerActivity.this, R.string.chat_file_upload_fail
                                        , Toast.LENGTH_SHORT).show();
                            }
                        });

            } else {
                LogHelper.d(TAG, "error uploadPDFImageToServer fragment is null");
                Toast.makeText(PDFViewerActivity.this, R.string.drawing_page_error
                        , Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page is closed before the renderer, because a PdfRenderer cannot be closed while one
        // of its pages is open.
        if (currentPage != null) {
            currentPage.close();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one page fragment per PDF page and remembers the tag FragmentPagerAdapter gives each
     * fragment, so the activity can fetch the live fragment for a position later.
     */
    public class PDFSlidePagerAdapter extends FragmentPagerAdapter {
        private FragmentManager mFragmentManager;
        /**
         * Maps a pager position to the FragmentManager tag of the fragment shown there.
         */
        private Map<Integer, String> mFragmentTags;


        public PDFSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
            mFragmentTags = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives its zero-based page number under the "index" argument.
            Bundle bundle = new Bundle();
            bundle.putInt("index", position);
            return PDFPageFragment.instantiate(PDFViewerActivity.this,
                    PDFPageFragment.class.getName(), bundle);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The parent either reuses an existing fragment or creates one through getItem; in
            // both cases the tag is recorded here, because only the added fragment carries the tag
            // the manager assigned.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                String tag = ((Fragment) obj).getTag();
                mFragmentTags.put(position, tag);
            }
            return obj;
        }

        //Get the current fragment
        public Fragment getCurrentFragment(int position) {
            // A null tag means that position was never instantiated, so no fragment is looked up.
            String tag = mFragmentTags.get(position);
            if (tag == null) return null;
            return mFragmentManager.findFragmentByTag(tag);
        }
    }

    private void showProgress() {
        // A new non-cancelable dialog is built on each upload and the field keeps the latest one,
        // which hideProgress dismisses.
        progressDialog = new ProgressDialog(PDFViewerActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sign_up_file_uploading));
        progressDialog.show();
    }

    private void hideProgress() {
        // Safe to call when no dialog was ever created or it is already dismissed; both callbacks
        // and the click handler's catch rely on that.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
