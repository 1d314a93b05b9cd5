/*
 * Serves a JSON-over-HTTP device API on the loopback address, keeping each seed token's device
 * array in memory and changing it in place as requests arrive. The server routes every POST under
 * /openapi/ to handle. handle parses the body and passes the path tail, the token and the params
 * to answer. answer either returns the data object or throws. handle wraps the outcome as result
 * code "0" with data, or as code "1" with a message, and always sends HTTP 200. A Failure's own
 * text becomes the message. Any other runtime exception, such as a missing token or params field,
 * becomes "Bad request: " and the exception.
 */
package stubs.videocloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Stand-in for the camera vendor's video cloud API, the server videoapi.ApiClient talks to. It
 * keeps each account token's devices and channels in memory, seeded from a JSON file
 * (stubs/videocloud-seed.json: {"tokens": {token: {"devices": [...]}}}), and answers every
 * operation from that state, over plain HTTP on 127.0.0.1:
 * POST /openapi/{operation} {"token": ..., "params": {...}} gives
 * {"result": {"code": "0", "msg": ..., "data": {...}}}, or code "1" and the reason in msg.
 * Start (after mvn compile):
 * java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar
 * stubs.videocloud.VideoCloudServer 8089 stubs/videocloud-seed.json
 * and give the app -Dvideocloud.host=http://127.0.0.1:8089.
 */
public class VideoCloudServer {
    private static final int PAGE_SIZE = 20;
    private final JsonObject accounts;
    private final HttpServer server;
    private PrintStream log;

    /** port 0 takes a free port. */
    public VideoCloudServer(int port, Reader seed) throws IOException {
        accounts = JsonParser.parseReader(seed).getAsJsonObject().getAsJsonObject("tokens");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/openapi/", this::handle);
        server.start();
    }

    /** Also prints each operation it is sent, with its params, to log. */
    public VideoCloudServer(int port, Reader seed, PrintStream log) throws IOException {
        this(port, seed);
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        try (Reader seed = Files.newBufferedReader(Paths.get(args[1]))) {
            System.out.println("Video cloud stand-in on http://127.0.0.1:" + new VideoCloudServer(Integer.parseInt(args[0]), seed, System.out).getPort());
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject result = new JsonObject();
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = JsonParser.parseReader(in).getAsJsonObject();
            String operation = exchange.getRequestURI().getPath().substring("/openapi/".length());
            if (log != null) log.println("videocloud: " + operation + " " + body.get("params"));
            JsonObject data = answer(operation, body.get("token").getAsString(), body.getAsJsonObject("params"));
            result.addProperty("code", "0");
            result.addProperty("msg", "Operation success.");
            result.add("data", data);
        } catch (RuntimeException e) {
            result.addProperty("code", "1");
            result.addProperty("msg", e instanceof Failure ? e.getMessage() : "Bad request: " + e);
        }
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply data of one operation (the server takes one request at a time). */
    private JsonObject answer(String operation, String token, JsonObject params) {
        if (!accounts.has(token)) throw new Failure("The token is invalid.");
        JsonArray devices = accounts.getAsJsonObject(token).getAsJsonArray("devices");
        JsonObject data = new JsonObject();
        switch (operation) {
            case "deviceList":
                int page = params.get("page").getAsInt();
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * PAGE_SIZE; i < Math.min(devices.size(), page * PAGE_SIZE); i++) list.add(devices.get(i));
                data.addProperty("count", devices.size());
                data.add("deviceList", list);
                return data;
            case "bindDevice":
                String deviceId = text(params, "deviceId");
                for (String owner : accounts.keySet()) {
                    for (JsonElement device : accounts.getAsJsonObject(owner).getAsJsonArray("devices")) {
                        if (device.getAsJsonObject().get("deviceId").getAsString().equals(deviceId)) throw new Failure("The device is already bound.");
                    }
                }
                devices.add(newCamera(deviceId));
                return data;
            case "deviceVersionList":
                JsonArray versions = new JsonArray();
                for (String id : text(params, "deviceIds").split(",")) {
                    JsonObject device = device(devices, id.trim());
                    JsonObject bean = new JsonObject();
                    bean.add("deviceId", device.get("deviceId"));
                    bean.add("version", device.get("version"));
                    if (device.has("upgradeInfo")) bean.add("upgradeInfo", device.get("upgradeInfo"));
                    versions.add(bean);
                }
                data.add("deviceVersionList", versions);
                return data;
        }
        JsonObject device = device(devices, text(params, "deviceId"));
        JsonObject channel;
        switch (operation) {
            case "unBindDevice":
                devices.remove(device);
                return data;
            case "modifyDeviceName":
                if (text(params, "channelId").isEmpty()) device.addProperty("name", text(params, "name"));
                else channel(device, params).addProperty("channelName", text(params, "name"));
                return data;
            case "restartDevice":
                data.addProperty("result", "success");
                return data;
            case "upgradeDevice":
                if (!device.has("upgradeInfo")) throw new Failure("The device firmware is up to date.");
                device.add("version", device.remove("upgradeInfo").getAsJsonObject().get("version"));
                return data;
            case "deviceSdcardStatus":
                data.add("status", device.get("sdStatus"));
                return data;
            case "deviceStorage":
                checkStorage(device);
                data.add("usedBytes", device.get("usedBytes"));
                data.add("totalBytes", device.get("totalBytes"));
                return data;
            case "formatSDCard":
                checkStorage(device);
                device.addProperty("usedBytes", 0);
                device.addProperty("sdStatus", "normal");
                data.addProperty("result", "success");
                return data;
            case "breathingLightStatus":
                data.add("status", device.get("breathingLight"));
                return data;
            case "modifyBreathingLightStatus":
                device.addProperty("breathingLight", oneOf(params, "status", "on", "off"));
                return data;
            case "frameReverseStatus":
                data.add("direction", channel(device, params).get("direction"));
                return data;
            case "modifyFrameReverseStatus":
                channel(device, params).addProperty("direction", oneOf(params, "direction", "normal", "reverse"));
                return data;
            case "deviceAlarmParam":
                channel = channel(device, params);
                data.add("sensitive", channel.get("sensitive"));
                data.add("threshold", channel.get("threshold"));
                return data;
            case "setDeviceAlarmSensitivity":
                channel = channel(device, params);
                int sensitive = params.get("sensitive").getAsInt();
                if (sensitive < 0 || sensitive > 100) throw new Failure("The sensitivity must be 0 to 100.");
                channel.addProperty("sensitive", sensitive);
                channel.addProperty("threshold", params.get("threshold").getAsInt());
                return data;
            case "localRecordPlan":
                channel = channel(device, params);
                data.add("channelId", channel.get("channelId"));
                data.add("rules", channel.get("rules"));
                return data;
            case "setLocalRecordPlan":
                channel = channel(device, params);
                for (String day : text(params, "period").split(",")) {
                    JsonObject rule = null;
                    for (JsonElement item : channel.getAsJsonArray("rules")) {
                        if (item.getAsJsonObject().get("period").getAsString().equals(day.trim())) rule = item.getAsJsonObject();
                    }
                    if (rule == null) throw new Failure("Unknown period " + day.trim() + ".");
                    rule.addProperty("beginTime", text(params, "beginTime"));
                    rule.addProperty("endTime", text(params, "endTime"));
                }
                return data;
            case "deviceTimeZone":
                if (device.has("timeZone")) data.add("areaIndex", device.get("timeZone"));
                return data;
            case "setDeviceTimeZone":
                int zone = Integer.parseInt(text(params, "areaIndex"));
                if (zone < 0 || zone > 99) throw new Failure("Unknown time zone " + zone + ".");
                device.addProperty("timeZone", String.valueOf(zone));
                return data;
            case "controlMovePTZ":
                channel = channel(device, params);
                // A recorder's abilities are per channel, a camera's per device.
                JsonObject owner = device.get("catalog").getAsString().equals("NVR") ? channel : device;
                if (!owner.get("ability").getAsString().contains("PT")) throw new Failure("The device does not support PTZ.");
                channel.addProperty("ptzOperation", text(params, "operation"));
                return data;
            default:
                throw new Failure("Unknown operation " + operation + ".");
        }
    }

