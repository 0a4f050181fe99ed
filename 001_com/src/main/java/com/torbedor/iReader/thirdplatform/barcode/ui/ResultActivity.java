/*
 * Shows a text value passed in by the launching intent on a full-screen page with a fixed title
 * and a hidden right header slot. onCreate sets up the window, inflates the layout, then fills the
 * views and wires listeners. Both the header's left area and the scan button just finish the
 * activity.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdplatform.barcode.widget.TitleTextView;

public class ResultActivity extends ActivityBase {
    public LinearLayout leftLayout;
    public LinearLayout rightLayout;
    public TitleTextView titleView;
    public TextView contentText;
    public Button scanButton;

    public String content;

    private void initViews() {
        leftLayout = (LinearLayout) this.findViewById(R.id.public_top_left);
        rightLayout = (LinearLayout) this.findViewById(R.id.public_top_right);
        titleView = (TitleTextView) this.findViewById(R.id.public_top_text_Id);
        contentText = (TextView) this.findViewById(R.id.tv_qr_content);
        scanButton = (Button) this.findViewById(R.id.btnScan);

        Intent data = getIntent();
        if (data != null) {
            // If the intent has no "content" extra, this stays null, and that null is still passed
            // to the text view below.
            content = data.getStringExtra("content");
        }

        contentText.setText(content);
        titleView.setText(APP.getString(R.string.barcode_title_text));
        // INVISIBLE hides the right slot but keeps its space in the header layout, unlike GONE.
        rightLayout.setVisibility(View.INVISIBLE);
    }

    private void bindListeners() {
        leftLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Every getResources() call on this activity returns the application instance's Resources
     * instead of the activity's own.
     */
    @Override
    public Resources getResources() {
        return IreaderApplication.getInstance().getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so both window calls
        // come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉信息栏
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.barcode_result_act);
        // initViews must follow setContentView, because findViewById returns null until the layout
        // is inflated, and bindListeners uses the views it stores.
        initViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
