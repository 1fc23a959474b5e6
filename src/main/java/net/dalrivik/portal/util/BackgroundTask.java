package net.dalrivik.portal.util;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the UI thread. The Runnables it publishes and the one it returns run on
 * the UI thread.
 */
public abstract class BackgroundTask<P> extends AsyncTask<P, Runnable, Runnable> {

    @Override
    protected void onProgressUpdate(Runnable... values) {
        for (Runnable r : values) {
            r.run();
        }
    }

    @Override
    protected void onPostExecute(Runnable result) {
        if (result != null) {
            result.run();
        }
    }
}
