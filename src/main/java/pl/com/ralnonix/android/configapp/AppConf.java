package pl.com.ralnonix.android.configapp;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * Application configuration: service addresses, API keys and database versions.
 * Every service address is built from the single "server" setting of appconf.properties
 * (kept beside this class); the system property "appconf.server" overrides it.
 */
public class AppConf {

    public static final int DB_PROJECTS_VERSION = 8;
    public static final int DB_PRODUCTS_VERSION = 1;
    /**
     * Seconds after which the stored user data is fetched again
     */
    public static final long USER_PREFS_USER_UPDATE_INTERVAL = 3600;

    private static AppConf sInstance;

    private final Properties mSettings = new Properties();
    private boolean mDebugMode = false;

    private AppConf() {
        try (InputStream in = AppConf.class.getResourceAsStream("appconf.properties")) {
            mSettings.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("appconf.properties not readable", e);
        }
    }

    public static synchronized AppConf getInstance() {
        if (sInstance == null) {
            sInstance = new AppConf();
        }
        return sInstance;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public boolean getDebugMode() {
        return mDebugMode;
    }

    private String server() {
        return System.getProperty("appconf.server", mSettings.getProperty("server"));
    }

    /**
     * A relative address resolved against the server; an absolute one stays as it is
     */
    public String resolveUrl(String url) { return URI.create(server()).resolve(url).toString(); }

    public String getUserRepositoryApiUrl() { return server() + "users/api/"; }

    public String getUserRepositoryApiKey() { return mSettings.getProperty("user_api_key"); }

    public String getSalt() { return mSettings.getProperty("salt"); }

    public String getPrivacyPolicyUrl() { return server() + "privacy-policy.html"; }

    public String getYouTubeChannelUrl() { return server() + "video/"; }

    public String getSliderContentBaseUrl() { return server() + "slider/"; }

    public String getUserResetPasswordUrl() { return server() + "users/reset-password"; }

    public String getUserRegisterUrl() { return server() + "users/register"; }

    public String getProductDisplayUrl() { return server() + "ecatalog/product/"; }

    public String getCatalogApiUrl() { return server() + "ecatalog/api/"; }

    public String getCatalogApiKey() { return mSettings.getProperty("catalog_api_key"); }

    public String getAgentLocatorServiceUrl() { return server() + "locator/"; }

    public String getSmartActionApiUrl() { return server() + "smart/api/"; }

    public String getHelpUrl() { return server() + "help/"; }

    public String getSmartAppUrl() { return server() + "smart/"; }

    public String getZieloneAppUrl() { return server() + "zielone/"; }
}
