/*
 * Feeds an expandable list with projects as groups and their rooms as children. The group cursor
 * comes from the project DAO, and for each group the base tree adapter asks getChildrenCursor,
 * which looks up that project's rooms by its _id. getGroupView and getChildView turn cursor rows
 * into Project and Room entities and fill recycled rows through holders kept in each view's tag.
 * Row buttons forward clicks to the listener installed with setOnProjectListClickListener, and a
 * settable flag decides whether rooms show a frame-count warning icon.
 */
package pl.com.ralnonix.android.configapp.productconfig;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.Locale;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProjectDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.RoomDAO;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;

public class ProjectListAdapter extends SimpleCursorTreeAdapter {
    private Context mCtx;
    private RoomDAO mRoomDAO;
    private ProjectDAO mProjectDAO;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts true and is read on every child bind by resolveFrameWarning; the setter does not
     * refresh the list, so a change shows once rows are bound again.
     */
    private boolean mDisplayFrameWarnings;

    private Cursor mProjectCursor;
    /**
     * Taken once from the first project cursor and reused for every later cursor, so each project
     * query must keep the _id column at the same position.
     */
    private Integer mProjectIdColumnIndex;
    private OnProjectListClickListener mMenuButtonClickDelegate;

    public ProjectListAdapter(Context ctx, RoomDAO roomDAO, ProjectDAO projectDAO) {
        super(
                ctx,
                projectDAO.getAllCursor(),
                R.layout.config_project_list_row,
                new String[] { "name" },
                new int[] { R.id.pc_listitem_project_txt },
                R.layout.config_room_list_row,
                new String[] { "name" },
                new int[] { R.id.pc_listitem_room_txt }
        );

        this.mProjectCursor = getCursor();
        this.mProjectIdColumnIndex = mProjectCursor.getColumnIndex("_id");
        this.mRoomDAO = roomDAO;
        this.mProjectDAO = projectDAO;
        this.mCtx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.mDisplayFrameWarnings = true;
    }

    public void setOnProjectListClickListener(OnProjectListClickListener menuDelegate) {
        mMenuButtonClickDelegate = menuDelegate;
    }

