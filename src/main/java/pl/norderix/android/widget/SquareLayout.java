/*
 * LinearLayout that, on every layout, forces its height to equal the width it was given.
 */
package pl.norderix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int side = r-l;

        ViewGroup.LayoutParams flp = getLayoutParams();
        // For l=0 and r=300 the params height becomes 300, so the next measure pass is square as
        // well, and children are laid out in a box 300 tall.
        flp.height = side;
        setLayoutParams(flp);
        setMeasuredDimension(side, side);

        // The bottom passed on is t+side rather than b, so children follow the square size even
        // before the parent re-measures.
        super.onLayout(changed, l, t, r, t+side);
    }
}
