/*
 * Sizes gallery item views so each holds a cover of fixed aspect plus side padding, and gives the
 * first and last items outer margins. layoutItem must run before applyMargins, since the margins
 * use the padding it computes. It also publishes the page width that GalleryPager scrolls by.
 */
package ui.gallery;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

/**
 * Desc  GalleryRecycleView的itemView布局策略类
 * <p>
 */

public class GalleryItemLayout {

    public int itemPadding;

    public float ratio = 94f / 1080f;

    // 尺寸布局
    public void layoutItem(ViewGroup parent, View view) {

        int itemHeight = parent.getHeight();

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        lp.height = itemHeight;

        // Cover width keeps a 656:1165 ratio on the height minus 20dp, then adds the 20dp back.
        // Example with 20dp = 60px, height 1185 and width 1080: 1125*656/1165 = 633 by integer
        // division, plus 60 gives 693. Padding is (1080-693-188-60)/4 = 34, so the item width is
        // 761.
        int realCoverWidth = (itemHeight - Util.dipToPixel2(APP.getAppContext(), 20)) * 656 / 1165
                + Util.dipToPixel2(APP.getAppContext(), 20);
        // 1080     这里屏幕宽度为1080粗略算了一下留白
        itemPadding = (int) ((parent.getWidth() - realCoverWidth -
                (ratio * 2) * parent.getWidth() -
                Util.dipToPixel2(APP.getAppContext(), 20)) / 4f);

        lp.width = realCoverWidth + itemPadding * 2;
        view.setPadding(itemPadding, 0, itemPadding, 0);
        view.setLayoutParams(lp);

        GalleryPager.onePageWidth = lp.width;
    }

    // margin左右衔接布局
    public void applyMargins(View view, int position, int itemCount) {

        int screenWidth = DeviceInfor.DisplayWidth();

        int leftMargin = 0;
        if (position == 0) {
            leftMargin = (int) (screenWidth * ratio
                    + Util.dipToPixel2(APP.getAppContext(), 10)
                    + itemPadding);
        }

        int rightMargin = 0;
        if (position == itemCount - 1) {
            rightMargin = (int) (screenWidth * ratio
                    + Util.dipToPixel2(APP.getAppContext(), 10)
                    + itemPadding);
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Layout params are reset only when a margin differs, which avoids a relayout on every
        // bind.
        if (lp.leftMargin != leftMargin
                || lp.topMargin != 0
                || lp.rightMargin != rightMargin
                || lp.bottomMargin != 0) {
            lp.setMargins(leftMargin, 0, rightMargin, 0);
            view.setLayoutParams(lp);
        }
    }
}
