/*
 * Runs Robolectric checks on app start-up. The first checks that the manifest's launcher resolves
 * to MainActivity under RalnoNixApp, and that the home drawer lists the expected visible entries
 * in order. The second checks that a screen opened while the background user load is still
 * notifying its listeners does not lose the stored sign-in; two latches pause the loader thread at
 * that point so the overlap happens every run. The third checks that BitmapHelper scales a PNG
 * read from a file stream without changing its proportions.
 */
package pl.com.ralnonix.android.configapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.account.AccountActivity;
import pl.com.ralnonix.android.configapp.account.AccountTestSupport;
import pl.com.ralnonix.android.configapp.home.MainActivity;
import pl.com.ralnonix.android.useraccount.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsAppAndHomeWithDrawerEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The other tests cast the application to RalnoNixApp, so they depend on this holding.
        assertTrue(app instanceof RalnoNixApp);
        // The intent comes from the package manager, so the manifest's launcher entry is what is
        // tested, not a direct start of MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the drawer is filled
        // before it is read.
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup drawer = home.findViewById(R.id.navdrawer_items_container);
        List<String> shown = new ArrayList<>();
        // Only children that have a text view and are VISIBLE are collected, so hidden entries and
        // children without text never reach the list.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View entry = drawer.getChildAt(i);
            TextView text = entry.findViewById(R.id.navdrawer_item_text);
            if (text != null && entry.getVisibility() == View.VISIBLE) {
                shown.add(text.getText().toString());
            }
        }
        List<String> expected = new ArrayList<>();
        // Lists compare element by element, so the drawer must show exactly these entries in
        // exactly this order.
        for (int id : new int[]{R.string.nav_item_home, R.string.nav_item_catalog, R.string.nav_item_configurator,
                R.string.nav_item_barcodescanner, R.string.nav_item_locator, R.string.nav_item_account,
                R.string.nav_item_label_actions, R.string.nav_item_playgreen, R.string.nav_item_help,
                R.string.nav_item_youtube, R.string.nav_item_privacypolicy}) {
            expected.add(app.getString(id));
        }
        // No user is signed in, so the Smart Action entry stays hidden
        assertEquals(expected, shown);
    }

    @Test
    public void screenOpenedWhileTheStoredUserLoadsKeepsTheSignIn() throws Exception {
        RalnoNixApp app = (RalnoNixApp) RuntimeEnvironment.getApplication();
        // The app's own start-up load must finish first, so the load started below is the only one
        // running; await keeps polling while the lambda returns null.
        AccountTestSupport.await(() -> app.isUserDataLoading() ? null : true);
        AccountTestSupport.signIn(app);
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch opened = new CountDownLatch(1);
        // The listener holds the loader thread inside onUserDataLoaded until the screen has been
        // built, so the loader is paused in the middle of notifying its listeners.
        app.registerUserEventListener(new RalnoNixApp.AuthorizedUserEventListener() {
            @Override
            public void onUserDataLoaded(User user) {
                loading.countDown();
                try {
                    // The 5 s timeout lets the loader go on even if the main thread never counts
                    // down, so a failure does not hang the run.
                    opened.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onUserDataCleared() {
            }
        });

        // the start-up load tells its listeners on its own thread while a screen registers on the main one
        app.loadUserDataInBackground();
        // The activity must be built only once the loader is paused in the callback; otherwise the
        // two registrations would not overlap.
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        // AccountActivity is built on the main thread while the loader thread is still inside the
        // listener callback.
        Robolectric.buildActivity(AccountActivity.class).setup();
        opened.countDown();

        // After the load finishes, the token and user stored by signIn must still be there.
        AccountTestSupport.await(() -> app.isUserDataLoading() ? null : true);
        assertEquals("tok-1", app.getAuthToken());
        assertEquals("Nowak", app.getAuthorizedUser().getLastName());
    }

    @Test
    public void sampledBitmapFromAFileStreamKeepsItsProportions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes a 400x200 PNG to the app's private files, so the decode reads a real file stream.
        try (OutputStream out = app.openFileOutput("wide.png", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        try (InputStream in = app.openFileInput("wide.png")) {
            // 400x200 is requested at 100x100. The asserted 200x100 means both sides were halved,
            // which keeps the 2:1 ratio.
            Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromStream(in, 100, 100);
            assertEquals(200, bitmap.getWidth());
            assertEquals(100, bitmap.getHeight());
        }
    }
}
