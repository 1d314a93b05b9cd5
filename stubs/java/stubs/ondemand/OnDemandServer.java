package stubs.ondemand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.keymaster.KeymasterServer;

/**
 * Stand-in for the maker's on-demand service, the server CountDownActivity asks: HTTPS on
 * 127.0.0.1 with stubs/certs/server.p12, GET /mysicep/ondemand?cp=&id=&cmd=query|go|cancel&u=,
 * answered with JSON {state, remainingtime, default}. It keeps each event (panel code cp, event
 * id) with its deadline and default: state "wait" with the seconds left until someone sends go or
 * cancel ("go", "cancelled"); when the time runs out the event takes its default. An event it
 * does not keep is "unknown". Start (after mvn compile):
 * java -cp target/classes stubs.ondemand.OnDemandServer 9044 42:7:60:go
 * (each event as cp:id:seconds:default) and send the app a notification whose id carries
 * "#OD# ID:7, IP:127.0.0.1, PO:9044, CP:42".
 */
public class OnDemandServer {
    private final Map<String, Event> events = new HashMap<>();
    private final HttpsServer server;

    private static class Event {
        long deadline;
        String state = "wait", byDefault;
    }

    /** port 0 takes a free port. */
    public OnDemandServer(int port) throws Exception {
        server = KeymasterServer.https(port);
        server.createContext("/mysicep/ondemand", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        OnDemandServer server = new OnDemandServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] event = args[i].split(":");
            server.addEvent(event[0], event[1], Integer.parseInt(event[2]), event[3]);
        }
        System.out.println("On-demand service stand-in on https://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An event the panel reported: it waits seconds for go or cancel, then takes byDefault. */
    public synchronized void addEvent(String cp, String id, int seconds, String byDefault) {
        Event event = new Event();
        event.deadline = System.currentTimeMillis() + seconds * 1000L;
        event.byDefault = byDefault;
        events.put(cp + "/" + id, event);
    }

    /** The event's state: wait, go, cancelled, or unknown for an event not kept. */
    public synchronized String state(String cp, String id) {
        Event event = events.get(cp + "/" + id);
        return event == null ? "unknown" : settle(event).state;
    }

    private Event settle(Event event) {
        if (event.state.equals("wait") && System.currentTimeMillis() >= event.deadline)
            event.state = event.byDefault.equals("go") ? "go" : "cancelled";
        return event;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String cmd = query.getOrDefault("cmd", ""), json;
        int status = 200;
        synchronized (this) {
            Event event = events.get(query.get("cp") + "/" + query.get("id"));
            if (!exchange.getRequestMethod().equals("GET") || !(cmd.equals("query") || cmd.equals("go") || cmd.equals("cancel"))) {
                status = 400;
                json = "{\"state\":\"unknown\"}";
            } else if (event == null)
                json = "{\"state\":\"unknown\"}";
            else {
                settle(event);
                if (event.state.equals("wait") && !cmd.equals("query"))
                    event.state = cmd.equals("go") ? "go" : "cancelled";
                long left = event.state.equals("wait") ? Math.max(1, (event.deadline - System.currentTimeMillis() + 999) / 1000) : 0;
                json = "{\"state\":\"" + event.state + "\",\"remainingtime\":" + left + ",\"default\":\"" + event.byDefault + "\"}";
            }
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
