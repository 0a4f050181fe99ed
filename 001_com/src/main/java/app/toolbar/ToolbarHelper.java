/*
 * Finds a ZYToolbar view once, remembers the IToolbar owner, and later wires the two together.
 * findToolbar or findToolbarInView must run first, since initImmersive uses both fields;
 * initImmersive then forwards menu and navigation clicks to the owner, sets immersive mode and
 * calls assembleToolbar, and the assembled flag makes this happen only once.
 */
package app.toolbar;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.activity.ActivityContainer;

public class ToolbarHelper {
    public boolean assembled;
    public IToolbar toolbar;
    public ZYToolbar zyToolbar;

    public ToolbarHelper() {
    }

    private IToolbar getToolbar() {
        return this.toolbar;
    }

    private void bindToolbarListeners() {
        this.zyToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ToolbarHelper.this.getToolbar().onToolMenuItemClick(item);
                // Returns false after forwarding, reporting the click as not consumed.
                return false;
            }
        });
        this.zyToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolbarHelper.this.getToolbar().onNavigationClick(v);
            }
        });
    }

    /**
     * Inside an ActivityContainer it returns null and stores nothing; otherwise the first call
     * fixes both fields and later calls ignore their toolbar argument.
     */
    public ZYToolbar findToolbar(IToolbar toolbar, Activity act) {
        if (!(act instanceof ActivityContainer)) {
            if (this.zyToolbar == null) {
                this.toolbar = toolbar;
                this.zyToolbar = (ZYToolbar) act.findViewById(R.id.toolbar_layout_id);
            }

            return this.zyToolbar;
        } else {
            return null;
        }
    }


    /**
     * Same caching as findToolbar, but searches the given view and has no container check.
     */
    public ZYToolbar findToolbarInView(IToolbar toolbar, View view) {
        if (this.zyToolbar == null) {
            this.toolbar = toolbar;
            this.zyToolbar = (ZYToolbar) view.findViewById(R.id.toolbar_layout_id);
        }

        return this.zyToolbar;
    }

    public void initImmersive(boolean immersive) {
        if (!this.assembled) {
            this.bindToolbarListeners();
            this.zyToolbar.setImmersive(immersive);
            this.toolbar.assembleToolbar();
            this.assembled = true;
        }

    }
}
