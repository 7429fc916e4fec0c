/*
 * Tests LoginActivity's sign-in form against a MockWebServer. submit opens the screen, fills in
 * email and password and clicks login; the tests then check the requests sent, the toasts, the
 * next screen and what the app stores. Good credentials lead to a token request and then a user
 * request, in that order, followed by the account screen. A 401 shows the credentials message. A
 * malformed email is refused without any request.
 */
package pl.com.ralnonix.android.configapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.await;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.json;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.RalnoNixApp;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private RalnoNixApp mApp;
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (RalnoNixApp) RuntimeEnvironment.getApplication();
        // Unlike the account tests, no user is stored before the test; startServer still waits out
        // the start-up load.
        mServer = AccountTestSupport.startServer(mApp);
    }

    @After
    public void tearDown() throws Exception {
        AccountTestSupport.stopServer(mServer);
    }

    /**
     * Returns right after the click without waiting, so callers await whatever the reply changes.
     */
    private LoginActivity submit(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_email_input)).setText(email);
        ((EditText) activity.findViewById(R.id.user_password_input)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void goodCredentialsStoreTokenAndUserAndOpenTheAccount() throws Exception {
        // Two answers, consumed in order: the token for the POST, then the user for the following
        // GET.
        mServer.enqueue(json(200, "{\"token\":\"tok-1\",\"creationTime\":\"t0\",\"expirationTime\":\"t1\"}"));
        mServer.enqueue(json(200, AccountTestSupport.userJson("125.50")));

        LoginActivity activity = submit("anna.nowak@example.pl", "haslo123");

        // The account screen opens only after both requests have been answered.
        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

        RecordedRequest login = mServer.takeRequest();
        assertEquals("POST /users/api/token HTTP/1.1", login.getRequestLine());
        assertEquals(AccountTestSupport.API_KEY, login.getHeader("X-ApiKey"));
        String body = login.getBody().readUtf8();
        // The body is checked by substring, so field order and extra fields do not matter.
        // gcmRegId is only checked to be present as a string.
        assertTrue(body, body.contains("\"email\":\"anna.nowak@example.pl\"") && body.contains("\"password\":\"haslo123\"")
                && body.contains("\"deviceId\":\"" + mApp.getAppUUID() + "\"") && body.contains("\"gcmRegId\":\""));
        RecordedRequest me = mServer.takeRequest();
        assertEquals("GET /users/api/user/me HTTP/1.1", me.getRequestLine());
        assertEquals("tok-1", me.getHeader("X-AuthToken"));
        assertEquals(AccountTestSupport.API_KEY, me.getHeader("X-ApiKey"));

        // The last logged event must be "login", carrying the signed-in user's uuid.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(mApp).getLoggedEvents();
        assertEquals("login", events.get(events.size() - 1).name);
        assertEquals(AccountTestSupport.USER_UUID, events.get(events.size() - 1).params.getString("uuid"));

        // the next start restores token and user from storage
        mApp.setAuthorizedUser(null);
        mApp.setAuthToken(null);
        mApp.loadUserData();
        assertEquals("tok-1", mApp.getAuthToken());
        assertEquals("Nowak", mApp.getAuthorizedUser().getLastName());
        assertEquals("125.50", mApp.getAuthorizedUser().getProperty(AccountTestSupport.ZIELONE, "accountBallance", "0"));
    }

    @Test
    public void wrongCredentialsShowTheCredentialsMessage() {
        mServer.enqueue(json(401, "{\"code\":102,\"message\":\"Błędny e-mail lub hasło\"}"));

        submit("anna.nowak@example.pl", "zle-haslo");

        // The toast appears only after the 401 arrives, hence the await; no token may be stored.
        assertEquals(mApp.getString(R.string.acc_login_error_credentials_message), await(ShadowToast::getTextOfLatestToast));
        assertNull(mApp.getAuthToken());
    }

    @Test
    public void malformedEmailIsRefusedWithoutAsking() {
        LoginActivity activity = submit("anna.nowak@", "haslo123");

        // The check happens before any request: the error toast shows, the server counts zero
        // requests and no screen is started.
        assertEquals(mApp.getString(R.string.acc_wrong_email_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mServer.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
