/*
 * Presents a locale list through one of two implementations chosen by API level: the platform
 * LocaleList on N (API 24) and later, and DefaultLocaleList below that. get, equals, hashCode and
 * toString all forward to the chosen implementation. A small tag parser is also here, and
 * DefaultLocaleList uses it for its constants.
 */
package compat;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    private static final LocaleListCompat EMPTY = create(new Locale[0]);
    private LocaleListImpl impl;

    /**
     * The API check runs on every call, so on N and later the result always wraps a platform
     * LocaleList.
     */
    public static LocaleListCompat create(Locale... localeList) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? wrap(new LocaleList(localeList)) : new LocaleListCompat(new DefaultLocaleList(localeList));
    }

    /**
     * Splits on "-" when one is present and otherwise on "_". The first three parts become
     * language, country and variant, and any further parts are dropped: "en-US" gives language en
     * with country US, and "a-b-c-d" ignores "d". A string with neither separator becomes a
     * language-only locale.
     */
    static Locale forLanguageTag(String str) {
        String[] tokens;
        if (str.contains("-")) {
            tokens = str.split("-", -1);
            if (tokens.length > 2) {
                return new Locale(tokens[0], tokens[1], tokens[2]);
            }
            if (tokens.length > 1) {
                return new Locale(tokens[0], tokens[1]);
            }
            if (tokens.length == 1) {
                return new Locale(tokens[0]);
            }
        } else if (!str.contains("_")) {
            return new Locale(str);
        } else {
            tokens = str.split("_", -1);
            if (tokens.length > 2) {
                return new Locale(tokens[0], tokens[1], tokens[2]);
            }
            if (tokens.length > 1) {
                return new Locale(tokens[0], tokens[1]);
            }
            if (tokens.length == 1) {
                return new Locale(tokens[0]);
            }
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + str + "]");
    }

    public static LocaleListCompat wrap(LocaleList list) {
        return new LocaleListCompat(new PlatformLocaleList(list));
    }

    private LocaleListCompat(LocaleListImpl impl) {
        this.impl = impl;
    }

    public Locale get(int index) {
        return this.impl.get(index);
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers are equal only when their implementations agree, and a DefaultLocaleList
        // never equals a platform-backed one because its equals requires another
        // DefaultLocaleList.
        return other instanceof LocaleListCompat && this.impl.equals(((LocaleListCompat) other).impl);
    }

    @Override
    public int hashCode() {
        return this.impl.hashCode();
    }

    @Override
    public String toString() {
        return this.impl.toString();
    }
}
