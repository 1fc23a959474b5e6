/*
 * Subclass of BaseReceiver that adds no behaviour: handleIntent only defers to the parent, and the
 * second constructor registers a listener at creation.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.content.Intent;

import receiver.BaseReceiver;

public class PortalReceiver extends BaseReceiver {
    @Override
    public void handleIntent(Context context, Intent intent) {
        super.handleIntent(context, intent);
    }

    public PortalReceiver(){}

    public PortalReceiver(BaseReceiver.Listener listener) {
        setListener(listener);
    }
}
