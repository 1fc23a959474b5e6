// Stand-in for the push library's pushclient.PushClient (the push SDK can't be had here): holds
// the handler that incoming messages go to. deliver() is where a message enters (the real SDK's
// transport is not part of this stand-in; tests hand one in).
package pushclient;

import android.content.Context;
import android.content.Intent;

import pushhandler.NotificationHandler;

public class PushClient {

    private static final PushClient instance = new PushClient();
    private NotificationHandler handler;

    public static PushClient getInstance() {
        return instance;
    }

    public void setNotificationHandler(NotificationHandler handler) {
        this.handler = handler;
    }

    /** Hands an incoming message (its extras, e.g. "url", "title", "message") to the handler. */
    public void deliver(Context context, Intent message) {
        if (handler != null) {
            handler.handleIntent(context, message);
        }
    }
}
