/*
 * Launches the app as the launcher would and checks that the launch intent names MainActivity. It
 * then makes one call to each plugin. No compass sensor is added, so start answers with an error
 * while the other two succeed.
 */
package net.gardazo.pegosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.gardazo.pegosport.example.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityAndEachPluginAnswers() throws Exception {
        Page page = new Page();
        assertEquals(MainActivity.class.getName(), page.launchIntent.getComponent().getClassName());

        JSONObject secure = page.call("SportSecure", "loadAuthSession", "{}").get(0);
        assertTrue(secure.getBoolean("success"));
        JSONObject compass = page.call("SportCompass", "start", "{}").get(0);
        assertEquals("compass_sensor_unavailable", compass.getJSONObject("error").getString("message"));
        // The number has a plus and a non-zero first digit, so the dialer opens; Page turns the
        // single quotes into double ones.
        JSONObject emergency = page.call("SportEmergency", "openDialer", "{'phone':'+34600111222'}").get(0);
        assertTrue(emergency.getJSONObject("data").getBoolean("opened"));
    }
}
