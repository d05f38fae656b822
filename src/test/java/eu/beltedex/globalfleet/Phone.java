package eu.beltedex.globalfleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The phone's part in the tests (input files, battery broadcast, GPS fixes) and what a request carried. */
final class Phone {

    /** A GpsPosition.txt line. */
    static final String FIX = "40.4;-3.7;5.0;650.0;90.0;1.5;1700000000000;3.0";

    private Phone() {
    }

    static File write(Context app, String folder, String name, String text) throws Exception {
        File file = new File(app.getExternalFilesDir(folder), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void sendBattery(Context app, int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Gives a GPS fix taken at the given time since boot to the location listeners, and runs them. */
    static void feedFix(Context app, double latitude, double longitude, float accuracy, Duration sinceBoot) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(sinceBoot.toNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of a multipart/form-data field, or null when the body has none. */
    static String field(String body, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)\r\n").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Asserts that a position post carried the eight fields of a GpsPosition.txt line. */
    static void assertFixPosted(String line, String body) {
        String[] names = {"latitude", "longitude", "accuracy", "altitude", "heading", "speed", "timestamp", "altitude_accuracy"};
        String[] values = line.split(";");
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], values[i], field(body, names[i]));
        }
    }

    /** The lines of a file, sorted, once it holds the given number of them (waits up to 5 s). */
    static List<String> sortedLines(File file, int count) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 50 && lines.size() < count; i++) {
            Thread.sleep(100);
            lines = file.exists() ? Files.readAllLines(file.toPath()) : lines;
        }
        Collections.sort(lines);
        return lines;
    }

    static void waitUntilGone(File file) throws InterruptedException {
        for (int i = 0; i < 50 && file.exists(); i++) {
            Thread.sleep(100);
        }
    }
}
