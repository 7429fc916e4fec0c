/*
 * Drives the product configurator's main screen: an expandable list of projects as groups and
 * their rooms as children, plus dialogs to add, rename, comment on and delete them. onAttach must
 * run first, since it takes the host activity and the DAOs that onCreate hands to the adapter and
 * that onCreateView and the dialogs use. Menu and dialog callbacks share state through
 * mSelectedProject, mSelectedRoom, mCurrentProcessedId and mCurrentGroupPosition. Each change is written
 * through a DAO, and then the adapter is told to refresh. Actions the fragment does not handle
 * itself, such as share, duplicate and room selection, go to the activity through
 * OnProjectListEventsListener.
 */
package pl.com.ralnonix.android.configapp.productconfig.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Date;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.productconfig.ProjectListAdapter;
import pl.com.ralnonix.android.configapp.productconfig.activity.ProductConfigActivity;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProjectDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.RoomDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.SelectedProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;
import pl.com.ralnonix.android.useraccount.User;
import pl.norderix.android.widget.PopupMenuWithIcons;

/**
 * Fragment class for handling projects and rooms list - the main screen of product configurator module.
 * <p/>
 * Activity that uses this fragment has to implement a delegate that extends OnProjectListEventsListener interface.
 *
 */
public class ProjectListFragment extends Fragment implements ProjectListAdapter.OnProjectListClickListener {
    /**
     * Populated in onCreateView; the header view is attached before the adapter is set.
     */
    protected ExpandableListView mListView;
    /**
     * Created once in onCreate and kept across view recreation, because createProjectListAdapter
     * only builds it while the field is null.
     */
    protected ProjectListAdapter mProjectsAdapter;
    protected RoomDAO mRoomDAO;
    protected ProjectDAO mProjectDAO;
    protected SelectedProductDAO mSelectedProductDAO;
    /**
     * The host activity cast in onAttach; it receives the share, duplicate, SmartAction and
     * room-selection events.
     */
    private OnProjectListEventsListener mProjectListEventsDelegate;
    protected ViewGroup mInfoPanel;
    protected ProductConfigActivity mParentActivity;
    /**
     * Id of the project or room the cached rename or comment dialog is editing. The dialogs'
     * button lambdas read this field, not a captured argument, so reused dialogs act on the latest
     * target.
     */
    protected int mCurrentProcessedId;
    /**
     * Group position recorded by onProjectItemMenuClick, a group click on an empty project and
     * onAddRoomButtonClick; the add-room dialog expands this group after a room is stored.
     */
    protected int mCurrentGroupPosition;
    protected ViewGroup mRootViewGroup;
    /**
     * Project the next add-room, rename, comment or delete action applies to; set by group clicks,
     * the project menu and the add-room button.
     */
    protected Project mSelectedProject;
    /**
     * Each dialog field is built lazily on first use and then reused, so only its text is
     * refreshed on later shows.
     */
    protected AlertDialog mRenameProjectDialog = null;
    protected AlertDialog mProjectCommentsDialog = null;
    protected AlertDialog mRenameRoomDialog = null;
    protected AlertDialog mAddProjectDialog = null;
    protected AlertDialog mAddRoomDialog = null;
    protected Room mSelectedRoom;
    protected View mListViewHeader = null;

    public ProjectListFragment() {
    }

    /**
     * Method to return a new instance of ProjectListFragment
     *
     * @return Returns created ProjectListFragment instance.
     */
    public static ProjectListFragment create() {
        // No arguments are put in a Bundle; everything the fragment needs comes from the host
        // activity in onAttach.
        return new ProjectListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.config_projects_fragment, container, false);

        mInfoPanel = v.findViewById(R.id.no_projects_info);

