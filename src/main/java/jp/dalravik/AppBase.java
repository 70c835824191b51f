package jp.dalravik;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no Context of its own.
 */
public class AppBase extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** Null until the application has been created. */
    public static Context getContext() {
        return context;
    }
}
