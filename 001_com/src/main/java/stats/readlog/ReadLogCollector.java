/*
 * Records timestamped read-log lines in memory and sends them through the inherited uploader.
 * uploadLog works as a toggle. A call while nothing is recorded checks the daily quota and starts
 * recording. A later call with a listener asks it to finish and then uploads, clearing the buffer
 * only after a successful result. A separate static helper watches touches on a view and calls the
 * listener's onLongPress when a touch lasts more than 10 seconds.
 */
package stats.readlog;

import android.view.MotionEvent;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import readlog.ReadLogListener;
import upload.BaseSilentUploader;

public class ReadLogCollector extends BaseSilentUploader {

    /**
     * Null means not recording; appendLog drops lines until uploadLog creates the buffer.
     */
    private StringBuffer logBuffer = null;

    /**
     * Static, so one value is shared by every view passed to attachTouchMonitor.
     */
    public static long lastTouchTime = 0;

    public static void attachTouchMonitor(View view, ReadLogListener listener) {
        if (view == null) return;

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // a touch held for more than 10 seconds notifies the listener
                        if (listener != null && System.currentTimeMillis() - lastTouchTime > 10000) {
                            listener.onLongPress();
                        }
                        break;
                    default:
                        break;
                }
                // Never consumes the event, so the view's own touch handling still runs.
                return false;
            }
        });
    }


    @Override
    public String getErrorRecord() {
        return this.logBuffer == null ? "" : this.logBuffer.toString();
    }

    /**
     * The line format is time, key, a full-width colon, then value, ending in CRLF. For example,
     * at 14:03:07.250, appendLog("page", "12") adds "14:03:07 250 page：12".
     */
    public void appendLog(String key, String value) {
        if (logBuffer == null) {
            return;
        }

        logBuffer.append(Util.getTimeFormatStr(System.currentTimeMillis(), "HH:mm:ss SSS ")).append(key).append("：").append(value).append("\r\n");
    }

    public void uploadLog(final ReadLogListener listener) {
        if (logBuffer == null) {
            // When over quota, recording does not start and a toast says so.
            if (!hasDailyQuota()) {
                APP.showToast("已超过上传次数限制");
                return;
            }

            logBuffer = new StringBuffer();
            APP.showToast("开始记录阅读日志");
            return;
        }
        // With recording active but a null listener, the call does nothing.
        if (listener != null) {
            APP.showProgressDialog(APP.getString(R.string.upload_icon_msg_wait), null);
            // Set before the finish request, so the upload result closes the progress dialog. A
            // failed upload leaves the buffer intact for another attempt.
            setListener(new ResultCallback() {
                @Override
                public void onResult(boolean success, String msg) {
                    APP.hideProgressDialog();
                    APP.showToast(msg);
                    if (success) {
                        logBuffer = null;
                    }
                }
            });
            listener.setFinishListener(new ReadLogListener.ReadLogFinishListener() {
                @Override
                public void onFinish(boolean success, boolean ttshasPause) {
                    // The upload starts only after the listener reports it has finished. Detaching
                    // right after keeps later finish events from uploading again.
                    upload();
                    listener.setFinishListener(null);
                }
            });
            listener.finish(false);
        }


    }

    @Override
    public String getEventId() {
        return "android.ireader.read.statistic.check";
    }

    @Override
    public int getMaxRecordLength() {
        return 15000;
    }

    @Override
    public int getDailyLimit() {
        return 3;
    }
}
