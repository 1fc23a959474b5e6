/*
 * Formats and parses dates with SimpleDateFormat patterns and has shortcuts for an ISO 8601-style
 * pattern. A null input gives null, and a parse failure gives null instead of an exception. Each
 * call builds its own formatter.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    public static String formatDateWithPattern(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatIso8601(Date date) {
        // "ZZ" writes the zone as an RFC 822 offset such as +0900 with no colon, and parseIso8601
        // expects the same form.
        return formatDateWithPattern(date, "yyyy-MM-dd'T'HH:mm:ssZZ");
    }

    public static Date parseDateWithPattern(String dateText, String pattern) {
        return parseDate(dateText, pattern);
    }

    public static Date parseIso8601(String dateText) {
        return parseDate(dateText, "yyyy-MM-dd'T'HH:mm:ssZZ");
    }

    public static Date parseDate(String dateText, String pattern) {
        if (dateText == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            // DateFormat.parse(String) can stop before the end of the text, so trailing characters
            // after a valid date are ignored rather than rejected.
            return format.parse(dateText);
        } catch (ParseException e) {
            //Parsing Failed, return null
            return null;
        }
    }


}
