package validation;

import java.util.Map;

/**
 * Base of the validators. validate keeps the map and the sink, so checkType needs only a key.
 */
public class ConfigValidator {
    protected Map<String, Object> configurationMap;
    protected ErrorSink errorSink;

    public boolean validate(Map<String, Object> configurationMap, ErrorSink errorSink) {
        this.configurationMap = configurationMap;
        this.errorSink = errorSink;
        return true;
    }

    /**
     * False, with a report, when the key is missing or its value is not of the given type.
     */
    protected boolean checkType(String key, Class<?> type) {
        Object value = configurationMap.get(key);
        if (!type.isInstance(value)) {
            errorSink.report(key, value, key + " is not " + type.getSimpleName());
            return false;
        }
        return true;
    }
}
