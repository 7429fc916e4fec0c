/*
 * Tests AgentLocatorActivity's agent search against a MockWebServer that serves the fixed REPLY.
 * The search runs by postal code, by type filter, by device position and by map centre, and the
 * tests check the query sent, the list adapter, the map pins and the dialogs. setUp opens the
 * screen with a plain intent; on that start it asks for the location permission and does not
 * search. Replies come off the main thread, so awaitReply polls mTaskInProgress while running the
 * main looper, and nextRequest takes recorded requests in order with a timeout.
 */
package pl.com.ralnonix.android.configapp.agentlocator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.agentlocator.model.Agent;

@RunWith(RobolectricTestRunner.class)
public class AgentLocatorActivityTest {

    // Two agents around Kraków: a distributor with every contact, a fitter with a phone only.
    private static final String REPLY = "{\"status\":0,\"results\":2,\"all\":2,\"radius\":10,"
            + "\"location\":{\"latitude\":50.0617,\"longitude\":19.9373},\"agents\":["
            + "{\"name\":\"Hurtownia Wawel\",\"address\":\"ul. Krowoderska 12, Kraków\",\"phone\":\"+48 12 400 10 01\","
            + "\"email\":\"biuro@wawel.example.pl\",\"www\":\"http://wawel.example.pl\",\"type\":1,\"distance\":1.2,"
            + "\"location\":{\"latitude\":50.0712,\"longitude\":19.9365}},"
            + "{\"name\":\"Instalacje Kowalczyk\",\"address\":\"ul. Zakopiańska 9, Kraków\",\"phone\":\"+48 601 200 301\","
            + "\"type\":2,\"distance\":4.3,\"location\":{\"latitude\":50.0248,\"longitude\":19.9332}}]}";

