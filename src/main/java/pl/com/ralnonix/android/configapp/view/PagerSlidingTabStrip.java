/*
 * Builds one TextView tab per adapter page when given a ViewPager. It keeps the tabs' selected
 * state and scroll position in step with the pager's selected page. It draws an underline that
 * slides between tabs as the pager reports scroll progress, plus thin dividers between tabs. Page
 * callbacks write the shared position and offset fields, and onDraw reads them.
 */
package pl.com.ralnonix.android.configapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Scrollable row of tabs, one per page of a ViewPager and titled by the adapter's page titles.
 * The current tab is selected and underlined by the indicator, which follows the pager as it
 * scrolls; a tap on a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;

    private int mCurrentPosition = 0;
    private float mCurrentPositionOffset = 0f;

    /**
     * ARGB colours: opaque grey for indicator and text, black with alpha 0x1A for dividers.
     */
    private int mIndicatorColor = 0xFF666666;
    private int mIndicatorHeight;
    private int mDividerColor = 0x1A000000;
    private int mTextColor = 0xFF666666;
    private final int mTabPadding;
    private final int mDividerPadding;
    /**
     * In raw pixels, not dp.
     */
    private final int mDividerWidth = 1;


    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to the view's width when the tabs are narrower than it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; without this the indicator and dividers would never
        // appear.
        setWillNotDraw(false);

        mIndicatorHeight = dp(8);
        mTabPadding = dp(24);
        mDividerPadding = dp(12);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    /**
     * Converts dp to pixels and truncates the fraction, e.g. dp(8) at density 1.5 is 12.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }


    /**
     * The pager must already have an adapter. The tabs are built once from its count and titles,
     * so later adapter changes are not shown.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left of the scroll, and positionOffset (0 to under
                // 1) is how far it has moved toward the next page.
                mCurrentPosition = position;
                mCurrentPositionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Removes any tabs left from a previously attached pager.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setTextColor(mTextColor);
            tab.setOnClickListener(view -> mPager.setCurrentItem(position));
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Starts the indicator and selection at the pager's current page rather than at page 0.
        mCurrentPosition = pager.getCurrentItem();
        selectTab(mCurrentPosition);
    }


    /**
     * Marks only the given tab as selected. It then scrolls so that tab starts one tab padding
     * from the left, e.g. a tab at 300 px with 36 px padding scrolls to 264.
     */
    private void selectTab(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setSelected(i == position);
        }
        // getChildAt gives null for a position outside the tabs, so no scroll happens then.
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - mTabPadding, 0);
        }
        invalidate();
    }


    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }


    public void setIndicatorHeight(int heightPx) {
        mIndicatorHeight = heightPx;
        invalidate();
    }


    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }


    /**
     * Recolours the tabs already created; tabs built later take mTextColor.
     */
    public void setTextColor(int color) {
        mTextColor = color;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setTextColor(color);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null when there are no tabs yet, so nothing is drawn.
        View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
        if (currentTab == null) {
            return;
        }
        int height = getHeight();

        // the indicator lies under the current tab, moving towards the next one while the pager scrolls
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
        if (mCurrentPositionOffset > 0f && nextTab != null) {
            // With current tab 0–100, next tab 100–250 and offset 0.4, the indicator spans 40 to
            // 160.
            left += (nextTab.getLeft() - left) * mCurrentPositionOffset;
            right += (nextTab.getRight() - right) * mCurrentPositionOffset;
        }
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

        // dividers between the tabs
        mPaint.setColor(mDividerColor);
        // Stops before the last tab, so no divider is drawn after it.
        for (int i = 0; i < mTabsContainer.getChildCount() - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            // Each divider is a 1 px bar at a tab's right edge, inset by mDividerPadding at top
            // and bottom.
            canvas.drawRect(tab.getRight(), mDividerPadding, tab.getRight() + mDividerWidth, height - mDividerPadding, mPaint);
        }
    }
}
