/*
 * Feeds a ListView-style list of DownloadData entries. It builds each row as a ChapterRowHolder
 * and reuses it through the view's tag. Before any row is shown, the constructor sets check status
 * 2 on each entry that is downloaded. It does the same for a ChapterBean with a numeric book id
 * that already has a task in BatchDownloaderManager.
 */
package app.download2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

import app.util.StringUtil;

public class DownloadAdapter<T extends DownloadData> extends BaseAdapter {

    public Context mContext;
    public List<T> mChapterList;

    /**
     * The constructor iterates the list, so it must not be null here, even though getCount treats
     * null as empty.
     */
    public DownloadAdapter(Context context, List<T> list) {
        mContext = context;
        mChapterList = list;
        for (T data : mChapterList) {
            boolean downloaded = data.downloadStatus == 4;
            boolean isTaskExist = false;
            if (StringUtil.isNumeric(data.getBookId())) {
                if (data instanceof ChapterBean) {
                    // A failed parse or manager lookup is ignored and leaves isTaskExist false, so
                    // the entry's status changes only if it is downloaded.
                    try {
                        isTaskExist = BatchDownloaderManager.instance().isTaskExist(Integer.parseInt(data.getBookId()), data.getChapterId(), data.getType());
                    } catch (Exception ignore) {
                    }
                }
            }

            if (downloaded || isTaskExist) {
                data.mCheckStatus = 2;
            }
        }
    }

    /**
     * The data argument is not used and every row is a ChapterRowHolder, so entries must be
     * ChapterBean when its bindView is called.
     */
    private AbstractDownloadHolder createHolder(Context context, T data) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 16), 0);
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            return new ChapterRowHolder(linearLayout, context);
    }

    @Override
    public int getCount() {
        return mChapterList == null ? 0 : mChapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        AbstractDownloadHolder holder;
        T data = mChapterList.get(position);
        // A new row is built only when there is no view to recycle; recycled views carry their
        // holder in the tag set here.
        if (convertView == null) {
            holder = createHolder(mContext, data);
            view = holder.itemView;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (AbstractDownloadHolder) view.getTag();
        }
        holder.bindView(holder, data);
        return view;
    }
}
