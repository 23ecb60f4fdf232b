package app.clockwidget;

import l8.c0_2;

import y8.f_2;
import y8.k_2;
import y8.t_2;

public interface ForecastApi {
    /**
     * api.met.no rejects requests without an identifying User-Agent, so this header must stay.
     */
    @k_2({"User-Agent: ClockWidgetsWeatherApp support@clockwidgets.example"})
    @f_2("locationforecast/2.0")
    w8.b_2<c0_2> getForecast(@t_2("lat") double latitude, @t_2("lon") double longitude);
}
