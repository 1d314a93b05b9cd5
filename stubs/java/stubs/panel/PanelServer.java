package stubs.panel;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in for an alarm panel on its direct connection: the device the protocol library's
 * stand-in (unicaprot.ProtocolLibrary) talks to over Connect's socket. It keeps one panel's state,
 * seeded from a JSON file (stubs/panel-seed.json), changes it on each command and reports it back.
 *
 * Line protocol (TCP, one line per message, words split by one space, each word URL-encoded UTF-8):
 * the client sends LOGIN code user password, then commands VERB order value (Connect's ReqOrder
 * and ReqValue): ARM area 0|1|2, OUT n 0|1, SCN n 0=start|1=stop, EVP n, MOT n 0|1|2, SMK n,
 * ZONE n 0|1 (wired zone n), RFZONE n 0|1 (radio zone n = zone 104+n), MEMCLR area|0=global memory,
 * HIST C|S|area, HISTNEXT, HISTIMG event, HISTIMGIDX image, CAM zone, NAME - name,
 * PASSWORD - password, MAINT - 0|1, WALK - 0|1, SIREN, CODEDEFAULT user, CODEDELETE user,
 * REMOTEDEFAULT user, REMOTEDELETE user, TAG user 0|1, TAGCANCEL user, RADIO user 0|1,
 * ONDEMAND - 0|1, ENABLE user 0|1 (an empty user is the logged-in one), CANCEL, BYE.
 * The panel answers with lines naming Connect's callbacks and their arguments (setAreaStato 1 2,
 * comandoRiuscito 0, ...). A wrong code, user or password gets resConnected 8 (access denied);
 * arming an area with open zones gets setListaInfoForce.../setForzaIns area seconds, and the same
 * ARM repeated within those seconds arms anyway; a refused command gets errComandoFallito 1
 * (disabled or busy), errAccessDenied (rights), errOutOfRange (no such item) or
 * errIllegalOperation (unknown verb). Images come as setImgSize image length, IMG base64-chunk...,
 * setImmagineDatiReady 0; IMG lines are for the library, which writes them to Connect's file.
 * Start (after mvn compile):
 * java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar
 * stubs.panel.PanelServer 8002 stubs/panel-seed.json
 */
public class PanelServer {
    static class Area { int n; String name; int state; }
    static class Zone { int n; String name; List<Integer> areas = new ArrayList<>(); boolean enabled, open, accessible, camera, alarm; }
    static class Output { int n; String name; boolean enabled, on; }
    static class Scenario { int n; String name; int duration, state; long until; }
    static class EventProgram { int n; String name; Map<Integer, Integer> outputs; }
    static class Motor { int n; String name; int position; }
    static class SmokeGenerator { int n; String name; boolean enabled; int fired; }
    static class User { int n; String name, password, code, remote; int level; boolean enabled, tag, radio, onDemand; List<Integer> areas = new ArrayList<>(); }
    static class Event { String time, text, who; int area, images; }
    static class Gsm { int level; String credit, days; }
    static class State {
        int code, forceTimeout, battery;
        boolean mains, assistance, maintenance, walkTest;
        Gsm gsm;
        List<Area> areas; List<Zone> zones; List<Output> outputs; List<Scenario> scenarios;
        List<EventProgram> eventPrograms; List<Motor> motors; List<SmokeGenerator> smokeGenerators;
        List<User> users; Map<Integer, List<String>> memory; List<String> anomalies; List<Event> log;
    }

