package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the panel maker's cloud service, which the app reaches through the MQTT broker
 * (MqttHelper). A Paho client subscribed to cloud/+/# takes each JSON command a phone publishes
 * on cloud/<phone>/<kind> and answers on dev/<phone>/<kind> from the state it keeps: the panels
 * (seed file stubs/cloud-seed.json: cloud id, one-time code, users and passwords, phones already
 * bound), the phones bound to each panel, each panel's video configuration, and each phone's
 * push token, notification options and status report. A refused command is answered with its
 * command, error_code and error_message (the app's table of cloud codes). tunnel_open opens a TLS
 * endpoint of its own on a free loopback port, which asks for a client certificate signed by the
 * test CA and carries the stream to the panel (the stand-in stubs.panel.PanelServer); tunnel_close
 * and register_device_remove close it. The service's key is stubs/cloud/service.p12.
 * Start (after mvn compile, from the project root, with the broker and the panel running):
 * java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar:$HOME/.m2/repository/org/eclipse/paho/org.eclipse.paho.client.mqttv3/1.2.5/org.eclipse.paho.client.mqttv3-1.2.5.jar
 * stubs.cloud.CloudService ssl://127.0.0.1:8883 stubs/cloud-seed.json 127.0.0.1:8002
 */
public class CloudService {
    public static class Panel {
        public String system, otp;
        public Map<String, String> users = new HashMap<>();
        public Set<String> phones = new HashSet<>();
        public JsonElement video;
        long otpUntil = Long.MAX_VALUE;
    }
    public static class Phone { public String token, sound; public JsonObject status; }
    static class Seed { List<Panel> panels = new ArrayList<>(); }

    private static final long OTP_MILLIS = 10 * 60 * 1000;
    private final Map<String, Panel> panels = new HashMap<>();
    private final Map<String, Phone> phones = new HashMap<>();
    private final Map<String, ServerSocket> tunnels = new HashMap<>();
    private final String panelHost;
    private final int panelPort;
    private final SSLContext tls;
    private final MqttAsyncClient client;
    private final SecureRandom random = new SecureRandom();

    public CloudService(String brokerUri, Reader seed, String panelHost, int panelPort) throws Exception {
        for (Panel p : new Gson().fromJson(seed, Seed.class).panels) panels.put(p.system, p);
        this.panelHost = panelHost;
        this.panelPort = panelPort;
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/cloud/service.p12")) {
            key.load(in, "changeit".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (InputStream in = new FileInputStream("stubs/certs/ca.crt")) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusts.init(trust);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trusts.getTrustManagers(), null);

        client = new MqttAsyncClient(brokerUri, "cloud-service", new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                String[] t = topic.split("/");
                JsonObject reply = answer(t[1], new String(message.getPayload(), StandardCharsets.UTF_8));
                System.out.println("cloud: " + t[1] + " " + message + " -> " + reply);
                try {
                    client.publish("dev/" + t[1] + "/" + t[2], reply.toString().getBytes(StandardCharsets.UTF_8), 2, false);
                } catch (MqttException e) {
                    System.out.println("cloud: reply lost: " + e);
                }
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(tls.getSocketFactory());
        options.setHttpsHostnameVerificationEnabled(false);
        client.connect(options).waitForCompletion(10000);
        client.subscribe("cloud/+/#", 2).waitForCompletion(10000);
    }

    public static void main(String[] args) throws Exception {
        String[] panel = args[2].split(":");
        try (Reader seed = Files.newBufferedReader(Paths.get(args[1]))) {
            new CloudService(args[0], seed, panel[0], Integer.parseInt(panel[1]));
        }
        System.out.println("Cloud service stand-in on " + args[0]);
        Thread.currentThread().join();
    }

    public synchronized Panel panel(String system) {
        return panels.get(system);
    }

    public synchronized Phone phone(String id) {
        return phones.get(id);
    }

    public synchronized void stop() throws Exception {
        for (ServerSocket s : tunnels.values()) s.close();
        client.disconnect().waitForCompletion(5000);
        client.close();
    }

    private static JsonObject reply(String command) {
        JsonObject reply = new JsonObject();
        reply.addProperty("command", command);
        return reply;
    }

    private static JsonObject error(String command, int code, String message) {
        JsonObject reply = reply(command);
        reply.addProperty("error_code", String.valueOf(code));
        reply.addProperty("error_message", message);
        return reply;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private synchronized JsonObject answer(String phone, String json) {
        JsonObject request;
        try {
            request = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("", 400, "malformed request");
        }
        String command = text(request, "command");
        Panel panel = panels.get(text(request, request.has("target") ? "target" : "system"));
        switch (command) {
            case "register_device_setup": {
                Panel p = null;
                for (Panel candidate : panels.values()) if (candidate.otp != null && candidate.otp.equals(text(request, "otp"))) p = candidate;
                if (p == null) return error(command, 434, "invalid one-time code");
                if (System.currentTimeMillis() > p.otpUntil) return error(command, 433, "expired one-time code");
                JsonObject refused = checkUser(command, p, request);
                if (refused != null) return refused;
                p.otp = null;
                p.phones.add(phone);
                JsonObject reply = reply("register_device_confirm");
                reply.addProperty("system", p.system);
                reply.addProperty("device", phone);
                return reply;
            }
            case "register_device_start": {
                JsonObject refused = checkPhone(command, panel, phone);
                if (refused == null) refused = checkUser(command, panel, request);
                if (refused != null) return refused;
                panel.otp = String.format("%06d", random.nextInt(1000000));
                panel.otpUntil = System.currentTimeMillis() + OTP_MILLIS;
                JsonObject reply = reply("register_device_otp");
                reply.addProperty("system", panel.system);
                reply.addProperty("otp", panel.otp);
                return reply;
            }
            case "register_device_remove": {
                JsonObject refused = checkPhone(command, panel, phone);
                if (refused != null) return refused;
                panel.phones.remove(phone);
                closeTunnel(panel.system + "/" + phone);
                return error(command, 200, "OK");
            }
            case "tunnel_close":
            case "tunnel_open": {
                JsonObject refused = checkPhone(command, panel, phone);
                if (refused != null) return refused;
                closeTunnel(panel.system + "/" + phone);
                JsonObject reply = reply(command.equals("tunnel_open") ? "tunnel_params" : "tunnel_close");
                reply.addProperty("target", panel.system);
                reply.addProperty("source", phone);
                if (command.equals("tunnel_open")) {
                    try {
                        reply.addProperty("port", openTunnel(panel.system + "/" + phone));
                    } catch (IOException e) {
                        return error(command, 501, "no tunnel: " + e.getMessage());
                    }
                    reply.addProperty("ip_address", InetAddress.getLoopbackAddress().getHostAddress());
                }
                return reply;
            }
            case "system_config_get":
            case "system_config_set": {
                JsonObject refused = checkPhone(command, panel, phone);
                if (refused != null) return refused;
                if (command.equals("system_config_set")) {
                    panel.video = request.get("cfg_file");
                    return error(command, 200, "OK");
                }
                if (panel.video == null || panel.video.isJsonNull()) return error(command, 423, "no configuration stored");
                JsonObject reply = reply("system_config_report");
                reply.addProperty("system", panel.system);
                reply.addProperty("type", text(request, "type"));
                reply.add("cfg_file", panel.video);
                return reply;
            }
            case "notify_token_report":
            case "notify_options_set":
            case "status_info_report": {
                boolean bound = false;
                for (Panel p : panels.values()) bound |= p.phones.contains(phone);
                if (!bound) return error(command, 421, "unknown app");
                Phone p = phones.computeIfAbsent(phone, k -> new Phone());
                if (command.equals("notify_token_report")) p.token = text(request, "fcm_token");
                else if (command.equals("notify_options_set")) p.sound = text(request, "sound_alarm");
                else p.status = request;
                return error(command, 200, "OK");
            }
            default:
                return error(command, 422, "unknown command");
        }
    }

    private static JsonObject checkPhone(String command, Panel panel, String phone) {
        if (panel == null) return error(command, 420, "unknown panel");
        if (!panel.phones.contains(phone)) return error(command, 435, "device not authorized");
        return null;
    }

    private static JsonObject checkUser(String command, Panel panel, JsonObject request) {
        String password = panel.users.get(text(request, "user_name"));
        if (password == null) return error(command, 430, "unknown user");
        if (!password.equals(text(request, "user_password"))) return error(command, 431, "wrong password");
        return null;
    }

    private void closeTunnel(String key) {
        ServerSocket old = tunnels.remove(key);
        try {
            if (old != null) old.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** A TLS endpoint asking for the client's certificate; each connection goes on to the panel. */
    private int openTunnel(String key) throws IOException {
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        tunnels.put(key, server);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    SSLSocket app = (SSLSocket) server.accept();
                    try {
                        app.startHandshake();
                        Socket panel = new Socket(panelHost, panelPort);
                        pump(app, panel);
                        pump(panel, app);
                    } catch (IOException e) {
                        System.out.println("cloud: tunnel " + key + " refused: " + e);
                        app.close();
                    }
                }
            } catch (IOException e) {
                // tunnel closed
            }
        }, "cloud-tunnel");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Copies one direction; when it ends, both sockets close. The relay pipes with it too. */
    public static void pump(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (Socket a = from; Socket b = to) {
                InputStream in = a.getInputStream();
                OutputStream out = b.getOutputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // one side gone
            }
        }, "cloud-pump");
        t.setDaemon(true);
        t.start();
    }
}
