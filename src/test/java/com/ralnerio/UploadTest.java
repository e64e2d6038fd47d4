/*
 * Tests UploadSessionManager against a local HTTP server that records each request body under its
 * path and content type. The server holds every reply until the respond latch opens. setUp resets
 * WorkManager's process-wide singletons and restarts them through the startup provider. It then
 * starts the app and collects each status callback as a "recording chunk/total status" string,
 * which tests wait on with Host.idleUntil. The latch lets a test see a job while its request is
 * still in flight. tearDown always opens it, so no handler stays blocked.
 */
package com.ralnerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private HttpServer server;
    private String url;
    /**
     * Keyed by path plus Content-Type, so a test checks both where a chunk went and how it was
     * labelled. A concurrent map, because the server handler writes it while the test reads it.
     */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /**
     * Synchronized, so appends from the status callback and reads from the test thread see each
     * other.
     */
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());
    /**
     * A count of one: every request waits in the handler until a test or tearDown counts it down.
     * From then on, all replies go out at once.
     */
    private final CountDownLatch respond = new CountDownLatch(1);
    private UploadSessionManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uploads.put(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes());
            try {
                respond.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The path /error gets 500 and any other path gets 200, each with the two-byte body
            // OK.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/error") ? 500 : 200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();

        // Starts on Wi-Fi, so tests that never change the network can upload at once.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // WorkManager, its initializer and its constraint trackers keep one instance per process: each test starts them as
        // a fresh process would.
        clear(androidx.startup.AppInitializer.class, "sInstance");
        clear(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
        clear(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
        clear(androidx.work.impl.constraints.trackers.Trackers.class, "sInstance");
        // Runs the androidx startup initializers, which build WorkManager afresh only because its
        // statics were cleared just above.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ralnerio.RemoteAR.resources.androidx-startup");
        Host.startApp();
        manager = new UploadSessionManager();
        // Each status change becomes one string. For example, recording rec1, chunk 2 of 5, status
        // 3 gives "rec1 2/5 3".
        manager.SetCallback((recordingID, chunkID, totalChunks, status) ->
                updates.add(recordingID + " " + chunkID + "/" + totalChunks + " " + status));
    }

    @After
    public void tearDown() {
        // Opening the latch first releases any handler still waiting before the server stops.
        respond.countDown();
        server.stop(0);
    }

    private static void clear(Class<?> owner, String staticField) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        // The field is static, so the target object is null.
        field.set(null, null);
    }

    private static void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected network of the given type as active.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the active network alone notifies no one. Each registered network callback is
        // told its capabilities changed, so listeners see the switch.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    private static String chunk(String content) throws Exception {
        // Each chunk gets its own temp file, and AddJobToQueue is given the returned path.
        File file = File.createTempFile("chunk", ".bin");
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    @Test
    public void aChunkIsPostedOnceOnAnUnmeteredNetwork() throws Exception {
        // On a mobile network the job is expected to wait as ENQUEUED (status 1), and no request
        // reaches the server.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        manager.AddJobToQueue(url + "/upload", chunk("chunk two"), "rec1", 2, 5);
        Host.idleUntil(() -> updates.contains("rec1 2/5 1"));
        assertTrue(manager.CheckIfJobInQueue("rec1", 2, 5));
        assertTrue(uploads.isEmpty());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Status 3 is RUNNING. The request is now held at the latch, so the job still counts as
        // queued.
        Host.idleUntil(() -> updates.contains("rec1 2/5 3"));
        assertTrue(manager.CheckIfJobInQueue("rec1", 2, 5));
        respond.countDown();
        // Status 4 is SUCCEEDED, reached once the server replies 200.
        Host.idleUntil(() -> updates.contains("rec1 2/5 4"));

        // The exact list shows one enqueue, one run and one success, with no retry or duplicate.
        assertEquals(Arrays.asList("rec1 2/5 1", "rec1 2/5 3", "rec1 2/5 4"), updates);
        assertArrayEquals("chunk two".getBytes(), uploads.get("/upload application/octet-stream"));
        assertFalse(manager.CheckIfJobInQueue("rec1", 2, 5));
    }

    @Test
    public void eachChunkOfARecordingIsUploaded() throws Exception {
        respond.countDown();
        manager.AddJobToQueue(url + "/a", chunk("first"), "rec2", 0, 2);
        manager.AddJobToQueue(url + "/b", chunk("second"), "rec2", 1, 2);
        Host.idleUntil(() -> updates.containsAll(Arrays.asList("rec2 0/2 4", "rec2 1/2 4")));
        assertArrayEquals("first".getBytes(), uploads.get("/a application/octet-stream"));
        assertArrayEquals("second".getBytes(), uploads.get("/b application/octet-stream"));
    }

    @Test
    public void failedUploadsAreReportedAndNotRetried() throws Exception {
        respond.countDown();
        // Three kinds of failure: a 500 reply, a file that does not exist and an invalid URL.
        manager.AddJobToQueue(url + "/error", chunk("x"), "rec3", 0, 3);
        manager.AddJobToQueue(url + "/upload", "/no/such/file", "rec3", 1, 3);
        manager.AddJobToQueue("not a url", chunk("x"), "rec3", 2, 3);
        // Status 0 is FAILED, and it is expected for all three chunks.
        Host.idleUntil(() -> updates.containsAll(Arrays.asList("rec3 0/3 0", "rec3 1/3 0", "rec3 2/3 0")));
        // Only the /error request reached the server; the other two failed before sending
        // anything.
        assertEquals(1, uploads.size());
        for (int chunk = 0; chunk < 3; chunk++)
            assertFalse(manager.CheckIfJobInQueue("rec3", chunk, 3));
    }

    @Test
    public void workIdsRoundTripAndStatesMapAsWritten() {
        String workID = UploadSessionManager.GetWorkID("rec1", 2, 5);
        // The ID joins recording, chunk and total with underscores, and the three parsers read
        // that form back.
        assertEquals("work_rec1_2_5", workID);
        assertEquals("rec1", UploadSessionManager.GetRecordingIDFromWorkID(workID));
        assertEquals(2, UploadSessionManager.GetChunkIDFromWorkID(workID));
        assertEquals(5, UploadSessionManager.GetTotalChunksFromWorkID(workID));
        // Paired with the states below: ENQUEUED 1, RUNNING 3, SUCCEEDED 4, FAILED 0, BLOCKED 2,
        // CANCELLED 0. Cancelled and failed work report alike.
        int[] expected = {1, 3, 4, 0, 2, 0};
        WorkInfo.State[] states = {WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.SUCCEEDED,
                WorkInfo.State.FAILED, WorkInfo.State.BLOCKED, WorkInfo.State.CANCELLED};
        for (int i = 0; i < states.length; i++)
            assertEquals(expected[i], UploadSessionManager.GetStatusInt(states[i]));
    }
}
