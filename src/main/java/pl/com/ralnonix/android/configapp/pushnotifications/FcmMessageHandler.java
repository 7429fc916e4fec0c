/*
 * Reacts to Firebase data messages whose command is updateUser by fetching the authenticated user
 * again from the API. The message's userUuid must match the one kept in user data storage. A
 * successful response is saved and then reloaded into the app, while an error status or a failed
 * call clears the stored auth data.
 */
package pl.com.ralnonix.android.configapp.pushnotifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import pl.com.ralnonix.android.configapp.RalnoNixApp;
import pl.com.ralnonix.android.useraccount.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FcmMessageHandler extends FirebaseMessagingService {

    RalnoNixApp mApp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that onMessageReceived can reach the application's storage, API client and
        // auth helpers.
        mApp = (RalnoNixApp) getApplication();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages with no command, or with any other command, are ignored.
        if (!data.containsKey("command") || !data.get("command").toString().equals("updateUser")) return;

        // only refresh when the message targets the currently stored user
        String currentUserUuid = mApp.getUserDataStorage().getString("userUuid", "not-set");
        if (!currentUserUuid.equals(data.get("userUuid").toString())) return;

        Call<User> call = mApp.getUserRepositoryApiClient().getAuthenticatedUser(mApp.getAuthToken());
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    // Saving comes first so that loadUserData reads the freshly returned user.
                    mApp.saveAuthUserData(response.body());
                    mApp.loadUserData();
                } else {
                    mApp.clearAuthData();
                }

            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d("bhouse", String.valueOf(t.getMessage()));
                mApp.clearAuthData();
            }
        });


    }
}
