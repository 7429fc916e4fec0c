/*
 * Finds agents near a location and shows them both as pins on a Google Map and as rows in a list.
 * A search can start from the device's last known location, from the map's current center or from
 * a postal code, and each search calls a Retrofit web service. The agent list and the current
 * search location are read from and written back to mApp, so a recreated activity can redraw
 * earlier results without fetching again. The map is delivered asynchronously, so onCreate only
 * wires up the views. Drawing stored pins or starting the first fetch waits for the map callback.
 * Every search goes through getAgentsByLocation or getAgentsByZip, and mTaskInProgress lets only
 * one request run at a time. A successful reply reaches processApiResponse, which refills the
 * list, redraws the markers and moves the camera. Markers are looked up by the same index as their
 * agent in mAgentList, and the info window, marker taps and the list's pin button all rely on
 * that.
 */
package pl.com.ralnonix.android.configapp.agentlocator;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.agentlocator.model.Agent;
import pl.com.ralnonix.android.configapp.agentlocator.services.AgentLocatorApiClient;
import pl.com.ralnonix.android.configapp.agentlocator.services.AgentLocatorServiceResponse;
import pl.norderix.android.BirdHouseUtils;
import pl.norderix.android.retrofit.RetrofitServiceGenerator;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as a sub-activity of BaseActivity, receives button events from AgentListAdapter rows, and
 * handles the results of the runtime permission requests it sends for location and phone calls.
 */
