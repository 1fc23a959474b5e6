package net.dalrivik.portal.util;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import validation.BonusValidator;
import validation.ChargedCoinValidator;
import validation.CoinValidator;
import validation.ConfigValidator;
import validation.ErrorSink;
import validation.GivePeaceValidator;
import validation.GivenPeaceValidator;
import validation.InvestCoinValidator;
import validation.PeaceValidator;
import validation.PushOrderValidator;
import validation.ReelSpeedValidator;
import validation.TotalPlayCountValidator;

/**
 * Checks extras (from an Intent or the stored play_info) against the validation package.
 */
public final class ValidateUtil {

    private static ConfigValidator validatorFor(String key) {
        switch (key) {
            case "coin": return new CoinValidator();
            case "invest_coin": return new InvestCoinValidator();
            case "peace": return new PeaceValidator();
            case "give_peace": return new GivePeaceValidator();
            case "given_peace": return new GivenPeaceValidator();
            case "charged_coin": return new ChargedCoinValidator();
            case "total_play_count": return new TotalPlayCountValidator();
            case "bonus_name_": return new BonusValidator();
            case "push_order": return new PushOrderValidator();
            case "reel_speed": return new ReelSpeedValidator();
            default: return null;
        }
    }

    /**
     * values is a Bundle or a Map of the extras. A key with a validator is decided by it (it
     * reports a missing value itself; "bonus_name_" is the prefix of the optional bonus slots);
     * any other key must be present (a missing *_flag reads as false, as the screens read it).
     * Returns Activity.RESULT_OK when all pass,
     * otherwise Activity.RESULT_CANCELED.
     */
    @SuppressWarnings("unchecked")
    public static int validateExtras(String[] keys, Object values) {
        Map<String, Object> map = new HashMap<>();
        if (values instanceof Bundle) {
            Bundle bundle = (Bundle) values;
            for (String k : bundle.keySet()) {
                map.put(k, bundle.get(k));
            }
        } else {
            map.putAll((Map<String, ?>) values);
        }
        ErrorSink sink = new ErrorSink();
        for (String key : keys) {
            ConfigValidator validator = validatorFor(key);
            boolean ok = validator != null || key.endsWith("_flag") || map.containsKey(key);
            if (!ok) {
                sink.report(key, null, key + " is missing");
            } else if (validator != null) {
                ok = validator.validate(map, sink);
            }
            if (!ok) {
                Logger.warn("validateExtras failed: " + sink.getErrors());
                return Activity.RESULT_CANCELED;
            }
        }
        return Activity.RESULT_OK;
    }
}
