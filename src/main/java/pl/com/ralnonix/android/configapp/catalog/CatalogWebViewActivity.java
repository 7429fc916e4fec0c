package pl.com.ralnonix.android.configapp.catalog;

import android.view.MenuItem;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.webview.AuthenticatedWebViewActivity;

/**
 * Web page of a product range, whose address (absolute, or relative to the server) comes in the
 * extra "WEBVIEW_URL"; links to other pages of the catalogue stay in the view.
 */
public class CatalogWebViewActivity extends AuthenticatedWebViewActivity implements BaseActivity.SubActivity {

    @Override
    protected String getAppAuthenticationUrl() {
        // The catalogue pages need no sign-in
        return getAppMainUrl();
    }

    @Override
    protected String getAppMainUrl() {
        return mApp.getConfig().resolveUrl(getIntent().getStringExtra("WEBVIEW_URL"));
    }

    @Override
    protected String getBaseDomain() {
        // the folder of the catalogue pages
        String url = getAppMainUrl();
        return url.substring(0, url.lastIndexOf('/') + 1);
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
        return R.layout.activity_catalog_webview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the up arrow goes back to the catalogue
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
