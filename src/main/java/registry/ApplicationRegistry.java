package registry;

import android.app.Application;

import scanner.AppContext;

/**
 * Keeps the Application (AppController registers itself at start-up) in scanner.AppContext.
 */
public final class ApplicationRegistry {
    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final ApplicationRegistry INSTANCE = new ApplicationRegistry();

    public static ApplicationRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        AppContext.init(application);
    }
}
