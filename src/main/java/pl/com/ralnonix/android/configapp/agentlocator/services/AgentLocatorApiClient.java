/*
 * Declares two Retrofit calls that both issue a GET to index.php under the client's base URL. One
 * searches around a latitude/longitude pair and the other by postal code, and each also sends
 * radius, agent type and a version number as query parameters.
 */
package pl.com.ralnonix.android.configapp.agentlocator.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AgentLocatorApiClient {
    @GET("index.php")
    Call<AgentLocatorServiceResponse> findByLocation(
            @Query("lat") Double lat,
            @Query("lon") Double lon,
            @Query("radius") Integer radius,
            @Query("type") Integer type,
            @Query("v") Integer version);

    @GET("index.php")
    Call<AgentLocatorServiceResponse> findByZipCode(
            @Query("zip") String zip,
            @Query("radius") Integer radius,
            @Query("type") Integer type,
            @Query("v") Integer version);
}
