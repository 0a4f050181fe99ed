package com.torbedor.iReader.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torbedor.iReader.app.PATH;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.util.CrashCleaner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Throwable> handedOn = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() {
        // The handler the app found at start-up is replaced by one that records what reaches it.
        before = CrashHandler.getInstance().defaultHandler;
        CrashHandler.getInstance().defaultHandler = (thread, e) -> handedOn.add(e);
    }

    @After
    public void tearDown() {
        CrashHandler.getInstance().defaultHandler = before;
    }

    private static Thread crash(String message) {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        return thread;
    }

    private static String logs() throws Exception {
        StringBuilder all = new StringBuilder();
        File[] files = new File(PATH.getLogDir()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("crash_")) {
                all.append(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }

    @Test
    public void aCrashIsWrittenToTheLogAndHandedOn() throws Exception {
        // Installed when the application is attached.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Thread thread = crash("boom-1");
        thread.start();
        thread.join();
        String log = logs();
        assertTrue(log, log.contains("IllegalStateException: boom-1"));
        assertTrue(log, log.contains("thread: worker"));
        assertTrue(log, log.contains("app: " + app.getPackageName()));
        assertEquals(1, handedOn.size());
        assertEquals("boom-1", handedOn.get(0).getMessage());

        // A thread the app asked to ignore is logged but not handed on.
        Thread ignored = crash("boom-2");
        CrashHandler.getInstance().wrapIgnoreThread(ignored);
        ignored.start();
        ignored.join();
        assertTrue(logs().contains("boom-2"));
        assertEquals(1, handedOn.size());
    }

    @Test
    public void repeatedCrashesDropTheInstalledHotfix() throws Exception {
        File patch = CrashCleaner.getPatchFile(app);
        FileOutputStream out = new FileOutputStream(patch);
        out.write(new byte[] {1, 2, 3});
        out.close();
        for (int i = 0; i < CrashCleaner.MAX_CRASHES - 1; i++) {
            Thread thread = crash("again");
            thread.start();
            thread.join();
            assertTrue(patch.exists());
        }
        Thread thread = crash("last");
        thread.start();
        thread.join();
        assertFalse(patch.exists());
        assertNotNull(handedOn.get(handedOn.size() - 1));
    }
}
