/*
 * Keeps one process-wide teenager-mode flag. The holder-class singleton loads the flag from the
 * KEY_TEENAGER_MODE_FLAG preference on the first getInstance() call. changeMode() saves the new
 * value, creates the shelf, book-list and book-ext tables when switching on, and then reopens
 * ActivityBookShelf. If any table fails, the flag and the saved preference are set back and a
 * toast is shown instead of navigating.
 */
package com.torbedor.iReader.app.manage;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;

import app.observable.TtsUtils;

/**
 * @Description: 青少年模式开启管理器
 */
public class TeenagerModeManager {
    /**
     * volatile, so a value set by changeMode on one thread is visible to readers such as the menu
     * builders on other threads.
     */
    public volatile boolean isTeenagerMode;

    public static TeenagerModeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static final class InstanceHolder {
        public static final TeenagerModeManager INSTANCE = new TeenagerModeManager();
    }

    private TeenagerModeManager() {
        isTeenagerMode = SPHelperTemp.getInstance().getBoolean("KEY_TEENAGER_MODE_FLAG", false);
    }

    /**
     * 模式切换
     *
     * @param teenagerMode true 切换到青少年模式，false 切换到常规模式
     */
    public void changeMode(boolean teenagerMode) {
        // Calling with the current mode returns early, so it neither closes the TTS float nor
        // restarts the shelf.
        boolean isChange = this.isTeenagerMode != teenagerMode;
        /**
         * 状态未变的情况下不再做额外操作
         */
        if (!isChange) {
            return;
        }
        if (teenagerMode) {
            TtsUtils.closeTtsFloat();
        }
        // The flag and the preference are set before the tables are created, so the failure branch
        // below must reset both of them.
        this.isTeenagerMode = teenagerMode;
        SPHelperTemp.getInstance().setBoolean("KEY_TEENAGER_MODE_FLAG", teenagerMode);
        if (teenagerMode) {//开启青少年模式时需要建表，失败则回退到常规模式
            // || short-circuits: creation stops at the first table that fails, and any failure
            // takes the rollback path with no navigation.
            if (!DBAdapter.getInstance().createShelfItem()
                    || !DBAdapter.getInstance().createTableBookList()
                    || !DBAdapter.getInstance().createTableBookExt()) {
                this.isTeenagerMode = false;
                SPHelperTemp.getInstance().setBoolean("KEY_TEENAGER_MODE_FLAG", false);
                PluginRely.showToast(PluginRely.getAppContext().getString(R.string.enter_teenagers_mode_fail));
                return;
            }
        }
        // The extras tell ActivityBookShelf that the mode changed and ask for nav position 1.
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing shelf instance.
        Bundle bundle = new Bundle();
        bundle.putBoolean("changeMode", true);
        bundle.putInt("navPosition", 1);
        Intent intent = new Intent(APP.getCurrActivity(), ActivityBookShelf.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        PluginRely.getCurrActivity().startActivity(intent);
    }

    public boolean isTeenagerMode() {
        return isTeenagerMode;
    }
}
