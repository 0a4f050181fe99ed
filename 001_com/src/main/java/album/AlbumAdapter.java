package album;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.Album;
import com.torbedor.iReader.uploadicon.UploadIconUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The album grid of the picture picker: each album shows its cover, name and number of pictures.
 * Tapping an album loads its pictures in the background; the picker gets them as
 * ActivityUploadIcon.MSG_PHOTOS_LOADED and shows them.
 */
public class AlbumAdapter extends BaseAdapter {

    public static final ExecutorService thumbnailLoader = Executors.newSingleThreadExecutor();
    public static final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Activity activity;
    public ArrayList<Album> albums;

    public AlbumAdapter(Activity activity, ArrayList<Album> albums) {
        this.activity = activity;
        this.albums = albums;
        UploadIconUtil.setScaleSize();
        UploadIconUtil.thumbnailCursorInit(activity);
    }

    @Override
    public int getCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = UploadIconUtil.dipToPixel(8);
            layout.setPadding(padding, padding, padding, padding);
            holder = new Holder();
            holder.cover = new ImageView(activity);
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.cover.setBackgroundColor(Color.LTGRAY);
            int coverHeight = UploadIconUtil.dipToPixel(140);
            layout.addView(holder.cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight));
            holder.name = new TextView(activity);
            holder.name.setSingleLine(true);
            holder.name.setEllipsize(TextUtils.TruncateAt.END);
            holder.name.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(holder.name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setTag(holder);
            convertView = layout;
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Album album = albums.get(position);
        holder.name.setText(album.mAlbumName + " (" + album.mNum + ")");
        loadThumbnail(activity, holder.cover, album);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(position, album);
            }
        });
        return convertView;
    }

    private void openAlbum(int position, final Album album) {
        UploadIconUtil.mSelectionPostion = position;
        UploadIconStatus.state = 1;
        if (UploadIconStatus.progressDialog != null) {
            UploadIconStatus.progressDialog.dismiss();
        }
        UploadIconStatus.progressDialog = ProgressDialog.show(activity, null, null, true, false);
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Album> photos = UploadIconUtil.getPhotos(album.mAlbumId, context);
                if (activity instanceof ActivityBase) {
                    Handler handler = ((ActivityBase) activity).getHandler();
                    Message msg = handler.obtainMessage(ActivityUploadIcon.MSG_PHOTOS_LOADED, photos);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Shows the picture's thumbnail in view, decoding it in the background the first time.
     */
    public static void loadThumbnail(Context context, final ImageView view, final Album album) {
        final String key = album.mCoverUrl;
        view.setTag(key);
        Bitmap cached = key == null ? null : thumbnailCache.get(key);
        view.setImageBitmap(cached);
        if (cached != null || key == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        thumbnailLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = UploadIconUtil.getThumbnail(album, appContext);
                if (bitmap == null) {
                    return;
                }
                thumbnailCache.put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public static class Holder {
        public ImageView cover;
        public TextView name;
    }
}
