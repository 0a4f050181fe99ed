/*
 * Runs voice chapter playback through the VoicePlayer singleton. onStartCommand maps each intent
 * action to a player call: play a ChapterBean taken from the "task" extra, pause, stop, change
 * speed, or seek. The same intent then goes on to AudioNotificationServiceBase.onStartCommand. The
 * getter overrides give the base ClubPlayerActivity, this service's action strings, media action
 * names and notification id 2. The service keeps no playback state of its own; all of it lives in
 * VoicePlayer.
 */
package com.torbedor.iReader.service;

import android.content.Intent;

import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.voice3.VoicePlayer;

@VersionCode(750)
public class VoiceService extends AudioNotificationServiceBase {

    /**
     * Id 2 keeps this notification apart from SubscribeService, which uses 1.
     */
    public static final int notificationId = 2;
    public static final String showNotificationAction = "com.torbedor.ireader.voice.shownotification";
    public static final String updateNotificationAction = "com.torbedor.ireader.voice.updatenotification";
    public static final String clearNotificationAction = "com.torbedor.ireader.voice.clearnotification";
    /**
     * Returned by getBackgroundAction, and startForegroundAction by getForegroundAction, for the
     * base class's foreground switching.
     */
    public static final String stopForegroundAction = "com.torbedor.ireader.voice.stopforground";
    public static final String startForegroundAction = "com.torbedor.ireader.voice.startforground";
    public static final String playAction2 = "com.torbedor.ireader.voice.play";
    public static final String pauseAction2 = "com.torbedor.ireader.voice.pause";
    public static final String stopAction = "com.torbedor.ireader.voice.stop";
    public static final String speedAction = "com.torbedor.ireader.voice.speed";
    public static final String seekByAction = "com.torbedor.ireader.voice.seekby";
    public static final String setPlaylistAction = "com.torbedor.ireader.voice.setplaylist";

    private void handleStartForeground(Intent intent) {

    }

    private void pausePlayback(Intent intent) {
        VoicePlayer.getInstance().pause();
    }

    private void playChapter(Intent intent) {
        // The chapter comes from the "task" extra, and showDialog defaults to true. It is set on
        // the player before play so it applies to this chapter.
        ChapterBean chapter = (ChapterBean) intent.getSerializableExtra("task");
        VoicePlayer.getInstance().showPlayingDialog = intent.getBooleanExtra("showDialog", true);
        VoicePlayer.getInstance().play(chapter);

    }

    private void seekBy(Intent intent) {
        // The ChapterBean from the "task" extra is passed straight to the player's seekBy.
        ChapterBean chapter = (ChapterBean) intent.getSerializableExtra("task");
        VoicePlayer.getInstance().seekBy(chapter);
    }

    private void setSpeed(Intent intent) {
        // The speed defaults to 1 when the extra is absent; an exception from the player is logged
        // so the command still reaches the base class.
        float speed = intent.getFloatExtra("speed", 1);

        try {
            VoicePlayer.getInstance().setSpeed(speed);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void stopPlayback(Intent intent) {
        VoicePlayer.getInstance().stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        // A null intent skips dispatch and goes straight to the base class.
        if (intent != null) {

            String action = intent.getAction();
            // Actions not matched here fall to default and are only handled by the base class.
            switch (action) {
                case playAction2:
                    playChapter(intent);
                    break;
                case stopAction:
                    stopPlayback(intent);
                    break;
                case setPlaylistAction:
                    break;
                case pauseAction2:
                    pausePlayback(intent);
                    break;
                case speedAction:
                    setSpeed(intent);
                    break;
                case seekByAction:
                    seekBy(intent);
                    break;
                default:
                    break;
            }
        }

        // Every non-null intent, matched or not, is also passed to the base class, and its return
        // value is used.
        return super.onStartCommand(intent, flags, start_id);
    }

    @Override
    public Class getActivityClass() {
        return ClubPlayerActivity.class;
    }

    @Override
    public String getForegroundAction() {
        return startForegroundAction;
    }

    @Override
    public String getBackgroundAction() {
        return stopForegroundAction;
    }

    @Override
    public String getStopAction() {
        return clearNotificationAction;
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
    public String getCloseActionName() {
        return "com.torbedor.iReader.voice.media.exit";
    }

    @Override
    public String getNextAction() {
        return "com.torbedor.iReader.voice.media.next";
    }


    @Override
    public String getPlayPauseAction() {
        return "com.torbedor.iReader.voice.media.play";
    }

    @Override
    public String getPreviousAction() {
        return "com.torbedor.iReader.voice.media.pre";
    }

    @Override
    public int getCurrentState() {
        // Returns the notification id rather than a playback state.
        return notificationId;
    }

}
