package pl.com.ralnonix.android.configapp.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;

/**
 * Web page screen of a linked web app. With the extra "disposableToken" it first opens the app's
 * authentication address with that one-time token and, once that page has finished, the app's main
 * page (or, with the extra "goToIndex", the app's index page, the root of its base domain).
 * Without a token it opens the main page. Links inside the base domain stay in the view, others go
 * to a browser.
 */
public abstract class AuthenticatedWebViewActivity extends BaseActivity {

    private static final String EXTRA_DISPOSABLE_TOKEN = "disposableToken";
    private static final String EXTRA_GO_TO_INDEX = "goToIndex";

    protected WebView mWebView;
    // Address to open when the authentication page has finished; null when not authenticating
    private String mUrlAfterAuthentication;

    /** Address the one-time token is appended to */
    protected abstract String getAppAuthenticationUrl();

    protected abstract String getAppMainUrl();

    /** Addresses starting with it stay in the view; its root is also the app's index page */
    protected abstract String getBaseDomain();

    protected abstract boolean displayAccountButton();

    protected abstract boolean displayPageTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(getBaseDomain())) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mUrlAfterAuthentication != null) {
                    String next = mUrlAfterAuthentication;
                    mUrlAfterAuthentication = null;
                    view.loadUrl(next);
                    return;
                }
                if (displayPageTitle() && !TextUtils.isEmpty(view.getTitle())) {
                    setTitle(view.getTitle());
                }
            }
        });

        String token = getIntent().getStringExtra(EXTRA_DISPOSABLE_TOKEN);
        if (TextUtils.isEmpty(token)) {
            mWebView.loadUrl(getAppMainUrl());
        } else {
            mUrlAfterAuthentication = getIntent().getBooleanExtra(EXTRA_GO_TO_INDEX, false) ? getBaseDomain() : getAppMainUrl();
            mWebView.loadUrl(getAppAuthenticationUrl() + token);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (displayAccountButton()) {
            getMenuInflater().inflate(R.menu.webview, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.account_menu_item) {
            handleNavigationAction(NAVDRAWER_ITEM_ACCOUNT, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
