/*
 * Shows the product catalog as a ViewPager with a tab strip. Page 0 lists all catalog items and
 * each later page shows a single item, so page n holds item n-1. getCatalogData builds the catalog
 * once from parallel resource arrays, and the pager adapter and the fragments share it. Choosing a
 * list entry moves the pager to that item's page, and a page's web action opens the item's URL in
 * CatalogWebViewActivity when mApp reports a connection.
 */
package pl.com.ralnonix.android.configapp.catalog;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.catalog.model.CatalogItem;
import pl.com.ralnonix.android.configapp.view.PagerSlidingTabStrip;

public class CatalogActivity extends BaseActivity implements CatalogProductsListFragment.OnCatalogItemSelectedListener, CatalogProductsPagerFragment.OnGoToWebButtonListener, BaseActivity.SubActivity {

    private CatalogProductsPagerAdapter mCatalogAdapter;
    public ViewPager mPager;
    private PagerSlidingTabStrip mTabs;

    /**
     * Stays null until the first getCatalogData call fills it.
     */
    public ArrayList<CatalogItem> mCatalogProductList;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mToolbar.setElevation(0.0F);
        }

        // Loads the list before the adapter is attached, because getCount and getPageTitle read
        // mCatalogProductList directly and would meet null otherwise.
        getCatalogData();

        mPager = findViewById(R.id.catalog_pager);
        mTabs = findViewById(R.id.catalog_tabs);

        mCatalogAdapter = new CatalogProductsPagerAdapter(getSupportFragmentManager(), getResources().getString(R.string.cat_first_tab_label));

        mPager.setAdapter(mCatalogAdapter);

        mTabs.setViewPager(this.mPager);
        mTabs.setIndicatorColor(getResources().getColor(R.color.pager_tab_indicator));
        mTabs.setTextColor(getResources().getColor(R.color.white));
        mTabs.setDividerColor(getResources().getColor(R.color.white));
        mTabs.setIndicatorHeight(4);
    }

    @Override
    protected int getActivityLayoutResource() {
        return R.layout.activity_catalog;
    }

    @Override
    public void onCatalogItemSelected(int itemNo) {
        mPager.setCurrentItem(itemNo);
    }

    @Override
    public void onGoToWeb(String url) {
        // Without a connection, displayNotification gets the no-network message and no activity
        // starts.
        if (!mApp.connectionPresent()) {
            displayNotification(R.string.error_no_network);
            return;
        }

        Intent intent = new Intent(this, CatalogWebViewActivity.class);
        // The URL travels under the WEBVIEW_URL extra key.
        intent.putExtra("WEBVIEW_URL", url);
        startActivity(intent);
    }

    public class CatalogProductsPagerAdapter extends FragmentPagerAdapter {

        String mFirstTabTitle;

        public CatalogProductsPagerAdapter(FragmentManager fm, String firstTab) {
            super(fm);
            mFirstTabTitle = firstTab;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Tab 0 uses the title passed to the constructor. Tab 2, for example, is titled with
            // the name of the second catalog item.
            return position > 0 ? mCatalogProductList.get(position - 1).getName() : mFirstTabTitle;
        }

        @Override
        public int getCount() {
            // One extra page for the overview list.
            return mCatalogProductList.size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment, and the list page receives the whole shared list.
            return position > 0 ? CatalogProductsPagerFragment.newInstance(getCatalogData().get(position - 1)) : CatalogProductsListFragment.newInstance(getCatalogData());
        }
    }

    @Override
    protected int getNavDrawerItemId() {
        return NAVDRAWER_ITEM_CATALOG;
    }

    /**
     * Rebuilds the list from six resource arrays read at the same index, so each array needs at
     * least as many entries as catalog_names. Items are numbered from 1, a catalog_news value of 1
     * marks a new range, and each image name becomes a listimages/ path and a pages/ path.
     */
    private void loadCatalogData()
    {
        mCatalogProductList.clear();
        Resources res = this.getResources();
        String[] arrN = res.getStringArray(R.array.catalog_names);
        String[] arrShort = res.getStringArray(R.array.catalog_short_descriptions);
        String[] arrLong = res.getStringArray(R.array.catalog_long_descriptions);
        String[] arrUrl = res.getStringArray(R.array.catalog_urls);
        String[] arrImg = res.getStringArray(R.array.catalog_images);
        int[] arrNew = res.getIntArray(R.array.catalog_news);

        int count = arrN.length;
        String imgWoExt;


        for (int i = 1; i <= count; i++) {
            imgWoExt = arrImg[i - 1];
            mCatalogProductList.add(
                    new CatalogItem(i, arrNew[i - 1] == 1, arrN[i - 1], arrShort[i - 1], arrLong[i - 1], "listimages/" + imgWoExt, "pages/" + imgWoExt, arrUrl[i - 1])
            );
        }


    }

    /**
     * Loads on the first call and returns the same list afterwards, so all callers share one
     * instance.
     */
    public ArrayList<CatalogItem> getCatalogData() {
        if (mCatalogProductList == null) {
            mCatalogProductList = new ArrayList<>();
            loadCatalogData();
        }

        return mCatalogProductList;
    }
}
