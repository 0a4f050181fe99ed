package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ui.gallery.GalleryItemLayout;

/**
 * Pages of the skin preview gallery, one preview drawable each, sized by GalleryItemLayout.
 */
public class ThemeDetailAdapter extends RecyclerView.Adapter<ThemeDetailAdapter.PreviewHolder> {

    public Context context;
    public ArrayList<Drawable> drawables;
    public GalleryItemLayout itemLayout = new GalleryItemLayout();

    public ThemeDetailAdapter(Context context, ArrayList<Drawable> drawables) {
        this.context = context;
        this.drawables = drawables;
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout itemView = new FrameLayout(context);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        itemView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        itemLayout.layoutItem(parent, itemView);
        return new PreviewHolder(itemView, imageView);
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
        itemLayout.applyMargins(holder.itemView, position, getItemCount());
        holder.imageView.setImageDrawable(drawables.get(position));
    }

    @Override
    public int getItemCount() {
        return drawables == null ? 0 : drawables.size();
    }

    public static class PreviewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public PreviewHolder(FrameLayout itemView, ImageView imageView) {
            super(itemView);
            this.imageView = imageView;
        }
    }
}
