/*
 * Renders one reading note as a list row: the quoted passage, the user's remark, a date line and a
 * highlight marker, with taps passed on to the holder's itemClickListener. The constructor sets
 * colors, gradients and the highlight shape once, based on the night-mode setting at creation
 * time. bindData refills every view for each note. It writes the remark's fold state back into the
 * IdeaNote so that a later bind restores it, and the more icon reports a window position for a
 * popup placed below it.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.view.widget.StretchTextView;
import com.torbedor.iReader.ui.window.WindowLineNote;

import listener.ItemClickListener;

public class BookNoteHolder extends BaseHolder<View, BasePresenter, IdeaNote> {

    public Drawable highlightDrawable;
    public ImageView highlightLabel;
    public TextView dateView;
    public ImageView privacyIcon;
    public ImageView moreIcon;
    public StretchTextView contentView;
    public StretchTextView quotationView;
    public LinearLayout commentLayer;
    public TextView likeCountView;
    public TextView commentCountView;

    public Context context;
    /**
     * Gradient colors pair by index with the matching positions array, and both go to the
     * StretchTextView in the constructor; night mode replaces the color arrays but keeps the
     * positions.
     */
    public int[] contentGradientColors = {0x00ffffff, 0x99ffffff, 0xffffffff};
    public float[] contentGradientPositions = {0f, 0.1f, 1f};
    public int[] quoteGradientColors = {0x00ffffff, 0xffffffff, 0xffffffff};
    public float[] quoteGradientPositions = {0f, 0.1f, 1f};


    public BookNoteHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.item_read_booknote, parent, false));
        this.context = context;

        // Night mode is read only here, so holders built before a mode switch keep their old
        // gradients and highlight shape.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            contentGradientColors = new int[]{0x001F1E1C, 0x991F1E1C, 0xff1F1E1C};
            quoteGradientColors = new int[]{0x00242321, 0x99242321, 0xff242321};
            highlightDrawable = context.getResources().getDrawable(R.drawable.shape_read_note_highlight_night);
        } else {
            highlightDrawable = context.getResources().getDrawable(R.drawable.shape_read_note_highlight);
        }

        highlightLabel = itemView.findViewById(R.id.label_highlight);
        dateView = itemView.findViewById(R.id.date_tv);
        privacyIcon = itemView.findViewById(R.id.iv_privacy);
        moreIcon = itemView.findViewById(R.id.more_iv);
        contentView = itemView.findViewById(R.id.content_tv);
        quotationView = itemView.findViewById(R.id.quotation_tv);
        commentLayer = itemView.findViewById(R.id.layer_comment);
        likeCountView = commentLayer.findViewById(R.id.tv_like_count);
        commentCountView = commentLayer.findViewById(R.id.tv_comment_count);

        contentView.setTextColor(ContextCompat.getColor(contentView.getContext(), R.color.colorTextLightBody));
        contentView.setNightTextColor(ContextCompat.getColor(contentView.getContext(), R.color.nightReadMenuText));
        contentView.setTextSize(14);
        // The remark is capped at 6 lines and the quotation at 3.
        contentView.setMaxLines(6);
        contentView.setGradientColorPostionArr(contentGradientColors, contentGradientPositions);

        quotationView.setTextSize(12);
        quotationView.setMaxLines(3);
        quotationView.setNeedDrawArrow(false);
        quotationView.setTextColor(ContextCompat.getColor(quotationView.getContext(), R.color.colorTextLightMinor));
        quotationView.setNightTextColor(ContextCompat.getColor(quotationView.getContext(), R.color.nightReadMenuText));
        quotationView.setGradientColorPostionArr(quoteGradientColors, quoteGradientPositions);

        highlightLabel.setBackgroundDrawable(highlightDrawable);
    }

    @Override
    public void bindData(IdeaNote note, int position) {
        String quoteText = note.summary;
        // Only the quotation goes through core.convertStrFanJian, and only when the read config's
        // mLanguage flag is set; the remark is always shown as stored.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            quoteText = core.convertStrFanJian(note.summary, 1);
        }
        quotationView.setText(quoteText);

        String contentText = note.remark;
        // Restores the fold state that the stretch listener below saved on the note during an
        // earlier bind.
        contentView.setIsSpread(note.mIsRemarkSpread);
        contentView.setText(contentText);

        String time = Util.getFormatTimeForUgc(note.style);
        // Public notes append like and comment counts to the date, each with a fixed suffix, or an
        // empty string when the count is 0; for example likeNum 3 and commentNum 0 gives "3" plus
        // the like suffix and nothing for comments.
        if (note.isOpen()) {
            privacyIcon.setVisibility(View.GONE);
            dateView.setText(context.getResources().getString(R.string.public_note_date_and_like_comment, time, " ", " ", note.likeNum > 0 ? (note.likeNum + "赞") : "", " ", note.commentNum > 0 ? (note.commentNum + "评论") : ""));
        } else {
            privacyIcon.setVisibility(View.VISIBLE);
            dateView.setText(context.getResources().getString(R.string.public_note_date_and_privacy, time, " ", " "));
        }

        // Saves each fold change onto the IdeaNote, so the state survives rebinding and is read
        // back by setIsSpread.
        contentView.setStretchListener(new StretchTextView.IStretchListener() {
            @Override
            public void onStateChange(boolean isFold) {
                note.mIsRemarkSpread = isFold;
            }
        });
        // One listener serves both the row and the highlight label, so a tap on either reports the
        // same note and position.
        NoteClickListener listener = new NoteClickListener(note, position, 0);
        itemView.setOnClickListener(listener);
        // A negative sHighLightId means no note is marked. Both branches set visibility and the
        // click listener, so nothing from an earlier bind on this holder remains.
        if (WindowLineNote.sHighLightId >= 0 && note.id == WindowLineNote.sHighLightId) {
            highlightLabel.setVisibility(View.VISIBLE);
            highlightLabel.setOnClickListener(listener);
        } else {
            highlightLabel.setVisibility(View.INVISIBLE);
            highlightLabel.setOnClickListener(null);
        }
        // The separate count views are always hidden; for public notes the counts appear in the
        // date line instead.
        likeCountView.setVisibility(View.GONE);
        commentCountView.setVisibility(View.GONE);
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int location[] = new int[2];
                v.getLocationInWindow(location);
                if(itemClickListener instanceof ItemClickListener){
                    // x is the distance from the icon's right edge to the right edge of the
                    // display, and y is the icon's bottom in window coordinates. For example,
                    // widthPixels 1080, location[0] 1000 and width 48 give x 32; location[1] 500
                    // and height 48 give y 548.
                    int x = moreIcon.getResources().getDisplayMetrics().widthPixels -location[0] - moreIcon.getWidth();
                    int y = location[1] + moreIcon.getHeight();
                    ((ItemClickListener) itemClickListener).onMoreClick(note, position, x,y);
                }
            }
        });
    }

    /**
     * INVISIBLE rather than GONE, so the label keeps its space in the row.
     */
    public void hideHighlightLabel() {
        highlightLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Forwards a row tap to itemClickListener.onItemClick with the bound note and position; it
     * does nothing while no listener is set.
     */
    public class NoteClickListener implements View.OnClickListener {
        public IdeaNote item;
        public int position;
        public int flag;

        public NoteClickListener(IdeaNote item, int position, int flag) {
            this.item = item;
            this.position = position;
            this.flag = flag;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item, position, 0);
            }
        }
    }
}
