/*
 * Opens the device's SMS composer or phone dialer, prefilled with an emergency number passed from
 * the web layer. Both methods validate the number in the same way and share one launch path that
 * resolves with opened true or rejects. Nothing is sent or dialled automatically; the user still
 * confirms in the opened app.
 */
package net.gardazo.pegosport.secure;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SportEmergency")
public class SportEmergencyPlugin extends Plugin {
    /**
     * Accepts only a trimmed international number of "+", a non-zero digit and 7 to 14 more
     * digits, so "+34600111222" passes while "0034600111222" or "+0123456789" yields null.
     */
    private String phone(PluginCall call) {
        String value = call.getString("phone");
        if (value == null) return null;
        value = value.trim();
        return value.matches("^\\+[1-9][0-9]{7,14}$") ? value : null;
    }

    private void launch(Intent intent, PluginCall call, String failure) {
        try {
            Activity activity = getActivity();
            if (activity != null) activity.startActivity(intent);
            else {
                // Starting an activity from a non-activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            call.resolve(new JSObject().put("opened", true));
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? failure : error.getMessage());
        }
    }

    @PluginMethod
    public void openSms(PluginCall call) {
        String number = phone(call);
        if (number == null) {
            call.reject("invalid_phone_e164");
            return;
        }
        // The message is optional and falls back to a fixed SOS text.
        String body = call.getString("message", "SOS PEGÓ");
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.putExtra("sms_body", body);
        launch(intent, call, "sms_open_failed");
    }

    @PluginMethod
    public void openDialer(PluginCall call) {
        String number = phone(call);
        if (number == null) {
            call.reject("invalid_phone_e164");
            return;
        }
        // ACTION_DIAL only fills in the number; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        launch(intent, call, "dialer_open_failed");
    }
}
