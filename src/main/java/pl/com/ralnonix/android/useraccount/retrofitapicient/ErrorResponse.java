/*
 * Error body of the user repository API; code 102 means wrong credentials.
 */
package pl.com.ralnonix.android.useraccount.retrofitapicient;

public class ErrorResponse {

    int code;
    String message;

    public int getCode() {
        return code;
    }
}
