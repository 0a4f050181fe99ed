/*
 * Shows downloadable reader themes as grid cells with a title, size, preview image and a mark on
 * the skin currently chosen in the general config. The caller hands over the list with setItems
 * and a click callback with setListener; onCreateViewHolder inflates a cell and onBindViewHolder
 * fills it. Preview images come from the VolleyLoader memory cache when present, and otherwise are
 * requested under a key stored in the holder's filePath. A late response is applied only if that
 * holder still expects the same key. The built-in default theme skips the network and uses a
 * bundled drawable.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.SkinItemView;

import java.util.List;

import download.list.DownloadTask;
import app.util.BitmapUtil;

public class ThemeListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;

    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_ITEM = 1;

    /**
     * Held by reference; position indexes into this list drive every bind and click.
     */
    public List<DownloadTask> items;
    public int currentIndex;
    public OnItemClickListener2 listener;

    public ThemeListRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnItemClickListener2 listener) {
        this.listener = listener;
    }

    /**
     * Only stores the list; the caller must notify the adapter to redraw.
     */
    public void setItems(List<DownloadTask> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never reached while items is null.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Category cells would take the full row and items one span each; because every position
        // reports TYPE_ITEM, a span count of 3 gives three themes per row.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_CATEGORY ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final DownloadTask item = items.get(position);
        if (holder.getItemViewType() == TYPE_CATEGORY) {
            ThemeCategoryViewHolder.getCategoryView((ThemeCategoryViewHolder) holder).setText(item.category);
        } else if (holder.getItemViewType() == TYPE_ITEM) {
            ThemeItemViewHolder.getTitleView((ThemeItemViewHolder) holder).setText(item.name);

            // An item is marked selected when its name equals the reader skin stored in the
            // general config, so name must not be null here. INVISIBLE keeps the mark's space
            // so rows stay aligned.
            String mReaderSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;
            boolean isSeleted = item.name.equals(mReaderSkin);
            ThemeItemViewHolder.getSelectImage((ThemeItemViewHolder) holder).setVisibility(isSeleted ? View.VISIBLE : View.INVISIBLE);

            ThemeItemViewHolder.getSizeView((ThemeItemViewHolder) holder).setText(item.showSize);

            // The default theme is recognised by its localized title and gets a fixed key and a
            // bundled drawable, so no request is made for it.
            if (item.name.equals(APP.getString(R.string.theme_default_title))) {
                ThemeItemViewHolder.setFilePath((ThemeItemViewHolder) holder, "jingdianbai");
                ThemeItemViewHolder.getSkinView((ThemeItemViewHolder) holder).setBitmap(VolleyLoader.getInstance().get(context, R.drawable.skin_default));
            } else {
                // The key derived from the icon URL is both the memory-cache lookup key and the
                // value the async callback compares against.
                ThemeItemViewHolder.setFilePath((ThemeItemViewHolder) holder, FileDownloadConfig.getDownloadFullIconPathHashCode(item.iconUrl));

                // 先获取内存缓存中的bitmap
                Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(ThemeItemViewHolder.getFilePath((ThemeItemViewHolder) holder));
                LOG.I("onBindViewHolder", "onBindViewHolder item.mIConURL:" + item.iconUrl + " filePath:" + ThemeItemViewHolder.getFilePath((ThemeItemViewHolder) holder) + " mShowName" + item.name + " isRecycle:" + BitmapUtil.isRecycledOrNull(bitmap));
                if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                    ThemeItemViewHolder.getSkinView((ThemeItemViewHolder) holder).setBitmap(bitmap);
                } else {
                    // holder 可能被复用，先清空旧图，回调时再按 filePath 校验
                    ThemeItemViewHolder.getSkinView((ThemeItemViewHolder) holder).setBitmap(null);
                    // With no icon URL no request is sent, and the cell stays blank after the
                    // clear above.
                    if (!TextUtils.isEmpty(item.iconUrl)) {
                        VolleyLoader.getInstance().get(item.iconUrl,
                                ThemeItemViewHolder.getFilePath((ThemeItemViewHolder) holder), new ImageListener() {
                                    @Override
                                    public void onErrorResponse(ErrorVolley error) {

                                    }

                                    @Override
                                    public void onResponse(ImageContainer response, boolean isImmediate) {
                                        LOG.I("onBindViewHolder", "onBindViewHolder filePath:" + ThemeItemViewHolder.getFilePath((ThemeItemViewHolder) holder) + " mCacheKey:" + response.mCacheKey + " mShowName" + item.name + " isRecycle:" + BitmapUtil.isRecycledOrNull(response.mBitmap));
                                        // Null or recycled bitmaps are dropped as well; errors are
                                        // ignored, so a failed load leaves the cell blank.
                                        if (!BitmapUtil.isRecycledOrNull(response.mBitmap) && response.mCacheKey.equals(ThemeItemViewHolder.getFilePath((ThemeItemViewHolder) holder))) {
                                            ThemeItemViewHolder.getSkinView((ThemeItemViewHolder) holder).setBitmap(response.getBitmap());
                                        }
                                    }
                                },
                                0, 0, Bitmap.Config.ARGB_8888);
                    }
                }
            }

            // The click captures this bind's position and item, so it reports the theme shown when
            // the cell was last bound.
            if (listener != null) {
                ThemeItemViewHolder.getSkinView((ThemeItemViewHolder) holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position, item);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two constants yields a null holder.
        if (viewType == TYPE_CATEGORY) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_category, parent, false);
            ThemeCategoryViewHolder holder = new ThemeCategoryViewHolder(view);
            return holder;
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_item, parent, false);
            ThemeItemViewHolder holder = new ThemeItemViewHolder(view);
            return holder;
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public class ThemeCategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryView;

        public ThemeCategoryViewHolder(View itemView) {
            super(itemView);
            categoryView = (TextView) itemView.findViewById(R.id.tv_category);
        }

        public static TextView getCategoryView(ThemeCategoryViewHolder instance) {
            return instance.categoryView;
        }
    }

    public class ThemeItemViewHolder extends RecyclerView.ViewHolder {
        public SkinItemView skinView;
        public ImageView selectImage;
        public TextView titleView;
        public TextView sizeView;
        /**
         * Key of the image this holder currently expects; overwritten on every bind, which lets
         * stale callbacks be told apart.
         */
        public String filePath;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            skinView = (SkinItemView) itemView.findViewById(R.id.iv_theme);
            selectImage = (ImageView) itemView.findViewById(R.id.iv_select);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size);
        }

        public static TextView getTitleView(ThemeItemViewHolder instance) {
            return instance.titleView;
        }

        public static ImageView getSelectImage(ThemeItemViewHolder instance) {
            return instance.selectImage;
        }

        public static TextView getSizeView(ThemeItemViewHolder instance) {
            return instance.sizeView;
        }

        public static String getFilePath(ThemeItemViewHolder instance) {
            return instance.filePath;
        }

        /**
         * Returns the value it was given, so a call can be used inline.
         */
        public static String setFilePath(ThemeItemViewHolder instance, String filePath) {
            instance.filePath = filePath;
            return filePath;
        }

        public static SkinItemView getSkinView(ThemeItemViewHolder instance) {
            return instance.skinView;
        }
    }

    /**
     * Receives the clicked preview view, its adapter position and the bound task.
     */
    public interface OnItemClickListener2 {
        void onItemClick(View view, int position, DownloadTask item);
    }
}
