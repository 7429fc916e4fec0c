/*
 * Binds each agent of a shared list to a list row, filling name, address, phone, optional email,
 * web and image fields, a type icon and a formatted distance. Rows are inflated once and then
 * reused through a ListItemHolder kept as the view tag, so every getView call must reset each
 * field and each visibility for the current agent. Taps on the four action buttons go to the
 * single OnActionButtonClickListener registered through setOnActionButtonClickListener, which must
 * be set before any button is tapped.
 */
package pl.com.ralnonix.android.configapp.agentlocator;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.agentlocator.model.Agent;

public class AgentListAdapter extends ArrayAdapter<Agent> {

    /**
     * Callbacks for the row buttons; only the pin callback also gets the row position, so the
     * receiver can tell which list entry was pinned.
     */
    public interface OnActionButtonClickListener {
        void onPinButtonClick(Agent agent, int position);
        void onSendMailButtonClick(Agent agent);
        void onHomepageButtonClick(Agent agent);

        void onCallButtonClick(Agent agent);
    }

    /**
     * The same list is also passed to the superclass constructor; getView reads agents from it by
     * position.
     */
    private ArrayList<Agent> agents;
    private int layoutResourceId;
    private Activity context;
    /**
     * Null until setOnActionButtonClickListener is called. Each button lambda reads this field at
     * tap time, so a listener set after rows are bound still receives the taps.
     */
    private OnActionButtonClickListener mButtonClickDelegate = null;

    public AgentListAdapter(Activity context, int layoutResourceId, ArrayList<Agent> agents) {
        super(context, layoutResourceId, agents);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.agents = agents;
    }

    public void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
        this.mButtonClickDelegate = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row;
        ListItemHolder holder;

        // no recycled view available
        if (convertView == null) {
            // inflating and initiating
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ListItemHolder();

            holder.name = ((TextView)row.findViewById(R.id.al_listitem_name_txt));
            holder.address = ((TextView)row.findViewById(R.id.al_listitem_address_txt));
            holder.phone = ((TextView)row.findViewById(R.id.al_listitem_phone_txt));
            holder.email = ((TextView)row.findViewById(R.id.al_listitem_email_txt));
            holder.www = ((TextView)row.findViewById(R.id.al_listitem_www_txt));
            holder.distance = ((TextView)row.findViewById(R.id.al_listitem_distance_txt));
            holder.icon = ((ImageView)row.findViewById(R.id.al_listitem_icon));
            holder.image = ((ImageView)row.findViewById(R.id.al_spl_image));

            holder.callButton = ((ImageButton)row.findViewById(R.id.al_btn_call));
            holder.pinButton = ((ImageButton)row.findViewById(R.id.al_btn_pin));
            holder.emailButton = ((ImageButton)row.findViewById(R.id.al_btn_mail));
            holder.homepageButton = ((ImageButton)row.findViewById(R.id.al_btn_home));

            // Keeping the looked-up views in the tag lets a recycled row skip every findViewById
            // call.
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ListItemHolder)row.getTag();
        }

        final Agent agent = agents.get(position);

        // A null entry leaves the row as it was inflated or recycled, so it may still show the
        // previous agent's data.
        if (agent != null) {
            holder.name.setText(agent.getName());
            holder.address.setText(agent.getAddress());
            holder.phone.setText(agent.getPhone());

            // Listeners are replaced on each bind so that a recycled row reports the agent it
            // shows now, not the one it showed before.
            holder.pinButton.setOnClickListener((v) -> mButtonClickDelegate.onPinButtonClick(agent, position));
            holder.emailButton.setOnClickListener((v) -> mButtonClickDelegate.onSendMailButtonClick(agent));
            holder.homepageButton.setOnClickListener((v) -> mButtonClickDelegate.onHomepageButtonClick(agent));
            holder.callButton.setOnClickListener((v) -> mButtonClickDelegate.onCallButtonClick(agent));

            // A whitespace-only email counts as absent, and both the text and the mail button are
            // hidden. The else branch must make them visible again because a recycled row may have
            // hidden them.
            if (agent.getEmail().trim().isEmpty()) {
                holder.email.setVisibility(View.GONE);
                holder.emailButton.setVisibility(View.GONE);
            } else {
                holder.email.setVisibility(View.VISIBLE);
                holder.email.setText(agent.getEmail());
                holder.emailButton.setVisibility(View.VISIBLE);
            }

            if (agent.getWww().trim().isEmpty()) {
                holder.www.setVisibility(View.GONE);
                holder.homepageButton.setVisibility(View.GONE);
            } else {
                holder.www.setVisibility(View.VISIBLE);
                holder.www.setText(agent.getWww().replace("http://", "").replace("https://",""));
                holder.homepageButton.setVisibility(View.VISIBLE);
            }

            // A null or blank image path hides the view. Otherwise Picasso loads the image
            // asynchronously into it.
            if (agent.getImage() == null || agent.getImage().trim().isEmpty()) {
                holder.image.setVisibility(View.GONE);
            } else {
                Picasso.with(context.getApplicationContext())
                        .load(agent.getImage())
                        .into(holder.image);
                holder.image.setVisibility(View.VISIBLE);
            }

            // The designer icon is the fallback for any type other than fitter or distributor.
            int resId = R.drawable.ic_agent_designer;
            if (agent.getType() == Agent.TYPE_FITTER) {
                resId = R.drawable.ic_agent_fitter;
            } else if (agent.getType() == Agent.TYPE_DISTRIBUTOR) {
                resId = R.drawable.ic_agent_distributor;
            }

            holder.icon.setImageResource(resId);

            // The al_distance resource serves as a format pattern whose single argument is the
            // agent's distance.
            holder.distance.setText(String.format(context.getString(R.string.al_distance), agent.getDistance()));
        }

        return row;
    }

    static class ListItemHolder {
        TextView name;
        TextView address;
        TextView phone;
        TextView email;
        TextView www;
        ImageView image;

        ImageView icon;
        ImageButton emailButton;
        ImageButton callButton;
        ImageButton homepageButton;
        ImageButton pinButton;

        TextView distance;
    }
}
