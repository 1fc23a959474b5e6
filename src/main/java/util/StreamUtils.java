/*
 * Reads a whole InputStream into one String line by line and closes the stream in every case. A
 * read or close failure is rethrown as a new IOException with a fixed message, and the original is
 * kept as the cause where the API level allows it.
 */
package util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamUtils {

    public static String readToString(InputStream in) throws IOException {
        // No charset is given, so bytes are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        StringBuilder buf = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and none are added back, so "a\nb" comes out as
                // "ab".
                buf.append(line);
            }
            return buf.toString();
        } catch (IOException ex) {
            IOException e;
            // The constructor that takes a cause is used only from GINGERBREAD upward, and older
            // levels get the message alone.
            if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.GINGERBREAD) {
                e = new IOException("Failed to convert InputStream to String.", ex);
            } else {
                e = new IOException("Failed to convert InputStream to String.");
            }
            throw e;
        } finally {
            // Because this runs in finally, an exception thrown while closing replaces any read
            // exception already in flight.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeFailure) {
                    IOException e;
                    if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.GINGERBREAD) {
                        e = new IOException("Failed to close InputStream.", closeFailure);
                    } else {
                        e = new IOException("Failed to close InputStream.");
                    }
                    throw e;
                }
            }
        }
    }


}
