/*
 * Binds an array of photo URIs to a RecyclerView grid, inflating one cell per item and loading
 * each URI into it with Glide. The array is kept as given, so its length sets the item count and
 * it may be null.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.SignUpFragment;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import kr.ne.pridania.R;

/**
 * Grid of the photos picked for sign-up, one image per cell, loaded from their content URIs.
 */
public class GrideRecyclerViewAdapter extends RecyclerView.Adapter<GrideRecyclerViewAdapter.ViewHolder> {
    private final Context context;
    private final Uri[] photoUris;

    public GrideRecyclerViewAdapter(Context context, Uri[] photoUris) {
        this.context = context;
        this.photoUris = photoUris;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_signup_photo_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide loads the image asynchronously. Loading into a recycled cell's ImageView replaces
        // that cell's earlier request. A URI that fails to load shows no_img.
        Glide.with(context).load(photoUris[position]).error(R.drawable.no_img).into(holder.photoImage);
    }

    @Override
    public int getItemCount() {
        // A null array, e.g. nothing picked, shows an empty grid.
        return photoUris == null ? 0 : photoUris.length;
    }

    /**
     * Caches the cell's ImageView so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photoImage;

        ViewHolder(View v) {
            super(v);
            photoImage = (ImageView) v.findViewById(R.id.photoImage);
        }
    }
}
