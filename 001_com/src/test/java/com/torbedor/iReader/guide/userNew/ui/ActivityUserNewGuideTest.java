package com.torbedor.iReader.guide.userNew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.guide.userNew.ui.fragment.UserNewGuideFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.util.DbFileStore;
import guide.GuideManager;
import testsupport.FreshStart;

/**
 * The new-user guide. It cannot be left with back; however it ends, it records the version
 * (so it is not shown again) and opens the shelf with the link the app was started with.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityUserNewGuideTest {

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    @Test
    public void guideIgnoresBackAndOnFinishRecordsTheVersionAndOpensTheShelf() {
        Uri link = Uri.parse("ireader://iread/showdetail?bookid=5");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityUserNewGuide.class)
                .setData(link).putExtra("pushId", "7");
        ActivityUserNewGuide guide = Robolectric.buildActivity(ActivityUserNewGuide.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.getCoverFragmentManager().getTopFragment() instanceof UserNewGuideFragment);

        guide.onBackPressed();
        assertFalse(guide.isFinishing());
        assertEquals("", SPHelper.getInstance().getString("iReader_version", ""));

        guide.finish();
        assertEquals(Device.APP_UPDATE_VERSION, SPHelper.getInstance().getString("iReader_version", ""));
        assertEquals(Device.APP_UPDATE_VERSION, DbFileStore.readFile(2));
        Intent shelf = shadowOf(guide).getNextStartedActivity();
        assertEquals(ActivityBookShelf.class.getName(), shelf.getComponent().getClassName());
        assertEquals(link, shelf.getData());
        assertEquals("7", shelf.getStringExtra("pushId"));
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, shelf.getFlags() & flags);
    }

    @Test
    public void oneTimeGuidesAreDueOncePerUserType() {
        GuideManager.showDefaultGuide();
        assertTrue(GuideManager.shouldShow("GuideBookshelfSlide"));
        assertTrue(GuideManager.shouldShow("tts", GuideManager.USER_NEW));
        assertFalse(GuideManager.shouldShow("tts", GuideManager.USER_NEW));
        // A new user gets no upgrade guide.
        assertFalse(GuideManager.shouldShowGuide("tts"));

        GuideManager.showGuideForVersion("8.0.1");
        assertEquals("8.0.1", com.torbedor.iReader.DB.SPHelperTemp.getInstance().getString(GuideManager.KEY_GUIDE_VERSION, ""));
        assertTrue(GuideManager.shouldShowGuide("tts"));
        assertFalse(GuideManager.shouldShowGuide("tts"));
    }
}
