package net.dalrivik.portal;

import android.os.Environment;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;

import org.robolectric.shadows.ShadowEnvironment;

/** Starts the stand-in portal server once per test JVM, on the port of the portal.base.url setting. */
public final class TestServer {

    private TestServer() {
    }

    /** Starts the server if it isn't running, mounts the emulated storage and returns the base URL. */
    public static String start() throws IOException {
        String base = System.getProperty("portal.base.url");
        synchronized (TestServer.class) {
            if (stubs.server.PortalServer.getPort() <= 0) {
                try {
                    stubs.server.PortalServer.start(URI.create(base).getPort());
                } catch (BindException e) {
                    // Already serving from another Robolectric sandbox's copy of the class.
                }
            }
        }
        stubs.server.PortalServer.setCorrupt(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return base;
    }
}
