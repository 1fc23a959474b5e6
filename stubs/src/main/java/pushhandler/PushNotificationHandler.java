// Stand-in for the push library's pushhandler.PushNotificationHandler (the push SDK can't be had
// here): shows a notification for an incoming message; tapping it calls the listener's onOpen with
// the message's extras.
package pushhandler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import receiver.BaseReceiver;

public class PushNotificationHandler extends BaseReceiver {

    private static final String CHANNEL = "push";
    private static int nextId = 1;
    private boolean registered;

    public PushNotificationHandler(BaseReceiver.Listener listener) {
        setListener(listener);
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (ACTION_OPEN.equals(intent.getAction())) {
            super.handleIntent(context, intent);
            return;
        }
        Context app = context.getApplicationContext();
        if (!registered) {
            // The tap comes back here as a broadcast of ACTION_OPEN.
            BroadcastReceiver tap = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    handleIntent(c, i);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(tap, new IntentFilter(ACTION_OPEN), Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(tap, new IntentFilter(ACTION_OPEN));
            }
            registered = true;
        }
        int id = nextId++;
        Intent open = new Intent(ACTION_OPEN).setPackage(app.getPackageName()).putExtras(intent).putExtra("push_id", id);
        PendingIntent pending = PendingIntent.getBroadcast(app, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, CHANNEL);
        } else {
            builder = new Notification.Builder(app);
        }
        String title = intent.getStringExtra("title");
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title != null ? title : app.getApplicationInfo().loadLabel(app.getPackageManager()))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
