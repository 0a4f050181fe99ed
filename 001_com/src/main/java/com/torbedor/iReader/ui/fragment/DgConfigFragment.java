/*
 * Debug screen for editing environment settings that the presenter holds in public fields: server
 * type, HTTP protocol, share mode, event-upload mode, channel and inner version. Once the view
 * exists, initView binds the widgets and registers the listeners, and showConfig then checks
 * radios to match the current values. Each radio change writes straight back into a presenter
 * field, and because the listeners are registered before showConfig runs, its own setChecked calls
 * also copy the DgConfig flags into the presenter. Commit saves the edited values and reset clears
 * them; each then closes the screen and calls APP.onAppExit. Two extra buttons open the URL typed
 * in the H5 field, with or without a title bar.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.reader.util.DgConfig;

import app.presenter.DgConfigPresenter;

import app.page.PageRouter;

public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * The presenter is created in the constructor, so mPresenter exists before any lifecycle
     * callback reads its fields.
     */
    public DgConfigFragment() {
        setPresenter(new DgConfigPresenter(this));
    }


    public TextView urlTypeText;
    public TextView phpBaseText;
    public TextView infoText;

    /**
     * Radio buttons that mirror the presenter's current choices; showConfig checks them and
     * onCheckedChanged reads their ids.
     */
    public RadioButton huiduRadio;
    public RadioButton formalRadio;
    public RadioButton httpsRadio;
    public RadioButton httpRadio;

    public View simulateLayout;
    public EditText simulateEdit;
    public View channelLayout;
    public EditText channelEdit;
    public View innerVersionLayout;
    public EditText innerVersionEdit;
    public View resetButton;
    public View commitButton;
    public View shareLayout;
    public RadioButton shareDebugRadio;
    public RadioButton shareFormalRadio;
    public View beventUploadLayout;
    public RadioButton beventRealtimeRadio;
    public RadioButton beventFormalRadio;

    public EditText h5UrlEdit;
    public View h5View;
    public View h5NoTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dgconfig, null);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("DG环境配置");
    }

    private void initView() {
        urlTypeText = (TextView) findViewById(R.id.current_urltype);
        phpBaseText = (TextView) findViewById(R.id.current_php_base);
        // ORs the dither flag into the existing paint flags, so any flags already set on that
        // paint are kept.
        phpBaseText.getPaint().setFlags(phpBaseText.getPaint().getFlags() | Paint.DITHER_FLAG);
        infoText = (TextView) findViewById(R.id.current_info);
        resetButton = findViewById(R.id.reset_commit);
        commitButton = findViewById(R.id.dg_commit);
        commitButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        RadioGroup switchGroup = (RadioGroup) findViewById(R.id.switch_group);
        huiduRadio = (RadioButton) findViewById(R.id.switch_huidu);
        formalRadio = (RadioButton) findViewById(R.id.switch_formal);
        // Listeners are registered before showConfig runs, so the setChecked calls made there also
        // reach onCheckedChanged.
        switchGroup.setOnCheckedChangeListener(this);
        RadioGroup switchHttpProtocol = (RadioGroup) findViewById(R.id.switch_http_protocol);
        httpsRadio = (RadioButton) findViewById(R.id.switch_https);
        httpRadio = (RadioButton) findViewById(R.id.switch_http);
        switchHttpProtocol.setOnCheckedChangeListener(this);


        simulateLayout = findViewById(R.id.simulate_confiture_layout);
        simulateEdit = (EditText) findViewById(R.id.simulate_configure_edit);
        channelLayout = findViewById(R.id.channel_confiture);
        channelEdit = (EditText) findViewById(R.id.channnel_configure_edit);
        innerVersionLayout = findViewById(R.id.inner_version_config);
        innerVersionEdit = (EditText) findViewById(R.id.inner_version_edit);

        shareLayout = findViewById(R.id.check_share_layout);
        shareDebugRadio = (RadioButton) findViewById(R.id.check_share_debug);
        shareFormalRadio = (RadioButton) findViewById(R.id.check_share_fomal);
        RadioGroup checkShareGroup = (RadioGroup) findViewById(R.id.check_share_group);
        checkShareGroup.setOnCheckedChangeListener(this);

        beventUploadLayout = findViewById(R.id.check_bevent_upload_layout);
        beventRealtimeRadio = (RadioButton) findViewById(R.id.check_bevent_upload_realtime);
        beventFormalRadio = (RadioButton) findViewById(R.id.check_bevent_upload_fomal);
        RadioGroup checkBeventUploadGroup = (RadioGroup) findViewById(R.id.check_bevent_upload_group);
        checkBeventUploadGroup.setOnCheckedChangeListener(this);

        h5UrlEdit = (EditText) findViewById(R.id.et_h5_url);
        h5View = findViewById(R.id.dg_h5);
        h5NoTitleView = findViewById(R.id.dg_h5_no_title);
        h5View.setOnClickListener(this);
        h5NoTitleView.setOnClickListener(this);

    }


    private void showConfig() {
        // An empty base URL hides its label; a non-empty one only sets the text and leaves the
        // visibility as the layout defines it.
        if (TextUtils.isEmpty(mPresenter.baseUrl)) {
            phpBaseText.setVisibility(View.GONE);
        } else {
            phpBaseText.setText(mPresenter.baseUrl);
        }
        infoText.setText("渠道：" + mPresenter.channel + "，内部版本号：" + mPresenter.appUpdateVersion);

        // The displayed environment name is looked up by urlType; only types 1 and 3 check a
        // radio, so any other value shows its name with neither button checked.
        String envName = mPresenter.envNames.get(mPresenter.urlType);
        // 1: huidu environment, 3: formal environment
        switch (mPresenter.urlType) {
            case 1:
                huiduRadio.setChecked(true);
                break;
            case 3:
                formalRadio.setChecked(true);
                break;
        }
        urlTypeText.setText(envName);

        // Protocol strings other than "https" or "http" leave both protocol radios unchecked.
        switch (mPresenter.httpProtocolType) {
            case "https":
                httpsRadio.setChecked(true);
                break;
            case "http":
                httpRadio.setChecked(true);
                break;
            default:
                break;
        }

        // The share and event-upload radios start from the static DgConfig flags, not from the
        // presenter; checking them fires onCheckedChanged, which copies those flags into the
        // presenter's fields.
        if (DgConfig.miniprogramRelease) {
            shareFormalRadio.setChecked(true);
        } else {
            shareDebugRadio.setChecked(true);
        }

        if (DgConfig.beventRealTime) {
            beventRealtimeRadio.setChecked(true);
        } else {
            beventFormalRadio.setChecked(true);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One handler serves all four radio groups, because each checked id is unique across the
        // screen; unknown ids fall through to default and change nothing.
        switch (checkedId) {
            case R.id.switch_formal:
                mPresenter.urlType = 3;
                // Choosing either environment hides the simulate layout.
                simulateLayout.setVisibility(View.GONE);
                break;
            case R.id.switch_huidu:
                mPresenter.urlType = 1;
                simulateLayout.setVisibility(View.GONE);
                break;

            case R.id.switch_https:
                mPresenter.httpProtocolType = "https";
                break;

            case R.id.switch_http:
                mPresenter.httpProtocolType = "http";
                break;


            case R.id.check_share_debug:
                mPresenter.miniprogramRelease = false;
                break;

            case R.id.check_share_fomal:
                mPresenter.miniprogramRelease = true;
                break;

            case R.id.check_bevent_upload_realtime:
                mPresenter.beventRealTime = true;
                break;

            case R.id.check_bevent_upload_fomal:
                mPresenter.beventRealTime = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        if (v == commitButton) {
            // The three edit texts are passed as typed (an empty field gives an empty string),
            // with an empty fourth argument; saving finishes before the screen closes and the app
            // exit runs.
            mPresenter.saveSettings(simulateEdit.getText().toString(), channelEdit.getText().toString(), innerVersionEdit.getText().toString(), "");
            finish();
            APP.onAppExit();
        } else if (v == resetButton) {
            // Reset follows the same close-and-exit order as commit, but clears the stored
            // settings instead of saving them.
            mPresenter.clearSettings();
            finish();
            APP.onAppExit();
        } else if (v == h5View) {
            // Opens the typed H5 URL with no extra options.
            PageRouter.openUrlFromPage(getActivity(), h5UrlEdit.getText().toString(), null, -1, true);
        } else if (v == h5NoTitleView) {
            Bundle bundle = new Bundle();
            // This variant passes a bundle that turns off both the title and immersive handling
            // for the opened page.
            bundle.putBoolean("isShowTitle", false);
            bundle.putBoolean("needHandleImmersive", false);
            PageRouter.openUrlFromPage(getActivity(), h5UrlEdit.getText().toString(), bundle, -1, true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before showConfig, which writes into the widgets bound there.
        initView();
        showConfig();
    }
}
