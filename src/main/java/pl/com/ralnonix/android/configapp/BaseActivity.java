/*
 * Provides the shared base for the app's screens. onCreate sets the subclass layout, wires the
 * toolbar, registers this activity as a user-event listener with the application and builds the
 * navigation drawer from the static NAVDRAWER_ITEMS list. A drawer tap maps the row's list
 * position back to an item type and hands it to handleNavigationAction. That method starts the
 * target activity after closing the drawer, opens an external URL, or first fetches a disposable
 * token through goToWebAccount. The Smart row's visibility follows the authorized user and is
 * refreshed in setupNavDrawer, onResume and the listener callbacks, beside shared toast, progress
 * and error dialogs and runtime permission helpers that store refusals in the app preferences.
 */
package pl.com.ralnonix.android.configapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.account.AccountActivity;
import pl.com.ralnonix.android.configapp.agentlocator.AgentLocatorActivity;
import pl.com.ralnonix.android.configapp.catalog.CatalogActivity;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.BarcodeScannerActivity;
import pl.com.ralnonix.android.configapp.home.MainActivity;
import pl.com.ralnonix.android.configapp.productconfig.activity.ProductConfigActivity;
import pl.com.ralnonix.android.configapp.webview.HelpWebViewActivity;
import pl.com.ralnonix.android.configapp.webview.SmartWebViewActivity;
import pl.com.ralnonix.android.configapp.webview.ZieloneWebViewActivity;
import pl.com.ralnonix.android.useraccount.User;
import pl.com.ralnonix.android.useraccount.retrofitapicient.AuthResponse;
import pl.com.ralnonix.android.useraccount.retrofitapicient.DisposableTokenRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses supply the layout and may override getNavDrawerItemId to mark which drawer entry is
 * the current screen; the listener interface lets the application push user load and clear events
 * so the drawer updates without waiting for a resume.
 */
public abstract class BaseActivity extends AppCompatActivity implements RalnoNixApp.AuthorizedUserEventListener {

    protected static final String TAG="bhouse";
    /**
     * Milliseconds between closing the drawer and launching the target in startNavigationActivity,
     * so the close animation can play before the screen changes.
     */
    private static final int NAVDRAWER_LAUNCH_DELAY = 200;

    /**
     * Item types are only compared for equality, so their numbers need not follow drawer order
     * (CONFIGURATOR is 4 but is listed before LOCATOR at 3). NONE is the default from
     * getNavDrawerItemId and matches no item, so no row is highlighted.
     */
    protected static final int NAVDRAWER_ITEM_NONE = 0;
    protected static final int NAVDRAWER_ITEM_HOME = 1;
    protected static final int NAVDRAWER_ITEM_CATALOG = 2;
    protected static final int NAVDRAWER_ITEM_CONFIGURATOR = 4;
    protected static final int NAVDRAWER_ITEM_LOCATOR = 3;
    protected static final int NAVDRAWER_ITEM_PLAYGREEN = 5;
    protected static final int NAVDRAWER_ITEM_SMART = 6;
    protected static final int NAVDRAWER_ITEM_HELP = 7;
    protected static final int NAVDRAWER_ITEM_YOUTUBE = 8;
    protected static final int NAVDRAWER_ITEM_ACCOUNT = 9;
    protected static final int NAVDRAWER_ITEM_BARCODESCANNER = 10;
    protected static final int NAVDRAWER_ITEM_PRIVACYPOLICY = 11;

    /**
     * Negative types mark rows that do not navigate; NavDrawerItem makes them non-clickable and
     * populateNavDrawerItems inflates a divider or a label for them.
     */
    protected static final int NAVDRAWER_ITEM_SEPARATOR = -1;
    protected static final int NAVDRAWER_ITEM_LABEL = -2;

    /**
     * Request codes passed to ActivityCompat.requestPermissions by the two request methods below,
     * so a permission result can be matched to the camera or the file request.
     */
    protected static final int REQUEST_FILE_PERMISSIONS_RESULTCODE=109;
    protected static final int REQUEST_CAMERA_PERMISSIONS_RESULTCODE=110;


    /**
     * Shared by all activities and filled once by the static initializer; an item's position here
     * is the index handed to handleNavDrawerItemClick, so separators and labels count toward it.
     */
    protected final static ArrayList<NavDrawerItem> NAVDRAWER_ITEMS = new ArrayList<NavDrawerItem>();

