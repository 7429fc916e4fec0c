/*
 * Runs the shared web view screen for the help pages, pointing its main page, authentication
 * address and base domain all at the configured help URL. It hides the account button, shows page
 * titles and highlights the help drawer item.
 */
package pl.com.ralnonix.android.configapp.webview;

import pl.com.ralnonix.android.R;

/**
 * The help pages, opened from the drawer and the scanner's menu.
 */
public class HelpWebViewActivity extends AuthenticatedWebViewActivity {

    @Override
    protected String getAppAuthenticationUrl() {
        // The help pages need no sign-in
        return getAppMainUrl();
    }

    @Override
    protected String getAppMainUrl() {
        return mApp.getConfig().getHelpUrl();
    }

    @Override
    protected String getBaseDomain() {
        // Only links starting with the help URL stay in the view; any other opens a browser.
        return mApp.getConfig().getHelpUrl();
    }

    @Override
    protected boolean displayAccountButton() {
        return false;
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
        return NAVDRAWER_ITEM_HELP;
    }
}
