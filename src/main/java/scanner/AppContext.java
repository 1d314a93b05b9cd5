/*
 * Keeps the first non-null Application passed to init in a static field and returns its
 * application context on request.
 */
package scanner;

import android.app.Application;
import android.content.Context;

/**
 * 保存Application，用于获取ApplicationContext
 */
public final class AppContext {
    private static Application application;

    public static android.content.Context getContext() {
        if (application != null) {
            return application.getApplicationContext();
        }

        // Null is returned until init has received a non-null Application.
        return null;
    }


    public static void init(Application application) {
        if (AppContext.application == null) {
            AppContext.application = application;
        }
    }
}
