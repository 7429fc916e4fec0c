/*
 * Robolectric tests of the product configurator. Projects hold rooms, rooms hold selected products
 * with a colour and quantity, and every room and project keeps a stored cost and counts.
 * ConfigTestSupport supplies the shared steps: storing projects and rooms, feeding products
 * through the activity's result handling, driving the edit screen, dialogs and popups, and closing
 * the DAOs around each test. The tests act through taps, menus and confirmed dialogs, then read
 * rows back through the DAOs, so they check what was persisted and not only what is shown. Costs
 * are floats and are compared with a tolerance of 0.001.
 */
package pl.com.ralnonix.android.configapp.productconfig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Locale;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.home.MainActivity;
import pl.com.ralnonix.android.configapp.productconfig.dao.SelectedProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.favproducts.FavouriteProductListDialog;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;

@RunWith(RobolectricTestRunner.class)
public class ProductConfigActivityTest extends ConfigTestSupport {

    /**
     * Asserts the list holds exactly one item and returns it, so a duplicate or a lost row fails
     * here.
     */
    private static <T> T single(List<T> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }

    /**
     * Only visible rows exist as child views, so the adapter position is shifted by the first
     * visible position to find the row, and then its popup menu button is tapped.
     */
    private static void rowMenu(ExpandableListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.pc_listitem_popmenu).performClick();
        idle();
    }

    /**
     * Expands the first project and taps its first room; the returned list is the room's product
     * list that this tap brings up.
     */
    private ListView openFirstRoom(ProductConfigActivity a) {
        ExpandableListView projects = a.findViewById(R.id.project_List);
        projects.expandGroup(0);
        idle();
        projects.performItemClick(null, 2, 0);   // header, project, its first room
        idle();
        return a.findViewById(R.id.selected_product_List);
    }

    @Test
    public void projectsAndRoomsFromTheHomeTile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_configurator).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ProductConfigActivity a = Robolectric.buildActivity(ProductConfigActivity.class, started).setup().get();
        idle();
        // With no stored project, the empty-state notice is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_projects_info).getVisibility());

        a.findViewById(R.id.fab_add_project).performClick();
        // A name made only of spaces is refused like an empty one: a toast appears and no project
        // is stored.
        confirmDialog(R.id.pc_project_name_txt, "  ");
        assertEquals(a.getString(R.string.pc_new_project_empty_name), ShadowToast.getTextOfLatestToast());
        assertTrue(app().getProjectDAO().getAll().isEmpty());
        a.findViewById(R.id.fab_add_project).performClick();
        confirmDialog(R.id.pc_project_name_txt, "Dom");
        Project p = single(app().getProjectDAO().getAll());
        assertEquals(View.GONE, a.findViewById(R.id.no_projects_info).getVisibility());

        // a project without rooms asks for one
        ExpandableListView list = a.findViewById(R.id.project_List);
        // Position 1 is the project; tapping a project with no rooms opens the new-room dialog
        // instead of a room.
        list.performItemClick(null, 1, 0);
        confirmDialog(R.id.pc_room_name_txt, "");
        // An empty room name is refused with its own toast.
        assertEquals(a.getString(R.string.pc_new_room_empty_name), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 0);
        confirmDialog(R.id.pc_room_name_txt, "Kuchnia");
        Room kitchen = single(app().getRoomDAO().getAllByProject(p.getId()));

        rowMenu(list, 1);
        popupItem(0);   // notes
        confirmDialog(R.id.pc_project_comments_txt, "Gniazda przy blacie");
        rowMenu(list, 1);
        popupItem(1);   // rename
        confirmDialog(R.id.pc_project_name_txt, "Dom letni");
        // Read back from the DAO so the checks see what was stored, not the object held here.
        p = app().getProjectDAO().get(p.getId());
        assertEquals("Dom letni", p.getName());
        assertEquals("Gniazda przy blacie", p.getComments());
        // Position 2 is the room row, whose menu starts with rename.
        rowMenu(list, 2);
        popupItem(0);   // rename the room
        confirmDialog(R.id.pc_room_name_txt, "Salon");
        assertEquals("Salon", app().getRoomDAO().get(kitchen.getId()).getName());

        // deleting a room takes its cost off the project
        Room hall = room(p, "Hol");
        // Products go straight through storeSelectedProduct rather than the edit screen: 2 units
        // in the renamed room and 1 in Hol.
        addProduct(a, kitchen, 101, 11, 2);
        addProduct(a, hall, 301, 43, 1);
        // The project list is told of the change so its totals are recomputed.
        a.mProjectListFragment.notifyProductsChanged();
        idle();
        // 51.50 = 37.00 for the two units in the renamed room (2 x 18.50) plus 14.50 for the one
        // in Hol.
        assertEquals(51.50f, app().getProjectDAO().get(p.getId()).getCost(), 0.001f);
        rowMenu(list, 2);
        popupItem(1);
        confirmDialog(0, null);
        // Deleting room row 2, the renamed room, removes its products and their 37.00: 51.50 -
        // 37.00 = 14.50.
        assertEquals(14.50f, app().getProjectDAO().get(p.getId()).getCost(), 0.001f);
        assertTrue(app().getSelectedProductDAO().getAllByRoom(kitchen.getId()).isEmpty());

        rowMenu(list, 1);
        popupItem(5);   // share, separator, notes, rename, duplicate, delete
        confirmDialog(0, null);
        // Deleting the project removes all its rooms as well, so both tables are empty and the
        // empty-state notice returns.
        assertTrue(app().getProjectDAO().getAll().isEmpty());
        assertTrue(app().getRoomDAO().getAll().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_projects_info).getVisibility());
    }

    @Test
    public void addingAndEditingAProductUpdatesTheTotals() {
        Project p = project("Dom");
        Room r = room(p, "Salon");
        // The project and room are stored before the configurator opens, so its list shows them at
        // once.
        ProductConfigActivity a = openConfigurator();
        openFirstRoom(a);
        // The room header shows the name of the opened room.
        assertEquals("Salon", ((TextView) a.findViewById(R.id.list_header_room)).getText().toString());

        a.findViewById(R.id.fab_add_product).performClick();
        idle();
        ExpandableListView products = a.findViewById(R.id.product_List);
        products.expandGroup(0);   // switches of the first series
        idle();
        // Position 0 is the expanded group's header, so position 1 is its first product; the tap
        // starts the edit screen for a result.
        products.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectedProductEditActivity.ADD_PRODUCT_REQUEST, pick.requestCode);
        // The edit screen runs as its own activity with colour 43 and quantity 3, and its result
        // intent is delivered back to the configurator as RESULT_OK.
        deliver(a, pick.intent, runEditScreen(pick.intent, 43, "3"));

        SelectedProduct sp = single(app().getSelectedProductDAO().getAllByRoom(r.getId()));
        // The symbol here ends in a slash and the colour id; the picture name is that symbol in
        // lower case with an underscore in place of the slash.
        assertEquals("LM1/43", sp.getSymbol());
        assertEquals("lm1_43", sp.getPictureFilename());
        // 74.70 is 3 units at 24.90 each.
        assertEquals(74.70f, sp.getPrice(), 0.001f);
        Room stored = app().getRoomDAO().get(r.getId());
        assertEquals(3, (int) stored.getProductCount());
        // Here each of the 3 units counts as one module.
        assertEquals(3, (int) stored.getModuleCount());
        assertEquals(74.70f, stored.getCost(), 0.001f);
        assertEquals(74.70f, app().getProjectDAO().get(p.getId()).getCost(), 0.001f);
        // back on the room's list, which warns of 0 frame places for 3 modules
        ListView list = a.findViewById(R.id.selected_product_List);
        // The list holds one row more than the room's products; position 1, tapped below, is the
        // only product.
        assertEquals(2, list.getCount());
        TextView warning = a.findViewById(R.id.frame_count_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The warning text is filled in with 0 frame places and 3 modules.
        assertEquals(String.format(a.getString(R.string.pc_frame_count_warning), 0, 3), warning.getText().toString());

        list.performItemClick(null, 1, 0);
        pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectedProductEditActivity.EDIT_PRODUCT_REQUEST, pick.requestCode);
        // An edit request carries the product's current colour so the edit screen can preselect
        // it.
        assertEquals(43, pick.intent.getIntExtra(SelectedProductEditActivity.INTENT_REQ_SELECTED_PRODUCT_COLOR, 0));
        // Changing to colour 48 and quantity 2 modifies the existing row rather than adding a
        // second one, as single below confirms.
        deliver(a, pick.intent, runEditScreen(pick.intent, 48, "2"));

        sp = single(app().getSelectedProductDAO().getAllByRoom(r.getId()));
        assertEquals("LM1/48", sp.getSymbol());
        // 49.80 is 2 x 24.90, so this colour has the same unit price; the room and project both
        // drop from 74.70 to 49.80.
        assertEquals(49.80f, sp.getPrice(), 0.001f);
        stored = app().getRoomDAO().get(r.getId());
        assertEquals(2, (int) stored.getProductCount());
        assertEquals(2, (int) stored.getModuleCount());
        assertEquals(49.80f, app().getProjectDAO().get(p.getId()).getCost(), 0.001f);
    }

    @Test
    public void deletingAProductRecomputesRoomAndProject() {
        Project p = project("Dom");
        Room r = room(p, "Salon");
        ProductConfigActivity a = openConfigurator();
        // Products are added before the room opens, so its list shows both on entry.
        addProduct(a, r, 101, 11, 2);
        addProduct(a, r, 302, 11, 1);
        ListView list = openFirstRoom(a);

        // Row 1 is the first product; item 0 of its popup deletes it once the confirm dialog is
        // accepted.
        list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.pc_sellistitem_popmenu).performClick();
        idle();
        popupItem(0);
        confirmDialog(0, null);

        // Only the second product remains.
        assertEquals(302, (int) single(app().getSelectedProductDAO().getAllByRoom(r.getId())).getProductId());
        Room stored = app().getRoomDAO().get(r.getId());
        assertEquals(1, (int) stored.getProductCount());
        // With only that product left, the room has no modules and two frame places, and its 17.60
        // is the whole project's cost.
        assertEquals(0, (int) stored.getModuleCount());
        assertEquals(2, (int) stored.getFrameCount());
        assertEquals(17.60f, app().getProjectDAO().get(p.getId()).getCost(), 0.001f);
        // Two rows: the remaining product plus the list's extra row.
        assertEquals(2, list.getCount());

        // The back button returns to the project list, where the project is expanded so its room
        // appears at position 2.
        a.findViewById(R.id.fab_back).performClick();
        idle();
        ExpandableListView projects = a.findViewById(R.id.project_List);
        projects.expandGroup(0);
        idle();
        TextView roomCost = projects.getChildAt(2).findViewById(R.id.pc_listitem_roomcost_txt);
        // The expected text uses the same default locale with grouping, so the check holds
        // whatever separators that locale uses.
        assertEquals(String.format(Locale.getDefault(), "%1$,.2f zł", 17.60f), roomCost.getText().toString());
    }

    @Test
    public void favouriteMarkedInTheEditScreenIsAddedFromTheFavourites() {
        Project p = project("Dom");
        Room r = room(p, "Salon");
        ProductConfigActivity a = openConfigurator();
        openFirstRoom(a);
        a.findViewById(R.id.fab_add_product).performClick();
        idle();
        ExpandableListView products = a.findViewById(R.id.product_List);
        products.expandGroup(1);   // sockets
        idle();
        products.performItemClick(null, 3, 0);   // the double socket
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;

        SelectedProductEditActivity edit = Robolectric.buildActivity(SelectedProductEditActivity.class, request).setup().get();
        // The double socket's edit screen lists one required product alongside it.
        assertEquals(1, ((LinearLayout) edit.findViewById(R.id.reqproducts_list)).getChildCount());
        // Marking the product as a favourite takes effect on the tap, with a toast, before any
        // add.
        edit.findViewById(R.id.checkbox_fav).performClick();
        assertEquals(a.getString(R.string.pc_fav_product_added), ShadowToast.getTextOfLatestToast());
        // Cancelling finishes the edit screen without adding, so the room stays empty until the
        // favourites step.
        edit.findViewById(R.id.product_add_cancel_button).performClick();
        assertTrue(edit.isFinishing());

        // Back from the product catalogue to the room, where the favourites button opens the
        // favourites dialog fragment.
        a.findViewById(R.id.fab_back_2).performClick();
        idle();
        a.findViewById(R.id.fab_fav_products).performClick();
        idle();
        FavouriteProductListDialog favourites = null;
        // The dialog is found by type among the activity's fragments, since no tag for it is used
        // here.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavouriteProductListDialog) favourites = (FavouriteProductListDialog) f;
        }
        assertNotNull(favourites);
        RecyclerView grid = favourites.getView().findViewById(R.id.fav_list);
        // The first favourite is the product marked above; tapping it starts the edit screen for a
        // result, just as the catalogue list does.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(105, pick.intent.getIntExtra(SelectedProductEditActivity.INTENT_REQ_PRODUCT_ID, 0));
        deliver(a, pick.intent, runEditScreen(pick.intent, 2011, "1"));

        SelectedProduct sp = single(app().getSelectedProductDAO().getAllByRoom(r.getId()));
        assertEquals("GM2/AB11", sp.getSymbol());
        // One unit of this product counts as two modules.
        assertEquals(2, (int) app().getRoomDAO().get(r.getId()).getModuleCount());
    }

    @Test
    public void costsAndCountsSumPerRoomAndProject() {
        ProductConfigActivity a = openConfigurator();
        Project home = project("Dom");
        Project office = project("Biuro");
        Room kitchen = room(home, "Kuchnia");
        Room lounge = room(home, "Salon");
        Room hall = room(office, "Hol");
        addProduct(a, kitchen, 101, 11, 2);   // 2 x 18.50, one place each
        addProduct(a, kitchen, 302, 43, 1);   // 26.10, two places
        addProduct(a, lounge, 104, 2011, 3);  // 3 x 19.90
        addProduct(a, hall, 901, 48, 2);      // 2 x 10.80

        SelectedProductDAO dao = app().getSelectedProductDAO();
        // Per-room stats are built from every stored selected product, and the project totals are
        // then summed from those stats.
        SparseArray<SelectedProductDAO.RoomStats> rooms = dao.getCostForRooms();
        assertEquals(3, rooms.get(kitchen.getId()).productCount);
        // Kitchen: 2 x 18.50 + 26.10 = 63.10, over 3 units (2 + 1).
        assertEquals(63.10f, rooms.get(kitchen.getId()).cost, 0.001f);
        SparseArray<Float> projects = dao.getCostForProjects(rooms);
        // Home: 63.10 for the kitchen plus 3 x 19.90 = 59.70 for the lounge, giving 122.80;
        // office: 2 x 10.80 = 21.60.
        assertEquals(122.80f, projects.get(home.getId()), 0.001f);
        assertEquals(21.60f, projects.get(office.getId()), 0.001f);
        // The stored project cost already matches without notifyProductsChanged being called, so
        // adding through storeSelectedProduct keeps it up to date.
        assertEquals(122.80f, app().getProjectDAO().get(home.getId()).getCost(), 0.001f);
        Room k = app().getRoomDAO().get(kitchen.getId());
        assertEquals(2, (int) k.getModuleCount());
        // Two modules from the first product and two frame places from the second.
        assertEquals(2, (int) k.getFrameCount());
        Room h = app().getRoomDAO().get(hall.getId());
        assertEquals(0, (int) h.getModuleCount());
        // The hall has frame places but no modules.
        assertEquals(2, (int) h.getFrameCount());
    }

    @Test
    public void frameWarningShowsForNewRoomsWithUnequalCountsWhileSwitchedOn() {
        ProductConfigActivity a = openConfigurator();
        Project p = project("Dom");
        Room lounge = room(p, "Salon");
        Room attic = new Room(p.getId(), "Strych");   // version 0: from before frame counting
        app().getRoomDAO().store(attic);
        // Both rooms end up with unmatched counts: the lounge has 2 modules and no frame places,
        // and the attic has 1 module.
        addProduct(a, lounge, 101, 11, 2);
        addProduct(a, attic, 101, 11, 1);
        a.mProjectListFragment.notifyProductsChanged();
        ExpandableListView list = a.findViewById(R.id.project_List);
        list.expandGroup(0);
        idle();
        // Child 2 is the lounge, stored with version 8, so it warns; child 3 is the attic, at
        // version 0, so it does not.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.pc_listitem_frame_warning).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.pc_listitem_frame_warning).getVisibility());

        Menu menu = ((Toolbar) a.findViewById(R.id.app_toolbar)).getMenu();
        // Toggles the warning setting off through the toolbar menu; the stored preference follows
        // and the lounge's warning hides.
        menu.performIdentifierAction(R.id.display_frame_warnings_menu_item, 0);
        idle();
        assertFalse(a.getDisplayFrameCountWarnigsPref());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.pc_listitem_frame_warning).getVisibility());
        // Toggled back on before the next check.
        menu.performIdentifierAction(R.id.display_frame_warnings_menu_item, 0);
        addProduct(a, lounge, 302, 11, 1);   // two frame places for two modules
        a.mProjectListFragment.notifyProductsChanged();
        idle();
        assertTrue(a.getDisplayFrameCountWarnigsPref());
        // With the setting on again, the lounge no longer warns because its 2 modules now match
        // its 2 frame places.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.pc_listitem_frame_warning).getVisibility());
    }

    @Test
    public void aRoomTheDatabaseRefusesIsNotReportedAsStored() {
        Project p = project("Dom");
        Room nameless = new Room(p.getId(), null);   // the room's name is NOT NULL
        // store reports a refused insert by returning false and leaves the id unset rather than
        // throwing.
        assertFalse(app().getRoomDAO().store(nameless));
        assertNull(nameless.getId());
    }

    @Test
    public void aProductSurvivesSerialization() throws Exception {
        Product product = app().getProductDAO().get(101);
        // The colour list is read before writing, so the round trip is checked with it filled in.
        product.getColorList();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(product);

        Product copy = (Product) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The copy must answer the price and EAN lookups for colour 43 exactly as the original
        // does.
        assertEquals(product.getPriceForColor(43), copy.getPriceForColor(43));
        assertEquals(product.getEanForColor(43), copy.getEanForColor(43));
        assertEquals(product.getColorList().size(), copy.getColorList().size());
    }

    @Test
    public void anUnknownProductIsRefused() {
        Project p = project("Dom");
        Room r = room(p, "Salon");
        ProductConfigActivity a = openConfigurator();
        // An id that no product has; the configurator still starts the edit screen, which then
        // refuses it.
        a.onProductItemSelected(9999, r.getId());
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        SelectedProductEditActivity edit = Robolectric.buildActivity(SelectedProductEditActivity.class, pick.intent).setup().get();
        // The edit screen finishes during setup and shows the not-found toast.
        assertTrue(edit.isFinishing());
        assertEquals(a.getString(R.string.pc_product_not_found), ShadowToast.getTextOfLatestToast());
    }
}
