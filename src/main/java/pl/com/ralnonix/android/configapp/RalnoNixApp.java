/*
 * Holds process-wide state for the app: configuration, lazily built DAOs and preference stores,
 * the API client, cached search data and the signed-in user session. The framework constructs it
 * first, which publishes the static instance; onCreate then reads the debuggable flag into AppConf
 * and the Retrofit generator, starts a background load of the saved token and user JSON, and
 * records whether the stored version code changed. Login goes through storeAuthUserData, which
 * writes secure prefs, a JSON file and plain prefs before updating memory. Every change of user is
 * pushed to registered listeners, and clearAuthData reverses the whole login.
 */
package pl.com.ralnonix.android.configapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewConfiguration;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.securepreferences.SecurePreferences;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.ralnonix.android.configapp.agentlocator.model.Agent;
import pl.com.ralnonix.android.configapp.productconfig.dao.FavouriteProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProductCategoryDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProjectDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.RoomDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.SelectedProductDAO;
import pl.com.ralnonix.android.useraccount.User;
import pl.com.ralnonix.android.useraccount.retrofitapicient.UserRepositoryApiClient;
import pl.norderix.android.retrofit.RetrofitServiceGenerator;

/**
 * Custom Application context class
 */
public class RalnoNixApp extends Application {

    /**
     * Shared Preference key: latest saved application version
     */
    static final String PREFS_KEY_APP_VERSION = "app_version";

    /**
     * Application context singleton
     */
    protected static RalnoNixApp instance = null;
    // Config parameters
    private AppConf mAppConf = AppConf.getInstance();
    /**
     * Fetched on the first connectionPresent call and reused after that.
     */
    private ConnectivityManager mConnManager;
    // Is debug mode switch
    private Boolean mDebugMode;
    // Cached location for agent search
    private LatLng mCurrentLocation;
    // Agents list
    protected ArrayList<Agent> mAgentList = new ArrayList<>();
    // UUID
    protected String mAppUUID;
    // DAO's
    protected ProjectDAO mProjectDAO;
    protected ProductDAO mProductDAO;
    protected ProductCategoryDAO mProductCategoryDAO;
    protected RoomDAO mRoomDAO;
    protected FavouriteProductDAO mFavProductDAO;
    protected SelectedProductDAO mSelectedProductDAO;
    // Auth User Data
    protected User mAuthUser;
    protected String mAuthToken;
    // Null - not upgraded, 0 new fresh install, any value from shared app preferences - upgrade
    private Integer mIsUpgradedFrom = null;
    /**
     * Event handlers interface array for authorized user
     */
    private CopyOnWriteArrayList<AuthorizedUserEventListener> mUserEventListeners;
    /**
     * Indicates if user data loading is still in progress
     */
    private Boolean mUserDataLoading;
    // Shared Preferences
    private SharedPreferences mAuthorizedUserSecureData;
    private SharedPreferences mAuthorizedUserData;
    private SharedPreferences mAppPrefs;
    // Retrofit API clients
    UserRepositoryApiClient mApiClient;
    /**
     * Default product colors for room set - selected products
     */
    private SparseArray<Integer> mDefaultProductColorForRoom;

    /**
     * The framework runs this before onCreate, so getInstance, listener registration and room
     * colours already work at that point.
     */
    public RalnoNixApp() {
        instance = this;
        mUserEventListeners = new CopyOnWriteArrayList<>();
        mDefaultProductColorForRoom = new SparseArray<Integer>();
    }

