package videoapi;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.syvoria.unica.TimeZoneService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import api.PlaybackApi;

/**
 * Client of the camera vendor's video cloud API, with the account token and host that
 * LCDeviceEngine was given. Each call is POST {host}/openapi/{operation} with the JSON body
 * {"token": ..., "params": {...request data...}}; the reply is
 * {"result": {"code": "0", "msg": ..., "data": {...}}}, and any other code is an error with msg as
 * its message. Calls run on a background thread; answers and errors arrive on the main thread.
 * The system property videocloud.host (scheme, host and port, e.g. http://127.0.0.1:8089)
 * replaces the host LCDeviceEngine was given.
 */
public class ApiClient {
    public static final String HOST_PROPERTY = "videocloud.host";
    /**
     * Created lazily on the first getInstance, under that method's lock.
     */
    private static ApiClient instance;
    private final Gson gson = new Gson();
    /**
     * A cached pool gives each concurrent call its own thread, so replies may arrive in a
     * different order than the calls.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every answer and error runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DeviceService deviceService = new DeviceService();
    private final TimeZoneService service = new TimeZoneService();
    private final PlaybackApi playbackApi = new PlaybackApi();

    public static synchronized ApiClient getInstance() {
        // Synchronized, so concurrent first calls still share one instance.
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }

    public TimeZoneService getService() {
        return service;
    }

    public PlaybackApi getPlaybackApi() {
        return playbackApi;
    }

    /**
     * Sends one operation; the reply's result, parsed as type, goes to onResponse, a failure to
     * onError (both may be null).
     */
    public <T> void post(String operation, Object params, Class<T> type, Answer<T> onResponse, Answer<Throwable> onError) {
        // Each post runs on its own, and there is no ordering between two posts.
        executor.execute(() -> {
            try {
                T reply = call(operation, params, type);
                // With a null onResponse the reply is dropped, and likewise errors with a null
                // onError.
                if (onResponse != null) mainHandler.post(() -> onResponse.accept(reply));
            } catch (Exception e) {
                if (onError != null) mainHandler.post(() -> onError.accept(e));
            }
        });
    }

    /** Takes one answer on the main thread. */
    public interface Answer<T> {
        void accept(T value);
    }

    private <T> T call(String operation, Object params, Class<T> type) throws IOException {
        LCDeviceEngine engine = LCDeviceEngine.newInstance();
        // Read on every call, so a changed property applies from the next request on.
        String host = System.getProperty(HOST_PROPERTY, engine.getCommonParam().getEnvirmentEasy4Ip());
        JsonObject body = new JsonObject();
        body.addProperty("token", engine.accessToken);
        body.add("params", gson.toJsonTree(params));
        // host must not end in '/', or the path gets a double slash before openapi.
        HttpURLConnection connection = (HttpURLConnection) new URL(host + "/openapi/" + operation).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, which throws otherwise.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and closed before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            JsonObject result;
            // getInputStream throws an IOException on HTTP 400 and above, so such replies reach
            // onError unparsed.
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                result = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("result");
            }
            // A JSON number 0 passes as well, since getAsString gives "0". A missing msg throws
            // here instead of giving a message.
            if (!"0".equals(result.get("code").getAsString())) throw new IOException(result.get("msg").getAsString());
            // The whole result, with code and msg, is parsed into type. The *Data.Response classes
            // pick out its data field.
            return gson.fromJson(result, type);
        } finally {
            // Runs even when writing or parsing throws, releasing the connection.
            connection.disconnect();
        }
    }
}