    /**
     * Keys under which the result handlers record that the user refused a permission with no
     * rationale left to show; read back by cameraAccessPermissionsRejected and
     * fileAccessPermissionsRejected.
     */
    protected static final String CAMERA_PERMISSIONS_REJECTED_PREF_KEY = "CAMERA_PERMISSIONS_REJECTED";
    protected static final String FILEACCESS_PERMISSIONS_REJECTED_PREF_KEY = "FILEACCESS_PERMISSIONS_REJECTED";


    /**
     * Kept so onStop can dismiss the dialog if it is still showing.
     */
    protected AlertDialog mErrorDialog = null;
    /**
     * Reused across displayProgressDialog calls until hideProgressDialog dismisses and clears it.
     */
    protected ProgressDialog mProgressDialog = null;
    protected RalnoNixApp mApp;
    private DrawerLayout mNavDrawer = null;
    private LayoutInflater mInflater;
    protected Toolbar mToolbar;
    /**
     * The Smart row's view, captured while the drawer is populated; it stays null on screens
     * without a drawer, and then toggleSmartActionNavItem does nothing.
     */
    protected View mSmartActionNavItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout must be set before the findViewById calls below; if it lacks app_toolbar or
      // drawer_layout, the toolbar or drawer setup is skipped.
      setContentView(getActivityLayoutResource());

      // Cached for listener registration and navigation; getAppHandle re-fetches it if it is still
      // null.
      mApp=(RalnoNixApp) getApplication();
      mInflater = getLayoutInflater();

      mToolbar = findViewById(R.id.app_toolbar);
      if (mToolbar!=null) {
            setSupportActionBar(mToolbar);

            ActionBar bar = getSupportActionBar();
            if (bar!=null) {
                // Only screens implementing the SubActivity marker get the up arrow;
                // setupNavDrawer later replaces the navigation icon with the drawer icon when a
                // drawer exists.
                bar.setDisplayHomeAsUpEnabled((this instanceof SubActivity));
                bar.setDisplayShowHomeEnabled(true);
            }
      }

