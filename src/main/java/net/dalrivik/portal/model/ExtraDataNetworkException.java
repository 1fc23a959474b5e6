package net.dalrivik.portal.model;

import java.io.IOException;

/** A download or server request failed. */
public class ExtraDataNetworkException extends IOException {
    public ExtraDataNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
