/*
 * Page indicator for a ViewPager: a row of dot icons, one per adapter page, with the current
 * page's dot shown as selected. Tapping a dot moves the pager to that page. setViewPager must come
 * first, and notifyDataSetChanged must be called whenever the adapter's page count changes,
 * because the dots are only rebuilt there. Page selection swaps the dot images, and each page
 * event is then passed on to an optional second listener.
 */
package pl.com.ralnonix.android.configapp.home.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pl.com.ralnonix.android.R;

public class SliderContentPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private Context context;
    private ViewPager pager;
    private List<ImageView> items;
    private LinearLayout itemContainer;

    private ViewPager.OnPageChangeListener onPageChangeListener;

    /**
     * Each dot's tag holds the page index given to it in notifyDataSetChanged.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            pager.setCurrentItem(position);
        }
    };


    public SliderContentPagerIndicator(Context context) {
        super(context);
        this.context = context;
        setup();
    }


    public SliderContentPagerIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setup();
    }


    public SliderContentPagerIndicator(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        setup();
    }


    /**
     * Inflates the indicator layout into this view, and looks up the container that holds the
     * dots.
     */
    private void setup() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_pager_indicator, this);
            itemContainer = findViewById(R.id.pager_indicator_container);
            items = new ArrayList<>();
        }
    }


    /**
     * Discards every dot and builds one per adapter page, marking the pager's current page. For
     * example, 3 pages with current page 1 give normal, selected, normal. Does nothing while no
     * pager or adapter is set.
     */
    public void notifyDataSetChanged() {
        if ((pager != null) && (pager.getAdapter() != null)) {
            itemContainer.removeAllViews();
            items.removeAll(items);

            int count = pager.getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                ImageView icon = new ImageView(context);
                if (i == pager.getCurrentItem()) {
                    icon.setImageResource(R.drawable.dot_selected_18dp);
                } else {
                    icon.setImageResource(R.drawable.dot_normal_18dp);
                }
                icon.setTag(i);
                icon.setOnClickListener(itemClickListener);
                items.add(icon);
                itemContainer.addView(icon);
            }
        }
    }


    public ViewPager getViewPager() {
        return pager;
    }


    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The indicator listens to the pager itself, which is why callers who want page events use
        // setOnPageChangeListener instead.
        this.pager.addOnPageChangeListener(this);
    }


    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return onPageChangeListener;
    }


    /**
     * Optional listener that receives every page event after the indicator has handled it.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }


    /**
     * Only swaps dot images and never adds dots. If the adapter grew since the last rebuild,
     * indexes without a dot are logged and skipped.
     */
    private void setCurrentItem(int currentPosition) {
        if ((pager != null) && (pager.getAdapter() != null)) {
            int count = pager.getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                ImageView icon = null;
                try {
                    icon = items.get(i);
                } catch (IndexOutOfBoundsException e) {
                    Log.d("bhouse", "Slider pager item not found", e);
                }
                if (icon != null) {
                    if (i == currentPosition) {
                        icon.setImageResource(R.drawable.dot_selected_18dp);
                    } else {
                        icon.setImageResource(R.drawable.dot_normal_18dp);
                    }
                }
            }
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }


    @Override
    public void onPageSelected(int position) {
        // The dots are updated before the event is forwarded, so the forwarded listener sees the
        // new selection already drawn.
        setCurrentItem(position);
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
    }
}
