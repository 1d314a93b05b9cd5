package initializer;

import android.app.Application;
import android.content.Context;

import scanner.AppContext;

/**
 * Keeps the application context, given at start-up by AppController, in scanner.AppContext.
 */
public final class ContextInitializer {
    public static void initialize(Context context) {
        // getApplicationContext yields the Application, so an Activity or Service may be passed
        // here as well.
        AppContext.init((Application) context.getApplicationContext());
    }
}
