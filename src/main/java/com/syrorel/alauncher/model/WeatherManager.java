/*
 * Keeps the weather as one shared instance. It finds the device position through Android's
 * LocationManager, requests JSON weather for those coordinates and parses the reply into a
 * WeatherInfo with current conditions and a ForecastInfo list. updateWeather is the entry point:
 * it reads the last known position at once and, when 20 minutes have passed or no location is
 * known, also asks for a fresh single fix whose listener can start its own fetch. HttpHelper
 * callbacks overwrite weatherInfo and lastUpdateTime, which getWeatherInfo then exposes.
 * Temperatures become whole Celsius, and condition codes map to drawable IDs through iconMap.
 */
package com.syrorel.alauncher.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.syrorel.ilauncher.HttpHelper;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherManager {

	private static String TAG = WeatherManager.class.getSimpleName();
	/**
	 * Replaced on every successful HTTP response, and set to null when parsing fails;
	 * updateWeather treats null as a reason to fetch again.
	 */
	private WeatherInfo weatherInfo;
	private ArrayList<ForecastInfo> forecasts = new ArrayList<ForecastInfo>();

	/**
	 * Maps a weather code string to a drawable ID. initIconMap fills it in the constructor and
	 * getIconResId reads it.
	 */
	private Map<String, Integer> iconMap = new HashMap<String, Integer>();

	private static WeatherManager instance = null;

	/**
	 * Appends a degree sign to a value that is already formatted, so "23" becomes "23°"; a null
	 * value yields "N/A".
	 */
	public static String formatTemperature(String f) {
		if (f == null) {
			return "N/A";
		}
		return  f + "\u00B0";
	}

	/**
	 * Creates the instance on the first call; later calls return the same object, so all callers
	 * share its cached weather and location.
	 */
	public static WeatherManager getInstance() {
		if (null == instance) {
			instance = new WeatherManager();
		}
		return instance;
	}

	/**
	 * Sends the coordinates to the Google Maps geocoding endpoint; both callbacks only log, so the
	 * city and country in WeatherInfo come from the weather response.
	 */
	private void reverseGeocode(double lat, double lon) {
		Log.e(TAG, "doGetLocationWithGoogle   google location aix!!!" + lat + "||" + lon + "||");
		String api = "https://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lon + "&language=en";
		Log.e(TAG, "doGetLocationWithGoogle   google location result url!!!" + api);
		HttpHelper.request(api,
				null, new HttpHelper.Callback() {

					@Override
					public void onSuccess(int statusCode, String response) {
						Logger.log(TAG, "doGetLocationWithGoogle onSuccess" + " " + " response=" + response);;
					}

					@Override
					public void onFailed(int status, String msg) {
						Logger.log(TAG, "doGetLocationWithGoogle onFailed" + " " + " code=" + status + ", msg=" + msg);;
					}
				});
	}

	/**
	 * The location, current_observation, condition and forecasts members are required, so a
	 * missing one throws JSONException and the result is null; wind, atmosphere and astronomy are
	 * read only when present.
	 */
	private WeatherInfo parseWeatherInfo(String src) {
		Logger.log(TAG, "parseWeatherInfo");
		
		WeatherInfo info = new WeatherInfo();
		
		try {
			JSONObject joRoot = new JSONObject(src);
			
			JSONObject joLocation = joRoot.getJSONObject("location");
			if (joLocation == null) {
				Logger.log(TAG, "parseWeatherInfo  joLocation == null");
				return null;
			}
			
			// optString yields an empty string when the key is absent, so a missing city or
			// country does not fail the parse.
			info.city = joLocation.optString("city");
			info.country = joLocation.optString("country");
			
			JSONObject joChannel = joRoot.getJSONObject("current_observation");
			if (joChannel == null) {
				Logger.log(TAG, "parseWeatherInfo  joChannel == null");
				return null;
			}
				

			if (joChannel.has("wind")) {
				JSONObject joTmp = joChannel.getJSONObject("wind");
				info.windDir = joTmp.getString("direction");
				info.windSpeed = joTmp.getString("speed");
			}
			
			if (joChannel.has("atmosphere")) {
				JSONObject joTmp = joChannel.getJSONObject("atmosphere");
				info.humidity = joTmp.getString("humidity");
				info.visibility = joTmp.getString("visibility");
			}
			
			if (joChannel.has("astronomy")) {
				JSONObject joTmp = joChannel.getJSONObject("astronomy");
				info.sunrise = joTmp.getString("sunrise");
				info.sunset = joTmp.getString("sunset");
			}
			
			JSONObject joCondition = joChannel.getJSONObject("condition");
			if (joCondition == null) {
				Logger.log(TAG, "parseWeatherInfo  joCondition == null");
				return null;
			}
			
			// Celsius is computed with integer arithmetic that truncates toward zero: "75" gives
			// (75-32)*5/9 = 215/9 = 23, and "-5" gives -185/9 = -20.
			info.tempF = joCondition.getString("temperature");
			// Fahrenheit to Celsius
			info.tempC = String.valueOf(((Integer.valueOf(info.tempF) - 32) * 5 / 9));
			info.typeCode = joCondition.getString("code");
			info.iconResId = getIconResId(info.typeCode);
			info.typeText = joCondition.getString("text");
			
			JSONArray ja = joRoot.getJSONArray("forecasts");
			if (ja != null) {
				info.forecastInfoList.clear();
				for (int i = 0; i < ja.length(); ++i) {
					JSONObject joItem = (JSONObject) ja.get(i);
					
					ForecastInfo forecastInfo =  new ForecastInfo();
					forecastInfo.code = joItem.getString("code");
					forecastInfo.day = joItem.getString("day");
					forecastInfo.date = joItem.getString("date");
					// Forecast highs and lows use the same truncating formula, so every
					// temperature stored here except tempF is whole Celsius.
					forecastInfo.high = String.valueOf(((Integer.valueOf(joItem.getString("high")) - 32) * 5 / 9));
					forecastInfo.low = String.valueOf(((Integer.valueOf(joItem.getString("low")) - 32) * 5 / 9));
					// The first forecast entry supplies the day's high and low for the current
					// conditions; with an empty array both stay null.
					if (i == 0) {
						info.tempHigh = forecastInfo.high;
						info.tempLow = forecastInfo.low;
					}
					forecastInfo.text = joItem.getString("text");
					forecastInfo.iconResId = getIconResId(forecastInfo.code);
					
					info.forecastInfoList.add(forecastInfo);
				}
			}
			
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log(TAG, "parseWeatherInfo  e=" + e.toString());
			return null;
		}
	}
	
	/**
	 * Mutable holder for one parsed response; values stay as the service's strings, and iconResId
	 * is a drawable ID resolved during parsing.
	 */
	public static class WeatherInfo {
		public String tempF;
		public String tempC;
		public String typeCode;
		public String typeText;
		public String visibility;
		public String tempHigh;
		public String tempLow;
		public String windDir;
		public String windSpeed;
		public String humidity;
		public String sunrise;
		public String sunset;
		public String city;
		public String country;
		public int iconResId;
		public long updateTime;
		public ArrayList<ForecastInfo> forecastInfoList = new ArrayList<ForecastInfo>();
		public Bitmap icon;
		@Override
		public String toString() {
			return "WeatherInfo [temp_f=" + tempF + ", temp_c=" + tempC + ", type_code=" + typeCode + ", type_text=" + typeText
					+ ", visibility=" + visibility + ", temp_high=" + tempHigh + ", temp_low=" + tempLow + ", wind_dir=" + windDir + ", wind_speed="
					+ windSpeed + ", humidity=" + humidity + ", sunrise=" + sunrise + ", sunset=" + sunset + ", city=" + city + ", country=" + country
					+ ", iconResId=" + iconResId + ", updateTime=" + updateTime + ", forecastInfoList=" + forecastInfoList + ", icon=" + icon + "]";
		}
		
		
	}
	
	/**
	 * One forecast day; high and low are already whole Celsius strings, and iconResId is derived
	 * from code.
	 */
	public static class ForecastInfo {
		public String day;
		public String date;
		public String text;
		public String high;
		public String low;
		public String code;
		public int iconResId;
		
	}
	
	/**
	 * Keys are the condition codes "0" to "47" plus "no_data", and several codes share one
	 * drawable. Clearing first means a repeated call rebuilds the table instead of merging into
	 * the old one.
	 */
	private void initIconMap(){
		iconMap.clear();
		iconMap.put("0", R.drawable.tornado);
		iconMap.put("1", R.drawable.weather_wind_l);
		iconMap.put("2", R.drawable.weather_wind_l);
		iconMap.put("3", R.drawable.weather_thunder_l);
		iconMap.put("4", R.drawable.weather_thunder_m);
		iconMap.put("5", R.drawable.weather_sleet);
		iconMap.put("6", R.drawable.weather_sleet);
		iconMap.put("7", R.drawable.weather_sleet);
		iconMap.put("8", R.drawable.weather_rain_s);
		iconMap.put("9", R.drawable.weather_rain_s);
		iconMap.put("10", R.drawable.weather_rain_m);
		iconMap.put("11", R.drawable.weather_rain_m);
		iconMap.put("12", R.drawable.weather_rain_m);
		iconMap.put("13", R.drawable.weather_snow_s);
		iconMap.put("14", R.drawable.weather_snow_s);
		iconMap.put("15", R.drawable.weather_snow_s);
		iconMap.put("16", R.drawable.weather_snow_m);
		iconMap.put("17", R.drawable.weather_hail);
		iconMap.put("18", R.drawable.weather_sleet);
		iconMap.put("19", R.drawable.weather_dust);
		iconMap.put("20", R.drawable.weather_fog);
		iconMap.put("21", R.drawable.weather_fog);
		iconMap.put("22", R.drawable.weather_fog);
		iconMap.put("23", R.drawable.weather_wind_l);
		iconMap.put("24", R.drawable.weather_wind_m);
		iconMap.put("25", R.drawable.weather_cold);
		iconMap.put("26", R.drawable.weather_cloudy_day);
		iconMap.put("27", R.drawable.weather_mostly_cloudy);
		iconMap.put("28", R.drawable.weather_mostly_cloudy);
		iconMap.put("29", R.drawable.weather_cloudy_night);
		iconMap.put("30", R.drawable.weather_cloudy_day);
		iconMap.put("31", R.drawable.weather_fair_night);
		iconMap.put("32", R.drawable.weather_sunny);
		iconMap.put("33", R.drawable.weather_fair_night);
		iconMap.put("34", R.drawable.weather_sunny);
		iconMap.put("35", R.drawable.weather_snow_xl);
		iconMap.put("36", R.drawable.weather_hot);
		iconMap.put("37", R.drawable.weather_thunder);
		iconMap.put("38", R.drawable.weather_thunder);
		iconMap.put("39", R.drawable.weather_thunder);
		iconMap.put("40", R.drawable.weather_rain_s);
		iconMap.put("41", R.drawable.weather_snow_xl);
		iconMap.put("42", R.drawable.weather_sleet);
		iconMap.put("43", R.drawable.weather_snow_xl);
		iconMap.put("44", R.drawable.weather_nodata);
		iconMap.put("45", R.drawable.weather_rain_m);
		iconMap.put("46", R.drawable.weather_snow_s);
		iconMap.put("47", R.drawable.weather_thunder);
		iconMap.put("no_data", R.drawable.weather_nodata);
	}
	
	/**
	 * The icon table is filled before any parse can run, because parseWeatherInfo resolves icons
	 * through it.
	 */
	public WeatherManager() {
		initIconMap();
	}

	/**
	 * A code that iconMap does not hold, such as the service's not-available code, gets the
	 * no-data icon.
	 */
	public int getIconResId(String type) {
		// An unknown code such as "48" falls back to weather_nodata; -1 comes back only when
		// iconMap is null.
		return iconMap != null ? (iconMap.containsKey(type) ? iconMap.get(type) : R.drawable.weather_nodata) : -1;
	}
	
	/**
	 * Starts the geocoding and weather requests one after the other without waiting for either.
	 * Results arrive later in the callbacks, so callers see new weather only through a later
	 * getWeatherInfo.
	 */
	public void fetchWeather(double lat, double lon) {
		reverseGeocode(lat, lon);
		final String url = WeatherRequests.buildWeatherUrl(lat, lon);
		Logger.log(TAG, "getWeather  url=" + url);
		HttpHelper.request(url, WeatherRequests.buildRequestHeaders(url), new HttpHelper.Callback() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				Logger.log(TAG, "getWeather onSuccess" + " " + " response=" + response);;
				// A null parse result still replaces the previous weather. lastUpdateTime advances
				// only on success, so the next updateWeather call retries.
				weatherInfo = parseWeatherInfo(response);
				if (weatherInfo != null) {
					lastUpdateTime = System.currentTimeMillis();
				}
			}
			

			@Override
			public void onFailed(int status, String msg) {
				Logger.log(TAG, "getWeather onFailed" + " " + " code=" + status + ", msg=" + msg);;
			}
		});
	}
	
	/**
	 * Time in milliseconds of the last successfully parsed response.
	 */
	long lastUpdateTime = 0;
	/**
	 * The last coordinates that had a provider, written by both updateWeather and the location
	 * listener; null until the first fix.
	 */
	private LocationInfo lastLocation; 
	/**
	 * Refreshes at most every 20 minutes (20*60*1000 = 1,200,000 ms). A fresh fix is requested
	 * when that time has passed or no location is known. Weather is fetched for the last location
	 * when the time has passed or no weather is cached.
	 */
	public void updateWeather(Context context) {
		Logger.log(TAG, "updateWeather ");
		
		// With lastUpdateTime at 0, delay is the whole current epoch time, far above 20 minutes,
		// so the first call both requests a fix and fetches.
		long delay = System.currentTimeMillis() - lastUpdateTime;
		if (delay >= 20 * 60 * 1000 || lastLocation ==null) {
			// This request is asynchronous; its listener may fetch weather by itself, apart from
			// the fetch below.
			updateLocation(context);
		}
		
		LocationInfo currentLocation = getCurrentLocation(context);
		
		// getCurrentLocation never returns null; with no fix it has 0/0 and a null provider, and
		// the last good location is kept.
		if (currentLocation.provider != null) {
			lastLocation = currentLocation;
		}
		if (lastLocation != null) {
			// With no location yet, nothing is fetched here; the listener fetches once its first
			// fix arrives, because lastLocation is still null then.
			if (delay >= 20 * 60 * 1000 || weatherInfo == null) {
				fetchWeather(lastLocation.latitude, lastLocation.longitude);						
			}
		}
	}
	
	public WeatherInfo getWeatherInfo() {
		return weatherInfo;
	}
	
	/**
	 * Shared by updateLocation, getCurrentLocation and the listener. The listener calls
	 * removeUpdates on it, which relies on updateLocation having assigned it before registering.
	 */
	LocationManager locationManager;
	/**
	 * One listener instance serves every single-update request, so removeUpdates on it cancels
	 * whichever request is pending.
	 */
	LocationUpdateListener locationListener = new LocationUpdateListener();
	
	private final class LocationUpdateListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			Logger.log(TAG, "onLocationChanged" + location.toString());
			
			LocationInfo info = new LocationInfo();
			info.latitude = location.getLatitude();
			info.longitude = location.getLongitude();
			// Elsewhere only a non-null provider is checked, so this label just marks the fix as
			// valid.
			info.provider = LocationManager.NETWORK_PROVIDER;
			Logger.log(TAG, "onLocationChanged" + " " + " lat=" + info.latitude + ", lon=" + info.longitude);
			
			// Deregistering here stops callbacks from this listener until updateLocation registers
			// it again.
			locationManager.removeUpdates(locationListener);
			// A fix whose latitude or longitude is exactly 0 is treated as having no position and
			// is dropped.
			if (info.longitude == 0 || info.latitude == 0) {
				return;
			}
			
			// Fetches when the coordinates changed, or when they match but no weather is cached,
			// for example after a failed parse left weatherInfo null.
			if (lastLocation == null || lastLocation.latitude != info.latitude || lastLocation.longitude != info.longitude) {
				lastLocation = info;
				fetchWeather(info.latitude, info.longitude);
			} else if (weatherInfo == null) {
				fetchWeather(info.latitude, info.longitude);
			}
		}

		@Override
		public void onStatusChanged(String s, int status, Bundle bundle) {
			Logger.log(TAG, "onStatusChanged" + status);

		}

		@Override
		public void onProviderDisabled(String s) {
			Logger.log(TAG, "onProviderDisabled");
			// A disabled provider cancels the pending request; the next updateLocation call
			// registers the listener again.
			locationManager.removeUpdates(locationListener);
		}

		@Override
		public void onProviderEnabled(String s) {
			Logger.log(TAG, "onProviderEnabled");
		}
	}
	

	/**
	 * Asks for one asynchronous fix. Coarse permission is required first and the network provider
	 * is preferred. GPS is tried only when the network provider is off and fine permission is
	 * granted; if neither applies, nothing is requested.
	 */
	public void updateLocation(Context context) {
		Logger.log(TAG, "updateLocation  ");
		// checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
		boolean mHasCoarseLocationPermission = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0;
		if (!mHasCoarseLocationPermission) {
			Logger.log(TAG, "updateLocation  no ACCESS_COARSE_LOCATION  permission");
			return;
		}
		
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Logger.log(TAG, "updateLocation  requestSingleUpdate  NETWORK_PROVIDER");
			// A null Looper makes the callback run on the calling thread's Looper, so the caller's
			// thread must have one, such as the main thread.
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
		} else {
			boolean mHasFineLocationPermission = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
			if (!mHasFineLocationPermission) {
				Logger.log(TAG, "updateLocation  no ACCESS_FINE_LOCATION permission");
				return;
			}

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Logger.log(TAG, "updateLocation  requestSingleUpdate  GPS_PROVIDER");
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
			}
		}
	}
	
	/**
	 * Reads cached positions without waiting. A GPS fix is returned at once when fine permission
	 * allows it. Otherwise a network fix is taken, and a passive fix then overwrites it when both
	 * permissions are granted.
	 */
	public LocationInfo getCurrentLocation(Context context) {
		Logger.log(TAG, "getCurrentLocation  ");
		LocationInfo info = new LocationInfo();
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		boolean mHasFineLocationPermission = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
		if (mHasFineLocationPermission) {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Unlike the network and passive paths, a GPS fix is accepted without checking its
				// time.
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Logger.log(TAG, "getCurrentLocation  GPS_PROVIDER  location=" + location);
				if (location != null) {
					long ms = location.getTime();
					info.latitude = location.getLatitude();
					info.longitude = location.getLongitude();
					info.provider = LocationManager.GPS_PROVIDER;
					return info;
				}
			}
		}
		

		boolean mHasCoarseLocationPermission = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0;
		if (mHasCoarseLocationPermission) {
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Logger.log(TAG, "getCurrentLocation  NETWORK_PROVIDER location=" + location);
				if (location != null) {
					long ms = location.getTime();
					// A fix time of 0 or less counts as no fix, and info keeps its defaults.
					if (ms > 0) {
						info.latitude = location.getLatitude();
						info.longitude = location.getLongitude();
						info.provider = LocationManager.NETWORK_PROVIDER;
					}
				}
			}
		}
		
		// Runs even after a network fix was found, so with both permissions granted a passive fix
		// with a positive time replaces it.
		if (mHasFineLocationPermission && mHasCoarseLocationPermission) {
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				Logger.log(TAG, "getCurrentLocation  PASSIVE_PROVIDER");
				Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				Logger.log(TAG, "getCurrentLocation  PASSIVE_PROVIDER location=" + location);
				if (location != null) {
					long ms = location.getTime();
					if (ms > 0) {
						info.latitude = location.getLatitude();
						info.longitude = location.getLongitude();
						info.provider = LocationManager.PASSIVE_PROVIDER;
					}
				}
			}
		}
		Logger.log(TAG, "getCurrentLocation  lat=" + info.latitude + ", lon=" + info.longitude);
		return info;
	}
	
	/**
	 * Inner class tied to the manager; the coordinates start at 0.0 and provider at null until a
	 * source fills them.
	 */
	public class LocationInfo {
		double latitude;
		double longitude;
		String provider = null;

		LocationInfo() {
		}
	}
}
