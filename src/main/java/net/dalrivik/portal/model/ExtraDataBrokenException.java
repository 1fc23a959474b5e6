package net.dalrivik.portal.model;

import java.io.IOException;

/** Downloaded data failed its CRC check. */
public class ExtraDataBrokenException extends IOException {
    public ExtraDataBrokenException(String message) {
        super(message);
    }
}
