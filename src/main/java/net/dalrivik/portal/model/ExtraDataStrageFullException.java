/*
 * An IOException for full storage, raised either bare or with a message and a cause.
 */
package net.dalrivik.portal.model;

import java.io.IOException;

/** Storage is full. */
public class ExtraDataStrageFullException extends IOException {
    public ExtraDataStrageFullException() {
    }

    public ExtraDataStrageFullException(String message, Throwable cause) {
        super(message, cause);
    }
}
