/*
 * Walks numbered bonus entries from 0 to 7: each bonus_name_i present must pass the String check,
 * and its bonus_count_i must pass the Integer check and not be negative. A missing name stops the
 * walk successfully, and an empty name returns true at once. For example, name_0 "A" with count_0
 * 3, then name_1 "", returns true without reading count_1.
 */
package validation;

import java.util.Map;

public class BonusValidator extends ConfigValidator {

    @Override
    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        super.validate(configurationMap, errorSink);
        for(int i = 0; i < 8; i++) {
            // A gap ends the scan, so if bonus_name_2 is absent, entries 3 to 7 are never checked.
            if(!configurationMap.containsKey("bonus_name_"+i))
                break;
            //bonus_name
            if(!checkType("bonus_name_"+i, String.class)) {
                return false;
            }
            String bonusName = (String) configurationMap.get("bonus_name_"+i);
            if(bonusName.length() == 0)
                return true;
            //bonus_count
            if(!checkType("bonus_count_"+i, Integer.class)) {
                return false;
            }
            int bonusCount = (int) configurationMap.get("bonus_count_" + i);
            // A negative count is reported with its key and value, and validation fails at the
            // first such entry.
            if (bonusCount < 0) {
                errorSink.report("bonus_count_" + i, bonusCount, "bonus_count_"+i+" is out of range");
                return false;
            }
        }
        return true;
    }

}
