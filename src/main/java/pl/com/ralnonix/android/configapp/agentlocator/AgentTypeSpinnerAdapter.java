/*
 * Supplies a fixed three-entry spinner of agent-type choices. Each row shows a label and a small
 * icon taken from two parallel resource arrays indexed by position, and rows are reused through a
 * holder kept in the view tag.
 */
package pl.com.ralnonix.android.configapp.agentlocator;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.ralnonix.android.R;

class AgentTypeSpinnerAdapter extends BaseAdapter {

    /**
     * Both arrays must keep the same order and hold ITEM_COUNT entries: position 0 is distributor,
     * 1 is fitter and 2 is all.
     */
    private static final int[] AGENT_DISPLAY_TYPES = new int[]{R.string.al_locate_distributor, R.string.al_locate_fitter, R.string.al_locate_all};
    private static final int[] ICON_LIST = new int[] {R.drawable.ic_agent_distributor_sm, R.drawable.ic_agent_fitter_sm, R.drawable.ic_agent_all_sm};

    private static final int ITEM_COUNT = 3;
    private LayoutInflater mInflater;
    private Context mContext;

    public AgentTypeSpinnerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        RowViewHolder holder;
        // no recycled view available
        if (convertView == null) {
            // inflating and initiating
            view = mInflater.inflate(R.layout.locator_agent_type_spinner_row, parent, false);
            holder = new RowViewHolder();

            holder.icon = ((ImageView)view.findViewById(R.id.sp_type_icon));
            holder.title = ((TextView)view.findViewById(R.id.sp_type_name_txt));

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (RowViewHolder) view.getTag();
        }

        holder.title.setText(mContext.getText(AGENT_DISPLAY_TYPES[position]));
        // The icon bitmap is decoded from resources anew on every bind and is not cached.
        holder.icon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), ICON_LIST[position]));

        return view;
    }

    @Override
    public Object getItem(int position) {
        // Returns the label's string resource id, not its text; positions from ITEM_COUNT upward
        // give null.
        if (position < ITEM_COUNT) {
            return AGENT_DISPLAY_TYPES[position];
        }
        return null;
    }

    @Override
    public int getCount() {
        return ITEM_COUNT;
    }

    @Override
    public long getItemId(int position) {
        // Ids run one above the position, so position 0 has id 1 and position 2 has id 3.
        return position+1;
    }

    private class RowViewHolder {
        public TextView title;
        public ImageView icon;
    }
}
