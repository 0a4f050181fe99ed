/*
 * Reduces outside visibility requests to shown or gone, while setVisibilityCustom chooses which
 * visibility shown means; the mapped value reaches PlayTrendsView, which starts or stops the
 * animation.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlayTrendsViewCustomVisible extends PlayTrendsView{
    public int customVisibility;
    public boolean skipNextVisibility;
    public boolean visibleState;

    public PlayTrendsViewCustomVisible(Context context) {
        super(context);
        initDefaults();
    }

    public PlayTrendsViewCustomVisible(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public PlayTrendsViewCustomVisible(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    private void initDefaults() {
        customVisibility = View.VISIBLE;
        skipNextVisibility = false;
        visibleState = false;
    }

    @Override
    public void setVisibility(int visibility) {
        if(!skipNextVisibility){
            // Any non-VISIBLE request counts as hidden and becomes GONE below, so an outside
            // INVISIBLE is never applied as such.
            visibleState = visibility == View.VISIBLE;
        }
        skipNextVisibility = false;
        super.setVisibility(visibleState ? customVisibility : View.GONE);
    }

    /**
     * 子类 可用，说明 此时可见状态 不受外部影响
     */
    public void setVisibilityCustom(int customVisibleStatus){
        customVisibility = customVisibleStatus;
        // Keeps this call from overwriting visibleState; until an outside VISIBLE request arrives
        // the view stays GONE.
        skipNextVisibility = true;
        setVisibility(customVisibleStatus);
    }
}
