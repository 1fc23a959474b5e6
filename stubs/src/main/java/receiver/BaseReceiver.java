// Stand-in for the push library's receiver.BaseReceiver (the push SDK can't be had here): a handler
// that shows nothing and hands a message that is opened to its listener.
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pushhandler.NotificationHandler;

public class BaseReceiver extends BroadcastReceiver implements NotificationHandler {

    public interface Listener {
        void onOpen(Context context, Intent intent);
    }

    private Listener listener;

    public BaseReceiver() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    /** An opened message (ACTION_OPEN) goes to the listener; an incoming one is dropped silently. */
    @Override
    public void handleIntent(Context context, Intent intent) {
        if (NotificationHandler.ACTION_OPEN.equals(intent.getAction()) && listener != null) {
            listener.onOpen(context, intent);
        }
    }
}
