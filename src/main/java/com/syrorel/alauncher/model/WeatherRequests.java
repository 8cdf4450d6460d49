/*
 * Builds the weather request: a URL from the configured base with the coordinates and a JSON
 * format flag, and headers with an OAuth 1.0 HMAC-SHA1 Authorization value, an app ID and a JSON
 * content type.
 */
package com.syrorel.alauncher.model;

import com.syrorel.ilauncher.LauncherConfig;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

import java.util.HashMap;
import java.util.Map;

public class WeatherRequests {
	public static String buildWeatherUrl(double lat, double lon) {
		return LauncherConfig.weatherServiceUrl + "?lat=" + lat + "&lon=" + lon + "&format=json";
	}

	public static Map<String, String> buildRequestHeaders(String url) {
		Map<String, String> headers = new HashMap<String, String>();
		String consumerKey = "YOUR_CONSUMER_KEY";
		String consumerSecret = "YOUR_CONSUMER_SECRET";
		OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, consumerSecret, null);
		consumer.setProperty("oauth_signature_method", "HMAC-SHA1");
		OAuthAccessor request = new OAuthAccessor(consumer);
		try {
			// The signature covers GET and the full URL including its query, so it must be built
			// from the exact URL that is requested.
			String header = request.newRequestMessage("GET", url, null).getAuthorizationHeader(null);
			headers.put("Authorization", header);
		} catch (Exception e) {
			// the request is sent without an Authorization header when signing fails
		}
		headers.put("X-Yahoo-App-Id", "YOUR_APP_ID");
		headers.put("Content-Type", "application/json");

		return headers;
	}
}
