/*
 * Shows the sleep-timer choices for read-aloud: fifteen, thirty, sixty or ninety minutes, off, or
 * stop at chapter end. build marks the row matching the type read from the TTSTimeoutManager, so
 * setManager must be called before build. A tap marks the tapped row, passes its minutes and type
 * code to the ListenerTTSTimeout and closes the popup.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.view.LineItemWithSelectFrameLayout;

import tts.TTSTimeoutManager;

public class WindowReadTTSTimeOut extends WindowBase {

    /**
     * Rows map to type codes 1 to 4 for the timed choices, 0 for off and 5 for chapter end.
     */
    public LineItemWithSelectFrameLayout timeout15Item, timeout30Item, timeout60Item, timeout90Item, timeoutCloseItem, chapterEndItem;
    public ListenerTTSTimeout listener;
    public TTSTimeoutManager timeoutManager;

    public WindowReadTTSTimeOut(Context context) {
        super(context);
    }

    @Override
    public void build(int flag) {
        super.build(flag);
        enableAnimation();
        ViewGroup content = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts_timeout, null);
        timeout15Item = (LineItemWithSelectFrameLayout) content.findViewById(R.id.tts_timeout_value1);
        timeout30Item = (LineItemWithSelectFrameLayout) content.findViewById(R.id.tts_timeout_value2);
        timeout60Item = (LineItemWithSelectFrameLayout) content.findViewById(R.id.tts_timeout_value3);
        timeout90Item = (LineItemWithSelectFrameLayout) content.findViewById(R.id.tts_timeout_value4);
        timeoutCloseItem = (LineItemWithSelectFrameLayout) content.findViewById(R.id.tts_timeout_value5);
        chapterEndItem = (LineItemWithSelectFrameLayout) content.findViewById(R.id.tts_timeout_value6);

        content.findViewById(R.id.tts_timeout_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        timeout15Item.setData(APP.getString(R.string.tts_timeout_15));
        timeout30Item.setData(APP.getString(R.string.tts_timeout_30));
        timeout60Item.setData(APP.getString(R.string.tts_timeout_60));
        timeout90Item.setData(APP.getString(R.string.tts_timeout_90));
        timeoutCloseItem.setData(APP.getString(R.string.tts_timeout_close));
        chapterEndItem.setData(APP.getString(R.string.tts_play_cur_chapter));
        timeout15Item.setOnClickListener(itemClickListener);
        timeout30Item.setOnClickListener(itemClickListener);
        timeout60Item.setOnClickListener(itemClickListener);
        timeout90Item.setOnClickListener(itemClickListener);
        timeoutCloseItem.setOnClickListener(itemClickListener);
        chapterEndItem.setOnClickListener(itemClickListener);
        // An unknown type matches no case and leaves no row selected.
        int type = timeoutManager.getTimeoutType();
        switch (type) {
            case 0:
                updateSelection(timeoutCloseItem);
                break;
            case 1:
                updateSelection(timeout15Item);
                break;
            case 2:
                updateSelection(timeout30Item);
                break;
            case 3:
                updateSelection(timeout60Item);
                break;
            case 4:
                updateSelection(timeout90Item);
                break;
            case 5:
                updateSelection(chapterEndItem);
                break;
        }
        addButtom(content);
    }

    public OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener a tap changes nothing, not even the selection.
            if (v == null || listener == null) {
                return;
            }
            // Minute 0 marks a view that matched no row; off and chapter end use -1 because they
            // carry no duration.
            int minute = 0;
            int type = 0;
            if (v.equals(timeout15Item)) {
                minute = 15;
                type = 1;
            } else if (v.equals(timeout30Item)) {
                minute = 30;
                type = 2;
            } else if (v.equals(timeout60Item)) {
                minute = 60;
                type = 3;
            } else if (v.equals(timeout90Item)) {
                minute = 90;
                type = 4;
            } else if (v.equals(timeoutCloseItem)) {
                type = 0;
                minute = -1;
            } else if (v.equals(chapterEndItem)) {
                minute = -1;
                type = 5;
            }
            // The row is marked even when no callback follows.
            updateSelection(v);
            // Only a recognised row reports to the listener and closes the popup.
            if (minute != 0) {
                listener.onChangeTTSTimeout(minute, type);
                close();
            }
        }
    };

    /**
     * Clears all six rows before selecting one, so only the given view is left selected.
     */
    private void updateSelection(View selectView) {
        timeout15Item.setSelected(false);
        timeout30Item.setSelected(false);
        timeout60Item.setSelected(false);
        timeout90Item.setSelected(false);
        timeoutCloseItem.setSelected(false);
        chapterEndItem.setSelected(false);
        selectView.setSelected(true);
    }

    public void setListener(ListenerTTSTimeout listener) {
        this.listener = listener;
    }

    public void setManager(TTSTimeoutManager timeoutManager) {
        this.timeoutManager = timeoutManager;
    }
}
