/*
 * Tests AccountActivity against the user API on a MockWebServer. Before each test the server is
 * started, the app is pointed at it, and a user with token tok-1 is stored. Each test queues the
 * answers the screen is expected to consume, in the order it asks. It then checks what is shown,
 * which requests were sent and what the app keeps. makeUserStale forces the screen to fetch the
 * user again. Waiting goes through AccountTestSupport.await, because replies arrive on other
 * threads.
 */
package pl.com.ralnonix.android.configapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.await;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.json;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.configapp.webview.SmartWebViewActivity;
import pl.com.ralnonix.android.useraccount.User;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private RalnoNixApp mApp;
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (RalnoNixApp) RuntimeEnvironment.getApplication();
        // startServer also waits for the app's start-up load, so that load cannot overwrite the
        // user signIn stores next.
        mServer = AccountTestSupport.startServer(mApp);
        AccountTestSupport.signIn(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing appconf.server as well keeps later tests from being pointed at a server that
        // has shut down.
        AccountTestSupport.stopServer(mServer);
    }

    private long makeUserStale() {
        // Backdates the stored time by one more than the update interval. With a last update at T,
        // it stores T - interval - 1, so the elapsed time is past the interval. The value is
        // returned so a test can check a refresh moved it forward.
        long updated = mApp.getLastUserUpdateTime() - AppConf.USER_PREFS_USER_UPDATE_INTERVAL - 1;
        mApp.getUserDataStorage().edit().putLong("updated", updated).commit();
        return updated;
    }

    private static String text(AccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void staleUserIsFetchedAgainAndShown() throws Exception {
        long staleTime = makeUserStale();
        // The stored user has a ZIELONE balance of 125.50 and the server sends 130.00, so seeing
        // 130.00 proves the refreshed data is shown, not the stored copy.
        mServer.enqueue(json(200, AccountTestSupport.userJson("130.00")));

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // The lambda maps "not yet" to null, because await returns only once the supplier gives a
        // non-null value.
        await(() -> "130.00".equals(text(activity, R.id.zielone_accountBallance)) ? true : null);
        // takeRequest returns requests in arrival order; the refetch is the first.
        RecordedRequest me = mServer.takeRequest();
        assertEquals("GET /users/api/user/me HTTP/1.1", me.getRequestLine());
        assertEquals("tok-1", me.getHeader("X-AuthToken"));
        assertEquals(AccountTestSupport.API_KEY, me.getHeader("X-ApiKey"));
        assertEquals("Anna Nowak", text(activity, R.id.name_field));
        assertEquals("anna.nowak@example.pl", text(activity, R.id.email_field));
        assertEquals("340.00", text(activity, R.id.smart_accountBallance));
        assertTrue(activity.findViewById(R.id.smart_container).isShown());
        assertEquals("130.00", mApp.getAuthorizedUser().getProperty(AccountTestSupport.ZIELONE, "accountBallance", "0"));
        // The time moves past the backdated value only if the refreshed user was stored.
        assertTrue(mApp.getLastUserUpdateTime() > staleTime);
    }

    @Test
    public void failedRefreshStillShowsTheStoredUser() {
        makeUserStale();
        // The two answers are consumed by the two screens in turn: a 500 for the first, a
        // connection dropped at start for the second.
        mServer.enqueue(json(500, "{}").setHeader("Connection", "close"));
        mServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));

        // a server error, then a dropped connection
        for (int i = 0; i < 2; i++) {
            // Each pass opens a new screen on the stale user, which takes the next queued failure.
            AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
            // Waits until the name field is filled. The stored values must then be shown and the
            // token kept, even though the refresh failed.
            assertEquals("Anna Nowak", await(() -> text(activity, R.id.name_field).isEmpty() ? null : text(activity, R.id.name_field)));
            assertEquals("125.50", text(activity, R.id.zielone_accountBallance));
            assertEquals("tok-1", mApp.getAuthToken());
        }
    }

    @Test
    public void refusedTokenSendsBackToSignIn() {
        makeUserStale();
        // A 401 with an error body refuses the token during the refresh.
        mServer.enqueue(json(401, "{\"code\":103,\"message\":\"Nieznany lub wygasły token\"}"));

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // The screen must open LoginActivity, finish itself, and clear both the token and the
        // user.
        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(mApp.getAuthToken());
        assertNull(mApp.getAuthorizedUser());
    }

    @Test
    public void signOutEndsTheTokenAndReturnsToSignIn() throws Exception {
        // Answer to the DELETE of the token. No stale time is set here, so this is the only
        // request expected.
        mServer.enqueue(json(200, "{\"message\":\"Token usunięty\"}"));
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The name is there right after setup, with no await, because the user is shown from
        // storage.
        assertEquals("Anna Nowak", text(activity, R.id.name_field));

        activity.findViewById(R.id.logout_button).performClick();

        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        RecordedRequest logout = mServer.takeRequest();
        assertEquals("DELETE /users/api/token/tok-1 HTTP/1.1", logout.getRequestLine());
        assertEquals("tok-1", logout.getHeader("X-AuthToken"));
        assertEquals(mApp.getString(R.string.acc_logout_message), ShadowToast.getTextOfLatestToast());
        assertNull(mApp.getAuthToken());
        assertNull(mApp.getAuthorizedUser());
        // The time is reset to zero. Loading from storage afterwards still finds no token, so the
        // sign-out cleared storage and not just memory.
        assertEquals(0L, (long) mApp.getLastUserUpdateTime());
        mApp.loadUserData();
        assertNull(mApp.getAuthToken());
    }

    @Test
    public void smartButtonShownByARefreshOpensTheWebAccountWithAOneTimeToken() throws Exception {
        // the stored copy is not registered to Smart; the refresh says it is now
        mApp.storeAuthUserData("tok-1", new Gson().fromJson(AccountTestSupport.userJson("125.50")
                .replace("\"registeredToSmartAction\":true", "\"registeredToSmartAction\":false"), User.class));
        makeUserStale();
        mServer.enqueue(json(200, AccountTestSupport.userJson("125.50")));
        // The second answer is for the one-time token request sent by the Smart button click.
        mServer.enqueue(json(200, "{\"token\":\"once-1\",\"creationTime\":\"t0\",\"expirationTime\":\"t1\"}"));
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The Smart container becomes visible only once the refresh has arrived.
        await(() -> activity.findViewById(R.id.smart_container).isShown() ? true : null);
        assertEquals("GET /users/api/user/me HTTP/1.1", mServer.takeRequest().getRequestLine());

        activity.findViewById(R.id.smart_button).performClick();

        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(SmartWebViewActivity.class.getName(), next.getComponent().getClassName());
        // The one-time token from the second answer is passed in the "disposableToken" extra, with
        // no "goToIndex" extra.
        assertEquals("once-1", next.getStringExtra("disposableToken"));
        assertFalse(next.hasExtra("goToIndex"));
        RecordedRequest request = mServer.takeRequest();
        // The same value appears both in the path and as appUuid in the JSON body; the request
        // carries the stored token.
        assertEquals("POST /users/api/client/1q7QbJ5xCtY1FX9O7rvj97VS6JDDVg77/token HTTP/1.1", request.getRequestLine());
        assertEquals("tok-1", request.getHeader("X-AuthToken"));
        assertEquals("{\"appUuid\":\"1q7QbJ5xCtY1FX9O7rvj97VS6JDDVg77\"}", request.getBody().readUtf8());

        // the web screen signs in with the token, then opens the account page
        SmartWebViewActivity web = Robolectric.buildActivity(SmartWebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The web app's base is the /smart/ path on the mock server, and the first page loaded
        // signs in with the one-time token.
        String app = mServer.url("/smart/").toString();
        assertEquals(app + "auth?token=once-1", shadowWebView.getLastLoadedUrl());
        // Reporting the end of the sign-in page load makes the client move on to the account page.
        shadowWebView.getWebViewClient().onPageFinished(webView, app + "auth?token=once-1");
        assertEquals(app + "account", shadowWebView.getLastLoadedUrl());
        // links outside the web app go to a browser
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, app + "account"));
    }
}
