/*
 * Retrofit endpoint that GETs the slider JSON relative to the service's base URL.
 */
package pl.com.ralnonix.android.configapp.home.slider;

import retrofit2.Call;
import retrofit2.http.GET;

public interface SliderContentRetriever {


    @GET("slider-22.json")
    Call<SliderContentResponse> fetchSliderData();
}
