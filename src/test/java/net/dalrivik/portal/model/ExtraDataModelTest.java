/*
 * Tests the stored resource model: rows in ResourceDatabase and ExtraDataDao's import of an app's
 * index from the local test server. Further tests cover the encrypted meta file that can rebuild
 * those rows, retried part downloads, failed joins, and CommonDataManager's common index. Most
 * tests start TestServer and read /res/101/ or /common/ from it. fetches() counts the request
 * lines the stub server has logged, and names() renders row order as text. Several tests delete
 * both the DAO entry and the database rows before a rebuild, so that only the file on disk can
 * supply them.
 */
package net.dalrivik.portal.model;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.util.List;

import net.dalrivik.portal.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ExtraDataModelTest {
    /**
     * The Robolectric application context, shared by the database, the DAO and the managers in
     * each test.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void resourceRowsRoundTripWithNullJoinCrcAsMinusOne() throws Exception {
        ResourceDatabase db = new ResourceDatabase(app);
        // The rows are inserted as b_0, a_1, a_0 and read back as a_0, a_1, b_0, and the row for
        // app "8" is not returned for "7". b_0 stores -1 in its last checksum field, and
        // getCheckCrc gives -1 back.
        db.insert(new ResourceItem("7", "b_0.zip", "b.pb", 0, 11L, 0xcafe, 2f, 300L, -1));
        // The extra true argument stores the row as completed. Rows built without it read back as
        // not completed.
        db.insert(new ResourceItem("7", "a_1.zip", "a.pb", 1, 12L, -5, 2f, 900L, 0x1234, true));
        db.insert(new ResourceItem("7", "a_0.zip", "a.pb", 0, 13L, 9, 2f, 900L, 0x1234));
        db.insert(new ResourceItem("8", "c_0.zip", "c.pb", 0, 14L, 1, 1f, 10L, 5));
        List<ResourceItem> rows = db.getResources("7");
        assertEquals(3, rows.size());
        ResourceItem a0 = rows.get(0), a1 = rows.get(1), b0 = rows.get(2);
        // 0x1234 reads back as 4660 in decimal, which is the gpCrc shown for a_0.
        assertEquals("a_0.zip a.pb 0 13 9 900 4660 false", a0.fileName + " " + a0.filePath + " " + a0.splitIndex + " "
                + a0.timestamp + " " + a0.crc + " " + a0.size + " " + a0.gpCrc + " " + a0.completed);
        // A negative crc of -5 survives the round trip.
        assertEquals(-5, a1.crc);
        assertTrue(a1.completed);
        assertEquals(-1, b0.getCheckCrc());
        assertEquals(2f, b0.getUpdateVersion(), 0f);
        // markCompleted and markIncomplete change the stored flag, which a fresh read shows.
        db.markCompleted(a0);
        db.markIncomplete(a1);
        rows = db.getResources("7");
        assertTrue(rows.get(0).completed);
        assertFalse(rows.get(1).completed);
        // Deleting app "7" leaves app "8"'s single row in place.
        db.deleteByAppId("7");
        assertTrue(db.getResources("7").isEmpty());
        assertEquals(1, db.getResources("8").size());
    }

    @Test
    public void indexImportsRowsAndMetaFileRebuildsThem() throws Exception {
        String url = TestServer.start() + "/res/101/";
        ExtraDataDao dao = new ExtraDataDao(app);
        // Importing version 3 from the server builds the info record and the resource rows. Its
        // path is the URL it was imported from.
        dao.importIndexData("101", url, 3, AppConfig.META_FILE_NAME, false, false, null);
        ResourceFile info = dao.getInfo("101");
        assertEquals("101 net.dalrivik.gp.ps0101 3 Example Slot 1500 " + url, info.getAppId() + " "
                + info.getPackageName() + " " + info.getVersion() + " " + info.getTitle() + " " + info.getSize() + " " + info.path);
        List<ResourceItem> items = dao.getResourceList("101");
        // The rows come back as reel_0 to reel_2 and then symbol_0. The last row has slack 3, size
        // 300 and a gpCrc other than -1.
        assertEquals("[reel_0.zip, reel_1.zip, reel_2.zip, symbol_0.zip]", names(items));
        assertEquals(3f, items.get(3).slack, 0f);
        assertEquals(300, items.get(3).size);
        assertNotEquals(-1, items.get(3).gpCrc);
        // Nothing has been downloaded yet, so the app is not complete, and an app that was never
        // imported has no info.
        assertFalse(dao.isComplete("101"));
        assertNull(dao.getInfo("102"));

        // The encrypted meta file alone gives the rows back.
        DocumentFile root = info.getRootFolder();
        // After saveMetaFile the root folder has the index and IV. The DAO entry and the database
        // rows are then both deleted, so fetchAndSaveMeta can only rebuild from that file. The
        // rebuilt title, version, row names and crc match the import.
        dao.saveMetaFile("101");
        assertTrue(dao.hasIndexAndIv(root));
        dao.deleteByAppId("101");
        new ResourceDatabase(app).deleteByAppId("101");
        dao.fetchAndSaveMeta("101", "net.dalrivik.gp.ps0101", false, null);
        assertEquals("Example Slot", dao.getTitle("101"));
        assertEquals(3, dao.getVersion("101"));
        assertEquals(names(items), names(dao.getResourceList("101")));
        assertEquals(items.get(2).crc, dao.getResourceList("101").get(2).crc);

        // An empty meta file restores nothing and is removed, so it can't be tried again.
        root.findFile(AppConfig.META_FILE_NAME).delete();
        // An empty file takes the meta file's place. The rebuild then yields no rows, and
        // hasIndexAndIv turns false.
        root.createFile("text/plane", AppConfig.META_FILE_NAME);
        dao.deleteByAppId("101");
        new ResourceDatabase(app).deleteByAppId("101");
        dao.fetchAndSaveMeta("101", "net.dalrivik.gp.ps0101", false, null);
        assertTrue(dao.getResourceList("101").isEmpty());
        assertFalse(dao.hasIndexAndIv(root));
    }

    @Test
    public void commonIndexIsKeptEncryptedAndBadLinesAreRefused() throws Exception {
        String base = TestServer.start() + "/common/";
        CommonDataManager common = new CommonDataManager(app);
        // hasCommonData stays false until downloadIndex has stored the index.
        assertFalse(common.hasCommonData());
        CommonMetaData meta = common.downloadIndex(base, 3);
        assertTrue(common.hasCommonData());
        CommonMetaData kept = common.loadMetaData();
        // Reloading the stored index gives the same data string as the download.
        assertEquals(meta.toDataString(), kept.toDataString());
        assertEquals("common.dat", kept.getName());
        // The preferences file holds the index, but the file name does not appear in its plain
        // contents, so the stored form is encrypted.
        String stored = app.getSharedPreferences("common_extradata", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("common.dat"));
        // The common file is downloaded and checked against the reloaded metadata, and isFileValid
        // then agrees.
        assertTrue(common.downloadAndVerify(base, kept));
        assertTrue(common.isFileValid(kept));
        // "ffffffff" read as a 32-bit signed checksum is -1. A size of "big" is not a number, so
        // the line gives null.
        assertEquals(-1, common.parseMetaData("3,a.zip,1024,ffffffff").getCrc());
        assertNull(common.parseMetaData("3,a.zip,big,ffffffff"));
        assertFalse(common.hasCommonData());
    }

    /** No row and no index to make one from, or a row without its meta file: nothing is rebuilt. */
    @Test
    public void metaRebuildWithNothingToReadLeavesNoRow() throws Exception {
        String url = TestServer.start() + "/res/101/";
        ExtraDataDao dao = new ExtraDataDao(app);
        // App 199 has no row and no index, so nothing is created for it.
        dao.fetchAndSaveMeta("199", "net.dalrivik.gp.ps0199", false, null);
        assertNull(dao.getInfo("199"));
        dao.importIndexData("101", url, 3, AppConfig.META_FILE_NAME, false, false, null);
        // Here the row's meta file is removed before the row, so the rebuild has nothing to read
        // and app 101 stays without a row.
        dao.getInfo("101").getRootFolder().findFile(AppConfig.META_FILE_NAME).delete();
        dao.deleteByAppId("101");
        dao.fetchAndSaveMeta("101", "net.dalrivik.gp.ps0101", false, null);
        assertNull(dao.getInfo("101"));
        // An SD-card record without a permitted folder has none.
        assertNull(new ResourceFile("9", "p", 1, "data", url, "t", "l", 1L, 0, 0, 2, null).getFolder());
    }

    /** A part zip that never matches its CRC is fetched six times, then refused. */
    @Test
    public void zipWithWrongCrcIsFetchedAgainThenRefused() throws Exception {
        ExtraDataDao dao = new ExtraDataDao(app);
        dao.importIndexData("101", TestServer.start() + "/res/101/", 3, AppConfig.META_FILE_NAME, false, false, null);
        // The copy keeps reel_0's name and path but has its crc raised by one, so no download of
        // that zip can match.
        ResourceItem reel = dao.getResourceList("101").get(0);
        ResourceItem wrong = new ResourceItem("101", reel.fileName, reel.filePath, 0, reel.timestamp,
                reel.crc + 1, reel.slack, reel.size, reel.gpCrc);
        dao.setDownloadProgressListener(progress -> { });
        // The server's request log keeps earlier requests, so only the difference from this count
        // is asserted. The zip is fetched six times in total before ExtraDataBrokenException is
        // thrown.
        int before = fetches("GET /res/101/reel_0.zip");
        try {
            dao.downloadResource("101", wrong);
            fail();
        } catch (ExtraDataBrokenException e) {
            assertEquals(6, fetches("GET /res/101/reel_0.zip") - before);
        }
    }

    /** A bad join of the last resource, split in two, starts again from its first part; then both parts are redone. */
    @Test
    public void badJoinOfSplitLastResourceRedoesAllItsParts() throws Exception {
        ExtraDataDao dao = new ExtraDataDao(app);
        dao.importIndexData("101", TestServer.start() + "/res/101/", 3, AppConfig.META_FILE_NAME, false, false, null);
        ResourceDatabase db = new ResourceDatabase(app);
        // App 101's rows are replaced by two completed parts, x_0 and x_1, of x.pb, and each part
        // file holds one byte equal to its index. The joined bytes do not meet the recorded
        // checks, so joinResources throws.
        db.deleteByAppId("101");
        DocumentFile folder = dao.getInfo("101").getFolder();
        for (int i = 0; i < 2; i++) {
            db.insert(new ResourceItem("101", "x_" + i + ".zip", "x.pb", i, 1L, 0, 3f, 2L, 0x1234, true));
            try (OutputStream out = app.getContentResolver().openOutputStream(
                    folder.createFile("application/x-unknown", "x_" + i).getUri())) {
                out.write(i);
            }
        }
        dao.setJoinProgressListener(progress -> { });
        try {
            dao.joinResources("101");
            fail();
        } catch (ExtraDataBrokenException e) {
            // After the failed join both rows are still listed but marked incomplete, and the
            // folder holds no files, so every part has to be downloaded again.
            assertEquals("[x_0.zip, x_1.zip]", names(dao.getResourceList("101")));
            for (ResourceItem item : dao.getResourceList("101")) {
                assertFalse(item.completed);
            }
            assertEquals(0, folder.listFiles().length);
        }
    }

    /** An empty common index gives null; basic auth answers only the host it was set for. */
    @Test
    public void emptyCommonIndexGivesNullAndBasicAuthStaysWithItsHost() throws Exception {
        // The server binds port 0, so the system picks a free port. It answers every path with 200
        // and no body, because a length of -1 sends headers only.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        // USE_BASIC_AUTH and the default Authenticator are process-wide, so the finally block
        // resets both and stops the server even if an assertion fails.
        AppConfig.USE_BASIC_AUTH = true;
        try {
            String base = "http://127.0.0.1:" + empty.getAddress().getPort() + "/common/";
            assertNull(new CommonDataManager(app).downloadIndex(base, 3));
            assertNotNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, 80, "http", "portal", "basic"));
            assertNull(Authenticator.requestPasswordAuthentication("other.test", null, 80, "http", "portal", "basic"));
        } finally {
            AppConfig.USE_BASIC_AUTH = false;
            Authenticator.setDefault(null);
            empty.stop(0);
        }
    }

    /**
     * Counts exact matches of a request line, such as "GET /res/101/reel_0.zip", in the stub
     * server's log.
     */
    static int fetches(String request) {
        int n = 0;
        for (String r : PortalServer.getRequests()) {
            if (r.equals(request)) n++;
        }
        return n;
    }

    /**
     * Gives "[a, b]" for rows a and b. A "[" is written only before the first name, so an empty
     * list gives just "]".
     */
    static String names(List<ResourceItem> items) {
        StringBuilder sb = new StringBuilder();
        for (ResourceItem i : items) sb.append(sb.length() == 0 ? "[" : ", ").append(i.fileName);
        return sb.append("]").toString();
    }
}
