package com.torbedor.iReader.ui.view.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.FreshStart;

@RunWith(RobolectricTestRunner.class)
public class BookCoverViewTest {

    @Test
    public void aCoverClearedAndSetAgainIsShownAgain() throws Exception {
        FreshStart.reset();
        Context context = RuntimeEnvironment.getApplication();
        // The image loader as the app's start sets it up.
        VolleyLoader.getInstance().init(PATH.getCacheDir(), "lru");
        File png = new File(context.getFilesDir(), "cover.png");
        Bitmap bitmap = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A local book's cover (cover type 0) from its file.
        BookCoverView cover = new BookCoverView(context);
        cover.setCoverWidth(90);
        cover.setCover(1, 0, png.getPath());
        assertTrue(cover.hasCover());
        cover.setCover(1, -1, png.getPath());
        assertFalse(cover.hasCover());
        cover.setCover(1, 0, png.getPath());
        assertTrue(cover.hasCover());

        cover.setCover(1, "");
        assertFalse(cover.hasCover());
        cover.setCover(1, 0, png.getPath());
        assertTrue(cover.hasCover());
    }
}
