/*
 * Publishes a compass heading in degrees to the web layer as "heading" events, plus "accuracy"
 * events when sensor accuracy changes. start picks the best available source, preferring a
 * geomagnetic rotation vector, then a rotation vector, then fusing smoothed accelerometer and
 * magnetometer readings. The requested flag records whether the web layer wants updates, so
 * sensors are dropped on pause and registered again on resume only while it is set. Each event is
 * turned into a rotation matrix, remapped for the current screen rotation and reduced to an
 * azimuth.
 */
package net.gardazo.pegosport.secure;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SportCompass")
public class SportCompassPlugin extends Plugin implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor headingSensor;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Low-pass filtered readings for the fallback source; they keep their values across restarts
     * and only the have flags are reset.
     */
    private final float[] gravity = new float[3];
    private final float[] magnetic = new float[3];
    private boolean haveGravity = false;
    private boolean haveMagnetic = false;
    /**
     * True between a successful start and stop or destroy; it gates both resume and event
     * handling.
     */
    private boolean requested = false;
    /**
     * Reported with every event so the web layer can tell which sensor path produced it.
     */
    private String source = "none";

    @PluginMethod
    public void start(PluginCall call) {
        // Set before registering so events that arrive straight away are not ignored; cleared
        // again on any failure.
        requested = true;
        try {
            if (registerSensors()) {
                call.resolve(new JSObject().put("started", true).put("source", source));
            } else {
                requested = false;
                call.reject("compass_sensor_unavailable");
            }
        } catch (Exception error) {
            requested = false;
            call.reject(error.getMessage() == null ? "compass_start_failed" : error.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        requested = false;
        unregisterSensors();
        call.resolve(new JSObject().put("stopped", true));
    }

    private boolean registerSensors() {
        // Dropping earlier listeners first stops a repeated start from registering this listener
        // twice.
        unregisterSensors();
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return false;

        headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        if (headingSensor != null) {
            source = "geomagnetic_rotation_vector";
            return sensorManager.registerListener(this, headingSensor, SensorManager.SENSOR_DELAY_UI);
        }

        headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (headingSensor != null) {
            source = "rotation_vector";
            return sensorManager.registerListener(this, headingSensor, SensorManager.SENSOR_DELAY_UI);
        }

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Without both raw sensors no heading can be computed, so start rejects.
        if (accelerometer == null || magnetometer == null) return false;
        source = "accelerometer_magnetometer";
        boolean accelOk = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        boolean magOk = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        // Both registrations must succeed, since the fallback path needs gravity and magnetic
        // readings together.
        return accelOk && magOk;
    }

    private void unregisterSensors() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        // Resetting these makes the fallback path wait for new readings from both sensors before
        // it emits a heading.
        haveGravity = false;
        haveMagnetic = false;
    }

    @Override
    protected void handleOnPause() {
        unregisterSensors();
    }

    @Override
    protected void handleOnResume() {
        // Re-registers after a pause only when the web layer has not called stop.
        if (requested) registerSensors();
    }

    @Override
    protected void handleOnDestroy() {
        requested = false;
        unregisterSensors();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        JSObject payload = new JSObject();
        payload.put("accuracy", accuracy);
        payload.put("source", source);
        // Passing true asks Capacitor to keep the event until a listener receives it.
        notifyListeners("accuracy", payload, true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Late events that were already queued when stop ran are ignored.
        if (!requested) return;
        float[] rotation = new float[9];
        boolean haveRotation = false;

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            haveRotation = true;
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            lowPass(event.values, gravity);
            haveGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lowPass(event.values, magnetic);
            haveMagnetic = true;
        }

        // On the fallback path a heading is only produced once both sensors have reported, and
        // getRotationMatrix returning false (for example in free fall) skips the event.
        if (!haveRotation && haveGravity && haveMagnetic) {
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, magnetic)) return;
        } else if (!haveRotation) {
            return;
        }

        float[] adjusted = new float[9];
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        // The axes are remapped so the heading follows the top of the screen as displayed rather
        // than the device's natural orientation; with no activity the natural orientation is
        // assumed.
        int rotationIndex = getActivity() == null ? Surface.ROTATION_0 : getActivity().getWindowManager().getDefaultDisplay().getRotation();
        if (rotationIndex == Surface.ROTATION_90) {
            axisX = SensorManager.AXIS_Y;
            axisY = SensorManager.AXIS_MINUS_X;
        } else if (rotationIndex == Surface.ROTATION_180) {
            axisX = SensorManager.AXIS_MINUS_X;
            axisY = SensorManager.AXIS_MINUS_Y;
        } else if (rotationIndex == Surface.ROTATION_270) {
            axisX = SensorManager.AXIS_MINUS_Y;
            axisY = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(rotation, axisX, axisY, adjusted);

        float[] orientation = new float[3];
        SensorManager.getOrientation(adjusted, orientation);
        double heading = Math.toDegrees(orientation[0]);
        // The azimuth comes in the range -180 to 180 degrees; the wrap maps -90 to (-90 + 360) %
        // 360 = 270, and 45 stays 45.
        heading = (heading % 360 + 360) % 360;
        JSObject payload = new JSObject();
        payload.put("heading", heading);
        payload.put("source", source);
        notifyListeners("heading", payload, true);
    }

    /**
     * Moves each stored value 18% toward the new reading, for example from 0 toward 10 gives 1.8,
     * then 3.28 for a second 10.
     */
    private static void lowPass(float[] input, float[] output) {
        float alpha = 0.18f;
        for (int i = 0; i < 3; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
    }
}
