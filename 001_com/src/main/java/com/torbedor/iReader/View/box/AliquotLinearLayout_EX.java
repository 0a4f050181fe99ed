/*
 * Builds a row of segmented buttons from TextPosition records, with each CompoundButton_EX added
 * directly as a child and carrying its record as its tag. The record drives the button: end is the
 * module id, isItalic the checked state, isBold marks buttons gated by notifyWatcher, start the
 * button background, and fontSize with color a drawable. Every lookup casts children straight to
 * CompoundButton_EX, so initModulesButton must fill the row first and no other child type may be
 * added.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import gallery.WatcherListener;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

import reader.listener.ViewDataListener;

import java.util.List;

import app.bookshelf.TextPosition;

/**
 * 控件(分段按钮)
 */
public class AliquotLinearLayout_EX extends ThemeLinearLayout implements WatcherListener

{

    public List<TextPosition> modules = null;

    public ViewDataListener moduleListener;

    public float textSize;

    public AliquotLinearLayout_EX(Context context) {
        super(context);
    }

    public AliquotLinearLayout_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the grouped variant, a click only notifies the listener; the checked state changes
     * only when the caller then calls checkedModule.
     */
    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moduleListener != null) {
                moduleListener.onDataBind(v, (TextPosition) v.getTag());
            }
        }
    };

    /**
     * Non-zero start sets the button's own background. Text is replaced only when non-empty, and a
     * drawable needs both fontSize and color to be non-zero.
     */
    private void applyModuleStyle(TextPosition moduleStyle, CompoundButton_EX button) {
        if (moduleStyle.start != 0)
            button.setBackgroundResourceId(moduleStyle.start);

        button.setChecked(moduleStyle.isItalic);
        button.setTag(moduleStyle);
        if (moduleStyle.text != null && !moduleStyle.text.equals("")) {
            button.setText(moduleStyle.text);
        }

        if (moduleStyle.fontSize != 0 && moduleStyle.color != 0) {
            // Gravity.CENTER turns color into the button drawable; any other non-zero fontSize
            // places color at that gravity.
            if (moduleStyle.fontSize == Gravity.CENTER) {
                button.setButtonDrawable(moduleStyle.color);
            } else {
                button.setGravityDrawable(moduleStyle.fontSize, moduleStyle.color);
            }
        }
    }

    /**
     * Rewrites isItalic on every record so only buttons whose end equals module_TH are checked;
     * with no match, all end unchecked.
     */
    public void checkedModule(int module_TH) {
        int size = getChildCount();
        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) getChildAt(i);
            moduleStyle = (TextPosition) button.getTag();
            boolean isChecked = moduleStyle.end == module_TH;
            moduleStyle.isItalic = isChecked;
            button.setChecked(isChecked);
        }
    }

    /**
     * Stops at the first matching id, so later duplicates are unaffected; a button already
     * disabled is left as is.
     */
    public void disableButton(int pos) {
        int size = getChildCount();
        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) getChildAt(i);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end != pos)
                continue;
            if (button.isEnabled()) {
                button.setEnabled(false);
            }
            break;
        }
    }

    public void enabledButton(int pos) {
        int size = getChildCount();
        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) getChildAt(i);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end != pos)
                continue;
            if (!button.isEnabled()) {
                button.setEnabled(true);
            }
            break;
        }
    }

    /**
     * Looks in the stored list, returning the first record whose end matches, or null when the
     * list is null or nothing matches.
     */
    public TextPosition getModule(int module_TH) {
        int COUNT = modules == null ? 0 : modules.size();
        TextPosition module = null;
        for (int i = 0; i < COUNT; i++) {
            module = modules.get(i);
            if (module_TH == module.end)
                return module;
        }
        return null;
    }

    public void goneButton(int module_TH) {
        int size = getChildCount();
        TextPosition moduleStyle = null;
        CompoundButton_EX button = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) getChildAt(i);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end == module_TH) {
                // With GONE the button gives up its space, so the remaining weighted buttons widen
                // to fill the row.
                button.setVisibility(GONE);
                break;
            }
        }
    }

    /**
     * groupBG 0 keeps the current background. Children are added without clearing old ones, so
     * repeated calls stack buttons.
     */
    public void initModulesButton(List<TextPosition> pModules, int groupBG, boolean isTTS_In) {

        if (groupBG != 0)
            setBackgroundID(groupBG);

        modules = pModules;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        if (modules == null)
            return;

        int COUNT = modules.size();
        if (COUNT <= 0)
            return;

        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;

        // One params object is shared by all buttons: weight 1 splits the row evenly, and
        // paddingGroupTop sets top and bottom margins, plus left and right margins when isTTS_In
        // is true.
        LinearLayout.LayoutParams Type_param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        Type_param.weight = 1;
        // 上下留边距
        int pading = (int) getResources().getDimension(R.dimen.paddingGroupTop);
        Type_param.topMargin = pading;
        Type_param.bottomMargin = pading;

        // TTS框左右留有间隙
        if (isTTS_In) {
            Type_param.leftMargin = pading;
            Type_param.rightMargin = pading;
        }

        Type_param.gravity = Gravity.CENTER;

        Context context = getContext();
        for (int i = 0; i < COUNT; i++) {
            moduleStyle = modules.get(i);
            // Null entries are skipped, so child positions may not match list positions; all
            // lookups match by end instead.
            if (moduleStyle == null)
                continue;

            button = new CompoundButton_EX(context);
            button.setGravity(Gravity.CENTER);
            if (moduleStyle.text != null && !moduleStyle.text.equals("")) {
                // font_size_medium is used only if no size was set beforehand, and the value then
                // stays in textSize for later calls.
                if (textSize == 0)
                    textSize = getResources().getDimension(
                            R.dimen.font_size_medium);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (moduleStyle.text != null && !moduleStyle.text.equals("")) {
                button.setTextColor(getResources().getColor(R.color.color_dark_text_secondary));
                button.setSingleLine(true);
                // Long labels are cut in the middle on a single line.
                button.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));

            }

            button.setOnClickListener(clickListener);
            applyModuleStyle(moduleStyle, button);

            addView(button, Type_param);
        }
    }

    @Override
    public synchronized void notifyWatcher(Object Params) {
        if (Params == null) {
            return;
        }

        int count = (Integer) Params;
        CompoundButton_EX button;
        TextPosition moduleStyle;
        int size = getChildCount();
        boolean flag = (count <= 0) ? true : false;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) getChildAt(i);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.isBold) {
                if (!flag) {// 启用
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        }
    }

    public void setListener_Module(ViewDataListener l) {
        moduleListener = l;
    }

    public void setTextSize(float f) {
        textSize = f;
    }

    /**
     * Matches on end, copies text and start into the button's existing record, then reapplies
     * style, so a new start changes the button background while the checked state and drawable
     * settings stay as they were.
     */
    public void updateModuleButton_TH(TextPosition pModule) {
        int size = getChildCount();
        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) getChildAt(i);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end != pModule.end)
                continue;

            moduleStyle.end = pModule.end;
            moduleStyle.text = pModule.text;
            moduleStyle.start = pModule.start;

            applyModuleStyle(moduleStyle, button);
            break;
        }
    }

}
