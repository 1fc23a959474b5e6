package net.dalrivik.portal.model;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Keys to validate and the values they are read from: an Intent's extras (empty when it has
 * none, so required keys fail) or a store's entries.
 */
public class ExtraBundle {
    public final String[] keys;
    public final Object value;

    public ExtraBundle(Intent intent, String[] keys) {
        this.keys = keys;
        this.value = intent.getExtras() != null ? intent.getExtras() : new Bundle();
    }

    public ExtraBundle(Map<String, ?> values, String[] keys) {
        this.keys = keys;
        this.value = values;
    }
}
