/*
 * A RecyclerView adapter that lists universities by name. When no keyword is set, rows flagged
 * isShowTitle show their first-letter heading and a top line. When a keyword is set, headings are
 * hidden and every occurrence of the keyword in a name is drawn in the accent color. All name
 * views share the adapter as their click listener, which reads the row position from the view's
 * tag and reports it with a final argument of -1.
 */
package com.torbedor.iReader.account.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.model.UniversityBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.chap.BaseRecyclerAdapter;

public class LoginCarsiAdapter extends BaseRecyclerAdapter<UniversityBean.UniversityItemBean, LoginCarsiAdapter.CarsiViewHolder>
        implements View.OnClickListener {

    /**
     * A null or empty keyword turns headings back on and highlighting off.
     */
    public String keyword;

    public LoginCarsiAdapter(Context context) {
        super(context);
    }

    public class CarsiViewHolder extends RecyclerView.ViewHolder {
        public View lineTop;
        public TextView titleText, nameText;
        public final View itemLayout;

        public CarsiViewHolder(View view) {
            super(view);
            lineTop = view.findViewById(R.id.line_top);
            titleText = view.findViewById(R.id.tv_title);
            nameText = view.findViewById(R.id.tv_name);
            itemLayout = view.findViewById(R.id.item_view);
            // One shared listener serves every holder; the row is identified through the tag set
            // in bind.
            nameText.setOnClickListener(LoginCarsiAdapter.this);
        }

        public void bind(int position, UniversityBean.UniversityItemBean item) {
            // The tag is reset on every bind because holders are recycled across positions.
            nameText.setTag(position);
            if (TextUtils.isEmpty(keyword) && item.isShowTitle && !TextUtils.isEmpty(item.firstLetter)) {
                titleText.setVisibility(View.VISIBLE);
                lineTop.setVisibility(View.VISIBLE);
                titleText.setText(item.firstLetter);
            } else {
                titleText.setVisibility(View.GONE);
                lineTop.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(item.companyName)) {
                nameText.setVisibility(View.GONE);
            } else {
                nameText.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(keyword)) {
                    nameText.setText(item.companyName);
                } else {
                    nameText.setText(highlightText(context, item.companyName, keyword, R.color.common_accent));
                }
            }
        }
    }

    /**
     * Returns null for empty content. Otherwise it colors each non-overlapping match from left to
     * right. For example, with "abab" and "ab", spans cover 0–2 and 2–4; then indexOf returns -1
     * and the loop ends.
     */
    public SpannableString highlightText(Context context, String content, String name, @ColorRes int colorRes) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        int color = PluginRely.getColor(colorRes);
        SpannableString result = new SpannableString(content);
        if (content.contains(name)) {
            int start = 0;
            int end = 0;
            while (start > -1) {
                start = content.indexOf(name, end);
                // A start of -1 fails this test, so no span is added once there are no more
                // matches.
                if (start >= end) {
                    end = start + name.length();
                    if (end <= content.length()) {
                        result.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(CarsiViewHolder holder, int position) {
        // Unlike CompanyListAdapter, there is no bounds or null check here.
        holder.bind(position, items.get(position));
    }

    @Override
    public CarsiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_carsi_layout, parent, false);
        CarsiViewHolder carsiViewHolder = new CarsiViewHolder(itemView);
        return carsiViewHolder;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_name) {
            if(itemClickListener != null){
                // The position comes from the tag written in bind, not from the holder's adapter
                // position.
                int position = (int) view.getTag();
                itemClickListener.onItemClick(items.get(position), position, -1);
            }
        }
    }
}
