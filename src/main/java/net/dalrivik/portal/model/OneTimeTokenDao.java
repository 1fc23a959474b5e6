package net.dalrivik.portal.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * The one-time token of the latest game result page. A token is good while it is the saved one;
 * saving the next token spends it.
 */
public class OneTimeTokenDao {
    private final SharedPreferences prefs;

    public OneTimeTokenDao(Context context) {
        prefs = context.getSharedPreferences("one_time_token", Context.MODE_PRIVATE);
    }

    public void save(long token) throws IOException {
        if (!prefs.edit().putLong("token", token).commit()) {
            throw new IOException("cannot save token");
        }
    }

    /** 0 when token is the saved one, otherwise the saved token (-1 when none). */
    public long consume(long token) {
        long saved = prefs.getLong("token", -1);
        return saved == token ? 0 : saved;
    }
}