    private MockWebServer mServer;
    private AgentLocatorActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        mServer.start();
        // The property must be set before the activity is built, so its searches reach the mock
        // server.
        System.setProperty("appconf.server", mServer.url("/").toString());
        // as the home tile and the drawer start it: a plain intent, no extras
        mActivity = Robolectric.buildActivity(AgentLocatorActivity.class).setup().get();
        // Runs the work the start posted to the main looper, such as the permission request.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property before shutdown keeps later tests from using this server's
        // address.
        System.clearProperty("appconf.server");
        mServer.shutdown();
    }

    @Test
    public void postalCodeSearchFillsListAndPins() throws Exception {
        mServer.enqueue(new MockResponse().setBody(REPLY));
        searchByZip("31042");

        HttpUrl url = nextRequest();
        assertEquals("/locator/index.php", url.encodedPath());
        // The typed "31042" is sent as "31-042", with a hyphen after the second digit. Type "0" is
        // sent when no filter is chosen.
        assertEquals("31-042", url.queryParameter("zip"));
        assertEquals("0", url.queryParameter("type"));
        // The toast uses the plural resource with a count of 2, the reply's "results".
        assertEquals(mActivity.getResources().getQuantityString(R.plurals.al_found_results, 2, 2),
                ShadowToast.getTextOfLatestToast());

        assertEquals(View.VISIBLE, mActivity.mAgentListView.getVisibility());
        assertEquals(2, mActivity.mAgentListView.getAdapter().getCount());
        // With a null convertView the adapter builds row 1, the second agent in the reply.
        View row = mActivity.mAgentsAdapter.getView(1, null, mActivity.mAgentListView);
        assertEquals("Instalacje Kowalczyk", text(row, R.id.al_listitem_name_txt));
        // Both sides format 4.3 with the same default locale, so the decimal separator cannot make
        // the check fail.
        assertEquals(String.format("%.1f km", 4.3f), text(row, R.id.al_listitem_distance_txt));
        // The second agent has no email, so its mail button is GONE.
        assertEquals(View.GONE, row.findViewById(R.id.al_btn_mail).getVisibility());

        // two agent pins and the searched place
        List<Marker> pins = map().getMarkers();
        // Three pins: the two agents in reply order, then the searched place, whose latitude
        // 50.0617 is the reply's own location.
        assertEquals(3, pins.size());
        assertEquals("Hurtownia Wawel", pins.get(0).getTitle());
        assertEquals(50.0617, pins.get(2).getPosition().latitude, 1e-9);
    }

    @Test
    public void invalidPostalCodeIsRefused() {
        // Four digits are refused locally: the toast shows and no request is sent.
        searchByZip("3104");

        assertEquals(mActivity.getString(R.string.al_invalid_zip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mServer.getRequestCount());
    }

    @Test
    public void typeFilterSearchesAgainWithItsType() throws Exception {
        mServer.enqueue(new MockResponse().setBody(REPLY));
        mServer.enqueue(new MockResponse().setBody(REPLY));
        // A code typed with the hyphen is accepted as well.
        searchByZip("31-042");
        nextRequest();

        // Selecting item 1 starts a new search for Agent.TYPE_FITTER; the second queued reply
        // answers it.
        mActivity.mDisplaySpinner.setSelection(1); // fitters
        awaitReply();

        HttpUrl url = nextRequest();
        assertEquals(String.valueOf(Agent.TYPE_FITTER), url.queryParameter("type"));
        // The repeat search uses the latitude of the previous reply's location and sends no zip.
        assertEquals("50.0617", url.queryParameter("lat"));
        assertNull(url.queryParameter("zip"));
    }

    @Test
    public void locationSearchUsesLastKnownPositionOnceGranted() throws Exception {
        // the first start asked for the location permission instead of searching
        assertEquals(102, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        assertEquals(0, mServer.getRequestCount());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.05);
        fix.setLongitude(19.95);
        // The last known GPS position must exist before the grant, so the search triggered by the
        // grant finds it.
        shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both permissions are granted on the shadow app, and the result callback is called
        // directly with the same code.
        shadowOf(mActivity.getApplication()).grantPermissions(perms);
        mServer.enqueue(new MockResponse().setBody(REPLY));
        mActivity.onRequestPermissionsResult(102, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitReply();

        HttpUrl url = nextRequest();
        assertEquals("50.05", url.queryParameter("lat"));
        assertEquals("19.95", url.queryParameter("lon"));
        assertEquals(2, mActivity.mAgentListView.getAdapter().getCount());
    }

    @Test
    public void agentWithoutLocationLeavesEachPinOnItsAgent() throws Exception {
        // the distributor comes first and has no location
        mServer.enqueue(new MockResponse().setBody(REPLY.replace(
                ",\"location\":{\"latitude\":50.0712,\"longitude\":19.9365}", "")));
        searchByZip("31-042");
        nextRequest();

        Marker fitterPin = map().getMarkers().get(0);
        assertEquals("Instalacje Kowalczyk", fitterPin.getTitle());
        // The info window of the fitter's pin must open the call dialog titled with the fitter,
        // not with the agent at list index 0.
        map().clickInfoWindow(fitterPin);
        assertEquals("Instalacje Kowalczyk", text(mActivity.mCallDialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));

        // The pin button of list item 1 must open the info window of the fitter's pin, even though
        // that pin is at index 0.
        mActivity.onPinButtonClick(mActivity.mAgentList.get(1), 1);
        assertEquals("Instalacje Kowalczyk", text(map().getInfoWindow(), R.id.al_info_name));
    }

    @Test
    public void mapCentreSearchBeforeTheMapArrivesDoesNothing() {
        // created, its map not yet handed over
        AgentLocatorActivity activity = Robolectric.buildActivity(AgentLocatorActivity.class).create().get();

        activity.findViewById(R.id.fab_search_by_map).performClick();
        idle();

        assertEquals(0, mServer.getRequestCount());
    }

    @Test
    public void gpsOffAsksOnceThenSearchesWithTheNetworkPosition() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.05);
        fix.setLongitude(19.95);
        LocationManager locations = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off, the network provider is on with a known position, and both permissions are
        // granted before the screen starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // This is a second screen, separate from the one in setUp. Its start shows mGpsDialog and
        // sends no request.
        ActivityController<AgentLocatorActivity> controller = Robolectric.buildActivity(AgentLocatorActivity.class).setup();
        idle();
        assertTrue(controller.get().mGpsDialog.isShowing());
        assertEquals(0, mServer.getRequestCount());

        // turned, as on a rotation: the dialog was seen, so the network position is used
        mServer.enqueue(new MockResponse().setBody(REPLY));
        // recreate() builds a new instance. The test expects it to know the dialog was seen,
        // search with the network position and leave mGpsDialog null. mActivity is reassigned so
        // awaitReply polls the new instance.
        mActivity = controller.recreate().get();
        awaitReply();

        HttpUrl url = nextRequest();
        assertEquals("50.05", url.queryParameter("lat"));
        assertNull(mActivity.mGpsDialog);
    }

    private void searchByZip(String code) {
        mActivity.findViewById(R.id.fab_search_by_zip).performClick();
        idle();
        ((EditText) mActivity.mFindDialog.findViewById(R.id.al_zip_txt)).setText(code);
        // The positive button of the find dialog submits the code.
        mActivity.mFindDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitReply();
    }

    private HttpUrl nextRequest() throws InterruptedException {
        // Returns null if no request arrives within 5 s, which the assertion turns into a clear
        // failure.
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request sent", request);
        return request.getRequestUrl();
    }

    private void awaitReply() {
        idle();
        // Up to 500 passes of a 10 ms sleep plus 100 ms of looper time, stopping once
        // mTaskInProgress is null. If the task never clears, the method returns anyway and the
        // next assertion fails.
        for (int i = 0; i < 500 && mActivity.mTaskInProgress != null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs the tasks that become due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) mActivity.getFragmentManager().findFragmentById(R.id.agent_map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
