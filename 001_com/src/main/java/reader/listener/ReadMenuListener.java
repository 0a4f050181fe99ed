/*
 * Callback set for a menu: a clicked View, a Config_Read_Summary change with an int type, and
 * dismissal.
 */
package reader.listener;

import android.view.View;

import com.torbedor.iReader.read.Config.Config_Read_Summary;

public interface ReadMenuListener {
    public void onViewClick(View v);

    //配置变化
    public void onChangeConfig(Config_Read_Summary summary, int type);

    public void onDismiss();
}
