/*
 * Runs under Robolectric so that plain temporary files can be wrapped as DocumentFile and handed
 * to CryptoUtil and FileUtil. One test encrypts a string with a folder's "iv" file. It checks that
 * the IV file is created once and then reused, that decrypting needs it, and that a wrong key
 * fails. The other test joins two parts with copy and then append, and checks both getCrc
 * overloads against a CRC32 of the expected bytes.
 */
package net.dalrivik.portal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the util layer the downloads rest on: crypto with the IV file, copy/append/CRC. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    /**
     * Gives each test run new, empty folders, so no "iv" file is left over from an earlier run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String KEY = "PLACEHOLDER_KEY!";

    /**
     * Files.write truncates an existing file, and the file is returned so the call can feed
     * straight into DocumentFile.fromFile.
     */
    private static File write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void cryptoRoundTripUsesIvFileAndRejectsWrongKey() throws Exception {
        File fresh = tmp.newFolder("fresh");
        DocumentFile folder = DocumentFile.fromFile(fresh);
        // The "fresh" folder has no "iv" file yet, so this first encrypt has to create it.
        byte[] sealed = CryptoUtil.encrypt(KEY, "1,common.dat,300,1a2b", folder);
        assertEquals(16, new File(fresh, "iv").length()); // created on first use
        assertEquals("1,common.dat,300,1a2b", CryptoUtil.decrypt(KEY, sealed, folder));
        // Equal ciphertext for equal input shows that encrypt read the stored IV back instead of
        // making a new one.
        assertArrayEquals(sealed, CryptoUtil.encrypt(KEY, "1,common.dat,300,1a2b", folder)); // same IV kept

        File fixed = tmp.newFolder("fixed");
        // Puts a 16-byte IV in place beforehand, so this folder never takes the
        // create-on-first-use path.
        Files.write(new File(fixed, "iv").toPath(), "0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        byte[] other = CryptoUtil.encrypt(KEY, "2,index.txt", DocumentFile.fromFile(fixed));
        try {
            // Only BadPaddingException counts as a pass; any other exception escapes and fails the
            // test.
            CryptoUtil.decrypt("abcdefghijklmnop", other, DocumentFile.fromFile(fixed));
            fail("wrong key decrypted");
        } catch (BadPaddingException expected) {
        }
        try {
            // The folder has no "iv" file, so decrypt must throw FileNotFoundException rather than
            // create one as encrypt does.
            CryptoUtil.decrypt(KEY, other, DocumentFile.fromFile(tmp.newFolder("noiv")));
            fail("decrypted without an IV file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void copyThenAppendGivesCrcOfJoinedBytes() throws Exception {
        DocumentFile part1 = DocumentFile.fromFile(write(tmp.newFile("p.zip.001"), "first part|"));
        DocumentFile part2 = DocumentFile.fromFile(write(tmp.newFile("p.zip.002"), "second part"));
        // The stale text is longer than both parts together, so the assertion below fails if copy
        // leaves the old tail in place.
        File joinedFile = write(tmp.newFile("p.zip"), "stale contents longer than both parts together");
        DocumentFile joined = DocumentFile.fromFile(joinedFile);
        FileUtil.copy(part1, joined);
        FileUtil.append(part2, joined);
        assertEquals("first part|second part", new String(Files.readAllBytes(joinedFile.toPath()), StandardCharsets.UTF_8));
        CRC32 crc = new CRC32();
        crc.update("first part|second part".getBytes(StandardCharsets.UTF_8));
        // CRC32.getValue is a long from 0 to 2^32-1, so it is narrowed to int to match getCrc;
        // values above 2^31-1 come out negative.
        assertEquals((int) crc.getValue(), FileUtil.getCrc(joined));
        assertEquals((int) crc.getValue(), FileUtil.getCrc(joinedFile));
        // A missing file gives 0 instead of an exception.
        assertEquals(0, FileUtil.getCrc(new File(tmp.getRoot(), "missing")));
    }
}
