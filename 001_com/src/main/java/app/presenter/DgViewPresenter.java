/*
 * Fills a DgViewFragment with plugin entries taken from the plugin manager's loaded-plugin map
 * each time refreshLoadedPlugins is called.
 */
package app.presenter;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.HashMap;

import app.plugin.PluginInfo;

public class DgViewPresenter extends FragmentPresenter<DgViewFragment> {

    public DgViewPresenter(DgViewFragment mView) {
        super(mView);
    }

    public void refreshLoadedPlugins() {
        HashMap<String, PluginInfo> map = PluginManager.getLoadedDiffPlugin();
        // Each entry is added once, in HashMap iteration order, which HashMap does not fix.
        for(String id:map.keySet()) {
            PluginInfo info = map.get(id);
            getView().addPluginInfo(info);
        }
    }
}
