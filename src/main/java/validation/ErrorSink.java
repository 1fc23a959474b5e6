/*
 * Appends one "key=value: message" line per report, in order; getErrors returns the live list
 * itself.
 */
package validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the failures that the validators report.
 */
public class ErrorSink {
    private final List<String> errors = new ArrayList<>();

    public void report(String key, Object value, String message) {
        errors.add(key + "=" + value + ": " + message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
