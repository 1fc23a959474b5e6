package app;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.dalrivik.portal.android.PortalApplication;

/**
 * The application context (PortalApplication's) and an executor that runs work off the main
 * thread.
 */
public final class AppEnvironment {
    private static final AppEnvironment instance = new AppEnvironment();

    private final Executor executor = Executors.newCachedThreadPool();

    public static AppEnvironment getInstance() {
        return instance;
    }

    public Context getContext() {
        return PortalApplication.getContext();
    }

    public Executor getExecutor() {
        return executor;
    }
}
