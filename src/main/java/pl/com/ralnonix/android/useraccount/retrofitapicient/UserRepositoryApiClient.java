/*
 * Retrofit endpoints for the user session: logging in for a token, deriving a disposable per-app
 * token, revoking a token and reading the signed-in user's profile. Every call except login sends
 * the current token in the X-AuthToken header. authenticateUser must therefore succeed first, and
 * the token from its AuthResponse is reused for the other calls.
 */
package pl.com.ralnonix.android.useraccount.retrofitapicient;

import okhttp3.ResponseBody;

import pl.com.ralnonix.android.useraccount.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Each method only builds a Call; nothing goes over the network until the caller executes or
 * enqueues it.
 */
public interface UserRepositoryApiClient {

    /*
     * Logs the user and returns the authorization token.
     *
     * @returns AuthResponse object
     */
    @POST("token")
    Call<AuthResponse> authenticateUser(@Body AuthRequest authRequest);


    /*
     * Creates a disposable token for the given app, authorized with the current auth token.
     *
     * @returns AuthResponse object
     */
    @POST("client/{appUuid}/token")
    Call<AuthResponse> createDisposableToken(@Path("appUuid") String appUuid,
                                             @Body DisposableTokenRequest disposableTokenRequest,
                                             @Header("X-AuthToken") String authToken);

    /*
     * Authenticated session DESTRUCTOR, destroys the given auth token.
     */
    @DELETE("token/{token}")
    Call<ResponseBody> destroyToken(@Path("token") String token,
                                    @Header("X-AuthToken") String authToken);


    /*
    *
    * Get user profile details
    *
    * @returns User object
    *
    */
    @GET("user/me")
    Call<User> getAuthenticatedUser(@Header("X-AuthToken") String authToken);
}
