package app;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application context and an executor that runs work off the main thread. Set up once by the
 * Application through init.
 */
public final class AppEnvironment {
    private static AppEnvironment instance;

    private final Context context;
    private final Executor executor = Executors.newCachedThreadPool();

    private AppEnvironment(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        instance = new AppEnvironment(context.getApplicationContext());
    }

    public static synchronized AppEnvironment getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Executor getExecutor() {
        return executor;
    }
}
