/*
 * Runs a camera preview that detects EAN-13 barcodes, or takes a code typed into a search dialog,
 * and checks that code against the catalog API before opening ProductDisplayActivity. Detections
 * flow from the detector to a MultiProcessor, then to one tracker per barcode from
 * BarcodeTrackerFactory, then to a listener. The listener moves to the UI thread, stops the
 * preview, plays a sound and calls searchProductByEan. The preview is stopped whenever a scan or
 * the dialog takes over. It restarts on dialog dismissal (in onResume when onPause closed the
 * dialog), on a failed lookup, or on a tap on the stopped preview. mSearchInProgress keeps lookups
 * from overlapping.
 */
package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.ecatalog.ProductDisplayActivity;
import pl.com.ralnonix.android.configapp.ecatalog.apiclient.EcatalogRetrofitApiClient;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.BarcodeGraphic;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.CameraSource;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.CameraSourcePreview;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.GraphicOverlay;
import pl.com.ralnonix.android.configapp.webview.HelpWebViewActivity;
import pl.norderix.android.retrofit.RetrofitServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Search and view expanded information about a specific product.
 *
 * @see BarcodeGraphicTracker
 */
public class BarcodeScannerActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * Request code passed to the Play services error dialog; nothing in this class reads it back.
   */
  private static final int RC_HANDLE_GMS = 9001;
  private CameraSource mCameraSource;
  private CameraSourcePreview mPreview;
  private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
  private View mRootLayout;
  /**
   * Built on the first use of the search menu item, then kept and shown again on later uses.
   */
  protected AlertDialog mFindDialog = null;
  /**
   * Set before a lookup is sent and cleared in both Retrofit callbacks, so a second code arriving
   * meanwhile is dropped.
   */
  private boolean mSearchInProgress = false;
  /**
   * Set when onPause closes the search dialog, so the preview stays stopped until onResume.
   */
  private boolean mRestartPreviewOnResume = false;
  /**
   * Created lazily by getEcatalogApiClient and reused for every lookup.
   */
  private EcatalogRetrofitApiClient mCatalogueApiClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int playServicesStatus = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(getApplicationContext());
    // A missing or outdated Play services install only brings up the error dialog; setup continues
    // and the detector may then report itself not operational.
    if (playServicesStatus != ConnectionResult.SUCCESS) {
      GoogleApiAvailability.getInstance().getErrorDialog(this, playServicesStatus, RC_HANDLE_GMS).show();
    }

    mRootLayout = findViewById(R.id.barcode_activity_main_layout);

    mPreview = findViewById(R.id.preview);
    mGraphicOverlay = findViewById(R.id.graphicOverlay);

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    mGraphicOverlay.setLogicalDensity(dm.density);

    mPreview.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // The touch listener consumes the event, so performClick is called to keep click handling
        // and accessibility notified.
        view.performClick();
        return handleCameraPreviewTap(motionEvent);
      }
    });

    // Runs in onCreate, before onStart tries to start the source. If the detector is not
    // operational, mCameraSource stays null and starting does nothing.
    createCameraSource();
  }

  @Override
  protected void onStart() {
    super.onStart();

    try {
      // Passing true makes the start check the camera permission first. Any exception is only
      // logged, so the screen stays open without a preview.
      startCameraSource(true);
    } catch (Exception ex) {
      Log.d("bhouse", "Could not start camera source", ex);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The search dialog closed by onPause left the preview stopped; it starts again here.
    if (mRestartPreviewOnResume) {
      mRestartPreviewOnResume = false;
      if (!mPreview.isRunning()) {
        restartCameraSource();
      }
    }
  }

  /**
   * Stops the camera.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (mPreview != null) {
      // Frees the camera while paused; onStart, onResume after a closed dialog or a tap on the
      // preview starts it again.
      mPreview.stop();
    }
    if (mFindDialog != null && mFindDialog.isShowing()) {
      mRestartPreviewOnResume = true;
      mFindDialog.dismiss();
    }
    hideProgressDialog();
  }

  /**
   * Releases the resources associated with the camera source, the associated detectors, and the
   * rest of the processing pipeline.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mPreview != null) {
      mPreview.release();
    }

    if (mFindDialog != null && mFindDialog.isShowing()) {
      mFindDialog.dismiss();
    }
    hideProgressDialog();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.barcode_scanner, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.display_search_dialog:
        // The preview is stopped before the dialog opens; the dialog's dismiss listener restarts
        // it.
        mPreview.stop();
        displaySearchPoductDialog();
        return true;

      case R.id.help_menu_item:
        startNavigationActivity(HelpWebViewActivity.class, false);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Starts the camera source, if it exists, once the camera permission is granted. Otherwise asks
   * for the permission or points the user to the application settings.
   */
  private void startCameraSource(boolean snackbarIfRejected) throws SecurityException {
    // check if the device's camera has been granted
    if (!(!snackbarIfRejected || checkCameraAccessPermissionsGranted())) {
      // Reached only when snackbarIfRejected is true and the permission is not granted, since the
      // condition above equals snackbarIfRejected && !granted. Passing false skips the check and
      // starts directly, which is why SecurityException is declared.
      if (cameraAccessPermissionsRejected()) {
        // After a rejection, an indefinite snackbar offers a button to the app's settings page
        // instead of asking again.
        Snackbar.make(mRootLayout, R.string.permission_camera_rejected, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.dlg_button_settings, view -> {
              // Builds an intent for this package's details screen in system settings, where the
              // user can grant the camera permission by hand.
              Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package", getPackageName(), null);
              settingsIntent.setData(uri);

              startActivityForResult(settingsIntent, 110);
            })
            .show();
      } else {
        requestCameraPermission(mRootLayout, getString(R.string.permission_camera_rationale));
      }
    } else if (mCameraSource != null) {
      try {
        mPreview.start(mCameraSource, mGraphicOverlay);
        displayNotification(R.string.barcodescanner_activity_info);
      } catch (Exception e) {
        Log.e("bhouse", "Unable to start camera source.", e);
        // Releasing and nulling the source makes every later startCameraSource skip the start,
        // because that call needs a non-null source.
        mCameraSource.release();
        mCameraSource = null;
      }
    }
  }

  /**
   * Restarts the camera.
   */
  private void restartCameraSource() {
    // Unlike startCameraSource, a missing permission here always asks again and never shows the
    // settings snackbar.
    if (!checkCameraAccessPermissionsGranted()) {
      requestCameraPermission(mRootLayout, getString(R.string.permission_camera_rationale));
    } else {
      try {
        mPreview.restart();
      } catch (IOException ex) {
        Log.e("bhouse", "Unable to restart camera source.", ex);
      }
    }
  }

  /**
   * Creates the barcode detector and the camera source. A higher resolution is requested to
   * enable the barcode detector to detect small barcodes at long distances.
   */
  private void createCameraSource() {
    Context context = getApplicationContext();

    // A barcode detector is created to track barcodes.  An associated multi-processor instance
    // is set to receive the barcode detection results, track the barcodes, and maintain
    // graphics for each barcode on screen.  The factory is used by the multi-processor to
    // create a separate tracker instance for each barcode.
    BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.EAN_13).build();

    // Every tracker the factory creates reports new barcodes to this listener. The work is posted
    // to the UI thread because it stops the preview, plays a sound and starts a lookup.
    BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, new BarcodeGraphicTracker.BarcodeAutoDetectionListener() {
      @Override
      public void onNewBarcodeDetection(Barcode barcode) {
        if (barcode != null) {
          // The value is copied into a final local so the Runnable can use it.
          final String barcodeValue = barcode.displayValue;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Log.d("Bhouse", "Barcode: " + barcodeValue);
              // Stopping the preview first means no further detections start more lookups while
              // this one runs.
              mPreview.stop();
              // Each scan creates a new player, and the completion listener resets and releases it
              // once the sound ends.
              MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.scanner_sound);
              mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                  mp.reset();
                  mp.release();
                }
              });
              mp.start();
              searchProductByEan(barcodeValue);
            }
          });
        }
      }
    });

    MultiProcessor.Builder<Barcode> multiProcessorBuilder = new MultiProcessor.Builder<Barcode>(barcodeFactory);
    // A tracker survives up to 10 frames without seeing its barcode before it is treated as gone.
    // At the requested 5 fps that is about 2 seconds.
    barcodeDetector.setProcessor(multiProcessorBuilder.setMaxGapFrames(10).build());

    if (!barcodeDetector.isOperational()) {
      // Note: The first time that an app using the barcode API is installed on a device,
      // GMS will download native libraries to the device in order to do detection.
      // If that download has not yet completed, the detector will not detect any barcodes.
      //
      // isOperational() can be used to check if the required native libraries are currently
      // available.  The detectors will automatically become operational once the library
      // downloads complete on device.
      displayNotification(R.string.scanner_not_operational_error);
      Log.w("bhouse", "Detector dependencies are not yet available.");

      // Check for low storage.  If there is low storage, the native library will not be
      // downloaded, so detection will not become operational.
      IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
      // Registering a null receiver returns the current sticky broadcast for the filter. A
      // non-null result means the low-storage condition is active now.
      boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

      if (hasLowStorage) {
        Log.w("bhouse", "Low storage - detector libraries could not be downloaded");
        displayNotification(R.string.low_storage_error);
      }
    } else {
      mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
          .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
          .setRequestedPreviewSize(1600, 1024)
          .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
          .setRequestedFps(5.0f)
          .build();
    }
  }

  /**
   * onTouch handler for the SurfaceView inside of {@link CameraSourcePreview}.
   *
   * @param motionEvent Touch event.
   */
  private boolean handleCameraPreviewTap(MotionEvent motionEvent) {
    if (!mPreview.isOperational()) {
      return false;
    }

    int action = motionEvent.getAction();
    // Only the initial touch acts, so one tap restarts or focuses once while move and up events
    // are left unhandled.
    if (action != MotionEvent.ACTION_DOWN) {
      return false;
    }

    // A stopped preview, after a scan, a failed lookup or the dialog, is resumed by a tap. A
    // running preview instead focuses on the tapped point.
    if (!mPreview.isRunning()) {
      restartCameraSource();
    } else {
      focusOnTouch(motionEvent);
    }

    return true;
  }

  private void displaySearchPoductDialog() {
    // The dialog and its listeners are built once; later calls reuse the same instance.
    if (mFindDialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.custom_dialog);
      ViewGroup rootView = (ViewGroup) LayoutInflater.from(builder.getContext()).inflate(R.layout.ecatalog_find_dialog, null);
      final EditText eanEdit = rootView.findViewById(R.id.ean_field);

      mFindDialog = builder.setTitle(R.string.ean_search_dialog)
          .setView(rootView)
          .setPositiveButton(R.string.dlg_button_search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              String ean = eanEdit.getText().toString();
              // Needs at least one character, so empty input fails. Allowed characters are digits,
              // the range A to z (all ASCII letters plus the symbols between Z and a), hyphen, dot
              // and slash. For example, "12-34/5" passes and "12 34" fails on the space.
              Pattern pattern = Pattern.compile("[0-9aA-zZ\\-./]+");
              Matcher matcher = pattern.matcher(ean);
              if (!matcher.matches()) {
                displayNotification(R.string.invalid_ean_or_symbol);
              } else {
                // Slashes become underscores before the lookup; for example, "AB/12" becomes
                // "AB_12". That replaced value is also what ProductDisplayActivity later receives.
                ean = ean.replace("/", "_");
                searchProductByEan(ean);
                dialog.dismiss();
              }
            }
          })
          .setNegativeButton(R.string.dlg_button_cancel, null)
          .create();

      mFindDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
          // Cleared on every show because the same dialog instance is reused.
          eanEdit.setText("");
          final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(eanEdit, InputMethodManager.SHOW_IMPLICIT);
        }
      });

      mFindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          // Any dismissal, whether search, cancel or back, restarts the preview if it is stopped;
          // after the one by onPause, onResume does.
          if (!mPreview.isRunning() && !mRestartPreviewOnResume) {
            restartCameraSource();
          }
        }
      });
    }

    mFindDialog.show();
  }

  /**
   * Responsible for checking if the product has expanded information available.
   */
  private void searchProductByEan(String ean) {
    // Without a connection, no lookup is made and the flag is not touched; the message is shown
    // and scanning resumes.
    if (!getAppHandle().connectionPresent()) {
      // No network connection
      // Display an error message
      displayNotification(R.string.error_no_network);

      if (!mPreview.isRunning()) {
        restartCameraSource();
      }
    } else {
      // A lookup already running turns this call into a no-op, and the new code is discarded.
      if (mSearchInProgress)
        return;

      mSearchInProgress = true;
      displayProgressDialog(R.string.product_search_in_progress);

      // HEAD returns no body, so only the HTTP status of the response decides the outcome.
      Call<Void> call = getEcatalogApiClient().getProduct(ean, getAppHandle().getConfig().getCatalogApiKey());
      call.enqueue(new Callback<Void>() {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
          // Retrofit delivers these callbacks on the Android main thread, so the UI calls here
          // need no thread switch.
          hideProgressDialog();
          mSearchInProgress = false;

          // isSuccessful means a 2xx status. For example, 200 opens the product page, while 404
          // shows "not found" and restarts the preview.
          if (response.isSuccessful()) {
            Intent intent = new Intent(getApplicationContext(), ProductDisplayActivity.class);
            // The EAN as searched, after any slash replacement, becomes the product page's path
            // suffix.
            intent.putExtra(ProductDisplayActivity.INTENT_EAN_STRING, ean);
            BarcodeScannerActivity.this.startActivity(intent);
          } else {
            // Display an error message
            displayNotification(R.string.product_not_found);

            try {
              // restart can throw if the camera permission was withdrawn; the error is only
              // printed and the preview stays stopped.
              mPreview.restart();
            } catch (SecurityException | IOException e) {
              e.printStackTrace();
            }
          }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
          hideProgressDialog();
          mSearchInProgress = false;

          try {
            mPreview.restart();
          } catch (SecurityException | IOException e) {
            e.printStackTrace();
          }

          displayNotification(R.string.error_no_data_received);
          Log.d("bhouse", String.valueOf(t.getMessage()));
        }
      });
    }
  }

  private EcatalogRetrofitApiClient getEcatalogApiClient() {
    // Built once with the catalog API URL configured at that moment; later calls reuse it.
    if (mCatalogueApiClient == null) {
      mCatalogueApiClient = RetrofitServiceGenerator.createService(EcatalogRetrofitApiClient.class,
          getAppHandle().getConfig().getCatalogApiUrl(), getApplicationContext());
    }

    return mCatalogueApiClient;
  }

  protected void focusOnTouch(MotionEvent event) {
    Camera camera = mCameraSource.getCamera();
    if (camera != null) {
      // Cancels any running autofocus before the focus settings change.
      camera.cancelAutoFocus();
      Rect focusRect = calculateFocusArea(event.getX(), event.getY());

      Camera.Parameters parameters = camera.getParameters();
      // Switches from the continuous mode set at build time to auto, so the autoFocus call below
      // runs a single focus pass on the tapped area.
      if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }

      // Focus areas are set only when the camera supports at least one. Weight 1000 is the top of
      // Camera.Area's weight range.
      if (parameters.getMaxNumFocusAreas() > 0) {
        List<Camera.Area> focusAreas = new ArrayList<>();
        focusAreas.add(new Camera.Area(focusRect, 1000));
        parameters.setFocusAreas(focusAreas);
      }

      try {
        camera.cancelAutoFocus();
        camera.setParameters(parameters);
        camera.startPreview();
        // The callback is empty, so the focus result is ignored and the camera stays in auto mode
        // after the tap.
        camera.autoFocus(new Camera.AutoFocusCallback() {
          public void onAutoFocus(boolean success, Camera camera) {
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Maps a view coordinate to the camera's -1000..1000 area space and returns a 300-unit square.
   * For example, with a 1000 px wide preview and x = 750: 0.75 * 2000 - 1000 = 500, clamp gives
   * 500 - 150 = 350, and the square spans 350 to 650, centred on 500.
   */
  private Rect calculateFocusArea(float x, float y) {
    // Float.valueOf(...).intValue() truncates toward zero; for example, 499.9 becomes 499.
    int left = clamp(Float.valueOf((x / mPreview.getWidth()) * 2000 - 1000).intValue(), 300);
    int top = clamp(Float.valueOf((y / mPreview.getHeight()) * 2000 - 1000).intValue(), 300);
    return new Rect(left, top, left + 300, top + 300);
  }

  /**
   * Returns the left or top edge of a square of focusAreaSize centred on the coordinate. When |c|
   * + size/2 exceeds 1000, it returns 1000 - size or -1000 instead, so the square ends at the
   * camera's limit; with size 300 that is 700 or -1000.
   */
  private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
    int result;
    if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
      if (touchCoordinateInCameraReper > 0) {
        result = 1000 - focusAreaSize;
      } else {
        result = -1000;
      }
    } else {
      result = touchCoordinateInCameraReper - focusAreaSize / 2;
    }
    return result;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only results for REQUEST_CAMERA_PERMISSIONS_RESULTCODE are passed on; all other codes are ignored.
    // A granted camera starts the preview at once (onStart has already passed).
    if (requestCode == REQUEST_CAMERA_PERMISSIONS_RESULTCODE && onRequestCameraPermissionsResult(mRootLayout, grantResults)) {
      startCameraSource(false);
    }
  }

  @Override
  protected int getActivityLayoutResource() {
    return R.layout.activity_ecatalog_barcode_scanner;
  }

  @Override
  protected int getNavDrawerItemId() {
    return NAVDRAWER_ITEM_BARCODESCANNER;
  }
}
