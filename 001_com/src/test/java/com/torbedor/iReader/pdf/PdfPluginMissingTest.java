package com.torbedor.iReader.pdf;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

import java.io.File;

import okhttp3.HttpUrl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.TestServer;

/**
 * A PDF is read by the PDF plug-in, which this install does not have: the reader asks the
 * server for it and, when the server has none, offers to try again.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPluginMissingTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void pdfWithoutThePluginAsksTheServerForItAndOffersARetry() throws Exception {
        prepareDevice();
        File pdf = write("Doc.pdf", "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        Intent intent = importAndOpen(pdf);
        assertEquals(PDFReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(pdf.getPath(), intent.getStringExtra(PDFReaderActivity.KEY_FILE_PATH));

        onTop(PDFReaderActivity.class);
        ActivityController<PDFReaderActivity> reader = Robolectric.buildActivity(PDFReaderActivity.class, intent).setup();
        assertTrue(reader.get().readerFragment instanceof LoadPluginFragment);
        LoadPluginFragment loader = (LoadPluginFragment) reader.get().readerFragment;
        HttpUrl asked = TestServer.url(server.awaitRequest("/zyapi/bookstore/plugins"));
        assertEquals("pluginweb_pub_pdf", asked.queryParameter("plugin_id"));
        assertEquals("0", asked.queryParameter("plugin_version"));

        waitFor(() -> loader.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loader.loadingLayout.getVisibility());
        // Retry: the loader asks again and, with still no plug-in on the server, says so again.
        click(loader.errorLayout);
        waitFor(() -> server.requests().stream().filter(r -> TestServer.url(r).encodedPath().equals("/zyapi/bookstore/plugins")).count() == 2);
        waitFor(() -> loader.errorLayout.getVisibility() == View.VISIBLE);
        assertFalse(reader.get().isFinishing());
    }
}
