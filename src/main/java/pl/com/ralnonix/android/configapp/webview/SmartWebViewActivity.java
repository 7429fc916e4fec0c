package pl.com.ralnonix.android.configapp.webview;

import pl.com.ralnonix.android.R;

/**
 * The linked Smart web app, opened with a one-time token from the account screen, the drawer and the home tiles.
 */
public class SmartWebViewActivity extends AuthenticatedWebViewActivity {

    @Override
    protected String getAppAuthenticationUrl() {
        return mApp.getConfig().getSmartAppUrl() + "auth?token=";
    }

    @Override
    protected String getAppMainUrl() {
        return mApp.getConfig().getSmartAppUrl() + "account";
    }

    @Override
    protected String getBaseDomain() {
        return mApp.getConfig().getSmartAppUrl();
    }

    @Override
    protected boolean displayAccountButton() {
        return true;
    }

    @Override
    protected boolean displayPageTitle() {
        return true;
    }

    @Override
    protected int getActivityLayoutResource() {
        return R.layout.activity_webview;
    }

    @Override
    protected int getNavDrawerItemId() {
        return NAVDRAWER_ITEM_SMART;
    }
}
