package service;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.service.ScreenFilterService;

/**
 * Keeps the services that belong to a visible app running: the eye-protection filter is started
 * again (it starts only while that setting is on) in case the system stopped it.
 */
public class ServiceManager {
    public static final ServiceManager INSTANCE = new ServiceManager();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public void checkAlive() {
        ScreenFilterService.startWithUpdate(APP.getAppContext(), true);
    }
}
