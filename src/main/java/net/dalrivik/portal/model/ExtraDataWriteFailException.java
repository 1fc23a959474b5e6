/*
 * An IOException for a failed write of downloaded data, built with a message and its cause.
 */
package net.dalrivik.portal.model;

import java.io.IOException;

/** Writing downloaded data failed. */
public class ExtraDataWriteFailException extends IOException {
    public ExtraDataWriteFailException(String message, Throwable cause) {
        super(message, cause);
    }
}
