package net.dalrivik.portal.model;

import java.io.IOException;

/** The common data info could not be fetched or read. */
public class CommonDataException extends IOException {
    public CommonDataException() {
    }
}
