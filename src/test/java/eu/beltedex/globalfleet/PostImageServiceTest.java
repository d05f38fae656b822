/*
 * Checks PostImageService, which works from JSON files in the Uploads folder. For each file it is
 * expected to store the image with one request, link the returned path to the record named by the
 * file's id, then delete the file. The dispatcher plays the back end. Store requests answer with a
 * data path built from their first path segment, or with success false when storeSucceeds is
 * cleared, and every other request succeeds. Work starts on create, and tearDown destroys the
 * service, so each test must assign the service field.
 */
package eu.beltedex.globalfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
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
public class PostImageServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * volatile because MockWebServer's threads read it in the dispatcher while the test sets it on
     * its own thread.
     */
    private volatile boolean storeSucceeds = true;
    private ServiceController<PostImageService> service;

    @Before
    public void setUp() throws Exception {
        // Stores answer with a path made from their own URL; links always succeed.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The path without its leading slash, such as "trip-incident-image-upload/store".
                String path = request.getPath().substring(1);
                if (path.endsWith("-image/store") || path.endsWith("-image-upload/store")) {
                    // For that path the data is "saved/trip-incident-image-upload".
                    return new MockResponse().setBody(storeSucceeds
                            ? "{\"success\":true,\"data\":\"saved/" + path.substring(0, path.indexOf('/')) + "\"}"
                            : "{\"success\":false}");
                }
                return new MockResponse().setBody("{\"success\":true}");
            }
        });
        server.start();
        Phone.write(app, "Driver", "Token.txt", "tok\n");
        Phone.write(app, "Driver", "API.txt", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        server.shutdown();
    }

    @Test
    public void storesEachPendingImageThenLinksItToItsOwnRecordAndDeletesIt() throws Exception {
        // This file gives its id as the string "3" and one image; the next gives the number 7 and
        // an array of two images.
        File incident = Phone.write(app, "Uploads", "Image2.txt", "{\"type\":\"Trip-Incident\",\"image\":\"CCCC\",\"id\":\"3\"}");
        File action = Phone.write(app, "Uploads", "Image10.txt", "{\"type\":\"Action-Tasks\",\"image\":[\"AAAA\",\"BBBB\"],\"id\":7}");
        service = Robolectric.buildService(PostImageService.class).create();

        Map<String, RecordedRequest> requests = new HashMap<>();
        // Four requests: one store and one link for each file. Keying by method and path makes
        // their arrival order irrelevant.
        for (int i = 0; i < 4; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("Bearer tok", request.getHeader("Authorization"));
            requests.put(request.getMethod() + " " + request.getPath(), request);
        }
        assertEquals("{ \"trip_incident_image_id\":3, \"image\":\"CCCC\"}",
                requests.get("POST /trip-incident-image-upload/store").getBody().readUtf8());
        // The store carries the array's first element, AAAA.
        assertEquals("{ \"action_task_camera_id\":7, \"image\":\"AAAA\"}",
                requests.get("POST /action-task-camera-image/store").getBody().readUtf8());
        // The camera link is a PUT with a URL-encoded form, so the slash travels as %2F.
        assertEquals("path_image=saved%2Faction-task-camera-image",
                requests.get("PUT /action-task-cameras/update/7").getBody().readUtf8());
        // The incident link is multipart, with the stored path and the incident id as fields.
        String link = requests.get("POST /trip-incident-images/store").getBody().readUtf8();
        assertEquals("saved/trip-incident-image-upload", Phone.field(link, "path"));
        assertEquals("3", Phone.field(link, "trip_incident_id"));

        // Deletion can trail the last request, so each file gets up to 5 s to disappear.
        Phone.waitUntilGone(incident);
        Phone.waitUntilGone(action);
        assertFalse(incident.exists());
        assertFalse(action.exists());
    }

    @Test
    public void aRefusedStoreLeavesTheFileForTheNextTick() throws Exception {
        storeSucceeds = false;
        File pending = Phone.write(app, "Uploads", "Image5.txt", "{\"type\":\"Driver-Incident\",\"image\":\"DDDD\",\"id\":5}");
        service = Robolectric.buildService(PostImageService.class).create();

        assertEquals("/driver-incident-image-upload/store", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // After a refused store, no link request follows within 1 s.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        // The file stays, to be tried again on a later run.
        assertTrue(pending.exists());
    }
}
