/*
 * Keeps an app-wide object that asks a service to show, refresh or clear the voice playback
 * notification, and reacts to the notification's buttons. showNotification stores the album,
 * cover, texts and status in fields and sends them in a Bundle. updateNotification sends only the
 * status and the previous/next flags, and it sends nothing after dismiss sets the stopped flag,
 * until showNotification clears it. A receiver registered in the constructor maps play, exit,
 * previous and next broadcasts onto the player from VoicePlayer.getInstance(). On screen-on it
 * replays showNotification from the stored fields, and play and pause taps are also reported as
 * click events.
 */
package app.voice3;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import app.observable.TtsUtils;
import app.playback2.AudioPlayEntryUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

public class VoiceNotifier {

    @SuppressLint("StaticFieldLeak")
    public static VoiceNotifier instance = new VoiceNotifier();
    /**
     * albumId and reqType identify what is shown. dismiss sets both to -1, so matches then holds
     * only for (-1, -1), and the screen-on handler needs albumId > 0.
     */
    private int reqType;
    private int albumId;
    private String coverUrl;
    private String title;
    private String message;
    private int status;
    private Context context;
    private BroadcastReceiver receiver;
    /**
     * Set by dismiss and cleared by showNotification. It is volatile so a write made on one thread
     * is seen by readers in updateNotification and in the receiver.
     */
    private volatile boolean stopped;

