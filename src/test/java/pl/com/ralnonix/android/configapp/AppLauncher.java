package pl.com.ralnonix.android.configapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, the way Android does: the manifest's application
 * class, then its launcher activity; then prints what the home screen shows. Not part of the test
 * suite (its name matches no test pattern); run it with the README's start command while the stub
 * server of stubs/server runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(home, launch).setup().get();
        // Let the slider's answer arrive from the stub server
        for (int i = 0; i < 20; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Application: " + app.getClass().getName() + ", home: " + home.getName());
        System.out.println("Title: " + activity.getTitle());
        int[] tiles = {R.id.nav_catalog, R.id.nav_configurator, R.id.nav_locator, R.id.nav_zielone,
                R.id.nav_smart, R.id.nav_account, R.id.nav_barcodescanner, R.id.nav_help};
        for (int id : tiles) {
            View tile = activity.findViewById(id);
            if (tile.getVisibility() == View.VISIBLE) {
                System.out.println("Tile: " + String.join(" ", texts(tile)));
            }
        }
        ViewGroup drawer = activity.findViewById(R.id.navdrawer_items_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View entry = drawer.getChildAt(i);
            if (entry.getVisibility() == View.VISIBLE && !texts(entry).isEmpty()) {
                System.out.println("Drawer: " + String.join(" ", texts(entry)));
            }
        }
        androidx.viewpager.widget.ViewPager slider = activity.findViewById(R.id.slide_pager);
        int pages = slider.getAdapter() == null ? 0 : slider.getAdapter().getCount();
        System.out.println("Slider pages: " + pages + (pages == 0 ? " (splash shown)" : ""));
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
