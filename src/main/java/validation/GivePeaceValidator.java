/*
 * Checks give_peace against peace through Paging.hasPage. The check is skipped, returning true,
 * when give_peace_flag is present and false. A failed check is reported under the give_peace key.
 */
package validation;

import net.dalrivik.portal.model.Paging;

import java.util.Map;

public class GivePeaceValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);

        // nothing to check when give_peace_flag is present and false
        if(configurationMap.containsKey("give_peace_flag") && !(Boolean) configurationMap.get("give_peace_flag")) {
            return true;
        }

        if(!checkType("give_peace", Integer.class)) {
            return false;
        }

        int peace = (int) configurationMap.get("peace");
        int give_peace = (int) configurationMap.get("give_peace");
        Paging paging = new Paging(peace, give_peace);
        // Whether the pair is acceptable is decided by Paging.hasPage, and this class holds no
        // range of its own.
        if (!paging.hasPage()) {
            errorSink.report("give_peace", give_peace, "give peace is not more than min");
            return false;
        }

        return true;
    }

}
