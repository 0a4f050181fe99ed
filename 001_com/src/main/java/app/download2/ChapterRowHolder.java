/*
 * Builds a chapter row in code and binds a ChapterBean to it for batch selection. The constructor
 * adds a RelativeLayout with the checkbox on the left and the title to its right. Below the title
 * it places a price label and then a horizontal group holding the duration and download-state
 * texts, and it ends the row with a thin divider. bindView sets texts and visibility from the
 * entry and installs checkbox and row listeners. These listeners ask a SelectionsPresenter, if one
 * was given through setPresenter, whether another item may be checked. Each accepted change
 * updates mCheckStatus and sends the batch-download-check broadcast through ActionManager.
 */
package app.download2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.TextViewTwoLinesTruncateMiddle;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.batch.selection.SelectionsPresenter;

public class ChapterRowHolder extends AbstractDownloadHolder<ChapterBean> {

    /**
     * Kept for string lookups in bindView. The view fields below are created once in the
     * constructor and reused across binds.
     */
    public Context context;
    public ThreeStateCheckBox checkBox;
    public TextViewTwoLinesTruncateMiddle titleView;
    public TextView priceView;
    public TextView stateView;
    public TextView durationView;

    /**
     * May be left null. The selection limit is checked only when this is a SelectionsPresenter;
     * otherwise every check is allowed.
     */
    public FragmentPresenter presenter;

