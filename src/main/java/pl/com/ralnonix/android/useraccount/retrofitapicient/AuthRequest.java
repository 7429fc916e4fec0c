/*
 * Login request body with the user's credentials and device identifiers; a JSON converter such as
 * Gson turns each field name into a key.
 */
package pl.com.ralnonix.android.useraccount.retrofitapicient;

public class AuthRequest {

    final String email;
    final String password;
    final String deviceId;
    final String gcmRegId;

    public AuthRequest(String email, String password, String deviceId, String gcmRegId) {
        this.email = email;
        this.password = password;
        this.deviceId = deviceId;
        this.gcmRegId = gcmRegId;
    }
}
