/*
 * Checks how GpsService posts positions to a local MockWebServer: its first post, made soon after
 * start, and the posts of each later five-minute cycle on the main looper. setUp writes the token,
 * the API base URL and one stored fix into the Driver folder, sends a charging battery state of 55
 * and grants fine location, so each test starts with a fix ready to post. start() builds the
 * service and waits until that first post is done and a next task is scheduled. The tests then run
 * cycles with idleFor, changing files or the network state between them.
 */
package eu.beltedex.globalfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GpsServicePostTest {

    /**
     * One posting cycle; idling the main looper this long is expected to run exactly one cycle.
     */
    private static final Duration CYCLE = Duration.ofMinutes(5);

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private File position;
    private File offline;
    private ServiceController<GpsService> service;

    @Before
    public void setUp() throws Exception {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With fail-fast set and nothing queued, the dispatcher answers every request with this
        // body, so any number of posts succeed.
        dispatcher.setFailFast(new MockResponse().setBody("{\"success\":true}"));
        server.setDispatcher(dispatcher);
        server.start();
        Phone.write(app, "Driver", "Token.txt", "tok\n");
        // The service is expected to append paths such as driver-positions/store to this base URL.
        Phone.write(app, "Driver", "API.txt", server.url("/").toString());
        position = Phone.write(app, "Driver", "GpsPosition.txt", Phone.FIX);
        // Not created here; the tests expect the service to write or remove it.
        offline = new File(app.getExternalFilesDir("Driver"), "GpsPositionOffline.txt");
        Phone.sendBattery(app, 55, BatteryManager.BATTERY_STATUS_CHARGING);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Creates and starts the service, and returns its first post once it has handed over to the 5-minute cycle. */
    private RecordedRequest start() throws Exception {
        // takeRequest waits up to 5 s and gives null when nothing arrives.
        service = Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        // The service deletes GpsPosition.txt after the post, so the file vanishing shows the
        // first post has finished.
        Phone.waitUntilGone(position);
        // Polls for up to 5 s (50 × 100 ms) until the main looper has a task scheduled, which
        // marks the start of the cycle; an idleFor before that would have nothing to run.
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(100);
        }
        return first;
    }

    @Test
    public void postsTheFixOnceWithDeviceFieldsThenTheFixAndBacklogEachCycle() throws Exception {
        RecordedRequest first = start();
        assertEquals("/driver-positions/store", first.getPath());
        assertEquals("Bearer tok", first.getHeader("Authorization"));
        String body = first.getBody().readUtf8();
        Phone.assertFixPosted(Phone.FIX, body);
        assertEquals(Build.MANUFACTURER, Phone.field(body, "manufacturer"));
        assertEquals(Build.MODEL, Phone.field(body, "model"));
        assertEquals(Build.HARDWARE, Phone.field(body, "platform"));
        assertEquals(Build.VERSION.RELEASE, Phone.field(body, "os_version"));
        // From setUp's broadcast: level 55, and BATTERY_STATUS_CHARGING is expected to give "1".
        assertEquals("55", Phone.field(body, "battery_level"));
        assertEquals("1", Phone.field(body, "is_charging"));
        assertEquals("1.2.3", Phone.field(body, "fleet_version"));
        assertFalse(position.exists());

        // During the next cycle the fresh fix (41.1) and both backlog lines (42.2, 43.3) should
        // each be posted, three requests in all.
        Phone.write(app, "Driver", "GpsPosition.txt", Phone.FIX.replace("40.4", "41.1"));
        Phone.write(app, "Driver", "GpsPositionOffline.txt", Phone.FIX.replace("40.4", "42.2") + "\n" + Phone.FIX.replace("40.4", "43.3") + "\n");
        shadowOf(Looper.getMainLooper()).idleFor(CYCLE);
        // A set, because the order of the three posts is not checked.
        Set<String> latitudes = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            latitudes.add(Phone.field(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8(), "latitude"));
        }
        assertEquals(Set.of("41.1", "42.2", "43.3"), latitudes);
        assertFalse(offline.exists());
    }

    @Test
    public void offlineCycleQueuesTheFixAndPostsNothing() throws Exception {
        start();
        Phone.write(app, "Driver", "GpsPosition.txt", Phone.FIX);
        // A null active network makes the service treat the phone as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(CYCLE);
        // The fix is appended to the backlog as one line instead of being posted.
        assertEquals(Phone.FIX + "\n", new String(Files.readAllBytes(offline.toPath())));
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void backlogLinesWhosePostsFailStayQueuedAndShortLinesAreSkipped() throws Exception {
        start();
        // With the server down, every post fails with a connection error.
        server.shutdown();
        String first = Phone.FIX.replace("40.4", "42.2"), second = Phone.FIX.replace("40.4", "43.3");
        // The blank line between the two fixes is expected to be dropped while both fixes stay.
        Phone.write(app, "Driver", "GpsPositionOffline.txt", first + "\n\n" + second + "\n");
        shadowOf(Looper.getMainLooper()).idleFor(CYCLE);
        // sortedLines waits for two lines and sorts them, so the order in which the service
        // rewrites them does not matter.
        assertEquals(List.of(first, second), Phone.sortedLines(offline, 2));
    }

    @Test
    public void destroyEndsLocationUpdatesAndTheCycle() throws Exception {
        start();
        Phone.write(app, "Driver", "GpsPosition.txt", Phone.FIX);
        service.destroy();

        // After destroy this fix must not reach the file, and no cycle may post the fix already
        // stored there.
        Phone.feedFix(app, 41.1, -3.7, 3, Duration.ZERO);
        shadowOf(Looper.getMainLooper()).idleFor(CYCLE);
        assertEquals(Phone.FIX, new String(Files.readAllBytes(position.toPath())));
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
