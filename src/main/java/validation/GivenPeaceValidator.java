/*
 * Accepts given_peace only when it passes the Integer check and is not negative; a negative value
 * is reported as "lower than 0" and fails.
 */
package validation;

import java.util.Map;

public class GivenPeaceValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);

        if(!checkType("given_peace", Integer.class)) {
            return false;
        }

        int given_peace = (int) configurationMap.get("given_peace");
        if (given_peace < 0) {
            errorSink.report("given_peace", given_peace, "lower than 0");
            return false;
        }

        return true;
    }

}
