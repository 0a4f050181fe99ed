/*
 * Callbacks carrying a float brightness value, a night-mode flag, and a Config_Read_Summary with
 * an int type.
 */
package reader.listener;

import com.torbedor.iReader.read.Config.Config_Read_Summary;

public interface ReadSettingListener {
    void onChangeBright(float p);

    void onChangeNightMode(boolean isNight);

    void onSummaryChange(Config_Read_Summary summary, int type);
}
