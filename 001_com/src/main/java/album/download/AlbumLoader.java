/*
 * Abstract base for per-type audio loaders that fetch chapter lists, book info and audio resources
 * through listener and ActionCallback callbacks. Each loader also exposes the FileManager and
 * PathProvider its downloads use. The lifecycle hooks onStart, onPause, onResume and onDestroy do
 * nothing unless a subclass overrides them.
 */
package album.download;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.message.model.ActionCallback;
import app.voice2.BookInfo2;

import com.torbedor.iReader.message.data.Page;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

public abstract class AlbumLoader {
    public int type;
    public Handler handler;
    public int id;

    public AlbumLoader(int type, int id) {
        this.type = type;
        this.id = id;
        // Bound to the main looper no matter which thread builds the loader, so anything posted
        // through it runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public abstract void loadChapterList(int albumId, final PluginRely.OnChapterLoadListener loadListener);

    public void onStart() {

    }

    public abstract void loadDownloadedAudioIds(final ActionCallback<List<Integer>> callback);

    //检查音频是否已下载
    public abstract boolean hasAudio(int albumId, int audioId);

    //查询播放链接
    public abstract void queryAudioUrl(int albumId, String token, int id, String url);

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    //加载音频资源信息
    public abstract void loadAlbumAudio(boolean isDownload, int audioId, String url, int type, ActionCallback<BookInfo2> callback);

    //批量加载
    public abstract void loadAlbumAudioList(boolean isDownload, ArrayList<Integer> chapterIds, String bookName, int type, ActionCallback<BookInfo2> callback);

    //加载书籍信息
    public abstract void loadBookInfo(int params, PluginRely.OnLoadBookInfoListener listener2);

    public abstract void loadChapterWithPage(int albumId, final PluginRely.OnChapterLoadListener loadListener, Page page, String cmd);

    public abstract void loadChapterByAudio(int uniqueId, int count, String cmd, PluginRely.OnChapterLoadListener loadCallback);

    @NonNull
    public abstract FileManager getFileManager();

    /**
     * Must not return null, because ChapterDownloadTask calls getPathProvider on a new loader
     * straight away.
     */
    @NonNull
    public abstract PathProvider getPathProvider();


}
