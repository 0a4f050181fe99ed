/*
 * Full-width dialog holding one switch for the EPUB font-change option. onCreate sets the switch
 * from mEnableEpubChangeFont before attaching changeListener, so the initial state triggers no
 * save. Each later toggle writes the config through changeEpubFont, notifies GlobalObserver,
 * updates the switch's content description and shows a success toast.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ZYToast;

/**
 * EPUB 字体切换开关弹窗
 */
public class EpubSettingFontDilaog extends BaseDialog {
    public SwitchCompat switchButton;
    public EpubSettingFontDilaog(Context context) {
        super(context, R.style.EpubSettingFontDilaog);
        getWindow().setWindowAnimations(R.style.Animation_menuAnim);
    }

    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_epub_font_setting);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        switchButton.setOnCheckedChangeListener(changeListener);
        // The content description ends in on or off to match the current setting.
        Util.setContentDesc(switchButton,"epub_support_change_font/" +
                (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont ? "on" : "off"));
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * onCreate attaches it.
     */
    public CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ConfigMgr.getInstance().getReadConfig().changeEpubFont(isChecked);
            GlobalObserver.getInstance().notifyEpubFontSwitchChange(isChecked);
            Util.setContentDesc(switchButton,"epub_support_change_font/" + (isChecked ? "on" : "off" ));
            ZYToast.Toast(R.string.set_success);
        }
    };
}
