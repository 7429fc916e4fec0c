/*
 * Request body naming the app for which a disposable token is requested.
 */
package pl.com.ralnonix.android.useraccount.retrofitapicient;

public class DisposableTokenRequest {

    final String appUuid;

    public DisposableTokenRequest(String appUuid) {
        this.appUuid = appUuid;
    }
}
