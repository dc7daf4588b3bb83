/*
 * Installs, at process start, a default handler that logs any uncaught exception with its thread
 * name and passes it to whichever handler was installed before, so the platform's usual crash
 * handling still runs.
 */
package cn.com.tortato.s1;

import android.app.Application;
import android.util.Log;

/** The application: logs an uncaught exception, then hands it on to the previous handler. */
public class CatchExcep extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before it is replaced; reading it inside the new handler would return the new
        // handler itself.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("CatchExcep", "crash in " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}