    public VoiceNotifier() {
        context = APP.getAppContext();
        receiver = new MediaActionReceiver();
        IntentFilter filter = new IntentFilter();
        // Each action is the package name with the action string appended directly, with no
        // separator. onReceive builds the same concatenation to compare, so both sides must change
        // together.
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.play");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.pre");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.next");
        // Screen-on is included so the notification can be re-posted from the cached fields.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(receiver, filter);
    }

    public static VoiceNotifier getInstance() {
        return instance;
    }

    public void dismiss() {
        // Set first, so updateNotification sends nothing from this point until showNotification
        // runs again.
        stopped = true;
        try {
            VoicePlayer.getInstance().stop();
            PluginRely.startService(2, context, null, "com.torbedor.ireader.voice.clearnotification");
        } catch (Exception ignored) {
        }
        albumId = -1;
        reqType = -1;
    }

    public boolean matches(int albumId, int reqType) {
        return this.albumId == albumId && this.reqType == reqType;
    }

    public void showNotification(int albumId, String coverUrl, String title, String message, int status, int reqType) {
        this.albumId = albumId;
        this.reqType = reqType;
        stopped = false;
        this.coverUrl = coverUrl;
        this.title = title;
        this.message = message;
        this.status = status;
        Bundle bundle = new Bundle();
        bundle.putInt("albumId", albumId);
        bundle.putInt("reqType", reqType);
        bundle.putInt("plugin_version", 0);
        bundle.putString("title", title);
        bundle.putString("message", message);
        // The locally stored cover file is preferred. When it is missing, the name from
        // getDownloadFullIconPathHashCode is sent instead, together with the remote coverurl.
        String coverPath_new = PATH.getCoverPathName(albumId, reqType);
        if (!FILE.isExist(coverPath_new)) {
            coverPath_new = PluginRely.getDownloadFullIconPathHashCode(coverPath_new);
        }
        bundle.putString("coverpath", coverPath_new);
        bundle.putString("coverurl", coverUrl);
        bundle.putInt("status", status);
        // The previous/next flags are read from the player at call time, so the buttons reflect
        // its state as it is now.
        bundle.putBoolean("hasPre", VoicePlayer.getInstance().hasPrevious());
        bundle.putBoolean("hasNext", VoicePlayer.getInstance().hasNext());
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.shownotification");
    }

    public void updateNotification(int status) {
        // refreshEntry runs even when stopped; only the notification update is skipped.
        AudioPlayEntryUtils.refreshEntry();
        if (stopped) return;
        // Stored so that a later screen-on re-post uses the newest status.
        this.status = status;
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putBoolean("hasPre", VoicePlayer.getInstance().hasPrevious());
        bundle.putBoolean("hasNext", VoicePlayer.getInstance().hasNext());
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.updatenotification");
    }

    private void sendPlayClick(int type, String bookId, int playType, int itemId, String itemName) {
        // bookId must parse as an integer, or NumberFormatException is thrown before any event is
        // sent. playType 0 reports stop and any other value reports play. Type 27 is tagged
        // knowledge_pay and all other types treader.
        DownloadStatus downloadStatus = PluginRely.getDownloadStatus(Integer.parseInt(bookId), itemId, type);
        String action = playType == 0 ? "stop" : "play";
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("biz_type", type == 27 ? "knowledge_pay" : "treader");
        data.put("page_type", "notice_bar");
        data.put("album_id", bookId);
        data.put("cli_res_type", "play");
        data.put("cli_res_id", String.valueOf(itemId));
        data.put("cli_res_name", itemName);
        data.put("type", action);
        // play_mode is local only when the chapter's download status is FINISH.
        data.put("play_mode", downloadStatus == DownloadStatus.FINISH ? "local" : "online");
        PluginRely.clickEvent(data, true, null);
    }

    private class MediaActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerControl player = VoicePlayer.getInstance();
            ChapterBean item = player.getCurrentChapter();
            // Without a current chapter, every action, screen-on included, is ignored.
            if (item == null) return;
            int status = player.getStatus();
            String action = intent.getAction();
            if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.play").equals(action)) {
                // For status 0 or 4, a new ChapterBean carrying only the book, chapter and type,
                // with percent -1f, is sent to VoiceService with the play action, and a play click
                // is reported.
                if (status == 0 || status == 4) {
                    ChapterBean task = new ChapterBean();
                    task.mBookId = item.mBookId;
                    task.mChapterId = item.mChapterId;
                    task.mType = item.mType;
                    task.percent = -1f;
                    Intent service = new Intent(context, VoiceService.class);
                    service.putExtra("task", task);
                    service.setAction("com.torbedor.ireader.voice.play");
                    context.startService(service);
                    sendPlayClick(item.mType, String.valueOf(item.mBookId), 1, item.mChapterId, item.mChapterName);
                } else if (status == 5) {
                    // Status 5 opens the player screen instead of changing playback.
                    launchPlayer(item);
                } else if (status == 3) {
                    // Status 3 pauses and reports a stop click.
                    player.pause();
                    sendPlayClick(item.mType, String.valueOf(item.mBookId), 0, item.mChapterId, item.mChapterName);
                } else if (status == 5 || status == 1) {
                    player.stop();
                    sendPlayClick(item.mType, String.valueOf(item.mBookId), 0, item.mChapterId, item.mChapterName);
                }

            } else if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.exit").equals(action)) {
                // Exit dismisses the notification, which also stops the player. It then clears the
                // last play info and sends the close-float broadcast through TtsUtils.
                dismiss();
                resetPlayer();
            } else if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.pre").equals(action)) {
                player.play();
            } else if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.next").equals(action)) {
                player.resume();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Re-posts only while not stopped and for a positive album id. After exit, dismiss
                // has left stopped true and albumId at -1, so nothing is re-posted.
                if (!stopped && albumId > 0) {
                    showNotification(albumId, coverUrl, title, message, VoiceNotifier.this.status, reqType);
                }
            }
        }

        private void launchPlayer(ChapterBean item) {
            // Needs a current activity to start from; with none, the tap does nothing.
            if (APP.getCurrActivity() != null) {
                // Closing system dialogs collapses the notification shade before the player screen
                // opens.
                APP.getAppContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Intent intent = new Intent(context, ClubPlayerActivity.class);
                intent.putExtra("albumId", item.mBookId);
                intent.putExtra("reqType", item.mType);
                intent.putExtra("plugin_version", 0);
                APP.getCurrActivity().startActivity(intent);
                // The transition uses the notifier's stored reqType, not the chapter's mType. A
                // value of 0 slides in from the left, and any other value from the bottom.
                Util.overridePendingTransition(APP.getCurrActivity(), reqType == 0 ? R.anim.push_left_in : R.anim.push_bottom_in, R.anim.anim_none);
            }
        }
    }

    private void resetPlayer() {
        TtsUtils.clearLastPlayInfo();
        TtsUtils.sendCloseFloatBroadcast(true);
    }
}
