/*
 * Lets the user pick one company for an account before entering a password. onCreate parses the
 * account name and a JSON array of companies from the fragment arguments and closes the page if
 * either is empty. createContentView shows the parsed list in a RecyclerView whose adapter tracks
 * one selected company and runs selectListener when the selection changes. onSubmit opens the
 * password step with the selected company's id, name and logo.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.BitmapUtil;
import app.util.StringUtil;

public class LoginCompanySelectCompanyFragment extends AbsLoginCompanyFragment
{
    public RecyclerView    recyclerView;
    public CompanySelectAdapter adapter;
    public String               accountName;
    /**
     * Filled once in onCreate and passed by reference to the adapter, so the adapter shows the
     * same list.
     */
    public List<CompanyInfo>    companyList;

    /**
     * The adapter runs this when a different company becomes selected; submit is never disabled
     * again, since there is no way to clear a selection.
     */
    public Runnable selectListener = new Runnable() {
        @Override
        public void run()
        {
            setSubmitEnabled(true);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Created before the arguments check, so the list is empty rather than null when there are
        // no arguments.
        companyList = new ArrayList<>();
        if (args != null)
        {
            accountName = args.getString("BUNDLE_COMPANY_ACCOUNT");
            String companyJSON = args.getString("BUNDLE_COMPANY_JSONARRAY");
            // A missing or malformed JSON string throws here and is swallowed; any entries added
            // before an exception stay in the list.
            try
            {
                JSONArray companyArray = new JSONArray(companyJSON);
                int       length       = companyArray.length();
                for (int i = 0; i < length; i++)
                {
                    // optJSONObject gives null for an element that is not an object, and the next
                    // lines then throw into the catch, ending the loop early.
                    JSONObject json = companyArray.optJSONObject(i);
                    CompanyInfo info      = new CompanyInfo();
                    // optString yields an empty string for a missing key instead of throwing.
                    info.companyId = json.optString("companyId");
                    info.displayName = json.optString("displayName");
                    info.logo = json.optString("logo");
                    companyList.add(info);
                }
            }
            catch (Exception e)
            {

            }
        }

        // With no account or no companies the page is closed; posting defers finish() until after
        // onCreate returns.
        if (StringUtil.isEmpty(accountName) || companyList.size() == 0)
        {
            getHandler().post(new Runnable() {
                @Override
                public void run()
                {
                    finish();
                }
            });
        }
    }

    @Override
    public void onSubmit()
    {
        // Nothing has been tapped yet, so there is no company to continue with.
        if (adapter.getSelected() == null)
        {
            return;
        }

        openPasswordFragment(accountName, adapter.getSelected().companyId, adapter.getSelected().displayName, adapter.getSelected().logo);
    }

    @Override
    public String getPageTitle()
    {
        return APP.getString(R.string.login_company_title_select_company);
    }

    @Override
    public View createContentView()
    {
        recyclerView = new RecyclerView(getContext());
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Uses the list parsed in onCreate, so this must run after onCreate.
        adapter = new CompanySelectAdapter(companyList, selectListener);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public String getSubmitText()
    {
        return APP.getString(R.string.next_step);
    }

    public static class CompanySelectAdapter extends RecyclerView.Adapter<CompanySelectAdapter.CompanyViewHolder>
    {
        public List<CompanyInfo> companies;
        /**
         * Null until the first tap; select never sets it back to null.
         */
        public CompanyInfo       selected;
        public Runnable          onSelected;

        public CompanySelectAdapter(List<CompanyInfo> companies, Runnable onSelected)
        {
            this.companies = companies;
            // A null list becomes empty so getItemCount returns 0 instead of throwing.
            if (companies == null) this.companies = new ArrayList<>();
            this.selected = null;
            this.onSelected = onSelected;
        }

        public CompanyInfo getSelected()
        {
            return this.selected;
        }

        public boolean isSelected(CompanyInfo info)
        {
            // Entries are matched by companyId, so two entries with the same id both show as
            // checked.
            return this.selected != null && TextUtils.equals(this.selected.companyId, info.companyId);
        }

        @Override
        public void onBindViewHolder(@NonNull CompanyViewHolder holder, int position)
        {
            holder.bind(this.companies.get(position), this);
        }

        @NonNull
        @Override
        public CompanyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Not attached to parent here; the holder then replaces its layout params.
            View itemView = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.account_login_company_select_company_item, parent, false);
            return new CompanyViewHolder(itemView);
        }

        public void select(CompanyInfo info)
        {
            if (info == null)
            {
                return;
            }

            // Tapping the already selected company neither refreshes the list nor runs the
            // listener.
            if (!isSelected(info))
            {
                this.selected = info;
                // A full refresh is needed so the previously checked row is rebound and loses its
                // check icon.
                notifyDataSetChanged();
                if (this.onSelected != null)
                {
                    this.onSelected.run();
                }

            }
        }

        @Override
        public int getItemCount()
        {
            return this.companies.size();
        }

        public static class CompanyViewHolder extends RecyclerView.ViewHolder
        {
            public View      itemView;
            public ImageView logoView;
            public TextView  nameView;
            public ImageView checkView;
            public int       logoSize;
            public Bitmap    defaultLogo;

            public CompanyViewHolder(@NonNull View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                // Each row gets a fixed height of twice DP_24, whatever height the layout file
                // gives.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONSTANT.DP_24 * 2));
                this.logoView = itemView.findViewById(R.id.iv_logo);
                this.nameView = itemView.findViewById(R.id.tv_name);
                this.checkView = itemView.findViewById(R.id.iv_select);
                this.logoSize = APP.getResources().getDimensionPixelSize(R.dimen.dp_24);
                Drawable logoDrawable = PluginRely.getDrawable(R.drawable.shape_company_logo_default);
                // The placeholder bitmap is built separately for every holder.
                this.defaultLogo = BitmapUtil.drawableToBitmap(logoDrawable);
            }

            public void bind(final CompanyInfo info, final CompanySelectAdapter adapter)
            {
                if (info == null || adapter == null)
                {
                    return;
                }
                // The listener is set again on every bind, so a recycled row selects the company
                // it now shows.
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        adapter.select(info);
                    }
                });

                // Set first so a recycled row does not keep the previous company's logo while the
                // new one loads.
                this.logoView.setImageBitmap(defaultLogo);
                PluginRely.loadImage(this.logoView, info.logo, this.logoSize, this.logoSize, Bitmap.Config.ARGB_8888);
                this.nameView.setText(info.displayName);

                // The icon follows isSelected at bind time, so it is updated through the
                // notifyDataSetChanged call in select.
                checkView.setImageDrawable(APP.getResources().getDrawable(
                        adapter.isSelected(info) ?
                                R.drawable.icon_button_check_selected :
                                R.drawable.icon_button_check_default));
            }

        }
    }

    /**
     * Holds one parsed entry; a field is an empty string when its key was missing from the JSON.
     */
    public static class CompanyInfo
    {
        public String companyId;
        public String displayName;
        public String logo;
    }
}
