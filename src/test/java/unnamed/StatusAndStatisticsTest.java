/*
 * Drives what follows a passed check and the statistics pipeline on a Robolectric device:
 * StatusCallback's reports and service state, the batching of records into files, file cleanup and
 * zipping, and uploads to local HTTP servers. Static switches such as statEnabled and Statistics'
 * enabled flag are shared across tests, so tearDown switches both off and stops the service.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import cn.com.telnotor.fwmob.FWMobService;
import stubs.HttpDnsServer;
import stubs.StatsCollector;

/**
 * Statistics and what follows a successful check: StatusCallback's reports, and statistics recorded,
 * written to files and uploaded to the collector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusAndStatisticsTest {
    private Application app;
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
    private final ServiceCallback callback = (http, tcp) -> statuses.add(http + "/" + tcp);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.network(app, ConnectivityManager.TYPE_WIFI, 0, "WIFI");
    }

    @After
    public void tearDown() {
        FWMobService.stopService();
        // These flags are static and would otherwise carry over into later tests.
        AccessConfig.statEnabled = false;
        Statistics.setEnabled(false);
    }

    /**
     * Builds a successful record for the given url; no other fields are set.
     */
    private static StatusRecord record(String url) {
        StatusRecord record = new StatusRecord();
        record.url = url;
        record.success = true;
        return record;
    }

    @Test
    public void statusCallbackReportsTheNodesFound() throws Exception {
        FWMobService.setServiceCallback(callback);
        FWMobService.startService(app, "dev-key");
        String failed = "FWMobServiceStatusFailed/FWMobServiceStatusFailed";
        // The real check fails here, so the test waits for Failed before it sets up a passed check
        // by hand.
        TestSupport.await(() -> !statuses.isEmpty() && failed.equals(statuses.get(statuses.size() - 1)));

        AccessConfig.statEnabled = true;
        AccessConfig.setDomain("127.0.0.2");
        // Sets both nodes as a passed check would and then calls onSuccess directly, without any
        // network lookup.
        AccessConfig.setCdnDomain("127.0.0.3");
        new StatusCallback().onSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FWMobServiceStatusSuccessful/FWMobServiceStatusSuccessful", statuses.get(statuses.size() - 1));
        assertTrue(FWMobService.isHttpServiceRunning());
        assertTrue(FWMobService.isTcpServiceRunning());
        // With statistics on and on WIFI, the upload thread runs until the service stops.
        Statistics statistics = ReflectionHelpers.getStaticField(Statistics.class, "instance");
        assertNotNull(ReflectionHelpers.getField(statistics, "uploadThread"));

        // With the nodes cleared, onSuccess reports Failed and stops the HTTP service.
        AccessConfig.resetDomains();
        new StatusCallback().onSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed, statuses.get(statuses.size() - 1));
        assertFalse(FWMobService.isHttpServiceRunning());

        AccessConfig.setDomain("127.0.0.2");
        // onFailure reports Failed even though a domain is set.
        new StatusCallback().onFailure("refused");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed, statuses.get(statuses.size() - 1));

        FWMobService.stopService();
        // stopService sets uploadThread back to null.
        assertNull(ReflectionHelpers.getField(statistics, "uploadThread"));
    }

    @Test
    public void recordsAreWrittenToFilesAndUploaded() throws Exception {
        // Runs in this order: init, then statistics enabled, then StatisticsInitializer, before
        // any record is saved.
        Statistics.init(app);
        AccessConfig.statEnabled = true;
        StatisticsInitializer.init(app);
        // i runs from 0 to 20, which is 21 records; the 21st fills a batch, so all 21 are written
        // together.
        for (int i = 0; i <= 20; i++) {
            Statistics.saveStatus(record("http://a.test/" + i));
        }
        File dir = new File(StatsUtils.getCacheDirectory(app, "maa"));
        // 21 records at once are written together; a record after that follows after 5 s idle.
        TestSupport.await(() -> TestSupport.lines(dir).size() == 21);
        Statistics.saveStatus(record("http://a.test/late"));
        // The late record is alone in the buffer and reaches the file only when the idle flush
        // runs.
        TestSupport.await(() -> TestSupport.lines(dir).size() == 22);

        List<String> written = TestSupport.lines(dir);
        StatsUploader uploader = new StatsUploader(new StatsFiles(app, "maa"));
        uploader.setDevKey("dev-key");
        uploader.setAppId("app.id");
        // This server does not act as a collector: the upload leaves every file in place, as the
        // next assertion shows.
        try (HttpDnsServer notCollector = new HttpDnsServer(0, Collections.<String, String>emptyMap())) {
            uploader.setUploadUrl("http://127.0.0.1:" + notCollector.getPort() + "/api/log/app");
            uploader.upload();
            assertEquals(written, TestSupport.lines(dir));
        }
        try (StatsCollector collector = new StatsCollector(0)) {
            uploader.setUploadUrl("http://127.0.0.1:" + collector.getPort() + "/api/log/app");
            // The collector answers {"code":1}; it receives exactly the written lines, and the
            // local files are then deleted.
            assertEquals("{\"code\":1}", uploader.upload().trim());
            assertEquals(written, collector.records());
            assertEquals(Collections.emptyList(), TestSupport.lines(dir));
        }
    }

    @Test
    public void statsFilesDropForeignAndExpiredFilesAndKeepTheCurrentOneOutOfUploads() throws Exception {
        File dir = new File(StatsUtils.getCacheDirectory(app, "rules"));
        assertTrue(dir.mkdirs());
        File foreign = new File(dir, "notes.txt");
        // A .stats name that StatsFiles treats as expired; constructing StatsFiles deletes it
        // together with the file that is not a stats file.
        File expired = new File(dir, "20000101_0000000000.stats");
        new FileWriter(foreign).append("x").close();
        new FileWriter(expired).append("x").close();
        StatsFiles files = new StatsFiles(app, "rules");
        assertFalse(foreign.exists());
        assertFalse(expired.exists());

        files.writeContent("a|b\n");
        TestSupport.await(() -> TestSupport.lines(dir).size() == 1);
        File current = dir.listFiles()[0];
        // The file just written is the current one, so prepareFiles(false) leaves it out.
        assertEquals(Collections.emptyList(), files.prepareFiles(false));
        // Taking files for an upload starts a new current file and hands on the one written.
        assertEquals(Arrays.asList(current), files.zipFiles());
    }

    @Test
    public void zipKeepsEachFileName() throws Exception {
        File dir = new File(StatsUtils.getCacheDirectory(app, "zip"));
        assertTrue(dir.mkdirs());
        // A name with non-ASCII characters, to check that the zip entry keeps it unchanged.
        File named = new File(dir, "统计_é.stats");
        new FileWriter(named).append("a|b\n").close();
        File zip = new File(dir, "out.zip");
        StatsUtils.zipFiles(Arrays.asList(named), zip.getPath());
        try (ZipFile read = new ZipFile(zip)) {
            assertEquals(named.getName(), read.entries().nextElement().getName());
        }
    }

    @Test
    public void statsBufferWritesInBatches() throws Exception {
        List<String> written = new ArrayList<String>();
        // The override records each writeContent call instead of writing a file, so batches can be
        // counted.
        StatsBuffer buffer = new StatsBuffer(new StatsFiles(app, "batch") {
            @Override
            public synchronized void writeContent(String content) {
                written.add(content);
            }
        });
        for (int i = 0; i < 20; i++) {
            buffer.write("r" + i);
        }
        // Twenty records stay buffered; the 21st sends all 21 lines in one call.
        assertEquals(0, written.size());
        buffer.write("r20");
        assertEquals(1, written.size());
        assertEquals(21, written.get(0).split("\n").length);
        // A flush with an empty buffer makes no call.
        buffer.flush();
        assertEquals(1, written.size());
        buffer.write("late");
        // A flush sends a partial batch, with each record ending in a newline.
        buffer.flush();
        assertEquals(Arrays.asList(written.get(0), "late\n"), written);
    }
}
