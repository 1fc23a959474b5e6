package net.dalrivik.portal.model;

import android.content.Context;

/**
 * The same store as AppPreferences.
 */
public class AppSettings extends AppPreferences {
    public AppSettings(Context context) {
        super(context);
    }
}