    /**
     * Returns null until the framework has constructed the Application.
     */
    public static RalnoNixApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Check debug flag
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                // Only the debuggable bit of the flags is tested, and any other flags do not
                // matter.
                mDebugMode = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } else {
                mDebugMode = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            mDebugMode = false;
        }
        // The debug flag goes into AppConf and the Retrofit generator's static fields before any
        // API client exists. getUserRepositoryApiClient builds its client later, so it sees these
        // values.
        mAppConf.setDebugMode(mDebugMode);
        RetrofitServiceGenerator.DEBUG_MODE = mDebugMode;
        if (mDebugMode) {
            RetrofitServiceGenerator.DEBUG_SERVER_BASE_DOMAIN = ".bh";
        }

        // Load user data
        loadUserDataInBackground();

        // Handle hardware menu button
        try {
            // Reflection forces the private sHasPermanentMenuKey field to false on the shared
            // ViewConfiguration. Any failure, such as the field being absent or access denied, is
            // swallowed and leaves the default behaviour.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // Update checker
        int versionRetained = getAppPreferences().getInt(PREFS_KEY_APP_VERSION, 0);
        // A retained value of 0 means no version was stored yet. For example, retained 0 and
        // current 12 sets mIsUpgradedFrom to 0 (fresh install); retained 10 and current 12 gives
        // 10; equal values leave it null. A lower current version also counts, since only
        // inequality is tested.
        int versionCurrent = getVersion();
        if (versionRetained != versionCurrent) {
            // The new version is stored at once, so only the first launch after a change reports
            // it.
            getAppPreferences().edit().putInt(PREFS_KEY_APP_VERSION, versionCurrent).apply();
            mIsUpgradedFrom = versionRetained;
        }

        // Setup analytics reporting
        configureFirebaseReporting();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns true only when an active network exists and its state is CONNECTED. No active
     * network, or a null state, gives false.
     */
    public boolean connectionPresent() {
        if (mConnManager == null) {
            mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo activeNetwork = mConnManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getState() != null) {
            return activeNetwork.getState().equals(NetworkInfo.State.CONNECTED);
        } else {
            return false;
        }
    }

    /**
     * Valid only after onCreate has set mDebugMode; before that, unboxing the null field throws.
     */
    public boolean getDebugMode() {
        return mDebugMode;
    }

    public AppConf getConfig() {
        return mAppConf;
    }

    public LatLng getCurrentSearchLocation() {
        return mCurrentLocation;
    }

    public void setCurrentSearchLocation(LatLng latLng) {
        mCurrentLocation = latLng;
    }

    /**
     * Returns 0 for a room id with no stored colour.
     */
    public Integer getDefaultColorForRoom(int _id) {
        return mDefaultProductColorForRoom.get(_id, 0);
    }

    public void setDefaultColorForRoom(int _id, Integer color) {
        // For a key already present, SparseArray.append falls back to put and replaces the old
        // colour.
        mDefaultProductColorForRoom.append(_id, color);
    }

    /**
     * Returns the shared live list, so callers' changes are seen by everyone.
     */
    public ArrayList<Agent> getAgentList() {
        return mAgentList;
    }

    /**
     * Each DAO is created on first request with this Application as context and reused for the
     * rest of the process.
     */
    public ProjectDAO getProjectDAO() {
        if (mProjectDAO == null) {
            mProjectDAO = new ProjectDAO(this);
        }
        return mProjectDAO;
    }

    public RoomDAO getRoomDAO() {
        if (mRoomDAO == null) {
            mRoomDAO = new RoomDAO(this);
        }
        return mRoomDAO;
    }

    public SelectedProductDAO getSelectedProductDAO() {
        if (mSelectedProductDAO == null) {
            mSelectedProductDAO = new SelectedProductDAO(this);
        }
        return mSelectedProductDAO;
    }

    public FavouriteProductDAO getFavouriteProductDAO() {
        if (mFavProductDAO == null) {
            mFavProductDAO = new FavouriteProductDAO(this);
        }
        return mFavProductDAO;
    }

    public ProductDAO getProductDAO() {
        if (mProductDAO == null) {
            mProductDAO = new ProductDAO(this);
        }
        return mProductDAO;
    }

    public ProductCategoryDAO getProductCategoryDAO() {
        if (mProductCategoryDAO == null) {
            mProductCategoryDAO = new ProductCategoryDAO(this);
        }
        return mProductCategoryDAO;
    }

    /**
     * Synchronized so concurrent first calls cannot make two different ids. The id is generated
     * once and committed synchronously, so it is stored before being returned and stays the same
     * across launches until app data is cleared.
     */
    public synchronized String getAppUUID() {
        if (mAppUUID == null) {
            SharedPreferences sharedPrefs = getSharedPreferences("PREF_UUID", Context.MODE_PRIVATE);
            mAppUUID = sharedPrefs.getString("PREF_UUID", null);
            if (mAppUUID == null) {
                mAppUUID = UUID.randomUUID().toString();
                sharedPrefs.edit().putString("PREF_UUID", mAppUUID).commit();
            }
        }
        return mAppUUID;
    }

    /**
     * Returns 0 if the package lookup fails, the same value onCreate uses for "nothing stored".
     */
    public int getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public User getAuthorizedUser() {
        return mAuthUser;
    }

    /**
     * The parameter shadows the field. Listeners run synchronously on the calling thread, which is
     * the background thread when called from loadUserData.
     */
    public void setAuthorizedUser(User mAuthUser) {
        this.mAuthUser = mAuthUser;
        for(AuthorizedUserEventListener one : mUserEventListeners) {
            // The same listener list handles login (non-null) and logout (null). The list is
            // copied on write, so listeners added or removed meanwhile, from any thread, do not
            // break the iteration.
            if (mAuthUser == null) {
                one.onUserDataCleared();
            } else {
                one.onUserDataLoaded(mAuthUser);
            }
        }
    }

    /**
     * Duplicates are allowed, so a listener registered twice is notified twice, and unregister
     * removes only one copy.
     */
    public void registerUserEventListener(AuthorizedUserEventListener eventReceiver) {
        mUserEventListeners.add(eventReceiver);
    }

    public void unregisterUserEventListener(AuthorizedUserEventListener eventReceiver) {
        mUserEventListeners.remove(eventReceiver);
    }

    /**
     * Listeners hear onUserDataCleared before the stores and the JSON file are wiped. Commits are
     * synchronous, so storage is empty when this returns.
     */
    public void clearAuthData() {
        setAuthorizedUser(null);
        setAuthToken(null);
        getSecureAuthUserDataStorage().edit().clear().commit();
        getUserDataStorage().edit().clear().commit();
        deleteFile("userdata.json");
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String mAuthToken) {
        this.mAuthToken = mAuthToken;
    }

    /**
     * Built once from the config URL and key. Config changes made afterwards do not reach the
     * cached client.
     */
    public UserRepositoryApiClient getUserRepositoryApiClient() {
        if (mApiClient == null) {
            mApiClient = RetrofitServiceGenerator.createService(UserRepositoryApiClient.class,
                    getConfig().getUserRepositoryApiUrl(), getConfig().getUserRepositoryApiKey(),
                    getApplicationContext());
        }
        return mApiClient;
    }

    /**
     * If SecurePreferences cannot be built, plain private prefs named "usertok" are used. The
     * choice is cached for the process, so reads and writes use the same store.
     */
    public SharedPreferences getSecureAuthUserDataStorage() {
        if (mAuthorizedUserSecureData == null) {
            try {
                mAuthorizedUserSecureData = new SecurePreferences(this, getConfig().getSalt(), "userdata.xml");
            } catch (Exception e) {
                mAuthorizedUserSecureData = getSharedPreferences("usertok", MODE_PRIVATE);
            }
        }
        return mAuthorizedUserSecureData;
    }

    public SharedPreferences getUserDataStorage() {
        if (mAuthorizedUserData == null) {
            mAuthorizedUserData = getSharedPreferences("userdata", MODE_PRIVATE);
        }
        return mAuthorizedUserData;
    }

    public SharedPreferences getAppPreferences() {
        if (mAppPrefs == null) {
            mAppPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        }
        return mAppPrefs;
    }

    /**
     * Load user data from private file and secure data storage
     * This is better to be executed in background task
     */
    public void loadUserData() {
        // Get user auth token from secure storage
        String userToken = getSecureAuthUserDataStorage().getString("token", null);
        // A missing or empty token skips loading, so the user stays null.
        if (!TextUtils.isEmpty(userToken)) {
            // Retrieved token - store value and try to load user data which
            // is optional and token can be valid but object parsing could fail
            setAuthToken(userToken);
            // try-with-resources closes the stream. A missing userdata.json throws and lands in
            // the catch below.
            try (FileInputStream fis = openFileInput("userdata.json")) {
                if (fis != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks. The JSON still parses because Gson's toJson
                    // output has no line breaks by default.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    // Listeners are notified from the background thread here.
                    setAuthorizedUser(new Gson().fromJson(builder.toString(), User.class));
                }
            } catch (Exception ignore) {
                // Any failure, including bad JSON, drops the token in memory only. The token in
                // secure storage stays, so the next launch tries again.
                setAuthToken(null);
                ignore.printStackTrace();
            }
        }
        // Reached after success and after a caught failure, so waiting callers are released either
        // way.
        mUserDataLoading = false;
    }

    /**
     * Asynchronous call of loading user data function
     */
    public void loadUserDataInBackground() {
        // Set before the thread starts, so isUserDataLoading reports true as soon as onCreate
        // returns.
        mUserDataLoading = true;
        new Thread(() -> loadUserData()).start();
    }

    /**
     * Save user and authentication token after successful API call / login
     * @param authToken authentication token
     * @param userData user data
     */
    public void storeAuthUserData(String authToken, User userData) {
        // Save to secure storage part
        getSecureAuthUserDataStorage().edit().putString("token", authToken).commit();
        // Save user data
        saveAuthUserData(userData);
        // Update references
        setAuthorizedUser(userData);
        // The user is set, and listeners notified, before the token. A listener reading
        // getAuthToken inside onUserDataLoaded therefore still sees the previous token.
        setAuthToken(authToken);
    }

    public void saveAuthUserPrefs(User userData) {
        // The time is stored in whole seconds, so 1700000000123 ms becomes 1700000000.
        getUserDataStorage().edit()
                .putString("userUuid", userData.getUuid())
                .putString("userVersion", userData.getVersion())
                .putLong("updated", System.currentTimeMillis() / 1000L)
                .commit();
    }

    /**
     * A failed file write is only printed. The plain prefs are still updated afterwards.
     */
    public void saveAuthUserData(User userData) {
        // Save to JSON file
        String rawString = new Gson().toJson(userData, User.class);
        try {
            FileOutputStream fos = openFileOutput("userdata.json", Context.MODE_PRIVATE);
            fos.write(rawString.getBytes());
            fos.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Save prefs
        saveAuthUserPrefs(userData);
    }

    /**
     * Seconds from saveAuthUserPrefs, or 0 if nothing was ever saved.
     */
    public Long getLastUserUpdateTime() {
        return getUserDataStorage().getLong("updated", 0L);
    }

    /**
     * Any result other than SUCCESS, such as missing or outdated services, gives false.
     */
    public boolean checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Null until loadUserDataInBackground first runs, which onCreate does.
     */
    public Boolean isUserDataLoading() {
        return mUserDataLoading;
    }

    /**
     * True for a fresh install (retained 0) as well as for a version change. Use
     * getUpgradedRetainedVersion to tell them apart.
     */
    public Boolean isUpgraded() {
        return mIsUpgradedFrom != null;
    }

    public Integer getUpgradedRetainedVersion() {
        return mIsUpgradedFrom;
    }

    /**
     * Clears the flag in memory only. The stored version was already updated in onCreate, so the
     * next launch will not report it again.
     */
    public void resetUpgradeFlag() {
        mIsUpgradedFrom = null;
    }

    /**
     * Configure statistic reporting module - Firebase Analytics
     */
    private void configureFirebaseReporting() {
        // Analytics collection is turned off for debuggable builds and on otherwise.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(!getDebugMode());
    }

    /**
     * Listener interface for passing further informations like user data
     */
    public interface AuthorizedUserEventListener {
        /**
         * Called by setAuthorizedUser with a non-null user, possibly off the main thread.
         */
        void onUserDataLoaded(User user);

        /**
         * Called when the user is set to null, for example from clearAuthData.
         */
        void onUserDataCleared();
    }
}
