/*
 * Builds a fixed-height list footer that stacks three full-size children in one frame: a tappable
 * error text, a loading text and an end container holding a no-more text. All three start
 * invisible. setFooterHidden(false) and showLoadingState show the error or the loading text and
 * hide the other two, while showNoMore hides both texts before showing the end container. The
 * load-more listener is only stored here.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.function.Predicate;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.SuperRecycleView;
import com.vellelor.iReaderFree.R;

public class LoadFooterStateLayout extends FrameLayout {
    private TextView errorText;
    private TextView loadingText;
    public TextView endText;
    private RelativeLayout endContainer;
    SuperRecycleView.LoadMoreListener loadMoreListener;

    public LoadFooterStateLayout(@NonNull Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public LoadFooterStateLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context){
        // Clears any background so whatever lies behind the footer shows through.
        setBackgroundDrawable(null);

        errorText = new TextView(getContext());
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errorText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLightMinorDisable));
        errorText.setGravity(Gravity.CENTER);
        errorText.setText(R.string.tip_load_more_error);
        // Tapping the error text goes to LoadErrorClickListener, which is given this layout.
        errorText.setOnClickListener(new LoadErrorClickListener(this));
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(errorText, lp);

        loadingText = new TextView(getContext());
        loadingText.setText(getResources().getString(R.string.common_loadind_desc));
        loadingText.setTextColor(getResources().getColor(R.color.common_text_hint));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        loadingText.setGravity(Gravity.CENTER);
        lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(loadingText, lp);

        buildEndContainer();
        lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Side margins are 15/360 of the display width: on a 1080 px display each is 45 px.
        lp.leftMargin = DeviceInfor.DisplayWidth(getContext()) * 15 / 360;
        lp.rightMargin = DeviceInfor.DisplayWidth(getContext()) * 15 / 360;
        addView(endContainer, lp);
        // Fixes the footer at full width and 48 dp high.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(PluginRely.getAppContext(), 48)));
        // Children start invisible, not gone, so the footer still takes its 48 dp while blank.
        errorText.setVisibility(INVISIBLE);
        loadingText.setVisibility(INVISIBLE);
        endContainer.setVisibility(INVISIBLE);
    }

    /**
     * Builds the container only once; later calls return the same instance.
     */
    private RelativeLayout buildEndContainer() {
        if (endContainer == null) {
            endContainer = new RelativeLayout(getContext());

            RelativeLayout.LayoutParams params;
            endText = new TextView(getContext());
            // The id lets the divider lines be placed LEFT_OF and RIGHT_OF the text.
            endText.setId(R.id.id_recyleview_end_text);
            endText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            endText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLightMinorDisable));
            endText.setGravity(Gravity.CENTER);
            String noMoreValue = getResources().getString(R.string.tip_no_more);
            endText.setText(noMoreValue);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            textParams.leftMargin = textParams.rightMargin = Util.dipToPixel(PluginRely.getAppContext(), 5);
            endContainer.addView(endText, textParams);

            View lineLeft = new View(getContext());
            lineLeft.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_divider));
            // Each divider is 1 px tall and fills the space between a parent edge and the text;
            // both start GONE, so only the text shows.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.LEFT_OF, R.id.id_recyleview_end_text);
            endContainer.addView(lineLeft, params);
            lineLeft.setVisibility(View.GONE);

            View lineRight = new View(getContext());
            lineRight.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_divider));
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.id_recyleview_end_text);
            endContainer.addView(lineRight, params);
            lineRight.setVisibility(View.GONE);
        }
        return endContainer;
    }
    
    public void showNoMore(){
        // Also makes the footer itself visible, undoing setFooterHidden(true).
        setVisibility(VISIBLE);

        if (errorText != null) {
            errorText.setVisibility(View.INVISIBLE);
        }

        if (loadingText != null) {
            loadingText.setVisibility(View.INVISIBLE);
        }

        if (endContainer != null) {
            Util.showViews(endContainer);
        }
    }

    public void setFooterHidden(boolean hidden) {
        // Unhiding shows the error state, not loading; hiding only hides the footer and leaves the
        // children's states as they were.
        if (!hidden) {
            setVisibility(VISIBLE);
            errorText.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.INVISIBLE);
            endContainer.setVisibility(View.INVISIBLE);
        }else{
            this.setVisibility(View.INVISIBLE);
        }
    }

    public void showLoadingState(){
        // Leaves the footer's own visibility alone, so after setFooterHidden(true) the loading
        // text stays unseen until the footer is shown again.
        errorText.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        endContainer.setVisibility(View.INVISIBLE);
    }

    public void setEndText(String value) {
        // Replaces the default no-more text set in buildEndContainer.
        if (endText != null) {
            endText.setText(value);
        }
    }

    public void setErrorText(String value) {
        if (errorText != null) {
            errorText.setText(value);
        }
    }

    public void setLoadMoreListener(SuperRecycleView.LoadMoreListener listener) {
        loadMoreListener = listener;
    }
}
