/*
 * Checks PostCoordinate, which starts its work on create without any startCommand. With a token in
 * Driver/Token.txt it posts the stored fix to the MockWebServer and deletes the file; without one
 * it posts nothing, and destroy deletes the fix. setUp writes the API URL and one fix; each test
 * writes the token, or leaves it out, before building the service, because creating it is what
 * sets the work going.
 */
package eu.beltedex.globalfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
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
public class PostCoordinateTest {


    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private File position;

    @Before
    public void setUp() throws Exception {
        server.start();
        // A single success is queued, enough for the one post of the first test.
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        Phone.write(app, "Driver", "API.txt", server.url("/").toString());
        position = Phone.write(app, "Driver", "GpsPosition.txt", Phone.FIX);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void postsTheStoredFixWithTheTokenAndDeletesIt() throws Exception {
        Phone.write(app, "Driver", "Token.txt", "tok\n");
        ServiceController<PostCoordinate> service = Robolectric.buildService(PostCoordinate.class).create();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/driver-positions/store", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        Phone.assertFixPosted(Phone.FIX, body);
        // Unlike GpsService's first post, this one carries no device fields.
        assertNull(Phone.field(body, "manufacturer"));
        assertFalse(position.exists());
        service.destroy();
    }

    @Test
    public void withoutTokenPostsNothingAndDestroyDeletesThePositionAndEndsThePoll() throws Exception {
        ServiceController<PostCoordinate> service = Robolectric.buildService(PostCoordinate.class).create();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        // With no token the fix is kept, not posted.
        assertTrue(position.exists());

        service.destroy();
        // Destroy deletes the stored fix even though it was never posted.
        assertFalse(position.exists());

        // The token poll ends with the service: a token that turns up later starts nothing.
        Phone.write(app, "Driver", "Token.txt", "tok\n");
        Phone.write(app, "Driver", "GpsPosition.txt", Phone.FIX);
        // Runs 30 s of main-looper time, so any poll tasks still scheduled would run now; none may
        // post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void backlogLinesWhosePostsAreRefusedStayQueuedAndShortLinesAreSkipped() throws Exception {
        QueueDispatcher refusing = new QueueDispatcher();
        // Every request gets HTTP 500.
        refusing.setFailFast(new MockResponse().setResponseCode(500));
        server.setDispatcher(refusing);
        Phone.write(app, "Driver", "Token.txt", "tok\n");
        String first = Phone.FIX.replace("40.4", "42.2"), second = Phone.FIX.replace("40.4", "43.3");
        // The blank line between the two fixes is expected to be skipped, not posted.
        File offline = Phone.write(app, "Driver", "GpsPositionOffline.txt", first + "\n\n" + second + "\n");
        ServiceController<PostCoordinate> service = Robolectric.buildService(PostCoordinate.class).create();

        // Waits for up to three requests: the stored fix and the two backlog lines, each refused.
        // The results are not checked, so a missing request only costs the 5 s wait.
        for (int i = 0; i < 3; i++) {
            server.takeRequest(5, TimeUnit.SECONDS);
        }
        // Both refused lines remain, and the blank line is gone.
        assertEquals(List.of(first, second), Phone.sortedLines(offline, 2));
        service.destroy();
    }
}