      // Paired with the unregister call in onDestroy, so user events stop reaching this activity
      // once it is destroyed.
      mApp.registerUserEventListener(this);
      // Runs after the toolbar is set, so the drawer icon and its click listener can be attached
      // to it.
      setupNavDrawer();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mApp.unregisterUserEventListener(this);
    }

    /**
     * The Integer overload resolves a string resource and delegates here.
     */
    public void displayNotification(String message){
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void displayNotification(Integer resId){
        displayNotification(getString(resId));
    }

    /**
     * The dialog is created lazily and reused, so a second call only replaces the message of the
     * dialog already shown. It is cancelable, so the user can dismiss it while a request is still
     * running.
     */
    protected void displayProgressDialog(String message){
        if (mProgressDialog==null) {
            mProgressDialog = new ProgressDialog(this, R.style.custom_dialog);
            mProgressDialog.setCancelable(true);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }
    protected void displayProgressDialog(int mesResId){ displayProgressDialog(getString(mesResId)); }

    protected void hideProgressDialog(){
        if (mProgressDialog!=null) {
            // Clearing the field makes the next displayProgressDialog build a fresh dialog.
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
    }

    /**
     * A modal error that cannot be cancelled: OK starts MainActivity and finishes this screen, so
     * it suits errors the current screen cannot recover from.
     */
    protected void displayExitErrorDialog(String message){
        mErrorDialog= new AlertDialog.Builder(this, R.style.custom_dialog)
              .setTitle(R.string.dlg_title_error)
              .setMessage(message)
              .setPositiveButton(R.string.dlg_button_ok, (dialog, which) -> {
                    dialog.dismiss();
                    Intent it = new Intent(BaseActivity.this, MainActivity.class);
                    startActivity(it);
                    finish();
              })
              .setCancelable(false)
              .show();
    }

    protected void displayExitErrorDialog(int mesResId){ displayExitErrorDialog(getString(mesResId)); }

    /**
     * Falls back to getApplication when called before onCreate has assigned mApp.
     */
    public RalnoNixApp getAppHandle() {
        if (mApp==null)
            mApp=(RalnoNixApp) getApplication();
        return mApp;
    }


    @Override
    protected void onResume(){
        super.onResume();

        // Re-reads the user on each resume because Smart registration may have changed while
        // another screen was in front.
        User u = getAppHandle().getAuthorizedUser();
        toggleSmartActionNavItem( ( u != null && u.isRegisteredToSmartAction() ) );

    }

    @Override
    protected void onStop(){
        // Dismisses any dialog still shown when the activity stops; mProgressDialog stays
        // referenced, so a later hideProgressDialog still clears it.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        if (mProgressDialog !=null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Sets up the navigation drawer as appropriate.
     */
    protected void setupNavDrawer(){
        // A layout without drawer_layout gets no drawer: mNavDrawer stays null and no rows are
        // built.
        mNavDrawer = findViewById(R.id.drawer_layout);
        if (mNavDrawer == null) {
            return;
        }
        // Can navigate?
        if (mToolbar!=null) {
            mToolbar.setNavigationIcon(R.drawable.ic_navigation_drawer);
            // The lambda reads mNavDrawer, which cannot be null here because of the early return
            // above.
            mToolbar.setNavigationOnClickListener(view -> mNavDrawer.openDrawer(GravityCompat.START));
        }

         // set up navdrawer item shadow
        mNavDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
         // create nav drawer item views (or populate existing ones)
        populateNavDrawerItems();
        // Sets the initial Smart visibility on the row populateNavDrawerItems has just captured.
        User u = getAppHandle().getAuthorizedUser();
        toggleSmartActionNavItem( ( u != null && u.isRegisteredToSmartAction() ) );
    }

    /**
     * NavDrawerItem objects describe the items in our navigation drawer. Each item knows its
     * type (navigation target, separator or label), its title and icon, and whether it is clickable.
     */
    protected static class NavDrawerItem {
        /**
         * type holds one of the NAVDRAWER_ITEM_* constants and decides which row layout is
         * inflated and what a click does.
         */
        public int type;
        public int titleResId;
        public int iconResId;
        public boolean clickable;

        /**
         * Used for navigating items that carry an icon.
         */
        public NavDrawerItem(int type, int titleResId, int iconResId) {
            this(type, titleResId);
            this.iconResId = iconResId;
        }

        public NavDrawerItem(int type, int titleResId) {
            // -1 marks no icon; createNawDrawerClickableItem hides the icon view for any value not
            // above 0.
            this.iconResId = -1;
            this.clickable = true;
            this.type = type;
            this.titleResId = titleResId;
            // Overrides the default of true set above, so separators and labels are not clickable.
            this.clickable = (type != NAVDRAWER_ITEM_SEPARATOR && type != NAVDRAWER_ITEM_LABEL);
        }
    }

    /** initialize all nav drawer buttons **/
    static {
            // The order here is the drawer's top-to-bottom order and fixes the click positions:
            // Home 0, Catalog 1, Configurator 2, barcode scanner 3, Locator 4, separator 5,
            // Account 6, separator 7, label 8, Play green 9, Smart 10, separator 11, Help 12,
            // YouTube 13, privacy policy 14.
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_HOME, R.string.nav_item_home, R.drawable.ic_home_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_CATALOG, R.string.nav_item_catalog, R.drawable.ic_local_library_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_CONFIGURATOR, R.string.nav_item_configurator, R.drawable.ic_assignment_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_BARCODESCANNER, R.string.nav_item_barcodescanner, R.drawable.ic_camera_alt_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_LOCATOR, R.string.nav_item_locator, R.drawable.ic_place_grey600_24dp));
            // Separators pass 0 as the title because the divider layout shows no text.
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_SEPARATOR,0));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_ACCOUNT, R.string.nav_item_account, R.drawable.ic_account_circle_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_SEPARATOR,0));
            NAVDRAWER_ITEMS.add(new NavDrawerItem( NAVDRAWER_ITEM_LABEL, R.string.nav_item_label_actions ));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_PLAYGREEN, R.string.nav_item_playgreen, R.drawable.ic_zielone_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_SMART, R.string.nav_item_smart, R.drawable.ic_phone_android_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_SEPARATOR,0));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_HELP, R.string.nav_item_help, R.drawable.ic_help_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_YOUTUBE, R.string.nav_item_youtube, R.drawable.ic_youtube_grey600_24dp));
            NAVDRAWER_ITEMS.add(new NavDrawerItem(NAVDRAWER_ITEM_PRIVACYPOLICY, R.string.nav_item_privacypolicy, R.drawable.ic_help_grey600_24dp));
        }


    /**
     * Layout resource id that onCreate passes to setContentView.
     */
    protected abstract int getActivityLayoutResource();

    /**
     * Creates a view for each nav drawer item and adds it to the items container.
     * Subclasses may override this method to provide a custom layout for their nav drawer items.
     */
    protected void populateNavDrawerItems() {
        // The container may be missing even when a drawer exists; then no rows are built and
        // mSmartActionNavItem stays null.
        ViewGroup navDrawerItemsListContainer = findViewById(R.id.navdrawer_items_container);
        if (navDrawerItemsListContainer == null) {
            return;
        }
        // index counts every item, not just clickable ones, so it equals the item's position in
        // NAVDRAWER_ITEMS, the value handleNavDrawerItemClick uses to look the item up again.
        int index = 0;
        View newView;
        for (NavDrawerItem item : NAVDRAWER_ITEMS) {
            if (item.type==NAVDRAWER_ITEM_SEPARATOR) newView=createNawDrawerDivider(navDrawerItemsListContainer);
            else if (item.type==NAVDRAWER_ITEM_LABEL) newView = createNawDrawerLabel(item,navDrawerItemsListContainer);
            else newView=createNawDrawerClickableItem(index,item,navDrawerItemsListContainer);
            // Only the Smart row's view is kept, so that its visibility can be switched later.
            if (item.type==NAVDRAWER_ITEM_SMART)
                mSmartActionNavItem = newView;
            index++;
            navDrawerItemsListContainer.addView(newView);
        }
    }

    protected View createNawDrawerDivider(ViewGroup container) {
        // attachToRoot is false because the view is only sized against the container here;
        // populateNavDrawerItems adds it itself.
        return mInflater.inflate(R.layout.navdrawer_item_divider,container,false);
    }

    protected View createNawDrawerClickableItem(final int index, NavDrawerItem item, ViewGroup container){
        // The row for the current screen, as reported by getNavDrawerItemId, gets the selected
        // layout and an accent-tinted icon; with the default NAVDRAWER_ITEM_NONE no row is
        // selected.
        boolean selected = (item.type == getNavDrawerItemId());
        int layout_id = selected ? R.layout.navdrawer_item_selected : R.layout.navdrawer_item;
        View itemView = mInflater.inflate(layout_id, container, false);
        ((TextView) itemView.findViewById(R.id.navdrawer_item_text)).setText(getString(item.titleResId));
        // configure its icon
        ImageView iconView = itemView.findViewById(R.id.navdrawer_item_icon);
        // Icons are decoded into bitmaps from the resource; an item with iconResId -1 has its icon
        // view removed from the layout.
        if (item.iconResId > 0) {
            Resources res=getResources();
            iconView.setImageBitmap(BitmapFactory.decodeResource(res, item.iconResId));
            if (selected)
                iconView.setColorFilter(getResources().getColor(R.color.accent),PorterDuff.Mode.SRC_IN);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // launch target Activity after a short delay, to allow the close animation to play
        if (item.clickable)
            itemView.setOnClickListener((view) -> handleNavDrawerItemClick(index, view));
        return itemView;
    }

    protected View createNawDrawerLabel(NavDrawerItem item, ViewGroup container){
        // Labels get text only and no click listener.
        View itemView = mInflater.inflate(R.layout.navdrawer_item_label, container, false);
        ((TextView) itemView.findViewById(R.id.navdrawer_item_text)).setText(getString(item.titleResId));
        return itemView;
    }

    protected void handleNavDrawerItemClick(final int position, View view) {
        // Guards against positions outside the static list; the position comes from the index
        // assigned in populateNavDrawerItems.
        if (position >= NAVDRAWER_ITEMS.size()) {
            return;
        }
        NavDrawerItem item = NAVDRAWER_ITEMS.get(position);
        if (item == null) {
            return;
        }
        // delay is true because clicks come from an open drawer, so the target starts only after
        // the drawer has closed.
        handleNavigationAction(item.type,true);
    }


    /**  Handles actions coming from a navigation drawer item **/
    protected void handleNavigationAction(int type, boolean delay) {
        // Overload for callers with no extras to pass.
        handleNavigationAction(type, delay, null);
    }

    protected void handleNavigationAction(int type, boolean delay, Bundle args){
        // Message for the network-dependent items (Help, Smart, Play green); they show it and
        // return without navigating when the app reports no connection.
        Integer errorMsg=R.string.error_no_network;

        switch (type) {
            case NAVDRAWER_ITEM_ACCOUNT:
                // Each case skips navigation when the current screen is already that item; Account
                // is also blocked while the app is still loading user data.
                if ( getNavDrawerItemId() != NAVDRAWER_ITEM_ACCOUNT && ! getAppHandle().isUserDataLoading())
                    startNavigationActivity(AccountActivity.class, delay, args);
                break;
            case NAVDRAWER_ITEM_CATALOG:
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_CATALOG)
                    startNavigationActivity(CatalogActivity.class, delay, args);
                break;
            case NAVDRAWER_ITEM_CONFIGURATOR:
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_CONFIGURATOR)
                    startNavigationActivity(ProductConfigActivity.class, delay, args);
                break;
            case NAVDRAWER_ITEM_BARCODESCANNER:
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_BARCODESCANNER)
                    startNavigationActivity(BarcodeScannerActivity.class, delay, args);
                break;
            case NAVDRAWER_ITEM_LOCATOR:
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_LOCATOR)
                    startNavigationActivity(AgentLocatorActivity.class, delay, args);
                break;
            case NAVDRAWER_ITEM_YOUTUBE:
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_YOUTUBE) {
                    // Opens the configured channel URL with ACTION_VIEW, letting the system pick
                    // the handler; this screen is not finished and the drawer is not closed.
                    Intent launchNewIntent = new Intent(Intent.ACTION_VIEW);
                    launchNewIntent.setData(Uri.parse(mApp.getConfig().getYouTubeChannelUrl()));
                    startActivity(launchNewIntent);
                }
                break;
            case NAVDRAWER_ITEM_HOME:
                // Home works by finishing this screen: launchActivity does not finish
                // MainActivity, so it stays underneath the drawer destinations. The delay flag is
                // ignored here.
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_HOME)
                    finish();
                break;

            case NAVDRAWER_ITEM_HELP:
                if (!mApp.connectionPresent()) {
                    displayNotification(errorMsg);
                    return;
                }
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_HELP)
                    startNavigationActivity(HelpWebViewActivity.class, delay, args);
                break;

            case NAVDRAWER_ITEM_SMART:
                if (!mApp.connectionPresent()) {
                    displayNotification(errorMsg);
                    return;
                }
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_SMART) {
                    // A logged-in user, meaning a non-empty auth token, first gets a disposable
                    // token for the web app through goToWebAccount, which then starts the activity
                    // itself; otherwise the web view opens without one.
                    if (!TextUtils.isEmpty(mApp.getAuthToken())) {
                        goToWebAccount("1q7QbJ5xCtY1FX9O7rvj97VS6JDDVg77", SmartWebViewActivity.class, true);
                    } else
                        startNavigationActivity(SmartWebViewActivity.class, delay, args);
                }
            break;
            case NAVDRAWER_ITEM_PLAYGREEN:
                if (!mApp.connectionPresent()) {
                    displayNotification(errorMsg);
                    return;
                }
                if (getNavDrawerItemId() != NAVDRAWER_ITEM_PLAYGREEN) {
                    if (!TextUtils.isEmpty(mApp.getAuthToken())) {
                        // Same flow as Smart, with a different service identifier and target
                        // activity.
                        goToWebAccount("Q5ybg58zOi5sJ77daL7Z5Xq8xeI0QIqQ", ZieloneWebViewActivity.class, true);
                    } else
                        startNavigationActivity(ZieloneWebViewActivity.class, delay, args);
                }
                break;
            case NAVDRAWER_ITEM_PRIVACYPOLICY:
                // Privacy policy is the only case without a current-screen check; it opens the
                // configured URL externally each time.
                Intent launchNewIntent = new Intent(Intent.ACTION_VIEW);
                launchNewIntent.setData(Uri.parse(getAppHandle().getConfig().getPrivacyPolicyUrl()));
                startActivity(launchNewIntent);
                break;
        }
    }

    /**
     * Default for screens that are not drawer destinations; a subclass returns its own item type
     * to highlight its row and to stop re-launching the same screen.
     */
    protected int getNavDrawerItemId(){ return NAVDRAWER_ITEM_NONE; }

    protected void startNavigationActivity(Class<?> cls, boolean delay){ startNavigationActivity( cls, delay, null ); }

    protected void startNavigationActivity(final Class<?> cls, boolean delay, final Bundle args) {
        // Only the delayed path closes the drawer; callers passing delay true need a screen with a
        // drawer, since mNavDrawer is used directly.
        if (delay) {
            mNavDrawer.closeDrawer(GravityCompat.START);
            // The Handler is bound to the calling thread's looper, so launchActivity runs on that
            // same thread NAVDRAWER_LAUNCH_DELAY ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchActivity(cls, args);
                }
            }, NAVDRAWER_LAUNCH_DELAY);
        } else
            launchActivity(cls, args);
    }

    protected void launchActivity(Class<?> cls, Bundle args) {
        // Extras are copied into the intent only when args is non-null.
        Intent launchNewIntent = new Intent(this, cls);
        if (args!=null)
            launchNewIntent.putExtras(args);
        startActivity(launchNewIntent);
        // Drawer navigation replaces the current screen instead of stacking it, while MainActivity
        // is kept so it stays underneath.
        if (this.getClass()!=MainActivity.class)
            finish();
    }

    protected void hideKeyboard(View view) {
        // The view only supplies the window token; any view attached to this window works.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Navigate to the external web app for using one of the linked service accounts.
     *
     * @param appUuid
     *            Service identifier sent with the disposable token request.
     * @param activityToStart
     *            SmartWebViewActivity or ZieloneWebViewActivity.
     * @param goToIndexPageBoolean
     *            Whether the started activity should open its index page.
     */
    protected void goToWebAccount(String appUuid, final Class<?> activityToStart, final Boolean goToIndexPageBoolean) {

        // appUuid goes to the API both as its own argument and inside the request object; the
        // stored auth token is sent as the header value.
        DisposableTokenRequest disposableTokenRequest = new DisposableTokenRequest(appUuid);
        String headerAuthToken = mApp.getAuthToken();
        // Display appropriate message before calling the dedicated API method to create the disposable token
        displayProgressDialog(getString(R.string.acc_logging_in));
        // enqueue runs the call asynchronously; both callbacks hide the progress dialog before
        // navigating or showing a message.
        mApp.getUserRepositoryApiClient().createDisposableToken(appUuid, disposableTokenRequest, headerAuthToken).
                enqueue(new Callback<AuthResponse>() {
                    @Override
                    public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                        hideProgressDialog();
                        if (response.isSuccessful()) {
                            // the response body holds the disposable token
                            String disposableToken = response.body().toString();
                            // Call the appropriate activity by providing a disposable token in the Intent extra
                            Bundle params = new Bundle();
                            // The token reaches the target as the disposableToken extra through
                            // startNavigationActivity's args; goToIndex is added only when
                            // requested, so a false flag leaves the extra absent rather than set
                            // to false.
                            params.putString("disposableToken", disposableToken);
                            if (goToIndexPageBoolean) {
                                params.putBoolean("goToIndex", true);
                            }
                            // The delayed launch closes the drawer first, so this path needs a
                            // drawer on the current screen.
                            startNavigationActivity(activityToStart, true, params);
                        } else {
                            // Server rejected the request
                            displayNotification(R.string.acc_login_error_app_message);
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthResponse> call, Throwable t) {
                        // String.valueOf turns a null message into the text "null" before logging.
                        Log.d(TAG, String.valueOf(t.getMessage()));
                        hideProgressDialog();
                        // Connectivity error
                        displayNotification(R.string.acc_login_error_network_message);
                    }
                });
    }


    // custom permissions related methods

    protected boolean checkFileAccessPermissionsGranted() { // Checks external storage read and write permissions
        // Returns true only when both read and write access are granted.
        int permissionRead = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionRead== PackageManager.PERMISSION_GRANTED &&  permissionWrite == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean checkCameraAccessPermissionsGranted() { // Checks camera permission
        int permissionCamera = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        return permissionCamera== PackageManager.PERMISSION_GRANTED;
    }

    protected void requestFileAccessPermission(@NonNull View layout, String rationale) {
        // When no rationale is due for either permission (the first request, or after the user
        // chose not to be asked again), the system dialog is requested at once. Otherwise an
        // indefinite snackbar shows the rationale and requests again only when the user taps OK.
        if (!ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.READ_EXTERNAL_STORAGE ) &&
             !ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
               ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_FILE_PERMISSIONS_RESULTCODE );
            } else {
                Snackbar.make(layout,rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.dlg_button_ok, view ->
                                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_FILE_PERMISSIONS_RESULTCODE )
                        ).show();
           }
   }

    protected void requestCameraPermission(@NonNull View layout, String rationale) {
        // Same pattern as the file request for the single camera permission, with the branches in
        // the other order.
        if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CAMERA )) {
            Snackbar.make(layout,rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.dlg_button_ok, view ->
                            ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSIONS_RESULTCODE )
                    ).show();
        } else {
            // Camera permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSIONS_RESULTCODE );
         }
    }

    /**
     * Takes the grant results of a camera request and returns whether all of them were granted. A
     * grant clears the refusal flag; a denial with no rationale left to show sets it, so later
     * code can check cameraAccessPermissionsRejected before asking again.
     */
    protected boolean onRequestCameraPermissionsResult( View v, int[] result ) {
        if ( verifyPermissions( result )  ) {
             // commit writes synchronously, so the flag is stored before the snackbar appears.
             getAppHandle().getAppPreferences().edit().putBoolean(CAMERA_PERMISSIONS_REJECTED_PREF_KEY, false).commit();
            // camera permission has been granted
            Snackbar.make(v, R.string.permision_available_camera, Snackbar.LENGTH_SHORT)
                    .show();
            return true;
        } else {
            // Permission request was denied.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                getAppHandle().getAppPreferences().edit().putBoolean(CAMERA_PERMISSIONS_REJECTED_PREF_KEY, true ).commit();
            }
            return false;
        }
   }

    protected boolean onRequestFileAccessPermissionsResult( View v, int[] result ) {
        // Check if the required permissions have been granted

        if ( verifyPermissions( result )  ) {
            // Granting clears a refusal recorded by an earlier denial.
            getAppHandle().getAppPreferences().edit().putBoolean(FILEACCESS_PERMISSIONS_REJECTED_PREF_KEY, false).commit();
            Snackbar.make(v, R.string.permision_available_files, Snackbar.LENGTH_SHORT)
                    .show();
            return true;
        } else {
           // Permission request was denied.
           if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    || !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The flag is set when either permission has no rationale left to show, not
                    // only when both do.
                    getAppHandle().getAppPreferences().edit().putBoolean(FILEACCESS_PERMISSIONS_REJECTED_PREF_KEY, true).commit();
           }
           return false;
        }
    }

    /**
     * An empty array, which Android delivers when a request is interrupted, counts as denied;
     * otherwise every entry must be PERMISSION_GRANTED. Example: {GRANTED, DENIED} fails at the
     * second entry and gives false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    protected boolean cameraAccessPermissionsRejected() {
        // The default of false means a preference that was never written counts as not refused.
        return getAppHandle().getAppPreferences().getBoolean( CAMERA_PERMISSIONS_REJECTED_PREF_KEY, false);
    }

    protected boolean fileAccessPermissionsRejected() {
        // The default of false means a preference that was never written counts as not refused.
        return getAppHandle().getAppPreferences().getBoolean( FILEACCESS_PERMISSIONS_REJECTED_PREF_KEY, false);
    }


    /**
     * GONE keeps the hidden row from taking space; the call does nothing before the drawer is
     * populated or on screens without a drawer.
     */
    public void toggleSmartActionNavItem(boolean visible) {
        if (mSmartActionNavItem!=null)
            mSmartActionNavItem.setVisibility(visible ? View.VISIBLE :  View.GONE);
    }

    /**
     * The callbacks change a view and the calling thread is not fixed, so the change is posted
     * with runOnUiThread; a cleared user hides the Smart row.
     */
    @Override
    public void onUserDataCleared(){ runOnUiThread( () -> toggleSmartActionNavItem(false) ); }
    @Override
    public void onUserDataLoaded(User u){ runOnUiThread( () -> toggleSmartActionNavItem((u != null && u.isRegisteredToSmartAction())) ); }

    /**
     * Empty marker: an activity implementing it gets the toolbar's up arrow in onCreate.
     */
    public interface SubActivity { } // marking subactivity interface

}
