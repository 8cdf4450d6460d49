// Stand-in for the weather web service the launcher asks for its forecast (GET /forecastrss with
// an OAuth 1.0 HMAC-SHA1 signed Authorization header), which can't be reached from here. A small
// JDK HttpServer on 127.0.0.1: it checks the signature with the consumer secret it is given
// (401 when it does not verify) and answers in the service's JSON, with weather computed from
// the request's lat and lon. LauncherConfig.weatherServiceUrl is pointed at getUrl().
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    static final int[] CODES = {32, 34, 30, 26, 11, 12, 16, 4, 20, 24};
    static final String[] TEXTS = {"Sunny", "Fair", "Partly Cloudy", "Cloudy", "Showers", "Rain", "Snow",
            "Thunderstorms", "Foggy", "Windy"};
    static final String[] DAYS = {"Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed"};

    private final HttpServer server;
    private final String consumerSecret;

    private WeatherServer(String consumerSecret) throws IOException {
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/forecastrss", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that accepts requests signed with the secret. */
    public static WeatherServer start(String consumerSecret) throws IOException {
        return new WeatherServer(consumerSecret);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/forecastrss";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
            OAuthMessage message = new OAuthMessage(exchange.getRequestMethod(), url,
                    OAuthMessage.decodeAuthorization(exchange.getRequestHeaders().getFirst("Authorization")));
            OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, message.getConsumerKey(), consumerSecret, null));
            // Only the signature is verified here, so any consumer key, a reused nonce or an old
            // timestamp still passes when signed with the given secret. OAuth 1.0 has a provider
            // look up the secret by the consumer key, and lets it refuse reused nonces and stale
            // timestamps.
            OAuthSignatureMethod.newSigner(message, accessor).validate(message);
            Map<String, String> query = new HashMap<String, String>();
            for (OAuth.Parameter p : OAuth.decodeForm(exchange.getRequestURI().getRawQuery())) {
                query.put(p.getKey(), p.getValue());
            }
            body = forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        } catch (Exception e) {
            status = 401;
            body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The weather at lat, lon: whole degrees Fahrenheit, codes 0-47, dates in epoch seconds. */
    static String forecast(double lat, double lon) throws Exception {
        int seed = (int) Math.abs(Math.round(lat * 7 + lon * 3));
        int temperature = 90 - (int) Math.round(Math.abs(lat) * 0.9) + seed % 7;
        JSONObject location = new JSONObject()
                .put("city", String.format(Locale.US, "%.2f, %.2f", lat, lon))
                .put("country", lat >= 0 ? "North" : "South")
                .put("lat", lat).put("long", lon);
        JSONObject current = new JSONObject()
                .put("wind", new JSONObject().put("direction", seed * 37 % 360).put("speed", seed % 30))
                .put("atmosphere", new JSONObject().put("humidity", 40 + seed % 50).put("visibility", 16))
                .put("astronomy", new JSONObject().put("sunrise", "6:" + (10 + seed % 50) + " am").put("sunset", "7:" + (10 + seed % 50) + " pm"))
                .put("condition", new JSONObject().put("text", TEXTS[seed % CODES.length]).put("code", CODES[seed % CODES.length]).put("temperature", temperature));
        JSONArray forecasts = new JSONArray();
        long today = System.currentTimeMillis() / 86400000L;
        for (int i = 0; i < 7; i++) {
            int k = (seed + i) % CODES.length;
            forecasts.put(new JSONObject()
                    .put("day", DAYS[(int) ((today + i) % 7)])
                    .put("date", (today + i) * 86400L)
                    .put("high", temperature + i % 3 + 4)
                    .put("low", temperature + i % 3 - 8)
                    .put("text", TEXTS[k])
                    .put("code", CODES[k]));
        }
        return new JSONObject().put("location", location).put("current_observation", current)
                .put("forecasts", forecasts).toString();
    }
}
