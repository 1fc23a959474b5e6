/*
 * On process start, stores the application context, gives UserAgentManager the system WebView user
 * agent as its base, and installs the push client's notification handler. The handler is chosen
 * from the receive_push preference as read here, which defaults to true.
 */
package net.dalrivik.portal.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;

import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.model.PortalReceiver;
import net.dalrivik.portal.model.UserAgentManager;
import pushclient.PushClient;
import pushhandler.NotificationHandler;
import pushhandler.PushNotificationHandler;

/**
 * The portal's Application: keeps the application context for code that has none, and sets up
 * what the whole process shares.
 */
public class PortalApplication extends Application {

    /**
     * Set in onCreate, which runs before any activity is created; it is null before that.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        UserAgentManager.getInstance().setBaseAgent(WebSettings.getDefaultUserAgent(this));

        // The handler the "receive_push" setting names, as PushSettingActivity sets it.
        boolean receivePush = getSharedPreferences("receive_push", MODE_PRIVATE).getBoolean("receive_push", true);
        PushClient.getInstance().setNotificationHandler(receivePush ?
                new PushNotificationHandler(new NotificationHandler.DefaultHandler() {
                    @Override
                    public void onOpen(Context con, Intent in) {
                        // A notification without a url extra keeps the default open behaviour.
                        String url = in.getExtras().getString("url");
                        if (url == null) {
                            super.onOpen(con, in);
                            return;
                        }
                        // as BasePortalActivity.makeIntentForWebActivity
                        Intent intent = new Intent(con, WebActivity.class);
                        // NEW_TASK is required when starting an activity from a non-activity
                        // context. CLEAR_TOP with SINGLE_TOP brings an existing WebActivity
                        // forward and delivers the url through onNewIntent instead of creating
                        // another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("url", url);
                        intent.putExtra("clear_view", true);
                        con.startActivity(intent);
                    }
                })  : new PortalReceiver(new NotificationHandler.DefaultHandler()));
    }
}
