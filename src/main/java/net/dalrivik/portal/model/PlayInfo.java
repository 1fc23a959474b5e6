package net.dalrivik.portal.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The play values the game stores in AppPreferences (read by getPlayInfo, written by savePlayInfo).
 */
public class PlayInfo {
    static final String[] KEYS = {"diff_coin", "coin", "invest_coin", "diff_peace", "total_play_count"};
    final int[] values = new int[KEYS.length];

    public int getDiffCoin() {
        return values[0];
    }

    public int getTotal() {
        return values[4];
    }

    /** A charge of chargedCoin coins adds to coin and invest_coin and spends its peace cost. */
    public void addCharge(int chargedCoin, int gameDiv) {
        values[1] += chargedCoin;
        values[2] += chargedCoin;
        values[3] -= CoinLimit.calculatePeaceCost(chargedCoin, gameDiv);
    }

    public JSONObject getJson() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < KEYS.length; i++) {
            map.put(KEYS[i], values[i]);
        }
        return new JSONObject(map);
    }

    public JSONObject getEntry() {
        return getJson();
    }
}
