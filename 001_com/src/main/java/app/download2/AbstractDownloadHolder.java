/*
 * Base for list rows that show one DownloadData subtype: subclasses build their views on the given
 * LinearLayout, fill them in bindView and report through isLocked whether an entry is locked.
 */
package app.download2;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.model.DownloadData;

public abstract class AbstractDownloadHolder<T extends DownloadData> extends RecyclerView.ViewHolder {

    public AbstractDownloadHolder(LinearLayout linearLayout, Context context) {
        super(linearLayout);
    }

    /**
     * 绑定内容
     *
     * @param baseHolder
     * @param data
     */
    public abstract void bindView(AbstractDownloadHolder baseHolder, T data);

    public abstract boolean isLocked(T data);
}