        //formatting text content of info panel
        String infoText = getString(R.string.pc_no_projects_info);
        // Only the first '+' is coloured; the span covers one character from specialTextIdx to
        // specialTextIdx + 1. For "Tap + to add", '+' is at index 4, so the span is [4, 5). If
        // there is no '+', the info text keeps its text from the layout.
        int specialTextIdx = infoText.indexOf("+");
        if (specialTextIdx != -1) {
            SpannableString spannableString = new SpannableString(infoText);
            spannableString.setSpan(new ForegroundColorSpan(0xffff5722), specialTextIdx, specialTextIdx + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView infoPanelText = v.findViewById(R.id.info_text);
            infoPanelText.setText(spannableString, TextView.BufferType.SPANNABLE);
        }

        //initializing project and room list
        mListView = v.findViewById(R.id.project_List);
        // The header is not selectable (third argument false) and stays hidden until
        // updateInfoPanelVisibility finds at least one project. It is added before setAdapter, as
        // older platform versions require.
        mListViewHeader = View.inflate(mParentActivity, R.layout.config_project_list_header, null);
        mListViewHeader.setVisibility(View.GONE);
        mListView.addHeaderView(mListViewHeader, null, false);
        mListView.setAdapter(mProjectsAdapter);

        // Group click: a project with no rooms saves its entity into mSelectedProject and opens
        // the add-room dialog, whose positive button reads that field.
        mListView.setOnGroupClickListener((parent, groupView, groupPosition, id) -> {
            ProjectListAdapter listAdapter = (ProjectListAdapter) parent.getExpandableListAdapter();
            //showing a dialog to add a room if there is no rooms in selected project
            if (listAdapter.getChildrenCount(groupPosition) == 0) {
                //saving currently selected project
                Cursor projectCursor = listAdapter.getGroup(groupPosition);
                mSelectedProject = mProjectDAO.cursorToEntity(projectCursor);
                mCurrentGroupPosition = groupPosition;
                displayAddRoomDialog();
            }
            // Returning false lets the list run its own expand or collapse handling as well.
            return false;
        });

        // Child click: turns the room row cursor into a Room and passes it to the host activity.
        // The adapter field is used directly, because it is the same adapter set on this list.
        mListView.setOnChildClickListener((parent, childView, groupPosition, childPosition, id) -> {

            //getting Room from cursor
            Cursor roomCursor = mProjectsAdapter.getChild(groupPosition, childPosition);
            Room room = mRoomDAO.cursorToEntity(roomCursor);

            mProjectListEventsDelegate.onRoomItemSelected(room);

            return false;
        });

        FloatingActionButton fab = v.findViewById(R.id.fab_add_project);
        fab.setOnClickListener(fabView -> displayNewProjectDialog());

        // The panel and header state must be set at view creation, because adapter data may
        // already exist when the view is recreated.
        mRootViewGroup = container;
        updateInfoPanelVisibility();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        //initialization of projects list and it's adapter
        createProjectListAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // The host must implement OnProjectListEventsListener; otherwise attaching fails at
            // once with a ClassCastException instead of failing later on a callback.
            mProjectListEventsDelegate = (OnProjectListEventsListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString()
                    + " must implement MyListFragment.OnItemSelectedListener");
        }