public class AgentLocatorActivity  extends  BaseActivity
        implements BaseActivity.SubActivity,
        AgentListAdapter.OnActionButtonClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int API_VERSION = 0; // API version expected by the app
    private static final int DEFAULT_SEARCH_TYPE = 0; // 0 = all agent categories
    /**
     * Used two ways: as the radius argument of both web service searches, and as the camera zoom
     * level in updateMapCamera when no agent pins exist.
     */
    private static final int DEFAULT_SEARCH_RADIUS = 10; // search radius
    /**
     * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult
     * switches on them to tell a phone grant from a location grant.
     */
    private static final int REQUEST_CALL_PHONE = 101;
    private static final int REQUEST_LOCATION = 102;

    /**
     * Camera target used only on the first map load, when mAgentList is empty; with no markers,
     * updateMapCamera centers here at zoom 10.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(49.891317, 19.026089);

    // bundle state variables
    private static final String STATE_DIALOG = "alDlg";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate; STATE_VIEW is written
     * only when the flipper exists, so it restores as 0 (the map) otherwise.
     */
    private static final String STATE_VIEW = "alView";
    private static final String STATE_SEARCH_TYPE = "alSearch";
    private static final String STATE_MAP_TYPE = "alMapType";

    // bundle state
    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;


    // Main page UI elements
    private View mLayout;

    // Agents list
    protected ArrayList<Agent> mAgentList;
    /**
     * Built in onCreate over the very list object held in mAgentList, so processApiResponse
     * refills that list in place instead of assigning a new one.
     */
    protected AgentListAdapter mAgentsAdapter;
    protected ListView mAgentListView;
    protected TextView mListInfoTxt;

    // Map
    private GoogleMap mAgentMap;
    /**
     * Queried in getGpsLocation for provider state and last known fixes; it is set in onCreate
     * before the first getGpsLocation call, which needs it.
     */
    private LocationManager mLocationManager;
    /**
     * Mirrors mApp's current search location through setCurrentLocation; may be null when no fix
     * was available and no search has returned yet.
     */
    private LatLng mCurrentLocation;
    /**
     * Created lazily the first time updateMapCamera has a current location, then only moved;
     * drawAgentMarkers never removes it because it is not in mAgentMarkers.
     */
    private Marker mUserMarker;

    // list of agent map pins
    ArrayList<Marker> mAgentMarkers = new ArrayList<>();
    //info window contents & components
    View mInfoWinContent;
    /**
     * Image view inside the shared info window layout; it is only looked up when goToPinLocation
     * inflates that layout.
     */
    private ImageView mInfoWinContentImg;

    // Flag indicating if data received is from searches by current GPS location.
    private boolean mDataFetchedForLocation = false;

    // Webservice client interface
    protected AgentLocatorApiClient mAgentLocatorApiClient;
    // Flag indicating if a webservice call is in progress. Only 1 call allowed.
    protected Call<?> mTaskInProgress = null;


    // Search type filter - which agent types to include in search. Defaults value to 0 which is all.
    protected Integer mAgentSearchType = DEFAULT_SEARCH_TYPE;

    // Dialogs
    private Boolean mGpsDialogDisplayed = false;
    /**
     * Built once by displayNoGpsDialog and reused on later calls; onStop dismisses it if it is
     * showing.
     */
    protected AlertDialog mGpsDialog = null;
    /**
     * Zip entry dialog, created once and reused; its show listener clears the previous entry each
     * time it opens.
     */
    protected AlertDialog mFindDialog = null;
    /**
     * Replaced on every displayContactChooserDialog call; its buttons dismiss whichever instance
     * is current after launching their intent.
     */
    protected AlertDialog mCallDialog = null;

    // UI elements
    protected ViewFlipper mViewFlipper = null;
    /**
     * The floating menu is collapsed by each of its buttons so that it closes after any action.
     */
    protected FloatingActionsMenu mFam = null;
    /**
     * Its icon and title always name the view the user would switch to, not the one on screen: the
     * list icon while the map shows and the map icon while the list shows.
     */
    protected FloatingActionButton mSwitchViewFAB = null;

    /**
     * The position chosen here maps to mAgentSearchType in the listener set up in onCreate.
     */
    Spinner mDisplaySpinner = null;


    /**
     * Main activity lifecycle methods:
     *
     * onCreate
     * onStop
     *
     * onCreateOptionsMenu
     * onOptionsItemSelected
     *
     * onSaveInstanceState
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so BaseActivity can set up mApp and the content layout before any view lookup
        // below.
        super.onCreate(savedInstanceState);

        // Without a network, onCreate returns here and every view field stays null;
        // onSaveInstanceState checks mViewFlipper for that reason.
        if(!mApp.connectionPresent()) {
            // no network available
            displayExitErrorDialog(R.string.error_no_network);
            return;
        }

        // Root layout used as the anchor view for every Snackbar this activity shows.
        mLayout = findViewById(R.id.locator_activity_main_layout);

        // Index of the flipper child to show: 0 is the map and 1 is the list, as the switch
        // button's toggle shows.
        int viewState = 0;
        // Both values come from mApp and outlive this activity, so after a rotation the list
        // already holds the last results and the map callback redraws them without a new request.
        mAgentList = mApp.getAgentList();
        mCurrentLocation = mApp.getCurrentSearchLocation();

        // Only a recreated activity has a Bundle; on a fresh start the defaults above stay,
        // including DEFAULT_SEARCH_TYPE and the normal map type.
        if(savedInstanceState != null) {
            mGpsDialogDisplayed = savedInstanceState.getBoolean(STATE_DIALOG);
            viewState = savedInstanceState.getInt(STATE_VIEW);
            mAgentSearchType = savedInstanceState.getInt(STATE_SEARCH_TYPE);
            mMapType = savedInstanceState.getInt(STATE_MAP_TYPE);
        }


        // Configure agent list
        mAgentsAdapter = new AgentListAdapter(this, R.layout.locator_contact_list_row, mAgentList);
        // This activity receives the row buttons' pin, call, mail and homepage clicks through the
        // On*ButtonClick methods below.
        mAgentsAdapter.setOnActionButtonClickListener(this);
        mAgentListView = findViewById(R.id.list_agents);
        mAgentListView.setAdapter(mAgentsAdapter);
        mListInfoTxt = findViewById(R.id.agent_list_info_txt);
        // Swaps the list for an info text when nothing is stored; processApiResponse applies the
        // same rule after each search.
        if(mAgentList.size() == 0) {
            mAgentListView.setVisibility(View.GONE);
            mListInfoTxt.setVisibility(View.VISIBLE);
        }
        else {
            mAgentListView.setVisibility(View.VISIBLE);
            mListInfoTxt.setVisibility(View.GONE);
        }

        // configure the map - list toggle
        mViewFlipper = findViewById(R.id.flippy);
        // Slide animations play whenever the displayed child changes, including the toggle from
        // the switch button.
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        // Restores map or list as it was before recreation; the switch button icon is matched to
        // it a few lines below.
        mViewFlipper.setDisplayedChild(viewState);

        // set up the type spinner.
        mDisplaySpinner = findViewById(R.id.display_type_spinner);
        mDisplaySpinner.setAdapter(new AgentTypeSpinnerAdapter(this));
        // Position 2 falls into the default case of the listener below, so the initial selection
        // means all agent types (search type 0).
        mDisplaySpinner.setSelection(2);
        mDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Maps position 0 to distributors and position 1 to fitters, while any other
                // position means all types, then searches again around mCurrentLocation; that
                // search is skipped if a request is already running or no location is known.
                switch (position) {
                    case 1:
                        mAgentSearchType = Agent.TYPE_FITTER;
                        break;

                    case 0:
                        mAgentSearchType = Agent.TYPE_DISTRIBUTOR;
                        break;

                    default:
                        mAgentSearchType = DEFAULT_SEARCH_TYPE;
                        break;
                }
                // fetch the list with appropriate search filter
                getAgentsByLocation(mCurrentLocation);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // configure the Floating Action Menu
        mFam = findViewById(R.id.agent_locator_fam);
        // Collapses the menu first, then opens the zip dialog, which starts the search only when
        // the code entered is valid.
        View searchByZip = findViewById(R.id.fab_search_by_zip);
        searchByZip.setOnClickListener(view -> {
            mFam.collapse();
            // disaply search by zipcode dialog
            displayFindAgentsDialog();
        });
        View searchByLocation = findViewById(R.id.fab_locate);
        // locateByGPS clears the GPS dialog flag, so a user tap can bring the settings prompt back
        // even after it was dismissed earlier.
        searchByLocation.setOnClickListener(view -> {
            // search by current location.
            locateByGPS();
            mFam.collapse();
        });
        View searchByMapCenter = findViewById(R.id.fab_search_by_map);
        // Searches around the current camera target, so a tap before the map callback has
        // delivered mAgentMap does nothing.
        searchByMapCenter.setOnClickListener(view -> {
            // search by current view port center.
            if(mAgentMap != null)
                getAgentsByLocation(mAgentMap.getCameraPosition().target);
            mFam.collapse();
        });
        mSwitchViewFAB = findViewById(R.id.fab_display);
        // Flips between child 0 (map) and child 1 (list) and updates the button to offer the other
        // view.
        mSwitchViewFAB.setOnClickListener(view -> {
            mFam.collapse();
            // toggle between map and list views of retrieved agents.
            if(mViewFlipper.getDisplayedChild() == 1) {
                mViewFlipper.setDisplayedChild(0);
                mSwitchViewFAB.setIcon(R.drawable.ic_view_list);
                mSwitchViewFAB.setTitle(getString(R.string.al_menu_display_list));
            }
            else {
                mViewFlipper.setDisplayedChild(1);
                mSwitchViewFAB.setIcon(R.drawable.ic_map);
                mSwitchViewFAB.setTitle(getString(R.string.al_menu_display_map));
            }
        });
        // Matches the button icon to the restored child: the list icon when the map shows, the map
        // icon when the list shows.
        mSwitchViewFAB.setIcon(viewState == 0 ? R.drawable.ic_view_list : R.drawable.ic_map);

        // set up the location service and retrofit service client
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // prepare Retrofit Service
        mAgentLocatorApiClient = RetrofitServiceGenerator.createService(
                AgentLocatorApiClient.class,
                mApp.getConfig().getAgentLocatorServiceUrl(),
                getApplicationContext()
        );

        // if no current location saved, obtain and set one up.
        if(mCurrentLocation == null) {
            // Runs on a first start or when no search location was stored; getGpsLocation may show
            // the GPS dialog or request permissions and then return null, which only leaves
            // mCurrentLocation null.
            setCurrentLocation(getGpsLocation());
        }

        // Set up the map
        if (mAgentMap == null) {
            ((MapFragment) getFragmentManager().findFragmentById(R.id.agent_map))
                    .getMapAsync(googleMap -> {

                        // A null map is treated as maps being unavailable on the device, so the
                        // activity shows the exit error dialog instead of configuring anything.
                        if (googleMap == null) {
                            // no maps available on this device.
                            displayExitErrorDialog(R.string.error_no_maps_installed);
                        }
                        else {
                            // From here on, mAgentMap is non-null, which drawAgentMarkers,
                            // updateMapCamera and goToPinLocation all need.
                            mAgentMap = googleMap;
                            mAgentMap.setMapType(mMapType);
                            mAgentMap.getUiSettings().setCompassEnabled(false);
                            mAgentMap.getUiSettings().setZoomControlsEnabled(false);

                            // Define the custom Map Info Window contents for the agent behind the marker
                            mAgentMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                // Returns content for the default info window frame; the same
                                // inflated view is reused for every marker, so each field is set
                                // again on each call, including its visibility.
                                @Override
                                public View getInfoContents(Marker marker) {

                                    // retrieve the Agent object related to the marker
                                    int index = mAgentMarkers.indexOf(marker);
                                    // A marker that is not an agent pin, such as the user pin,
                                    // gives index -1; the view is then returned without filling in
                                    // any agent data.
                                    if(index > -1 && mAgentList.size() > index) {

                                        // Either this method or goToPinLocation may be the first
                                        // to need the shared view, so both inflate it lazily into
                                        // the same field.
                                        if(mInfoWinContent == null) {
                                            mInfoWinContent = getLayoutInflater().inflate(R.layout.locator_mapinfo_window, null);
                                        }

                                        Agent agent = mAgentList.get(index);

                                        TextView address = mInfoWinContent.findViewById(R.id.al_info_address);
                                        address.setText(agent.getAddress());

                                        TextView name = mInfoWinContent.findViewById(R.id.al_info_name);
                                        name.setText(agent.getName());

                                        // set Phone number infoline
                                        if(agent.getPhone().trim().isEmpty()) {
                                            // An empty or blank contact value hides its row, and a
                                            // filled one makes it visible again, so earlier
                                            // content never carries over between agents.
                                            mInfoWinContent.findViewById(R.id.al_info_phone).setVisibility(View.GONE);
                                        }
                                        else {
                                            TextView phone = mInfoWinContent.findViewById(R.id.al_info_phone);
                                            phone.setText(agent.getPhone());
                                            phone.setVisibility(View.VISIBLE);
                                        }

                                        // set eMail
                                        if(agent.getEmail().trim().isEmpty()) {
                                            mInfoWinContent.findViewById(R.id.al_info_email).setVisibility(View.GONE);
                                        }
                                        else {
                                            TextView email = mInfoWinContent.findViewById(R.id.al_info_email);
                                            email.setText(agent.getEmail());
                                            email.setVisibility(View.VISIBLE);
                                        }

                                        // set Homepage link
                                        if(agent.getWww().trim().isEmpty()) {
                                            mInfoWinContent.findViewById(R.id.al_info_www).setVisibility(View.GONE);
                                        }
                                        else {
                                            TextView www = mInfoWinContent.findViewById(R.id.al_info_www);
                                            // Only the http scheme prefix is removed for display;
                                            // an https address is shown in full here, unlike in
                                            // the contact dialog.
                                            www.setText(agent.getWww().replace("http://", ""));
                                            www.setVisibility(View.VISIBLE);
                                        }

                                        // set Distance from current location
                                        int distanceTemplate = R.string.al_fitter_distance;
                                        // Fitter wording is the default; distributors and
                                        // designers get their own template, all formatted with the
                                        // agent's distance.
                                        if(agent.getType().equals(Agent.TYPE_DISTRIBUTOR))
                                            distanceTemplate = R.string.al_distributor_distance;
                                        else if(agent.getType().equals(Agent.TYPE_DESIGNER))
                                            distanceTemplate = R.string.al_designer_distance;
                                        TextView distance = mInfoWinContent.findViewById(R.id.al_info_distance);
                                        // getString with the distance argument already formats the
                                        // template, so String.format receives finished text.
                                        distance.setText(String.format(getString(distanceTemplate, agent.getDistance())));

                                    }
                                    // Returns the shared view even for unknown markers, so it may
                                    // still hold the last agent's details.
                                    return mInfoWinContent;
                                }

                                @Override
                                public View getInfoWindow(Marker marker) {
                                    // Returning null here tells the Maps API to draw its default
                                    // window frame around getInfoContents.
                                    return null;
                                }
                            });

                            // Set Marker click handling for Info Window.
                            // See the marker click listener for single tap.
                            mAgentMap.setOnInfoWindowClickListener(marker -> {
                                // A tap on an open info window opens the contact chooser for the
                                // agent at the marker's index.
                                int index = mAgentMarkers.indexOf(marker);
                                if(index > -1 && mAgentList.size() > index) {
                                    // reveal the agent contact dialog
                                    displayContactChooserDialog(mAgentList.get(index));
                                }
                            });

                            // Set Marker click handling to show Info Window and scroll map.
                            // See the info window click listener for Info Window tap.
                            mAgentMap.setOnMarkerClickListener(marker -> {
                                // Only agent pins move the camera; taps on the user pin are
                                // swallowed.
                                int index = mAgentMarkers.indexOf(marker);
                                if(index > -1 && mAgentList.size() > index) {
                                    goToPinLocation(index);
                                }
                                // Returning true consumes the tap, so the Maps API does not do its
                                // own centering or open the window; goToPinLocation does both
                                // after its animation.
                                return true;
                            });


                            // An empty list means nothing was fetched before, so the camera goes
                            // to the default point and a search starts around mCurrentLocation if
                            // it is set; otherwise the stored agents are drawn.
                            if(mAgentList.size() == 0) {
                                // Center map on default location with zoom level of 10.
                                // no agents have been fetched as yet.
                                updateMapCamera(DEFAULT_LOCATION);

                                // Fetch the agent lists
                                getAgentsByLocation(mCurrentLocation);
                            }
                            else {
                                // we have picked up some agents from previous store.
                                mDataFetchedForLocation = true;

                                // Display new pins
                                drawAgentMarkers();
                            }
                        }
                    });
        }

    }

    /**
     * Save values that must persist during screen orientation changes etc.
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mGpsDialogDisplayed, the search type and the map type survive recreation this way, while
        // the agents and search location survive through mApp.
        outState.putBoolean(STATE_DIALOG, mGpsDialogDisplayed);
        outState.putInt(STATE_SEARCH_TYPE, mAgentSearchType);
        outState.putInt(STATE_MAP_TYPE, mMapType);
        // The flipper is null when onCreate returned early for lack of network.
        if(mViewFlipper != null)
            outState.putInt(STATE_VIEW, mViewFlipper.getDisplayedChild());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Cancelling makes Retrofit call onFailure with a cancelled call, which clears
        // mTaskInProgress and hides the progress dialog without logging.
        if(mTaskInProgress != null)
            mTaskInProgress.cancel();
        if(mFindDialog != null && mFindDialog.isShowing()) {
            mFindDialog.dismiss();
        }
        if(mGpsDialog != null && mGpsDialog.isShowing()) {
            mGpsDialog.dismiss();
        }
        if(mCallDialog != null && mCallDialog.isShowing()) {
            mCallDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Add locator menu and set the current map type
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the map type items and checks the one matching mMapType, which may have been
        // restored from the Bundle.
        getMenuInflater().inflate(R.menu.locator, menu);
        switch(mMapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                menu.findItem(R.id.al_menuitem_map_normal).setChecked(true);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                menu.findItem(R.id.al_menuitem_map_satellite).setChecked(true);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                menu.findItem(R.id.al_menuitem_map_hybrid).setChecked(true);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Set up the context menu handling - map type selection
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Map type changes are blocked while offline, with only a notification shown.
        if (!mApp.connectionPresent()) {
            displayNotification(R.string.error_no_network);
        } else {

            switch (item.getItemId()) {
                case R.id.al_menuitem_map_normal:
                    // Each branch acts only when the item is not yet checked, so picking the
                    // current type again does nothing.
                    if(!item.isChecked()) {
                        item.setChecked(true);
                        mMapType = GoogleMap.MAP_TYPE_NORMAL;
                        mAgentMap.setMapType(mMapType);
                    }
                    break;

                case R.id.al_menuitem_map_satellite:
                    if(!item.isChecked()) {
                        item.setChecked(true);
                        mMapType = GoogleMap.MAP_TYPE_SATELLITE;
                        mAgentMap.setMapType(mMapType);
                    }
                    break;

                case R.id.al_menuitem_map_hybrid:
                    if(!item.isChecked()) {
                        item.setChecked(true);
                        mMapType = GoogleMap.MAP_TYPE_HYBRID;
                        mAgentMap.setMapType(mMapType);
                    }
                    break;

                default:
                    break;
            }

        }

        // The superclass still gets every item, including ones not handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Get the Last known GPS location as a LatLng object
     * @return Current device location or NULL
     */
    protected LatLng getGpsLocation() {

        // Stays null on any path that yields no fix, so callers must handle a null return.
        Location gpsLocation = null;
        LatLng currentLocation = null;
        boolean gpsSettingsOff = !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // A GPS provider that is off shows the settings dialog once and returns null; after that
        // mGpsDialogDisplayed is true and the else branch is used, so the network provider can
        // give the fix.
        if(gpsSettingsOff  && !mGpsDialogDisplayed)  {
            displayNoGpsDialog();
            mGpsDialogDisplayed = true;
        }
        else {
            // Check if we can access GPS location data.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission has NOT already been granted, request it.
                requestLocationPermissions();
                return null;
            }

            // Both permissions must be granted; a missing one starts the permission request and
            // returns null, and a later grant retries through locateByGPS.
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // try and get last known location from GPS data

                gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Prefers the GPS fix and falls back to the network provider; neither call waits
                // for a new fix, so an old or missing cached location is possible.
                if(gpsLocation == null)
                    gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (gpsLocation == null)
                    displayNotification(R.string.al_no_gps_location);
            } else
                displayNotification(R.string.al_no_gps_location);
        }

        // The Location is reduced to a LatLng, the type used by the map and the web service.
        if(gpsLocation != null)
            currentLocation = new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude());

        return currentLocation;
    }

    /**
     * Sets the mCurrentLocation value. Also called when search is performed by any means.
     *
     * @param currentLocation LatLng object with device's current location.
     */
    protected void setCurrentLocation(LatLng currentLocation) {
        // Writing to mApp as well keeps the location available to the next instance of this
        // activity after recreation.
        mCurrentLocation = currentLocation;
        mApp.setCurrentSearchLocation(currentLocation);
    }

    /**
     * Clear and load new markers for the retrieved agent list.
     */
    protected void drawAgentMarkers() {
        // clear all agent markers
        if(mAgentMarkers.size() > 0) {
            // Old pins are removed from the map before the list is cleared, since clearing the
            // list alone would leave them drawn.
            for(Marker agentMarker : mAgentMarkers)
                if(agentMarker != null)
                    agentMarker.remove();

            mAgentMarkers.clear();
        }
        // With no agents, the map keeps only the user pin.
        if(mAgentList.size() == 0)
            return;

        // display all retrieved agents on map
        for(Agent agent : mAgentList) {
            // Agents without a location get a null entry instead of a marker, so the index lookups
            // elsewhere still read marker i as agent i.
            if(agent.getLocation() == null)
                mAgentMarkers.add(null);
            else {
                // set map pin icon
                int mapMarkerIcon = R.drawable.ic_pin_distributor;
                if(agent.getType().equals(Agent.TYPE_FITTER))
                    mapMarkerIcon = R.drawable.ic_pin_fitter;
                else if(agent.getType().equals(Agent.TYPE_DESIGNER))
                    mapMarkerIcon = R.drawable.ic_pin_designer;

                // Distributor is the default icon; fitters and designers get their own pin
                // drawable.
                Marker agentMarker = mAgentMap.addMarker(new MarkerOptions()
                        .position(agent.getLocation())
                        .title(agent.getName())
                        .snippet(agent.getAddress())
                        .icon(BitmapDescriptorFactory.fromResource(mapMarkerIcon)));

                mAgentMarkers.add(agentMarker);
            }
        }
    }

    /**
     * Center map on provided location and zoom level calculated to match found agent markers.
     *
     * @param location LatLng for location of current search.
     */
    protected void updateMapCamera(LatLng location) {
        // A null location leaves the camera and user pin untouched.
        if(location == null)
            return;

        // With pins present, the camera fits a bounds box around every pin and the user location
        // rather than going to the given point; for example, pins spread north and south of the
        // user lead to a box spanning both, with 32 dp padding.
        if(mAgentMarkers.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for(Marker pin : mAgentMarkers) {
                if(pin != null)
                    builder.include(pin.getPosition());
            }

            if(mCurrentLocation != null)
                builder.include(mCurrentLocation);

            final LatLngBounds boundsMarkers = builder.build();
            // 32 dp is turned into pixels for the current screen density, since newLatLngBounds
            // takes padding in pixels.
            int padding = (int) BirdHouseUtils.convertDpToPixel(32, this);

            // newLatLngBounds throws IllegalStateException when the map has not been laid out yet,
            // which can happen on the first load; the camera then stays put.
            try {
                mAgentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsMarkers, padding));
            } catch (IllegalStateException e) {
                // possible error on first app load.
            }
        }
        else {
            // center map on the given location
            CameraPosition position = new CameraPosition.Builder()
                    .target(location)
                    .zoom(DEFAULT_SEARCH_RADIUS)
                    .bearing(0)
                    .tilt(45)
                    .build();

            // With no pins, the camera centers on the location at zoom 10 (DEFAULT_SEARCH_RADIUS)
            // with a 45 degree tilt.
            mAgentMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }


        // Set up the users new location
        if(mCurrentLocation != null) {
            // The user pin is created only once and later just moved, so repeated searches never
            // stack user pins.
            if(mUserMarker == null) {
                // set the user location pin on map
                mUserMarker = mAgentMap.addMarker(new MarkerOptions()
                        .position(mCurrentLocation)
                        .title(getString(R.string.al_user_location))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user)))
                ;
            }
            mUserMarker.setPosition(mCurrentLocation);
        }
    }

    /**
     * Dislay agent and calculated optimal zoom and camera position
     * @param index Index (as in mAgentList) of the agent pin that was displayed.
     */
    protected void goToPinLocation(int index) {

        // The index must be valid for mAgentMarkers and point at the same agent in mAgentList; get
        // throws for an index past the end.
        Marker selectedPin = mAgentMarkers.get(index);
        if(selectedPin == null)
            return;

        final Agent agent = mAgentList.get(index);
        LatLng center = selectedPin.getPosition(); // actual selected pin position
        // Fixed zoom 15 is used both for the camera and for the latitude shift below.
        Integer zoom = 15;

        // calculate the actual location of camera focus
        final boolean agentHasImage = agent.getImage() != null && !agent.getImage().trim().isEmpty();
        final LatLng centerShifted;
        // When the agent has an image, the camera target moves north by 240 / 2^zoom degrees; at
        // zoom 15 that is 240 / 32768, about 0.0073 degrees, so the pin lands lower on screen and
        // the taller info window fits above it.
        if(agentHasImage) {
            // shift map to bring pin down a bit
            double latitudeShiftFactor = 240 / Math.pow(2, (double) zoom);
            centerShifted = new LatLng(center.latitude + latitudeShiftFactor, center.longitude);
        }
        else {
            centerShifted = center;
        }


        // Bearing stays at its default; only target, zoom and tilt are set.
        CameraPosition target = new CameraPosition.Builder()
                .target(centerShifted)
                .zoom(zoom)
                .tilt(45)
                .build();

        // Animate the camera to the pin, then show its info window

        mAgentMap.animateCamera(CameraUpdateFactory.newCameraPosition(target), 500, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                // This is where the image view field gets set, so the info window layout must come
                // from here the first time to have it.
                if(mInfoWinContent == null) {
                    mInfoWinContent = getLayoutInflater().inflate(R.layout.locator_mapinfo_window, null);
                    mInfoWinContentImg = mInfoWinContent.findViewById(R.id.al_spl2_image);
                }

                // The info window opens only after the image load succeeds or fails, so it is
                // drawn once with the image already in place or hidden.
                if(agentHasImage) {
                    // need to load agent image if present
                    Picasso.with(getApplicationContext())
                            .load(agent.getImage())
                            .noFade()
                            .into(mInfoWinContentImg,
                                    new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            mInfoWinContentImg.setVisibility(View.VISIBLE);
                                            // display information window layout
                                            selectedPin.showInfoWindow();
                                        }

                                        @Override
                                        public void onError() {
                                            mInfoWinContentImg.setVisibility(View.GONE);
                                            // display information window layout
                                            selectedPin.showInfoWindow();
                                        }
                                    }
                            );
                }
                else {
                    // Hides any image left from a previous agent, since the info window view is
                    // shared.
                    mInfoWinContentImg.setVisibility(View.GONE);
                    // display information window layout
                    selectedPin.showInfoWindow();
                }

            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Agent contact details dialog
     * @param agent Agent details
     */
    private void displayContactChooserDialog(final Agent agent) {

        // A new dialog and view are built on each call, so the buttons always show the chosen
        // agent's details.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this, R.style.custom_dialog);

        ViewGroup messageView = (ViewGroup) LayoutInflater.
                from(dlgBuilder.getContext()).
                inflate(R.layout.locator_contact_dialog, null, false);

        // Values are trimmed once, so blank entries hide their buttons and the intents get clean
        // strings.
        final String phone = agent.getPhone().trim();
        final String email = agent.getEmail().trim();
        final String www = agent.getWww().trim();

        if(phone.isEmpty()) {
            messageView.findViewById(R.id.al_contact_btn_phonex).setVisibility(View.GONE);
        }
        else {

            // The dialog is dismissed only after the call intent starts without error; an
            // ActivityNotFoundException keeps it open and shows a notification instead.
            Button dlgCallButton = messageView.findViewById(R.id.al_contact_btn_phonex);
            dlgCallButton.setText(phone);
            dlgCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        callAgent(phone);
                        mCallDialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        displayNotification(R.string.al_call_exception);
                    }
                }
            });
        }

        if(email.isEmpty()) {
            messageView.findViewById(R.id.al_contact_btn_emailx).setVisibility(View.GONE);
        }
        else {
            Button dlgEmailButton = messageView.findViewById(R.id.al_contact_btn_emailx);
            dlgEmailButton.setText(email);

            dlgEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mailAgent(email);
                        mCallDialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        displayNotification(R.string.al_send_mail_exception);
                    }
                }
            });
        }

        if(www.isEmpty()) {
            messageView.findViewById(R.id.al_contact_btn_wwwx).setVisibility(View.GONE);
        }
        else {
            Button dlgBrowseButton = messageView.findViewById(R.id.al_contact_btn_wwwx);
            // Both http and https prefixes are stripped for the button label, while the full value
            // is passed on to goToAgentHomepage.
            dlgBrowseButton.setText(www.replace("http://", "").replace("https://", ""));

            dlgBrowseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        goToAgentHomepage(www);
                        mCallDialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        displayNotification(R.string.al_browse_exception);
                    }
                }
            });
        }

        dlgBuilder.setTitle(agent.getName());
        dlgBuilder.setPositiveButton(R.string.dlg_button_ok, null);
        dlgBuilder.setView(messageView);


        // show() returns the dialog, which the button handlers above dismiss through mCallDialog;
        // they can only fire after this assignment.
        mCallDialog = dlgBuilder.show();

    }

    /**
     * If no GPS enabled AND not dismised earlier - reveal a message on no GPS availability and
     * path to locn settings screen.
     */
    private void displayNoGpsDialog() {
        // The dialog is built once; later calls show the same instance again.
        if(mGpsDialog == null) {
            mGpsDialog = new AlertDialog.Builder(this, R.style.custom_dialog)
                .setTitle(R.string.al_no_gps_dlg_title)
                .setMessage(R.string.al_no_gps_dlg_text)
                .setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // go to locn service settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the system location settings screen; nothing here rechecks the
                        // provider when the user returns, so another locate tap is needed.
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // no map nor retrieve location.
                        displayNotification(R.string.al_no_gps_location);
                    }
                })
                .create();

            // Cancelling by back button or an outside tap gives the same notification as the
            // Cancel button.
            mGpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    displayNotification(R.string.al_no_gps_location);
                }
            });
        }

        mGpsDialog.show();
    }

    /**
     * Display a modal Dialog with a single edit text allowing a zipcode (postcode) entry.
     */
    private void displayFindAgentsDialog() {
        // Built once and reused; zipEdit is captured by the listeners and belongs to this dialog's
        // view.
        if(mFindDialog == null) {

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this, R.style.custom_dialog);
            ViewGroup messageView = (ViewGroup) LayoutInflater.
                    from(dlgBuilder.getContext()).
                    inflate(R.layout.locator_find_dialog, null, false);

            final EditText zipEdit = messageView.findViewById(R.id.al_zip_txt);

            dlgBuilder.setTitle(R.string.al_find_dlg_title)
                    .setView(messageView)
                    .setPositiveButton(R.string.dlg_button_search, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // verify zipcode format
                            String zipCode = zipEdit.getText().toString();
                            // Whole-string match of either NN-NNN or five digits: "30-123" passes
                            // unchanged, while "30123" passes and becomes "30-123", and "301234"
                            // or "30 123" fail.
                            Pattern zipPattern = Pattern.compile("[0-9]{2}-[0-9]{3}|[0-9]{5}");
                            Matcher zipMatcher = zipPattern.matcher(zipCode);
                            if(zipMatcher.matches()) {
                                // Five plain digits get a hyphen after the first two, because
                                // getAgentsByZip expects the DD-DDD form.
                                if (!zipCode.contains("-"))
                                    zipCode = zipCode.substring(0, 2) + "-" + zipCode.substring(2, 5);

                                // show agent table
                                getAgentsByZip(zipCode);
                                // AlertDialog closes itself after any positive-button click, so an
                                // invalid code also closes the dialog, leaving the notification as
                                // the only feedback.
                                dialog.dismiss();
                            }
                            else
                                displayNotification(R.string.al_invalid_zip);
                        }
                    })
                    .setNegativeButton(R.string.dlg_button_cancel, null);

            mFindDialog = dlgBuilder.create();

            mFindDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Clears the last entry each time the reused dialog opens, then asks for the
                    // soft keyboard on the field.
                    zipEdit.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(zipEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        mFindDialog.show();
    }

    // Create a progress dialog
    private void displayProgressDialog() {
        // A single progress dialog instance is created on first use and reused; mProgressDialog
        // comes from BaseActivity, as does hideProgressDialog.
        if(mProgressDialog == null) {

            mProgressDialog = new ProgressDialog(this, R.style.custom_dialog);
            // The user can cancel the dialog, and doing so cancels the running call, which then
            // reaches onFailure and resets mTaskInProgress.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage(getString(R.string.al_progeess_dlg_text));
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(mTaskInProgress != null)
                        mTaskInProgress.cancel();
                }
            });
        }

        mProgressDialog.show();
    }

    /**
     * Retrieve the list of agents and refresh the agent list.
     *
     * @param currentLocation Map center LatLng coordinates from google map or,
     *                        device centered location.
     */
    protected void getAgentsByLocation(final LatLng currentLocation) {

        // Returns silently if a request is already running or no location is known, so a tap
        // during a search or before any fix does nothing.
        if(mTaskInProgress == null && currentLocation != null) {
            // Cleared before the request and set true again only after a successful response;
            // locateByGPS reads it to decide whether the same location must be fetched again.
            mDataFetchedForLocation = false;

            displayProgressDialog();

            Call<AgentLocatorServiceResponse> call;
            call = mAgentLocatorApiClient.findByLocation(currentLocation.latitude, currentLocation.longitude
                    , DEFAULT_SEARCH_RADIUS,mAgentSearchType, API_VERSION);

            // execute the call
            call.enqueue(new retrofit2.Callback<AgentLocatorServiceResponse>() {
                // Retrofit on Android delivers callbacks on the main thread, so the UI and shared
                // fields can be changed here; a non-2xx reply arrives here too with a null body,
                // which processApiResponse handles.
                @Override
                public void onResponse(Call<AgentLocatorServiceResponse> call, Response<AgentLocatorServiceResponse> response) {
                    //hide progress dialog
                    AgentLocatorServiceResponse locatorResponse = response.body();
                    // processApiResponse hides the progress dialog and resets mTaskInProgress for
                    // both success and error replies.
                    processApiResponse(locatorResponse);
                }

                @Override
                public void onFailure(Call<AgentLocatorServiceResponse> call, Throwable throwable) {
                    // log the error unless cancelled, then hide progress dialog.
                    if(!call.isCanceled()) {
                        Log.d("bhouse", String.valueOf(throwable.getMessage()));
                    }

                    // Clearing the flag lets the next search go ahead after a network failure or a
                    // cancel.
                    mTaskInProgress = null;
                    hideProgressDialog();
                }
            });

            // set global call tracking variable
            mTaskInProgress = call;
        }
    }

    /**
     * Retrieve the list of agents within configured range from a set ZipCode.
     * @param zipCode Agent Zip (post) code to search around. Must be of format DD-DDD.
     */
    protected void getAgentsByZip(String zipCode) {

        // Same single-request rule as getAgentsByLocation; mTaskInProgress is set right after
        // enqueue, before any callback can run on the main thread.
        if(mTaskInProgress != null)
            return;

        displayProgressDialog();


        // The zip code must already be in DD-DDD form; displayFindAgentsDialog checks and
        // reformats it before calling here.
        Call<AgentLocatorServiceResponse> call = mAgentLocatorApiClient.findByZipCode(zipCode
            , DEFAULT_SEARCH_RADIUS, mAgentSearchType, API_VERSION);

        // execute the call
        call.enqueue(new retrofit2.Callback<AgentLocatorServiceResponse>() {
            @Override
            public void onResponse(Call<AgentLocatorServiceResponse> call, Response<AgentLocatorServiceResponse> response) {
                //hide progress dialog
                AgentLocatorServiceResponse locatorResponse = response.body();
                processApiResponse(locatorResponse);
            }
            @Override
            public void onFailure(Call<AgentLocatorServiceResponse> call, Throwable throwable) {
                // log the error unless cancelled, then hide progress dialog.
                if(!call.isCanceled()) {
                    Log.d("bhouse", String.valueOf(throwable.getMessage()));
                }
                mTaskInProgress = null;
                hideProgressDialog();
            }
        });

        // set global call tracking variable
        mTaskInProgress = call;
    }

    /**
     * Get agent list from GPS location: called from the locate button and after location permission is granted.
     */
    public void locateByGPS() {
        // Resetting this flag means a user tap shows the GPS settings dialog again when GPS is
        // off.
        mGpsDialogDisplayed = false;

        // A null result means the dialog or permission request was shown, or no fix exists, and
        // leads only to recentering on the old location if there is one.
        LatLng gpsLocation = getGpsLocation();

        // disallow a non-changed current location query.
        if(gpsLocation != null && (!gpsLocation.equals(mCurrentLocation) || !mDataFetchedForLocation)) {
            setCurrentLocation(gpsLocation);
            getAgentsByLocation(mCurrentLocation);
        }
        else {
            // Same location with data already fetched for it: no request is sent, and the camera
            // is only refit to the existing pins.
            if(mCurrentLocation != null)
                updateMapCamera(mCurrentLocation);
        }
    }

    /**
     * Process found agent list for display on map and in list.
     * @param response API call data
     */
    protected void processApiResponse(AgentLocatorServiceResponse response) {

        // Hidden first, so the progress dialog closes on every path, success or error.
        hideProgressDialog();
        // Success requires a body with status 0; a null body or any other status leaves the old
        // list, pins and camera as they were.
        if(response != null && response.getStatus() == AgentLocatorServiceResponse.STATUS_OK) {

            // update agent list
            mAgentList.clear();
            // A success reply with no list is treated as zero results, clearing the old agents.
            if(response.getAgentList() != null)
                mAgentList.addAll(response.getAgentList());
            // The adapter holds this same list object, so it only needs to be told the data
            // changed.
            mAgentsAdapter.notifyDataSetChanged();

            if(mAgentList.size() == 0) {
                displayNotification(R.string.al_no_results);
                mAgentListView.setVisibility(View.GONE);
                mListInfoTxt.setVisibility(View.VISIBLE);
            }
            else {
                displayNotification(getResources().getQuantityString(R.plurals.al_found_results,
                        mAgentList.size(), mAgentList.size()));
                mAgentListView.setVisibility(View.VISIBLE);
                mListInfoTxt.setVisibility(View.GONE);
            }

            // Adopts the location the reply reports when it differs; for a zip search this is the
            // only place mCurrentLocation changes, so the camera and user pin follow the searched
            // area.
            if(mCurrentLocation == null || !mCurrentLocation.equals(response.getSearchLocation()))
                setCurrentLocation(response.getSearchLocation());

            // update agent Map
            // Add pins to map & set map camera to fit agent pins
            drawAgentMarkers();
            // Markers must be redrawn before the camera update, because updateMapCamera fits its
            // bounds to mAgentMarkers.
            updateMapCamera(mCurrentLocation);

            // Set after any successful reply, zip searches included, so locateByGPS skips a repeat
            // request for an unchanged GPS location.
            mDataFetchedForLocation = true;
        } else {
            // notify about the data fetch error.
            displayNotification(R.string.error_no_data_received);
        }

        // Reset so a call may go ahead
        mTaskInProgress = null;
    }

    /**
     * Handle action and button events in list view
     */

    @Override
    public void onPinButtonClick(Agent agent, int itemPosition) {
        // switch to map view
        mSwitchViewFAB.setIcon(R.drawable.ic_view_list);
        // Switching to child 0 (the map) means the button now offers the list, so its icon and
        // title are set to match.
        mSwitchViewFAB.setTitle(getString(R.string.al_menu_display_list));
        mViewFlipper.setDisplayedChild(0);

        // go to pin location
        goToPinLocation(itemPosition);
    }

    @Override
    public void onCallButtonClick(Agent agent) {
        // Row buttons call the intent helpers directly, without the ActivityNotFoundException
        // handling the contact dialog has.
        callAgent(agent.getPhone());
    }

    @Override
    public void onSendMailButtonClick(Agent agent) {
        mailAgent(agent.getEmail());
    }

    @Override
    public void onHomepageButtonClick(Agent agent) {
        goToAgentHomepage(agent.getWww());
    }


    /**
     * Methods handling intents in response to buttons tapped on Contact Agent Dialog
     */
    private void mailAgent(String email) {

        // Starts an ACTION_SEND chooser addressed to the one email; the chooser title comes from
        // resources.
        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.setType("plain/text");
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(Intent.createChooser(sendEmail, getString(R.string.al_send_mail)));
    }

    private void goToAgentHomepage(String wwwsiteUrl) {

        // set address http
        if(!wwwsiteUrl.startsWith("http://") && !wwwsiteUrl.startsWith("https://"))
            wwwsiteUrl = "http://" + wwwsiteUrl;

        // A chooser is used so the user picks which browser opens the page.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(wwwsiteUrl));
        startActivity(Intent.createChooser(browse, getString(R.string.al_browse)));
    }

    /**
     * Request CALL_PHONE permission or directly initiate call.
     * @param phone phone number to dial
     */
    private void callAgent(final String phone) {

        // ACTION_CALL places the call directly and needs CALL_PHONE; without it, only the
        // permission request is made and the user must tap again after granting.
        int phonePermissionStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (phonePermissionStatus != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission, request it.
            requestCallPhonePermission();
        }
        else {
            // dial the number
            Intent call = new Intent(Intent.ACTION_CALL);
            // The number goes into a tel: URI as given.
            call.setData(Uri.parse("tel:" + phone));
            startActivity(call);
        }
    }

    /**
     * When Android asks for a rationale, the request is sent only after the user taps OK on the
     * Snackbar; otherwise it goes out at once.
     */
    private void requestCallPhonePermission() {
        // Permission is not granted
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            Snackbar.
                    make(mLayout, R.string.permission_call_rationale
                        , Snackbar.LENGTH_LONG)
                    .setAction(R.string.dlg_button_ok, (view) ->
                        ActivityCompat.requestPermissions(AgentLocatorActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                REQUEST_CALL_PHONE))
                    .show();

        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PHONE);
        }
    }

    /**
     * Asks for fine and coarse location together, since getGpsLocation needs both granted; the
     * reply arrives in onRequestPermissionsResult under REQUEST_LOCATION.
     */
    private void requestLocationPermissions() {

        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.

            Snackbar.make(mLayout, R.string.permission_location_rationale,
                    Snackbar.LENGTH_LONG).setAction(R.string.dlg_button_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(AgentLocatorActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION);
                }
            }).show();

        } else {

            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    /**
     * Dispatch onRequestPermissionsResult to relevant handler
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Other request codes are ignored.
        switch (requestCode) {
            case REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted;
                    // user will have to redial the call for this to happen.
                    Snackbar.make(mLayout, R.string.al_call_permission_granted, Snackbar.LENGTH_SHORT).show();
                }
                break;
            }

            case REQUEST_LOCATION: {
                // verifyPermissions from BaseActivity checks the grant results for the fine and
                // coarse location request.
                if (verifyPermissions(grantResults)) {
                    // permission granted, locate the device and search again.
                    Snackbar.make(mLayout, R.string.permision_available_location, Snackbar.LENGTH_SHORT).show();
                    // Retries the location lookup and search that getGpsLocation left off when it
                    // had to ask for permission.
                    locateByGPS();
                }
                break;
            }
        }
    }

    @Override
    protected int getActivityLayoutResource() {
        // Layout resource supplied to BaseActivity, holding the views that onCreate looks up by
        // id.
        return R.layout.activity_locator;
    }

    @Override
    protected int getNavDrawerItemId() {
        return NAVDRAWER_ITEM_LOCATOR;
    }
}
