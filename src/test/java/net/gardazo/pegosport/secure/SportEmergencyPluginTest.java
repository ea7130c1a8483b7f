/*
 * Checks that the emergency plugin opens the SMS app or the dialer for the number given, and
 * rejects numbers that are not in international form while opening nothing. Robolectric only
 * records started activities, so the tests read them back from the activity's shadow.
 */
package net.gardazo.pegosport.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.gardazo.pegosport.example.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportEmergencyPluginTest {
    private final Page page = new Page();

    /** Makes the call and checks the activity that it opens for +34600111222. */
    private Intent opens(String method, String options, String action, String scheme) throws Exception {
        page.call("SportEmergency", method, options);
        // Pops the recorded intent, so each check sees only the activity its own call opened.
        Intent opened = shadowOf(page.app.get()).getNextStartedActivity();
        assertEquals(action, opened.getAction());
        assertEquals(scheme, opened.getData().getScheme());
        // The part after the scheme must be the bare number, so the spaces around the padded
        // number were trimmed.
        assertEquals("+34600111222", opened.getData().getSchemeSpecificPart());
        return opened;
    }

    @Test
    public void openSmsOpensTheSmsAppWithTheDefaultOrGivenBody() throws Exception {
        Intent sms = opens("openSms", "{'phone':' +34600111222 '}", Intent.ACTION_SENDTO, "smsto");
        // No message was given, so the default body is used.
        assertEquals("SOS PEGÓ", sms.getStringExtra("sms_body"));
        sms = opens("openSms", "{'phone':'+34600111222','message':'Gate 3'}", Intent.ACTION_SENDTO, "smsto");
        assertEquals("Gate 3", sms.getStringExtra("sms_body"));
    }

    @Test
    public void openDialerOpensTheDialer() throws Exception {
        opens("openDialer", "{'phone':'+34600111222'}", Intent.ACTION_DIAL, "tel");
    }

    @Test
    public void numberWithoutPlusOrWithLeadingZeroIsRejected() throws Exception {
        // The first lacks the plus; the second has a zero right after it. Both methods must reject
        // each one.
        for (String phone : new String[] {"34600111222", "+034600111222"}) {
            for (String method : new String[] {"openSms", "openDialer"}) {
                String error = page.call("SportEmergency", method, "{'phone':'" + phone + "'}").get(0).getJSONObject("error").getString("message");
                assertEquals("invalid_phone_e164", error);
                // Null proves the rejected call opened nothing.
                assertNull(shadowOf(page.app.get()).getNextStartedActivity());
            }
        }
    }
}
