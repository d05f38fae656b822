package eu.beltedex.globalfleet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The phone's part in the tests (the app's input files, the battery broadcast) and what a request carried. */
final class Phone {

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

    static void waitUntilGone(File file) throws InterruptedException {
        for (int i = 0; i < 50 && file.exists(); i++) {
            Thread.sleep(100);
        }
    }
}
