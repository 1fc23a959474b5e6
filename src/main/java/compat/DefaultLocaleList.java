/*
 * Keeps an ordered array of locales with duplicates removed, and builds a comma-joined tag string
 * from the same entries in the constructor. Equality and the hash code follow the array element by
 * element and in order, so two lists holding the same locales in a different order are unequal.
 * getWrapped returns null because no platform object backs this list.
 */
package compat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

final class DefaultLocaleList implements LocaleListImpl {
    /**
     * The no-argument constructor uses this shared empty array instead of allocating a new one,
     * and pairs it with an empty tag string.
     */
    private static final Locale[] EMPTY_LOCALES = new Locale[0];
    private static final Locale EN_XA = new Locale("en", "XA");
    private static final Locale AR_XB = new Locale("ar", "XB");
    private static final Locale EN_LATN = LocaleListCompat.forLanguageTag("en-Latn");
    private final Locale[] locales;
    /**
     * Each kept locale is written as its language, plus "-country" when a country is set, and
     * entries are joined by commas; for example, en_US and fr give "en-US,fr".
     */
    private final String tags;

    @Override
    public Object getWrapped() {
        return null;
    }

    /**
     * A null element throws with its index in the message. Duplicates, compared with
     * Locale.equals, keep only their first occurrence: (en_US, fr, en_US) stores [en_US, fr] and
     * tags "en-US,fr".
     */
    DefaultLocaleList(Locale... list) {
        if (list.length == 0) {
            this.locales = EMPTY_LOCALES;
            this.tags = "";
            return;
        }
        List<Locale> localeList = new ArrayList<>();
        HashSet<Locale> seenLocales = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            Locale locale = list[i];
            if (locale == null) {
                throw new NullPointerException("list[" + i + "] is null");
            } else if (!seenLocales.contains(locale)) {
                // The array, the tag string and the seen-set all hold the clone rather than the
                // caller's object.
                Locale localeClone = (Locale) locale.clone();
                // A separator is added only before the second and later kept entries, so skipped
                // duplicates leave no empty fields between commas.
                if (!localeList.isEmpty()) {
                    sb.append(',');
                }
                localeList.add(localeClone);
                appendLocale(sb, localeClone);
                seenLocales.add(localeClone);
            }
        }
        this.locales = localeList.toArray(new Locale[localeList.size()]);
        this.tags = sb.toString();
    }

    /**
     * Variant and script are left out, so new Locale("fr", "CA", "X") and new Locale("fr", "CA")
     * both write "fr-CA".
     */
    static void appendLocale(StringBuilder builder, Locale locale) {
        builder.append(locale.getLanguage());
        String country = locale.getCountry();
        if (country != null && !country.isEmpty()) {
            builder.append('-');
            builder.append(locale.getCountry());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DefaultLocaleList)) {
            return false;
        }
        Locale[] otherLocales = ((DefaultLocaleList) other).locales;
        if (this.locales.length != otherLocales.length) {
            return false;
        }
        for (int i = 0; i < this.locales.length; i++) {
            if (!this.locales[i].equals(otherLocales[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Locale get(int index) {
        // An out-of-range index, including a negative one, returns null instead of throwing.
        return (index < 0 || index >= this.locales.length) ? null : this.locales[index];
    }

    @Override
    public int hashCode() {
        // Folds the hashes with the same 31-based formula as List.hashCode, starting at 1, so an
        // empty list hashes to 1 and lists that are equal in order hash equally.
        int result = 1;
        for (Locale locale : this.locales) {
            result = (result * 31) + locale.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < this.locales.length; i++) {
            builder.append(this.locales[i]);
            if (i < this.locales.length - 1) {
                builder.append(',');
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
