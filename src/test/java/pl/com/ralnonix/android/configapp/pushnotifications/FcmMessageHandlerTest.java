/*
 * Tests how the push-message handler reacts to an updateUser command for a user who is signed in
 * against a mock server. The push helper builds a data-only RemoteMessage and feeds it to a
 * service created through Robolectric. Each test then waits for the stored user or token to
 * change, or checks that nothing changed. zieloneBalance reads the balance property for ZIELONE
 * and returns null once no user is signed in.
 */
package pl.com.ralnonix.android.configapp.pushnotifications;

import static org.junit.Assert.assertEquals;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.ZIELONE;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.await;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.json;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.configapp.account.AccountTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FcmMessageHandlerTest {

    private RalnoNixApp mApp;
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (RalnoNixApp) RuntimeEnvironment.getApplication();
        mServer = AccountTestSupport.startServer(mApp);
        AccountTestSupport.signIn(mApp);
    }

    @After
    public void tearDown() throws Exception {
        AccountTestSupport.stopServer(mServer);
    }

    private void push(String userUuid) {
        Map<String, String> data = new HashMap<>();
        data.put("command", "updateUser");
        data.put("userUuid", userUuid);
        // onMessageReceived is called directly on the created service, so no messaging backend is
        // involved.
        Robolectric.buildService(FcmMessageHandler.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private String zieloneBalance() {
        return mApp.getAuthorizedUser() == null ? null : mApp.getAuthorizedUser().getProperty(ZIELONE, "accountBallance", "0");
    }

    @Test
    public void updateForTheSignedInUserFetchesAndStoresTheUser() throws Exception {
        mServer.enqueue(json(200, AccountTestSupport.userJson("130.00")));

        push(AccountTestSupport.USER_UUID);

        // The lambda returns null until the stored balance reads 130.00.
        await(() -> "130.00".equals(zieloneBalance()) ? true : null);
        assertEquals("tok-1", mServer.takeRequest().getHeader("X-AuthToken"));
        // Clearing the user in memory and reloading it shows that the fetched balance was saved,
        // not only held in memory.
        mApp.setAuthorizedUser(null);
        mApp.loadUserData();
        assertEquals("130.00", zieloneBalance());
    }

    @Test
    public void updateForAnotherUserIsIgnored() {
        push("0b7d9e12-3f40-4a6b-8c21-5e6f7a8b9c02");

        assertEquals(0, mServer.getRequestCount());
        // Both the balance set at sign-in and the token stay unchanged, and no request was made.
        assertEquals("125.50", zieloneBalance());
        assertEquals("tok-1", mApp.getAuthToken());
    }

    @Test
    public void refusedFetchSignsTheUserOut() {
        // A 401 answer to the user fetch must clear both the token and the user.
        mServer.enqueue(json(401, "{\"code\":103,\"message\":\"Nieznany lub wygasły token\"}"));

        push(AccountTestSupport.USER_UUID);

        await(() -> mApp.getAuthToken() == null ? true : null);
        assertEquals(null, mApp.getAuthorizedUser());
    }
}