    public ChapterRowHolder(LinearLayout itemLayout, Context context) {
        super(itemLayout, context);
        // 10dp converted to pixels, used for the row's vertical padding, the checkbox's right
        // margin and the divider's left inset.
        int p10 = Util.dipToPixel(10);
        this.context = context;
        RelativeLayout infoLayout = new RelativeLayout(context);
        infoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        infoLayout.setPadding(0, p10, 0, p10);
        checkBox = new ThreeStateCheckBox(context);
        // Each child gets an ID because the RelativeLayout rules below place views relative to one
        // another by ID; RIGHT_OF and BELOW have no anchor without one.
        checkBox.setId(R.id.id_download_iv_select);
        // The checkbox is 36dp square, pinned to the left edge and centred vertically.
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 36), Util.dipToPixel(context, 36)));
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).rightMargin = p10;
        infoLayout.addView(checkBox);
        titleView = new TextViewTwoLinesTruncateMiddle(context);
        titleView.setId(R.id.id_download_tv_audio);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).bottomMargin = Util.dipToPixel(8);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        infoLayout.addView(titleView);
        priceView = new TextView(context);
        priceView.setId(R.id.id_download_tv_buy);
        priceView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // This default label stays unless bindView sees asset status 0 or 1 and writes the is_free
        // or purchased string instead.
        priceView.setText(context.getString(R.string.selections_need_to_buy));
        priceView.setGravity(Gravity.CENTER);
        priceView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams) priceView.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams) priceView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        ((RelativeLayout.LayoutParams) priceView.getLayoutParams()).rightMargin = Util.dipToPixel(8);
        infoLayout.addView(priceView);
        // Duration and state sit in one horizontal group placed below the title and to the right
        // of the price label.
        LinearLayout downloadState = new LinearLayout(context);
        downloadState.setId(R.id.id_download_ll_status);
        downloadState.setOrientation(LinearLayout.HORIZONTAL);
        downloadState.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) downloadState.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams) downloadState.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, priceView.getId());
        infoLayout.addView(downloadState);
        durationView = new TextView(context);
        durationView.setId(R.id.id_download_tv_duration);
        durationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        durationView.setTextSize(12);
        durationView.setTextColor(Color.parseColor("#999999"));
        ((LinearLayout.LayoutParams) durationView.getLayoutParams()).rightMargin = Util.dipToPixel(8);
        downloadState.addView(durationView);
        stateView = new TextView(context);
        stateView.setId(R.id.id_download_tv_state);
        stateView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        stateView.setTextSize(12);
        // The state text is fixed here; bindView only shows or hides it according to isDownloaded.
        stateView.setText(this.context.getResources().getString(R.string.already_down_state));
        stateView.setTextColor(Color.parseColor("#999999"));
        downloadState.addView(stateView);
        itemLayout.addView(infoLayout);
        View line = new View(context);
        // Math.min caps the divider height at 2 pixels: if Util.dipToPixel returns 3 for 1dp, the
        // line is 2 pixels tall.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1)));
        ((LinearLayout.LayoutParams) layoutParams).leftMargin = p10;
        line.setBackgroundColor(Color.parseColor("#eeeeee"));
        itemLayout.addView(line, layoutParams);
    }

    public void setPresenter(FragmentPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bindView(AbstractDownloadHolder baseHolder, final ChapterBean data) {
        // The checkbox shows the entry's status as it stands, including the status 2 that
        // DownloadAdapter sets for downloaded chapters or chapters whose task already exists.
        checkBox.setState(data.getCheckedStatus());
        stateView.setVisibility(data.isDownloaded() ? View.VISIBLE : View.GONE);
        String name = data.mChapterName;
        titleView.setText(name);
        //时长
        String formatDuration = context.getString(R.string.downloaded_duration) + Util.getFormatDuration(data.mDuration);
        durationView.setText(formatDuration);
        // The price label is hidden for locked entries, that is asset status 2. For status 0 or 1
        // its text is replaced, and other values leave its current text.
        priceView.setVisibility(isLocked(data) ? View.GONE : View.VISIBLE);
        if (data.mAssetStatus == 0) {
            priceView.setText(context.getResources().getString(R.string.is_free));
        } else if (data.mAssetStatus == 1) {
            priceView.setText(context.getResources().getString(R.string.purchased));
        }
        // A partial checkbox gets no pressed background; this matches the row click handler, which
        // ignores partial rows.
        if (!checkBox.isPartial()) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(stateListDrawable);
        } else {
            itemView.setBackgroundDrawable(null);
        }
        // Listeners are replaced on every bind so they capture the current entry; otherwise a
        // reused row would act on the entry it showed before.
        checkBox.setListener(new ThreeStateCheckBox.ThreeStateCheckBoxListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                // Here the limit is asked only when checking, as in the row click, so unchecking
                // is always allowed.
                boolean canSelect = true;
                if (checked && presenter != null && presenter instanceof SelectionsPresenter) {
                    canSelect = ((SelectionsPresenter) presenter).canSelect();
                }
                // If the check is refused, only the toast is shown: the entry's status is left
                // unchanged and no broadcast is sent.
                if (!canSelect) {
                    PluginRely.showToast(R.string.select_max_num);
                    return;
                }
                data.mCheckStatus = checked ? 1 : 0;
                // The intent carries only its action, so receivers get no item data from it.
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Partial rows ignore clicks completely, so they can't be toggled from the row.
                if (checkBox.isPartial())
                    return;
                boolean canSelect = true;
                // The limit is asked only when the state is 0, meaning the click would check the
                // item; any other state skips the check.
                if (checkBox.getState() == 0 && presenter != null && presenter instanceof SelectionsPresenter) {
                    canSelect = ((SelectionsPresenter) presenter).canSelect();
                }
                if (canSelect) {
                    // For example, state 1 sets mCheckStatus to 0 and state 0 sets it to 1, and
                    // this happens before the widget toggles.
                    data.mCheckStatus = checkBox.getState() == 1 ? 0 : 1;
                    checkBox.toggleState();
                    ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
                } else {
                    PluginRely.showToast(R.string.select_max_num);
                }
            }
        });
    }

    @Override
    public boolean isLocked(ChapterBean data) {
        // Only asset status 2 counts as locked. Statuses 0 and 1 are the values that bindView
        // labels with the is_free and purchased strings.
        return data.mAssetStatus == 2;
    }
}