    private static String text(JsonObject params, String name) {
        JsonElement value = params.get(name);
        if (value == null || value.isJsonNull()) throw new Failure("Missing " + name + ".");
        return value.getAsString();
    }

    private static String oneOf(JsonObject params, String name, String first, String second) {
        String value = text(params, name);
        if (!value.equals(first) && !value.equals(second)) throw new Failure("Invalid " + name + " " + value + ".");
        return value;
    }

    private static JsonObject device(JsonArray devices, String deviceId) {
        for (JsonElement device : devices) {
            if (device.getAsJsonObject().get("deviceId").getAsString().equals(deviceId)) return device.getAsJsonObject();
        }
        throw new Failure("The device " + deviceId + " does not exist.");
    }

    private static JsonObject channel(JsonObject device, JsonObject params) {
        String channelId = text(params, "channelId");
        for (JsonElement channel : device.getAsJsonArray("channels")) {
            if (channel.getAsJsonObject().get("channelId").getAsString().equals(channelId)) return channel.getAsJsonObject();
        }
        throw new Failure("The channel " + channelId + " does not exist.");
    }

    private static void checkStorage(JsonObject device) {
        if (device.get("sdStatus").getAsString().equals("empty")) throw new Failure("The device has no storage medium.");
    }

    /** A camera as shipped: one channel, no SD card, recording all day every day. */
    private static JsonObject newCamera(String deviceId) {
        JsonArray rules = new JsonArray();
        for (DayOfWeek day : DayOfWeek.values()) {
            JsonObject rule = new JsonObject();
            rule.addProperty("period", day.getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            rule.addProperty("beginTime", "00:00:00");
            rule.addProperty("endTime", "23:59:59");
            rules.add(rule);
        }
        JsonObject channel = new JsonObject();
        channel.addProperty("channelId", "0");
        channel.addProperty("channelName", deviceId);
        channel.addProperty("ability", "");
        channel.addProperty("direction", "normal");
        channel.addProperty("sensitive", 60);
        channel.addProperty("threshold", 50);
        channel.add("rules", rules);
        JsonArray channels = new JsonArray();
        channels.add(channel);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", deviceId);
        device.addProperty("name", deviceId);
        device.addProperty("deviceModel", "generic");
        device.addProperty("catalog", "IPC");
        device.addProperty("ability", "");
        device.addProperty("version", "1.000.0000000.0.R");
        device.addProperty("sdStatus", "empty");
        device.addProperty("breathingLight", "on");
        device.add("channels", channels);
        return device;
    }
}
