// Stand-in for the push library's pushhandler.NotificationHandler (the push SDK can't be had
// here): the handler PushClient hands each message to, and the default listener that opens the app.
package pushhandler;

import android.content.Context;
import android.content.Intent;

import receiver.BaseReceiver;

public interface NotificationHandler {

    /** Action of the intent that reports a tapped (opened) message. */
    String ACTION_OPEN = "pushhandler.OPEN";

    void handleIntent(Context context, Intent intent);

    class DefaultHandler implements BaseReceiver.Listener {
        public DefaultHandler() {
        }

        /** Opens the app's launcher activity with the message's extras. */
        @Override
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) {
                return;
            }
            launch.putExtras(intent);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
