/*
 * Exercises the PrirovikDownload plugin's download and remove methods through MainActivity's
 * JavaScript bridge, against a local HTTPS MockWebServer. setUp runs before each test: it gives
 * the server a certificate for localhost and makes HttpsURLConnection trust it by default. It also
 * routes paths to the file, a relative redirect, a looping redirect, a redirect to plain http, or
 * 404. Each test drives the plugin with MainActivityTest.call, then checks the JSON messages sent
 * back and the files left in the cache directory.
 */
package systems.prirovik.buslife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static systems.prirovik.buslife.MainActivityTest.call;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class DownloadPluginTest {

    /**
     * Served at /a/file.zip and compared byte for byte with the saved file; its length is also the
     * expected total and size.
     */
    private final byte[] body = new byte[200_000];
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The false argument means requests reach the server directly, not through a CONNECT proxy
        // tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        // Changes the process-wide default factory, so connections the plugin opens trust only
        // this localhost certificate; nothing resets it afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        // Makes the body not all zeros, so a saved file of zeros with the right length still fails
        // the content check.
        body[7] = 42;
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse redirect = new MockResponse().setResponseCode(302);
                switch (request.getPath()) {
                    case "/a/file.zip": return new MockResponse().setBody(new Buffer().write(body));
                    // Relative Location: file.zip resolves against /a/relative to /a/file.zip.
                    case "/a/relative": return redirect.setHeader("Location", "file.zip");
                    // Redirects to itself without end; the plugin must stop and answer Too many
                    // redirects.
                    case "/loop": return redirect.setHeader("Location", "/loop");
                    // Absolute redirect to an http URL, which the failure test expects to be
                    // rejected as Bad redirect.
                    case "/plain": return redirect.setHeader("Location", url("http", "/a/file.zip"));
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        activity = MainActivityTest.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String scheme, String path) {
        return scheme + "://localhost:" + server.getPort() + path;
    }

    @Test
    public void downloadSavesTheBodyAndReportsProgress() throws Exception {
        // Registers a progress listener with callbackId listener; call returns at once for
        // addListener, and later progress events carry this id, so the first message of each
        // download is checked against it.
        call(activity, "listener", "addListener", new JSONObject().put("eventName", "progress"));
        for (String start : new String[] {url("https", "/a/file.zip"), url("http", "/a/relative")}) {
            // The start URL doubles as callbackId, so call collects the progress messages up to
            // the final answer with that id.
            List<JSONObject> sent = call(activity, start, "download", new JSONObject().put("url", start));
            assertEquals("listener", sent.get(0).getString("callbackId"));
            JSONObject progress = sent.get(0).getJSONObject("data");
            // done is only checked to be positive, since the count at the first event depends on
            // how the reads fall; total must be the full 200,000.
            assertTrue(progress.getLong("done") > 0);
            assertEquals(body.length, progress.getLong("total"));
            JSONObject result = sent.get(sent.size() - 1).getJSONObject("data");
            File file = new File(result.getString("path"));
            assertEquals(activity.getCacheDir(), file.getParentFile());
            // The file name is passed as the message so it is shown when the timetable-*.zip
            // pattern fails.
            assertTrue(file.getName(), file.getName().matches("timetable-.*\\.zip"));
            assertEquals(body.length, result.getLong("size"));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void failedDownloadsRejectAndLeaveNoFile() throws Exception {
        // Each pair is a URL and its expected error message; put with a null value leaves no url
        // key at all.
        String[][] cases = {{null, "Bad address"}, {"ftp://localhost/a", "Bad address"}, {url("https", "/404"), "HTTP 404"},
            {url("https", "/plain"), "Bad redirect"}, {url("https", "/loop"), "Too many redirects"}};
        for (String[] c : cases) {
            // The callbackId joins message and URL so that each case has its own id, for example
            // Bad addressnull; no listener exists here, so the first message sent is the answer.
            JSONObject answer = call(activity, c[1] + c[0], "download", new JSONObject().put("url", c[0])).get(0);
            assertEquals(c[1], answer.getJSONObject("error").getString("message"));
        }
        // None of the failures may leave a partial timetable- file in the cache directory.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("timetable-")).length);
    }

    @Test
    public void removeDeletesOnlyTimetablesInTheCacheDir() throws Exception {
        // Only this file is both in the cache directory and named timetable-; createTempFile puts
        // a random part between prefix and suffix.
        File timetable = File.createTempFile("timetable-", ".zip", activity.getCacheDir());
        File other = File.createTempFile("other-", ".zip", activity.getCacheDir());
        File outside = File.createTempFile("timetable-", ".zip", activity.getFilesDir());
        for (File f : new File[] {timetable, other, outside}) {
            // remove answers success even for the files it keeps, so the outcome is checked on
            // disk afterwards.
            assertTrue(call(activity, f.getName(), "remove", new JSONObject().put("path", f.getPath())).get(0).getBoolean("success"));
        }
        assertTrue(!timetable.exists() && other.exists() && outside.exists());
    }
}
