package pl.com.ralnonix.android.configapp.productconfig.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductColors;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;

/**
 * Shared steps of the configurator tests: projects and rooms stored the way the project list
 * stores them, products added through the activity's result handling, dialogs and popups.
 */
abstract class ConfigTestSupport {

    protected RalnoNixApp app() {
        return RalnoNixApp.getInstance();
    }

    @Before
    @After
    public void closeDatabases() {
        // the DAOs share open handles in a static map, which outlives each test's data folder
        app().getProjectDAO().close();
        app().getProductDAO().close();
    }

    protected static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected ProductConfigActivity openConfigurator() {
        ActivityController<ProductConfigActivity> c = Robolectric.buildActivity(ProductConfigActivity.class).setup();
        idle();
        return c.get();
    }

    protected Project project(String name) {
        Project p = new Project(null, name, "1 sty 2024, 10:00:00", 0f, false);
        p.setVersion(8);
        app().getProjectDAO().store(p);
        return p;
    }

    protected Room room(Project p, String name) {
        Room r = new Room(p.getId(), name);
        r.setVersion(8);
        app().getRoomDAO().store(r);
        return r;
    }

    /** Adds a product to a room as an accepted result of the edit screen would. */
    protected void addProduct(ProductConfigActivity a, Room r, int productId, int colorId, int quantity) {
        float unit = app().getProductDAO().get(productId).getPriceForColor(colorId);
        Intent data = new Intent()
                .putExtra(SelectedProductEditActivity.INTENT_RESP_TYPE, SelectedProductEditActivity.EDIT_TYPE_ADD)
                .putExtra(SelectedProductEditActivity.INTENT_RESP_PRODUCT_ID, productId)
                .putExtra(SelectedProductEditActivity.INTENT_RESP_ROOM_ID, (int) r.getId())
                .putExtra(SelectedProductEditActivity.INTENT_RESP_PRODUCT_COLOR, colorId)
                .putExtra(SelectedProductEditActivity.INTENT_RESP_PRODUCT_QUANTITY, quantity)
                .putExtra(SelectedProductEditActivity.INTENT_RESP_TOTAL_PRICE, unit * quantity);
        a.storeSelectedProduct(data);
    }

    /** Runs the edit screen for a request: optional colour, quantity, then the add/modify button. */
    protected Intent runEditScreen(Intent request, int colorId, String quantity) {
        SelectedProductEditActivity edit = Robolectric.buildActivity(SelectedProductEditActivity.class, request).setup().get();
        idle();
        Spinner colors = edit.findViewById(R.id.product_modul_color_spinner);
        for (int i = 0; i < colors.getCount(); i++) {
            if (((ProductColors.Color) colors.getItemAtPosition(i)).getId() == colorId) {
                colors.setSelection(i);
            }
        }
        idle();
        ((EditText) edit.findViewById(R.id.product_quantity_input)).setText(quantity);
        edit.findViewById(R.id.product_add_button).performClick();
        return shadowOf(edit).getResultIntent();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's field (if any) and presses its positive button. */
    protected static void confirmDialog(int fieldId, String text) {
        idle();   // the dialog's show listener clears its field first
        AlertDialog d = latestDialog();
        if (text != null) {
            ((EditText) d.findViewById(fieldId)).setText(text);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void popupItem(int position) {
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
        idle();
    }

    protected static void deliver(Activity host, Intent request, Intent result) {
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }
}
