/*
 * Builds a row of segmented buttons from a list of TextPosition records and keeps each button's
 * state in that record. Each record becomes a CompoundButton_EX inside its own wrapper
 * LinearLayout. The wrapper takes the click and may carry a background. Fields are reused: end is
 * the module id, isItalic the checked state, isBold marks buttons gated by notifyWatcher, start
 * the wrapper background, and fontSize with color picks a drawable. The lookup methods assume
 * every child is such a wrapper whose first child is a tagged CompoundButton_EX, so
 * initModulesButton must run before them and no other views may be added.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import gallery.WatcherListener;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

import reader.listener.ViewDataListener;

import java.util.List;

import app.bookshelf.TextPosition;

/**
 * 控件(分段按钮)
 */
public class AliquotGroupLinearLayout_EX extends ThemeLinearLayout implements WatcherListener {

    public List<TextPosition> modules = null;

    public ViewDataListener moduleListener;

    public float textSize;

    public AliquotGroupLinearLayout_EX(Context context) {
        super(context);
    }

    public AliquotGroupLinearLayout_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing at all, not even check the button, until setListener_Module has supplied a
     * listener.
     */
    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moduleListener != null) {
                // The wrapper's tag is the same TextPosition object as its button's tag, and the
                // checked state is updated before the listener runs so it sees the new selection.
                checkedModule(((TextPosition) v.getTag()).end);
                moduleListener.onDataBind(v, (TextPosition) v.getTag());
            }
        }
    };

    /**
     * Text is set only when non-empty, so an update with empty text keeps the old label. A
     * drawable is applied only when fontSize and color are both non-zero.
     */
    private void applyModuleStyle(TextPosition moduleStyle, CompoundButton_EX button) {
        button.setChecked(moduleStyle.isItalic);
        button.setTag(moduleStyle);
        if (moduleStyle.text != null && !moduleStyle.text.equals("")) {
            button.setText(moduleStyle.text);
        }

        if (moduleStyle.fontSize != 0 && moduleStyle.color != 0) {
            // Gravity.CENTER means color is a background id, and a theme drawable wins over the
            // raw resource. Any other non-zero fontSize is a gravity for placing the drawable.
            if (moduleStyle.fontSize == Gravity.CENTER) {
                // 优先使用主题中的背景
                Drawable drawable = APP.mITheme.theme(moduleStyle.color);
                if (drawable != null) {
                    button.setBackgroundDrawable(drawable);
                } else {
                    button.setBackgroundResource(moduleStyle.color);
                }
            } else {
                button.setGravityDrawable(moduleStyle.fontSize, moduleStyle.color);
            }
        }
    }

    /**
     * Works like a radio group: every record's isItalic is rewritten, true only where end matches.
     * If nothing matches, all are unchecked, and duplicate ids are all checked.
     */
    public void checkedModule(int module_TH) {
        int size = getChildCount();
        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) ((LinearLayout) getChildAt(i)).getChildAt(0);
            moduleStyle = (TextPosition) button.getTag();
            boolean isChecked = moduleStyle.end == module_TH;
            moduleStyle.isItalic = isChecked;
            button.setChecked(isChecked);
        }
    }

    /**
     * Acts on the first button whose id matches pos and then stops, so a duplicate id later in the
     * row is left alone.
     */
    public void disableButton(int pos) {
        int size = getChildCount();
        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) ((LinearLayout) getChildAt(i)).getChildAt(0);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end != pos) {
                continue;
            }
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
            button = (CompoundButton_EX) ((LinearLayout) getChildAt(i)).getChildAt(0);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end != pos) {
                continue;
            }
            if (!button.isEnabled()) {
                button.setEnabled(true);
            }
            break;
        }
    }

    /**
     * Searches the stored list, not the children, and returns the first record with that id, or
     * null when the list is null or nothing matches.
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
            button = (CompoundButton_EX) ((LinearLayout) getChildAt(i)).getChildAt(0);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end == module_TH) {
                // Only the inner button is hidden; its wrapper stays in the row with its weighted
                // slot and click listener.
                button.setVisibility(GONE);
                break;
            }
        }
    }

    /**
     * groupBG 0 keeps the current background. The list is stored even when null or empty. Existing
     * children are not removed, so a second call adds a second set of buttons.
     */
    public void initModulesButton(List<TextPosition> pModules, int groupBG) {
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

        TextPosition moduleStyle = null;

        LinearLayout.LayoutParams param_parent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Weight 1 on every wrapper shares the row width among them.
        param_parent.weight = 1;
        param_parent.gravity = Gravity.CENTER;

        Context context = getContext();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        LinearLayout ll;
        for (int i = 0; i < COUNT; i++) {
            moduleStyle = modules.get(i);
            // Null entries are skipped, so child index and list index can differ, which is why
            // every lookup matches on end.
            if (moduleStyle == null)
                continue;

            // 每个按钮外包一层LinearLayout，点击事件设置在外层
            ll = new LinearLayout(getContext());
            CompoundButton_EX button = new CompoundButton_EX(context);
            button.setGravity(Gravity.CENTER);
            if (moduleStyle.text != null && !moduleStyle.text.equals("")) {
                // The text size defaults to font_size_medium only on first use and stays in the
                // field, so setTextSize must be called before this method to take effect.
                if (textSize == 0)
                    textSize = getResources().getDimension(
                            R.dimen.font_size_medium);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (moduleStyle.text != null && !moduleStyle.text.equals("")) {
                button.setTextColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
                button.setSingleLine(true);
            }

            applyModuleStyle(moduleStyle, button);
            ll.setOnClickListener(clickListener);
            if (moduleStyle.start != 0) {
                ll.setBackgroundResource(moduleStyle.start);
            }
            ll.setTag(moduleStyle);
            ll.setGravity(Gravity.CENTER);
            ll.setLayoutParams(lp);
            ll.addView(button);
            addView(ll, param_parent);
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
            button = (CompoundButton_EX) ((LinearLayout) getChildAt(i)).getChildAt(0);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.isBold) {
                if (!flag) {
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
     * Finds the first button whose id matches and copies text and start onto its existing record,
     * so isItalic, fontSize and color keep their old values before the style is reapplied.
     */
    public void updateModuleButton_TH(TextPosition pModule) {
        int size = getChildCount();
        CompoundButton_EX button = null;
        TextPosition moduleStyle = null;
        for (int i = 0; i < size; i++) {
            button = (CompoundButton_EX) ((LinearLayout) getChildAt(i)).getChildAt(0);
            moduleStyle = (TextPosition) button.getTag();
            if (moduleStyle.end != pModule.end) {
                continue;
            }

            moduleStyle.end = pModule.end;
            moduleStyle.text = pModule.text;
            moduleStyle.start = pModule.start;

            applyModuleStyle(moduleStyle, button);
            break;
        }
    }

}
