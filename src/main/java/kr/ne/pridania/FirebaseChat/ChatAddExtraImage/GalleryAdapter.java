/*
 * Backs the gallery grid with a list of CustomGallery items and keeps each item's selection and
 * load-error flags inside those items. The activity fills it once through addAll, toggles items
 * with changeSelection and reads the current picks with getSelected. getView binds a thumbnail
 * through Glide and mirrors each item's selected flag onto two indicator views held in a
 * ViewHolder.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraImage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class GalleryAdapter extends BaseAdapter {

	private static final String TAG = GalleryAdapter.class.getSimpleName();
	private Context mContext;
	private ArrayList<CustomGallery> galleryData = new ArrayList<CustomGallery>();
	private LayoutInflater infalter;
	private boolean isActionMultiplePick;

	public GalleryAdapter(Context c) {
		infalter = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = c;
	}

	public int getCount() {
		return galleryData.size();
	}

	public CustomGallery getItem(int position) {
		return galleryData.get(position);
	}

	/**
	 * The position serves as the id, so ids are unstable across addAll calls.
	 */
	public long getItemId(int position) {
		return position;
	}
	public void setMultiplePick(boolean isMultiplePick) {
		this.isActionMultiplePick = isMultiplePick;
	}
	/**
	 * Builds a new list on each call by scanning every item, keeping grid order; callers receive
	 * the same item objects, so flags set later are visible through it.
	 */
	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

		for (int i = 0; i < galleryData.size(); i++) {
			if(galleryData.get(i).isSeleted){
				dataT.add(galleryData.get(i));
			}
		}
		return dataT;
	}

	/**
	 * Replaces the whole contents rather than appending, then refreshes the grid.
	 */
	public void addAll(ArrayList<CustomGallery> files) {
		try {
			galleryData.clear();
			galleryData.addAll(files);
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	public void changeSelection(View v, int position) {

		// Items whose thumbnail failed to load cannot be selected; the tap is ignored.
		if (galleryData.get(position).error) {
			return;
		}

		if (galleryData.get(position).isSeleted) {
			galleryData.get(position).isSeleted = false;
		} else {
			galleryData.get(position).isSeleted = true;
		}
		((ViewHolder) v.getTag()).imgQueueMultiSelected.setSelected(galleryData.get(position).isSeleted);
		((ViewHolder) v.getTag()).add_selected.setSelected(galleryData.get(position).isSeleted);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {

			convertView = infalter.inflate(R.layout.gallery_item, null);
			
			holder = new ViewHolder();
			holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
			holder.imgQueueMultiSelected = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
			holder.add_selected = (LinearLayout) convertView.findViewById(R.id.add_selected);
			
			// Indicator visibility is decided only at inflation; recycled views keep it, so the
			// multi-pick flag must not change after views exist.
			if (isActionMultiplePick) {
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
				holder.add_selected.setVisibility(View.VISIBLE);
			} else {
				holder.imgQueueMultiSelected.setVisibility(View.GONE);
				holder.add_selected.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try{
			final String filePath = galleryData.get(position).sdcardPath;
			Glide.with(mContext)
					.load("file://" + filePath)
					.centerCrop()
					.placeholder(R.drawable.no_media).listener(new RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					LogHelper.e(TAG, "GalleryAdapter file load error = " + filePath);
					// Marks the item so changeSelection will refuse it; returning false lets Glide
					// go on with its own failure handling for the target.
					galleryData.get(position).error = true;

					return false;
				}
				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					return false;
				}
			}).into(holder.imgQueue);


			if (isActionMultiplePick) {
				// Reapplied on every bind so a recycled view never shows the selection state of
				// the item it held before.
				holder.imgQueueMultiSelected.setSelected(galleryData.get(position).isSeleted);
				holder.add_selected.setSelected(galleryData.get(position).isSeleted);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error getView " + e.getMessage());
		}
		
		return convertView;
	}
	public void clear() {
		galleryData.clear();
		notifyDataSetChanged();
	}

	public class ViewHolder {
		ImageView imgQueue;
		ImageView imgQueueMultiSelected;
		LinearLayout add_selected;

	}

}
