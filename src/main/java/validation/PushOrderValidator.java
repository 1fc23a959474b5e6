/*
 * Accepts push_order only when it passes the Integer check and equals one of ApiUrls.pushOrders.
 * The first match returns true, and a value that matches nothing is reported as unknown.
 */
package validation;

import net.dalrivik.portal.model.ApiUrls;

import java.util.Map;

public class PushOrderValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);

        if(!checkType("push_order", Integer.class)) {
            return false;
        }
        int pushOrder = (int) configurationMap.get("push_order");
        // A linear scan over the allowed values, so an empty pushOrders array rejects every value.
        for (int order : ApiUrls.pushOrders) {
            if (pushOrder == order) {
                return true;
            }
        }
        errorSink.report("push_order", pushOrder, "unknown push order");
        return false;
    }

}
