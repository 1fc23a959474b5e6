package net.dalrivik.portal.model;

import android.content.Context;

import java.util.Map;

/**
 * The portal's shared store "play_info": the values the game and the in-game screens exchange
 * (play data, bonus slots, flags) and the portal's own settings.
 */
public class AppPreferences extends PrefStore {
    static final String NAME = "play_info";

    public AppPreferences(Context context) {
        super(NAME, context);
    }

    public void putInt(String key, int value) {
        setInt(key, value);
    }

    public boolean getFlag(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /** All entries of the named store, for validating the keys the screens read from it. */
    public Map<String, ?> getSerialized(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }

    public Map<String, ?> getPreferences(String name) {
        return getSerialized(name);
    }

    public Map<String, ?> getBundle(String name) {
        return getSerialized(name);
    }

    /** The game transaction id of the stored play, or defValue. */
    public String getGameTransactionId(String defValue) {
        return getString("gametransaction_id", defValue);
    }

    /** Removing "play_info" clears the stored play: its values, bonus slots and transaction id. */
    @Override
    public void remove(String key) {
        super.remove(key);
        if (NAME.equals(key)) {
            for (String k : PlayInfo.KEYS) {
                super.remove(k);
            }
            for (int i = 0; i < 8; i++) {
                super.remove("bonus_name_" + i);
                super.remove("bonus_count_" + i);
            }
            super.remove("gametransaction_id");
        }
    }

    /** The stored play, or null when the store holds none of its values. */
    public PlayInfo getPlayInfo() {
        PlayInfo playInfo = new PlayInfo();
        boolean found = false;
        for (int i = 0; i < PlayInfo.KEYS.length; i++) {
            found |= hasKey(PlayInfo.KEYS[i]);
            playInfo.values[i] = getInt(PlayInfo.KEYS[i], 0);
        }
        return found ? playInfo : null;
    }

    public void savePlayInfo(PlayInfo playInfo) {
        for (int i = 0; i < PlayInfo.KEYS.length; i++) {
            setInt(PlayInfo.KEYS[i], playInfo.values[i]);
        }
    }

    /** The store's entries, holding the bonus slots bonus_name_N / bonus_count_N. */
    public Map<String, ?> getBonusEntries() {
        return prefs.getAll();
    }

    public Map<String, ?> getBonusEntryData() {
        return getBonusEntries();
    }
}
