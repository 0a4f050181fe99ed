/*
 * Binds message rows: title, publish time, banner image and read state. setupHolder finds or
 * creates the ViewHolder stored in the row's tag, resets visibility and colour, and stores it in a
 * shared field. bindView then fills that holder from the map at the position. The banner comes
 * from the memory cache or an asynchronous request, and the banner ImageView is tagged with its
 * URL, so a late response for a recycled row is discarded. The two methods share the holder field
 * and must run back to back for the same view.
 */
package ui.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;

import app.util.BitmapUtil;

import java.util.List;
import java.util.Map;

/**
 * 消息adapter
 */
public class MessageAdapter extends BaseMessageAdapter
{

    /**
     * Points at the row currently being bound and is overwritten by every setupHolder call.
     */
    private ViewHolder holder;

    private class ViewHolder
    {
        private ImageView banner;
        private TextView  title;
        private TextView  time;
        private ImageView redPoint;
    }

    public MessageAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayout)
    {
        super(context, data, itemLayout);
    }

    @Override
    public void bindView(final int position, View view)
    {

        // Each map needs "title" and "publish_time" strings and an "is_read" Integer; is_read is
        // unboxed to int, so it must be present.
        Map<String, ?> data = getData().get(position);

        String title = (String) data.get("title");
        String time = (String) data.get("publish_time");
        int isRead = (Integer) data.get("is_read");
        // banner_url is optional and falls back to an empty string.
        String bannerUrl = "";
        if(data.get("banner_url") != null){
            bannerUrl = (String) data.get("banner_url");
        }
        holder.title.setText(title);
        holder.time.setText(time);
        // The tag records which URL this row wants now, so the callback can tell stale responses
        // apart.
        holder.banner.setTag(bannerUrl);

        // The cache key is the cache directory path followed by the URL's hashCode.
        String  saveUrl  = PATH.getCacheDir() + bannerUrl.hashCode();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(saveUrl);
        // A cached bitmap that is neither null nor recycled is shown at once; otherwise a request
        // is started.
        if (!BitmapUtil.isRecycledOrNull(bitmap))
        {
            holder.banner.setImageBitmap(bitmap);
        }else {
            // 回调中使用发起请求时的holder
            final ViewHolder bannerHolder = holder;
            // The callback uses bannerHolder, captured at request time, because the holder field
            // will have moved on to other rows.
            VolleyLoader.getInstance().get(bannerUrl, saveUrl, new ImageListener()
            {
                // Errors are ignored and the banner keeps whatever it showed.
                @Override
                public void onErrorResponse(ErrorVolley error)
                {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate)
                {
                    String tag_url = (String) bannerHolder.banner.getTag();
                    // A null or recycled bitmap is dropped.
                    if (BitmapUtil.isRecycledOrNull(response.mBitmap))
                    {
                        return;
                    }
                    // If the row was recycled for another message, its tag now holds a different
                    // URL and this image is not applied.
                    if(response.getRequestUrl().equals(tag_url)) {
                        bannerHolder.banner.setImageBitmap(response.mBitmap);
                    }

                }
            });
        }

        // An is_read of 1 hides the red point but keeps its space and uses the tertiary colour;
        // any other value shows the point in the primary colour.
        if (isRead == 1)
        {
            holder.redPoint.setVisibility(View.INVISIBLE);
            holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else
        {
            holder.redPoint.setVisibility(View.VISIBLE);
            holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        // Runs after the text is set, so blank fields collapse; setupHolder makes them visible
        // again on the next bind.
        hideIfBlank(holder.title);
        hideIfBlank(holder.time);
    }

    @Override
    public void setupHolder(View v)
    {
        holder = (ViewHolder) v.getTag();

        if (holder == null)
        {
            holder = new ViewHolder();
            holder.banner = (ImageView) v.findViewById(R.id.message_banner);
            holder.title = (TextView) v.findViewById(R.id.common_title);
            holder.time = (TextView) v.findViewById(R.id.common_time);
            holder.redPoint = (ImageView) v.findViewById(R.id.remind_red_point);
            v.setTag(holder);
        }

        holder.title.setVisibility(View.VISIBLE);
        holder.time.setVisibility(View.VISIBLE);
        // A fixed colour is applied as a reset; bindView then replaces it according to read state.
        holder.title.setTextColor(0xff333333);
        // bindView always switches this to VISIBLE or INVISIBLE, so GONE lasts only until binding.
        holder.redPoint.setVisibility(View.GONE);
    }
}
