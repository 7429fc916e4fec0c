/*
 * Robolectric tests of the barcode scanner screen, run against a MockWebServer whose address is
 * put in the appconf.server property. Codes reach the screen in two ways: as a camera preview
 * frame, built here as an NV21 image holding an EAN-13 code, or typed into the search dialog from
 * the menu. An accepted code leads to a HEAD request for its article path. A 200 answer starts the
 * product page, a 404 shows a not-found toast, and codes with refused characters never reach the
 * server. One test also checks that pausing frees the camera and that resuming takes it again.
 */
package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.ecatalog.ProductDisplayActivity;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.CameraSource;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.CameraSourcePreview;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {
    private static final String ARTICLE_PATH = "/ecatalog/api/catalog/article/";
    /**
     * Thirteen digits whose last digit is a valid check digit, as EAN13Writer requires when it is
     * given a full code.
     */
    private static final String KNOWN_EAN = "5901234123457";

    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        // The catalogue knows one article; any other code is answered 404
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the exact path of the known code answers 200; every other path, including
                // other codes, gets 404 with an empty body.
                return new MockResponse().setResponseCode((ARTICLE_PATH + KNOWN_EAN).equals(request.getPath()) ? 200 : 404);
            }
        });
        mServer.start();
        // Points the app's server setting at the mock server for the length of the test.
        System.setProperty("appconf.server", mServer.url("/").toString());
        // Granted before any activity is built, so the screen starts with the camera permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before shutdown so no later test sees the address of a server that is gone.
        System.clearProperty("appconf.server");
        mServer.shutdown();
    }

    @Test
    public void cameraFrameWithKnownEanOpensItsProductPage() throws Exception {
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera with id 0 so the shadow camera can open one; the
        // typed-code tests register none because they never bring the surface up.
        ShadowCamera.addCameraInfo(0, backCamera);
        Application app = RuntimeEnvironment.getApplication();
        // Gives the shadow media player an entry for the scanner sound resource, 150 ms long with
        // no preparation delay, so the sound played on a match has a known data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.scanner_sound),
                new ShadowMediaPlayer.MediaInfo(150, 0));
        BarcodeScannerActivity activity = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();

        // The preview's surface comes up and the camera starts
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        // Calls each surfaceCreated by hand, since Robolectric creates no real surface; iterating
        // over a copy keeps the loop unaffected if a callback changes the holder's list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The camera source is a private field of the activity and is read through reflection.
        CameraSource cameraSource = ReflectionHelpers.getField(activity, "mCameraSource");
        Camera.Size size = cameraSource.getPreviewSize();
        // The frame is built at the camera source's preview size and handed to the camera's
        // preview callback as if the camera had captured it.
        shadowOf(cameraSource.getCamera()).invokePreviewCallback(nv21Frame(KNOWN_EAN, size.width, size.height));

        // A one-element array lets the lambda store the intent it finds, because a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        RecordedRequest request = mServer.takeRequest();
        assertEquals("HEAD", request.getMethod());
        assertEquals(ARTICLE_PATH + KNOWN_EAN, request.getPath());
        assertEquals(AppConf.getInstance().getCatalogApiKey(), request.getHeader("X-ApiKey"));
        // After a match, the camera is released and the preview is stopped.
        assertTrue(cameraSource.getCamera() == null && !preview.isRunning());

        ProductDisplayActivity product = Robolectric.buildActivity(ProductDisplayActivity.class, started[0]).setup().get();
        WebView webView = product.findViewById(R.id.webview);
        // The product page loads the product address on the same server, ending with the scanned
        // code.
        assertEquals(mServer.url("/ecatalog/product/" + KNOWN_EAN).toString(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pauseWithTheSearchDialogOpenFreesTheCameraUntilResume() {
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        ActivityController<BarcodeScannerActivity> controller = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
        CameraSourcePreview preview = controller.get().findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        CameraSource cameraSource = ReflectionHelpers.getField(controller.get(), "mCameraSource");

        // the search dialog stops the preview; the screen is paused with the dialog open
        shadowOf(controller.get()).clickMenuItem(R.id.display_search_dialog);
        // Paused while the dialog is still showing.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing dismisses the dialog as well as releasing the camera and stopping the preview.
        assertTrue(!controller.get().mFindDialog.isShowing() && cameraSource.getCamera() == null && !preview.isRunning());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming reopens the camera and restarts the preview without surfaceCreated being called
        // again.
        assertTrue(cameraSource.getCamera() != null && preview.isRunning());
    }

    @Test
    public void typedUnknownSymbolIsReportedNotFound() throws Exception {
        BarcodeScannerActivity activity = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        searchTyped(activity, "SW-2/ZB");

        idleUntil(() -> activity.getString(R.string.product_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // The slash in the typed symbol is sent as an underscore in the path; the 404 answer gives
        // the not-found toast, and no activity starts.
        assertEquals(ARTICLE_PATH + "SW-2_ZB", mServer.takeRequest().getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void typedCodeWithRefusedCharactersIsRejected() {
        BarcodeScannerActivity activity = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        searchTyped(activity, "5901 2341");

        // The space is refused before any request: the toast appears straight after the press and
        // the server records nothing.
        assertEquals(activity.getString(R.string.invalid_ean_or_symbol), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mServer.getRequestCount());
    }

    /**
     * Opens the dialog from the menu and idles so it shows, then types the code, presses the
     * positive button and idles again to run what the press posts.
     */
    private static void searchTyped(BarcodeScannerActivity activity, String code) {
        shadowOf(activity).clickMenuItem(R.id.display_search_dialog);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.mFindDialog.findViewById(R.id.ean_field)).setText(code);
        activity.mFindDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NV21 bytes of a white frame with the EAN-13 code in its middle. */
    private static byte[] nv21Frame(String ean, int width, int height) throws Exception {
        // The code is drawn at half the frame's width and a third of its height; EAN13Writer
        // treats these as minimum sizes and may exceed them.
        BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width / 2, height / 3);
        // NV21 holds a full-size Y plane followed by interleaved chroma at quarter resolution,
        // width*height*3/2 bytes in all; for example, 640x480 gives 307200 Y bytes and 460800
        // bytes in total.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma of 0xFF everywhere makes a white frame.
        Arrays.fill(frame, 0, width * height, (byte) 0xFF);
        // Chroma of 0x80 is the neutral mid value, so the image carries no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // The top-left corner that centres the code; for example, a 320-wide code in a 640-wide
        // frame starts at x 160.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only luma is written: each dark module becomes a black pixel at its offset
                    // in the Y plane.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Runs the main looper while the frame worker and the network answer, up to 10 s. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before looping, so one that already holds returns without
        // idling.
        boolean met = condition.getAsBoolean();
        // At most 400 rounds of idling plus a 25 ms real sleep, about 10 s, which gives the frame
        // worker and the network time to finish.
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            met = condition.getAsBoolean();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(met);
    }
}
