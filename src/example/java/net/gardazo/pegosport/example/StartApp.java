/*
 * Runs under the Robolectric runner so the app gets a sandbox. The sensor is added before Page
 * launches the app. After each posted line, started activities are drained, so each one prints
 * under the line that opened it.
 */
package net.gardazo.pegosport.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in Robolectric on a phone with a rotation-vector sensor, posts each line of the
 * file named by -Dcalls to Capacitor, and prints each reply and each activity that the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Page page = new Page();
        // Each non-blank line is posted as it stands, so it must be a full message envelope with
        // double quotes; call's quote rewriting is not applied.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            for (JSONObject reply : page.post(line)) System.out.println("< " + reply);
            Intent opened;
            // getNextStartedActivity removes what it returns, so the loop ends at null and nothing
            // carries over to the next line.
            while ((opened = shadowOf(page.app.get()).getNextStartedActivity()) != null) {
                System.out.println("opened " + opened.getAction() + " " + opened.getData() + " " + opened.getExtras());
            }
        }
    }
}
