package net.dalrivik.portal.model;

import android.content.Context;

/**
 * The play limit the game stores in AppPreferences: "total_play_left" plays (and
 * "total_play_time_left"). Without it play is unlimited and the remaining values are
 * Long.MAX_VALUE.
 */
public class PlayCount {
    private final AppPreferences prefs;

    public PlayCount(Context context) {
        prefs = new AppPreferences(context);
    }

    public boolean isEnabled() {
        return prefs.hasKey("total_play_left");
    }

    public boolean hasRemainingCount() {
        return isEnabled();
    }

    public boolean isLimited() {
        return isEnabled();
    }

    public boolean hasRemaining() {
        return isEnabled();
    }

    public long getRemainingCount() {
        return isEnabled() ? prefs.getInt("total_play_left", 0) : Long.MAX_VALUE;
    }

    public long getRemaining() {
        return getRemainingCount();
    }

    public long getRemainingTime() {
        return prefs.hasKey("total_play_time_left") ? prefs.getInt("total_play_time_left", 0) : Long.MAX_VALUE;
    }
}
