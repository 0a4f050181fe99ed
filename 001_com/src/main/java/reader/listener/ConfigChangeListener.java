/*
 * Single-method callback handing over a Config_Read_Summary together with an int type code.
 */
package reader.listener;

import com.torbedor.iReader.read.Config.Config_Read_Summary;

public interface ConfigChangeListener {
    public void onConfigChange(Config_Read_Summary summary, int type);
}
