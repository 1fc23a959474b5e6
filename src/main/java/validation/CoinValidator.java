/*
 * Accepts coin only when it passes the Integer check and is zero or more. A negative value is
 * reported to the error sink, and validation then fails.
 */
package validation;

import java.util.Map;

public class CoinValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);

        if(!checkType("coin", Integer.class)) {
            return false;
        }

        int coin = (int) configurationMap.get("coin");
        if (coin < 0) {
            errorSink.report("coin", coin, "coin is out of range");
            return false;
        }

        return true;
    }

}
