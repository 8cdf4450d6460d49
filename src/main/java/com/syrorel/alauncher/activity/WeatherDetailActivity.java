/*
 * Shows a detail screen for the weather held by the WeatherManager singleton, with a native ad
 * below it. onCreate sets the layout and, on KitKat and later, a transparent translucent status
 * bar, then bindViews caches the views. Only when weather info exists does it fill in today's
 * fields, add up to seven forecast rows and then load the ad. The ad comes from a cached-or-AdMob
 * wrapper, and when none is returned the ad frame and its divider are hidden. Clicking a Facebook
 * ad sets adClicked and logs an analytics event.
 */
package com.syrorel.alauncher.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.syrorel.alauncher.model.WeatherManager;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.ImmersiveHelper;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncherhd.R;

import java.util.Calendar;
import java.util.Date;

public class WeatherDetailActivity extends BaseActivity {

	private final static String TAG = WeatherDetailActivity.class
			.getSimpleName();

	private TextView cityView;
	private TextView weatherTextView;
	private TextView tempView;
	private TextView dayView;
	private TextView tempRangeView;
	private TextView humidityView;
	private TextView windSpeedView;
	private ImageView iconView;
	private LinearLayout forecastContainer;

	private UnionNativeAdWrapper adManager;
	private View adFrame;
	/**
	 * Set to true by the Facebook ad listener when the ad shown here is clicked.
	 */
	private boolean adClicked;

	/**
	 * Converts epoch milliseconds to a day of week with a Calendar in the default time zone, then
	 * returns that day's localized string. Only one of the seven checks can match, so the result
	 * is a single name: a timestamp on a Tuesday gives the text of R.string.tuesday.
	 */
	public static String getWeekdayName(long milliSeconds, Context context) {
		Date date = new Date(milliSeconds);
		String weekName = "";

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		if (day == Calendar.SUNDAY) {
			weekName = weekName + context.getString(R.string.sunday);
		}
		if (day == Calendar.MONDAY) {
			weekName = weekName + context.getString(R.string.monday);
		}
		if (day == Calendar.TUESDAY) {
			weekName = weekName + context.getString(R.string.tuesday);
		}
		if (day == Calendar.WEDNESDAY) {
			weekName = weekName + context.getString(R.string.wednesday);
		}
		if (day == Calendar.THURSDAY) {
			weekName = weekName + context.getString(R.string.thursday);
		}
		if (day == Calendar.FRIDAY) {
			weekName = weekName + context.getString(R.string.friday);
		}
		if (day == Calendar.SATURDAY) {
			weekName = weekName + context.getString(R.string.saturday);
		}

		return weekName;
	}

	private void bindViews() {
		cityView = (TextView) findViewById(R.id.city);
		weatherTextView = (TextView) findViewById(R.id.weather_text);
		tempView = (TextView) findViewById(R.id.weather_temp);
		dayView = (TextView) findViewById(R.id.today_day);
		tempRangeView = (TextView) findViewById(R.id.temp_range);
		humidityView = (TextView) findViewById(R.id.humidity);
		windSpeedView = (TextView) findViewById(R.id.wind_speed);
		iconView = (ImageView) findViewById(R.id.today_weather_icon);
		forecastContainer = (LinearLayout) findViewById(R.id.weather_forecasts);
		adFrame = findViewById(R.id.ad_frame);
	}

	private void bindWeatherData() {
		WeatherManager.WeatherInfo weatherInfo = WeatherManager.getInstance()
				.getWeatherInfo();

		cityView.setText(weatherInfo.city);
		weatherTextView.setText(weatherInfo.typeText);
		tempView.setText(WeatherManager.formatTemperature(weatherInfo
				.tempC));
		// Today's name comes from the device clock, not from a date in weatherInfo.
		dayView.setText(getWeekdayName(System.currentTimeMillis(), this));

		tempRangeView.setText(WeatherManager.formatTemperature(weatherInfo
				.tempHigh)
				+ "/"
				+ WeatherManager.formatTemperature(weatherInfo.tempLow));
		humidityView.setText(getString(R.string.humidity) + " "
				+ weatherInfo.humidity);
		windSpeedView.setText(getString(R.string.wind_speed) + " "
				+ weatherInfo.windSpeed + " km/h");
		iconView.setImageResource(weatherInfo.iconResId);

		// Adds at most seven forecast rows even when the list is longer, for example seven of ten.
		for (int i = 0; i < weatherInfo.forecastInfoList.size() && i < 7; i++) {
			WeatherManager.ForecastInfo forecastInfo = weatherInfo.forecastInfoList
					.get(i);
			// The row is inflated with no parent, so the layout params built next are the ones
			// applied when it is added to the container.
			View childView = getLayoutInflater().inflate(
					R.layout.weather_detail_forecast_item, null);
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// forecast dates are in seconds
			((TextView) childView.findViewById(R.id.forecast_day))
					.setText(getWeekdayName(
							Long.valueOf(forecastInfo.date) * 1000, this));
			((TextView) childView
					.findViewById(R.id.forecast_weather_temp_range))
					.setText(WeatherManager.formatTemperature(forecastInfo.high)
							+ "/"
							+ WeatherManager
									.formatTemperature(forecastInfo.low));
			((ImageView) childView.findViewById(R.id.forecast_weather_icon))
					.setImageResource(forecastInfo.iconResId);
			forecastContainer.addView(childView, l);
		}
	}

	private void loadAd() {
		Logger.debug(TAG, "updateAd");

		// May return null, which takes the else branch and hides the whole ad area.
		adManager = UnionNativeAdWrapper.fromCacheOrAdmob(this);

		if (adManager != null) {
			// Only a Facebook ad gets a listener, and only its click callback does anything.
			if (adManager.hasFbAd()) {
				adManager.fbAd.setAdListener(new NativeAdListener() {

					@Override
					public void onMediaDownloaded(Ad ad) {

					}

					@Override
					public void onLoggingImpression(Ad ad) {

					}

					@Override
					public void onError(Ad ad, AdError adError) {

					}

					@Override
					public void onAdLoaded(Ad ad) {

					}

					@Override
					public void onAdClicked(Ad ad) {
						adClicked = true;

						Analytics.logEvent("FB_AD_CLICKED");
					}
				});
			}

			adFrame.setVisibility(View.VISIBLE);
			findViewById(R.id.ad_divider).setVisibility(View.VISIBLE);
			FrameLayout adFrameContainer = (FrameLayout) findViewById(R.id.ad_frame_container);
			// Clears the container so it holds only the ad view added below.
			adFrameContainer.removeAllViews();

			View adView = adManager.getNativeAdView(4);
			// Measuring with zero specs (UNSPECIFIED) gives the view's natural size, which is used
			// here only for the debug log.
			adView.measure(0, 0);
			int w = adView.getMeasuredWidth();
			int h = adView.getMeasuredHeight();
			Logger.debug(TAG, "LoadUnionAd  w=" + w + ", h="
					+ h);
			adView.requestLayout();

			adFrameContainer.addView(adView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			// Called after the ad view is attached to the container.
			adManager.show();
		} else {
			adFrame.setVisibility(View.GONE);
			findViewById(R.id.ad_divider).setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weather_detail_activity);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersiveHelper.setTranslucentStatus(this);
			ImmersiveHelper.setStatusBarColor(this, Color.TRANSPARENT);
		}

		bindViews();

		// Without weather info, the views keep their layout defaults and no ad is requested.
		if (WeatherManager.getInstance().getWeatherInfo() != null) {
			bindWeatherData();

			loadAd();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
