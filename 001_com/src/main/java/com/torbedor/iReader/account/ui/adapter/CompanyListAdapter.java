/*
 * A RecyclerView adapter for a list of companies, drawn in one of two modes chosen with setMode.
 * In MODE_ORDER_A each row is a VipListLayout with a name, a description that may carry expiry
 * text, and an open button. In MODE_ORDER_B rows come from item_company_change and show a name and
 * a check mark. In both modes, the row whose company id equals the account's current one is marked
 * as in use. Clicks go to itemClickListener with a final argument of 1.
 */
package com.torbedor.iReader.account.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import account.login.CompanyListPresenter;

import app.util.ResourceHelper;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.model.Company;
import com.torbedor.iReader.account.ui.widget.VipListLayout;
import com.torbedor.iReader.read.ui.chap.BaseRecyclerAdapter;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;

public class CompanyListAdapter extends BaseRecyclerAdapter<Company, CompanyListAdapter.CompanyViewHolder> {

    public CompanyListPresenter callback;

    /**
     * Resolved once in the constructor and reused by every bind in MODE_ORDER_B.
     */
    public int selectedColor, normalColor;

    /**
     * {@link CompanyListPresenter#MODE_ORDER_A}: items are VipListLayout
     * {@link CompanyListPresenter#MODE_ORDER_B}: items are item_company_change rows
     */
    public int mode;

    public CompanyListAdapter(Context context, CompanyListPresenter presenter) {
        super(context);
        callback = presenter;
        selectedColor = context.getResources().getColor(R.color.common_accent);
        normalColor = context.getResources().getColor(R.color.common_text_primary);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(CompanyViewHolder holder, int position) {
        // Positions past the end of the list, or an empty list, leave the holder unbound.
        if (items == null || items.size() <= position) {
            return;
        }
        holder.bind(items.get(position), position, mode);

        // open card
        if (mode == CompanyListPresenter.MODE_ORDER_A) {
            // The listener captures the position at bind time. In this mode a click on the first
            // row's button is ignored.
            holder.vipLayout.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (position == 0) {
                        return;
                    }

                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(items.get(position), position, 1);
                    }
                }
            });
        } else if (mode == CompanyListPresenter.MODE_ORDER_B) {

            // In MODE_ORDER_B the whole row is clickable, including the first one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(items.get(position), position, 1);
                    }
                }
            });
        }
    }

    @Override
    public CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder type follows mode at creation time, so mode needs to be set before the list
        // first lays out.
        if (mode == CompanyListPresenter.MODE_ORDER_A) {
            return new CompanyViewHolder(new VipListLayout(parent.getContext()), mode);
        } else if (mode == CompanyListPresenter.MODE_ORDER_B) {
            View itemView = inflater.inflate(R.layout.item_company_change, parent, false);
            return new CompanyViewHolder(itemView, mode);
        }
        return null;
    }

    public class CompanyViewHolder extends RecyclerView.ViewHolder {

        public View divider;
        public TextView nameText;
        public ImageView selectImage;

        public VipListLayout vipLayout;

        /**
         * Only the fields that belong to the given mode are filled; the others stay null.
         */
        public CompanyViewHolder(View view, int mode) {
            super(view);
            if (mode == CompanyListPresenter.MODE_ORDER_B) {
                divider = view.findViewById(R.id.view_divider);
                nameText = view.findViewById(R.id.tv_name);
                selectImage = view.findViewById(R.id.iv_select);
            } else if (mode == CompanyListPresenter.MODE_ORDER_A) {
                if (view instanceof VipListLayout) {
                    vipLayout = (VipListLayout) view;
                }
            }
        }

        public void bind(Company company, int position, int mode) {
            // A null company leaves the row showing whatever it had before.
            if (company == null) return;

            if (mode == CompanyListPresenter.MODE_ORDER_B) {
                // divider only above the first row
                if (position == 0) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }

                // A null companyId never matches, so such a row always gets the normal color and a
                // hidden check mark.
                if (company.companyId != null && company.companyId.equals(Account.getInstance().getCompanyId())) {
                    nameText.setTextColor(selectedColor);
                    selectImage.setVisibility(View.VISIBLE);
                } else {
                    nameText.setTextColor(normalColor);
                    selectImage.setVisibility(View.GONE);
                }

                nameText.setText(company.shortName);
            }

            else if (mode == CompanyListPresenter.MODE_ORDER_A) {

                // current using company
                if (company.companyId != null && company.companyId.equals(Account.getInstance().getCompanyId())) {
                    vipLayout.openButton.setText(context.getResources().getString(R.string.vip_list_using));
                    vipLayout.openButton.setButtonStyle(4);
                } else {
                    // can change company
                    if (CompanyListAdapter.this.callback != null) {
                        vipLayout.openButton.setText(context.getResources().getString(R.string.vip_list_can_switch));
                        vipLayout.openButton.setButtonStyle(3);
                    }
                }

                vipLayout.descView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(company.desc)) {
                    if (!company.isCompanyVip) {
                        String vipDesc= "";
                        // expireTime is compared in seconds times 1000 against a millisecond
                        // timestamp. The L suffix makes this long arithmetic, so 1,700,000,000 s
                        // becomes 1,700,000,000,000 ms without int overflow.
                        if (company.expireTime * 1000L < DATE.getFixedTimeStamp()) {
                            vipDesc = ResourceHelper.getString(R.string.vip_list_already_expired);
                        } else {
                            vipDesc = context.getResources().getString(R.string.vip_list_can_expired_desc, Util.getyyyy_MM_dd(company.expireTime * 1000L));
                        }
                        // For a non-VIP company, the expiry note is appended straight after the
                        // description, with no separator.
                        String descText = company.desc + vipDesc;
                        vipLayout.descView.setText(descText);
                    } else {
                        vipLayout.descView.setText(company.desc);
                    }

                } else {
                    vipLayout.descView.setVisibility(View.GONE);
                }

                String nameString = company.shortName;
                // A VIP company whose expiry has passed gets an expired marker in parentheses
                // after its short name.
                if (company.isCompanyVip) {
                    if (company.expireTime * 1000L < DATE.getFixedTimeStamp()) {
                        nameString = nameString + "(" + "已过期" + ")";
                    }
                }
                // The name row is hidden when shortName is empty, even if the expired marker would
                // apply.
                if (!TextUtils.isEmpty(company.shortName)) {
                    vipLayout.nameView.setVisibility(View.VISIBLE);
                    vipLayout.nameView.setText(nameString);
                } else {
                    vipLayout.nameView.setVisibility(View.GONE);
                }

            }

        }

    }

    /**
     * Affects holders created after the call, and every bind that follows.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

}
