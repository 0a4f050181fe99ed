/*
 * Placeholder fragment shown while the presenter loads a plugin for a URL passed in the arguments.
 * Factories build the arguments, and the created view starts with a loading layout and a hidden
 * error layout preset to the network-error text and image. On failure showErrorWithRetry switches
 * to the error layout, and tapping it switches back to loading and retries the same URL.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.presenter.LoadPluginPresenter;

public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter> {

    public View loadingLayout;
    public View errorLayout;
    public TextView defaultDesc;
    public ImageView defaultImage;

    public LoadPluginFragment() {
        setPresenter(new LoadPluginPresenter(this));
    }


    /**
     * Wraps the URL under the "url" key and goes through the bundle factory.
     */
    public static LoadPluginFragment newInstanceFromUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        return newInstanceFromBundle(bundle);
    }


    public static LoadPluginFragment newInstanceFromBundle(Bundle bundle) {
        LoadPluginFragment fragment = new LoadPluginFragment();
        // The arguments are a new Bundle holding the caller's entries, so later puts on the
        // caller's bundle do not reach the fragment.
        Bundle cloneBundle = new Bundle();
        cloneBundle.putAll(bundle);
        fragment.setArguments(cloneBundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseContent = inflater.inflate(R.layout.pluginfragment_layout, null);
        loadingLayout = baseContent.findViewById(R.id.loading_layout);
        errorLayout = baseContent.findViewById(R.id.error_layout);
        defaultDesc = baseContent.findViewById(R.id.common_default_desc);
        defaultImage = baseContent.findViewById(R.id.common_default_img);
        // The error state is always preset to the network-error message and image.
        defaultDesc.setText(R.string.common_error_page_net);
        defaultImage.setImageResource(R.drawable.empty_nonet);
        return baseContent;
    }


    /**
     * Each call installs a new click listener that replaces the previous one, so a retry always
     * targets the URL from the most recent call.
     */
    public void showErrorWithRetry(final String url) {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error layout and shows loading before the reload starts.
                errorLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                mPresenter.loadPlugin(url);
            }
        });
    }

}
