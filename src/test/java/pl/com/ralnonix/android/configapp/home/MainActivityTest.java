/*
 * Robolectric tests of the home screen. Its slider fetches a JSON list of slides, then their
 * images, from the server named by the appconf.server property, here a MockWebServer. The
 * dispatcher answers the slider JSON path with whatever mSliderAnswer holds when the request
 * arrives and answers every other path with a PNG, recording each path in mPaths. Because the
 * slider work finishes off the test thread, the tests poll with await until the spinner is gone.
 * They cover slide pages, page dots and slide taps, the splash and spinner when offline or when
 * there are no slides, and the home tiles, including the smart tile that shows only for a user
 * registered to it.
 */
package pl.com.ralnonix.android.configapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.configapp.catalog.CatalogActivity;
import pl.com.ralnonix.android.useraccount.User;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // a 1x1 PNG, served as the slides' images
    private static final String PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    private RalnoNixApp mApp;
    private MockWebServer mServer;
    /**
     * Read by the dispatcher on the server's thread, so it must be set before the activity is
     * built.
     */
    private String mSliderAnswer;
    /**
     * Written from the server's threads and read by the test thread, which is why a concurrent
     * list is used.
     */
    private final List<String> mPaths = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = (RalnoNixApp) RuntimeEnvironment.getApplication();
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                mPaths.add(request.getPath());
                // Only this exact path gets the slider JSON; any other path, image or not, gets
                // the PNG.
                if (request.getPath().equals("/slider/slider-22.json")) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(mSliderAnswer);
                }
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(okio.ByteString.decodeBase64(PNG_BASE64)));
            }
        });
        mServer.start();
        // Every address the home screen fetches resolves against this server.
        System.setProperty("appconf.server", mServer.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("appconf.server");
        mServer.shutdown();
    }

    /**
     * Advances the main looper 250 ms at a time and returns the first non-null value; callers turn
     * a boolean into non-null or null with "? true : null".
     */
    private static <T> T await(Supplier<T> value) {
        // The 10 s limit is wall-clock time, not looper time, so the fetching threads get real
        // time to answer.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.nanoTime() > end) {
                // fail throws, so the loop ends here once the limit passes with nothing found.
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the resource id the dot's drawable was created from, which tells a selected dot from
     * a normal one.
     */
    private static int dotResource(ViewGroup dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void servedSlidesShowOnePageAndOneDotEach() {
        mSliderAnswer = "{\"status\":0,\"sliderItems\":["
                + "{\"title\":\"Nowa seria\",\"image\":\"img/slide1.png\",\"url\":\"http://127.0.0.1:8089/catalog/basic-neos.html\"},"
                + "{\"title\":\"Ramki\",\"image\":\"img/slide2.png\"}]}";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.slide_pager);

        // the spinner goes last, once the answer is handled
        await(() -> activity.findViewById(R.id.slider_progress_bar).getVisibility() == View.GONE ? true : null);
        // An extra 100 ms of looper time lets any remaining posted work run before the pager is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.slider_splash).getVisibility());
        // The two slides in the answer give two pages; the page titles come from each slide's
        // title field.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        assertEquals("Ramki", pager.getAdapter().getPageTitle(1));

        // one dot per page, the current one marked and following the pager
        ViewGroup dots = activity.findViewById(R.id.pager_indicator_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_indicator).getVisibility());
        assertEquals(2, dots.getChildCount());
        // The dot for the current page uses the selected drawable and every other dot the normal
        // one; changing page swaps them straight away, without idling.
        assertEquals(R.drawable.dot_selected_18dp, dotResource(dots, 0));
        pager.setCurrentItem(1);
        assertEquals(R.drawable.dot_normal_18dp, dotResource(dots, 0));
        assertEquals(R.drawable.dot_selected_18dp, dotResource(dots, 1));

        // both pages load their images from the slider address
        await(() -> mPaths.contains("/slider/img/slide1.png") && mPaths.contains("/slider/img/slide2.png") ? true : null);

        // a slide with an address opens it; one without does nothing
        Fragment first = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.slide_pager + ":0");
        // The first slide's url field becomes the data of an ACTION_VIEW intent when its image is
        // tapped.
        first.getView().findViewById(R.id.splash).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8089/catalog/basic-neos.html", view.getDataString());
        Fragment second = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.slide_pager + ":1");
        // The second slide has no url, so tapping it starts nothing.
        second.getView().findViewById(R.id.splash).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutSlidesTheSplashStaysAndTheSpinnerGoes() {
        // no network: nothing is fetched
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network: present but not connected, which the screen treats as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Offline, the spinner is already hidden right after setup with no await, and the splash
        // stays in place of the pager.
        assertEquals(View.GONE, offline.findViewById(R.id.slider_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.slider_splash).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.slide_pager).getVisibility());
        assertEquals(0, mServer.getRequestCount());

        // online, an answer with no slides, as the slider server sends it
        shadowOf(cm).setActiveNetworkInfo(online);
        // Unlike the first test's answer, this one has no status field, only the empty list.
        mSliderAnswer = "{\"sliderItems\":[]}";
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> empty.findViewById(R.id.slider_progress_bar).getVisibility() == View.GONE ? true : null);
        // Exactly one request, for the slider JSON, with no image fetches because there are no
        // slides; the offline activity made none.
        assertEquals(1, mServer.getRequestCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.slider_splash).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.slide_pager).getVisibility());
        // With no pages, the dot indicator is hidden too.
        assertEquals(View.GONE, empty.findViewById(R.id.page_indicator).getVisibility());
    }

    @Test
    public void tileOpensItsScreenAndSmartTileFollowsTheUser() {
        // An empty slide list keeps the slider from fetching images during this test.
        mSliderAnswer = "{\"sliderItems\":[]}";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.nav_catalog).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The catalogue tile starts CatalogActivity by explicit component.
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        // home stays under the opened screen
        assertTrue(!activity.isFinishing());

        View smart = activity.findViewById(R.id.nav_smart);
        assertEquals(View.GONE, smart.getVisibility());
        // Gson builds a User whose only set field is registeredToSmartAction, and the smart tile
        // follows the user set on the app.
        mApp.setAuthorizedUser(new Gson().fromJson("{\"registeredToSmartAction\":true}", User.class));
        // Idling runs whatever the user change posts to the main looper before the tile is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, smart.getVisibility());
        // Clearing the user hides the tile again.
        mApp.setAuthorizedUser(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, smart.getVisibility());
    }
}
