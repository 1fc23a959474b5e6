/*
 * Validates peace through Paging.hasValidLimit. When give_peace_flag is true, peace is paired with
 * give_peace; when the flag is false, it is paired with 0. Both peace and the flag must pass their
 * type checks first, and give_peace is type-checked only when the flag is true.
 */
package validation;

import net.dalrivik.portal.model.Paging;

import java.util.Map;

public class PeaceValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);

        if(!checkType("peace", Integer.class)) {
            return false;
        }

        int peace = (int) configurationMap.get("peace");

        if (!checkType("give_peace_flag", Boolean.class)) {
            return false;
        }

        // With the flag false, give_peace is never read even if it is present, and the check uses
        // Paging(peace, 0).
        if((Boolean) configurationMap.get("give_peace_flag")) {
            if(!checkType("give_peace", Integer.class)) {
                return false;
            }
            int give_peace = (int) configurationMap.get("give_peace");
            Paging paging = new Paging(peace, give_peace);
            if (!paging.hasValidLimit()) {
                // Both branches report the failure under the peace key, whichever value made the
                // limit invalid.
                errorSink.report("peace", peace, "peace is not more than min");
                return false;
            }
        }else{
            Paging paging = new Paging(peace, 0);
            if (!paging.hasValidLimit()) {
                errorSink.report("peace", peace, "peace is not more than min");
                return false;
            }
        }

        return true;
    }

}
