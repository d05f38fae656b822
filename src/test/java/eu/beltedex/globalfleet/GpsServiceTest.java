/*
 * Feeds GPS fixes to a started GpsService and checks what it writes to Driver/GpsPosition.txt. An
 * accurate fix is always written as eight semicolon-separated fields. An inaccurate one is kept
 * out while a network is up and is written once there is none.
 */
package eu.beltedex.globalfleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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

        Phone.feedFix(app, 40.4, -3.7, 5, Duration.ZERO);
        String accurate = new String(Files.readAllBytes(position.toPath()));
        String[] fields = accurate.split(";");
        // Latitude, longitude and accuracy come first; accuracy is a float, so 5 prints as "5.0".
        assertEquals(8, fields.length);
        assertEquals("40.4", fields[0]);
        assertEquals("-3.7", fields[1]);
        assertEquals("5.0", fields[2]);

        // Fixes at least the request's 10 s interval apart.
        Phone.feedFix(app, 41.0, -4.0, 35, Duration.ofMinutes(1));
        // While a network is up, the 35 m fix leaves the file holding the earlier 5 m fix.
        assertEquals(accurate, new String(Files.readAllBytes(position.toPath())));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Phone.feedFix(app, 41.0, -4.0, 35, Duration.ofMinutes(2));
        // "41.0;-4.0;35.0" is exactly 14 characters, so only the first three fields are compared.
        assertEquals("41.0;-4.0;35.0", new String(Files.readAllBytes(position.toPath())).substring(0, 14));
    }
}
