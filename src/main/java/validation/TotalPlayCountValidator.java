/*
 * Accepts total_play_count only when it passes the Integer check and is zero or more. A negative
 * count is reported as out of range to the error sink, and validation fails.
 */
package validation;

import java.util.Map;

public class TotalPlayCountValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);
        if(!checkType("total_play_count", Integer.class)) {
            return false;
        }
        int totalPlayCount = (int) configurationMap.get("total_play_count");
        if (totalPlayCount < 0) {
            errorSink.report("total_play_count", totalPlayCount, "total_play_count is out of range");
            return false;
        }
        return true;
    }

}
