/*
 * ViewPager that sizes itself to its first child's height when its parent leaves its height
 * unconstrained. It measures twice: once normally to obtain the width, then again with the height
 * taken from the child fixed exactly.
 */
package pl.norderix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class HeightWrappingViewPager extends ViewPager {

    public HeightWrappingViewPager(Context context) {
        super(context);
    }

    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only UNSPECIFIED is handled; with EXACTLY or AT_MOST the result of the first measurement
        // stands.
        boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;

        if (wrapHeight) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            if (getChildCount() > 0) {
                View firstChild = getChildAt(0);
                // The child is measured at the pager's exact width and free in height, as the first
                // pass leaves 0; with no children that first-pass height is kept.
                firstChild.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = firstChild.getMeasuredHeight();
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightMeasureSpec);
        }
    }

}
