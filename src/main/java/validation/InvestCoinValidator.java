/*
 * Accepts invest_coin only when it passes the Integer check and is zero or more; a negative value
 * is reported as out of range and fails.
 */
package validation;

import java.util.Map;

public class InvestCoinValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);
        if(!checkType("invest_coin", Integer.class)) {
            return false;
        }
        int invest_coin = (int) configurationMap.get("invest_coin");
        if (invest_coin < 0) {
            errorSink.report("invest_coin", invest_coin, "invest_coin is out of range");
            return false;
        }
        return true;
    }

}
