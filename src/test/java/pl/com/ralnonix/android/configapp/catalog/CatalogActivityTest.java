/*
 * Robolectric tests of the catalogue screen, which pairs a tab strip with a pager whose first page
 * lists the product ranges and whose later pages show one range each. setUp reaches the screen the
 * way a user does: it taps the catalogue tile on the home screen and builds the catalogue activity
 * from the intent that tap starts. The tests check the tabs and list rows against the catalogue
 * resource arrays. They also check that taps on rows and tabs move the pager, and that a range
 * page opens its address in a separate web-view screen only while a connected network is reported.
 */
package pl.com.ralnonix.android.configapp.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.configapp.home.MainActivity;
import pl.norderix.android.widget.HeightWrappingViewPager;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

    private RalnoNixApp mApp;
    /**
     * Built fresh in setUp for each test, from the intent the home tile starts.
     */
    private CatalogActivity mActivity;
    private ViewPager mPager;

    @Before
    public void setUp() {
        mApp = (RalnoNixApp) RuntimeEnvironment.getApplication();
        // opened from the home tile; home is kept offline so it fetches no slides
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // The real network info is kept so it can be put back once home is built; with null active
        // info, home sees no network at all.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Restored before the catalogue is built, so the catalogue itself runs online.
        shadowOf(cm).setActiveNetworkInfo(online);
        home.findViewById(R.id.nav_catalog).performClick();
        // The started intent is passed on unchanged, so whatever extras home puts in it reach the
        // catalogue.
        Intent open = shadowOf(home).getNextStartedActivity();
        mActivity = Robolectric.buildActivity(CatalogActivity.class, open).setup().get();
        mPager = mActivity.findViewById(R.id.catalog_pager);
    }

    /**
     * The tab views are children of the strip's first child, not of the strip itself; index 0 is
     * the list tab and index i+1 is range i.
     */
    private ViewGroup tabs() {
        return (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.catalog_tabs)).getChildAt(0);
    }

    /**
     * Looks a page fragment up by the tag FragmentPagerAdapter gives it, built from the pager's
     * view id and the page position; it is null until that page has been created.
     */
    private Fragment page(int position) {
        return mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.catalog_pager + ":" + position);
    }

    /**
     * Pauses the test thread in real time so work done off the main looper, such as loading a page
     * image, can progress; an interrupt fails the test instead of being swallowed.
     */
    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsOneTabPerRangePlusTheList() {
        String[] names = mActivity.getResources().getStringArray(R.array.catalog_names);
        ViewGroup tabs = tabs();
        // One tab per name in catalog_names plus the leading list tab; for example, five names
        // give six tabs.
        assertEquals(names.length + 1, tabs.getChildCount());
        assertEquals(mActivity.getString(R.string.cat_first_tab_label), ((TextView) tabs.getChildAt(0)).getText().toString());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) tabs.getChildAt(i + 1)).getText().toString());
        }
        // The list tab is the one selected when the screen opens.
        assertTrue(tabs.getChildAt(0).isSelected());

        // the list: image, name, short text and the "new" mark where set
        ListView list = mActivity.findViewById(R.id.serie_list);
        // getChildCount counts only rows that were laid out, so this also requires every range row
        // to fit on the test's screen.
        assertEquals(names.length, list.getChildCount());
        int[] news = mActivity.getResources().getIntArray(R.array.catalog_news);
        for (int i = 0; i < names.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.product_name)).getText().toString());
            assertEquals(mActivity.getResources().getStringArray(R.array.catalog_short_descriptions)[i],
                    ((TextView) row.findViewById(R.id.product_description)).getText().toString());
            // A value of 1 in catalog_news shows the mark; any other value hides it with GONE, not
            // INVISIBLE.
            assertEquals(news[i] == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.product_is_new).getVisibility());
            // The cast and the non-null bitmap together require each row image to have been
            // decoded into a bitmap.
            assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.product_list_image)).getDrawable()).getBitmap());
        }
    }

    @Test
    public void heightWrappingPagerInAScrollViewTakesItsPageHeight() {
        // A bare pager with one page of minimum height 120, placed in a ScrollView outside the
        // activity's layout.
        HeightWrappingViewPager pager = new HeightWrappingViewPager(mActivity);
        View page = new View(mActivity);
        page.setMinimumHeight(120);
        pager.addView(page);
        ScrollView scroll = new ScrollView(mActivity);
        scroll.addView(pager);
        // A ScrollView measures its child with an unspecified height, so the parent gives the
        // pager no bound and the 120 can only come from the page it wraps.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(120, pager.getMeasuredHeight());
    }

    @Test
    public void rowAndTabTapsSelectTheirPages() {
        ListView list = mActivity.findViewById(R.id.serie_list);
        // Row 1 is the second range; page 0 is the list, so range i lives on page i+1 and this tap
        // lands on page 2, with tab 2 selected and the list tab released.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(2, mPager.getCurrentItem());
        assertTrue(tabs().getChildAt(2).isSelected());
        assertTrue(!tabs().getChildAt(0).isSelected());

        // Tabs map to pages one to one, so tab 4 selects page 4.
        tabs().getChildAt(4).performClick();
        assertEquals(4, mPager.getCurrentItem());
        assertTrue(tabs().getChildAt(4).isSelected());
    }

    @Test
    public void pageTapOpensTheRangeAddressInTheWebView() {
        mPager.setCurrentItem(2);
        // Runs the posted work so the page 2 fragment and its view exist before page(2) is read.
        shadowOf(Looper.getMainLooper()).idle();
        View card = page(2).getView();
        String[] longTexts = mActivity.getResources().getStringArray(R.array.catalog_long_descriptions);
        TextView text = card.findViewById(R.id.page_text);
        // Page 2 holds range 1, so its text is catalog_long_descriptions[1].
        assertEquals(longTexts[1], text.getText().toString());
        // the text shows once the page image is loaded from the assets
        for (int i = 0; i < 40 && text.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            sleep();
        }
        assertEquals(View.VISIBLE, text.getVisibility());

        // offline: only the message
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network rather than null, so the screen sees a network that is
        // present but not connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        card.findViewById(R.id.product_page_image).performClick();
        // Offline, the tap starts no activity and only shows the no-network toast.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(mActivity.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        card.findViewById(R.id.product_page_image).performClick();
        // Online, the same tap starts the web-view screen and passes range 1's entry from
        // catalog_urls under the WEBVIEW_URL extra.
        Intent web = shadowOf(mActivity).getNextStartedActivity();
        String url = mActivity.getResources().getStringArray(R.array.catalog_urls)[1];
        assertEquals(CatalogWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("WEBVIEW_URL"));

        // the page's address is relative to the server setting
        System.setProperty("appconf.server", "http://localhost:8190/");
        // The server property is set only around this build; the finally clears it even if the
        // build throws, so it cannot leak into later tests.
        CatalogWebViewActivity webActivity;
        try {
            webActivity = Robolectric.buildActivity(CatalogWebViewActivity.class, web).setup().get();
        } finally {
            System.clearProperty("appconf.server");
        }
        WebView webView = webActivity.findViewById(R.id.webview);
        assertEquals("http://localhost:8190/catalog/seria-54-nature.html", shadowOf(webView).getLastLoadedUrl());
        // a sub-screen: the toolbar's up arrow closes it
        assertNotNull(webActivity.getSupportActionBar());
        shadowOf(webActivity).clickMenuItem(android.R.id.home);
        assertTrue(webActivity.isFinishing());
    }
}
