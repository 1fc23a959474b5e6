/*
 * A wrapped locale list: exposes the wrapped object and locales by index.
 */
package compat;

import java.util.Locale;

interface LocaleListImpl {
    Object getWrapped();

    Locale get(int index);
}
