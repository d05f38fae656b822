package eu.beltedex.globalfleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordsAccurateFixesAlwaysAndInaccurateOnesOnlyOffline() throws Exception {
        assertEquals("eu.beltedex.globalfleet", app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        File position = new File(app.getExternalFilesDir("Driver"), "GpsPosition.txt");

        feed(40.4, -3.7, 5, 0);
        String accurate = new String(Files.readAllBytes(position.toPath()));
        String[] fields = accurate.split(";");
        assertEquals(8, fields.length);
        assertEquals("40.4", fields[0]);
        assertEquals("-3.7", fields[1]);
        assertEquals("5.0", fields[2]);

        feed(41.0, -4.0, 35, 1);
        assertEquals(accurate, new String(Files.readAllBytes(position.toPath())));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        feed(41.0, -4.0, 35, 2);
        assertEquals("41.0;-4.0;35.0", new String(Files.readAllBytes(position.toPath())).substring(0, 14));
    }

    private void feed(double latitude, double longitude, float accuracy, int n) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Fixes at least the request's 10 s interval apart.
        location.setElapsedRealtimeNanos(n * 60_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
