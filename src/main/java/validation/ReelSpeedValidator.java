/*
 * Accepts reel_speed only when it passes the Integer check and equals one of ApiUrls.reelSpeeds.
 * The first match returns true, and any other value is reported as unknown.
 */
package validation;

import net.dalrivik.portal.model.ApiUrls;

import java.util.Map;

public class ReelSpeedValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);

        if(!checkType("reel_speed", Integer.class)) {
            return false;
        }
        int reelSpeed = (int) configurationMap.get("reel_speed");
        // A linear scan over the allowed speeds, so an empty reelSpeeds array rejects every value.
        for (int speed : ApiUrls.reelSpeeds) {
            if (reelSpeed == speed) {
                return true;
            }
        }
        errorSink.report("reel_speed", reelSpeed, "unknown reel speed");
        return false;
    }

}
