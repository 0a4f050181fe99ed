package com.torbedor.iReader.service;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.torbedor.iReader.View.box.ScreenFilterView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.read.ui.ReaderTestSupport;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReaderFree.R;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The eye-protection filter, switched on in the reading settings the reader opens: the
 * setting is kept and the filter service lays its tinted view over the screen; off removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class EyeProtectionTest {

    /** The filter service's intent among those next gives (the app's start-up work starts and stops others). */
    private static Intent filterService(Supplier<Intent> next) {
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (intent.getComponent() != null && ScreenFilterService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void eyeProtectionSwitchLaysTheFilterOverTheScreenAndTakesItAway() throws Exception {
        prepareDevice();
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(writeTxt("Eye.txt", 2, 20)));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        View page = fragment.contentRoot;
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        click(BookBrowserFragment.getReadMenuBar(fragment).mFooterMenuLayout.tabLayout.getChildAt(1));
        shadowIdleFor(400);
        click(BookBrowserFragment.getReadMenuBar(fragment).mFooterMenuLayout.settingLayout.findViewById(R.id.more_setting));
        Intent settings = shadowOf(reader.get()).getNextStartedActivityForResult().intent;

        onTop(ActivityContainer.class);
        ActivityController<ActivityContainer> page2 = Robolectric.buildActivity(ActivityContainer.class, settings).setup();
        shadowIdleFor(500);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) {
            // Services started on the way here.
        }
        click(page2.get().findViewById(R.id.setting_eye_protect));
        assertTrue(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        assertEquals("Eye protection on", latestToast());
        Intent start = filterService(app::getNextStartedService);
        assertNotNull(start);

        ServiceController<ScreenFilterService> service = Robolectric.buildService(ScreenFilterService.class, start).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ScreenFilterView filter = service.get().filterView;
        assertNotNull(filter);
        assertTrue(filter.isShow());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(filter));

        while (app.getNextStoppedService() != null) {
            // Services stopped on the way here.
        }
        click(page2.get().findViewById(R.id.setting_eye_protect));
        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        assertNotNull(filterService(app::getNextStoppedService));
        service.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(filter));
    }
}
