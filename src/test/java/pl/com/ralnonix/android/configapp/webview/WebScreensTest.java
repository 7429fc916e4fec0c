/*
 * Tests the web screens opened from the home screen against a mock server whose dispatcher answers
 * by path. A client token request gets the one-time token once-9, the slider file gets an empty
 * list, and every other path gets an empty JSON object, so any number of home-screen requests can
 * be served. drawerEntry finds a navigation drawer row by its title text, so tests can click menu
 * entries without knowing their positions.
 */
package pl.com.ralnonix.android.configapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.await;
import static pl.com.ralnonix.android.configapp.account.AccountTestSupport.json;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.configapp.account.AccountTestSupport;
import pl.com.ralnonix.android.configapp.home.MainActivity;

/** The linked web accounts from the home tiles, and the help and browser entries of the drawer */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private RalnoNixApp mApp;
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (RalnoNixApp) RuntimeEnvironment.getApplication();
        mServer = AccountTestSupport.startServer(mApp);
        // A dispatcher replaces queued responses, so requests made while the home screen loads
        // never run the queue dry.
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/users/api/client/")) {
                    return json(200, "{\"token\":\"once-9\",\"creationTime\":\"t0\",\"expirationTime\":\"t1\"}");
                }
                if (request.getPath().equals("/slider/slider-22.json")) {
                    return json(200, "{\"sliderItems\":[]}");
                }
                return json(200, "{}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AccountTestSupport.stopServer(mServer);
    }

    @Test
    public void zieloneTileAsksATokenForZieloneAndOpensItsIndex() throws Exception {
        AccountTestSupport.signIn(mApp);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.nav_zielone).performClick();

        // await polls until an activity has been started.
        Intent next = await(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(ZieloneWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("once-9", next.getStringExtra("disposableToken"));
        RecordedRequest request;
        // Requests made while the home screen loads may arrive first, so they are skipped until
        // the token request turns up.
        do {
            request = mServer.takeRequest();
        } while (!request.getPath().startsWith("/users/api/client/"));
        assertEquals("/users/api/client/Q5ybg58zOi5sJ77daL7Z5Xq8xeI0QIqQ/token", request.getPath());
        assertEquals("tok-1", request.getHeader("X-AuthToken"));

        // The token page is started with the intent the home screen sent, so it gets the one-time
        // token as its extra.
        ZieloneWebViewActivity web = Robolectric.buildActivity(ZieloneWebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        String app = mServer.url("/zielone/").toString();
        // The first load goes to the auth path with the one-time token as a query parameter.
        assertEquals(app + "auth?token=once-9", shadowWebView.getLastLoadedUrl());
        // Reporting the auth page as finished makes the client load the app's root address
        // instead.
        shadowWebView.getWebViewClient().onPageFinished(webView, app + "auth?token=once-9");
        assertEquals(app, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void helpEntryOpensTheHelpPageAndPrivacyPolicyGoesToABrowser() {
        // No user is signed in here; help and the privacy policy are opened without an account.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        drawerEntry(home, R.string.nav_item_help).performClick();
        Intent help = await(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(HelpWebViewActivity.class.getName(), help.getComponent().getClassName());
        HelpWebViewActivity page = Robolectric.buildActivity(HelpWebViewActivity.class, help).setup().get();
        assertEquals(mServer.url("/help/").toString(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        drawerEntry(home, R.string.nav_item_privacypolicy).performClick();
        // The privacy policy is not opened in an app screen but handed to a browser through
        // ACTION_VIEW, and the home screen stays open.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(mServer.url("/privacy-policy.html").toString(), browser.getDataString());
        assertTrue(!home.isFinishing());
    }

    private static View drawerEntry(MainActivity home, int title) {
        ViewGroup drawer = home.findViewById(R.id.navdrawer_items_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.navdrawer_item_text);
            // Rows without a title view are skipped. A match compares the shown text with the
            // resolved string resource.
            if (text != null && text.getText().toString().equals(home.getString(title))) {
                return drawer.getChildAt(i);
            }
        }
        // Fails the test with the missing title, rather than returning null to the caller.
        throw new AssertionError("no drawer entry " + home.getString(title));
    }
}
