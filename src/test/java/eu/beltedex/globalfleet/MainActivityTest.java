/*
 * Launches MainActivity under Robolectric and checks that it asks for both location permissions,
 * in that order, and starts exactly two services, GpsService and then PostImageService.
 */
package eu.beltedex.globalfleet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchAsksForLocationAndStartsGpsAndImageServices() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PostImageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Nothing else was started, so PostCoordinate is not among them.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
