/*
 * Shows the page of one product in an authenticated web view. The page address is the configured
 * product display URL followed by the EAN taken from the launching Intent. The EAN is read before
 * super.onCreate, so the URL getters already have it if they are called during that call. A button
 * in the layout closes the activity.
 */
package pl.com.ralnonix.android.configapp.ecatalog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.webview.AuthenticatedWebViewActivity;

/**
 * View expanded information about a specific product.
 */
public class ProductDisplayActivity extends AuthenticatedWebViewActivity {
  public static final String INTENT_EAN_STRING = "pl.com.ralnonix.android.ecatalog.INTENT_PRODUCT_EAN";
  private String mEanNumber;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mEanNumber = getIntent().getStringExtra(INTENT_EAN_STRING);

    // finish() only schedules the activity to close, so the rest of onCreate, including
    // super.onCreate, still runs.
    if (mEanNumber == null) {
      finish();
    }

    super.onCreate(savedInstanceState);

    // The layout's scan_button closes this activity, which brings back the screen that started it.
    Button finishButton = findViewById(R.id.scan_button);
    finishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ProductDisplayActivity.this.finish();
      }
    });
  }

  @Override
  protected String getAppAuthenticationUrl() {
    // Authentication loads the same product URL as the main page rather than a separate address.
    return getAppMainUrl();
  }

  @Override
  protected String getAppMainUrl() {
    // The EAN is appended with plain string concatenation and no separator is added. The
    // configured URL must therefore already end with whatever the server expects before the code.
    return mApp.getConfig().getProductDisplayUrl() + mEanNumber;
  }

  @Override
  protected String getBaseDomain() {
    // The base domain is the product URL prefix without the EAN.
    return mApp.getConfig().getProductDisplayUrl();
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
    return R.layout.activity_ecatalog_product;
  }
}
