/*
 * Retrofit interface for a GET of locationforecast/2.0 relative to the base URL, with latitude and
 * longitude sent as the lat and lon query parameters and a fixed User-Agent header; the raw
 * response body is returned.
 */
package app.clockwidget;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface ForecastApi {
    @Headers({"User-Agent: ClockWidgetsWeatherApp support@clockwidgets.example"})
    @GET("locationforecast/2.0")
    retrofit2.Call<ResponseBody> getForecast(@Query("lat") double latitude, @Query("lon") double longitude);
}
