/*
 * Supplies the TTS-specific settings that AudioNotificationServiceBase works from by overriding
 * its getters. These settings are the activity class, the action strings that show, update and
 * clear the notification, and the action names for close, next, play/pause and previous. The class
 * keeps no state of its own, and every getter returns a constant.
 */
package com.torbedor.iReader.read.Tts;

import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;

public class NewTTSService extends AudioNotificationServiceBase {

    public static final int NOTIFICATION_ID2 = 3;
    /**
     * 创建通知栏
     */
    public static final String SHOW_NOTIFICATION_ACTION = "com.torbedor.ireader.tts.shownotification";
    /**
     * 更新通知栏
     */
    public static final String UPDATE_NOTIFICATION_ACTION = "com.torbedor.ireader.tts.updatenotification";

    /**
     * 清楚通知栏
     */
    public static final String CLEAR_NOTIFICATION_ACTION = "com.torbedor.ireader.tts.clearnotification";

    @Override
    public Class getActivityClass() {
        // The activity class reported to the base is ClubPlayerActivity.
        return ClubPlayerActivity.class;
    }

    @Override
    public String getForegroundAction() {
        // Null means this service gives no foreground action string; the background action below
        // is null in the same way.
        return null;
    }

    @Override
    public String getBackgroundAction() {
        return null;
    }

    @Override
    public String getStopAction() {
        return CLEAR_NOTIFICATION_ACTION;
    }

    @Override
    public String getStartAction() {
        return SHOW_NOTIFICATION_ACTION;
    }

    @Override
    public String getUpdateAction() {
        return UPDATE_NOTIFICATION_ACTION;
    }

    @Override
    public String getCloseActionName() {
        return "com.torbedor.iReader.tts.exit";
    }

    @Override
    public String getNextAction() {
        return "com.torbedor.iReader.tts.next";
    }

    @Override
    public String getPlayPauseAction() {
        return "com.torbedor.iReader.tts.play";
    }

    @Override
    public String getPreviousAction() {
        return "com.torbedor.iReader.tts.pre";
    }

    @Override
    public int getCurrentState() {
        // The reported state is a fixed constant and does not follow playback.
        return 3;
    }
}
