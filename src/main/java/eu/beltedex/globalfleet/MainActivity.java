package eu.beltedex.globalfleet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Launcher. Asks for the location permissions, starts GpsService in the foreground and starts
 * PostImageService. PostCoordinate is not started: GpsService already posts GpsPosition.txt, and
 * running both would post every fix twice.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        ContextCompat.startForegroundService(this, new Intent(this, GpsService.class));
        startService(new Intent(this, PostImageService.class));
    }
}
