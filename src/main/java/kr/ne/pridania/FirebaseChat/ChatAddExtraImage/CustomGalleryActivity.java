/*
 * Lets the user pick up to a set number of device images from a grid and returns them to the
 * caller as a result. onCreate reads the selection cap and an image-type filter from the intent,
 * builds the custom action bar, then starts a background MediaStore query whose results reach
 * GalleryAdapter on the main thread. Grid taps toggle selection through the adapter and refresh
 * the title counter. Pressing confirm packs the adapter's selected items into parallel result
 * extras and finishes with RESULT_OK.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraImage;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class CustomGalleryActivity extends BaseAppCompatActivity {

    private static final String TAG = CustomGalleryActivity.class.getSimpleName();
    private ActionBar mActionBar;

    private TextView back_Add_photo;
    private TextView confirm_Add_photo;

    /**
     * Selection cap; replaced in onCreate by the intent extra or DEFAULT_MAX_SELECT_CNT before any
     * tap can read it.
     */
    private int mMaxSelectCnt = 0;

    public static final String SELECT_CNT = "selectPhotoCnt";
    /**
     * Intent extra key for the TYPE_IMAGE filter, despite its value; the extra must hold a
     * TYPE_IMAGE, since it is cast straight to that enum.
     */
    public static final String TYPE = "all";

    public enum TYPE_IMAGE {
         ALL, JPG, PNG
    }

    public static final int DEFAULT_MAX_SELECT_CNT = 20;
    private TYPE_IMAGE imageType = TYPE_IMAGE.ALL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");
        setContentView(R.layout.gallery);

        if (getIntent().hasExtra(SELECT_CNT)) {
            // The default here is never used, because the key is known to be present; a
            // caller-supplied 0 would block every selection.
            mMaxSelectCnt = getIntent().getIntExtra(SELECT_CNT, DEFAULT_MAX_SELECT_CNT);
        }
        else {
            mMaxSelectCnt = DEFAULT_MAX_SELECT_CNT;
        }

        if (getIntent().hasExtra(TYPE)) {
            imageType = (TYPE_IMAGE) getIntent().getSerializableExtra(TYPE);
        }
        else {
            imageType = TYPE_IMAGE.ALL;
        }

        // Must run before setTitle below, which writes into the action bar TextViews this creates.
        initActionbar();

        init();
        setTitle(0);
    }

    private void initActionbar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.layout_photo_multi_select_action_bar, null);
        mActionBar.setCustomView(mCustomView);

        back_Add_photo = (TextView) mActionBar.getCustomView().findViewById(R.id.back_Add_photo);
        back_Add_photo.setOnClickListener(onActionBarClickListener);

        confirm_Add_photo = (TextView) mActionBar.getCustomView().findViewById(R.id.confirm_Add_photo);
        confirm_Add_photo.setOnClickListener(onActionBarClickListener);

        // Hidden until at least one photo is selected; setTitle toggles it afterwards.
        confirm_Add_photo.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(int cnt) {
        String mTitle = getString(R.string.common_selected) + " " + cnt + "/" + mMaxSelectCnt;


        int startIndexText = mTitle.lastIndexOf(" ");
        Spannable textSpan = new SpannableString(mTitle);
        textSpan.setSpan(new ForegroundColorSpan(Color.YELLOW), startIndexText, mTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        back_Add_photo.setText(textSpan);

        if (cnt > 0) {
            confirm_Add_photo.setVisibility(View.VISIBLE);
        }
        else {
            confirm_Add_photo.setVisibility(View.GONE);
        }
    }

    View.OnClickListener onActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back_Add_photo) {  //돌아가기
                finish();
            } else if (id == R.id.confirm_Add_photo) { //선택완료
                // Selected items come back in adapter order, which is newest-first after the
                // reversal in getGalleryPhotos.
                ArrayList<CustomGallery> selectGalleryList = adapter.getSelected();

                // Path, id and Uri arrays are filled in the same loop so index i in each refers to
                // the same picked image.
                String selectedAllPath[] = new String[selectGalleryList.size()];
                List<Uri> selectedAllUri = new ArrayList<>();
                long selectedAllId[] = new long[selectGalleryList.size()];

                for (int i = 0; i < selectedAllPath.length; i++) {
                    selectedAllPath[i] = selectGalleryList.get(i).sdcardPath;
                    selectedAllId[i] = selectGalleryList.get(i).id;
                    selectedAllUri.add(selectGalleryList.get(i).uri);
                }

                Intent inSDcard = new Intent();
                inSDcard.putExtra("all_path", selectedAllPath);
                inSDcard.putExtra("all_id", selectedAllId);
                inSDcard.putExtra("all_uri", (ArrayList<Uri>)selectedAllUri);
                // The full CustomGallery objects are also returned, alongside the split-out
                // fields.
                inSDcard.putParcelableArrayListExtra("all_list", selectGalleryList);
                setResult(Activity.RESULT_OK, inSDcard);
                finish();
            }

        }
    };
    //받아오는데이터
    GridView gridGallery;
    Handler handler;
    GalleryAdapter adapter;
    ImageView imgNoMedia;

    private void init() {
        // Created on the main thread in onCreate, so posts from the worker thread run on the UI
        // thread where the adapter and views may be touched.
        handler = new Handler();
        gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setFastScrollEnabled(true);

        //이미지 가져오기

        adapter = new GalleryAdapter(getApplicationContext());
        gridGallery.setOnItemClickListener(mItemMulClickListener);
        // Must be set before the adapter creates any item views, because GalleryAdapter applies
        // the multi-pick visibility only when a view is first inflated.
        adapter.setMultiplePick(true);
        gridGallery.setAdapter(adapter);
        imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);

        // The worker thread runs the MediaStore query and posts only the adapter update back to
        // the main handler; the thread ends after the post.
        new Thread() {
            @Override
            public void run() {
                final ArrayList<CustomGallery> photos = getGalleryPhotos();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        adapter.addAll(photos);
                        checkImageStatus();
                    }
                });
            }
        }.start();

    } //init End...

    /**
     * Shows the no-media image when the query produced nothing, including when it failed and
     * returned an empty list.
     */
    private void checkImageStatus() {
        if (adapter.isEmpty()) {
            imgNoMedia.setVisibility(View.VISIBLE);
        } else {
            imgNoMedia.setVisibility(View.GONE);
        }
    }
    //실선택

    AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The cap applies only to adding: a tap on an already selected item always goes
            // through and deselects it, e.g. with max 20 and 20 selected, tapping a selected photo
            // drops the title to 19/20.
            if (adapter.getItem(position).isSeleted == false && adapter.getSelected().size() >= mMaxSelectCnt) {
                String msg = String.format(getString(R.string.chat_send_max_cnt), mMaxSelectCnt);
                Toast.makeText(CustomGalleryActivity.this, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            adapter.changeSelection(view, position);
            // The count is recomputed from the adapter rather than incremented, since
            // changeSelection may leave the flag unchanged for an item whose thumbnail failed to
            // load.
            ArrayList<CustomGallery> items = adapter.getSelected();
            setTitle(items.size());

        }
    };


    //arrayList에 데이터 저장
    private ArrayList<CustomGallery> getGalleryPhotos() {
        LogHelper.e(TAG, "getGalleryPhotos");

        ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();

        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME};
        // Rows come sorted by ascending _ID; the list is reversed at the end so the highest ids
        // appear first.
        Cursor cursor = getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
             projection, null, null, MediaStore.Images.Media._ID);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int image_id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int display_name_id = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    CustomGallery item = new CustomGallery();

                    long id = cursor.getLong(image_id);
                    String sdCardPath = cursor.getString(column_index_data);
                    String display_name = cursor.getString(display_name_id);
                    item.sdcardPath = sdCardPath;
                    item.id = id;
                    // Two Uris are kept per image: a file Uri built from the DATA path and a
                    // content Uri built from the row id.
                    item.uri = Uri.fromFile(new File(item.sdcardPath));
                    item.contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    // The filter uses the extension of DISPLAY_NAME, not of the DATA path; JPG
                    // accepts "jpg" or "jpeg" and PNG accepts "png", both case-insensitively.
                    String fileExtension = ChatUtils.getFileExtensionFromUrl(display_name);

                    if (imageType == TYPE_IMAGE.ALL) {
                        galleryList.add(item);
                    }
                    else if (imageType == TYPE_IMAGE.JPG) {
                        if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
                            galleryList.add(item);
                        }
                    }
                    else if (imageType == TYPE_IMAGE.PNG) {
                        if (fileExtension.equalsIgnoreCase("png")) {
                            galleryList.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure mid-scan keeps the rows already added; they are still reversed and
            // returned.
            LogHelper.e(TAG, "Error getGalleryPhotos " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Collections.reverse(galleryList);    //최신 사진순으로 보여주기 위해서 역순!!!
        }
        return galleryList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
