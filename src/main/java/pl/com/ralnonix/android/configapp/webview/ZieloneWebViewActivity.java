package pl.com.ralnonix.android.configapp.webview;

import pl.com.ralnonix.android.R;

/**
 * The linked Zielone web app, opened with a one-time token from the account screen, the drawer and the home tiles.
 */
public class ZieloneWebViewActivity extends AuthenticatedWebViewActivity {

    @Override
    protected String getAppAuthenticationUrl() {
        return mApp.getConfig().getZieloneAppUrl() + "auth?token=";
    }

    @Override
    protected String getAppMainUrl() {
        return mApp.getConfig().getZieloneAppUrl() + "account";
    }

    @Override
    protected String getBaseDomain() {
        return mApp.getConfig().getZieloneAppUrl();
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
        return NAVDRAWER_ITEM_PLAYGREEN;
    }
}
