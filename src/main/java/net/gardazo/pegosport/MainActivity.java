/*
 * Registers the app's three native Capacitor plugins (secure session storage, compass heading and
 * emergency SMS/dialer) with the bridge activity that hosts the web app.
 */
package net.gardazo.pegosport;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import net.gardazo.pegosport.secure.SportCompassPlugin;
import net.gardazo.pegosport.secure.SportEmergencyPlugin;
import net.gardazo.pegosport.secure.SportSecurePlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SportSecurePlugin.class);
    registerPlugin(SportCompassPlugin.class);
    registerPlugin(SportEmergencyPlugin.class);
    // The plugins are registered before super.onCreate so they already exist when the bridge
    // starts.
    super.onCreate(savedInstanceState);
  }
}
