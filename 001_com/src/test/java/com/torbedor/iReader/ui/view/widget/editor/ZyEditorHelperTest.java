package com.torbedor.iReader.ui.view.widget.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.vellelor.iReaderFree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misc.MiscFixture;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * The comment editor the helper puts over the current page.
 */
@RunWith(RobolectricTestRunner.class)
public class ZyEditorHelperTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    @Test
    public void emoticonPanelDeleteRemovesTypedTextButNotTheReplyPrefix() {
        HomeSettingFragment page = MiscFixture.open(HomeSettingFragment.class, null);
        String prefix = String.format(APP.getString(R.string.editor_hint_reply_pre), "Ann");
        Bundle extras = new Bundle();
        extras.putString(ZyEditorHelper.BUNDLE_EDITTEXT_FIXPRE_STR, prefix);
        ZyEditorHelper.showEditor(extras, null, null, null);
        MiscFixture.idle();
        ZyEditText edit = page.mEditorView.getViewEditText();
        View delete = page.mEditorView.findViewById(R.id.zyeditor_emot_del);

        edit.append("ok");
        delete.performClick();
        assertEquals(prefix + "o", edit.getText().toString());
        delete.performClick();
        delete.performClick();
        assertEquals(prefix, edit.getText().toString());
    }

    @Test
    public void textTypedAfterAColouredReplyPrefixIsNotRed() {
        HomeSettingFragment page = MiscFixture.open(HomeSettingFragment.class, null);
        String prefix = String.format(APP.getString(R.string.editor_hint_reply_pre), "Ann");
        ZyEditorHelper.showEditor(new Bundle(), null, null, null);
        MiscFixture.idle();
        ZyEditText edit = page.mEditorView.getViewEditText();
        // What the topic editor's style bar (entrance 1) installs: the caret's style is tracked.
        edit.setZyUIUpdateListener(new ZyEditText.IZyUIUpdateListener() {
            public void updateStyleBold(boolean hasBold) {}
            public void updateStyleRed(boolean hasRed) {}
            public void updateInsertBook(boolean hasBook) {}
            public void updateInsertImg(boolean hasImg) {}
        });
        edit.setFixPre(prefix, Color.BLUE);
        edit.append("ok");

        edit.setSelection(prefix.length());
        assertFalse(edit.isCurCursorRed());
        // Red switched on and off again at the prefix end leaves the prefix its own colour.
        edit.setStyleColorRed();
        edit.clearStyleColorRed();
        edit.getText().insert(prefix.length(), "so ");
        assertEquals(prefix + "so ok", edit.getText().toString());
        assertEquals(0, edit.getText().getSpans(prefix.length(), edit.length(), ForegroundColorSpan.class).length);
        assertEquals(prefix.length(), edit.getText().getSpanEnd(edit.fixPrefixSpan));
    }

    @Test
    public void aDraftRestoredInAReplyKeepsOnePrefix() {
        HomeSettingFragment page = MiscFixture.open(HomeSettingFragment.class, null);
        String prefix = String.format(APP.getString(R.string.editor_hint_reply_pre), "Ann");
        Bundle extras = new Bundle();
        extras.putString(ZyEditorHelper.BUNDLE_EDITTEXT_FIXPRE_STR, prefix);
        ZyEditorHelper.showEditor(extras, null, null, null);
        MiscFixture.idle();
        ZyEditText edit = page.mEditorView.getViewEditText();
        edit.setTextFromCache(1, "topic-7");
        edit.append("ok");

        edit.saveCache(1);
        edit.setText("");
        edit.setTextFromCache(1, "topic-7");
        assertEquals(prefix + "ok", edit.getText().toString());
    }
}