        // Also cast to ProductConfigActivity, because the DAOs, preferences, notifications and
        // help come from that class.
        mParentActivity = (ProductConfigActivity) context;
        setProjectDAO(mParentActivity.getAppHandle().getProjectDAO());
        setRoomDAO(mParentActivity.getAppHandle().getRoomDAO());
        setSelectedProductDAO(mParentActivity.getAppHandle().getSelectedProductDAO());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set on each start so the title is restored when the fragment comes back into view.
        mParentActivity.setTitle(R.string.pc_projects_title);
    }

    @Override
    public void onStop() {
        //dismissing all opened dialogs (if ever opened)
        if (mAddProjectDialog != null && mAddProjectDialog.isShowing())
            mAddProjectDialog.dismiss();
        // Dismissing in onStop keeps the cached dialogs from staying on screen while the fragment
        // is stopped; the dialog objects remain cached for reuse.
        if (mAddRoomDialog != null && mAddRoomDialog.isShowing())
            mAddRoomDialog.dismiss();
        if (mRenameProjectDialog != null && mRenameProjectDialog.isShowing())
            mRenameProjectDialog.dismiss();
        if (mRenameRoomDialog != null && mRenameRoomDialog.isShowing())
            mRenameRoomDialog.dismiss();
        if (mProjectCommentsDialog != null && mProjectCommentsDialog.isShowing())
            mProjectCommentsDialog.dismiss();

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_config, menu);
        MenuItem item = menu.findItem(R.id.display_frame_warnings_menu_item);
        // The check mark mirrors the saved preference each time the menu is created.
        item.setChecked(mParentActivity.getDisplayFrameCountWarnigsPref());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Checkable menu items are not toggled by the platform, so the state is flipped here.
            // Then the new value is saved as a preference, passed to the adapter and the list is
            // redrawn.
            case R.id.display_frame_warnings_menu_item:
                item.setChecked(!item.isChecked());
                mParentActivity.setDisplayFrameCountWarnigsPref(item.isChecked());
                mProjectsAdapter.setDisplayFrameCountWarningsFlag(item.isChecked());
                mProjectsAdapter.notifyDataSetChanged();

                break;
            case R.id.help_menu_item:
                mParentActivity.displayHelp();
                break;
            default:
                break;
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initializes the adapter backing the projects list.
     */
    private void createProjectListAdapter() {

        // The null guard keeps a single adapter for the fragment's lifetime, so scroll state and
        // listeners survive view recreation.
        if (mProjectsAdapter == null) {
            mProjectsAdapter = new ProjectListAdapter(mParentActivity, mRoomDAO, mProjectDAO);
            // The fragment receives the per-row menu and add-room button callbacks implemented
            // below.
            mProjectsAdapter.setOnProjectListClickListener(this);

            boolean displayWarnings = mParentActivity.getDisplayFrameCountWarnigsPref();
            mProjectsAdapter.setDisplayFrameCountWarningsFlag(displayWarnings);
        }
    }

    protected void updateInfoPanelVisibility() {
        // Exactly one of the two is shown: the info panel when there are no projects, the list
        // header when there is at least one. Requires onCreateView to have set mInfoPanel and
        // mListViewHeader.
        int visibility = mProjectsAdapter.getGroupCount() > 0 ? View.GONE : View.VISIBLE;
        mInfoPanel.setVisibility(visibility);

        if (mProjectsAdapter.getGroupCount() == 0)
            mListViewHeader.setVisibility(View.GONE);
        else
            mListViewHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Set ProjectDAO object used for data retrieval from database.
     *
     * @param projectDAO
     */
    public void setProjectDAO(ProjectDAO projectDAO) {
        mProjectDAO = projectDAO;
    }

    /**
     * Set SelectedProductDAO object used for data retrieval from database.
     *
     * @param selectedProductDAO
     */
    public void setSelectedProductDAO(SelectedProductDAO selectedProductDAO) {
        mSelectedProductDAO = selectedProductDAO;
    }

    /**
     * Set RoomDAO object used for data retrieval from database.
     *
     * @param roomDAO
     */
    public void setRoomDAO(RoomDAO roomDAO) {
        mRoomDAO = roomDAO;
    }

    private boolean addProject(String name) {
        // An empty name is rejected without touching the DAO; the dialog trims input first, so
        // names of only spaces also end up here as empty.
        if (name.isEmpty())
            return false;

        // The creation timestamp is stored as text, using the default locale's date-time format at
        // the moment of creation.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // New projects start with a null id and zero cost; the boolean result of store is what the
        // caller reports as success.
        Project newProject = new Project(null, name, dateFormat.format(new Date()), 0f, false);
        // Each new record is stamped with the current schema version from AppConf.
        newProject.setVersion(AppConf.DB_PROJECTS_VERSION);

        return mProjectDAO.store(newProject);
    }

    /**
     * Loads the project, replaces its comments and stores it. An unknown id returns false. Empty
     * comments are accepted and clear any existing text.
     */
    private boolean addProjectComments(int projectId, String comments) {
        boolean result = false;
        Project project = mProjectDAO.get(projectId);
        if (project != null) {
            project.setComments(comments);
            result = mProjectDAO.store(project);
        }
        return result;
    }

    /**
     * Follows the same load, modify and store pattern: false if the id is not found, otherwise the
     * DAO's store result.
     */
    private boolean renameProject(int projectId, String name) {
        boolean result = false;

        Project project = mProjectDAO.get(projectId);
        if (project != null) {
            project.setName(name);
            result = mProjectDAO.store(project);
        }

        return result;
    }

    /**
     * The room counterpart of renameProject: loads by id, sets the new name and returns the store
     * result, or false if the room is missing.
     */
    private boolean renameRoom(int roomId, String name) {
        boolean result = false;

        Room room = mRoomDAO.get(roomId);
        if (room != null) {
            room.setName(name);
            result = mRoomDAO.store(room);
        }
        return result;
    }

    /**
     * A room belongs to the project whose id is given; empty names are refused before any database
     * access.
     */
    private boolean addRoomToProject(Integer projectId, String name) {
        if (name.isEmpty())
            return false;

        Room newRoom = new Room(projectId, name);
        newRoom.setVersion(AppConf.DB_PROJECTS_VERSION);
        return mRoomDAO.store(newRoom);
    }

    /**
     * Each room is removed first, with its selected products, through deleteRoom(Integer). The
     * result of each room deletion is not checked, and only the project delete decides the return
     * value. Project cost is not adjusted here because the project itself is removed.
     */
    private boolean deleteProject(Integer projectId) {
        for (Room r : mRoomDAO.getAllByProject(projectId)) {
            deleteRoom(r.getId());
        }

        return mProjectDAO.delete(projectId);
    }

    /**
     * When updateProjectCost is true, the room's cost is subtracted from its project before the
     * room is removed. For example, a project at 120.5 with a room at 20.5 is stored at 100.0. If
     * the project cannot be loaded, the cost step is skipped and the room is still deleted.
     */
    private boolean deleteRoom(Room room, boolean updateProjectCost) {
        if (updateProjectCost) {
            //updating Project cost
            Project p = mProjectDAO.get(room.getProjectId());

            if (p != null) {
                float newCost = p.getCost() - room.getCost();
                p.setCost(newCost);
                mProjectDAO.store(p);
            }
        }

        return deleteRoom(room.getId());
    }

    /**
     * The && short-circuits, so the room row is deleted only if removing its products returned
     * true; otherwise the method returns false and the room stays.
     */
    private boolean deleteRoom(Integer roomId) {
        // the room itself is deleted only after its products were removed
        return mSelectedProductDAO.deleteAllByRoom(roomId) && mRoomDAO.delete(roomId);
    }

    /**
     * Called from outside when product data changes. It is a no-op before onCreate has built the
     * adapter.
     */
    public void notifyProductsChanged() {
        if (mProjectsAdapter != null) {
            mProjectsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog and its lambdas are built on the first call and then reused; the show listener
     * clears the name field each time.
     */
    private void displayNewProjectDialog() {
        if (mAddProjectDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mParentActivity, R.style.custom_dialog);
            ViewGroup content = (ViewGroup) LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.config_project_add_dialog, null);

            final EditText projectNameEditText = content.findViewById(R.id.pc_project_name_txt);

            dialogBuilder = dialogBuilder.setTitle(R.string.pc_new_project_dialog)
                    .setView(content)
                    .setPositiveButton(R.string.dlg_button_add, (dialog, which) -> {
                        String name = projectNameEditText.getText().toString().trim();

                        // Empty input keeps the dialog's default dismissal but only shows a
                        // notice; nothing is stored.
                        if (name.isEmpty()) {
                            mParentActivity.displayNotification(R.string.pc_new_project_empty_name);
                        } else {
                            boolean success = addProject(name);
                            if (!success) {
                                mParentActivity.displayNotification(R.string.pc_new_project_error);
                            }
                            // The list is refreshed even on failure, and the info panel is
                            // re-evaluated because the first project hides it.
                            mProjectsAdapter.notifyDataSetChanged();

                            updateInfoPanelVisibility();

                            //logging custom analytical event (project created)
                            if (success) {
                                // The analytics event is logged only after a successful store and
                                // carries the project name.
                                Bundle projectInfo = new Bundle();
                                projectInfo.putString("project_name", name);

                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                mFirebaseAnalytics.logEvent("project_created", projectInfo);
                            }
                        }
                    })
                    .setNegativeButton(R.string.dlg_button_cancel, null);

            mAddProjectDialog = dialogBuilder.create();
            mAddProjectDialog.setOnShowListener(dialog -> {
                projectNameEditText.setText("");
                final InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks the input method to open the keyboard for the name field once
                // the dialog is visible.
                imm.showSoftInput(projectNameEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        }

        mAddProjectDialog.show();
    }

    private void displayRenameRoomDialog(Room room) {
        // Stored before the dialog is built or reused, because the cached positive-button lambda
        // renames whatever id this field holds when it is pressed.
        mCurrentProcessedId = room.getId();

        if (mRenameRoomDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mParentActivity, R.style.custom_dialog);
            ViewGroup content = (ViewGroup) LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.config_room_add_dialog, null);

            final EditText roomNameEditText = content.findViewById(R.id.pc_room_name_txt);
            // This text is set only when the dialog is first created; later calls refresh it in
            // the else branch below.
            roomNameEditText.setText(room.getName());

            dialogBuilder = dialogBuilder.setTitle(R.string.pc_rename_room_dialog)
                    .setView(content)
                    .setPositiveButton(R.string.dlg_button_modify, (dialog, which) -> {
                        String name = roomNameEditText.getText().toString().trim();

                        if (name.isEmpty()) {
                            mParentActivity.displayNotification(R.string.pc_new_room_empty_name);
                        } else {
                            boolean success = renameRoom(mCurrentProcessedId, name);
                            if (!success) {
                                mParentActivity.displayNotification(R.string.pc_rename_error);
                            }
                            mProjectsAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.dlg_button_cancel, null);

            mRenameRoomDialog = dialogBuilder.create();
            mRenameRoomDialog.setOnShowListener(dialog -> {
                // The cursor is placed after the existing name so the user can keep typing or
                // delete from the end.
                roomNameEditText.setSelection(roomNameEditText.getText().length());

                final InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(roomNameEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        } else {
            // On reuse, the field is found through the dialog, because the EditText captured at
            // creation is not in scope here.
            EditText editText = mRenameRoomDialog.findViewById(R.id.pc_room_name_txt);
            editText.setText(room.getName());
        }

        mRenameRoomDialog.show();
    }

    private void displayRenameProjectDialog(Project project) {
        // Same pattern as the room rename: the id goes into the shared field that the cached
        // lambda reads.
        mCurrentProcessedId = project.getId();

        if (mRenameProjectDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mParentActivity, R.style.custom_dialog);
            ViewGroup content = (ViewGroup) LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.config_project_add_dialog, null);

            final EditText projectNameEditText = content.findViewById(R.id.pc_project_name_txt);
            projectNameEditText.setText(project.getName());

            dialogBuilder = dialogBuilder.setTitle(R.string.pc_rename_project_dialog)
                    .setView(content)
                    .setPositiveButton(R.string.dlg_button_modify, (dialog, which) -> {
                        String name = projectNameEditText.getText().toString().trim();

                        if (name.isEmpty()) {
                            mParentActivity.displayNotification(R.string.pc_new_project_empty_name);
                        } else {
                            // An empty trimmed name is rejected above; any other name is passed to
                            // renameProject, which reports false for an unknown id.
                            boolean success = renameProject(mCurrentProcessedId, name);

                            if (!success) {
                                mParentActivity.displayNotification(R.string.pc_rename_error);
                            }

                            mProjectsAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.dlg_button_cancel, null);

            mRenameProjectDialog = dialogBuilder.create();
            mRenameProjectDialog.setOnShowListener(dialog -> {
                //placing cursor at the end of the project name text
                projectNameEditText.setSelection(projectNameEditText.getText().length());

                //forcing to display software keyboard
                final InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(projectNameEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        } else {
            // Loads the current project name into the reused dialog, replacing whatever was last
            // typed.
            EditText editText = mRenameProjectDialog.findViewById(R.id.pc_project_name_txt);
            editText.setText(project.getName());
        }

        mRenameProjectDialog.show();
    }

    private void displayAddProjectCommentDialog(Project project) {
        // The comment dialog shares mCurrentProcessedId with the rename dialogs; each one sets it
        // just before showing.
        mCurrentProcessedId = project.getId();

        if (mProjectCommentsDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mParentActivity, R.style.custom_dialog);
            ViewGroup content = (ViewGroup) LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.config_project_comments_dialog, null);

            final EditText commentsEditText = content.findViewById(R.id.pc_project_comments_txt);
            commentsEditText.setText(project.getComments());

            dialogBuilder = dialogBuilder.setTitle(R.string.pc_project_comments_dialog)
                    .setView(content)
                    .setPositiveButton(R.string.dlg_button_save, (dialog, which) -> {
                        // Trimmed comments are saved even when empty, which clears the project's
                        // comments.
                        String comments = commentsEditText.getText().toString().trim();

                        boolean success = addProjectComments(mCurrentProcessedId, comments);

                        if (!success) {
                            mParentActivity.displayNotification(R.string.pc_project_comments_error);
                        }

                        mProjectsAdapter.notifyDataSetChanged();
                    })
                    .setNegativeButton(R.string.dlg_button_cancel, null);

            mProjectCommentsDialog = dialogBuilder.create();
            mProjectCommentsDialog.setOnShowListener(dialog -> {
                //forcing to display software keyboard
                final InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentsEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        } else {
            // Reuse path: shows the selected project's stored comments instead of the text from
            // the previous show.
            EditText editText = mProjectCommentsDialog.findViewById(R.id.pc_project_comments_txt);
            editText.setText(project.getComments());
        }

        mProjectCommentsDialog.show();
    }

    /**
     * The target project comes from mSelectedProject, set by a group click on an empty project or
     * by onAddRoomButtonClick before this call.
     */
    private void displayAddRoomDialog() {
        if (mAddRoomDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mParentActivity, R.style.custom_dialog);
            ViewGroup content = (ViewGroup) LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.config_room_add_dialog, null);

            final EditText roomNameEditText = content.findViewById(R.id.pc_room_name_txt);

            dialogBuilder = dialogBuilder.setTitle(R.string.pc_new_room_dialog)
                    .setView(content)
                    .setPositiveButton(R.string.dlg_button_add, (dialog, which) -> {
                        String name = roomNameEditText.getText().toString().trim();

                        if (name.isEmpty()) {
                            mParentActivity.displayNotification(R.string.pc_new_room_empty_name);
                        } else {
                            // The project id is read when the button is pressed, so the cached
                            // lambda always uses the most recently selected project.
                            boolean success = addRoomToProject(mSelectedProject.getId(), name);
                            if (!success) {
                                mParentActivity.displayNotification(R.string.pc_new_room_error);
                            }
                            mProjectsAdapter.notifyDataSetChanged();

                            if (success) {
                                // Expands the group at mCurrentGroupPosition so the new room is visible;
                                // the group click and the add-room button set that field.
                                mListView.expandGroup(mCurrentGroupPosition);

                                //logging custom analytical event (room created)
                                Bundle roomInfo = new Bundle();
                                roomInfo.putString("room_name", name);

                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                mFirebaseAnalytics.logEvent("project_room_created", roomInfo);
                            }
                        }
                    })
                    .setNegativeButton(R.string.dlg_button_cancel, null);

            mAddRoomDialog = dialogBuilder.create();
            mAddRoomDialog.setOnShowListener(dialog -> {
                // The field is cleared on every show so the previous room name does not carry over
                // into the next add.
                roomNameEditText.setText("");
                final InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(roomNameEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        }

        mAddRoomDialog.show();
    }

    /**
     * A new confirmation dialog is built for each request and is not cached; the caller's listener
     * runs only on the delete button.
     */
    private void displayDeleteDialog(String title, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mParentActivity, R.style.custom_dialog);

        dialog.setTitle(title)
                .setPositiveButton(R.string.dlg_button_delete, onClickListener)
                .setNegativeButton(R.string.dlg_button_cancel, null)
                .show();
    }

    @Override
    public void onProjectItemMenuClick(Project project, int groupPosition, View view) {
        // Both values are stored in fields so the menu and dialog lambdas below can read them
        // later.
        mSelectedProject = project;
        mCurrentGroupPosition = groupPosition;

        PopupMenuWithIcons popupMenu = new PopupMenuWithIcons(mParentActivity);

        // Share, SmartAction and duplicate are offered only for projects with a positive cost. The
        // separator is added only in that case, so it never sits above the notes item alone.
        if (project.getCost() > 0f) {
            popupMenu.addItem(R.id.pop_menu_project_share, getString(R.string.pc_menu_project_share), R.drawable.ic_file_excel_grey600_24dp);

            User user = mParentActivity.getAppHandle().getAuthorizedUser();
            // The SmartAction item also requires a signed-in user registered for SmartAction; a
            // null user hides it.
            if (user != null && user.isRegisteredToSmartAction()) {
                popupMenu.addItem(R.id.pop_menu_project_add_to_smartaction, getString(R.string.pc_menu_project_add_to_smartaction), R.drawable.ic_phone_android_grey600_24dp);
            }
            popupMenu.addSeparator();
        }
        popupMenu.addItem(R.id.pop_menu_project_notes, getString(R.string.pc_menu_project_notes), R.drawable.ic_baseline_add_comment_24px);
        popupMenu.addItem(R.id.pop_menu_project_rename, getString(R.string.pc_menu_project_rename), R.drawable.ic_edit_grey600_24dp);
        if (project.getCost() > 0f) {
            popupMenu.addItem(R.id.pop_menu_project_duplicate, getString(R.string.pc_menu_project_duplicate), R.drawable.ic_content_copy_black_24dp);
        }
        popupMenu.addItem(R.id.pop_menu_project_delete, getString(R.string.pc_menu_delete_project), R.drawable.ic_delete_grey600_24dp);
        // The listener reads mSelectedProject when an item is clicked, not the project parameter.
        popupMenu.setOnItemClickListener(item -> {

            switch (item.getId()) {
                case R.id.pop_menu_project_share: {
                    mProjectListEventsDelegate.onShareProject(mSelectedProject);
                    break;
                }
                case R.id.pop_menu_project_add_to_smartaction: {
                    mProjectListEventsDelegate.onAddProjectToSmartAction(mSelectedProject);
                    break;
                }
                case R.id.pop_menu_project_rename: {
                    displayRenameProjectDialog(mSelectedProject);
                    break;
                }
                case R.id.pop_menu_project_notes: {
                    displayAddProjectCommentDialog(mSelectedProject);
                    break;
                }
                case R.id.pop_menu_project_duplicate: {
                    mProjectListEventsDelegate.onDuplicateProject(mSelectedProject);
                    break;
                }
                case R.id.pop_menu_project_delete: {
                    // Deletion happens only after confirmation. The list is refreshed and the info
                    // panel re-evaluated, so deleting the last project shows the empty-state panel
                    // again.
                    displayDeleteDialog(getString(R.string.pc_delete_project_dialog), (dialog, which) -> {
                        boolean success = deleteProject(mSelectedProject.getId());
                        if (!success) {
                            mParentActivity.displayNotification(R.string.pc_delete_project_error);
                        }

                        //refreshing adapter
                        mProjectsAdapter.notifyDataSetChanged();

                        updateInfoPanelVisibility();
                    });

                    // Return ends the lambda just as break would, since no code follows the
                    // switch.
                    return;
                }
            }
        });

        popupMenu.show(view);
    }

    @Override
    public void onRoomItemMenuClick(Room room, View view) {
        // Kept in a field so the rename and delete actions below act on the room whose menu was
        // opened.
        mSelectedRoom = room;

        PopupMenuWithIcons popupMenu = new PopupMenuWithIcons(mParentActivity);

        popupMenu.addItem(R.id.pop_menu_room_rename, getString(R.string.pc_menu_rename_room), R.drawable.ic_edit_grey600_24dp);
        popupMenu.addItem(R.id.pop_menu_room_delete, getString(R.string.pc_menu_delete_room), R.drawable.ic_delete_grey600_24dp);

        // Rename reuses the cached room dialog, and delete asks for confirmation before running.
        popupMenu.setOnItemClickListener(item -> {

            switch (item.getId()) {
                case R.id.pop_menu_room_rename:
                    displayRenameRoomDialog(mSelectedRoom);
                    break;
                case R.id.pop_menu_room_delete:
                    displayDeleteDialog(getString(R.string.pc_delete_room_dialog), (dialog, which) -> {
                        // Passing true also subtracts the room's cost from its project before the
                        // room and its products are removed.
                        boolean success = deleteRoom(mSelectedRoom, true);
                        if (!success) {
                            mParentActivity.displayNotification(R.string.pc_delete_room_error);
                        }

                        //refreshing adapter
                        mProjectsAdapter.notifyDataSetChanged();
                    });

                    break;
            }
        });

        popupMenu.show(view);
    }

    @Override
    public void onAddRoomButtonClick(Project project, int groupPosition) {
        // The add-room dialog reads mSelectedProject when its button is pressed, so it must be set
        // before the dialog is shown.
        mSelectedProject = project;
        mCurrentGroupPosition = groupPosition;

        displayAddRoomDialog();
    }

    /**
     * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnProjectListEventsListener {
        /**
         * Called from the project menu, which offers it only for costed projects and users
         * registered for SmartAction.
         */
        void onAddProjectToSmartAction(Project project);

        /**
         * Called from the project menu, which offers it only for projects with a positive cost.
         */
        void onShareProject(Project project);

        /**
         * Also offered only for projects with a positive cost; copying the project is left to the
         * host activity.
         */
        void onDuplicateProject(Project project);

        /**
         * Receives the full Room entity built from the clicked child row's cursor.
         */
        void onRoomItemSelected(Room room);
    }

}
