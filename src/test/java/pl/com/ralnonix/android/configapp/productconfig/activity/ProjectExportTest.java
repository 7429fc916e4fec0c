/*
 * Tests the project configurator's export paths on a two-room project built before each test:
 * sharing through the chooser, building share content directly, duplicating a project, and
 * uploading it to a mock server. Tests reach the project menu through projectMenuItem, which opens
 * a row's popup and picks an entry by its position. The file helper maps content addresses from
 * the share intent back to files, so their text and jxl sheets can be read. The upload test points
 * the app at the server through the appconf.server system property, and clearServer removes that
 * property after every test.
 */
package pl.com.ralnonix.android.configapp.productconfig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.productconfig.ProjectShareContentBuilder;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;
import pl.com.ralnonix.android.useraccount.User;

@RunWith(RobolectricTestRunner.class)
public class ProjectExportTest extends ConfigTestSupport {

    /**
     * Created fresh by twoRoomProject for each test, along with the project it fills.
     */
    private ProductConfigActivity mActivity;
    private Project mProject;

    /** Dom: Kuchnia 2 x LM1/11 and GM1/11, Salon LM1/11 and RM2/43 (97.80 zł). */
    @Before
    public void twoRoomProject() {
        mActivity = openConfigurator();
        mProject = project("Dom");
        Room kitchen = room(mProject, "Kuchnia");
        Room lounge = room(mProject, "Salon");
        // The three numbers match the id, colorId and quantity keys the upload test reads back, so
        // 101/11 ends up with a total quantity of 3 across the two rooms.
        addProduct(mActivity, kitchen, 101, 11, 2);
        addProduct(mActivity, kitchen, 104, 11, 1);
        addProduct(mActivity, lounge, 101, 11, 1);
        addProduct(mActivity, lounge, 302, 43, 1);
        // The list is told about the products added through the DAOs so its rows and menus reflect
        // them. idle() then runs the posted UI work before any test clicks.
        mActivity.mProjectListFragment.notifyProductsChanged();
        idle();
    }

    @After
    public void clearServer() {
        // The property is read process-wide, so leaving it set would send later tests to a server
        // that has already been shut down.
        System.clearProperty("appconf.server");
    }

    /**
     * The popup button belongs to the list's second child view. idle() lets the popup show before
     * popupItem picks the entry at the given position.
     */
    private void projectMenuItem(int position) {
        ExpandableListView list = mActivity.findViewById(R.id.project_List);
        list.getChildAt(1).findViewById(R.id.pc_listitem_popmenu).performClick();
        idle();
        popupItem(position);
    }

    /** The shared file behind a content address of the app's file provider. */
    private File file(Uri uri) {
        // This works only because the provider's addresses end in the file name, which is looked
        // up under KSConfigData in the app's external files directory.
        return new File(mActivity.getExternalFilesDir(null), "KSConfigData/" + uri.getLastPathSegment());
    }

    @Test
    public void shareHandsTheTextAndBothFilesToTheChooser() throws Exception {
        // Both storage permissions are granted up front because the share path writes its two
        // files to external storage.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        projectMenuItem(0);

        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Without this flag, the app picked in the chooser could not open the content addresses
        // passed in EXTRA_STREAM.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String hash = mProject.getHash();
        // Sharing stores the project's hash, so the copy read back from the DAO carries the same
        // identifier that the text shows.
        assertEquals(hash, app().getProjectDAO().get(mProject.getId()).getHash());
        assertTrue(text.contains("Identyfikator zestawienia: " + hash));
        assertTrue(text.contains("Pomieszczenie: Kuchnia"));
        assertTrue(text.contains("Pomieszczenie: Salon"));
        // Two occurrences of the room-cost label split the text into three parts, one room-cost
        // line per room.
        assertEquals(3, text.split("Koszt pomieszczenia:").length);
        assertTrue(text.contains("Koszt całkowity: 97.80zł netto"));

        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // The spreadsheet comes first in the stream list and the text preview second. The preview
        // is named after the project and its hash.
        assertTrue(files.get(1).getLastPathSegment().endsWith("Dom_" + hash + "_Podglad.txt"));
        // The preview file holds the shared text with every line break written as CRLF.
        assertEquals(text.replace("\n", "\r\n"), new String(Files.readAllBytes(file(files.get(1)).toPath())));

        Sheet sheet = Workbook.getWorkbook(file(files.get(0))).getSheet(0);
        Map<String, String> rows = new HashMap<>();
        // Rows 0 to 3 hold the title, identifier, blank line and column names, so products start
        // at row 4. Column 1 is the symbol, column 4 the quantity and column 5 the line total.
        for (int row = 4; row < sheet.getRows(); row++) {
            // Locale.US keeps the decimal point a dot whatever the default locale is. Keying by
            // symbol also shows that LM1/11 appears in one merged row: 2 + 1 = 3 units and 3 ×
            // 18.50 = 55.50.
            rows.put(sheet.getCell(1, row).getContents(), String.format(Locale.US, "%.0f / %.2f",
                    ((NumberCell) sheet.getCell(4, row)).getValue(), ((NumberCell) sheet.getCell(5, row)).getValue()));
        }
        // The three totals add up to the project cost: 55.50 + 16.20 + 26.10 = 97.80.
        assertEquals(3, rows.size());
        assertEquals("3 / 55.50", rows.get("LM1/11"));
        assertEquals("1 / 16.20", rows.get("GM1/11"));
        assertEquals("1 / 26.10", rows.get("RM2/43"));
    }

