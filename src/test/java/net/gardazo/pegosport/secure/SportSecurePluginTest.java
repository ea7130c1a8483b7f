/*
 * Checks the session plugin through page calls while reading its two SharedPreferences files, the
 * primary and the backup, directly. The tests cover the round trip with no plain text on disk,
 * clearing, wiping when a save is declined, and recovery: when the primary no longer decrypts,
 * load answers from the backup and rewrites the primary.
 */
package net.gardazo.pegosport.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import net.gardazo.pegosport.example.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SportSecurePluginTest {
    private final Page page = new Page();

    /**
     * Opens the named preferences file directly, bypassing the plugin, to see what is stored.
     */
    private static SharedPreferences store(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private JSONObject data(String method, String options) throws Exception {
        return page.call("SportSecure", method, options).get(0).getJSONObject("data");
    }

    @Test
    public void saveThenLoadGivesTheSessionBackAndStoresNoPlainText() throws Exception {
        assertTrue(data("saveAuthSession", "{'session':'token-abc'}").getBoolean("saved"));
        JSONObject loaded = data("loadAuthSession", "{}");
        assertEquals("token-abc", loaded.getString("session"));
        // remember was not sent, so it comes back true.
        assertTrue(loaded.getBoolean("remember"));
        for (String name : new String[] {"pego_sport_auth_secure", "pego_sport_auth_secure_backup"}) {
            assertFalse(store(name).getAll().isEmpty());
            // Both copies hold something, yet neither map's text contains the token.
            assertFalse(store(name).getAll().toString().contains("token-abc"));
        }
    }

    @Test
    public void clearLeavesNoSession() throws Exception {
        data("saveAuthSession", "{'session':'token-abc'}");
        assertTrue(page.call("SportSecure", "clearAuthSession", "{}").get(0).getBoolean("success"));
        assertTrue(data("loadAuthSession", "{}").isNull("session"));
    }

    @Test
    public void declinedOrBlankSessionWipesBothCopies() throws Exception {
        for (String options : new String[] {"{'session':'token-abc','remember':false}", "{'session':'  '}"}) {
            // Saves first each time so that there is something for the declined save to wipe.
            data("saveAuthSession", "{'session':'token-abc'}");
            assertFalse(data("saveAuthSession", options).getBoolean("saved"));
            assertTrue(store("pego_sport_auth_secure").getAll().isEmpty());
            assertTrue(store("pego_sport_auth_secure_backup").getAll().isEmpty());
        }
    }

    @Test
    public void primaryThatNoLongerDecryptsIsAnsweredFromBackupAndRewritten() throws Exception {
        data("saveAuthSession", "{'session':'token-abc'}");
        String broken = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
        // Overwrites only the primary with a value that does not decrypt; the backup is untouched.
        store("pego_sport_auth_secure").edit().putString("session", broken).commit();
        assertEquals("token-abc", data("loadAuthSession", "{}").getString("session"));
        // Load replaced the bad primary value.
        assertNotEquals(broken, store("pego_sport_auth_secure").getString("session", null));
        // A fresh SecureStore over the primary file reads the token, so the rewritten value
        // decrypts and is not merely different.
        assertEquals("token-abc", new SecureStore(RuntimeEnvironment.getApplication(), "pego_sport_auth_secure", "pego_sport_auth_v1").get("session"));
    }
}
