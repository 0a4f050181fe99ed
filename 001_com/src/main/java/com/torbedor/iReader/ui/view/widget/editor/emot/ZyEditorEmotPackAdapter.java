package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.vellelor.iReaderFree.R;

import java.util.List;

/**
 * The pack bar under the emoticon pages: one cell per pack showing the pack's icon (from the
 * unpacked pack files), the selected pack on a darker ground. Packs that still have to be bought
 * are shown faded.
 */
public class ZyEditorEmotPackAdapter extends RecyclerView.Adapter<ZyEditorEmotPackAdapter.PackHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static final int COLOR_SELECTED = 0xFFEBEBEB;
    public static final float ALPHA_NEED_BUY = 0.4f;

    public Context context;
    public List<EmotPackInfo> packs;
    public int selectedItem;
    public OnItemClickListener onItemClickListener;

    public ZyEditorEmotPackAdapter(Context context, List<EmotPackInfo> packs) {
        this.context = context;
        this.packs = packs;
    }

    public List<EmotPackInfo> getDataSource() {
        return packs;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Returns false, changing nothing, when the pack is already selected or out of range.
     */
    public boolean setSelectedItem(int position) {
        if (position == selectedItem || position < 0 || position >= getItemCount()) {
            return false;
        }
        int old = selectedItem;
        selectedItem = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
        return true;
    }

    /**
     * The pack was bought: it is owned from now on.
     */
    public void updateItemAfterFee(int packId) {
        for (int i = 0; i < getItemCount(); i++) {
            EmotPackInfo pack = packs.get(i);
            if (pack.id == packId) {
                pack.own = ZyEditorHelper.PACK_OWN_YES;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Takes over whether the user owns each pack from the refreshed list.
     */
    public void updateItemAsset(List<EmotPackInfo> list) {
        if (list != null && packs != null) {
            for (EmotPackInfo update : list) {
                for (EmotPackInfo pack : packs) {
                    if (pack.id == update.id) {
                        pack.own = update.own;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return packs == null ? 0 : packs.size();
    }

    @NonNull
    @Override
    public PackHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int height = context.getResources().getDimensionPixelSize(R.dimen.zyeditor_packbar_height);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = height / 5;
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(height * 3 / 2, height));
        return new PackHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull PackHolder holder, final int position) {
        EmotPackInfo pack = packs.get(position);
        Bitmap icon = BitmapFactory.decodeFile(ZyEditorHelper.getPackIconPath(pack.id));
        holder.iconView.setImageBitmap(icon);
        holder.iconView.setBackgroundColor(position == selectedItem ? COLOR_SELECTED : 0);
        holder.iconView.setAlpha(ZyEditorHelper.isNeedBuy(pack) ? ALPHA_NEED_BUY : 1f);
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedItem(position);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    public static class PackHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;

        public PackHolder(ImageView itemView) {
            super(itemView);
            iconView = itemView;
        }
    }
}
