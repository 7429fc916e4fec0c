/*
 * Holds the token and its creation and expiry times, all as strings, returned by the token
 * endpoints.
 */
package pl.com.ralnonix.android.useraccount.retrofitapicient;

public class AuthResponse {

    final String token;
    final String creationTime;
    final String expirationTime;

    public AuthResponse(String token, String creationTime, String expirationTime) {
        this.token = token;
        this.creationTime = creationTime;
        this.expirationTime = expirationTime;
    }

    /**
     * Yields only the token, so concatenating or logging a response produces the raw token value.
     */
    @Override
    public String toString() {
        return this.token;
    }
}
