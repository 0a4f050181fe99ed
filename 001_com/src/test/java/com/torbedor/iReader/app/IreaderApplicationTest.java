package com.torbedor.iReader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.crashcollect.CrashHandler;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.ConfigManager;
import privacy.PrivacyDialogHelper;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * The process start. IreaderApplication is created by Robolectric for the test as for a
 * new process; the init that WelcomeActivity's worker thread runs once the user has agreed
 * (APP.initAPPOnWelcome, APP.initOnThread) loads the domain config from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class IreaderApplicationTest {

    static final String CONFIG = "/zybk/api/sys/conf?name=domain";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    @Test
    public void processStartInstallsCrashHandlerThenLoadsAndKeepsTheDomainConfig() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), IreaderApplication.getInstance());
        assertSame(RuntimeEnvironment.getApplication(), APP.getAppContext());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        server.enqueue(CONFIG, new MockResponse().setBody("{\"code\":0,\"body\":{\"domain\":{"
                + "\"hosts\":{\"ir.bookhub.example\":\"ir2.bookhub.example\"},"
                + "\"https\":{\"enable\":true,\"hosts\":[\"push.bookhub.example\"]}}}}"));
        PrivacyDialogHelper.applyPrivacyChoice(true);
        runStartInit();

        assertNotNull(server.awaitRequest(CONFIG));
        server.awaitCallsDone();
        ConfigManager config = ConfigManager.getInstance();
        assertEquals("ir2.bookhub.example", config.mapHost("ir.bookhub.example"));
        assertEquals("https://push.bookhub.example/a?b=1", config.processUrl("http://push.bookhub.example/a?b=1"));
        assertEquals("http://log.readapp.example/a", config.processUrl("http://log.readapp.example/a"));
        // Kept for the next start, which applies it before any answer comes.
        JSONObject saved = new JSONObject(SPHelper.getInstance().getString(ConfigManager.SP_KEY_CONFIG, ""));
        assertEquals("ir2.bookhub.example", saved.getJSONObject("hosts").getString("ir.bookhub.example"));
    }

    @Test
    public void configAnswersWithoutATableLeaveTheKeptOneInForce() throws Exception {
        SPHelper.getInstance().setString(ConfigManager.SP_KEY_CONFIG,
                "{\"hosts\":{\"ir.bookhub.example\":\"kept.bookhub.example\"}}");
        // Consent applies the kept table.
        PrivacyDialogHelper.applyPrivacyChoice(true);
        ConfigManager config = ConfigManager.getInstance();
        assertEquals("kept.bookhub.example", config.mapHost("ir.bookhub.example"));

        String[] answers = {"{\"code\":1,\"body\":{\"domain\":{\"hosts\":{\"ir.bookhub.example\":\"x.example\"}}}}",
                "{\"code\":0,\"body\":{}}", "not json"};
        for (String answer : answers) {
            server.enqueue(CONFIG, new MockResponse().setBody(answer));
            config.fetch();
            assertNotNull(server.awaitRequest(CONFIG));
            server.awaitCallsDone();
            assertEquals(answer, "kept.bookhub.example", config.mapHost("ir.bookhub.example"));
        }
        server.enqueue(CONFIG, new MockResponse().setResponseCode(500));
        config.fetch();
        server.awaitCallsDone();
        assertEquals("kept.bookhub.example", config.mapHost("ir.bookhub.example"));
        assertEquals("{\"hosts\":{\"ir.bookhub.example\":\"kept.bookhub.example\"}}",
                SPHelper.getInstance().getString(ConfigManager.SP_KEY_CONFIG, ""));
    }

    /** What WelcomeActivity's init thread runs first. */
    static void runStartInit() throws InterruptedException {
        Thread init = new Thread(new Runnable() {
            @Override
            public void run() {
                APP.initAPPOnWelcome();
                APP.initOnThread();
            }
        });
        init.start();
        init.join(20_000);
        assertTrue(APP.isInited());
    }
}
