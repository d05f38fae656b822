/*
 * Drives the whole app under Robolectric. It copies a folder of the phone's files into the app's
 * external files directory, grants location, sends a battery broadcast and launches MainActivity.
 * It then builds and starts each service the activity asked for, and replays GPS fixes from a
 * file, one every five simulated minutes. Real sleeps between steps give work on the services' own
 * threads time to finish. Last, it destroys the services and prints which files are left. The
 * system properties "phone" and "fixes" must both be set, or Paths.get fails at once.
 */
package eu.beltedex.globalfleet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app under Robolectric, doing the phone's part and no more. Not a test: a plain
 * "mvn test" leaves it out. See the README for its run command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's Android log to standard output so the services' log lines show
        // during the run.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Path phone = Paths.get(System.getProperty("phone"));
        Path files = app.getExternalFilesDir(null).toPath();
        try (Stream<Path> paths = Files.walk(phone)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                // Files.walk yields the root first and each directory before what it holds, so
                // every directory is created before any file is copied into it.
                Path target = files.resolve(phone.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Phone.sendBattery(app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);

        Robolectric.buildActivity(MainActivity.class).setup();
        List<ServiceController<?>> services = new ArrayList<>();
        Intent started;
        // Robolectric only records started services, so each recorded intent is built and started
        // here, in the order it was started, with start ids 1, 2 and so on; the loop ends when no
        // recorded intent is left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            services.add(Robolectric.buildService(service.asSubclass(android.app.Service.class), started)
                    .create().startCommand(0, services.size() + 1));
        }
        // Gives the services' own threads time for their first work before any fix arrives.
        Thread.sleep(3000);

        int n = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
            String[] fix = line.split(";");
            // Each line is "latitude;longitude;accuracy", and further fields are ignored. The n-th
            // fix is stamped 5·n minutes after boot (5, 10, 15 minutes...), so consecutive fixes
            // are one cycle apart in elapsed time.
            Phone.feedFix(app, Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Float.parseFloat(fix[2]), Duration.ofMinutes(5 * ++n));
            // Moves the main looper on by five minutes, running every task scheduled in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            Thread.sleep(3000);
        }

        for (ServiceController<?> service : services) {
            service.destroy();
        }
        System.out.println("Phone's files left: " + listing(files.toFile(), ""));
    }

    /**
     * Recurses into directories, adding each folder name to the prefix, and returns the relative
     * paths, each preceded by a space; a file Driver/API.txt gives " Driver/API.txt".
     */
    private static String listing(File dir, String prefix) {
        StringBuilder names = new StringBuilder();
        for (File file : dir.listFiles()) {
            names.append(file.isDirectory() ? listing(file, prefix + file.getName() + "/") : " " + prefix + file.getName());
        }
        return names.toString();
    }
}
