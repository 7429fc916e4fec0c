/*
 * Signs a user in with email and password. The login click checks network, email format and
 * non-empty fields, shows a progress dialog, then first obtains an FCM registration id in the
 * background when needed. It then sends the credentials, app UUID and that id to the
 * authentication API. On success the returned token is used to fetch the user, and both are
 * stored, a "login" analytics event is logged and AccountActivity opens; each failure path hides
 * the dialog and shows a message. Separate buttons open the configured reset-password and
 * registration URLs in a browser.
 */
package pl.com.ralnonix.android.configapp.account;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.IOException;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.useraccount.User;
import pl.com.ralnonix.android.useraccount.retrofitapicient.AuthRequest;
import pl.com.ralnonix.android.useraccount.retrofitapicient.AuthResponse;
import pl.com.ralnonix.android.useraccount.retrofitapicient.ErrorResponse;
import pl.com.ralnonix.android.useraccount.retrofitapicient.UserRepositoryApiClient;
import pl.norderix.android.BirdHouseUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements BaseActivity.SubActivity {

    protected EditText mEmailTextField;
    protected EditText mPasswordTextField;
    /**
     * Holds the token between a successful authentication and fetchUserData; it is only persisted
     * once the user fetch succeeds.
     */
    protected String mAuthToken;
    protected UserRepositoryApiClient mApiClient;
    /**
     * Cached across login attempts in this activity instance; an empty value from a failed fetch
     * makes the next attempt try again, since getGCMRegId tests it with TextUtils.isEmpty.
     */
    String mGcmRegId;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mApiClient = getAppHandle().getUserRepositoryApiClient();

        mEmailTextField = findViewById(R.id.user_email_input);
        mPasswordTextField = findViewById(R.id.user_password_input);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                if (!getAppHandle().connectionPresent()) {
                    displayNotification(R.string.error_no_network);
                    return;
                }

                if (!BirdHouseUtils.isValidEmail(mEmailTextField.getText().toString())) {
                    displayNotification(R.string.acc_wrong_email_error);
                    return;
                }

                if (!TextUtils.isEmpty(mEmailTextField.getText().toString())
                        && !TextUtils.isEmpty(mPasswordTextField.getText().toString())
                        ) {
                    // The dialog stays open across the token fetch and both API calls; whichever
                    // callback ends the flow hides it.
                    displayProgressDialog(R.string.acc_logging_in);
                    authorizeUser();
                } else {
                    displayNotification(R.string.acc_empty_fields_error);
                }
            }
        });

        findViewById(R.id.reset_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAppHandle().getConfig().getUserResetPasswordUrl()));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAppHandle().getConfig().getUserRegisterUrl()));
                startActivity(browserIntent);
            }
        });

    }

    /**
     * Authentication always passes through getGCMRegId, which calls authorizeUserAgainstApi itself
     * once an id is available or not needed.
     */
    protected void authorizeUser() {
        getGCMRegId();
    }

    protected void authorizeUserAgainstApi() {

        // mGcmRegId can be null when Play services are unavailable and no id was fetched, or empty
        // when the fetch failed.
        AuthRequest request = new AuthRequest(mEmailTextField.getText().toString(), mPasswordTextField.getText().toString(), getAppHandle().getAppUUID(), mGcmRegId);

        mApiClient.authenticateUser(request).enqueue(new Callback<AuthResponse>() {

            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {

                if (response.isSuccessful()) {

                    // The dialog is not hidden here; fetchUserData hides it when its call
                    // completes.
                    mAuthToken = response.body().toString();

                    fetchUserData();

                } else {

                    // Any exception while reading or parsing the error body leaves errorResponse
                    // null, which selects the generic message.
                    ErrorResponse errorResponse = null;

                    Gson gson = new Gson();

                    try {
                        errorResponse = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                    } catch (Exception ex) {
                        Log.d("bhouse", "Error response creating exception: " + ex.getMessage());
                    }

                    Integer message = R.string.acc_login_error_app_message;

                    if (errorResponse != null) {
                        // Only error code 102 maps to the bad-credentials message; e.g. code 101
                        // or an unparseable body shows the generic app error.
                        if (errorResponse.getCode() == 102) {
                            message = R.string.acc_login_error_credentials_message;
                        }
                    } else {
                        Log.d("bhouse", "ErrorResponse is null");
                    }

                    hideProgressDialog();

                    displayNotification(message);
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {

                // Transport failures such as no connection or a timeout land here, not in
                // onResponse.
                Log.d("bhouse", String.valueOf(t.getMessage()));

                hideProgressDialog();

                displayNotification(R.string.acc_login_error_network_message);
            }
        });
    }

    protected void fetchUserData() {

        mApiClient.getAuthenticatedUser(mAuthToken).enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {

                hideProgressDialog();

                if (response.isSuccessful()) {

                    // The token and user are stored before getAuthorizedUser is read, because the
                    // analytics uuid comes from that stored user.
                    getAppHandle().storeAuthUserData(mAuthToken, response.body());

                    Bundle bundle = new Bundle();
                    bundle.putString("uuid", getAppHandle().getAuthorizedUser().getUuid());

                    FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("login", bundle);

                    startNavigationActivity(AccountActivity.class, false);
                } else {
                    // On a failed fetch nothing is persisted, so the token in mAuthToken is not
                    // kept beyond this activity.
                    displayNotification(R.string.acc_login_error_fetch_message);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d("bhouse", String.valueOf(t.getMessage()));

                hideProgressDialog();

                displayNotification(R.string.acc_login_error_fetch_message);
            }
        });
    }

    @Override
    protected int getActivityLayoutResource() {
        return R.layout.activity_login;
    }

    /**
     * If Play services are unavailable or an id is already cached, authentication proceeds at
     * once. Otherwise getToken, a blocking call, runs on the worker thread, and onPostExecute on
     * the main thread stores the result and continues. An IOException yields an empty id, and
     * login still proceeds with it.
     */
    protected void getGCMRegId() {
        if (getAppHandle().checkPlayServices() && TextUtils.isEmpty(mGcmRegId)) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String regId = "";

                    try {
                        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                        regId = instanceID.getToken("YOUR_GCM_SENDER_ID", "FCM");
                    } catch (IOException ex) {
                        Log.e("bhouse", ex.toString());
                    }

                    return regId;
                }

                @Override
                protected void onPostExecute(final String regId) {
                    mGcmRegId = regId;
                    authorizeUserAgainstApi();
                }
            }.execute(null, null, null);

        } else {
            authorizeUserAgainstApi();
        }
    }
}
