package pl.com.ralnonix.android.configapp.productconfig.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.productconfig.ProjectItemsJsonBuilder;
import pl.com.ralnonix.android.configapp.productconfig.ProjectShareContentBuilder;
import pl.com.ralnonix.android.configapp.productconfig.dao.ProjectDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.RoomDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.SelectedProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.fragment.ProductListFragment;
import pl.com.ralnonix.android.configapp.productconfig.fragment.ProjectListFragment;
import pl.com.ralnonix.android.configapp.productconfig.fragment.SelectedProductListFragment;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;
import pl.com.ralnonix.android.configapp.webview.HelpWebViewActivity;
import pl.com.ralnonix.android.smartaction.retrofitapiclient.SmartActionProjectAddApiClient;
import pl.norderix.android.retrofit.RetrofitServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Product configurator: hosts the project list, a room's product list and the product picker
 * (each further one on the back stack), and keeps the room and project totals when products are
 * added or changed in SelectedProductEditActivity.
 */
public class ProductConfigActivity extends BaseActivity implements
        ProjectListFragment.OnProjectListEventsListener,
        SelectedProductListFragment.OnSelectedProductListClickListener,
        ProductListFragment.OnProductItemSelectedListener {

    private static final String PREF_DISPLAY_FRAME_COUNT_WARNINGS = "display_frame_count_warnings";
    private static final String FRAGMENT_PROJECTS = "projects";
    private static final String FRAGMENT_ROOM = "room";
    private static final String FRAGMENT_PRODUCTS = "products";

    protected ProjectListFragment mProjectListFragment;
    protected SelectedProductListFragment mSelectedProductListFragment;
    // project waiting for the file access permission before it is shared
    protected Project mProjectToShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            mProjectListFragment = ProjectListFragment.create();
            fm.beginTransaction()
                    .add(R.id.config_fragment_container, mProjectListFragment, FRAGMENT_PROJECTS)
                    .commit();
        } else {
            mProjectListFragment = (ProjectListFragment) fm.findFragmentByTag(FRAGMENT_PROJECTS);
            mSelectedProductListFragment = (SelectedProductListFragment) fm.findFragmentByTag(FRAGMENT_ROOM);
        }
    }

    @Override
    protected int getActivityLayoutResource() {
        return R.layout.activity_product_config;
    }

    @Override
    protected int getNavDrawerItemId() {
        return NAVDRAWER_ITEM_CONFIGURATOR;
    }

    public boolean getDisplayFrameCountWarnigsPref() {
        return getAppHandle().getAppPreferences().getBoolean(PREF_DISPLAY_FRAME_COUNT_WARNINGS, true);
    }

    public void setDisplayFrameCountWarnigsPref(boolean display) {
        getAppHandle().getAppPreferences().edit().putBoolean(PREF_DISPLAY_FRAME_COUNT_WARNINGS, display).apply();
    }

    public void displayHelp() {
        if (!getAppHandle().connectionPresent()) {
            displayNotification(R.string.error_no_network);
            return;
        }
        startActivity(new Intent(this, HelpWebViewActivity.class));
    }

    @Override
    public void onRoomItemSelected(Room room) {
        mSelectedProductListFragment = SelectedProductListFragment.create();
        mSelectedProductListFragment.setRoom(room);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.config_fragment_container, mSelectedProductListFragment, FRAGMENT_ROOM)
                .addToBackStack(FRAGMENT_ROOM)
                .commit();
    }

    @Override
    public void onSelectedProductAdd(Room room) {
        ProductListFragment productListFragment = ProductListFragment.create();
        productListFragment.setRoom(room);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.config_fragment_container, productListFragment, FRAGMENT_PRODUCTS)
                .addToBackStack(FRAGMENT_PRODUCTS)
                .commit();
    }

    @Override
    public void onProductItemSelected(Integer productId, Integer roomId) {
        Intent intent = new Intent(this, SelectedProductEditActivity.class);
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_TYPE, SelectedProductEditActivity.EDIT_TYPE_ADD);
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_PRODUCT_ID, (int) productId);
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_ROOM_ID, (int) roomId);
        startActivityForResult(intent, SelectedProductEditActivity.ADD_PRODUCT_REQUEST);
    }

    @Override
    public void onSelectedProductClick(SelectedProduct product) {
        Intent intent = new Intent(this, SelectedProductEditActivity.class);
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_TYPE, SelectedProductEditActivity.EDIT_TYPE_CHANGE);
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_PRODUCT_ID, (int) product.getProductId());
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_ROOM_ID, (int) product.getRoomId());
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_SELECTED_PRODUCT_ID, (int) product.getId());
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_SELECTED_PRODUCT_COLOR, (int) product.getColorId());
        intent.putExtra(SelectedProductEditActivity.INTENT_REQ_SELECTED_PRODUCT_QUANTITY, (int) product.getCount());
        startActivityForResult(intent, SelectedProductEditActivity.EDIT_PRODUCT_REQUEST);
    }

    @Override
    public void onSelectedProductDelete() {
        mProjectListFragment.notifyProductsChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || data == null
                || (requestCode != SelectedProductEditActivity.ADD_PRODUCT_REQUEST
                && requestCode != SelectedProductEditActivity.EDIT_PRODUCT_REQUEST)) {
            return;
        }

        storeSelectedProduct(data);

        if (mSelectedProductListFragment != null) {
            mSelectedProductListFragment.notifyProductsChanged();
        }
        mProjectListFragment.notifyProductsChanged();

        // after an add the product picker closes, back to the room's list
        if (data.getIntExtra(SelectedProductEditActivity.INTENT_RESP_TYPE, -1) == SelectedProductEditActivity.EDIT_TYPE_ADD) {
            getSupportFragmentManager().popBackStack(FRAGMENT_PRODUCTS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Stores the added or changed product of an edit result, then recomputes its room's product
     * count, cost, module and frame counts and its project's cost.
     */
    protected void storeSelectedProduct(Intent data) {
        ProjectDAO projectDAO = getAppHandle().getProjectDAO();
        RoomDAO roomDAO = getAppHandle().getRoomDAO();
        SelectedProductDAO selectedProductDAO = getAppHandle().getSelectedProductDAO();

        Product product = getAppHandle().getProductDAO().get(data.getIntExtra(SelectedProductEditActivity.INTENT_RESP_PRODUCT_ID, -1));
        Room room = roomDAO.get(data.getIntExtra(SelectedProductEditActivity.INTENT_RESP_ROOM_ID, -1));
        int colorId = data.getIntExtra(SelectedProductEditActivity.INTENT_RESP_PRODUCT_COLOR, -1);
        int quantity = data.getIntExtra(SelectedProductEditActivity.INTENT_RESP_PRODUCT_QUANTITY, 1);
        float totalPrice = data.getFloatExtra(SelectedProductEditActivity.INTENT_RESP_TOTAL_PRICE, 0f);

        SelectedProduct selectedProduct;
        if (data.getIntExtra(SelectedProductEditActivity.INTENT_RESP_TYPE, -1) == SelectedProductEditActivity.EDIT_TYPE_CHANGE) {
            selectedProduct = selectedProductDAO.get(data.getIntExtra(SelectedProductEditActivity.INTENT_RESP_SELECTED_PRODUCT_ID, -1));
            // the old quantity leaves the room's module or frame count
            updateRoomSlotCounts(room, selectedProduct, -1);
            selectedProduct.setSymbol(product.getSymbolForColor(colorId));
            selectedProduct.setPictureFilename(product.getPictureFilenameForColor(colorId));
            selectedProduct.setColorId(colorId);
            selectedProduct.setCount(quantity);
            selectedProduct.setPrice(totalPrice);
        } else {
            selectedProduct = SelectedProduct.createSingleProduct(product.getId(), room.getId(),
                    product.getSymbolForColor(colorId), product.getName(),
                    product.getPictureFilenameForColor(colorId), colorId, quantity, totalPrice,
                    product.getGroupId(), product.getProductType(), product.getSlotCount());
        }
        if (!selectedProductDAO.store(selectedProduct)) {
            return;
        }

        SparseArray<SelectedProductDAO.RoomStats> roomStats = selectedProductDAO.getCostForRooms();
        SelectedProductDAO.RoomStats stats = roomStats.get(room.getId());
        room.setProductCount(stats != null ? stats.productCount : 0);
        room.setCost(stats != null ? stats.cost : 0f);
        updateRoomSlotCounts(room, selectedProduct, 1);

        Project project = projectDAO.get(room.getProjectId());
        if (project != null) {
            project.setCost(selectedProductDAO.getCostForProjects(roomStats).get(project.getId(), 0f));
            projectDAO.store(project);
        }
        roomDAO.store(room);
    }

    /**
     * Adds (sign 1) or takes away (sign -1) the slots of a module or a frame, quantity times slot
     * count, from the room's module or frame count.
     */
    private void updateRoomSlotCounts(Room room, SelectedProduct product, int sign) {
        int slots = sign * product.getCount() * product.getSlotCount();
        switch (product.getProductType()) {
            case Product.TYPE_MODULE:
                room.setModuleCount(room.getModuleCount() + slots);
                break;
            case Product.TYPE_FRAME:
                room.setFrameCount(room.getFrameCount() + slots);
                break;
        }
    }

    @Override
    public void onShareProject(Project project) {
        if (checkFileAccessPermissionsGranted()) {
            shareProject(project);
        } else {
            mProjectToShare = project;
            requestFileAccessPermission(findViewById(R.id.config_fragment_container), getString(R.string.pc_files_permission_rationale));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_FILE_PERMISSIONS_RESULTCODE) {
            if (onRequestFileAccessPermissionsResult(findViewById(R.id.config_fragment_container), grantResults)
                    && mProjectToShare != null) {
                shareProject(mProjectToShare);
            }
            mProjectToShare = null;
        }
    }

    /**
     * Builds the project's text summary and spreadsheet and hands them to a share chooser: the
     * text as the message, both files as attachments the receiving app may read.
     */
    protected void shareProject(Project project) {
        String[] content = new ProjectShareContentBuilder(this, getAppHandle().getRoomDAO(),
                getAppHandle().getSelectedProductDAO(), getAppHandle().getProductDAO()).build(project);
        // [text, spreadsheet path, text file path]; a failed build leaves a path null
        if (content.length != 3 || content[1] == null || content[2] == null) {
            displayNotification(R.string.pc_share_error);
            return;
        }

        String authority = getPackageName() + ".fileprovider";
        ArrayList<Uri> files = new ArrayList<>();
        files.add(FileProvider.getUriForFile(this, authority, new File(content[1])));
        files.add(FileProvider.getUriForFile(this, authority, new File(content[2])));

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pc_share_subject, project.getName()));
        shareIntent.putExtra(Intent.EXTRA_TEXT, content[0]);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.pc_share_chooser_title)));
    }

    /**
     * Copies the project under a new name with its rooms and their products; the copy keeps the
     * costs and counts of the original.
     */
    @Override
    public void onDuplicateProject(Project project) {
        ProjectDAO projectDAO = getAppHandle().getProjectDAO();
        RoomDAO roomDAO = getAppHandle().getRoomDAO();
        SelectedProductDAO selectedProductDAO = getAppHandle().getSelectedProductDAO();

        Project copy = new Project(null, getString(R.string.pc_duplicate_project_name, project.getName()),
                DateFormat.getDateTimeInstance().format(new Date()), project.getCost(), false);
        copy.setVersion(AppConf.DB_PROJECTS_VERSION);
        copy.setComments(project.getComments());
        boolean success = projectDAO.store(copy);

        for (Room room : roomDAO.getAllByProject(project.getId())) {
            if (!success) {
                break;
            }
            Room roomCopy = Room.clone(room);
            roomCopy.setProjectId(copy.getId());
            success = roomDAO.store(roomCopy);
            for (SelectedProduct selectedProduct : selectedProductDAO.getAllByRoom(room.getId())) {
                SelectedProduct productCopy = SelectedProduct.clone(selectedProduct);
                productCopy.setRoomId(roomCopy.getId());
                success = success && selectedProductDAO.store(productCopy);
            }
        }

        mProjectListFragment.notifyProductsChanged();
        displayNotification(success ? R.string.pc_project_duplicated : R.string.pc_duplicate_project_error);
    }

    /**
     * Sends the project's products, grouped by product and colour, to Smart Action with the
     * signed-in user's token; an accepted project is marked as sent.
     */
    @Override
    public void onAddProjectToSmartAction(Project project) {
        ProjectItemsJsonBuilder.ProjectPayload payload = new ProjectItemsJsonBuilder(AppConf.DB_PRODUCTS_VERSION,
                getAppHandle().getVersion(), getAppHandle().getAppUUID(), getAppHandle().getRoomDAO(),
                getAppHandle().getSelectedProductDAO(), getAppHandle().getProductDAO()).build(project);
        SmartActionProjectAddApiClient apiClient = RetrofitServiceGenerator.createService(SmartActionProjectAddApiClient.class,
                getAppHandle().getConfig().getSmartActionApiUrl(), getApplicationContext());

        displayProgressDialog(R.string.pc_smartaction_sending);
        apiClient.addProject(getAppHandle().getAuthToken(), payload).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                hideProgressDialog();
                if (response.isSuccessful()) {
                    ProjectDAO projectDAO = getAppHandle().getProjectDAO();
                    Project sent = projectDAO.get(project.getId());
                    if (sent != null) {
                        sent.setSmartActionAdded(true);
                        projectDAO.store(sent);
                    }
                    displayNotification(R.string.pc_smartaction_added);
                } else {
                    displayNotification(R.string.pc_smartaction_refused);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d(TAG, "Smart Action: " + t);
                hideProgressDialog();
                displayNotification(R.string.pc_smartaction_network_error);
            }
        });
    }
}