    @Test
    public void aSecondExportOfOneBuilderHoldsOnlyItsOwnProductsWithPricesAsMoney() throws Exception {
        Project office = project("Biuro");
        addProduct(mActivity, room(office, "Hol"), 302, 43, 2);
        ProjectShareContentBuilder builder = new ProjectShareContentBuilder(mActivity, app().getRoomDAO(),
                app().getSelectedProductDAO(), app().getProductDAO());
        // The first build on the home project fills the reused builder, so the second build shows
        // whether anything carries over.
        builder.build(mProject);

        // Here the spreadsheet path is at index 1 of the array that build returns.
        Sheet sheet = Workbook.getWorkbook(new File(builder.build(office)[1])).getSheet(0);
        assertEquals(5, sheet.getRows());   // title, identifier, blank, column names, one product
        assertEquals("RM2/43", sheet.getCell(1, 4).getContents());
        assertEquals("2", sheet.getCell(4, 4).getContents());
        // Read as text, the price has two decimals: 2 × 26.10 = 52.20.
        assertEquals("52.20", sheet.getCell(5, 4).getContents());
    }

    @Test
    public void shareWithoutExternalStorageReportsTheError() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage state unknown, the export cannot write its files, so the share ends
        // with an error toast and no chooser.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        projectMenuItem(0);

        assertEquals(mActivity.getString(R.string.pc_share_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void identifierCountsEveryByteOfAPolishDate() {
        // "paź" has bytes above 0x7F; the identifier is the CRC-16 (0x1021 from 0xFFFF) of the UTF-8 text
        Project october = new Project(7, "Dom", "12 paź 2024, 10:15:00", 0f, false, "0f8e4a52-3c1d-4b7e-9a61-5d2c8b9e7f10", 1, null);
        assertEquals("5480", october.getHash());
    }

    @Test
    public void duplicateCopiesRoomsAndProducts() {
        projectMenuItem(4);   // share, separator, notes, rename, duplicate

        List<Project> projects = app().getProjectDAO().getAll();
        // The duplicate is added after the original, as the second project in the list.
        assertEquals(2, projects.size());
        Project copy = projects.get(1);
        assertEquals("Dom (kopia)", copy.getName());
        assertEquals(97.80f, copy.getCost(), 0.001f);
        List<Room> original = app().getRoomDAO().getAllByProject(mProject.getId());
        List<Room> copied = app().getRoomDAO().getAllByProject(copy.getId());
        assertEquals(2, copied.size());
        // Rooms are paired by index, which relies on getAllByProject returning the original and
        // the copied rooms in the same order.
        for (int i = 0; i < 2; i++) {
            Room o = original.get(i);
            Room c = copied.get(i);
            assertEquals(o.getName(), c.getName());
            assertEquals(o.getCost(), c.getCost());
            assertEquals(o.getProductCount(), c.getProductCount());
            assertEquals(o.getModuleCount(), c.getModuleCount());
            assertEquals(o.getFrameCount(), c.getFrameCount());
            List<SelectedProduct> op = app().getSelectedProductDAO().getAllByRoom(o.getId());
            List<SelectedProduct> cp = app().getSelectedProductDAO().getAllByRoom(c.getId());
            assertEquals(op.size(), cp.size());
            // Only the first symbol of each room is compared. The earlier size check covers how
            // many products were copied.
            assertEquals(op.get(0).getSymbol(), cp.get(0).getSymbol());
        }
        ExpandableListView list = mActivity.findViewById(R.id.project_List);
        // The list shows both projects without a manual refresh.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void sendingToSmartActionMarksTheProjectOnlyWhenAccepted() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer answers queued responses in order, so the first upload is accepted and the
        // second is refused with 401.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(401));
        server.start();
        System.setProperty("appconf.server", server.url("/").toString());
        // The signed-in user is built from JSON with only the registration flag set, so the upload
        // entry is available in the menu.
        app().setAuthorizedUser(new Gson().fromJson("{\"registeredToSmartAction\":true}", User.class));
        app().setAuthToken("token-77");

        projectMenuItem(1);   // share, Smart Action
        // The wait is capped at 10 seconds; a null result means no request arrived.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/smart/api/project", request.getPath());
        assertEquals("token-77", request.getHeader("X-AuthToken"));
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals(1, body.get("productsDbVersion").getAsInt());
        assertEquals(app().getVersion(), body.get("appVersion").getAsInt());
        assertEquals(app().getAppUUID(), body.get("deviceUuid").getAsString());
        JsonArray items = body.getAsJsonArray("products");
        Map<String, Integer> quantities = new HashMap<>();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            quantities.put(item.get("id").getAsInt() + "/" + item.get("colorId").getAsInt(), item.get("quantity").getAsInt());
        }
        // Products are merged by id and color across rooms, so 101/11 becomes a single entry of 3
        // units, 2 from the kitchen and 1 from the lounge.
        assertEquals(3, quantities.size());
        assertEquals(3, (int) quantities.get("101/11"));
        assertEquals(1, (int) quantities.get("302/43"));
        awaitToast(R.string.pc_smartaction_added);
        assertTrue(app().getProjectDAO().get(mProject.getId()).getSmartActionAdded());

        Project other = project("Biuro");
        // The second project is sent by a direct call, bypassing the menu, and takes the queued
        // 401.
        mActivity.onAddProjectToSmartAction(other);
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        awaitToast(R.string.pc_smartaction_refused);
        assertFalse(app().getProjectDAO().get(other.getId()).getSmartActionAdded());
        server.shutdown();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 seconds, and runs idle() on each pass so
     * that callbacks posted from the request can show the toast. The final assertion reports the
     * toast text that was actually seen.
     */
    private void awaitToast(int resId) throws InterruptedException {
        String expected = mActivity.getString(resId);
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
