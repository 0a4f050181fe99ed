package app.logconfig;

import analysis.ClientDataHelper;
import app.logger.LogConfig;

/**
 * The app's log settings: uploads carry the client's public parameters.
 */
public class LogConfigImpl extends LogConfig {

    @Override
    public String getPublicParams() {
        return ClientDataHelper.buildPublicParams().toString();
    }
}
