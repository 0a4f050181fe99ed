package com.torbedor.iReader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Subscription audio. The store plug-in plays it and asks the app for its notification
 * (PluginRely.startService with type 1, SubscribeService); the notification opens
 * SubscribeDetailActivity, which shows the plug-in's detail page, or, the plug-in not being
 * installed, its loading page.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeServiceTest {

    private static final String DETAIL_URL = "plugin://pluginweb_pub_bookstore/SubscribeDetailFragment?id=7";

    private ServiceController<SubscribeService> service;

    private void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SubscribeService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(SubscribeService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pluginAsks(String action, Bundle bundle) {
        PluginRely.startService(1, RuntimeEnvironment.getApplication(), bundle, action);
    }

    @Test
    public void notificationOpensTheSubscriptionDetailPage() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "每日早读");
        bundle.putString("message", "第7期");
        bundle.putInt("status", 3);
        bundle.putString("url", DETAIL_URL);
        pluginAsks(SubscribeService.showNotificationAction, bundle);
        deliver();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("每日早读", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("第7期", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SubscribeDetailActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("notification_source")); // only the TTS notification marks itself
        SubscribeDetailActivity detail = Robolectric.buildActivity(SubscribeDetailActivity.class, open).setup().get();
        BaseFragment page = detail.getCoverFragmentManager().getTopFragment();
        assertTrue(page instanceof LoadPluginFragment);
        assertEquals("pluginweb_pub_bookstore", page.getArguments().getString("pluginId"));
        assertEquals(DETAIL_URL, page.getArguments().getString("url"));
    }

    @Test
    public void clearedNotificationIgnoresLaterUpdatesUntilShownAgain() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "每日早读");
        bundle.putInt("status", 3);
        pluginAsks(SubscribeService.showNotificationAction, bundle);
        deliver();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        pluginAsks(SubscribeService.clearNotificationAction, null);
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        Bundle paused = new Bundle();
        paused.putInt("status", 4);
        pluginAsks(SubscribeService.updateNotificationAction, paused);
        deliver();
        assertTrue("a cleared notification stays away", shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        pluginAsks(SubscribeService.showNotificationAction, bundle);
        deliver();
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void subscriptionShownWhilePausedStillGetsItsNotification() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "每日早读");
        bundle.putInt("status", 4);
        pluginAsks(SubscribeService.showNotificationAction, bundle);
        deliver();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("每日早读", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void notificationAskedForWithoutDetailsShowsInsteadOfCrashing() {
        pluginAsks(SubscribeService.showNotificationAction, null);
        deliver();

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void detailPageWithoutAPageToShowCloses() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SubscribeDetailActivity.class);
        SubscribeDetailActivity detail = Robolectric.buildActivity(SubscribeDetailActivity.class, open).setup().get();
        assertTrue(detail.isFinishing());
    }
}
