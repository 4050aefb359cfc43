/*
 * Installs, at most once per process, a default uncaught-exception handler. The handler asks
 * ElateSDK to send a crash power event and then passes the throwable on to whatever handler was
 * installed before register ran.
 */
package omz.elate.mobile.sdk.managers;

import omz.elate.mobile.sdk.ElateSDK;

/**
 * reports uncaught exceptions to the server, then hands them on to the handler that was there before
 */
public class CrashManager {
    private static CrashManager instance;
    private boolean registered;

    public static CrashManager getInstance() {
        if (instance == null) {
            instance = new CrashManager();
        }
        return instance;
    }

    public void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The previous handler is captured before it is replaced so the chain is kept. If it is
        // null, the crash goes no further than this handler.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    ElateSDK.getInstance().pushPowerEventCrash();
                } finally {
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            }
        });
    }
}
