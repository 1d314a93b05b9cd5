package stubs.relay;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.ArrayList;
import java.util.List;

import stubs.cloud.CloudService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the panel maker's relay, which Tunnel devices go through (Connect's DEVICE_MVSNET
 * and QUERY_MVSNET): a TLS server on a loopback port with the key stubs/certs/server.p12. Frames
 * are 0, name length, name, int32 length, UTF-8 JSON (names and keys with dashes). The app sends
 * hello.json {auth3: {uid, sid, hwname}, sensale-query: "list" | sensale-connect-to: panel id}.
 * The relay keeps each user's session id and panel list (seed file stubs/relay-seed.json). A
 * wrong uid or sid, or a panel not in the user's list, gets welcome.json {result: why} and the
 * end of the connection. Otherwise welcome.json {result: "OK"} (with sensale-list, the user's
 * panels, for a query), then cookie.json {auth3: {uid, new-sid}} with the session's next id; after
 * a connect-to the socket carries the panel's stream (the stand-in stubs.panel.PanelServer).
 * Start (after mvn compile, from the project root, with the panel running):
 * java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar
 * stubs.relay.RelayServer 9001 stubs/relay-seed.json 127.0.0.1:8002
 */
public class RelayServer {
    static class Session { String uid, sid; }
    static class PanelEntry { String uid, id, descr, codper; }
    static class Seed { List<Session> sessions = new ArrayList<>(); List<PanelEntry> panels = new ArrayList<>(); }
    static class Hello { Auth auth3; String sensaleQuery, sensaleConnectTo; }
    static class Auth { String uid, sid, hwname, newSid; }
    static class Welcome { String result; List<PanelEntry> sensaleList; }
    static class Cookie { Auth auth3; }

    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).create();
    private final Seed state;
    private final ServerSocket server;
    private final String panelHost;
    private final int panelPort;
    private final SecureRandom random = new SecureRandom();

    /** port 0 takes a free port. */
    public RelayServer(int port, Reader seed, String panelHost, int panelPort) throws Exception {
        state = GSON.fromJson(seed, Seed.class);
        this.panelHost = panelHost;
        this.panelPort = panelPort;
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/certs/server.p12")) {
            key.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "relay-session");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "relay");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        String[] panel = args[2].split(":");
        try (Reader seed = Files.newBufferedReader(Paths.get(args[1]))) {
            System.out.println("Relay stand-in on 127.0.0.1:" + new RelayServer(Integer.parseInt(args[0]), seed, panel[0], Integer.parseInt(panel[1])).getPort());
        }
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private static void frame(DataOutputStream out, String name, Object body) throws IOException {
        byte[] json = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        out.write(0);
        out.write(name.length());
        out.writeBytes(name);
        out.writeInt(json.length);
        out.write(json);
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] name = new byte[in.readUnsignedShort()];
            in.readFully(name);
            byte[] json = new byte[in.readInt()];
            in.readFully(json);
            Hello hello = GSON.fromJson(new String(json, StandardCharsets.UTF_8), Hello.class);
            Welcome welcome = new Welcome();
            Cookie cookie = new Cookie();
            synchronized (state) {
                Session session = null;
                for (Session s : state.sessions)
                    if (hello.auth3 != null && s.uid.equals(hello.auth3.uid)) session = s;
                List<PanelEntry> panels = new ArrayList<>();
                for (PanelEntry p : state.panels) if (session != null && p.uid.equals(session.uid)) panels.add(p);
                boolean known = hello.sensaleConnectTo == null;
                for (PanelEntry p : panels) known |= p.id.equals(hello.sensaleConnectTo);
                if (session == null || !session.sid.equals(hello.auth3.sid)) welcome.result = "Session refused: sign in again";
                else if (!known) welcome.result = "Unknown panel " + hello.sensaleConnectTo;
                else {
                    welcome.result = "OK";
                    if (hello.sensaleQuery != null) welcome.sensaleList = panels;
                    session.sid = Long.toHexString(random.nextLong());
                    cookie.auth3 = new Auth();
                    cookie.auth3.uid = session.uid;
                    cookie.auth3.newSid = session.sid;
                }
            }
            System.out.println("relay: " + new String(name, StandardCharsets.UTF_8) + " " + new String(json, StandardCharsets.UTF_8) + " -> " + welcome.result);
            frame(out, "welcome.json", welcome);
            if (cookie.auth3 != null) frame(out, "cookie.json", cookie);
            out.flush();
            if (cookie.auth3 == null || hello.sensaleConnectTo == null) {
                socket.close();
                return;
            }
            Socket panel = new Socket(panelHost, panelPort);
            CloudService.pump(socket, panel);
            CloudService.pump(panel, socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
