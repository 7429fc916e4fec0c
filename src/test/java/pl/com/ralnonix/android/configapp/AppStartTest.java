package pl.com.ralnonix.android.configapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.home.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsAppAndHomeWithDrawerEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RalnoNixApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup drawer = home.findViewById(R.id.navdrawer_items_container);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View entry = drawer.getChildAt(i);
            TextView text = entry.findViewById(R.id.navdrawer_item_text);
            if (text != null && entry.getVisibility() == View.VISIBLE) {
                shown.add(text.getText().toString());
            }
        }
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.nav_item_home, R.string.nav_item_catalog, R.string.nav_item_configurator,
                R.string.nav_item_barcodescanner, R.string.nav_item_locator, R.string.nav_item_account,
                R.string.nav_item_label_actions, R.string.nav_item_playgreen, R.string.nav_item_help,
                R.string.nav_item_youtube, R.string.nav_item_privacypolicy}) {
            expected.add(app.getString(id));
        }
        // No user is signed in, so the Smart Action entry stays hidden
        assertEquals(expected, shown);
    }
}
