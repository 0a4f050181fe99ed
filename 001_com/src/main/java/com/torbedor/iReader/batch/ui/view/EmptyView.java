/*
 * Full-size empty-state panel: a message text view centered in the parent and a 150x90dp image
 * placed above it with a 15dp gap. The image's ABOVE rule refers to the text's id, so that id is
 * set before the rule is added. setEmptyText can swap the message.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class EmptyView extends RelativeLayout {

    public TextView emptyText;
    public ImageView imageView;
    public EmptyView(Context context) {
        this(context,null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        setLayoutParams(new ViewGroup.LayoutParams
                (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyText = new TextView(context);
        emptyText.setId(R.id.id_download_empty);
        // The -1 passed to addRule below is RelativeLayout.TRUE, which switches each rule on.
        emptyText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) emptyText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        ((LayoutParams) emptyText.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setText(context.getString(R.string.downloading_empty));
        emptyText.setTextSize(12);
        emptyText.setTextColor(Color.parseColor("#FF999999"));

        imageView = new ImageView(context);
        // The ABOVE rule stacks the image over the text; since the text alone is centered, the
        // image sits above the middle rather than the pair being centered as a group.
        imageView.setLayoutParams(new LayoutParams(Util.dipToPixel(context, 150), Util.dipToPixel(context, 90)));
        ((LayoutParams) imageView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        ((LayoutParams) imageView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        ((LayoutParams) imageView.getLayoutParams()).addRule(RelativeLayout.ABOVE, emptyText.getId());
        ((LayoutParams) imageView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 15);
        imageView.setImageResource(R.drawable.empty_record);
        // Added before the text it refers to; RelativeLayout resolves rules by id at layout time,
        // so this order works.
        addView(imageView);
        addView(emptyText);
    }

    public void setEmptyText(String text){
        // Null or empty text is ignored, keeping the current message.
        if (TextUtils.isEmpty(text)){
            return;
        }
        emptyText.setText(text);
    }
}
