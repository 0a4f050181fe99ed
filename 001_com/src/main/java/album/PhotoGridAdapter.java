package album;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

/**
 * The pictures of one album as square thumbnails, as many per row as the grid has columns.
 * Tapping a picture hands it to the picker (message 8102 with the picture).
 */
public class PhotoGridAdapter extends BaseAdapter {
    public static final int MSG_PHOTO_PICKED = 8102;

    public Activity activity;
    public ArrayList<Album> photos;
    public GridView gridView;

    public PhotoGridAdapter(Activity activity, ArrayList<Album> photos, GridView gridView) {
        this.activity = activity;
        this.photos = photos;
        this.gridView = gridView;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int getItemSize() {
        int columns = Math.max(1, gridView.getNumColumns());
        int width = gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight();
        if (width <= 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
        }
        return (width - gridView.getHorizontalSpacing() * (columns - 1)) / columns;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.LTGRAY);
        } else {
            imageView = (ImageView) convertView;
        }
        int size = getItemSize();
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        final Album photo = photos.get(position);
        AlbumAdapter.loadThumbnail(activity, imageView, photo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof ActivityBase) {
                    Handler handler = ((ActivityBase) activity).getHandler();
                    handler.sendMessage(handler.obtainMessage(MSG_PHOTO_PICKED, photo));
                }
            }
        });
        return imageView;
    }
}
