/*
 * Declares one HEAD call that checks whether a catalog article exists for an EAN, without fetching
 * a body.
 */
package pl.com.ralnonix.android.configapp.ecatalog.apiclient;

import retrofit2.Call;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface EcatalogRetrofitApiClient {
  @HEAD("catalog/article/{ean}")
  Call<Void> getProduct(@Path("ean") String ean, @Header("X-ApiKey") String apiKey);
}
