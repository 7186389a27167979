/*
 * Tests two ApiClient session rules. Work tied to a session generation does not run once the
 * session moves. Repeated GETs come from snapshots until those are invalidated.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.InterruptedIOException;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session rules the screens rest on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * The generation is read before the session switches to the second account, so forSession with
     * the first account and that stale generation must throw InterruptedIOException without
     * running the work.
     */
    @Test public void workForAnOldSessionIsDropped() throws Exception {
        JSONObject first = account("Перший Тест"), second = account("Другий Тест");
        ApiClient api = as(first);
        long generation = api.sessionGeneration();
        api.setSession(second.getLong("accountId"), second.getString("accessToken"));
        boolean[] ran = {false};
        try {
            api.forSession(first.getLong("accountId"), generation, () -> ran[0] = true);
            fail("work ran for a session that is gone");
        } catch (InterruptedIOException expected) {
            assertFalse(ran[0]);
        }
        long now = api.sessionGeneration();
        try {
            // Here the generation is current when the work starts. The work then switches the
            // session itself, so the get inside it must fail with InterruptedIOException.
            api.forSession(second.getLong("accountId"), now, () -> {
                api.setSession(first.getLong("accountId"), first.getString("accessToken"));
                return api.get("/account/previewApi?op=profile&user=" + second.getLong("accountId"));
            });
            fail("a request went out after the session moved");
        } catch (InterruptedIOException expected) {
        }
    }

    @Test public void aRepeatedGetIsAnsweredFromTheSnapshotsUntilTheyAreInvalidated() throws Exception {
        standin.AndroidKeyStoreStandIn.install();
        JSONObject account = account("Знімок Тест");
        ApiClient api = as(account);
        api.configureSnapshots(RuntimeEnvironment.getApplication());
        JSONObject first = api.get("/account/groupApi?op=list");
        // A second client logs the account out, which revokes the token. The same GET still
        // returns the earlier answer unchanged.
        as(account).accountMethod("account.logOut", new LinkedHashMap<>());
        assertEquals(first.toString(), api.get("/account/groupApi?op=list").toString());
        // Once invalidated, the next GET reaches the server, and the revoked token yields 401.
        api.invalidateSnapshots();
        try {
            api.get("/account/groupApi?op=list");
            fail("the revoked token was not asked");
        } catch (ApiClient.ApiException expected) {
            assertEquals(401, expected.status);
        }
    }
}
