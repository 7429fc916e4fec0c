/*
 * Shows the signed-in user's account screen, with email, name and balances for two optional
 * sections, buttons that open their web accounts, and a logout button. On each resume it checks
 * how many seconds have passed since the last user update. When that is past
 * AppConf.USER_PREFS_USER_UPDATE_INTERVAL and a token exists while online, it refetches the user;
 * otherwise it renders the stored user or sends the user to LoginActivity. Logout clears the
 * stored auth data, asks the server to destroy the token, then deletes the FCM token in the
 * background before returning to login.
 */
package pl.com.ralnonix.android.configapp.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import okhttp3.ResponseBody;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.AppConf;
import pl.com.ralnonix.android.configapp.BaseActivity;
import pl.com.ralnonix.android.configapp.webview.SmartWebViewActivity;
import pl.com.ralnonix.android.configapp.webview.ZieloneWebViewActivity;
import pl.com.ralnonix.android.useraccount.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountActivity extends BaseActivity implements BaseActivity.SubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        findViewById(R.id.logout_button).setOnClickListener((View view) -> logoutUser());

        findViewById(R.id.zielone_button).setOnClickListener((View view) -> {
            // The smart button below makes the same call, differing only in key string and target
            // activity.
            goToWebAccount("Q5ybg58zOi5sJ77daL7Z5Xq8xeI0QIqQ", ZieloneWebViewActivity.class, false);
        });

        // The smart section is shown only for a user who is registered to it; a refresh of the
        // user data can show it later (prepareUserDataUi), so its button always gets its listener.
        User user = getAppHandle().getAuthorizedUser();
        Button smartActionExtAcc = findViewById(R.id.smart_button);
        smartActionExtAcc.setOnClickListener((View view) -> {
            goToWebAccount("1q7QbJ5xCtY1FX9O7rvj97VS6JDDVg77", SmartWebViewActivity.class, false);
        });
        if(user != null && user.isRegisteredToSmartAction()) {
            findViewById(R.id.smart_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.smart_container).setVisibility(View.GONE);
        }

    }

    @Override
    protected int getActivityLayoutResource() {

        return R.layout.activity_account;
    }

    @Override
    protected int getNavDrawerItemId() {
        return NAVDRAWER_ITEM_ACCOUNT;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Both values are in seconds; e.g. last update 1000, now 1700, interval 600 gives 700 >
        // 600, so a refresh is allowed, while a gap of exactly 600 is not.
        Long lastUpdate = mApp.getLastUserUpdateTime();
        Long currentTime = System.currentTimeMillis() / 1000L;

        checkAuthenticatedUser((currentTime - lastUpdate) > AppConf.USER_PREFS_USER_UPDATE_INTERVAL);

    }

    /**
     * Refreshes the user from the server only when online, allowed by the interval and holding a
     * token; every other path renders whatever user is already stored.
     */
    private void checkAuthenticatedUser(boolean canUpdate) {

        if (mApp.connectionPresent() && canUpdate && !TextUtils.isEmpty(mApp.getAuthToken())) {

            displayProgressDialog(getString(R.string.acc_update_data));

            // The progress dialog opened above is hidden in each callback branch, so every outcome
            // closes it.
            mApp.getUserRepositoryApiClient().getAuthenticatedUser(mApp.getAuthToken()).enqueue(new Callback<User>() {

                @Override
                public void onResponse(Call<User> call, Response<User> response) {

                    hideProgressDialog();

                    if (response.isSuccessful()) {

                        // The response is saved and reloaded, and the UI is built from
                        // getAuthorizedUser rather than the raw body, so the screen shows the same
                        // state the app now holds.
                        mApp.saveAuthUserData(response.body());

                        mApp.loadUserData();

                        prepareUserDataUi(mApp.getAuthorizedUser());
                    } else if (response.code() == 401) {
                        mApp.clearAuthData();
                        Intent login_intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(login_intent);
                        finish();
                    } else {
                        // Other HTTP errors and network failures keep the stored user and render
                        // it.
                        prepareUserDataUi(mApp.getAuthorizedUser());
                    }

                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    hideProgressDialog();
                    Log.d("bhouse", String.valueOf(t.getMessage()));
                    prepareUserDataUi(mApp.getAuthorizedUser());
                }
            });

        } else {

            // Without a token the login screen is started, yet prepareUserDataUi below still runs;
            // it does nothing for a null user.
            if(TextUtils.isEmpty(mApp.getAuthToken())) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }

            prepareUserDataUi(mApp.getAuthorizedUser());

        }
    }

    /**
     * The token is read before clearAuthData so it can still be sent to destroyToken. Success and
     * failure both go on to unregisterFromGCM, so local logout completes whatever the server
     * answers. With no token nothing happens and no dialog appears.
     */
    protected void logoutUser() {
        if(!TextUtils.isEmpty(mApp.getAuthToken())) {

            String accessToken = mApp.getAuthToken();

            mApp.clearAuthData();

            displayProgressDialog(getString(R.string.acc_logging_out));

            mApp.getUserRepositoryApiClient().destroyToken(accessToken, accessToken).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    unregisterFromGCM();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    Log.d("bhouse", "logout exception: " + t.getMessage());

                    unregisterFromGCM();
                }
            });
        }
    }

    /**
     * deleteToken is blocking network I/O, so it runs on the AsyncTask worker thread.
     * onPostExecute runs on the main thread, hides the dialog that logoutUser opened and
     * navigates; an IOException is only logged and logout still finishes.
     */
    protected void unregisterFromGCM() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    FirebaseInstanceId.getInstance().deleteToken("YOUR_GCM_SENDER_ID", "FCM");
                } catch (IOException ex) {
                    Log.e("bhouse", ex.toString());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                hideProgressDialog();
                displayNotification(getString(R.string.acc_logout_message));
                startNavigationActivity(LoginActivity.class, true);
            }
        }.execute(null, null, null);
    }

    /**
     * A null user leaves the views unchanged.
     */
    protected void prepareUserDataUi(User user) {

        if (user != null) {

            ((TextView) findViewById(R.id.email_field)).setText(user.getEmail());

            ((TextView) findViewById(R.id.name_field)).setText(getString(R.string.acc_user_name, user.getFirstName(), user.getLastName()));

            // An unregistered user gets the activate label instead; the container's visibility is
            // not touched here. A missing balance property shows "0".
            if(user.isRegisteredToGreenAction()) {
                findViewById(R.id.zielone_container).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.zielone_accountBallance)).setText(user.getProperty("zielone.kontakt-simon.com.pl", "accountBallance", "0"));
            } else {
                ((Button) findViewById(R.id.zielone_button)).setText(R.string.acc_activate_account);
            }

            // The container is only ever shown here, never hidden; onCreate sets its initial
            // visibility.
            if(user.isRegisteredToSmartAction()) {
                findViewById(R.id.smart_container).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.smart_accountBallance)).setText(user.getProperty("mobilny.kontakt-simon.com.pl", "accountBallance", "0"));
            }
        }
    }
}