    /**
     * The base class calls this with the group cursor moved to one project row; that row's _id
     * selects the rooms returned for the group.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor projectCursor) {
        int projectId = projectCursor.getInt(mProjectIdColumnIndex);
        return mRoomDAO.getAllByProjectAsCursor(projectId);
    }

    /**
     * Swaps in a freshly queried project cursor before the base notification, so added, renamed or
     * deleted projects appear when the list redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        mProjectCursor.close();
        changeCursor(mProjectDAO.getAllCursor());
        super.notifyDataSetChanged();
    }

    /**
     * Builds one project row; the room count comes from getChildrenCount, which reads that group's
     * child cursor.
     */
    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
        Cursor projCursor = getGroup(position);
        Project project = mProjectDAO.cursorToEntity(projCursor);
        Integer roomCount = getChildrenCount(position);
        GroupItemHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.config_project_list_row, parent, false);

            holder = new GroupItemHolder();
            holder.icon = convertView.findViewById(R.id.letter_icon);
            holder.addIcon = convertView.findViewById(R.id.pc_listitem_room_add_icon);
            holder.title = convertView.findViewById(R.id.pc_listitem_project_txt);
            holder.cost = convertView.findViewById(R.id.pc_listitem_projectcost_txt);
            holder.roomCount = convertView.findViewById(R.id.pc_listitem_project_rooms_txt);
            holder.actionMenuButton = convertView.findViewById(R.id.pc_listitem_popmenu);
            holder.divider = convertView.findViewById(R.id.pc_listitem_text_divider);

            convertView.setTag(holder);
        } else {
            holder = (GroupItemHolder) convertView.getTag();
        }

        // The color is keyed on the name, so a project keeps its color across redraws; the icon
        // shows the first character uppercased on a rounded rectangle.
        int color = ColorGenerator.MATERIAL.getColor(project.getName());

        TextDrawable drawable = TextDrawable.builder().buildRoundRect(project.getName().substring(0, 1).toUpperCase(), color, 2);

        holder.icon.setImageDrawable(drawable);
        // The add icon, room text, cost and divider all follow roomCount: with 0 rooms only the
        // add icon and the no-rooms text show, while with 3 rooms the plural text for 3 shows with
        // the cost and divider.
        holder.addIcon.setVisibility(roomCount > 0 ? View.GONE : View.VISIBLE);
        holder.title.setText(project.getName());

        if (roomCount > 0) {
            holder.roomCount.setText(mCtx.getResources().getQuantityString(R.plurals.pc_room_count, roomCount, roomCount));
        } else {
            holder.roomCount.setText(mCtx.getResources().getString(R.string.pc_no_rooms));
        }

        if (roomCount > 0) {
            holder.cost.setVisibility(View.VISIBLE);
            // No locale is passed, so grouping and decimal marks follow the default locale: 1234.5
            // becomes "1,234.50 zł" under an English locale.
            holder.cost.setText(String.format("%1$,.2f zł", project.getCost()));
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.cost.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }

        // Without a delegate no listener is set; the lambda captures this binding's project and
        // position, so rebinding a recycled row replaces the target.
        if (mMenuButtonClickDelegate != null) {
            holder.actionMenuButton.setOnClickListener(view -> {
                mMenuButtonClickDelegate.onProjectItemMenuClick(project, position, view);
            });
        }

        return convertView;
    }

    /**
     * Builds one room row; the last room of a project uses its own layout with the add-room
     * button, wired to the parent project read from the group cursor.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Cursor cursor = getChild(groupPosition, childPosition);
        Room room = mRoomDAO.cursorToEntity(cursor);

        int type = getChildType(groupPosition, childPosition);
        ChildItemHolder holder;
        Integer productCount;

        if (type == 1) { // type LAST
            type = 1;
        } else {
            type = 0;
        }

        Cursor projCursor = getGroup(groupPosition);
        Project project = mProjectDAO.cursorToEntity(projCursor);

        if (convertView == null) {
            // Rows are recycled per child type, so a convertView here was inflated for the same
            // type and the holder's addRoomButton matches its layout.
            convertView = mLayoutInflater.inflate(type != 0 ? R.layout.config_room_list_row_last : R.layout.config_room_list_row, parent, false);

            holder = new ChildItemHolder();
            holder.title = convertView.findViewById(R.id.pc_listitem_room_txt);
            holder.productCount = convertView.findViewById(R.id.pc_listitem_pcount_txt);
            holder.cost = convertView.findViewById(R.id.pc_listitem_roomcost_txt);
            holder.actionMenuButton = convertView.findViewById(R.id.pc_listitem_popmenu);
            // Only the last-row layout has this button; other rows keep null so its wiring below
            // is skipped.
            holder.addRoomButton = type != 0 ? (Button) convertView.findViewById(R.id.pc_add_room_button) : null;
            holder.divider = convertView.findViewById(R.id.pc_listitem_text_divider);
            holder.warningIcon = convertView.findViewById(R.id.pc_listitem_frame_warning);
            holder.addIcon = convertView.findViewById(R.id.pc_listitem_product_add_icon);

            convertView.setTag(holder);
        } else {
            holder = (ChildItemHolder) convertView.getTag();
        }

        holder.title.setText(room.getName());

        productCount = room.getProductCount();

        // With products the count, cost and divider show and the add icon hides; with 0 products
        // only the no-products text and the add icon show.
        if (productCount > 0) {
            holder.productCount.setText(mCtx.getResources().getQuantityString(R.plurals.pc_product_count, productCount, productCount));
        } else {
            holder.productCount.setText(mCtx.getResources().getString(R.string.pc_no_products));
        }

        if (productCount > 0) {
            holder.cost.setVisibility(View.VISIBLE);
            holder.cost.setText(String.format(Locale.getDefault(), "%1$,.2f zł", room.getCost()));
            holder.divider.setVisibility(View.VISIBLE);
            holder.addIcon.setVisibility(View.GONE);
        } else {
            holder.cost.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.addIcon.setVisibility(View.VISIBLE);
        }

        holder.warningIcon.setVisibility(resolveFrameWarning(room));

        holder.actionMenuButton.setOnClickListener(view -> mMenuButtonClickDelegate.onRoomItemMenuClick(room, view));

        if (holder.addRoomButton != null) {
            holder.addRoomButton.setOnClickListener(view -> mMenuButtonClickDelegate.onAddRoomButtonClick(project, groupPosition));
        }

        return convertView;
    }

    /**
     * Returns 1 only for the last room: with 3 rooms, positions 0 and 1 give 0 and position 2
     * gives 1.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return childPosition >= getChildrenCount(groupPosition) - 1 ? 1 : 0;
    }

    /**
     * Must cover the two values getChildType returns so recycled views stay apart by layout.
     */
    @Override
    public int getChildTypeCount() {
        return 2;
    }

    public boolean getDisplayFrameCountWarningsFlag() {
        return this.mDisplayFrameWarnings;
    }

    public void setDisplayFrameCountWarningsFlag(boolean show) {
        this.mDisplayFrameWarnings = show;
    }

    /**
     * Shows a warning only when the flag is on, the version is above 0 and the frame count differs
     * from the module count: version 1 with 2 frames and 3 modules gives VISIBLE, while version 0
     * gives GONE whatever the counts.
     */
    private int resolveFrameWarning(Room room) {
        if (getDisplayFrameCountWarningsFlag() && room.getVersion() > 0 && !room.getFrameCount().equals(room.getModuleCount()))
            return View.VISIBLE;
        return View.GONE;
    }

    class GroupItemHolder {
        ImageView icon, addIcon;
        TextView title, cost, roomCount, divider;
        ImageButton actionMenuButton;
    }

    class ChildItemHolder {
        TextView title, cost, productCount, divider;
        ImageButton actionMenuButton;
        Button addRoomButton;
        ImageView addIcon, warningIcon;
    }

    /**
     * Receives row button clicks: the project menu with its group position, a room menu with the
     * room, and the add-room button with the project and its group position.
     */
    public interface OnProjectListClickListener {
        void onProjectItemMenuClick(Project project, int position, View view);
        void onRoomItemMenuClick(Room room, View view);
        void onAddRoomButtonClick(Project project, int groupPosition);
    }
}
