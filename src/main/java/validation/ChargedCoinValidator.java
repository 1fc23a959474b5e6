/*
 * Requires charged_coin to pass the Integer check and be accepted by CoinLimit.isValid; otherwise
 * the value is reported and validation fails.
 */
package validation;

import net.dalrivik.portal.model.CoinLimit;

import java.util.Map;

public class ChargedCoinValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);

        if(!checkType("charged_coin", Integer.class)) {
            return false;
        }

        int charged_coin = (int) configurationMap.get("charged_coin");
        // The accepted range is decided inside CoinLimit, not in this class.
        CoinLimit coinLimit = new CoinLimit(charged_coin);
        if (!coinLimit.isValid()) {
            errorSink.report("charged_coin", charged_coin, "coin is not more than min");
            return false;
        }

        return true;
    }

}
