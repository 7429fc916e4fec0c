/*
 * Builds a modal dropdown of icon-and-title rows and separators anchored to a view. Items are
 * collected with addItem and addSeparator. The first call to show freezes them by creating the
 * adapter and ListPopupWindow and sizing the popup to its widest row, and later calls reuse that
 * window. A tap goes to the item listener and always closes the popup, and a close from any cause
 * reaches the dismiss callback. Listeners may be set before or after show, since they are read
 * only when events fire.
 */
package pl.norderix.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;

public class PopupMenuWithIcons {

    public interface OnItemClickListener {
        void onItemClick(MenuItem item);
    }
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * An inner class, so creating one from outside needs a PopupMenuWithIcons instance.
     */
    public class MenuItem {
        protected int id;
        protected String title;
        protected int iconResourceId;

        public MenuItem(int id, String title, int iconResourceId) {
            this.id = id;
            this.title = title;
            this.iconResourceId = iconResourceId;
        }
        // constructor for separator
        public MenuItem() {
            this.id = 0;
            this.title = null;
            this.iconResourceId = 0;
        }
        public int getId() {return this.id;}
        public String getTitle() {return this.title;}
        public int getIconResourceId() {return this.iconResourceId;}
        /**
         * Any item whose id, title and icon are all empty counts as a separator, so addItem(0,
         * null, 0) also produces a separator row.
         */
        public boolean isSeparator() {return (this.id == 0 && this.title == null && this.iconResourceId == 0);}
    }


    protected Context mContext;
    protected ArrayList<MenuItem> mMenuItems = new ArrayList<>();
    protected PopupMenuListAdapter mListAdapter = null;
    /**
     * Non-null once the menu has been built; from then on the item list stays fixed.
     */
    protected ListPopupWindow mPopupWindow = null;
    protected OnItemClickListener mItemClickDelegate;
    protected OnDismissListener mDismissDelegate;

    public PopupMenuWithIcons(Context context) {
        mContext = context;
    }

    public void addItem(int id, String title, int attachIcon) {
        // Once the popup exists, additions are silently ignored, because the adapter and measured
        // width were fixed at the first show.
        if(mPopupWindow != null)
            return;
        mMenuItems.add(new MenuItem(id, title, attachIcon));
    }

    public void addSeparator() {
        if(mPopupWindow != null)
            return;
        mMenuItems.add(new MenuItem());
    }

    public void show(View anchor) {

        // With no items, nothing is created and the call returns without showing anything.
        if( mMenuItems.size() == 0)
            return; // Remember not to create a popup menu without at least one menu item

        // The anchor, adapter and width are set only here, so later show calls with a different
        // anchor still open at the first one.
        if(mPopupWindow == null) {
            mListAdapter = new PopupMenuListAdapter(mContext, mMenuItems);
            mPopupWindow = new ListPopupWindow(mContext);
            mPopupWindow.setAnchorView(anchor);
            mPopupWindow.setAdapter(mListAdapter);
            mPopupWindow.setModal(true);
            // Must come after mListAdapter is created, because measureContentWidth reads it.
            mPopupWindow.setContentWidth(measureContentWidth());
            mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);


            mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    if( mItemClickDelegate != null ) {
                        // pos indexes the adapter over mMenuItems, and separator rows are not
                        // disabled, so tapping a separator also delivers its separator MenuItem.
                        MenuItem item = mListAdapter.getItem(pos);
                        mItemClickDelegate.onItemClick(item);
                    }
                    mPopupWindow.dismiss();}
            });

            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if( mDismissDelegate != null )
                        mDismissDelegate.onDismiss();
                    return;
                }});

        }

        mPopupWindow.show();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickDelegate = listener;
    }

    public void setOnDismissCallback(OnDismissListener listener) {
        mDismissDelegate = listener;
    }


    /**
     * Binds MenuItem rows to the popupmenu_list_item layout, caching child views in a holder
     * stored as the row's tag.
     */
    public class PopupMenuListAdapter extends ArrayAdapter<MenuItem> {

        private final Context mContext;
        private final ArrayList<MenuItem> mMenuItems;

        private class RowViewHolder {
            public ImageView icon;
            public TextView title;
            public View separator;
        }
        public PopupMenuListAdapter(Context context, ArrayList<MenuItem> menuItems) {
            // The outer list is shared, so getItem and mMenuItems.get return the same objects.
            super(context, R.layout.popupmenu_list_item, menuItems);
            mContext = context;
            mMenuItems = menuItems;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            View rowView = convertView;
            RowViewHolder holder;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater
                        .inflate(R.layout.popupmenu_list_item, parent, false);

                holder = new RowViewHolder();
                holder.icon = rowView.findViewById(R.id.pm_item_icon) ;
                holder.title = rowView.findViewById(R.id.pm_item_title);
                holder.separator = rowView.findViewById(R.id.pm_separator);
                rowView.setTag(holder);
            }
            else {
                holder = (RowViewHolder)rowView.getTag();
            }

            MenuItem mi = mMenuItems.get(position);
            // The item branch only hides the separator and never makes the title or icon visible
            // again; it relies on getItemViewType keeping separator rows from being recycled as
            // item rows.
            if (mi.isSeparator()) {
                holder.title.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.separator.setVisibility(View.VISIBLE);
            }
            else {
                holder.separator.setVisibility(View.GONE);

                holder.title.setText(mi.getTitle());
                Drawable icon = mContext.getResources().getDrawable(mi.getIconResourceId());
                holder.icon.setImageDrawable( icon );
            }
            return rowView;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for items and 1 for separators; these values must stay below
            // getViewTypeCount.
            return mMenuItems.get(position).isSeparator() ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }


    /**
     * Inflates and measures each row with no width limit and returns the widest; rows of 120, 80
     * and 150 px give 150.
     */
    private int  measureContentWidth() {

        int lastType = 0;
        View view = null;
        FrameLayout parent = null;
        int width = 0;
        int measuredSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        for (int i = 0, count = mListAdapter.getCount(); i < count; i++) {

            int type = mListAdapter.getItemViewType(i);
            // A row view is reused only across consecutive rows of the same type, matching the
            // recycling that getView expects.
            if (type != lastType) {
                view = null;
                lastType = type;
            }

            if (null == parent) {
                // Serves only as the parent for inflation layout params and is never attached to a
                // window.
                parent = new FrameLayout(mContext);
            }

            view = mListAdapter.getView(i, view, parent);
            view.measure(measuredSpec, measuredSpec);
            int itemWidth = view.getMeasuredWidth();
            if(itemWidth > width) {
                width = itemWidth;
            }
        }
        return width;
    }

}
