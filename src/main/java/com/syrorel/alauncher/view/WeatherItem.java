/*
 * Fills AppIconHost's icon and title from the weather info that WeatherManager holds, once at
 * construction and again on every refresh.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.WeatherManager;

/**
 * An item that shows the current weather: its icon and the temperature as its label.
 */
public class WeatherItem extends AppIconHost {

    public WeatherItem(Context context, AppInfo info) {
        super(context, info);
        refresh();
    }

    @Override
    public void refresh() {
        WeatherManager.WeatherInfo weather = WeatherManager.getInstance().getWeatherInfo();
        // Without weather info the previous icon and title stay and nothing is redrawn; with it,
        // each refresh decodes a new bitmap.
        if (weather != null) {
            icon = BitmapFactory.decodeResource(context.getResources(), weather.iconResId);
            title = WeatherManager.formatTemperature(weather.tempC);
            invalidate();
        }
    }
}
