/*
 * Tests the compass plugin against Robolectric's sensor manager. Each test gets a fresh Page and
 * sensor shadow. Sensors are added after launch but before start, so what start finds depends only
 * on what was added by then. Heading replies flow only after addListener for "heading", and read
 * sends one reading and collects the headings that come back. The last test follows registration
 * through the activity's pause, resume, stop and destroy.
 */
package net.gardazo.pegosport.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import net.gardazo.pegosport.example.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SportCompassPluginTest {
    /**
     * Declared before page, so it is set first; sensors added through it show up in the app's own
     * SensorManager.
     */
    private final ShadowSensorManager phone = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    private final Page page = new Page();

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        phone.addSensor(sensor);
        return sensor;
    }

    private String start() throws Exception {
        JSONObject reply = page.call("SportCompass", "start", "{}").get(0);
        // Gives the source on success and the error message otherwise, so one string covers both
        // outcomes.
        return reply.getBoolean("success") ? reply.getJSONObject("data").getString("source") : reply.getJSONObject("error").getString("message");
    }

    /** Sends a reading and returns the headings that reach the page's listener. */
    private List<Double> read(Sensor sensor, float... values) throws Exception {
        // The event goes to every registered listener; replies then drains the main looper to
        // collect what the plugin sent.
        phone.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        List<Double> headings = new ArrayList<>();
        for (JSONObject reply : page.replies()) {
            if (reply.getJSONObject("data").has("heading")) headings.add(reply.getJSONObject("data").getDouble("heading"));
        }
        return headings;
    }

    /** A rotation vector for a turn of the given degrees about the vertical axis. */
    private static float[] turn(double degrees) {
        // A unit quaternion for a turn about z: x and y are 0, z is sin(half), w is cos(half). For
        // 30 degrees, half is 15 degrees, giving {0, 0, 0.2588, 0.9659}.
        double half = Math.toRadians(degrees) / 2;
        return new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)};
    }

    @Test
    public void startPicksTheBestSensorOrRejects() throws Exception {
        // Sensors pile up from step to step, so each result shows the newly added sensor outranks
        // all earlier ones. An accelerometer alone is not enough, and the geomagnetic rotation
        // vector ranks highest.
        assertEquals("compass_sensor_unavailable", start());
        add(Sensor.TYPE_ACCELEROMETER);
        assertEquals("compass_sensor_unavailable", start());
        add(Sensor.TYPE_MAGNETIC_FIELD);
        assertEquals("accelerometer_magnetometer", start());
        add(Sensor.TYPE_ROTATION_VECTOR);
        assertEquals("rotation_vector", start());
        add(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        assertEquals("geomagnetic_rotation_vector", start());
    }

    @Test
    public void rotationVectorGivesHeadingFollowingTheDisplayRotationAndAccuracy() throws Exception {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        // The reply is ignored; only the registration matters here.
        start();
        page.call("SportCompass", "addListener", "{'eventName':'heading'}");
        // A turn of 30 degrees to the left faces 330; with the display rotated 90, its top faces 60.
        assertEquals(330, read(rotation, turn(30)).get(0), 0.01);
        shadowOf(page.app.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // 330 plus the display's 90 wraps to 420 - 360 = 60.
        assertEquals(60, read(rotation, turn(30)).get(0), 0.01);
        // An accuracy change is held until the page listens for it.
        phone.getListeners().get(0).onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // The held accuracy arrives as the first reply to this addListener call, tagged with the
        // source that start chose.
        JSONObject accuracy = page.call("SportCompass", "addListener", "{'eventName':'accuracy'}").get(0).getJSONObject("data");
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, accuracy.getInt("accuracy"));
        assertEquals("rotation_vector", accuracy.getString("source"));
    }

    @Test
    public void accelerometerAndMagnetometerGiveASmoothedHeading() throws Exception {
        Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = add(Sensor.TYPE_MAGNETIC_FIELD);
        start();
        page.call("SportCompass", "addListener", "{'eventName':'heading'}");
        // An accelerometer reading alone gives no heading; a magnetometer reading is needed too.
        assertTrue(read(accelerometer, 0, 0, 9.81f).isEmpty());
        // North to the phone's left: it faces east.
        assertEquals(90, read(magnetometer, -22, 0, -40).get(0), 0.01);
        // A sudden reading with north ahead moves the field 18% of the way: the heading is 39.35.
        assertEquals(39.35, read(magnetometer, 0, 22, -40).get(0), 0.01);
    }

    @Test
    public void stopPauseAndDestroyUnregisterAndResumeRegistersAgain() throws Exception {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        start();
        page.call("SportCompass", "addListener", "{'eventName':'heading'}");
        page.app.pause();
        assertTrue(phone.getListeners().isEmpty());
        page.app.resume();
        assertFalse(phone.getListeners().isEmpty());
        // Kept so a reading can be delivered by hand after stop, when the manager no longer lists
        // the plugin.
        SensorEventListener plugin = phone.getListeners().get(0);
        page.call("SportCompass", "stop", "{}");
        assertTrue(phone.getListeners().isEmpty());
        // A reading already on its way when stop came is dropped.
        plugin.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(turn(30)).build());
        assertTrue(page.replies().isEmpty());
        // Started again, so the last check shows that the pause, stop and destroy chain leaves no
        // listener behind.
        start();
        page.app.pause().stop().destroy();
        assertTrue(phone.getListeners().isEmpty());
    }
}
