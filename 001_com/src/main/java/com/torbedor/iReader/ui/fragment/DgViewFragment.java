/*
 * Debug screen listing plugin details as one text row per plugin, each followed by a thin divider.
 * Padding and divider height are computed in onCreate; once the view exists, the content layout is
 * bound and the presenter is asked to refresh the loaded plugins, and addPluginInfo appends
 * entries to that layout. Long-pressing a row copies its text to the clipboard, vibrates briefly
 * and shows a toast.
 */
package com.torbedor.iReader.ui.fragment;

import app.plugin.PluginInfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.presenter.DgViewPresenter;

public class DgViewFragment extends BaseFragment<DgViewPresenter> implements View.OnLongClickListener {

    public LinearLayout contentLayout;
    public int padding;
    public int dividerHeight;

    public DgViewFragment() {
        setPresenter(new DgViewPresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dimensions are computed here because addPluginInfo needs them; getActivity is used, so
        // the fragment must already be attached.
        initDimens();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dg_view, null);
    }


    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("PluginInfo");
    }

    /**
     * Each call appends a row plus a divider and removes nothing, so calling it twice for the same
     * plugin shows it twice.
     */
    public void addPluginInfo(PluginInfo pluginInfo) {
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(pluginInfo.toString());
        textView.setOnLongClickListener(this);
        contentLayout.addView(textView);

        View divide = new View(getActivity());
        divide.setBackgroundResource(R.drawable.drawable_common_divide_line);
        contentLayout.addView(divide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
    }


    private void initDimens() {

        // 5 dp of padding and a 0.5 dp divider, converted to pixels for the current screen
        // density.
        padding = Util.dipToPixel(getActivity(), 5);
        dividerHeight = Util.dipToPixel(getActivity(), 0.5f);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout is bound before the refresh so that addPluginInfo has a parent to append rows
        // to.
        contentLayout = (LinearLayout) findViewById(R.id.dg_view_content_layout);
        mPresenter.refreshLoadedPlugins();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onLongClick(View v) {
        // The cast holds because addPluginInfo registers this listener only on the TextViews it
        // creates.
        TextView textView = (TextView) v;
        String content = textView.getText().toString();
        Util.setClipTxt(content);
        Vibrator vibrator = (Vibrator) APP.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration lasts 30 ms.
        vibrator.vibrate(30);
        APP.showToast("文本已复制到粘贴板");
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