    private static final int PAGE = 10, CHUNK = 256, RESULT_SECONDS = 3;
    private final State state;
    private final ServerSocket server;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "panel-timers");
        t.setDaemon(true);
        return t;
    });

    /** port 0 takes a free port. */
    public PanelServer(int port, Reader seed) throws IOException {
        state = new Gson().fromJson(seed, State.class);
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread session = new Thread(new Session(socket), "panel-session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "panel");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        try (Reader seed = Files.newBufferedReader(Paths.get(args[1]))) {
            System.out.println("Panel stand-in on 127.0.0.1:" + new PanelServer(Integer.parseInt(args[0]), seed).getPort());
        }
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private static <T> T find(List<T> items, int n) {
        for (T item : items) {
            try {
                if (item.getClass().getDeclaredField("n").getInt(item) == n) return item;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static int bit(boolean b) {
        return b ? 1 : 0;
    }

    private boolean armed(Zone z) {
        for (int a : z.areas) if (find(state.areas, a) != null && find(state.areas, a).state > 0) return true;
        return false;
    }

    private static byte[] picture(int key, int frame) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((key * 37 % 100) / 100f, 0.5f, 0.8f));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(10 + frame * 20 % 120, 40, 30, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** One client connection: its logged-in user, history page and pending force. */
    private class Session implements Runnable {
        private final Socket socket;
        private Writer out;
        private User user;
        private final List<Integer> history = new ArrayList<>();
        private int historySent, imageEvent, forceArea, forceValue;
        private long forceUntil;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket s = socket) {
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] w = line.split(" ", -1);
                    for (int i = 0; i < w.length; i++) w[i] = URLDecoder.decode(w[i], StandardCharsets.UTF_8);
                    synchronized (state) {
                        if (!command(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "", w)) break;
                    }
                }
            } catch (IOException e) {
                // client gone
            }
        }

        private void send(Object... words) {
            StringBuilder line = new StringBuilder();
            for (Object word : words) {
                if (line.length() > 0) line.append(' ');
                line.append(URLEncoder.encode(word instanceof Boolean ? String.valueOf(bit((Boolean) word)) : String.valueOf(word), StandardCharsets.UTF_8));
            }
            try {
                synchronized (this) {
                    out.write(line.append('\n').toString());
                    out.flush();
                }
            } catch (IOException e) {
                // client gone
            }
        }

        private void log(String text, int area, String who) {
            Event e = new Event();
            e.time = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
            e.text = text;
            e.area = area;
            e.who = who;
            state.log.add(e);
        }

        /** Handles one line; false closes the connection. */
        private boolean command(String verb, String order, String value, String[] w) throws IOException {
            if (verb.equals("LOGIN")) {
                User u = null;
                for (User candidate : state.users) if (candidate.name.equals(w[2])) u = candidate;
                if (!w[1].equals(String.valueOf(state.code)) || u == null || !u.password.equals(w[3]) || !u.enabled) {
                    // the client hangs up (closing first would lose the line in its queue)
                    send("resConnected", 8);
                    return true;
                }
                user = u;
                sendAll();
                return true;
            }
            if (user == null || verb.equals("BYE")) return false;
            int n = order.matches("\\d+") ? Integer.parseInt(order) : 0;
            int v = value.matches("\\d+") ? Integer.parseInt(value) : 0;
            boolean admin = user.level >= 4;
            User target = order.isEmpty() ? user : find(state.users, n);
            switch (verb) {
                case "ARM": {
                    Area area = find(state.areas, n);
                    if (area == null || v > 2) { send("errOutOfRange"); break; }
                    if (!user.areas.contains(n)) { send("errAccessDenied"); break; }
                    List<String> open = new ArrayList<>();
                    for (Zone z : state.zones) if (z.areas.contains(n) && z.enabled && z.open) open.add(z.name);
                    boolean forced = forceArea == n && forceValue == v && System.currentTimeMillis() < forceUntil;
                    if (v > 0 && !open.isEmpty() && !forced) {
                        for (String name : open) send("setListaInfoForce", name);
                        send("setListaInfoForceEnd", open.size());
                        forceArea = n;
                        forceValue = v;
                        forceUntil = System.currentTimeMillis() + state.forceTimeout * 1000L;
                        send("setForzaIns", n, state.forceTimeout);
                        break;
                    }
                    forceArea = 0;
                    area.state = v;
                    log(v == 0 ? "Disarmed" : v == 1 ? "Armed perimeter" : "Armed total", n, user.name);
                    send("setAreaStato", n, v);
                    for (Zone z : state.zones) if (z.areas.contains(n)) send(z.n > 104 ? "setRfAttivo" : "setInAttivo", z.n > 104 ? z.n - 104 : z.n, armed(z));
                    break;
                }
                case "OUT": {
                    Output o = find(state.outputs, n);
                    if (o == null) send("errOutOfRange");
                    else if (!o.enabled) send("errComandoFallito", 1);
                    else {
                        o.on = v == 1;
                        send("setOutStato", n, o.on);
                    }
                    break;
                }
                case "SCN": {
                    Scenario s = find(state.scenarios, n);
                    if (s == null) send("errOutOfRange");
                    else if ((v == 0) == (s.state == 1)) send("errComandoFallito", 1);
                    else if (v == 0) {
                        long until = System.currentTimeMillis() + s.duration * 1000L;
                        scenario(s, 1, s.duration);
                        s.until = until;
                        timers.schedule(() -> {
                            synchronized (state) {
                                if (s.state == 1 && s.until == until) scenario(s, 2, 0);
                            }
                        }, s.duration, TimeUnit.SECONDS);
                    } else scenario(s, 3, 0);
                    break;
                }
                case "EVP": {
                    EventProgram p = find(state.eventPrograms, n);
                    if (p == null) { send("errOutOfRange"); break; }
                    for (Map.Entry<Integer, Integer> e : p.outputs.entrySet()) {
                        Output o = find(state.outputs, e.getKey());
                        o.on = e.getValue() == 1;
                        send("setOutStato", o.n, o.on);
                    }
                    send("comandoRiuscito", 0);
                    break;
                }
                case "MOT": {
                    Motor m = find(state.motors, n);
                    if (m == null || v > 2) send("errOutOfRange");
                    else {
                        m.position = v;
                        send("comandoRiuscito", 0);
                    }
                    break;
                }
                case "SMK": {
                    SmokeGenerator g = find(state.smokeGenerators, n);
                    if (g == null) send("errOutOfRange");
                    else if (!g.enabled) send("errComandoFallito", 1);
                    else {
                        g.fired++;
                        log("Smoke generator", 0, g.name);
                        send("comandoRiuscito", 0);
                    }
                    break;
                }
                case "ZONE":
                case "RFZONE": {
                    Zone z = find(state.zones, verb.equals("ZONE") ? n : n + 104);
                    if (z == null || !z.accessible) { send("errOutOfRange"); break; }
                    z.enabled = v == 1;
                    send(verb.equals("ZONE") ? "setInAbilitato" : "setRfAbilitato", n, z.enabled);
                    sendExcluded();
                    break;
                }
                case "MEMCLR":
                    state.memory.remove(n);
                    sendMemory(n);
                    send("setMemAllarmi", !state.memory.isEmpty());
                    break;
                case "HIST":
                    history.clear();
                    for (int id = state.log.size(); id > 0; id--) {
                        int area = state.log.get(id - 1).area;
                        if (order.equals("C") || order.equals("S") && area == 0 || area == n && n > 0) history.add(id);
                    }
                    historySent = 0;
                    // then the first page, as HISTNEXT
                case "HISTNEXT": {
                    List<Integer> page = history.subList(historySent, Math.min(historySent + PAGE, history.size()));
                    for (int id : page) {
                        Event e = state.log.get(id - 1);
                        Area a = find(state.areas, e.area);
                        send("setStoricoLinea", id, e.time + "\t" + e.text + "\t" + (a == null ? "" : a.name) + "\t" + e.who);
                    }
                    send("setStoricoLineaEnd", page.size());
                    for (int id : page) if (state.log.get(id - 1).images > 0) send("setStoricoImmagini", id, state.log.get(id - 1).images);
                    historySent += page.size();
                    send("setStoricoImmaginiEnd");
                    break;
                }
                case "HISTIMG":
                    imageEvent = n;
                    n = 1;
                    // then its first image, as HISTIMGIDX 1
                case "HISTIMGIDX": {
                    Event e = imageEvent > 0 && imageEvent <= state.log.size() ? state.log.get(imageEvent - 1) : null;
                    sendImage(n, e != null && n >= 1 && n <= e.images ? picture(imageEvent, n) : null);
                    break;
                }
                case "CAM": {
                    Zone z = find(state.zones, n);
                    sendImage(1, z != null && z.camera ? picture(n, (int) (System.currentTimeMillis() / 1000)) : null);
                    break;
                }
                case "NAME":
                    user.name = value;
                    send("resUsrNome", user.n);
                    break;
                case "PASSWORD":
                    user.password = value;
                    send("resUsrPw");
                    break;
                case "MAINT":
                case "WALK":
                case "SIREN":
                    if (!admin) send("errAccessDenied");
                    else if (verb.equals("MAINT")) {
                        state.maintenance = v == 1;
                        send("testManStatus", v);
                        send("setManutenzione", v);
                    } else if (verb.equals("WALK")) {
                        state.walkTest = v == 1;
                        send("testSensorWalkStatus", v);
                    } else {
                        log("Siren test", 0, user.name);
                        send("comandoRiuscito", 0);
                    }
                    break;
                case "CODEDEFAULT":
                case "CODEDELETE":
                case "REMOTEDEFAULT":
                case "REMOTEDELETE":
                case "TAG":
                case "TAGCANCEL":
                case "RADIO":
                case "ONDEMAND":
                case "ENABLE":
                    if (target == null) { send("errOutOfRange"); break; }
                    if (target != user && !admin) { send("errAccessDenied"); break; }
                    userCommand(verb, target, v, target == user && order.isEmpty());
                    break;
                case "CANCEL":
                    break;
                default:
                    send("errIllegalOperation");
            }
            return true;
        }

        private void userCommand(String verb, User u, int v, boolean self) {
            switch (verb) {
                case "CODEDEFAULT": u.code = "default"; send("comandoRiuscito", 0); break;
                case "CODEDELETE": u.code = "none"; send("comandoRiuscito", 0); break;
                case "REMOTEDEFAULT": u.remote = "default"; send("comandoRiuscito", 0); break;
                case "REMOTEDELETE": u.remote = "none"; send("comandoRiuscito", 0); break;
                case "TAG":
                    u.tag = v == 1;
                    if (self) send("setLocUsrTagStatus", v);
                    else send("setUserTagStatus", u.n, v);
                    break;
                case "TAGCANCEL": send("resetParams"); break;
                case "RADIO":
                    u.radio = v == 1;
                    if (self) send("setLocUsrRadiocomStatus", v);
                    else send("setUserRadiocomStatus", u.n, v);
                    break;
                case "ONDEMAND": u.onDemand = v == 1; send("setLocUsrOnDemandStatus", v); break;
                case "ENABLE": u.enabled = v == 1; send("setUserStatus", u.n, v); break;
            }
        }

        private void scenario(Scenario s, int newState, int duration) {
            s.state = newState;
            send("setScenariStato", s.n, newState);
            send("setScenariDurata", s.n, duration);
            if (newState > 1) timers.schedule(() -> {
                synchronized (state) {
                    if (s.state == newState) scenario(s, 0, 0);
                }
            }, RESULT_SECONDS, TimeUnit.SECONDS);
        }

        private void sendImage(int index, byte[] png) {
            String data = png == null ? "" : Base64.getEncoder().encodeToString(png);
            send("setImgSize", index, data.length());
            if (png == null) return;
            for (int i = 0; i < data.length(); i += CHUNK) send("IMG", data.substring(i, Math.min(data.length(), i + CHUNK)));
            send("setImmagineDatiReady", 0);
        }

        private void sendMemory(int area) {
            for (String line : state.memory.getOrDefault(area, List.of())) send("setAreaListaMemAllarmi", area, line);
            send("setAreaListaMemAllarmiEnd", area);
        }

        private void sendExcluded() {
            boolean excluded = false;
            for (Zone z : state.zones) excluded |= !z.enabled;
            send("setZoneEscluse", excluded);
        }

        /** After a login: the whole panel, in the order Connect expects, then setEndData. */
        private void sendAll() {
            boolean admin = user.level >= 4;
            send("resConnected", 0);
            send("setLocUsrAccessLevel", user.level);
            send("setLocUsrCommandEnable", 1);
            for (Area a : state.areas) {
                boolean alarmed = false;
                for (Zone z : state.zones) alarmed |= z.alarm && z.areas.contains(a.n);
                send("setAreaNome", a.n, a.name);
                send("setAreaAccessibile", a.n, user.areas.contains(a.n));
                send("setAreaStato", a.n, a.state);
                send("setAreaZoneAllarmate", a.n, alarmed);
            }
            List<String> alarmedZones = new ArrayList<>();
            for (Zone z : state.zones) {
                String kind = z.n > 104 ? "Rf" : "In";
                int k = z.n > 104 ? z.n - 104 : z.n;
                StringBuilder areas = new StringBuilder();
                for (int a : z.areas) areas.append(areas.length() > 0 ? "," : "").append(a);
                send("set" + kind + "Nome", k, z.name);
                send("set" + kind + "Abilitato", k, z.enabled);
                send("set" + kind + "Accessibile", k, z.accessible);
                send("set" + kind + "Stato", k, z.open);
                send("set" + kind + "Attivo", k, armed(z));
                send("set" + kind + "AreeAssegnate", k, areas);
                if (z.n > 104) send("setRfPresTelecam", k, z.camera);
                if (z.alarm) alarmedZones.add(z.name);
            }
            for (Output o : state.outputs) {
                send("setOutNome", o.n, o.name);
                send("setOutAbilitato", o.n, o.enabled);
                send("setOutStato", o.n, o.on);
            }
            for (Scenario s : state.scenarios) {
                send("setScenariNome", s.n, s.name);
                send("setScenariStato", s.n, s.state);
                send("setScenariDurata", s.n, s.state == 1 ? (int) Math.max(0, (s.until - System.currentTimeMillis()) / 1000) : 0);
            }
            for (EventProgram p : state.eventPrograms) send("setEvProgNome", p.n, p.name);
            for (Motor m : state.motors) send("setMotoriNome", m.n, m.name);
            for (SmokeGenerator g : state.smokeGenerators) send("setFumogenoNome", g.n, g.name);
            if (admin) for (int i = 0; i < state.users.size(); i++) {
                User u = state.users.get(i);
                send("setUserNameById", u.n, u.name);
                send("setUserPosition", u.n, i);
                send("setUserStatus", u.n, u.enabled);
                send("setUserTagStatus", u.n, u.tag);
                send("setUserRadiocomStatus", u.n, u.radio);
                send("setUsrCodTastView", u.n, 1);
                send("setUsrAccRemView", u.n, 1);
            }
            for (Area a : state.areas) sendMemory(a.n);
            sendMemory(0);
            for (String s : state.anomalies) send("setListaAnomalie", s);
            send("setListaAnomalieEnd", state.anomalies.size());
            for (String s : alarmedZones) send("setListaInfo", s);
            send("setListaInfoEnd", alarmedZones.size());
            send("setLivelloBatteria", state.battery);
            send("setPresenzaRete", state.mains);
            send("setStatoGsm", state.gsm == null ? 0 : state.gsm.level + 1);
            if (state.gsm != null) {
                send("setCreditoResiduo", state.gsm.credit);
                send("setGiorniRimanenti", state.gsm.days);
            }
            send("setManutenzione", state.maintenance);
            send("setMemAllarmi", !state.memory.isEmpty());
            send("setMessaggi", !state.anomalies.isEmpty());
            sendExcluded();
            boolean disabledOutputs = false;
            for (Output o : state.outputs) disabledOutputs |= !o.enabled;
            send("setDispDisabilitati", disabledOutputs);
            send("setRichAssistenza", state.assistance);
            send("setConnessione", 1);
            send("usrPwEnable", 1);
            send("usrCodTastEnable", admin);
            send("testSensorEnable", admin);
            send("testSensorWalkStatus", state.walkTest);
            send("testSirenEnable", admin);
            send("testManEnable", admin);
            send("testManStatus", state.maintenance);
            send("setLocUsrOnDemandStatus", user.onDemand);
            send("setLocUsrRadiocomStatus", user.radio);
            send("setLocUsrTagStatus", user.tag);
            send("setEndData", 0);
        }
    }
}
