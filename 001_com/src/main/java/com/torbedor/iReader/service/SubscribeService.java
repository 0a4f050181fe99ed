/*
 * Configures AudioNotificationServiceBase for subscription audio. It gives the base
 * SubscribeDetailActivity as the activity to open, its own show, update and clear action strings,
 * media action names for play and exit, and notification id 1. The foreground and background
 * actions return null.
 */
package com.torbedor.iReader.service;

import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;

public class SubscribeService extends AudioNotificationServiceBase {

    /**
     * Id 1 keeps this notification apart from VoiceService, which uses 2.
     */
    public static final int notificationId = 1;
    public static final String showNotificationAction = "com.torbedor.ireader.subscribe.shownotification";
    public static final String updateNotificationAction = "com.torbedor.ireader.subscribe.updatenotification";
    public static final String clearNotificationAction = "com.torbedor.ireader.subscribe.clearnotification";


    @Override
    public Class getActivityClass() {
        return SubscribeDetailActivity.class;
    }

    @Override
    public String getForegroundAction() {
        // Null here and in getBackgroundAction: this service defines no foreground or background
        // switch action.
        return null;
    }

    @Override
    public String getBackgroundAction() {
        return null;
    }

    @Override
    public String getStartAction() {
        return showNotificationAction;
    }

    @Override
    public String getUpdateAction() {
        return updateNotificationAction;
    }

    @Override
    public String getStopAction() {
        return clearNotificationAction;
    }

    @Override
    public String getPlayPauseAction() {
        return "com.torbedor.iReader.subscribe.media.play";
    }

    @Override
    public String getCloseActionName() {
        return "com.torbedor.iReader.subscribe.media.exit";
    }

    @Override
    public String getNextAction() {
        return "" ;
    }

    @Override
    public String getPreviousAction() {
        return "" ;
    }


    /**
     * Returns the notification id rather than a playback state.
     */
    @Override
    public int getCurrentState() {
        return notificationId;
    }

}
