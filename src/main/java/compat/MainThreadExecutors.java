/*
 * Adapts an Android Handler into an Executor: each task is posted to that handler's queue and runs
 * on its Looper's thread. The command is null-checked before posting, and a failed post becomes a
 * RejectedExecutionException.
 */
package compat;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class MainThreadExecutors {
    public static Executor createMainThreadExecutor(Handler handler) {
        return new HandlerExecutor(handler);
    }

    private static class HandlerExecutor implements Executor {
        private final Handler handler;

        HandlerExecutor(Handler handler) {
            this.handler = preconditions.NullChecks.checkNotNull(handler);
        }

        @Override
        public void execute(Runnable command) {
            // Handler.post returns false when the message could not be queued, usually because the
            // looper is exiting.
            if (!this.handler.post(preconditions.NullChecks.checkNotNull(command))) {
                throw new RejectedExecutionException(this.handler + " is shutting down");
            }
        }
    }
}
