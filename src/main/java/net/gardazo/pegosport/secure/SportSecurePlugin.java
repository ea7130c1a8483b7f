/*
 * Saves, loads and clears the login session for the web layer, keeping it in two independent
 * encrypted stores, each with its own preferences file and keystore alias. Saving writes and
 * verifies both copies. Loading prefers the primary copy, falls back to the backup and rewrites
 * whichever copy is missing or differs, so one lost or damaged store recovers on the next load.
 * Choosing not to remember, or sending an empty session, clears both stores.
 */
package net.gardazo.pegosport.secure;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SportSecure")
public class SportSecurePlugin extends Plugin {
    /**
     * A new store object is built per call; the data lives in the preferences file and keystore,
     * not in the object.
     */
    private SecureStore primary() {
        return new SecureStore(getContext(), "pego_sport_auth_secure", "pego_sport_auth_v1");
    }

    private SecureStore backup() {
        return new SecureStore(getContext(), "pego_sport_auth_secure_backup", "pego_sport_auth_backup_v1");
    }

    @PluginMethod
    public void saveAuthSession(PluginCall call) {
        String session = call.getString("session");
        Boolean remember = call.getBoolean("remember");
        // A missing remember flag counts as true, so only an explicit false turns persistence off.
        boolean shouldRemember = remember == null || remember;
        try {
            SecureStore primaryStore = primary();
            SecureStore backupStore = backup();
            // A blank or absent session is treated like not remembering, and both copies are wiped
            // rather than left stale.
            if (!shouldRemember || session == null || session.trim().isEmpty()) {
                primaryStore.clear();
                backupStore.clear();
                call.resolve(new JSObject().put("saved", false));
                return;
            }
            primaryStore.put("session", session);
            primaryStore.put("remember", "1");
            backupStore.put("session", session);
            backupStore.put("remember", "1");
            // A final read of both copies after all four writes, so saved true means both stores
            // currently hold this session.
            if (!session.equals(primaryStore.get("session")) || !session.equals(backupStore.get("session"))) {
                throw new IllegalStateException("auth_session_verify_failed");
            }
            call.resolve(new JSObject().put("saved", true));
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "auth_session_save_failed" : error.getMessage());
        }
    }

    @PluginMethod
    public void loadAuthSession(PluginCall call) {
        try {
            SecureStore primaryStore = primary();
            SecureStore backupStore = backup();
            String primarySession = primaryStore.get("session");
            String backupSession = backupStore.get("session");
            String session = primarySession != null ? primarySession : backupSession;
            // The flag is true if either store has it, matching the repair below that restores it
            // alongside the session.
            boolean remember = "1".equals(primaryStore.get("remember")) || "1".equals(backupStore.get("remember"));
            if (session != null) {
                // Rewrites a copy that was missing, undecryptable or different; if a rewrite
                // throws, the whole load rejects even though a session was found.
                if (!session.equals(primarySession)) {
                    primaryStore.put("session", session);
                    primaryStore.put("remember", "1");
                }
                if (!session.equals(backupSession)) {
                    backupStore.put("session", session);
                    backupStore.put("remember", "1");
                }
            }
            JSObject result = new JSObject().put("remember", remember);
            if (session != null) result.put("session", session);
            else result.put("session", JSObject.NULL);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "auth_session_load_failed" : error.getMessage());
        }
    }

    @PluginMethod
    public void clearAuthSession(PluginCall call) {
        try {
            primary().clear();
            backup().clear();
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "auth_session_clear_failed" : error.getMessage());
        }
    }
}
