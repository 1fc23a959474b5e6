/*
 * Thin adapter over android.os.LocaleList that forwards every query to it and exposes it through
 * getWrapped, which other implementations use in equality checks.
 */
package compat;

import android.os.LocaleList;

import java.util.Locale;

final class PlatformLocaleList implements LocaleListImpl {
    private final LocaleList localeList;

    @Override
    public Object getWrapped() {
        return this.localeList;
    }

    PlatformLocaleList(LocaleList localeList) {
        this.localeList = localeList;
    }

    @Override
    public boolean equals(Object other) {
        // Compares against the other implementation's wrapped object, and a DefaultLocaleList
        // wraps null, so a platform list never matches it.
        return this.localeList.equals(((LocaleListImpl) other).getWrapped());
    }

    @Override
    public Locale get(int index) {
        return this.localeList.get(index);
    }

    @Override
    public int hashCode() {
        return this.localeList.hashCode();
    }

    @Override
    public String toString() {
        return this.localeList.toString();
    }
}
