package stubs.keymaster;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's account server (keymaster), the server PhoneListPresenter posts to:
 * HTTPS on 127.0.0.1 with stubs/certs/server.p12, POST /dahua/{path} with the JSON of
 * KeymasterRequest, answered with the JSON of KeymasterResponse. It keeps, in memory and seeded
 * from a JSON file (stubs/keymaster-seed.json), the video accounts by e-mail and kind (owner,
 * tenant: an installer's client, installer), each with its video cloud token, the phones (clients)
 * registered on it by accid with their status (owner, pending, allow), an installer's work list
 * and on-site session. One-time codes, which the real server e-mails, are written to the log.
 * Start (after mvn compile):
 * java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar
 * stubs.keymaster.KeymasterServer 9043 stubs/keymaster-seed.json
 * and give the app -Dkeymaster.host=https://127.0.0.1:9043 (and trust for the certificate).
 */
public class KeymasterServer {
    private static final int TOKEN_SECONDS = 3 * 24 * 3600;
    private static final List<String> PATHS = Arrays.asList("verify", "gettoken", "unregister", "clientlist", "clientauth",
            "maintenance/begin", "maintenance/end", "maintenance/dismiss");
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts;
    private final Map<String, Code> codes = new HashMap<>();
    private final int otpSeconds;
    private final PrintStream log;
    private final HttpsServer server;
    private int lastId;

    /** A video account; kind owner, tenant or installer. */
    static class Account {
        String email, kind, token;
        long tokenExpire;
        boolean suspended;
        int listrev = 1;
        List<Phone> phones = new ArrayList<>();
        List<Installation> worklist = new ArrayList<>();
        Installation onsite;
    }

    static class Phone {
        String id, accid, descr, status;
        transient Account account;
    }

    /** A work list entry: the guard company (vig) and, once there is one, its client (cli). */
    static class Installation {
        String vig, nomevig, cli, nomecli;
    }

    /** A one-time code sent to an e-mail, with what it confirms. */
    private static class Code {
        String code, role, descr, installerAccid, vig;
        long expires;
        int wrong;
    }

    private static class Seed {
        List<Account> accounts;
    }

    /** port 0 takes a free port; the codes expire otpSeconds after they are sent. */
    public KeymasterServer(int port, Reader seed, int otpSeconds, PrintStream log) throws Exception {
        this.otpSeconds = otpSeconds;
        this.log = log;
        accounts = gson.fromJson(seed, Seed.class).accounts;
        for (Account account : accounts)
            for (Phone phone : account.phones) {
                phone.account = account;
                if (phone.id == null) phone.id = String.valueOf(++lastId);
                if (phone.accid == null) phone.accid = newAccid();
            }
        server = https(port);
        server.createContext("/dahua/", this::handle);
        server.start();
    }

    /** An HTTPS server on the loopback address with the stand-ins' key (stubs/certs/server.p12). */
    public static HttpsServer https(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/certs/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    public static void main(String[] args) throws Exception {
        try (Reader seed = Files.newBufferedReader(Paths.get(args[1]))) {
            int port = new KeymasterServer(Integer.parseInt(args[0]), seed, 600, System.out).getPort();
            System.out.println("Account server stand-in on https://127.0.0.1:" + port + " (one-time codes appear here)");
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/dahua/".length());
        JsonObject request;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = JsonParser.parseReader(in).getAsJsonObject();
        }
        Map<String, Object> reply = answer(path, request);
        log.println("keymaster: " + path + " " + request + " -> " + (reply == null ? "404" : gson.toJson(reply)));
        byte[] bytes = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }

    private static Map<String, Object> result(String result) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("result", result);
        return reply;
    }

    /** The reply to one request, or null for a path the server does not know. */
    private Map<String, Object> answer(String path, JsonObject request) {
        String email = text(request, "email");
        if (path.equals("register")) return register(email, text(request, "role"), text(request, "descr"), text(request, "accid"), text(request, "vig_email"));
        if (path.equals("checkotp")) return checkOtp(email, text(request, "otp"), text(request, "accid"));
        if (!PATHS.contains(path)) return null;
        Phone phone = phone(text(request, "accid"));
        if (phone == null) return result("accid_not_found");
        Account account = phone.account;
        Map<String, Object> reply = result("OK");
        switch (path) {
            case "verify":
                if (phone.status.equals("pending")) return result("pending");
                boolean owner = phone.status.equals("owner");
                reply.put("adduser", owner && !account.kind.equals("installer"));
                reply.put("addcam", owner && !account.kind.equals("tenant"));
                if (account.suspended) {
                    reply.put("result", "suspended");
                } else if (account.kind.equals("installer")) {
                    reply.put("result", "support");
                    reply.put("worklist", account.worklist);
                    reply.put("onsite", account.onsite);
                } else {
                    reply.put("listrev", account.listrev);
                }
                return reply;
            case "gettoken":
                if (phone.status.equals("pending")) return result("pending");
                if (account.token == null) account.token = freeToken();
                account.tokenExpire = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
                reply.put("token", account.token);
                reply.put("token_expire", account.tokenExpire);
                return reply;
            case "unregister":
                account.phones.remove(phone);
                return reply;
            case "clientlist":
            case "clientauth":
                if (!phone.status.equals("owner")) return result("not_owner");
                if (path.equals("clientauth")) {
                    Phone client = null;
                    for (Phone p : account.phones) if (p.id.equals(text(request, "clientid"))) client = p;
                    if (client == null) return result("clientid_not_found");
                    if (request.get("authorized").getAsBoolean()) client.status = "allow";
                    else account.phones.remove(client);
                    return reply;
                }
                List<Map<String, String>> list = new ArrayList<>();
                for (Phone p : account.phones) {
                    Map<String, String> client = new HashMap<>();
                    client.put("id", p.id);
                    client.put("descr", p.descr);
                    client.put("status", p.status);
                    list.add(client);
                }
                reply.put("clientlist", list);
                return reply;
        }
        if (!account.kind.equals("installer")) return result("accid_not_found");
        Installation site = null;
        for (Installation i : account.worklist)
            if (Objects.equals(i.vig, text(request, "vig_email")) && Objects.equals(i.cli, text(request, "cli_email"))) site = i;
        if (site == null) return result("installation_not_found");
        switch (path) {
            case "maintenance/begin":
                if (account.onsite != null && account.onsite != site) return result("onsite");
                account.onsite = site;
                return reply;
            default:
                if (account.onsite != site) return result("not_onsite");
                account.onsite = null;
                account.listrev++;
        }
        return reply;
    }

    /**
     * Own phones (role owner) confirm the e-mail with a code; a phone joining someone's account
     * (role user) waits for its owner; an installer (role tenant) registers a new client, who
     * gives the installer the code.
     */
    private Map<String, Object> register(String email, String role, String descr, String accid, String vig) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return result("Invalid Addresses");
        Account account = account(email);
        if (!"owner".equals(role) && account != null && account.kind.equals("installer")) return result("account registrato per altri usi");
        if ("user".equals(role)) {
            if (account == null) return result("email_not_found");
            Map<String, Object> reply = result("pending");
            reply.put("accid", addPhone(account, descr, "pending").accid);
            return reply;
        }
        if ("tenant".equals(role)) {
            Phone installer = phone(accid);
            if (installer == null || !installer.account.kind.equals("installer")) return result("accid_not_found");
        }
        // Asked again while its code is valid, the server sends the same code again.
        Code code = codes.get(email);
        if (code == null || System.currentTimeMillis() >= code.expires) {
            code = new Code();
            code.code = String.format("%06d", random.nextInt(1000000));
            code.expires = System.currentTimeMillis() + otpSeconds * 1000L;
            codes.put(email, code);
        }
        code.role = role;
        code.descr = descr;
        code.installerAccid = accid;
        code.vig = vig;
        log.println("keymaster: one-time code " + code.code + " for " + email + " (valid until " + new java.util.Date(code.expires) + ")");
        return result("otpsent");
    }

    private Map<String, Object> checkOtp(String email, String otp, String accid) {
        Code code = codes.get(email);
        if (code != null && System.currentTimeMillis() >= code.expires) {
            codes.remove(email);
            return result("otp_expired");
        }
        if (code == null || !code.code.equals(otp) || !Objects.equals(code.installerAccid, accid)) {
            // A code takes two wrong tries, as the app allows.
            if (code != null && ++code.wrong == 2) codes.remove(email);
            return result("otp_invalid");
        }
        codes.remove(email);
        Account account = account(email);
        if ("tenant".equals(code.role)) {
            if (account != null) return result("destination_not_empty");
            Account installer = phone(accid).account;
            newAccount(email, "tenant");
            for (Installation site : installer.worklist)
                if (site.vig.equals(code.vig) && site.cli == null) {
                    site.cli = email;
                    site.nomecli = email;
                    break;
                }
            installer.listrev++;
            return result("OK");
        }
        if (account == null) account = newAccount(email, "owner");
        Map<String, Object> reply = result("OK");
        reply.put("accid", addPhone(account, code.descr, "owner").accid);
        return reply;
    }

    private Account account(String email) {
        for (Account account : accounts) if (account.email.equalsIgnoreCase(email)) return account;
        return null;
    }

    private Phone phone(String accid) {
        for (Account account : accounts)
            for (Phone phone : account.phones) if (phone.accid.equals(accid)) return phone;
        return null;
    }

    private Account newAccount(String email, String kind) {
        Account account = new Account();
        account.email = email;
        account.kind = kind;
        account.token = freeToken();
        accounts.add(account);
        return account;
    }

    private Phone addPhone(Account account, String descr, String status) {
        Phone phone = new Phone();
        phone.id = String.valueOf(++lastId);
        phone.accid = newAccid();
        phone.descr = descr;
        phone.status = status;
        phone.account = account;
        account.phones.add(phone);
        return phone;
    }

    private String newAccid() {
        return String.format("acc%012x", random.nextLong() & 0xffffffffffffL);
    }

    /** The video cloud stand-in's tokens are video-token-1, -2, ...: a new account takes the first no account holds. */
    private String freeToken() {
        for (int n = 1; ; n++) {
            String token = "video-token-" + n;
            boolean held = false;
            for (Account account : accounts) held |= token.equals(account.token);
            if (!held) return token;
        }
    }
}
