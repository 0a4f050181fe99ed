/*
 * Builds the reading screen's top bar: it inflates back, more, buy and common-read controls and
 * sends all their clicks through one listener. That listener reads the integer function ID stored
 * as each view's tag and passes it to menuBarListener together with this layout's ID and a
 * vertical position for a pop-up menu. updateBuyButton sets the buy button's visibility, text and
 * enabled state from an integer buy state, and hides it in teenager mode. updateCommonRead shows
 * or hides the common-read entry and its participant count from a ReadActivityResponse.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.ListenerMenuBar;

import app.report.ReadActivityResponse;

public class ReadHeadMenuLayout extends NightLinearLayout {
    //回退
    public ImageView backButton;
    //更多按钮
    public ImageView moreButton;
    //购买按钮和共读按钮
    public Button buyButton;
    public RelativeLayout commonReadLayout;
    public TextView commonReadNum;

    public ListenerMenuBar menuBarListener;

    /**
     * The shared handler maps each view to its action through the tag set in findViews: back 1,
     * more 4, buy 6, common read 34.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is unboxed to int, so every view given this listener must carry an integer
            // tag.
            int funID = (int) v.getTag();
            // The menu is anchored at this bar's top plus its top padding. For example, top 0 and
            // padding 24 give 24.
            int showPopMenuTopY = getTop() + getPaddingTop();
            if (menuBarListener != null) {
                // Rapid repeated taps are dropped, so one gesture triggers a single menu action.
                if (!Util.inQuickClick()) {
                    menuBarListener.onMenuBar(getId(), funID, 0, showPopMenuTopY);
                }
            }
        }
    };


    public ReadHeadMenuLayout(Context context) {
        this(context, null);
    }

    public ReadHeadMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.read_head_menu_layout, this);
        findViews();
    }

    private void findViews() {
        backButton = findViewById(R.id.read_back);
        moreButton = findViewById(R.id.read_more);
        buyButton = findViewById(R.id.menu_head_item_packageOrder);
        commonReadLayout = findViewById(R.id.read_common_read_layout);
        commonReadNum = findViewById(R.id.read_common_read_num);

        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        buyButton.setOnClickListener(clickListener);
        commonReadLayout.setOnClickListener(clickListener);
        backButton.setTag(1);
        moreButton.setTag(4);
        buyButton.setTag(6);
        commonReadLayout.setTag(34);
        // Separate day and night background colours are registered, presumably so the night base
        // class can switch between them.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.read_menu_bg));
        setNightBackground(ContextCompat.getColor(getContext(), R.color.nightReadLayout));
    }

    public View getMoreButton() {
        return moreButton;
    }

    /**
     * State 0 hides the button. State -1 shows an enabled, selected "buy book" button. Any other
     * value shows a disabled "already bought" button.
     */
    public void updateBuyButton(int buyState) {
        if (buyButton != null) {
            if (buyState == 0) {// 不显示
                buyButton.setVisibility(GONE);
            } else if (buyState == -1) {// 显示-购买全书
                buyButton.setVisibility(VISIBLE);
                buyButton.setText(R.string.buy_book);
                buyButton.setEnabled(true);
                buyButton.setSelected(true);
            } else {// 显示-已购买
                buyButton.setVisibility(VISIBLE);
                buyButton.setText(R.string.already_buy_book);
                buyButton.setEnabled(false);
            }
        }
        // Teenager mode hides the button whatever the buy state.
        if (TeenagerModeManager.getInstance().isTeenagerMode()) {
            buyButton.setVisibility(GONE);
        }
    }

    public void updateCommonRead(ReadActivityResponse readActivityResponse) {
        // A null response or null commonReadInfo leaves both views as they were.
        if (readActivityResponse != null && readActivityResponse.commonReadInfo != null) {
            if (readActivityResponse.commonReadInfo.activityNum >= 1) {
                commonReadLayout.setVisibility(VISIBLE);
            } else {
                commonReadLayout.setVisibility(GONE);
            }

            // The count appears only when there is exactly one activity with at least one
            // participant. From 1000 participants on, the max_number string is shown instead,
            // while for example 999 is shown as "999".
            if (readActivityResponse.commonReadInfo.activityNum == 1 && readActivityResponse.commonReadInfo.participantsNum > 0) {
                commonReadNum.setVisibility(VISIBLE);
                if (readActivityResponse.commonReadInfo.participantsNum >= 1000) {
                    commonReadNum.setText(getResources().getString(R.string.max_number));
                } else {
                    commonReadNum.setText(readActivityResponse.commonReadInfo.participantsNum + "");
                }
            } else {
                commonReadNum.setVisibility(GONE);
            }

            // Without a common-read URL the entry stops reacting to clicks. findViews is the only
            // place in this class that sets that listener.
            if (TextUtils.isEmpty(readActivityResponse.commonReadInfo.commonReadUrl)) {
                commonReadLayout.setOnClickListener(null);
            }

        }
    }

    @Override
    public boolean needStore() {
        return true;
    }

    public void setMenuBarListener(ListenerMenuBar menuBarListener) {
        this.menuBarListener = menuBarListener;
    }
}
