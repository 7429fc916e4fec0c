/*
 * Declares a Retrofit call that posts a project payload to the "project" path and sends the
 * caller's token in the X-AuthToken header.
 */
package pl.com.ralnonix.android.smartaction.retrofitapiclient;

import pl.com.ralnonix.android.configapp.productconfig.ProjectItemsJsonBuilder;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface SmartActionProjectAddApiClient {
    /**
     * With a Void result any response body is ignored, so success can be judged only from the
     * response status.
     */
    @POST("project")
    Call<Void> addProject( @Header("X-AuthToken") String token, @Body ProjectItemsJsonBuilder.ProjectPayload body);
}
