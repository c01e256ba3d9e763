/*
 * Keeps the application context in a static field from onCreate on, so code that has no Context of
 * its own can still reach one.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the helpers that have none of their own (NetworkState,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any of the app's activities or services are created, so
        // those see a non-null value.
        appContext = getApplicationContext();
    }

    /**
     * Null before the application was created.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
